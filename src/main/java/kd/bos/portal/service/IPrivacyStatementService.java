package kd.bos.portal.service;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;

/**
 * @Description
 *       隐私声明国家扩展
 *
 */
public interface IPrivacyStatementService {

    JSONObject getPrivacyStatement();

    DynamicObject[] getPrivacyStatement(List<QFilter> filters);

    /**
     * 国家切换开关是否开启
     *
     * @return 开关状态：开启为true
     */
    default Optional<Boolean> isCountrySwitchOpen() {
        // Empty means the implementation gives no switch state, which is different from
        // Optional.of(false).
        return Optional.empty();
    }

    /**
     * 获取指定隐私声明id的接口，默认返回null
     * @param userId 当前user id
     * @param lang 当前lang
     * @param source 来源
     * @return 隐私声明id
     */
    default Long getPrivacyStatementExt(Long userId, Lang lang, String source) {
        // Null means no specific statement id is provided for this user, language and source.
        return null;
    }
}
