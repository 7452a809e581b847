/*
 * Opens an application's home page inside an already open form view found by pageId, taking the
 * app id and app name from dataParams.
 */
package kd.bos.mservice.portal;

import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.portal.util.OpenPageUtils;

public class PortalServiceImpl {
    public String openAppHome(String pageId, Map<String,Object> dataParams) {
        try {
            SessionManager sm = SessionManager.getCurrent();
            // Marks the current session as serving a request thread before the view is fetched.
            sm.setRequestThread(true);
            IFormView formView = (IFormView)sm.getView(pageId);
            // An unknown pageId opens nothing, yet the call still returns an empty string.
            if (formView != null) {
                String appId = (String)dataParams.get("appid");
                String appName = (String)dataParams.get("appname");
                OpenPageUtils.openApp(appId, null, null, formView, appName);
            }
        } catch (KDException ex) {
           throw ex;
        }
        return "";
    }
}
