// Stand-in for the host platform: a job started from a form: the job, the pages it belongs to, the close
// callback to fire and the task click class the background task list calls.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.schedule.api.JobInfo;

public class JobFormInfo implements java.io.Serializable {
    private JobInfo jobInfo;
    private String parentPageId;
    private String rootPageId;
    private Map<String, Object> params = new HashMap<>();
    private CloseCallBack closeCallBack;
    private String clickClassName;
    private int timeout;

    public JobFormInfo() {
    }

    public JobFormInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public JobInfo getJobInfo() {
        return jobInfo;
    }

    public void setJobInfo(JobInfo jobInfo) {
        this.jobInfo = jobInfo;
    }

    public String getParentPageId() {
        return parentPageId;
    }

    public void setParentPageId(String parentPageId) {
        this.parentPageId = parentPageId;
    }

    public String getRootPageId() {
        return rootPageId;
    }

    public void setRootPageId(String rootPageId) {
        this.rootPageId = rootPageId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public CloseCallBack getCloseCallBack() {
        return closeCallBack;
    }

    public void setCloseCallBack(CloseCallBack closeCallBack) {
        this.closeCallBack = closeCallBack;
    }

    public String getClickClassName() {
        return clickClassName;
    }

    public void setClickClassName(String clickClassName) {
        this.clickClassName = clickClassName;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
