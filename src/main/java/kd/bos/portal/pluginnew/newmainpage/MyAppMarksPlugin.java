/*
 * Drives the favorites and recently used lists of a portal app-navigation menu control for the
 * current user. Menu events arrive at the public handlers, which call menuService to add, remove
 * or reorder favorites and then push fresh data into the control keyed appnavigationmenuap. Both
 * list refreshes first limit results to the user's permitted app ids, taken from getHasPerApps.
 * refreshMarksMenu also stores the favorites as JSON in the page cache, and the reorder handler
 * reads that cached list, so a favorites refresh must have run before a reorder can work.
 */
package kd.bos.portal.pluginnew.newmainpage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.portal.pluginnew.common.MyMarksAbstract;
import kd.bos.portal.service.bo.PortalMenuInfo;
import kd.bos.portal.util.PortalUsableFuncUtil;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.svc.control.AppNavigationMenu;
import kd.svc.control.events.AppNavigationMenuEvent;

import org.apache.commons.lang3.StringUtils;

public class MyAppMarksPlugin extends MyMarksAbstract {
    /**
     * Page cache key for the favorites list as JSON; written only by refreshMarksMenu and read
     * back by favoriteReOrder, whose indexes are positions in this list.
     */
    public static final String MY_FAVORITE_DATAS = "my_favorite_Datas";

    /**
     * @Description:新门户的版本驱动，本类只在新版本中生效
     * @Param []
     * @Return boolean
     */
    @Override
    public boolean isNewPortal() {
        return true;
    }

    /**
     * @Description:标签设置
     */
    @Override
    public String getSetMarksFormId() {
        return "portal_collect_setting";
    }

    /**
     * @Description:新建完刷新数据信息
    */
    @Override
    public void afterCreateNewDataDo() {
        //我的常用一刷新
        refreshMyCurentUseMenu();
        //收藏
        refreshMarksMenu();
    }

    /**
     * @Description:获取用户有权限应用清单
     * @Param []
     * @Return com.alibaba.fastjson.JSONArray
     */
    @Override
    public JSONArray getHasPerApps(){
        PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger, getView());
        JSONArray jsonArray = portalUsableFuncUtil.getUserHasPerAppWithCache();
        // An absent or empty result sends the no-app action to the client and still returns an
        // empty array, so callers never get null here; each of the two refresh methods calls this
        // separately, so a full refresh can send that action twice.
        if (jsonArray == null || jsonArray.isEmpty()) {
            sendNoAppAction();
            jsonArray = new JSONArray();
        }
        return jsonArray;
    }

    /**
     * @Description:【我的收藏】项目被点击
    */
    public void favoriteItemClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        String id = arg.get("id") == null ? "" : arg.get("id").toString();
        String appId = arg.get("appId") == null ? "" : arg.get("appId").toString();
        // Missing args become empty strings, so this one check catches both absent and blank
        // values; the tip is shown on the main view, not on this one.
        if(StringUtils.isBlank(id) || StringUtils.isBlank(appId)){
            getView().getMainView().showTipNotification(ResManager.loadKDString("请求参数为空。", "MyMarksAbstract_0", "bos-portal-plugin"));
            return;
        }
       //调用父类方法打开菜单
        gotoMenu(id, appId);

        // Runs only after gotoMenu; the blank-argument path returns earlier and leaves the slide
        // open.
        closeSlide();
    }

    /**
     * @Description:【我的收藏】弹窗
    */
    public void addFavorite(AppNavigationMenuEvent evt) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(getSetMarksFormId());
        //设置弹窗打开方式
        OpenStyle openStyle = new OpenStyle();
        openStyle.setShowType(ShowType.Modal);
        param.setOpenStyle(openStyle);
        //设置回调
        param.setCloseCallBack(new CloseCallBack(this, "closecallback_setcommon"));
        //传递数据
        String jsonStr = getPageCache().get("pagecache_markeAppMenu_final");
        // Custom params come from the page cache entry pagecache_markeAppMenu_final only when it
        // holds text; otherwise the modal opens without them, and its result returns through the
        // close callback key closecallback_setcommon on this plugin.
        if(StringUtils.isNotBlank(jsonStr)){
            Map<String, Object> appMenuMap = SerializationUtils.fromJsonString(jsonStr, Map.class);
            param.setCustomParams(appMenuMap);
        }
        getView().showForm(param);
    }

    /**
     * @Description:单个菜菜被点击时增加更多对应的动作
    */
    public void menuClick(AppNavigationMenuEvent evt) {
        Map<String, Object> arg = evt.getArgs();
        // A null or empty argument map is ignored without any message.
        if(arg == null || arg.size() == 0){
            return;
        }
        // A missing type becomes an empty string because a switch on a null String throws; the ids
        // below instead stay null when absent.
        String type = arg.get("type") == null ? "" : arg.get("type").toString();
        String menuType = arg.get("menuType") == null ? "" : arg.get("menuType").toString();
        String menuId = arg.get("id") == null ? null : arg.get("id").toString();
        String appId = arg.get("appId") == null ? null : arg.get("appId").toString();
        String cloudId = arg.get("cloudId") == null ? null : arg.get("cloudId").toString();
        Long userId = RequestContext.get().getCurrUserId();

        switch (type){
            case "favorite": //收藏

                //帮助中心菜单不支持收藏
                if(menuId != null && menuId.endsWith("#hpce")){
                    // Menu ids ending in #hpce are refused before anything is saved.
                    getView().showTipNotification(ResManager.loadKDString("帮助中心不支持收藏。", "BizAppHomePlugin_0", "bos-portal-plugin"));
                    return;
                }

                //收藏菜单
                menuService.addMarkMenu(userId, menuId, appId);
                // menuType names the list the click came from; refreshData uses it to choose which
                // data to reload.
                refreshData(menuType, userId, appId, cloudId);
                break;
            case "cancelFavorite": //取消收藏
                // Removal is keyed by user and menu id only; appId and cloudId serve just the
                // refresh that follows.
                menuService.deleteMarkMenu(userId, menuId);
                refreshData(menuType, userId, appId, cloudId);
                break;
            default: break;
        }
    }

    /**
     * @Description:基础-载入动作
     * @Param [evt]
     * @Return void
     */
    public void getFrequentData(AppNavigationMenuEvent evt){
        // Loads the recent list first, then the favorites, which also fills the MY_FAVORITE_DATAS
        // cache entry.
        refreshMyCurentUseMenu();
        refreshMarksMenu();
    }

    /**
     * @Description:刷新-全部刷新
     */
    private void refreshData(String menuType, Long userId, String appId, String cloudId){
        // Clicks from the recent or favorite lists reload both lists; any other menuType,
        // including an empty one, reloads only the full menu for the given app and cloud and
        // leaves the two lists untouched.
        if("recentUsed".equals(menuType) || "favorite".equals(menuType)) {
            //两个数据都刷新
            refreshMyCurentUseMenu();
            refreshMarksMenu();
        }else{//在全部菜单中收藏，只刷新全部菜单
            AppNavigationMenu appNavigationMenu = this.getControl("appnavigationmenuap");
            List<Map<String, Object>> resultData = menuService.getFilterMenuData(userId, appId, cloudId);
            appNavigationMenu.setMenuData(resultData);
        }
    }

    /**
     * @Description:刷新-我的常用
     */
    private void refreshMyCurentUseMenu() {
        Long userId = RequestContext.get().getCurrUserId();
        //查我的有权限应用
        JSONArray myHasPermApps  = getHasPerApps();
        // The id list is null when no app is permitted, and that null is passed on to menuService
        // unchanged.
        List<String> hasPermAppIds = getAppIdByJson(myHasPermApps);
        List<Map<String, Object>> currentUseMenuData = menuService.getCurrentUseMenuData(userId, hasPermAppIds);
        AppNavigationMenu appNavigationMenu = this.getControl("appnavigationmenuap");
        appNavigationMenu.setRecentlyUsedMenuData(currentUseMenuData);
    }

    /**
     * @Description:刷新-收藏
    */
    private void refreshMarksMenu() {
        Long userId = RequestContext.get().getCurrUserId();
        //查我的有权限应用
        JSONArray myHasPermApps  = getHasPerApps();
        List<String> hasPermAppIds = getAppIdByJson(myHasPermApps);
        List<PortalMenuInfo> favoriteMenus = menuService.getFavoriteMenus(userId, hasPermAppIds);
        // The list is serialized once; the same JSON goes into the page cache and is parsed back
        // into plain maps for the control, so both hold the same order and fields.
        String menuJsonStr = SerializationUtils.toJsonString(favoriteMenus);
        //更新至缓存
        getPageCache().put(MY_FAVORITE_DATAS, menuJsonStr);
        //刷新数据
        AppNavigationMenu appNavigationMenu = this.getControl("appnavigationmenuap");
        List<Map<String, Object>> maps = SerializationUtils.fromJsonStringToList(menuJsonStr, Map.class);
        appNavigationMenu.setFavoriteData(maps);
    }

    /**
     * @Description: 获取 jsonArray 中的应用id集合
     * @Param: [allApps]
     * @Return java.util.List
     */
    private List<String> getAppIdByJson(JSONArray allApps) {
        // Returns null rather than an empty list for null or empty input.
        if (allApps == null || allApps.size() == 0) {
            return null;
        }
        List<String> hasPermAppIds = new ArrayList<String>();
        for (Object allApp : allApps) {
            // Expected shape is an array of groups, each an array of objects; elements of any
            // other type are skipped at both levels.
            if (!(allApp instanceof JSONArray)) {
                continue;
            }
            JSONArray cloudAndApp = (JSONArray)allApp;
            for (Object cloudAndAppObj : cloudAndApp) {
                if (!(cloudAndAppObj instanceof  JSONObject)) {
                    continue;
                }
                JSONObject cloudOrApp = (JSONObject) cloudAndAppObj;
                //是应用
                if (cloudOrApp.get("iscloud") == null) {
                    String id = cloudOrApp.getString("id");
                    if(StringUtils.isNotBlank(id)){
                        hasPermAppIds.add(id);
                    }
                }
            }
        }
        return hasPermAppIds;
    }

    /**
     * @Description:我的收藏-重排序
    */
    public void favoriteReOrder(AppNavigationMenuEvent evt) {
        Map<String, Object> args = evt.getArgs();
        try {
            long currUserId = RequestContext.get().getCurrUserId();
            //从缓存获得对象
            String favoriteDatas = getPageCache().get(MY_FAVORITE_DATAS);
            // Reads the list cached by the last refreshMarksMenu; startIndex and destinationIndex
            // are zero-based positions in that list.
            List<Map<String, Object>> markedMaps = (List)SerializationUtils.fromJsonString(favoriteDatas, List.class);
            // Both values must arrive as Integer; a missing or differently typed value throws and
            // ends in the catch below.
            int startIndex = (Integer) args.get("startIndex");
            int destinationIndex = (Integer)args.get("destinationIndex");
            //若相等，返回
            if(startIndex == destinationIndex){
                return;
            }
            //前减后，少
            if(startIndex > destinationIndex){
                // Moving up, for start 3 and dest 1: entry 3 gets index 2, entries 1 and 2 get 3
                // and 4, and entries outside dest..start keep their cached index.
                for (int i = destinationIndex; i <= startIndex; i++){
                    Map<String, Object> map = markedMaps.get(i);
                    if(i == startIndex){
                        map.put("index", destinationIndex + 1);
                    }else{
                        map.put("index", i + 1 + 1);
                    }
                }
            }
            //前加后，多
            if(destinationIndex > startIndex){
                // Moving down, for start 1 and dest 3: entry 1 gets index 3 and entry 2 gets 2;
                // the loop stops before dest, so entry 3 and all entries outside start..dest-1
                // keep their cached index.
                for (int i = startIndex; i < destinationIndex; i++){
                    Map<String, Object> map = markedMaps.get(i);
                    if(i == startIndex){
                        map.put("index", destinationIndex);
                    }else{
                        //i + 1 - 1
                        map.put("index", i);
                    }
                }
            }
            //保存,并更新缓存
            saveFavoriteReOrder(markedMaps, currUserId);
            //使用组件数据刷新，自动排序，根据状态栏刷新
            refreshData("favorite", currUserId, "", "");
        }catch (Exception e){
            // Any failure, such as an index outside the list, a bad argument or a save error, is
            // only logged at info level and the user sees no message.
            logger.info(e.getMessage());
        }
    }


    /**
     * @Description:保存DB
     */
    private void saveFavoriteReOrder(List<Map<String, Object>> markedMaps, long currUserId) {
        // Rows come from the database for this user, and each is matched to a cached map by
        // comparing the map's id with the row's menu field.
        DynamicObjectCollection markedAppMenusFromDB = menuService.getMarkedAppMenusFromDB(currUserId);
        //用于有权限的顺序排列
        ArrayList<DynamicObject> hasOrder = new ArrayList<>(markedMaps.size());
        //用于无权限的数据
        ArrayList<DynamicObject> noPerData = new ArrayList<>(markedMaps.size());
        //这里必需遍历db，不能遍历map，这样可以排除无权限的
        for (DynamicObject dynamicObject : markedAppMenusFromDB) {
            // The first map whose id equals the row's menu string wins; an id held as a non-string
            // value never matches.
            Optional<Map<String, Object>> first = markedMaps.stream()
                    .filter(v -> null != v.get("id") && v.get("id").equals(dynamicObject.getString("menu")))
                    .findFirst();
            //有权限，改排序
            if(first.isPresent()){
                Map<String, Object> map = first.get();
                dynamicObject.set("markedseq", map.get("index"));
                hasOrder.add(dynamicObject);
                continue;
            }
            //无权限，排序置0
            dynamicObject.set("markedseq", 0);
            noPerData.add(dynamicObject);
        }
        //有权限，改排序
        if(!hasOrder.isEmpty()){
            // The two groups are saved in separate update calls, each skipped when empty; a
            // failure propagates to the catch in favoriteReOrder.
            SaveServiceHelper.update(hasOrder.toArray(new DynamicObject[0]));
        }
        //无权限，排序置0
        if(!noPerData.isEmpty()){
            SaveServiceHelper.update(noPerData.toArray(new DynamicObject[0]));
        }
    }
}
