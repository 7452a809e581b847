package kd.bos.portal.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.portal.model.LegalPrivacyPolicyDto;

/**
 * @Description
 *       隐私政策
 *
 */
public interface IPrivacyPolicyService {

    /**
     * 根据参数获取用户隐私政策
     * @param params
     * @return
     */
    DynamicObject[] getUserPrivacyPolicy(String params);

    /**
     * 用户选择是否退出
     *
     * @param action
     */
    void backOut(String action);

    /**
     * 查询当前用户签署隐私政策版本号id
     *
     * @return 隐私政策版本号
     */
    List<Long> getPrivacyPolicyList();

    /**
     * 保存隐私政策内容至数据库
     * @param content
     */
    void savePrivacyPolicy(String content, String type);

    /**
     * 保存已转换成LegalPrivacyPolicyDto实体的隐私政策和用户协议
     * @param privacyPolicy
     */
    default void savePrivacyPolicy(List<LegalPrivacyPolicyDto> privacyPolicy, String type) {}
}
