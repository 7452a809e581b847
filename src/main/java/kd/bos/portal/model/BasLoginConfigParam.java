/*
 * One row of the login configuration: a value stored under a key for one locale, along with its id
 * and a synchronization flag.
 */
package kd.bos.portal.model;

/**
 * bas_login_config 的一条登录配置：按键与语言存值
 */
public class BasLoginConfigParam {

    private Long id;

    private String key;

    private String value;

    /**
     * Locale of the value, so one key can have one row per language.
     */
    private String localeid;

    /**
     * Stored as a String rather than a boolean; this class neither parses nor checks it.
     */
    private String isSynCommon;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getLocaleid() {
        return localeid;
    }

    public void setLocaleid(String localeid) {
        this.localeid = localeid;
    }

    public String getIsSynCommon() {
        return isSynCommon;
    }

    public void setIsSynCommon(String isSynCommon) {
        this.isSynCommon = isSynCommon;
    }
}
