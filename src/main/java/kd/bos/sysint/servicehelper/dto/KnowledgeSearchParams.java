/*
 * Carries the parameters of a knowledge search as a serialisable bean with one getter and one
 * setter per field. The full constructor sets every field except location, which stays null until
 * setLocation is called. allowHtml goes through setAllowHtml both in the constructor and in its
 * setter, so it is never null.
 */
package kd.bos.sysint.servicehelper.dto;

import java.io.Serializable;

/**
 * 社区云知识库搜索参数
 */
public class KnowledgeSearchParams implements Serializable {

    private static final long serialVersionUID = 1L;

    //内容类型，可具体指定为documents和videos，以及Question
    private String type;
    //领域编号
    private String domain;
    //问题分类
    private String module;
    //业务实体
    private String bizentity;
    //开发人员id
    private String label;
    //限制种类
    private String restrictIn;
    //搜索的内容关键字（模糊查询）
    private String content;
    //权限值
    private String authcode;
    /**
     * No default is set, so both are 0 until they are assigned.
     */
    private int page;
    private int pageSize;
    //标识内容是否将内置的html字段转为实体返回，默认false
    private Boolean allowHtml = Boolean.FALSE;
    //搜索范围
    private String searchScope;
    //搜索位置，见LocationConst
    private String location;

    /**
     * Leaves every field null or 0, except allowHtml, which is false.
     */
    public KnowledgeSearchParams() {
    }

    /**
     * Takes the fields in declaration order from type to searchScope, leaving out location.
     */
    public KnowledgeSearchParams(String type, String domain, String module, String bizentity, String label,
            String restrictIn, String content, String authcode, int page, int pageSize, Boolean allowHtml,
            String searchScope) {
        this.type = type;
        this.domain = domain;
        this.module = module;
        this.bizentity = bizentity;
        this.label = label;
        this.restrictIn = restrictIn;
        this.content = content;
        this.authcode = authcode;
        this.page = page;
        this.pageSize = pageSize;
        // Uses the setter, so a null argument becomes false.
        setAllowHtml(allowHtml);
        this.searchScope = searchScope;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getBizentity() {
        return bizentity;
    }

    public void setBizentity(String bizentity) {
        this.bizentity = bizentity;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getRestrictIn() {
        return restrictIn;
    }

    public void setRestrictIn(String restrictIn) {
        this.restrictIn = restrictIn;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getAuthcode() {
        return authcode;
    }

    public void setAuthcode(String authcode) {
        this.authcode = authcode;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    /**
     * 从不返回null：未指定时为false
     */
    public Boolean getAllowHtml() {
        return allowHtml;
    }

    public void setAllowHtml(Boolean allowHtml) {
        // Maps null to false; true and false pass through unchanged.
        this.allowHtml = allowHtml == null ? Boolean.FALSE : allowHtml;
    }

    public String getSearchScope() {
        return searchScope;
    }

    public void setSearchScope(String searchScope) {
        this.searchScope = searchScope;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }
}
