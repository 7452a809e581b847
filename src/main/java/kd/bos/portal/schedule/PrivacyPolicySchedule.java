/*
 * Scheduled task that, when privacy policy updating is enabled, fetches the user agreement (type
 * "1") and then the privacy policy (type "2") from a remote legal center and stores them through
 * PrivacyPolicyServiceImpl. getPrivacyPolicy builds the request URL from the privacy_policy_url
 * default parameter, and wrapData turns each returned map into a LegalPrivacyPolicyDto. A failed
 * or empty fetch yields an empty list, and nothing is saved for that type.
 */
package kd.bos.portal.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;
import kd.bos.portal.model.LegalPrivacyPolicyDto;
import kd.bos.portal.service.IPrivacyPolicyService;
import kd.bos.portal.service.impl.PrivacyPolicyServiceImpl;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 自动同步隐私政策和用户协议的定时任务
 *
 */
public class PrivacyPolicySchedule extends AbstractTask {
    // log
    private static Log logger = LogFactory.getLog(PrivacyPolicySchedule.class);
    // service
    private static IPrivacyPolicyService privacyPolicyService = new PrivacyPolicyServiceImpl();

    /**
     * Does nothing unless PrivacyPolicyServiceImpl.enablePrivacy() returns true.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        // 检测是否开启政策更新
        if (PrivacyPolicyServiceImpl.enablePrivacy()) {
            // 同步隐私政策和用户协议
            synLatestPrivacyPolicy();
        }
    }

    /**
     * 同步隐私政策和用户协议
     */
    private void synLatestPrivacyPolicy() {
        // 同步用户协议
        List<LegalPrivacyPolicyDto> userPolicy = getPrivacyPolicy("1");
        // A failure while saving the user agreement is held here so the privacy policy is still
        // saved before the failure is rethrown.
        RuntimeException failure = null;
        if (!ObjectUtils.isEmpty(userPolicy)) {
            try {
                privacyPolicyService.savePrivacyPolicy(userPolicy, "1");
            } catch (RuntimeException e) {
                failure = e;
            }
        }
        // 同步隐私政策
        List<LegalPrivacyPolicyDto> privacyPolicy = getPrivacyPolicy("2");
        if (!ObjectUtils.isEmpty(privacyPolicy)) {
            privacyPolicyService.savePrivacyPolicy(privacyPolicy, "2");
        }
        if (failure != null) {
            // If the privacy policy save also threw, that exception has already propagated and
            // this line is not reached.
            throw failure;
        }
    }

    /**
     * 获取隐私政策和用户协议
     *
     * @param type
     * @return
     */
    private List<LegalPrivacyPolicyDto> getPrivacyPolicy(String type) {
        List<LegalPrivacyPolicyDto> privacyPolicy = new ArrayList<>(8);
        try {
            // 拼接url -- 用户协议和隐私政策都走这个
            String url = DefaultParameterService.getDefaultValueByKey("privacy_policy_url")
                    + "/kapi/v2/kdec/kdec_legal_center/legalPrivacyPolicy/getPrivacyPolicyList?productVersion=7.0.1&type=" + type;
            // 请求隐私政策和用户协议内容
            String data = HttpClientUtils.get(url);
            // A blank response leaves the empty list as the result.
            if (StringUtils.isNotBlank(data)) {
                // 解析返回结果
                Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(data, HashMap.class);
                // status is compared as text, so a boolean true or the string "true" both pass;
                // any other status, a null parse result or empty data gives an empty list.
                if (result == null || !("true").equals(String.valueOf(result.get("status"))) || ObjectUtils.isEmpty(result.get("data"))) {
                    return privacyPolicy;
                }
                // 解析内容
                List<Map<String, String>> list = (List<Map<String, String>>) result.get("data");
                // privacyPolicy is only replaced after wrapData finishes, so an exception there
                // leaves the empty list in place.
                privacyPolicy = wrapData(list);
            }
        } catch (Exception e) {
            logger.info("kd.bos.portal.schedule.PrivacyPolicySchedule.getPrivacyPolicy", e);
        }
        return privacyPolicy;
    }

    /**
     * 转换返回结果
     *
     * @param list
     * @return
     */
    private List<LegalPrivacyPolicyDto> wrapData(List<Map<String, String>> list) {
        List<LegalPrivacyPolicyDto> result = new ArrayList<>(8);
        LegalPrivacyPolicyDto legalPrivacyPolicyDto;
        for (Map<String, String> map : list) {
            legalPrivacyPolicyDto = new LegalPrivacyPolicyDto();
            // An id that is missing, not a string or not a number throws here; getPrivacyPolicy
            // catches it and returns an empty list for the whole type.
            legalPrivacyPolicyDto.setId(Long.parseLong(map.get("id")));
            legalPrivacyPolicyDto.setVersion(map.get("version"));
            legalPrivacyPolicyDto.setContent(map.get("content"));
            legalPrivacyPolicyDto.setCountry(map.get("country"));
            legalPrivacyPolicyDto.setLanguage(map.get("language"));
            // Blank times are not set, so the DTO keeps whatever default it has for those fields.
            if (StringUtils.isNotBlank(map.get("createtime"))) {
                legalPrivacyPolicyDto.setCreatetime(map.get("createtime"));
            }
            if (StringUtils.isNotBlank(map.get("modifytime"))) {
                legalPrivacyPolicyDto.setModifytime(map.get("modifytime"));
            }
            result.add(legalPrivacyPolicyDto);
        }
        return result;
    }
}
