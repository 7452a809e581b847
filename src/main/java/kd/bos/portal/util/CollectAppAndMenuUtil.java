/*
 * Runnable that records one app or menu visit for the user of the supplied request context,
 * counting visits and stamping the last visit time in a row keyed by user, type and item id. The
 * context is set on the running thread before the database work. A class-wide lock makes
 * concurrent runs in one JVM do their load, increment and save one at a time so increments are not
 * lost between them.
 */
package kd.bos.portal.util;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 应用、菜单访问信息收集：在线程池中执行，按用户累计每个应用/菜单的打开次数及最后打开时间。
 * <p>
 * 访问信息：type（app/menu）、id、name、appid（应用编码）、appname
 * </p>
 */
public class CollectAppAndMenuUtil implements Runnable {

    private static final Log logger = LogFactory.getLog(CollectAppAndMenuUtil.class);

    public static final String ENTITY_APPMENU_COLLECT = "bos_portal_appmenu_collect";

    private static final Object COLLECT_LOCK = new Object();

    private final RequestContext requestContext;
    private final JSONObject info;

    public CollectAppAndMenuUtil(RequestContext requestContext, JSONObject info) {
        this.requestContext = requestContext;
        this.info = info;
    }

    @Override
    public void run() {
        // 收集失败不影响页面打开
        try {
            // collect reads the user id from RequestContext.get(), so the captured context must be
            // set on this thread first.
            RequestContext.set(requestContext);
            // The static lock only serialises runs inside this JVM.
            synchronized (COLLECT_LOCK) {
                collect();
            }
        } catch (Exception e) {
            logger.info("collect app and menu info error", e);
        }
    }

    private void collect() {
        String type = info.getString("type");
        String id = info.getString("id");
        long userId = RequestContext.get().getCurrUserId();
        QFilter[] filters = new QFilter[] { new QFilter("user", "=", userId), new QFilter("type", "=", type),
                new QFilter("itemid", "=", id) };
        DynamicObject collectObj = BusinessDataServiceHelper.loadSingle(ENTITY_APPMENU_COLLECT,
                "user,type,itemid,name,appid,appname,visitcount,lastvisittime", filters);
        // The first visit creates a new row holding the user, type and item id that the lookup
        // filters on.
        if (collectObj == null) {
            collectObj = BusinessDataServiceHelper.newDynamicObject(ENTITY_APPMENU_COLLECT);
            collectObj.set("user", userId);
            collectObj.set("type", type);
            collectObj.set("itemid", id);
        }
        Object name = info.get("name");
        // The name may be any JSON value, such as a multilingual object, and is stored as its
        // string form.
        collectObj.set("name", name == null ? null : name.toString());
        collectObj.set("appid", info.getString("appid"));
        collectObj.set("appname", info.getString("appname"));
        // Read, increment, write: a row at 4 visits becomes 5.
        collectObj.set("visitcount", collectObj.getInt("visitcount") + 1);
        collectObj.set("lastvisittime", new Date());
        SaveServiceHelper.save(new DynamicObject[] { collectObj });
    }
}
