/*
 * A static entry point that forwards each record, with the form view that raised it, to one shared
 * DataCollectServiceImpl created when the class loads.
 */
package kd.bos.data.collect.service;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.data.collect.service.impl.DataCollectServiceImpl;
import kd.bos.form.IFormView;

/**
 * 数据收集服务入口
 */
public class DataCollectServiceHelper {

    private static final IDataCollectService SERVICE = new DataCollectServiceImpl<DataCollect>();

    public static void addData(DataCollect data, IFormView view) {
        SERVICE.addData(data, view);
    }
}
