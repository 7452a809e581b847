/*
 * Holds URL parameters in a per-thread holder; each thread gets its own lazily created instance.
 */
package kd.bos.portal.plugin.yzj;

/**
 * YZJ 上下文：当前线程打开 YZJ 应用时携带的链接参数
 */
public class YZJContext {

    /**
     * withInitial makes get() never return null on a fresh thread.
     */
    private static final ThreadLocal<YZJContext> CURRENT = ThreadLocal.withInitial(YZJContext::new);

    private String urlParams;

    public static YZJContext get() {
        return CURRENT.get();
    }

    public String getUrlParams() {
        return urlParams;
    }

    public void setUrlParams(String urlParams) {
        this.urlParams = urlParams;
    }
}
