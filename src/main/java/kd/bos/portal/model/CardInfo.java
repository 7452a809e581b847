/*
 * Immutable description of a card added to the home page from outside: width w, height h and a
 * config map. The map is held by reference, not copied.
 */
package kd.bos.portal.model;

import java.util.Map;

/**
 * 外部往首页添加的卡片：宽、高和卡片配置
 */
public class CardInfo {
    private int w;
    private int h;
    private Map<String, Object> config;

    public CardInfo(int w, int h, Map<String, Object> config) {
        this.w = w;
        this.h = h;
        this.config = config;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    public Map<String, Object> getConfig() {
        return config;
    }
}
