package kd.bos.portal.plugin.yzj;

/**
 * 云之家上下文：当前线程打开云之家应用时携带的链接参数
 */
public class YZJContext {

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
