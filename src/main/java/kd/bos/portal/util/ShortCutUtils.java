/*
 * Opens the bos_advancesetting form as a modal dialog over the given view. It passes an empty
 * custom-parameter map.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.sdk.annotation.SdkInternal;

public class ShortCutUtils {

    @SdkInternal
    public static void showAdvancesetting(IFormView view) {
        Map<String,Object> params = new HashMap<>(8);

        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("bos_advancesetting");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParams(params);

        view.showForm(fsp);
    }

}
