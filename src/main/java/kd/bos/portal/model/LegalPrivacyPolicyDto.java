/*
 * A privacy policy or user agreement delivered by the legal center, holding one version of content
 * for one country and language.
 */
package kd.bos.portal.model;

/**
 * 法务中心下发的隐私政策/用户协议
 */
public class LegalPrivacyPolicyDto {
    /**
     * id has a setter but no getter, so it cannot be read back through this class.
     */
    private Long id;
    private String version;
    private String content;
    private String country;//国家编码
    private String language;//语种编码
    /**
     * Both times stay as formatted strings. Nothing here parses them or checks the pattern, so a
     * malformed value passes through unchanged.
     */
    private String createtime;//yyyy-MM-dd HH:mm:ss
    private String modifytime;//yyyy-MM-dd HH:mm:ss

    public void setId(Long id) {
        this.id = id;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getModifytime() {
        return modifytime;
    }

    public void setModifytime(String modifytime) {
        this.modifytime = modifytime;
    }
}
