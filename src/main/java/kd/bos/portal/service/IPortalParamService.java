package kd.bos.portal.service;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

/**
 * @Description
 *       门户参数：登录用户信息、快捷键设置、运行模式与系统环境
 *
 */
public interface IPortalParamService {

    /**
     * 获取登陆用户信息
     * @return 用户姓名与头像，取不到时为null
     */
    JSONObject getPortalUserInfo();

    /**
     * 获取快捷键基础数据
     * @return btnSetting（快捷键）与advanceSetting（当前用户的高级设置）
     */
    JSONObject loadShortcutsBasedata();

    /**
     * 获取系统运行模式
     * @return 运行模式
     */
    String getSysModeType();

    /**
     * 获取系统环境信息
     * @return systemEnv
     */
    Map<String, Object> getSystemEnvInfo();
}
