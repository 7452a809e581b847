/*
 * Binds portal schemes to user types through the relation entity portal_scheme_usertype_rel and
 * its field usertypes. On the scheme bill these map to the entry usertypeentry and its field
 * usertypeid.
 */
package kd.bos.portal.constant.scheme;

/**
 * 方案与用户类型
 */
public class UserTypeSchemeRel extends SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_usertype_rel";

    public static final String PROP_USERTYPES = "usertypes";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USERTYPES;
    }

    @Override
    public String getEntry() {
        return "usertypeentry";
    }

    @Override
    public String getField() {
        return "usertypeid";
    }
}
