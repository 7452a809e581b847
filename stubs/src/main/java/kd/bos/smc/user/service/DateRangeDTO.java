// Stand-in for the host platform: the date type (dateTypeDay, dateTypeWeek, ...) and range of a statistics query.
package kd.bos.smc.user.service;

import kd.bos.smc.user.DateRange;

public class DateRangeDTO {
    private String dateType;
    private DateRange dateRange;

    public String getDateType() {
        return dateType;
    }

    public void setDateType(String dateType) {
        this.dateType = dateType;
    }

    public DateRange getDateRange() {
        return dateRange;
    }

    public void setDateRange(DateRange dateRange) {
        this.dateRange = dateRange;
    }
}
