/*
 * Supplies portal front-end parameters: the current user's display name and avatar URL, shortcut
 * key settings together with the user's advanced settings, the license mode type, and a system
 * environment label derived from licensed products. Each method queries platform services on
 * demand. The only shared state is the static table mapping product IDs to environment labels.
 * Caught failures are logged at info level and turned into null, an empty string or the default
 * label.
 */
package kd.bos.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.util.ImageUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.shortcut.ShortcutsServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class PortalParamServiceImpl implements IPortalParamService {

    /**登陆人姓名*/
    private final static String NAME = "name";
    /**登陆人所在企业ID*/
    private final static String EID = "eid";
    /**登陆人ID*/
    private final static String ID = "id";
    /**登陆人用户名*/
    private final static String USERNAME = "username";
    /**用户头像*/
    private final static String PICTUREFIELD = "picturefield";
    /**日志工具*/
    private static Log log = LogFactory.getLog(kd.bos.portal.service.impl.PortalParamServiceImpl.class);
    /**系统环境值及云环境值映射*/
    private static Map<String, String> systemEnvKV = new HashMap<>(8);

    static {
        // Two IDs map to the same label, and the "cosmic" entry equals the default, so
        // getSystemEnvInfo never selects it.
        systemEnvKV.put("1I6CUBKTC4GY","constellation");
        systemEnvKV.put("1I6COPY94UBO","cosmic");
        systemEnvKV.put("2D3=SA5XL/92","galaxy_pro");
        systemEnvKV.put("2D3=SA5XL/93","galaxy_pro");
    }

    /**
     * 获取登陆用户信息，
     * @return JSONObject
     */
    @Override
    public JSONObject getPortalUserInfo() {
        try {
            List<Long> userIds = new ArrayList<>(1);
            userIds.add(RequestContext.get().getCurrUserId());
            // Five fields are requested, but only the name is copied into the result.
            List<Map<String, Object>> userInfoList = UserServiceHelper.get(userIds, new String[]{ID, EID, USERNAME, PICTUREFIELD, NAME}, null);
            if (ObjectUtils.isEmpty(userInfoList)) {
                return null;
            }
            Map<String, Object> user = userInfoList.get(0);
            Map<String, Object> result = new HashMap<>(8);

            Object name = user.get(NAME);
            if (name != null) {
                OrmLocaleValue nameLocalVal = (OrmLocaleValue) name;
                if(nameLocalVal!=null){
                    // Only the zh_CN text of the localized name is returned, whatever the user's
                    // language.
                    result.put(NAME, nameLocalVal.get("zh_CN"));
                }
            }

            // The avatar URL comes from ImageUtil, not from the picturefield read above.
            String imageUrl = ImageUtil.getCurrentUserAvatarPath(true);
            result.put("photoUrl",imageUrl);
            // The map is serialized with the platform serializer and parsed back by fastjson into
            // a JSONObject such as {"name":"...","photoUrl":"..."}. A null name just leaves that
            // key out.
            String portalUser = SerializationUtils.toJsonString(result);
            return JSONObject.parseObject(portalUser);
        } catch (Exception e) {
            log.info("PortalParamServiceImpl#getPortalUserInfo error ", e);
            return null;
        }
    }

    /**
     * 获取快捷键基础数据
     * @return 快捷键基础数据
     */
    @Override
    public JSONObject loadShortcutsBasedata() {
        try {
            JSONObject btnSettingJsonObj = new JSONObject();
            JSONArray objects = new JSONArray();
            String selectProperties = "operationnum,shortcut,keycode";
            // All shortcut records are loaded without a filter and ordered by createdate, so every
            // user gets the same list in creation order.
            DynamicObject[] dyObjects =
                    BusinessDataServiceHelper.load("bd_shortcuts", selectProperties, null, "createdate");
            for (DynamicObject dyObject : dyObjects) {
                JSONObject btnSettingJsonBtn = new JSONObject();
                JSONObject btnSettingJsonshortCut = new JSONObject();
                btnSettingJsonBtn.put("opk", dyObject.get("operationnum"));
                btnSettingJsonshortCut.put("name", dyObject.get("shortcut"));
                // Each entry takes the shape {"opk": operationnum, "shortCut": {"name": shortcut,
                // "info": keycode}}. keycode must be non-null JSON text, because it is parsed into
                // an object.
                btnSettingJsonshortCut.put("info", JSONObject.parseObject(dyObject.get("keycode").toString()));
                btnSettingJsonBtn.put("shortCut", btnSettingJsonshortCut);
                objects.add(btnSettingJsonBtn);
            }
            btnSettingJsonObj.put("btnSetting", objects);
            String selectPropertiesAd = "nextfield,nextfieldentry,autotonext,autoaddentry";
            // Unlike the shortcuts, advanced settings are filtered to the current user, then
            // converted into the advanceSetting value by ShortcutsServiceHelper.
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_advancesetting", selectPropertiesAd,
                    new QFilter[] { new QFilter("user.id", "=", RequestContext.get().getCurrUserId())});
            btnSettingJsonObj.put("advanceSetting", ShortcutsServiceHelper.getShortcutsAdvanceSetting(dynamicObjects));
            return btnSettingJsonObj;
        } catch (KDException e) {
            log.info(e.getMessage());
        }
        return null;
    }

    /**
     *
     * 获取系统运行模式
     * @return 运行模式
     */
    @Override
    public String getSysModeType() {
        String modeType = "";
        try {
            modeType = String.valueOf(LicenseServiceHelper.getModeType());
        } catch (Exception e) {
            // The empty default is returned only when the license call throws.
            log.info("getSysModeType", e);
        }
        return modeType;
    }

    /**
     * 获取系统环境信息
     * @return 系统环境信息
     */
    @Override
    public Map<String, Object> getSystemEnvInfo(){
        // The label stays "cosmic" when there are no product infos, when no product maps to
        // another label, or when the lookup throws.
        JSONObject data = new JSONObject();
        String systemEnvForDef = "cosmic";
        data.put("systemEnv",systemEnvForDef);
        try {
            List<Map<String, String>> productInfos = LicenseServiceHelper.getProductInfos();
            if(ObjectUtils.isEmpty(productInfos)){
                return data;
            }
            // 取第一个映射到非默认环境的产品
            for(Map<String, String> productInfo : productInfos){
                String prodid = productInfo.get("prodid");
                // Products whose prodid is blank, unmapped or mapped to "cosmic" are skipped. The
                // first product mapped to a different label wins, e.g. a list holding a
                // cosmic-mapped ID and then a galaxy_pro-mapped ID yields galaxy_pro.
                if(StringUtils.isNotBlank(prodid) && systemEnvKV.get(prodid) != null && !"cosmic".equals(systemEnvKV.get(prodid))){
                    data.put("systemEnv",systemEnvKV.get(prodid));
                    return data;
                }
            }

        } catch (Exception e) {
            log.info("PortalParamServiceImpl#getSystemEnvInfo error ", e);
        }
        return data;
    }
}
