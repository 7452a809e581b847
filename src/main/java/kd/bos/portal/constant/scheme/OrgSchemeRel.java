/*
 * Binds portal schemes to organizations through the relation entity bos_orgmainpage_rel and its
 * field org. On the scheme bill these map to the entry orgentry and its field orgid.
 */
package kd.bos.portal.constant.scheme;

/**
 * 方案与组织
 */
public class OrgSchemeRel extends SchemeRel {

    public static final String MAIN_ENTITY_TYPE = "bos_orgmainpage_rel";

    public static final String PROP_ORG = "org";

    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ORG;
    }

    @Override
    public String getEntry() {
        return "orgentry";
    }

    @Override
    public String getField() {
        return "orgid";
    }
}
