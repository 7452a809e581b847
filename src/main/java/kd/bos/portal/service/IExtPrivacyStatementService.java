package kd.bos.portal.service;

import kd.bos.portal.model.PortalFormShowInfo;

/**
 * 隐私声明扩展：主页打开时弹出自定义表单，按 BOS_SVC_PORTAL_PRIVACYSTATEMENT 注册
 */
public interface IExtPrivacyStatementService {

    /**
     * 获取需要弹出的隐私声明表单
     * @return 表单信息，返回null或不弹出时不处理
     */
    PortalFormShowInfo getExtPsmtFormShowInfo();
}
