/*
 * Holds one collected usage record as a plain serializable bean: the project and store it reports
 * to, the event name and when it happened. Every field starts null and changes only through its
 * setter, with no checks on the values.
 */
package kd.bos.data.collect.model;

import java.io.Serializable;
import java.util.Date;

/**
 * 数据收集记录：上报到哪个项目/库、事件名和产生时间
 */
public class DataCollect implements Serializable {

    /**
     * A fixed serial version keeps serialized records compatible while the field set stays the
     * same.
     */
    private static final long serialVersionUID = 1L;

    //项目
    private String projectId;
    //库
    private String storeId;
    //事件名
    private String eventName;
    //产生时间
    private Date creatTime;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getStoreId() {
        return storeId;
    }

    public void setStoreId(String storeId) {
        this.storeId = storeId;
    }

    public String getEventName() {
        return eventName;
    }

    public void setEventName(String eventName) {
        this.eventName = eventName;
    }

    public Date getCreatTime() {
        return creatTime;
    }

    public void setCreatTime(Date creatTime) {
        this.creatTime = creatTime;
    }
}
