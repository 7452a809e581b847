/*
 * Extension hook for scheduled data collection. Both methods return null by default, so an
 * implementation overrides only the one it needs and the other yields nothing.
 */
package kd.bos.portal.datalog.service;

import java.util.List;
import java.util.Map;

/**
 * 数据收集扩展：业务通过 META-INF/services 注册实现，定时任务 DataCollectSchedule 收集其数据并上报。
 * 两个方法按需实现，不收集时返回null或空。
 */
public interface IDataCollectService {

    /**
     * 批量收集自定义数据，每个Map为一条记录
     */
    default List<Map<String, Object>> collectBatchData() {
        return null;
    }

    /**
     * 收集一条自定义数据
     */
    default Map<String, Object> collectData() {
        return null;
    }
}
