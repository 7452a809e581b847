// Stand-in for the host platform: the open style of a form.
package kd.bos.form;

import java.util.LinkedHashMap;
import java.util.Map;

public class OpenStyle implements java.io.Serializable {
    private ShowType showType = ShowType.Default;
    private String targetKey;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }

    public String getTargetKey() {
        return targetKey;
    }

    public void setTargetKey(String targetKey) {
        this.targetKey = targetKey;
    }

    private kd.bos.form.StyleCss inlineStyleCss;
    private boolean noSwitchFocus;
    private Map<String, String> custParam = new LinkedHashMap<>();

    public Map<String, String> getCustParam() {
        return custParam;
    }

    public void setCustParam(Map<String, String> custParam) {
        this.custParam = custParam;
    }

    public kd.bos.form.StyleCss getInlineStyleCss() {
        return inlineStyleCss;
    }

    public void setInlineStyleCss(kd.bos.form.StyleCss inlineStyleCss) {
        this.inlineStyleCss = inlineStyleCss;
    }

    public boolean isNoSwitchFocus() {
        return noSwitchFocus;
    }

    public void setNoSwitchFocus(boolean noSwitchFocus) {
        this.noSwitchFocus = noSwitchFocus;
    }

    @Override
    public String toString() {
        return "{showType=" + showType + (targetKey == null ? "" : ", targetKey=" + targetKey) + "}";
    }
}
