// Stand-in for the host platform: an operation type (save, delete, submit, ...).
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {
    private String id;
    private long seq;
    private LocaleString name;
    private LocaleString desc;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getDesc() {
        return desc;
    }

    public void setDesc(LocaleString desc) {
        this.desc = desc;
    }
}
