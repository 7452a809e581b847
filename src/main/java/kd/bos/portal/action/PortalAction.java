/*
 * Serves two portal HTTP actions that answer with JSON. getSystemParam gathers user, shortcut,
 * attachment, map, mode, task, SSO, extension, environment, privacy and OEM data into one map and
 * serializes it. An exception that escapes its inner handlers leaves the response as an empty
 * string. submitKDData reads a body whose "data" list holds project ids, deletes the
 * data-collection records of each numeric id in the resolved account, and always answers success.
 * The helpers catch and log their own failures, so a value they cannot get is left out instead of
 * failing the whole response.
 */
package kd.bos.portal.action;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.actiondispatcher.ActionUtil;
import kd.bos.context.RequestContext;
import kd.bos.data.collect.service.DataCollectionDBService;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.exception.KDException;
import kd.bos.form.attachment.common.AttachmentKit;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.RequestUtils;
import kd.bos.map.MapServiceUtils;
import kd.bos.portal.service.IPortalParamService;
import kd.bos.portal.service.IPrivacyStatementService;
import kd.bos.portal.service.impl.PortalParamServiceImpl;
import kd.bos.portal.service.impl.PrivacyStatementServiceImpl;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;
import kd.bos.util.JSONUtils;
import kd.bos.util.RevProxyUtil;
import kd.bos.util.StringUtils;

public class PortalAction {
    /** 日志类 */
    private static final Log logger = LogFactory.getLog(PortalAction.class);
    
    /**
     * A single privacy-statement service instance is created with each action object and reused
     * across its calls.
     */
    private IPrivacyStatementService privacyStatementService = new PrivacyStatementServiceImpl();
    
    /**
     * 获取门户需要的系统级参数
     *
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void getSystemParam(HttpServletRequest servletRequest, HttpServletResponse servletResponse)
            throws IOException {
        // This stays empty when the outer catch fires, so the client receives "" instead of a
        // partial map.
        String data = "";
        try {
            IPortalParamService portalParamService = new PortalParamServiceImpl();
            Map<String, Object> result = new HashMap<>(8);
            result.put("portalUserInfo", portalParamService.getPortalUserInfo());
            result.put("shortCutInfo", portalParamService.loadShortcutsBasedata());
            result.put("attachmentSysInfo", AttachmentKit.getAttachmentSysParams());
            result.put("mapServiceConfiguration", MapServiceUtils.getMapServiceConfiguration());
            String type = portalParamService.getSysModeType();
            if (StringUtils.isNotEmpty(type)){
                // A non-numeric mode type throws NumberFormatException, which the outer catch
                // turns into the empty response.
                result.put("modeType",Integer.parseInt(type));
            }
            // 获取未确认任务数量
            Object initTasksInfo =
                    DispatchServiceHelper.invokeBOSService("bos", "SchTaskFormService", "getUnConfirmTasks");
            if (!ObjectUtils.isEmpty(initTasksInfo)) {
                result.put("initTasksInfo", initTasksInfo);
            }
            // SSO parameters go in before the extension merge, so an extension key named
            // "ssoParmas" would replace them.
            setSsoHeaderPramas(result);

            // 合并扩展登录配置提供的系统参数
            try {
                Map<String,Object> map = new HashMap<>();
                map = (Map<String,Object>) DispatchServiceHelper.invokeBOSService ("bos", "IExtLoginConfigService", "getExtData",
                        new Object[] {"BOS_SVC_PORTAL_SYSTEM_PARAM"});
                // putAll overwrites same-named keys already collected. A KDException from the call
                // is only logged, but a null map or any other exception reaches the outer catch.
                result.putAll(map);
            } catch (KDException e) {
            	logger.info("getExtData error", e);
            }
            // Putting the task info again after the merge means the scheduler's value wins over an
            // extension key of the same name.
            if (!ObjectUtils.isEmpty(initTasksInfo)) {
                result.put("initTasksInfo", initTasksInfo);
            }

            // These entries come after the merge, so they override any same-named extension keys.
            result.put("systemEnvInfo", portalParamService.getSystemEnvInfo());
            result.put("systemForm", privacyStatementService.getPrivacyStatement());
            
            boolean isOEM = DevVerifyServiceHelper.isOEMEnv();
            if (isOEM) {
            	result.put("productType", "oem");
            	result.put("spreadAvailable", isOemSpreadJs());
            }
            
            data = SerializationUtils.toJsonString(result);
        } catch (Exception e) {
        	logger.error("getSystemParam", e);
        }
        ActionUtil.writeResponseJson(servletResponse, data);
    }
    
    /**
     * 当前环境是否开通了 OEM_SPREADJS
     */
    private boolean isOemSpreadJs() {
    	try {
    		LicenseCheckResult checkResult = LicenseServiceHelper.checkPerformGroup("OEM_SPREADJS");
    		if (checkResult == null) {
    			return false;
    		}
    		// A null check result or a null license flag both count as unlicensed. Any exception
    		// is logged and also yields false.
    		return checkResult.getHasLicense() == null ? false : checkResult.getHasLicense();
    	} catch(Exception e) {
            logger.info("set spreadAvailable error", e);
        }
    	return false;
    }

    @SuppressWarnings("unchecked")
    private void setSsoHeaderPramas(Map<String, Object> result){
        try {
            String globalSessionId = RequestContext.get().getGlobalSessionId();
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(globalSessionId);
            // The SSO parameters are stored as one JSON string under the session attribute
            // "ssoParmas" of the current global session.
            Map<String, String> sessionInfo = sessionDAO.getAttributesAsMap(new String[]{
                    "ssoParmas"
            });
            String paramsMapStr = sessionInfo.get("ssoParmas");
            if (StringUtils.isNotEmpty(paramsMapStr)){
                HashMap<String, String > paramsMap = JSONUtils.cast(paramsMapStr, HashMap.class);
                // The parsed map is exposed under the same "ssoParmas" key. A parse or session
                // failure is logged at info level and the key is simply absent.
                result.put("ssoParmas",paramsMap);
            }
        } catch (Exception e){
            logger.info(e.getMessage(),e);
        }

    }

    /**
     * 按项目id删除数据采集记录
     * @param servletRequest
     * @param servletResponse
     * @throws IOException
     */
    public void submitKDData(HttpServletRequest servletRequest,HttpServletResponse servletResponse)
            throws IOException {
        String data = "";
        try {

            String requestBody = RequestUtils.getRequestBody(servletRequest);
            if (StringUtils.isNotEmpty(requestBody)){
                Map<String, Object> bodyMap = JSONUtils.cast(requestBody, HashMap.class);
                if (bodyMap != null) {
                    List<String> groupList = getProjectId(bodyMap);
                    if (groupList != null && groupList.size() > 0) {
                        for (String groupId:groupList) {
                            // Non-numeric ids are skipped silently. An element that is not a
                            // String throws ClassCastException here, which the outer catch logs,
                            // and the remaining ids are skipped.
                            if (StringUtils.isNumericString(groupId)) {
                                // 获取账套id
                                String tenantId = RevProxyUtil.getTenantCode(servletRequest);
                                String accountId = RequestUtils.getParamerter(servletRequest,
                                        RequestContext.get().getAccountId());
                                // The account is resolved again for every id from the tenant code
                                // in the request and the value RequestUtils.getParamerter returns.
                                Account currentAccount = AccountUtils.getCorrectAccount(accountId,tenantId);
                                DataCollectionDBService.removeByProjectId(currentAccount,Long.parseLong(groupId));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        	logger.info(e.toString());
        }
        // Success is reported even when the body is empty, no id matched or the deletion threw.
        Map<String, Object> result = new HashMap<>(8);
        result.put("success", true);
        data = SerializationUtils.toJsonString(result);
        ActionUtil.writeResponseJson(servletResponse, data);
    }



    private List<String> getProjectId(Map<String, Object> bodyMap) {
        List<String> projectList = null;
        Object idObj = bodyMap.get("data");
        // Returns null when "data" is missing or is not a List. List elements are not type-checked
        // at this point.
        if (!(idObj instanceof List)) {
            return projectList;
        }else {
            projectList = (List<String>) idObj;
        }
        return projectList;
    }

}
