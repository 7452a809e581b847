/*
 * Binds portal schemes to user groups through the relation entity protal_scheme_group_rel and its
 * field group. On the scheme bill these map to the entry groupentry and its field groupid.
 */
package kd.bos.portal.constant.scheme;

/**
 * 方案与用户组
 */
public class GroupSchemeRel extends SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "protal_scheme_group_rel";

    public static final String PROP_GROUP = "group";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_GROUP;
    }

    @Override
    public String getEntry() {
        return "groupentry";
    }

    @Override
    public String getField() {
        return "groupid";
    }
}
