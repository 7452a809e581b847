/*
 * Opens the login log list as a modal, single-select window of 960 by 560 pixels. The current user
 * id, a limit of "180" and a localized title are passed as custom params for the list form to
 * read.
 */
package kd.bos.portal.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.list.ListShowParameter;
import kd.bos.list.PageMode;

/**
 * 展示登录日志F7
 */
public class LoginLogF7Utils {

    /**
     * 展示登录日志弹框
     * @param view 前端界面
     *
     */
    public static void showF7(IFormView view) {
        ListShowParameter fsp2 = new ListShowParameter();
        fsp2.setBillFormId("bos_login_log_new_f7");
        fsp2.setFormId("bos_loginloglistf7");
        fsp2.setHasRight(true);
        fsp2.setMultiSelect(false);

        // 设置列表显示大小
        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("560px");
        fsp2.getOpenStyle().setShowType(ShowType.Modal);
        fsp2.getOpenStyle().setInlineStyleCss(css);

        // limitDate is sent as the string "180", not as a number.
        Map<String, Object> customParams = new HashMap<>(2);
        customParams.put("userId", RequestContext.get().getUserId());
        customParams.put("limitDate", "180");
        customParams.put("f7Title",
        		ResManager.loadKDString("登录日志", "LoginLogF7Utils_1", "bos-portal-plugin", new Object[0]));

        // The built-in title bar is hidden; the localized title travels in the f7Title custom
        // param instead.
        fsp2.setShowTitle(false);

        fsp2.setPageMode(PageMode.Simplest.getPageMode()); // 模拟弹窗展示
        fsp2.setCustomParams(customParams);
        view.showForm(fsp2);
    }
}
