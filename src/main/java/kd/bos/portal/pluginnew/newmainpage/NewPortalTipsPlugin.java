/*
 * Shows the new-portal release notice and handles its three buttons. On creation it fills the
 * banner image, the title and an HTML list of localized feature lines. Use now refreshes the
 * portal; close and later mark the notice as handled in the session and, on a user's first login,
 * clear that flag and ask the client to show the homepage guide.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.Html;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.portal.plugin.MainPagePlugin;
import kd.bos.portal.util.NewPortalUtils;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.session.SessionManager;

/**
 * 新版本发布提示
 */
public class NewPortalTipsPlugin extends AbstractFormPlugin {

	private static final String BTN_USENOW = "bar_usenow";
	private static final String BTN_CLOSE = "bar_close";
	private static final String BTN_LATER = "bar_later";

	private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three buttons must be registered here, or click never receives them.
		this.addClickListeners(BTN_USENOW, BTN_CLOSE, BTN_LATER);
	}

	@Override
	public void afterCreateNewData(EventObject e){
		Container container = this.getControl("flexpanelap2");
		container.setBackgroundImg("/images/pc/other/jcfw_368_96.png");
		this.getModel().setValue("title", ResManager.loadKDString("新体验，更贴心", "NewPortalTipsPlugin_0", BOS_PORTAL_PLUGIN) );
		Html htmlMsg = (Html)this.getView().getControl("message");
		StringBuilder sb = new StringBuilder();
		sb.append(ResManager.loadKDString("• 导航栏支持下拉切换应用，多页签切换更高效", "NewPortalTipsPlugin_1", BOS_PORTAL_PLUGIN)).append("<br/>")
		  .append(ResManager.loadKDString("• 应用页全局可触发，并添加最近打开记录", "NewPortalTipsPlugin_2", BOS_PORTAL_PLUGIN)).append("<br/>")
		  .append(ResManager.loadKDString("• 待办和消息单独图标展示，使用更方便", "NewPortalTipsPlugin_3", BOS_PORTAL_PLUGIN)).append("<br/>")
		  .append(ResManager.loadKDString("• 右侧工具栏扩展为整栏，常用网站随心放", "NewPortalTipsPlugin_4", BOS_PORTAL_PLUGIN)).append("<br/>")
		  .append(ResManager.loadKDString("• 更丰富的表格样式配置，满足多场景查阅诉求", "NewPortalTipsPlugin_5", BOS_PORTAL_PLUGIN)).append("<br/>")
		  .append(ResManager.loadKDString("• 更多右键便捷操作，等你来发现", "NewPortalTipsPlugin_6", BOS_PORTAL_PLUGIN));
		// The content is HTML, so the <br/> separators render as line breaks between the feature
		// lines.
		htmlMsg.setConent(sb.toString());
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctl = (Control) evt.getSource();
		String key = ctl.getKey();
		// Use now skips the session flag and the first-login handling; those run only for close
		// and later.
		if (BTN_USENOW.equals(key)) {
			NewPortalUtils.refreshPortal(this.getView(), true);
		} else if (BTN_CLOSE.equals(key) || BTN_LATER.equals(key)) {
			// The session key tempnewportal is set to ok for close and later alike, so the two
			// buttons behave the same.
			setNewPortalFirstSession();
			long userId = RequestContext.get().getCurrUserId();
			IClientViewProxy proxy = (IClientViewProxy) this.getView().getService(IClientViewProxy.class);
			//首次登录，查看使用指南
			Boolean isFirstLogin = UserServiceHelper.isFirstLogin(userId);
			// The first-login flag is cleared before the guide is sent, and the guide goes out
			// only when a main view exists; without one the flag is still cleared and no guide
			// appears.
			if(isFirstLogin){
				UserServiceHelper.updateFirstLoginFlag(userId);
				IFormView mainView = this.getView().getMainView();
				if(mainView != null){
					Map<String, Object> guideItems = MainPagePlugin.getHomepageGuideData(mainView);
					// The guide data is built from the main view but sent through this view's
					// client proxy as the showGuide action.
					proxy.addAction("showGuide", guideItems);
				}
			}
		}
	}

	/**
	 * 在 session 中记录新门户提示已处理
	 */
	private void setNewPortalFirstSession() {
		SessionManager.editSessionValue(RequestContext.get().getGlobalSessionId(), "tempnewportal", "ok");
	}

}
