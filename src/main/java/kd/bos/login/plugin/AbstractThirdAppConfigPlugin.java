/*
 * Base form plugin for a third-party app configuration page that supports new, edit and view
 * states. Subclasses supply the app type, the detection form id, the URL builder and the rule that
 * enables URL creation. initData fills the current domain and loads the plugin settings row for
 * the app type from bos_thirdapp_plugin. It runs from afterCreateNewData for new data and from
 * afterBindData otherwise. Toolbar operations drive the state flow: save writes the settings row
 * and switches to view, edit switches to edit, and connectdetec opens a modal whose close
 * refreshes the parent view. Click handlers build the web and mobile URLs and copy field values to
 * the client clipboard.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.RevProxyUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 第三方应用 配置插件
 *
 */
public abstract class AbstractThirdAppConfigPlugin extends AbstractFormPlugin {

    /**
     * 当前域名
     */
    private static final String CURRENTHOST = "host";
    /**
     * 创建URL按钮
     */
    private static final String CREATEURL = "createurl";
    /**
     * 创建应用按钮
     */
    private static final String BTNCREATEAPP = "btncreateapp";
    
    /**
     * Click keys registered in registerListener but not handled in this class's click switch, so
     * subclasses handle them.
     */
    private static final String GETIPLABEL = "getiplabel";
    private static final String CARETAURLPANEL= "caretaurlpanel";
    
    /**
     * Value matched against the imtype column of bos_thirdapp_plugin, both when loading and when
     * saving the plugin settings.
     */
    protected abstract Long getImType();
    
    /**
     * 创建URL
     * @param key webform 、mobileform
     * @return String
     */
    protected abstract String createUrl(String key);
    
    /**
     * 创建URL按钮是否可用
     * @return boolean
     */
    protected abstract boolean createUrlEnable();
    
    /**
     * A blank id makes showConnectDetec return without opening anything.
     */
    protected abstract String getConfigDetecFormId();
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //工具栏，“立即检测”、“编辑”按钮
        this.addItemClickListeners("toolbarap");
        this.addClickListeners(CREATEURL, CARETAURLPANEL, "operationurl", BTNCREATEAPP, GETIPLABEL, 
        		"copyweburlicon", "copymobileurlicon", "copyipicon");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // New data was already initialised by afterCreateNewData, so only edit and view states run
        // initData here.
        if(status != OperationStatus.ADDNEW) {
            initData();
        }
        String weburl = (String)this.getModel().getValue("weburl");
        String mobileurl = (String)this.getModel().getValue("mobileurl");
        if(StringUtils.isNotBlank(weburl) || StringUtils.isNotBlank(mobileurl)) {
            this.getView().setVisible(true, "showurlflexpanel");
            this.getView().setVisible(false, "tipflexpanel");
			DynamicObject webform = (DynamicObject) this.getModel().getValue("webform");
			DynamicObject mobileform = (DynamicObject) this.getModel().getValue("mobileform");
       	    // Each URL panel needs both a non-blank URL and a selected form. A stored URL whose
       	    // form was cleared stays hidden.
       	    this.getView().setVisible(StringUtils.isNotBlank(weburl) && webform != null, "weburlpanel");
       	    this.getView().setVisible(StringUtils.isNotBlank(mobileurl) && mobileform != null, "mobileurlpanel");
        }
        if(status == OperationStatus.VIEW) {
            //查看状态，那么显示“编辑”、“立即检测”按钮
            this.getView().setVisible(Boolean.FALSE, "save");
            this.getView().setVisible(Boolean.TRUE, "edit","connectdetec");
        }else if(status == OperationStatus.EDIT || status == OperationStatus.ADDNEW) {
            //编辑或新增状态，显示“保存”按钮
            this.getView().setVisible(Boolean.TRUE, "save");
            this.getView().setVisible(Boolean.FALSE, "edit", "connectdetec");
        }
    }

    private void initData() {
        //初始化当前账套域名
        String domainUrl = UrlService.getDomainContextUrl();
        // The domain may be blank, and then it is written to host unchanged.
        if(StringUtils.isNotBlank(domainUrl)) {
        	domainUrl = RevProxyUtil.removeSlash(domainUrl);
        }
        this.getModel().setValue("host", domainUrl);
        //初始化插件设置
        QFilter imtypeFilter = new QFilter("imtype", "=", getImType());
        DynamicObject pluginData = QueryServiceHelper.queryOne("bos_thirdapp_plugin","id, pluginconfig, pluginname", new QFilter[]{imtypeFilter});
        // With no settings row the defaults are pluginconfig "1" and an empty name. Only "2" shows
        // pluginname and makes it mandatory, so the extra field is hidden by default.
        String pluginconfig = "1";
        String pluginName = "";
        if(pluginData != null) {
            pluginconfig = pluginData.getString("pluginconfig"); 
            pluginName = pluginData.getString("pluginname");
        }
        this.getModel().setValue("pluginconfig", pluginconfig);
        this.getModel().setValue("pluginname", pluginName);
        boolean flag = "2".equals(pluginconfig);
        this.getView().setVisible(flag, "pluginname");
        TextEdit pluginname = this.getControl("pluginname");
        //可见时进行必录控制
        pluginname.setMustInput(flag);
        // Clears the changed flag after the fields above are filled, so these loaded values are
        // not counted as user edits.
        this.getModel().setDataChanged(false);
        // Runs last, after host is set, because the enable rule and the button colour depend on
        // host and the current status.
        setCreateUrlEnableAndFcColor();
        setPluginLabelDirection("standardplugin");
        setPluginLabelDirection("customplugin");
    }

    private void setPluginLabelDirection(String key) {
    	// Sends a metadata patch to the named control: item.lDir set to "h", plus a style map
    	// s.m.l set to "-8px".
    	Map<String, Object> metadataMap = new HashMap<>(16);
    	Map<String, Object> map = new HashMap<>(16);
    	map.put("lDir", "h");
        metadataMap.put("item", map);
    	Map<String, Object> l = new HashMap<>(16);
    	l.put("l", "-8px");
    	Map<String, Object> s = new HashMap<>(16);
    	s.put("m", l);
    	metadataMap.put("s", s);
    	this.getView().updateControlMetadata(key, metadataMap);
	}	
    
    @Override
    public void click(EventObject evt) {
        // The parent handles its own clicks first. Keys not listed here fall to default, so
        // subclasses can add cases in their own click override.
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        switch(key) {
        case CREATEURL:
            setUrlValue();
            break;
        case "copyweburlicon":
        	copyUrl("weburl");
        	break;
        case "copymobileurlicon":
        	copyUrl("mobileurl");
        	break;
        case "copyipicon":
        	copyUrl("trustedip");
        	break;
        default:
        	break;
        }
    }
    
    /**
     * 立即检测
     */
	private void showConnectDetec() {
		// 显示检测结果页面
		String formId = this.getConfigDetecFormId();
		if(StringUtils.isBlank(formId)) {
			return;
		}
		// Casts and unboxes the model id, so it assumes the record has a Long id, as it does once
		// saved.
		long pkValue = (Long)this.getModel().getValue("id");
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(formId);
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("pkValue", pkValue);
		// The callback id "connectDetec" is what closedCallBack matches to refresh the parent.
		fsp.setCloseCallBack(new CloseCallBack(this, "connectDetec"));
		this.getView().showForm(fsp);
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
    	String actionId = evt.getActionId();
    	if("connectDetec".equals(actionId)) {
    		//刷新列表面板
    		Object returnData = evt.getReturnData();
    		// A null return from the detection form means nothing is refreshed.
    		if(returnData == null) {
    			return;
    		}
    		IFormView parentView = this.getView().getParentView();
    		parentView.updateView();
            // sendFormAction pushes the parent's updated state to the client. Without it, the
            // parent's refresh would not reach the page.
            this.getView().sendFormAction(parentView);
    	}
    }
	
    /**
     * 复制URL
     * @param key 字段标识
     */
    private void copyUrl(String key) {
        String url = (String)this.getModel().getValue(key);
        if(StringUtils.isNotBlank(url)) {
            addCopyAction(url);
        }
    }

    private void addCopyAction(String content) {
		// Asks the client, through the view proxy, to run the "copyLocal" action on this page with
		// the given text.
		IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        Map<String, String> data = new HashMap<>(16);
        data.put("content", content);
        Map<String, Object> params = new HashMap<>(16);
        params.put("pageId", this.getView().getPageId());
        params.put("data", data);
        proxy.addAction("copyLocal", params);
    }
    
    private void setUrlValue() {
        // Each URL is built and stored on its own, so the web URL is kept even when the mobile
        // form is missing. The tip panel is swapped for the URL panel as soon as either URL is
        // non-blank.
        String webformUrl = createUrl("webform");
		if (StringUtils.isNotBlank(webformUrl)) {
			this.getModel().setValue("weburl", webformUrl);
			this.getView().setVisible(true, "showurlflexpanel");
			this.getView().setVisible(false, "tipflexpanel");
		}
		String mobileformUrl = createUrl("mobileform");
		if (StringUtils.isNotBlank(mobileformUrl)) {
			this.getModel().setValue("mobileurl", mobileformUrl);
			this.getView().setVisible(true, "showurlflexpanel");
			this.getView().setVisible(false, "tipflexpanel");
		}
		//构建后显示对应的 面板
		this.getView().setVisible(StringUtils.isNotBlank(webformUrl), "weburlpanel");
		this.getView().setVisible(StringUtils.isNotBlank(mobileformUrl), "mobileurlpanel");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        OperationResult opResult = evt.getOperationResult();
        // Stops only on a result that is present and failed. A null result still goes on to the
        // handlers below.
        if(opResult != null && !opResult.isSuccess()) {
            return;
        }
        String itemkey = evt.getOperateKey();
        if("save".equals(itemkey)) {
        	//保存插件设置
        	savePluginConfig();
        }else if("edit".equals(itemkey)) {
        	//设置状态为edit
            this.getView().setStatus(OperationStatus.EDIT);
            // The status change is cached into the show parameters before updateView.
            // afterBindData reads the status from there to swap the save and edit buttons.
            this.getView().cacheFormShowParameter();
            this.getView().updateView();
        }else if("connectdetec".equals(itemkey)) {
            //立即检测
            showConnectDetec();
        }
    }

    private void savePluginConfig() {
        Long imType = getImType();
        QFilter imtypeFilter = new QFilter("imtype", "=", imType);
        // loadSingle is used here, not queryOne as in initData, because the object has to be saved
        // back. When no row exists for the app type, a new one is created with imtype set.
        DynamicObject pluginData = BusinessDataServiceHelper.loadSingle("bos_thirdapp_plugin", "id, pluginconfig, pluginname", new QFilter[]{imtypeFilter});
        if(pluginData == null) {
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType("bos_thirdapp_plugin");
            pluginData = new DynamicObject(dt);
            pluginData.set("imtype", imType);
        }
        Object pluginconfig = this.getModel().getValue("pluginconfig");
        Object pluginname = this.getModel().getValue("pluginname");
        pluginData.set("pluginconfig", pluginconfig);
        pluginData.set("pluginname", pluginname);
        SaveServiceHelper.save(new DynamicObject[]{pluginData});
        // The view is switched to VIEW before the refresh, so afterBindData shows edit/detect
        // instead of save.
        this.getView().setStatus(OperationStatus.VIEW);
        //刷新当前面板
        this.getView().updateView();
        //同步刷新
        IFormView parentView = this.getView().getParentView();
        parentView.updateView();
        this.getView().sendFormAction(parentView);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propertyName = e.getProperty().getName();
        // Repeats the initData rule: only "2" shows pluginname and makes it mandatory.
        if("pluginconfig".equals(propertyName)) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            boolean flag = "2".equals(newValue);
            this.getView().setVisible(flag, "pluginname");
            TextEdit pluginname = this.getControl("pluginname");
            pluginname.setMustInput(flag);
        }else if("host".equals(propertyName) || "webform".equals(propertyName) || "mobileform".equals(propertyName)) {
            //切换域名、切换单据时，刷新创建URL按钮状态
            setCreateUrlEnableAndFcColor();
        }
    }
    
    protected void setCreateUrlEnableAndFcColor() {
    	boolean flag = createUrlEnable();
    	this.getView().setEnable(Boolean.valueOf(flag), "caretaurlpanel", CREATEURL);
    	//为了让前端按钮的字体颜色起作用
        Map<String, Object> colorData = new HashMap<>(16);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The active colour is used only when URL creation is allowed and the form is being edited
        // or added. In view state the text stays grey even if all fields are filled.
        if(flag && (status == OperationStatus.EDIT || status == OperationStatus.ADDNEW)) {
        	colorData.put("fc", "#0E5FD8");
        } else {
        	colorData.put("fc", "#B2B2B2");
        }
        this.getView().updateControlMetadata(CREATEURL, colorData);
    }

	String getLangValue() {
    	Lang lang = RequestContext.get().getLang();
    	String langValue;
    	// Only the two Chinese locales map to "zh-CN"; every other language gets "en-US".
    	if((lang == Lang.zh_CN) || (lang == Lang.zh_TW)) {
    		langValue = "zh-CN";
    	}else {
    		langValue = "en-US";
    	}
		return langValue;
	}
	
}
