/*
 * Validates privacy statements on save, one entity at a time, and stops at the first failed check
 * for that entity. The checks are the version format, a form when scope is "0", a locale, and
 * finally a version higher than any other statement with the same form, locale, scope and country.
 * Errors are attached to the entity that failed.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 隐私声明保存校验器.
 *
 */
public class PrivacyStatementSaveValidate extends AbstractValidator {

    private static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";

    @Override
    public void validate() {
        for (ExtendedDataEntity dynamicObject : this.dataEntities) {
            Object id = dynamicObject.getBillPkId();
            DynamicObject baseData = dynamicObject.getDataEntity();

            //首先取得version属性值
            String version = baseData.getString("version");
            //创建校验对象
            Pattern p = Pattern.compile("^[v]+\\d+(\\.\\d+){0,1}?$");
            //创建匹配器
            Matcher m = p.matcher(version);
            if (!m.matches()) {
                //添加错误
                addErrorMessage(dynamicObject, ResManager.loadKDString("\u7248\u672c\u683c\u5f0f\u8981\u6c42\uff1a\u4ee5\u5c0f\u5199\u5b57\u6bcdv\u5f00\u5934\uff0c\u4f8b\u5982\u201cv1.0\u201d\u3001\u201cv2.3\u201d\u3002", "PrivacyStatementSaveValidate_0", BOS_PORTAL_PLUGIN));
                continue;
            }

            // 业务对象.
            DynamicObject formObj = baseData.getDynamicObject("form");
            String useScope = baseData.getString("usescope");
            // Scope "0" needs a form; other scopes may leave it empty.
            if(formObj == null && "0".equals(useScope)){
                addErrorMessage(dynamicObject, ResManager.loadKDString("\u4e1a\u52a1\u5bf9\u8c61\u4e0d\u5b58\u5728\uff0c\u8bf7\u9009\u62e9\u4e1a\u52a1\u5bf9\u8c61\u3002", "PrivacyStatementSaveValidate_2", BOS_PORTAL_PLUGIN));
                continue;
            }
            // 使用范围.
            QFilter useScopeFilter = new QFilter("usescope", "=", useScope);
            // 语种.
            DynamicObject localeObj = baseData.getDynamicObject("locale");
            if(localeObj == null){
                addErrorMessage(dynamicObject, ResManager.loadKDString("\u8bed\u79cd\u7c7b\u578b\u4e0d\u5b58\u5728\uff0c\u8bf7\u9009\u62e9\u8bed\u79cd\u3002", "PrivacyStatementSaveValidate_3", BOS_PORTAL_PLUGIN));
                continue;
            }
            QFilter formFilter = null;
            // formFilter stays null when the form has no number or there is no form, as with
            // scope-"1" statements.
            if(formObj != null && StringUtils.isNotEmpty(formObj.getString("number"))){
                String formid = formObj.getString("number");
                formFilter = new QFilter("form", "=", formid);
            }
            String locale = localeObj.getString("number");
            QFilter localeFilter = new QFilter("locale.number", "=", locale);
            // 国家.
            DynamicObject countryObj = baseData.getDynamicObject("country");
            // A missing country is queried as id 0.
            QFilter countryFilter = new QFilter("country", "=", countryObj == null ?  0 : countryObj.get("id"));
            // Excludes the entity being saved, so re-saving its own version does not clash with
            // itself.
            QFilter pkidNotEqFilter = new QFilter("id", "!=", id);
            //按照业务对象、语种、使用范围和国家查询其他版本
            QFilter[] filter = new QFilter[]{formFilter, localeFilter, pkidNotEqFilter, useScopeFilter, countryFilter};
            DynamicObjectCollection privacystmts = QueryServiceHelper.query("privacystatement", "id, number, name, version, locale, form, content_tag", filter);
            if(CollectionUtils.isEmpty(privacystmts)){
                continue;
            }
            List<String> list = privacystmts.stream().map(stmt -> stmt.getString("version")).collect(Collectors.toList());
            // Versions are compared as numbers after stripping leading v's. With existing "v1.0"
            // and "v2.3" the max is "v2.3", so saving "v2.3" fails (2.3 compared with 2.3 gives 0)
            // and "v2.4" passes.
            String maxVersion = list.stream().max(Comparator.comparing(ver -> Double.valueOf(StringUtils.stripStart(ver, "v")))).orElse("v0");
            Double curVersionNum = Double.valueOf(StringUtils.stripStart(version, "v"));
            Double maxVersionNum = Double.valueOf(StringUtils.stripStart(maxVersion, "v"));
            // 当前版本号需大于历史最大版本号
            int result = maxVersionNum.compareTo(curVersionNum);
            if(result >= 0){
                String message = String.format(ResManager.loadKDString("\u65b0\u7248\u672c\u53f7\u9700\u8981\u5927\u4e8e\u5386\u53f2\u7248\u672c\uff1a%s\u3002", "PrivacyStatementSaveValidate_1", BOS_PORTAL_PLUGIN), maxVersion);
                addErrorMessage(dynamicObject, message);
            }

        }
    }

}
