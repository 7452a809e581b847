/*
 * Binds portal schemes to users through the relation entity portal_scheme_userrel and its field
 * user. On the scheme bill these map to the entry userentry and its field userid.
 */
package kd.bos.portal.constant.scheme;

/**
 * 方案与用户
 */
public class UserSchemeRel extends SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_userrel";

    public static final String PROP_USER = "user";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USER;
    }

    @Override
    public String getEntry() {
        return "userentry";
    }

    @Override
    public String getField() {
        return "userid";
    }
}
