package kd.bos.portal.aggregator;

/**
 * 登录页聚合接口的扩展数据提供者，按扩展场景注册
 */
public interface ApiAggregatePostProcessor {

    /**
     * 提供一项扩展数据
     *
     * @return 以 key 标识的数据
     */
    GeneralResponse getData();
}
