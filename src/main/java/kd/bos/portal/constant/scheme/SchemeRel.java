package kd.bos.portal.constant.scheme;

/**
 * 方案与授权对象的关系：关系实体、其授权对象字段，以及方案单据上对应的分录与分录字段
 */
public abstract class SchemeRel {

    /**
     * 关系实体
     */
    public abstract String getEntityName();

    /**
     * 关系实体中授权对象的字段
     */
    public abstract String getFieldName();

    /**
     * 方案单据上的分录
     */
    public abstract String getEntry();

    /**
     * 分录中授权对象的字段
     */
    public abstract String getField();
}
