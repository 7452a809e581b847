// Stand-in for the host platform: builds show parameters for lists and forms.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public final class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect) {
        return createShowListForm(entityNumber, isMultiSelect, 0);
    }

    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entityNumber);
        p.setFormId(f7Style == 0 ? "bos_listf7" : "bos_list");
        p.setMultiSelect(isMultiSelect);
        p.setLookUp(true);
        p.getOpenStyle().setShowType(ShowType.Modal);
        return p;
    }

    /**
     * Ignores isShowUsed, unlike the platform's helper, which uses it to list only data in use.
     */
    public static ListShowParameter createShowListForm(String entityNumber, boolean isMultiSelect, int f7Style, boolean isShowUsed) {
        return createShowListForm(entityNumber, isMultiSelect, f7Style);
    }
}
