// Stand-in for the host platform: the sum of one list field.
package kd.bos.entity.list;

import java.math.BigDecimal;

public class SummaryResult {
    private final String fieldName;
    private final NumberPrecision numberPrecision;

    public SummaryResult(String fieldName, BigDecimal result) {
        this.fieldName = fieldName;
        this.numberPrecision = new NumberPrecision(result);
    }

    public String getFieldName() {
        return fieldName;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    /** The sum, kept at the scale of its values. */
    public static class NumberPrecision {
        private final BigDecimal result;

        public NumberPrecision(BigDecimal result) {
            this.result = result;
        }

        public BigDecimal getResult() {
            return result;
        }
    }
}
