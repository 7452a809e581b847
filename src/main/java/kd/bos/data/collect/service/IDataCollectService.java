/*
 * Contract for recording usage data from a page, singly or as a list, with each call tied to the
 * form view that produced it.
 */
package kd.bos.data.collect.service;

import java.util.List;

import kd.bos.data.collect.model.DataCollect;
import kd.bos.form.IFormView;

/**
 * 数据收集服务：记录页面上产生的使用数据
 */
public interface IDataCollectService {

    void addData(DataCollect dataTemp, IFormView iFormView);

    void addBatchData(List<DataCollect> dataTempList, IFormView iFormView);
}
