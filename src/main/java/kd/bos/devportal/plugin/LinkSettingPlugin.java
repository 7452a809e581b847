/*
 * Form plugin for a link-editing dialog that keeps a name, a multilingual name and a URL per row
 * of an entry grid. When new data is created, it fills rows from the "linkData" list the opener
 * passed as a custom parameter. The donothing operation is then checked in beforeDoOperation,
 * which cancels it if any row lacks a name or URL. Only when that check passes does
 * afterDoOperation hand the rows back to the parent and close the view. Separately, editing a URL
 * shows a warning when it does not start with "http".
 */
package kd.bos.devportal.plugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * 链接设置
 *
 */
public class LinkSettingPlugin extends AbstractFormPlugin {
    /**
     * These column keys double as the keys read from each incoming linkData map, so the opener
     * must use the same names.
     */
    private static final String ENTRY_KEY = "linkentry";
    private static final String COL_LINKNAME = "linkname";
    private static final String COL_MULILANGLINKNAME = "mulilanglinkname";
    private static final String COL_LINKURL = "linkurl";
    
    /**
     * Resource project name passed to ResManager.loadKDString to look up the localized tip texts.
     */
    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void afterCreateNewData(EventObject evt) {
        // A missing or empty parameter leaves the new data untouched; a value that is not a list
        // of maps fails at the cast or inside the loop.
        List<Map<String, Object>> linkDatas =  (List<Map<String, Object>>)getView().getFormShowParameter().getCustomParam("linkData");
        if (CollectionUtils.isNotEmpty(linkDatas)) {
            // Rows without data are cleared first, so the grid ends up holding only the rows
            // created from linkData.
            getModel().clearNoDataRow();
            linkDatas.forEach(linkMap -> {
                String linkName = (String)linkMap.get(COL_LINKNAME);
                int rowIndex = getModel().createNewEntryRow(ENTRY_KEY);
                getModel().setValue(COL_LINKNAME, linkName, rowIndex);
                // When the incoming multilingual value is absent or an empty map, the plain
                // linkName becomes the multilingual name, so every created row gets one.
                getModel().setValue(COL_MULILANGLINKNAME, getLocaleString(linkMap.get(COL_MULILANGLINKNAME), linkName), rowIndex);
                getModel().setValue(COL_LINKURL, linkMap.get(COL_LINKURL), rowIndex);
            });  
        }
    }

    /**
     * A non-empty map is serialized to JSON and parsed back as a LocaleString, carrying over its
     * per-locale entries. Anything else, including null, an empty map or a plain string, yields a
     * LocaleString built from defaultValue.
     */
    private ILocaleString getLocaleString(Object localeStr, String defaultValue) {
        ILocaleString iLocaleString;
        if (localeStr instanceof Map && ((Map)localeStr).size() > 0) {
            iLocaleString = (ILocaleString)SerializationUtils.fromJsonString(SerializationUtils.toJsonString(localeStr), LocaleString.class);
        } else {
            iLocaleString = new LocaleString(defaultValue);
        }
        return iLocaleString;
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        Object source = evt.getSource();
        // Validation applies only when the operation source is a Donothing; other operations pass
        // through unchecked.
        if (source instanceof Donothing) {
            DynamicObjectCollection dyObjs = getModel().getEntryEntity(ENTRY_KEY);
            // An empty grid passes without a prompt, so an empty link list can still be returned.
            if (CollectionUtils.isEmpty(dyObjs)) {
                return;
            }
            for (DynamicObject dyObj : dyObjs) {
                ILocaleString linkMulilangName = dyObj.getLocaleString(COL_MULILANGLINKNAME);
                String linkUrl = dyObj.getString(COL_LINKURL);
                // The name counts as missing when the locale string is null or its getLocaleValue
                // result is empty.
                boolean isMulilangEmpty = linkMulilangName == null || StringUtils.isEmpty(linkMulilangName.getLocaleValue());
                // A row passes only when both the name and the URL are filled. The first failing
                // row shows one tip and cancels the operation, so later rows are not checked.
                if (!isMulilangEmpty && !StringUtils.isEmpty(linkUrl)) {
                    continue;
                }
                // 如果没填写需要弹窗
                getView().showTipNotification(ResManager.loadKDString("请填写链接名称和链接地址。", "LinkSettingPlugin_0", BOS_PORTAL_PLUGIN));
                // 取消操作执行
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String opKey = evt.getOperateKey();
        // This matches by operate key, while the check before the operation matches by source
        // type, so both must refer to the same operation for validation to precede the return.
        if ("donothing".equals(opKey)) {
            // The parent receives {"value": {"linkData": rows}}, where rows is the grid's entry
            // collection itself and not a copy.
            Map<String, Object> para = new HashMap(0);
            Map<String, Object> data = new HashMap(0);
            DynamicObjectCollection collection =getModel().getEntryEntity(ENTRY_KEY);
            data.put("linkData", collection);
            para.put("value", data);
            getView().returnDataToParent(para);
            // The view closes right after returning data, so the parent gets the rows only through
            // returnDataToParent.
            getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only changes to the URL column are checked, and only the first change-set entry is read.
        if (COL_LINKURL.equals(e.getProperty().getName())) {
            String linkUrl = (String) e.getChangeSet()[0].getNewValue();
            if (StringUtils.isNotEmpty(linkUrl)) {
                // 验证用户录入的url,要求包含http或https
                if(!linkUrl.toLowerCase(Locale.ENGLISH).startsWith("http")){
                    getView().showTipNotification(
                            ResManager.loadKDString("请填写包含http或https的完整链接，例：https://www.portal.example",
                                    "LinkSettingPlugin_1", BOS_PORTAL_PLUGIN));
                }
            }
        }
    }
}
