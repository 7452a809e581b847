/*
 * Serves an OpenAPI POST endpoint that inserts or updates third-party SSO auth config records,
 * then registers the hosts of their URLs with an OpenAPI app. Existing records with source "0" are
 * loaded and indexed by account id joined to app id. Each incoming map either overwrites the
 * matching record or fills a new one with default protocol, mode, enabled and source values. New
 * and changed records are saved in two batches. The collected hosts go to
 * updateSsoIpInfoByThirdAppNum when an OpenAPI app id was given. The result map returned is always
 * empty.
 */
package kd.bos.portal.api;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.security.api.impl.OpenApiAuthServiceImpl;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.lang3.StringUtils;

@ApiController(value = "tenantConfig" , desc = "租户认证配置")
@ApiMapping("/tenantConfig")
public class TenantConfigController
{
  private static Log logger = LogFactory.getLog(TenantConfigController.class);
  @ApiPostMapping(value = "/dispense",desc="分发数据")
  public CustomApiResult<Map<String, String>> dispense( @ApiParam("参数") List<Map<String, Object>> params){
    Map<String,String> result = new HashMap<>(8);
    if(params != null && params.size()>0){
      List<DynamicObject>  insertList = new ArrayList<>(8);
      List<DynamicObject>  updateList = new ArrayList<>(8);
      //查询已存在的配置
      DynamicObject[]  ssoAuthConfigArray = BusinessDataServiceHelper.load("third_sso_auth_config", "appid,accountid,source",new QFilter[]{new QFilter("source","=","0")});
      Map<String,Object> ssoAuthConfigMap = new HashMap<>(8);
      for(DynamicObject ssoAuthConfig:ssoAuthConfigArray){
        // Plain concatenation: account "A1" with app "X" gives "A1X".
        String key = ssoAuthConfig.getString("accountid") + ssoAuthConfig.getString("appid");
        ssoAuthConfigMap.put(key,ssoAuthConfig);
      }
      List<String> list = new ArrayList<>(8);
      int length = 0;
      String oepnApiAppId = "";
      for(Map<String, Object> map :params){
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject("third_sso_auth_config");
        // String.valueOf turns a missing field into the text "null" inside the key.
        String key = String.valueOf(map.get("accountid")) + String.valueOf(map.get("appid"));
        // When a stored record matches, it replaces the fresh object, so the fields set below
        // overwrite that record.
        if(ssoAuthConfigMap != null && ssoAuthConfigMap.containsKey(key)){
          data = (DynamicObject)ssoAuthConfigMap.get(key);
        }
        data.set("thirduser",map.get("thirduser"));
        data.set("appid",map.get("appid"));
        data.set("accountid",map.get("accountid"));
        data.set("appsecret",map.get("appsecret"));
        data.set("systemname",map.get("systemname"));
        data.set("userflag",map.get("userflag"));
        data.set("url",map.get("url"));

        if(ssoAuthConfigMap != null && ssoAuthConfigMap.containsKey(key)){
          //修改
          updateList.add(data);

        }else{
          // Defaults are set only on new records; updated records keep their stored values for
          // these fields.
          data.set("auth_protocol","0");
          data.set("integmode","0");
          data.set("enable","1");
          data.set("source","0");
          data.set("createtime",new Date());
          insertList.add(data);
        }
        //更新url如果位http://开头，需要处理
        if(map.get("url") != null ){
          // The scheme and everything from the first slash are removed but any port is kept, so
          // "host:8080/a/b" after an https prefix yields "host:8080".
          String url  = map.get("url").toString();
          if (url.startsWith("https://")) {
            length = "https://".length();
            url = url.substring(length);
          } else if (url.startsWith("http://")) {
            length = "http://".length();
            url = url.substring(length);
          }
          url = url.split("/")[0];
          list.add(url);
        }
        //更新默认openapi信息中的url
        if(map.get("oepnApiAppId") != null ){
          // The last non-null oepnApiAppId among the entries wins.
          oepnApiAppId = map.get("oepnApiAppId").toString();
        }

      }
      // Inserts are saved before updates, and both batches happen before the OpenAPI call below.
      if (insertList != null && insertList.size() > 0) {
        SaveServiceHelper.save(insertList.toArray(new DynamicObject[insertList.size()]));
      }
      if (updateList != null && updateList.size() > 0) {
        SaveServiceHelper.update(updateList.toArray(new DynamicObject[updateList.size()]));
      }
      logger.info(list.toString() + "#" +oepnApiAppId);
      // The host update runs only with a non-blank app id and at least one host. A failure is
      // logged and rethrown, but by then the records have already been saved.
      if (StringUtils.isNotBlank(oepnApiAppId) && list != null && list.size()>0 ) {
        try{
          OpenApiAuthServiceImpl openApiAuthService = new OpenApiAuthServiceImpl();
          openApiAuthService.updateSsoIpInfoByThirdAppNum(oepnApiAppId, list, true);
        }catch (Exception e){
          logger.error(e);
          throw new RuntimeException(e);
        }
      }
    }
    return CustomApiResult.success(result);
  }
}
