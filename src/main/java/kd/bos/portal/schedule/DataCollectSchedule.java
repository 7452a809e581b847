/*
 * Runs as a scheduled task that gathers custom data records from every IDataCollectService
 * provider found by ServiceLoader and posts them as JSON to a remote collector. execute joins each
 * provider's output through getCusData. synchData then cuts the combined list into batches of 20
 * and hands each batch to synToDataPlatform. That method wraps each record with the tenant and
 * account ids from the current RequestContext and sends the batch by HTTP POST. Failures stay
 * local: a failing provider adds nothing, and a failing batch is logged without stopping later
 * batches.
 */
package kd.bos.portal.schedule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.license.NextCloud;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.datalog.service.IDataCollectService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.util.DisCardUtil;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.JSONUtils;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * @Description 数据收集定时任务
 *
 */
public class DataCollectSchedule extends AbstractTask {
    private static Log logger = LogFactory.getLog(DataCollectSchedule.class);
    /**
     * Created once when the class initialises and shared by all runs of the task; each execute
     * call iterates it again.
     */
    private static ServiceLoader<IDataCollectService> dataCollectServices = loadService();

    // 默认的执行方法
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> paramsMap) throws KDException {
        // 处理收集的数据
        List<Map<String, Object>> cusDataList = new ArrayList<>(8);
        // 调用插件收集业务自定义数据
        for (IDataCollectService dataCollectService : dataCollectServices) {
            // A null return means the provider threw; the isNotEmpty check below skips it as well
            // as empty lists.
            List<Map<String, Object>> list = getCusData(dataCollectService);
            // 自定义数据不为空时添加
            if (ObjectUtils.isNotEmpty(list)) {
                cusDataList.addAll(list);
            }
        }
        // 上报数据
        synchData(cusDataList);
    }

    /**
     * 数据同步到梯子
     *
     * @param cusDataList
     */
    private void synchData(List<Map<String, Object>> cusDataList) {
        // Returning here also keeps the loop below from posting an empty batch.
        if (ObjectUtils.isEmpty(cusDataList)) {
            return;
        }
        // 每次批量上传20条
        int index = 1;
        boolean flag = true;
        int max = 20;
        while (flag) {
            List<Map<String, Object>> subList = null;
            // Worked example with 45 records: index 1 takes [0,20), index 2 takes [20,40), and
            // index 3 sees 60 >= 45, takes [40,45) as the last batch and ends the loop. With
            // exactly 40 records, index 2 already fails 40 < 40, so [20,40) is the last batch.
            if ((index * max) < (cusDataList.size())) {
                subList = subList(cusDataList, (index - 1) * max, index * max);
            } else {
                // 最后一批
                subList = subList(cusDataList, (index - 1) * max, cusDataList.size());
                flag = false;
            }
            synToDataPlatform(subList);
            index++;
        }
    }

    /**
     * 同步到数据平台
     *
     * @param subList
     */
    private void synToDataPlatform(List<Map<String, Object>> subList) {
        try {
            // 包装为梯子要求的结构
            String body = wrapBody(subList);
            // 获取请求头
            Map<String, String> header = getHeader();
            // 调用梯子
            String url = "https://collector.example/laddercs/ladderlog?project=%s&store=%s&client_id=%s&client_secret=%s";
            // The project and store names are fixed, while the client id and secret come from
            // NextCloud constants and go into the query string.
            url = String.format(url, "cosmic", "server_beacon",
                    NextCloud.CLIENT_ID,
                    NextCloud.CLIENT_SECRET);

            String responseData = HttpClientUtils.postjson(url, header, body);
            // 解析返回数据
            if (StringUtils.isNotBlank(responseData)) {
                // errcode is compared as text, so a numeric 0 and the string "0" both count as
                // success; a missing errcode becomes "null" and its description is logged.
                Map<String, Object> result = (Map<String, Object>) JSONUtils.cast(responseData, HashMap.class);
                if (!"0".equals(String.valueOf(result.get("errcode")))) {
                    logger.info(String.valueOf(result.get("description")));
                }
            }
        } catch (Exception e) {
            // Errors are only logged, so a failed batch is dropped and synchData carries on with
            // the next one.
            logger.info("kd.bos.portal.schedule.DataCollectSchedule.synchData", e);
        }
    }

    /**
     * 截取需要上传的数据
     *
     * @param cusDataList
     * @param i
     * @param j
     * @return
     */
    private List<Map<String, Object>> subList(List<Map<String, Object>> cusDataList, int i, int j) {
        List<Map<String, Object>> subList = new ArrayList<>(8);
        // Copies index i inclusive to j exclusive into a new list; synchData keeps j within the
        // list size.
        for (int index = i; index < j; index++) {
            subList.add(cusDataList.get(index));
        }
        return subList;
    }

    /**
     * 获取请求头
     *
     * @return
     */
    private Map<String, String> getHeader() {
        Map<String, String> header = new HashMap<>(8);
        return header;
    }

    /**
     * 构造上报数据
     *
     * @param cusDataList
     * @return
     */
    private String wrapBody(List<Map<String, Object>> cusDataList) {
        JSONArray jsonArray = new JSONArray();
        cusDataList.forEach(map -> {
            try {
                JSONObject tmp = new JSONObject();
                // Tenant and account come from RequestContext.get(), not from the context passed
                // to execute, and the timestamp is taken for each record separately.
                tmp.put("tenant_id", RequestContext.get().getTenantId());
                tmp.put("dc_id", RequestContext.get().getAccountId());
                tmp.put("event_name", "svc_statistics_template");
                tmp.put("synDataTime", System.currentTimeMillis());
                tmp.put("cusData", new JSONObject(map));
                jsonArray.put(tmp);
            } catch (Exception e) {
                // A record that cannot be turned into JSON is left out of the batch, and the other
                // records are still sent.
                DisCardUtil.discard();
            }
        });
        return jsonArray.toString();
    }

    /**
     * 获取定时任务收集到的自定义数据
     *
     * @param dataCollectService
     * @return
     */
    private List<Map<String, Object>> getCusData(IDataCollectService dataCollectService) {
        try {
            // 调用接口获取数据
            List<Map<String, Object>> list = dataCollectService.collectBatchData();
            // A null or empty batch list is replaced by a new list so the single record from
            // collectData can still be added.
            if (ObjectUtils.isEmpty(list)) {
                list = new ArrayList<>(8);
            }
            Map<String, Object> map = dataCollectService.collectData();
            if (!ObjectUtils.isEmpty(map)) {
                list.add(map);
            }
            return list;
        } catch (Exception e) {
            // 插件报错时忽略该插件的数据
            DisCardUtil.discard();
        }
        // Any exception from either call or from the add drops all of this provider's data,
        // including batch data already returned.
        return null;
    }

    /**
     * 加载数据收集服务实例
     *
     * @return
     */
    private static ServiceLoader<IDataCollectService> loadService() {
        ServiceLoader<IDataCollectService> dataCollectServices = ServiceLoader.load(IDataCollectService.class);
        return dataCollectServices;
    }

}
