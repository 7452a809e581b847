/*
 * Binds portal schemes to roles through the relation entity portal_scheme_role_rel and its field
 * roles. On the scheme bill these map to the entry roleentry and its field roleid.
 */
package kd.bos.portal.constant.scheme;

/**
 * 方案与角色
 */
public class RoleSchemeRel extends SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "portal_scheme_role_rel";

    public static final String PROP_ROLES = "roles";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ROLES;
    }

    @Override
    public String getEntry() {
        return "roleentry";
    }

    @Override
    public String getField() {
        return "roleid";
    }
}
