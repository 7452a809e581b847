/*
 * Implements the data-collect service interface with add methods that have empty bodies, and
 * provides a static helper that copies a list by serializing it to JSON with fastjson and parsing
 * it back as elements of a given class.
 */
package kd.bos.data.collect.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.List;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.IDataCollectService;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

@Deprecated
public class DataCollectServiceImpl<T> implements IDataCollectService {

    private static Log logger = LogFactory.getLog(DataCollectServiceImpl.class);

    private static int BATCH_SIZE = 200;

    @Override
    public void addData(DataCollect dataTemp, IFormView iFormView) {
    }

    @Override
    public void addBatchData(List<DataCollect> dataTempList, IFormView iFormView) {
    }

    /**
     * 将一个 List 拷贝成另一个 List (依赖FastJson)
     */
    public static List copy(List list, Class clazz) {
        // The JSON round trip builds new element objects of clazz, so changing them does not touch
        // the source list's elements; only what fastjson writes out and can map back onto clazz
        // survives the copy.
        String oldOb = JSON.toJSONString(list);
        return JSON.parseArray(oldOb, clazz);
    }


}
