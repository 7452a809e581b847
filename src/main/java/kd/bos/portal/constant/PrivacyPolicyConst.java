/*
 * String keys for the entry entities and fields of a form that records, for each row, the id,
 * version, operation time and operation flag of a service agreement and of a privacy agreement. It
 * also holds keys for display-only fields that show the version, the meaning of the operation and
 * the update time. Callers refer to fields through these constants instead of repeating the
 * literal names.
 */
package kd.bos.portal.constant;

/**
 * Service agreement fields and privacy agreement fields use separate prefixes, so each set can be
 * told apart by key.
 */
public class PrivacyPolicyConst {
    //单据entryentity
    public static final String ENTRYENTITY = "entryentity";
    //隐私协议entryentity
    public static final String PRIVACY_ENTRYENTITY = "privacy_entryentity";
    //服务协议字段
    //服务协议id
    public static final String POLICYID = "policyid";
    //服务协议版本
    public static final String POLICY_VERSION = "policy_version";
    //服务协议操作时间
    public static final String POLICY_OPTIME = "policy_optime";
    //服务协议操作
    public static final String POLICY_OPFLAG = "policy_opflag";
    //隐私协议字段
    //隐私协议id
    public static final String PRIVACYID = "privacyid";
    //隐私协议版本
    public static final String PRIVACY_VERSION = "privacy_version";
    //隐私协议操作时间
    public static final String PRIVACY_OPTIME = "privacy_optime";
    //隐私协议操作
    public static final String PRIVACY_OPFLAG = "privacy_opflag";
    //隐私协议页面显示的版本
    public static final String ID_PRIVACY = "id_privacy";
    //服务协议页面显示的版本
    public static final String ID_POLICY = "id_policy";
    //显示服务协议操作含义
    public static final String POLICY_OPFLAG_NAME = "policy_opflag_name";
    //显示隐私协议操作含义
    public static final String PRIVACY_OPFLAG_NAME = "privacy_opflag_name";
    //需要展示更新时间的服务协议时间
    public static final String POLICYSIGN_OPTIME = "policysign_optime";
    //需要展示更新时间的隐私协议时间
    public static final String PRIVACYSIGN_OPTIME = "privacysign_optime";

}
