/*
 * Mobile light-app home page plugin that hands all its work to a LightAppMobileService. The
 * service is built in initialize from this view, model and page cache, so initialize must run
 * before the other handlers use it. Before data binding, the service renders the custom home
 * control and the manage-app button. Control lookups and clicks are routed to the service with the
 * tag "home".
 */
package kd.bos.portal.pluginnew.lightMobile;

import java.util.EventObject;

import kd.bos.form.container.Container;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.portal.pluginnew.lightMobile.service.LightAppMobileService;

public class LightAppMobileHomePlugin extends AbstractMobFormPlugin {

    private LightAppMobileService lightAppMobileService;

    @Override
    public void initialize() {
        //初始化服务类
        this.lightAppMobileService = new LightAppMobileService(this.getView(), this.getModel(), this.getPageCache());

        //添加面板的点击事件
        Container container = (Container) this.getControl("flexpanelap4");
        // Registering this plugin makes clicks on panel flexpanelap4 arrive in click below.
        container.addClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        //渲染自定义控件
        this.lightAppMobileService.renderCustomControlHome();
        //展示管理应用按钮
        this.lightAppMobileService.showManagerApp();
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        //绑定click事件
        this.lightAppMobileService.controlBindClick(e, this, "home");
    }

    @Override
    public void click(EventObject evt) {
        this.lightAppMobileService.click(evt, this, "home");
    }
}
