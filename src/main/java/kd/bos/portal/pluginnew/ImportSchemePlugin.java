/*
 * Collects uploaded homepage scheme files in a dialog and hands them to a progress form opened on
 * the parent list view. Each upload is stored in the page cache under "urlarr" as a JSON array of
 * single-key objects mapping file name to URL; a repeated file name cancels the upload, and
 * removing a file deletes its entry. The confirm button requires a non-empty cache and then opens
 * the modal progress form with the cached array and list context. A deprecated routine sorts zip
 * entries by name suffix into caller-supplied maps and lists, deserializing some of them to gather
 * business app ids or to reject an industry mismatch.
 */
package kd.bos.portal.pluginnew;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipInputStream;

import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.botp.DesignConvertRuleMeta;
import kd.bos.metadata.botp.DesignWriteBackRuleMeta;
import kd.bos.metadata.deploy.DeployAppMetadata;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.metadata.devportal.DesignAppMeta;
import kd.bos.mvc.list.ListView;
import kd.bos.portal.util.DevportalUtil;
import kd.bos.portal.util.MainPageSchemeUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * Form plugin that also listens to the attachment panel's upload and remove events.
 */
public class ImportSchemePlugin extends AbstractFormPlugin implements UploadListener {
	
	/**
	 * Page cache key holding the JSON array of uploaded files, shaped like
	 * [{"a.zip":"url1"},{"b.zip":"url2"}].
	 */
	public static final String URLARR = "urlarr";
	/**
	 * Substrings looked for in zip entry names to route SQL files.
	 */
	public static final String DBSCHEMA = "dbschema";
	public static final String PREINSDATA = "preinsdata";
	
	private Log logger = LogFactory.getLog(ImportSchemePlugin.class);
	
	/**
	 * 20971520 is 20 * 1024 * 1024 bytes, the starting buffer size for both zip entry readers.
	 */
	private final long LIMITSIZ = 20971520L;
	
	/**
	 * Resource project name passed to every ResManager.loadKDString call.
	 */
	public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
	
	@Override
	public void registerListener(EventObject event) {
		// Clicks on "confirm" reach click(); upload and remove events of "attachmentpanelap" reach
		// upload() and remove().
		this.addClickListeners("confirm");
		AttachmentPanel dbspanel = this.getView().getControl("attachmentpanelap");
		dbspanel.addUploadListener(this);
	}

	@Override
	public void upload(UploadEvent event) {
		// A null event or a null URL array is reported as a failed upload.
		if(event == null){
			getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportSchemePlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		Object[] args = event.getUrls();
		if(args == null){
			getView().showErrorNotification(ResManager.loadKDString("文件上传失败，请确认文件服务器zk配置是否正确。", "ImportSchemePlugin_2", BOS_PORTAL_PLUGIN, new Object[0]));
			return;
		}
		// Each element is a map with "name" and "url" keys, wrapped as a one-element array holding
		// {name: url}.
		for(int n = 0; n < args.length; n++){
			@SuppressWarnings("unchecked")
			Map<String, String> urlMsg = (Map<String, String>)args[n];
			String urlName = (String)urlMsg.get("name");
			String url = (String)urlMsg.get("url");
			JSONArray jsonArr = new JSONArray();
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(urlName, url);
			jsonArr.add(jsonObj);
			// The cache is re-read for every file, so entries added earlier in this same loop are
			// seen by the duplicate check.
			JSONArray urlArr = JSONArray.parseArray((String)this.getPageCache().get(URLARR));
			if(urlArr != null && urlArr.size() > 0){
				for(int i = 0; i < urlArr.size(); i++){
					JSONObject urlObjCatch = (JSONObject)urlArr.get(i);
					// Example: cache holds {"a.zip":"u1"} and "a.zip" arrives again, so the event
					// is cancelled and the method returns; files after it in the same event are
					// not stored.
					if(urlObjCatch.containsKey(urlName)){
						event.setCancelMsg(ResManager.loadKDString("文件名重复，请重新上传。", "ImportSchemePlugin_14", BOS_PORTAL_PLUGIN, new Object[0]));
				    	event.setCancel(true);
				    	return;
					}
				}
				urlArr.addAll(jsonArr);
				getPageCache().put(URLARR, urlArr.toJSONString());
			}else {
				getPageCache().put(URLARR, jsonArr.toJSONString());
			}
		}
	}
	
	@Override
	public void remove(UploadEvent event) {
		@SuppressWarnings("unchecked")
		Map<String, String> urlMsg = (Map<String, String>)event.getUrls()[0];
		String urlName = (String)urlMsg.get("name");
		JSONArray urlArr = JSONArray.parseArray((String)this.getPageCache().get(URLARR));
		if(urlArr != null && urlArr.size() > 0){
			for(int i = 0; i < urlArr.size(); i++){
				JSONObject urlCatch = (JSONObject)urlArr.get(i);
				if(urlCatch.containsKey(urlName)){
					urlArr.remove(urlCatch);
				}
			}
			// The cache is rewritten only when it held at least one entry.
			getPageCache().put(URLARR, urlArr.toJSONString());
		}
	}
	
	@Override
	public void click(EventObject evt) {
		// Lowercasing the key makes the "confirm" match case-insensitive.
		String key = ((Control)evt.getSource()).getKey().toLowerCase();
		switch (key) {
		case "confirm":
			this.confirm();
			break;

		default:
			break;
		}
	}
	
	private ListView getListView(){
		// The parent view is cast to ListView, so this dialog must be opened from a list view.
		return (ListView)this.getView().getParentView();
	}
	
	private boolean isBillView(){
		return this.getListView() instanceof IBillView;
	}
	
	/**
	 * The archive key is read from the parent's "billlistap" list model, and is null when the
	 * parent is also an IBillView.
	 */
	private String getAchieveKey(){
		if(!this.isBillView()){
			BillList billList = this.getListView().getControl("billlistap");
			return billList.getListModel().getAchiveKey();
		}else {
			return null;
		}
	}
	
	/**
	 * Same lookup as getAchieveKey, returning the route key or null.
	 */
	private String getRouteKey(){
		if(!this.isBillView()){
			BillList billList = this.getListView().getControl("billlistap");
			return billList.getListModel().getRouteKey();
		}else {
			return null;
		}
	}
	
	/**
	 * Builds the parameters for the modal "bos_portal_schimpprogress" form and opens it on the
	 * parent list view, not on this dialog.
	 */
	private void showProgressForm() {
		String entityNumber = ((ListView)this.getView().getParentView()).getBillFormId();
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("bos_portal_schimpprogress");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		Map<String, Object> customParams = showParameter.getCustomParams();
		customParams.put("ServiceAppId", this.getListView().getFormShowParameter().getServiceAppId());
		customParams.put("entitynumber", entityNumber);
		
		String caption = this.getListView().getFormShowParameter().getCaption();
		// A blank caption on the parent's show parameter falls back to the localized caption from
		// its form config.
		customParams.put("entityname", StringUtils.isBlank(caption) ? this.getListView().getFormShowParameter().getFormConfig().getCaption().getLocaleValue() : caption);
		customParams.put("achieveKey", this.getAchieveKey());
		customParams.put("routeKey", this.getRouteKey());
		// The raw cached JSON string is passed on, so the progress form receives the same array
		// shape that upload() builds.
		customParams.put("urlArr", this.getPageCache().get(URLARR));
		this.getListView().showForm(showParameter);
		// The parent view's queued actions are sent before this dialog closes itself.
		this.getView().sendFormAction(this.getListView());
		this.getView().close();
	}
	
	private void confirm() {
		// When MainPageSchemeUtil.isIgnoreSql() returns true, confirm does nothing and shows no
		// message.
		if (MainPageSchemeUtil.isIgnoreSql()) {
			return;
		}

        JSONArray urlArr = JSONArray.parseArray((String)this.getPageCache().get(URLARR));
        // At least one uploaded file must be cached before the progress form opens.
        if(urlArr == null || urlArr.isEmpty()){
        	getView().showTipNotification(ResManager.loadKDString("请先上传首页方案文件。", "ImportSchemePlugin_12", BOS_PORTAL_PLUGIN, new Object[0]));
        	return;
        }
        showProgressForm();
	}
	
	
	/**
	 * 获取全部元数据文件内容
	 * @param metaName 文件名称
	 * @param appInfo 应用信息
	 * @param zipIn 元数据文件内容
	 * @param appSource 当前应用元数据描述文件
	 */
	@Deprecated
    public boolean getMetadataContent(String metaName,Map<String,String>appInfo,ZipInputStream zipIn, Map<String,String>appSource,
            Map<String,String>cloudInfo,Map<String,String>pageInfo,Set<String> sourceAppIds,
            Map<String,String>scriptInfo, Map<String,String>wfInfo,Map<String,String>botpInfo,
            Map<String,String>dbInfo,Map<String,String>preInfo,List<String>dataModelList,
            List<Map<String,String>> appXMLList,
            Map<String, InputStream> pageSchemeInfo) throws IOException {
        // The entry name's suffix picks the target collection, and the first matching branch wins.
        // The method returns false only on an industry mismatch, after sending an "ERROR" message
        // to the parent and closing the view; all other names, including unmatched ones, return
        // true.
        JSONObject message=new JSONObject();
        if (metaName.endsWith("app") || metaName.endsWith("appx")) {
                //  获取应用描述元数据文件并反序列化
        	String content=getMetadataContext(metaName,zipIn);
            appInfo.put(metaName,content);
            // Only ".app" content is deserialized; ".appx" content is stored in appInfo without
            // checks.
            if (metaName.endsWith("app")){
                DcxmlSerializer serializer = new DcxmlSerializer(DeployAppMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployAppMetadata deployNew = (DeployAppMetadata)serializer.deserializeFromString(content, null);
                DesignAppMeta designAppMeta = (DesignAppMeta)deployNew.getDesignMetas().get(0);
                // The app version is looked up by the number of the first design meta in the
                // deployed app.
                appSource.put("appversion", DevportalUtil.getAppVerion(designAppMeta.getNumber()));
                String bizCloudId=appSource.get("bizcloudid");
                if(designAppMeta.getIndustryId()!=null){
                    long bizAppIndustry = designAppMeta.getIndustryId();
                    DynamicObject bizCloudObj = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId,  "bos_devportal_bizcloud", "industry");
                    long cloudIndustry = bizCloudObj.getLong("industry_id");
                    // A zero on either side counts as no industry, so app 5 with cloud 0 passes,
                    // while app 5 with cloud 7 fails.
                    if(cloudIndustry!=0 && bizAppIndustry!=0 && (bizAppIndustry!=cloudIndustry)){
                        message.put("ERROR",ResManager.loadKDString("当前应用和业务云的行业不一致。", "ImportSchemePlugin_7", BOS_PORTAL_PLUGIN, new Object[0]));
                        this.getView().returnDataToParent(message);
                        this.getView().close();
                        return false;
                    }
                }
            }
        }else if(metaName.endsWith("cld") || metaName.endsWith("cldx")){
        	String content=getMetadataContext(metaName,zipIn);
            cloudInfo.put(metaName, content);
        }else if(metaName.endsWith("dym") || metaName.endsWith("dymx")){
        	String content=getMetadataContext(metaName,zipIn);
            pageInfo.put(metaName, content);
            // Only ".dym" pages are deserialized to record their business app id; ".dymx" pages
            // are stored without it.
            if (metaName.endsWith("dym")){
                DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
                String bizAppId = deployNew.getBizappId();
                sourceAppIds.add(bizAppId);

            }
        }else if(metaName.endsWith("ks")){
        	String content=getMetadataContext(metaName,zipIn);
        	scriptInfo.put(metaName,content);
        	DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deployNew = (DeployScript)serializer.deserializeFromString(content,null);
            List<DynamicObject> designDatas = deployNew.getScripts();
            // Every script in a ".ks" entry adds its "bizappid" to sourceAppIds.
            for(DynamicObject dyn : designDatas){
                String bizAppId = dyn.getString("bizappid");
                sourceAppIds.add(bizAppId);
            }
        }else if(metaName.endsWith("process")){
        	String content=getMetadataContext(metaName,zipIn);
            wfInfo.put(metaName, content);
        }else if(metaName.endsWith("cr") || metaName.endsWith("crx") || metaName.endsWith("wb") || metaName.endsWith("wbx")){
        	String content=getMetadataContext(metaName,zipIn);
            botpInfo.put(metaName, content);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata)serializer.deserializeFromString(content, null);
            // Conversion (".cr") and write-back (".wb") rules take the app id from their first
            // design meta; ".crx" and ".wbx" entries are stored without it.
            if(metaName.endsWith("cr")){
                DesignConvertRuleMeta designConvertRuleMeta= (DesignConvertRuleMeta)deployNew.getDesignMetas().get(0);
                String bizAppId=designConvertRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            }else if(metaName.endsWith("wb")){
                DesignWriteBackRuleMeta designWriteBackRuleMeta= (DesignWriteBackRuleMeta)deployNew.getDesignMetas().get(0);
                String bizAppId=designWriteBackRuleMeta.getBizappId();
                sourceAppIds.add(bizAppId);
            }
        }else if(metaName.indexOf(DBSCHEMA)!=-1 && metaName.endsWith("sql")){
        	String content=getMetadataContext(metaName,zipIn);
            dbInfo.put(metaName, content);
        }else if(metaName.indexOf(PREINSDATA)!=-1 && metaName.endsWith("sql")){
        	String content=getMetadataContext(metaName,zipIn);
        	preInfo.put(metaName, content);
        }else if(metaName.endsWith(".xml") && !metaName.contains("t_bas_cardconfig") && !metaName.equals("appInfo.xml")){
            if(metaName.endsWith("datamodel.xml")){
            	String content=getMetadataContext(metaName,zipIn);
            	dataModelList.add(content);
            }else{
                Map<String,String> appXmlMap=new HashMap<String,String>();
                String content=getMetadataContext(metaName,zipIn);
                appXmlMap.put(metaName,content);
                appXMLList.add(appXmlMap);
            }
        }else if(metaName.contains("t_bas_cardconfig") && metaName.endsWith(".xml")){
        	// The scheme name starts four characters after the first "xml" in the entry name; for
        	// "t_bas_cardconfig.xml_home.xml", "xml" is at 17, so the name is "home.xml".
        	int xmlIndex=metaName.indexOf("xml");
        	String pageSchemeName=metaName.substring(xmlIndex+4,metaName.length());
    		ByteArrayOutputStream bos=new ByteArrayOutputStream();
    		 int readLength = 0;
      		byte[] buf=new byte[(int) LIMITSIZ];
      	   // The entry is copied as raw bytes in chunks and kept undecoded, as an in-memory stream
      	   // keyed by scheme name.
      	   while((readLength=zipIn.read(buf, 0, buf.length))!=-1) {
      		   bos.write(buf,0, readLength);
              }
      		byte[] ret=bos.toByteArray();
      		InputStream pageSchemeStream=new ByteArrayInputStream(ret);
            pageSchemeInfo.put(pageSchemeName, pageSchemeStream);
        }
        return true;
    }
	
	/**
	 * Reads the rest of the current zip entry one byte at a time and decodes it as UTF-8. When the
	 * buffer fills it doubles, so a 20971521-byte entry grows it from 20 MiB to 40 MiB.
	 */
	private String getMetadataContext(String metaName,ZipInputStream zipIn) throws IOException {
		int readLength = 0;
		int len = 0;
		byte[] buf=new byte[(int) LIMITSIZ];
		// ZipInputStream.read() returns -1 at the end of the current entry, so the next entry is
		// left for the caller.
		while ((readLength = zipIn.read()) != -1) {
			if (len == buf.length) {
				buf = Arrays.copyOf(buf, buf.length * 2);
			}
			buf[len] = (byte)readLength;
			len++;
		}
		String content =new String(buf, 0, len, "UTF-8");
		return content;
	}

}
