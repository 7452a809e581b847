/*
 * Loads a YZJ page into the "iframeyzj" iframe from the form's custom parameters and keeps a count
 * of open homepage tabs. A "yzjAppId" parameter takes priority and has its URL built through
 * BaseYZJPlugin.getYzjUrl; otherwise a ready "yzjurl" is used as is. When a URL is set, the
 * "flexpanelap1" panel is hidden; on failure or with no URL, "flexpanelap" is hidden. On close,
 * pages opened by app id leave the count alone, while others decrement "homepage_tabap_count" in
 * the main view's page cache.
 */
package kd.bos.portal.plugin.yzj;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.IFrame;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;

/**
 * 云之家插件
 */
public class YzjPortalPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(YzjPortalPlugin.class);

    @Override
    public void afterCreateNewData(EventObject evt) {
        super.afterCreateNewData(evt);
        Map<String,Object> data= this.getView().getFormShowParameter().getCustomParams();
        IFrame iFrame = this.getControl("iframeyzj");

        String yzjAppId = (String)data.get("yzjAppId");
        if(StringUtils.isNotBlank(yzjAppId)) {
            try {
                String yzjUrl = BaseYZJPlugin.getYzjUrl(yzjAppId);
                iFrame.setSrc(yzjUrl);
                 this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
            } catch (Exception e) {
                 // A failed build hides "flexpanelap" just as a missing URL does, and the return
                 // keeps "yzjurl" from being tried.
                 logger.info("BaseYZJPlugin--getYzjUrl--error", e);
                this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
            }
            return;
        }
        String yzjurl = (String)data.get("yzjurl");
        if(StringUtils.isNotBlank(yzjurl)){
            iFrame.setSrc(yzjurl);
             this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap1"});
        }else{
             this.getView().setVisible(Boolean.FALSE, new String[]{"flexpanelap"});
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        Map<String,Object> data= this.getView().getFormShowParameter().getCustomParams();
        String yzjAppId = (String)data.get("yzjAppId");
        if(StringUtils.isNotBlank(yzjAppId)){
            return;
        }
        IFormView mainView = this.getView().getMainView();
        if(mainView!=null) {
            IPageCache mainPageCahce = (IPageCache) mainView.getService(IPageCache.class);
            String homepage_tabap_count = mainPageCahce.get("homepage_tabap_count");
            // A stored "3" is written back as "2"; when no count is stored, nothing is written.
            if (homepage_tabap_count != null) {
                int count = Integer.parseInt(homepage_tabap_count);
                mainPageCahce.put("homepage_tabap_count", --count + "");
            }
        }
    }
}
