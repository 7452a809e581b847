/*
 * Immutable key and payload pair that goes into the aggregated login page response. Both parts are
 * fixed at construction and may be null.
 */
package kd.bos.portal.aggregator;

/**
 * 聚合接口中的一项数据：结果中以 key 为键存放 playload
 */
public class GeneralResponse {

    private final String key;

    private final Object playload;

    public GeneralResponse(String key, Object playload) {
        this.key = key;
        this.playload = playload;
    }

    public String getKey() {
        return key;
    }

    public Object getPlayload() {
        return playload;
    }
}
