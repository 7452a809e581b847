/*
 * Runs a picker dialog that shows one card type at a time and hands the chosen card's form id back
 * to the parent page. initialize fills two maps keyed by a 1-based card index: one holds form ids
 * and the other holds localized descriptions. afterCreateNewData reads the starting index and
 * calls firstInit, which shows that index's panel and labels, hides the others, sets all icons,
 * and stores the index in the page cache. Next and previous clicks call switchNewCard, which
 * updates the cached index and visibility. The add handlers read the cached index back to pick the
 * form id to return.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Image;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.util.StringUtils;

/**
 * <h1>卡片列表</h1>
 */
public class AddCardPlugin extends AbstractFormPlugin {

    private static final String ICONKEY_QUICKLAUNCH = "/private/entrancecard2.png";
    private static final String ICONKEY_BILLSTATICS = "/private/documentcard2.png";
    private static final String ICONKEY_BILLSTATICS_LIST = "/private/longcard2.png";
    private static final String ICONKEY_YZJ_SUBSCRIBE = "/private/subscribecard2.png";
    private static final String ICONKEY_QING = "/private/qinfenxicard2.png";
    private static final String ICONKEY_MSGCENER = "/private/processcard2.png";
    private static final String ICONKEY_CUSTOM = "/private/customcard2.png";
    private static final String ICONKEY_USERCENTER="/private/yhzxkp_331_230.png";

    public static final String BTN_NEXT = "btn_next";
    public static final String BTN_PREV = "btn_prev";
    public static final String TOOLBAR_MAIN = "toolbarap";
    public static final String BARITEM_ADD = "baritem_add";


    public static final String CACHE_CURCARDINDEX = "curCardIndex";

    /**
     * Upper bound of the 1..7 index range that firstInit and switchNewCard walk and wrap around.
     * The maps also hold key 8, which these loops never visit.
     */
    private static final int MAX_CARDTYPE = 7; // 修改了这个值后，记得添加descMap，cardIndexMap，ICONKEY_财务等，三处代码
    public static final String BOS_PORTAL_PLUGIN = "bos-portal-plugin";
    public static final String LABEL_DESCTITLE = "label_desctitle";
    public static final String LABEL_DESC = "label_desc";
    /**
     * Both maps are keyed by the same 1-based index that suffixes the control keys "fp",
     * "imageap", "label_desctitle" and "label_desc". They are built only if still null when
     * initialize runs.
     */
    private Map<Integer, String> cardIndexMap = null;
    private Map<Integer, String> descMap = null;

    @Override
    public void initialize(){
        super.initialize();
        if (null == cardIndexMap) {
            cardIndexMap = new HashMap<Integer, String>(16);
            cardIndexMap.put(1, "bos_card_quicklaunch");//"快速发起"卡片类型
            cardIndexMap.put(2, "bos_card_billstatsconfig");//"单据统计"卡片类型
            cardIndexMap.put(3, "bos_card_billstats_list");//"单据列表统计"卡片类型
            cardIndexMap.put(4, "bos_card_yzjconifg");//"订阅号"卡片类型
            cardIndexMap.put(5, "bos_card_msgcenter");//"消息中心"卡片类型
            cardIndexMap.put(6, "bos_card_qingconfig");//"轻分析"卡片类型
            cardIndexMap.put(7, "bos_card_custom_config");//"Custom"卡片类型
            cardIndexMap.put(8, "bos_card_usercenterconfig");//"用户中心"卡片类型
        }
        if(null == descMap) {
            descMap = new HashMap<Integer, String>(16);
            descMap.put(1, ResManager.loadKDString("快速发起卡片用于添加用户常用菜单，便于快速发起某项业务。用户可以添加应用首页、单据列表、新增单据、外部应用等菜单图标，点击图标可以直接访问。", "AddCardPlugin_0",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(2, ResManager.loadKDString("单据统计卡片为用户提供关键业务数据，方便用户重点关注关键业务情况。配置统计单据、单据列表过滤方案和统计方式。点击统计数字可以进入单据列表，并按过滤方案展示数据。", "AddCardPlugin_1",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(3, ResManager.loadKDString("多项单据统计卡片为用户提供多项关键业务数据，方便用户在宏观上概览关键业务情况。用户可以添加多个单据，配置单据列表过滤方案。点击统计数字可以进入单据列表，并按过滤方案展示数据。", "AddCardPlugin_2",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(4, ResManager.loadKDString("云之家订阅号卡片，帮助用户随时了解公司动态。用户可以选择本人订阅的公众号来定制卡片，在首页可以看到订阅号的内容摘要，点击卡片可进入该订阅号首页。", "AddCardPlugin_3",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(5, ResManager.loadKDString("消息中心卡片统计工作流、审批、预警等各种信息，帮助用户及时处理工作任务。用户可以选择待办任务、在办申请、预警等多个类型的消息，点击卡片可以进入消息中心列表。", "AddCardPlugin_4",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(6, ResManager.loadKDString("用户可以使用“轻分析”创作各种数据可视化卡片，添加卡片至首页，自由定制个性化数据门户。轻分析卡片不仅提供了丰富的数据可视化展现、数据过滤、数据钻取和单据联查能力，而且支持普通用户通过强大易用的“轻分析”工具，定义图表和分析数据。", "AddCardPlugin_5",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(7, ResManager.loadKDString("通过继承卡片模板实现覆盖各种场景的个性化卡片。", "AddCardPlugin_6",BOS_PORTAL_PLUGIN,new Object[]{}));
            descMap.put(8, ResManager.loadKDString("用户中心订阅卡片，帮助用户了解产品最新知识、课程、活动相关内容。这里有产品常见问题、解决方案、产品/财税/职场相关课程、最新产品资讯和活动，助力用户职业成长、岗位进阶、专项提能。", "AddCardPlugin_7",BOS_PORTAL_PLUGIN,new Object[]{}));
        }

    }

    @Override
    public void afterCreateNewData(EventObject e){
        super.afterCreateNewData(e);
        // The parent page can pass the starting card index as a string. If it is absent or empty,
        // the dialog opens on card 1. A non-numeric value makes parseInt throw.
        String strCurIndex = (String)this.getView().getFormShowParameter().getCustomParam("event_rtn_addcard");
        int curIndex = 1;
        if(StringUtils.isNotEmpty(strCurIndex)) {
            curIndex = Integer.parseInt(strCurIndex);
        }
        firstInit(curIndex);
    }

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // "baritem_cancel" is registered here, even though it has no constant, so that click
        // reaches its closing branch.
        this.addClickListeners(new String[] {BTN_NEXT, BTN_PREV, BARITEM_ADD, "baritem_cancel"});
    }

    /**
     * @描述: 初始化挂载卡片
     */
    private void firstInit(int curIndex) {
        // Exactly one index gets its panel, title and description shown, and every other index in
        // 1..7 is hidden. For example, a start value of 3 shows fp3 and hides fp1, fp2 and fp4
        // through fp7.
        for (int i = 1; i <= MAX_CARDTYPE; i++) {
            if (i == curIndex) {
                this.getView().setVisible(Boolean.valueOf(true), new String[] {"fp" + i});
                this.getView().setVisible(Boolean.valueOf(true), new String[] {LABEL_DESCTITLE + i});
                this.getView().setVisible(Boolean.valueOf(true), new String[] {LABEL_DESC + i});
            }
            else {
                this.getView().setVisible(Boolean.valueOf(false), new String[] {"fp" + i});
                this.getView().setVisible(Boolean.valueOf(false), new String[] {LABEL_DESCTITLE + i});
                this.getView().setVisible(Boolean.valueOf(false), new String[] {LABEL_DESC + i});
            }
        }
        // All eight images get their icon here, whatever the index. switchNewCard only toggles
        // visibility and never sets URLs.
        Image image1 = (Image)this.getControl("imageap1");
        Image image2 = (Image)this.getControl("imageap2");
        Image image3 = (Image)this.getControl("imageap3");
        Image image4 = (Image)this.getControl("imageap4");
        Image image5 = (Image)this.getControl("imageap5");
        Image image6 = (Image)this.getControl("imageap6");
        Image image7 = (Image)this.getControl("imageap7");
        Image image8 = (Image)this.getControl("imageap8");

        image1.setUrl(ICONKEY_QUICKLAUNCH);
        image2.setUrl(ICONKEY_BILLSTATICS);
        image3.setUrl(ICONKEY_BILLSTATICS_LIST);
        image4.setUrl(ICONKEY_YZJ_SUBSCRIBE);
        image5.setUrl(ICONKEY_MSGCENER);
        image6.setUrl(ICONKEY_QING);
        image7.setUrl(ICONKEY_CUSTOM);
        image8.setUrl(ICONKEY_USERCENTER);
        // The page cache carries the current index between requests. switchNewCard, itemClick and
        // click all read it back from here.
        this.getPageCache().put(CACHE_CURCARDINDEX, String.valueOf(curIndex));

        // Only the visible card's description gets its text now. switchNewCard fills in the others
        // when they become visible.
        Label descLab = (Label) getControl(LABEL_DESC + curIndex);
        descLab.setText(descMap.get(curIndex));

    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if(BARITEM_ADD.equals(itemKey)) {
            // The cached index is always written by firstInit before the user can click. For
            // example, index 4 maps to "bos_card_yzjconifg", which is returned under "cardType".
            Integer curCardIndex = Integer.valueOf(this.getPageCache().get(CACHE_CURCARDINDEX));
            String cardType = cardIndexMap.get(curCardIndex);
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("cardType", cardType);
            // The data is handed to the parent before the dialog closes.
            getView().returnDataToParent(returnMap);
            getView().close();
        }
    }

    @Override
    public void click(EventObject evt){
        super.click(evt);

        // The add branch repeats the toolbar handling in itemClick. Any other registered key, such
        // as "baritem_cancel", falls through to closing the dialog without returning data.
        Control ctrl = (Control)evt.getSource();
        String key = ctrl.getKey();
        if (BTN_NEXT.equals(key)) {
            this.switchNewCard(BTN_NEXT);
        }
        else if (BTN_PREV.equals(key)) {
            this.switchNewCard(BTN_PREV);
        }
        else if (BARITEM_ADD.equals(key)) {
            Integer curCardIndex = Integer.valueOf(this.getPageCache().get(CACHE_CURCARDINDEX));
            String cardType = cardIndexMap.get(curCardIndex);
            Map<String, Object> returnMap = new HashMap<>();
            returnMap.put("cardType", cardType);
            this.getView().returnDataToParent(returnMap);
            this.getView().close();
        }else{
            this.getView().close();
        }
    }

    /**
     * @描述: 切换新的卡片供用户挑选
     */
    private void switchNewCard(String direction) {
        // Next past 7 wraps to 1, and previous below 1 wraps to 7. If the direction is neither
        // constant, the index stays 0, but callers only pass BTN_NEXT or BTN_PREV.
        String cardIndex = this.getPageCache().get(CACHE_CURCARDINDEX);
        int newCardIndex = 0;
        if (BTN_NEXT.equals(direction)) {
            newCardIndex = Integer.parseInt(cardIndex) + 1;
            if (newCardIndex > MAX_CARDTYPE) {
                newCardIndex = 1;
            }
        }
        else if (BTN_PREV.equals(direction)) {
            newCardIndex = Integer.parseInt(cardIndex) - 1;
            if (newCardIndex < 1) {
                newCardIndex = MAX_CARDTYPE;
            }
        }

        // OEM环境下跳过轻分析卡片
        boolean oemEnv = DevVerifyServiceHelper.isOEMEnv();
        // The skip is applied after the wrap and moves one step in the travel direction. For
        // example, next from 5 lands on 6 and then moves to 7, and previous from 7 lands on 6 and
        // then moves to 5.
        if (oemEnv) {
            int qingCardIndex = 6;
            if (newCardIndex == qingCardIndex) {
                if (BTN_NEXT.equals(direction)) {
                    newCardIndex++;
                }
                else if (BTN_PREV.equals(direction)) {
                    newCardIndex--;
                }
            }
        }

        // The new index is cached before the view is updated, so the add handlers return the card
        // now shown.
        this.getPageCache().put(CACHE_CURCARDINDEX, String.valueOf(newCardIndex));
        for (int i = 1; i <= MAX_CARDTYPE; i++) {
            if (i == newCardIndex) {
                this.getView().setVisible(Boolean.valueOf(true), new String[] {"fp" + i});
                this.getView().setVisible(Boolean.valueOf(true), new String[] {LABEL_DESCTITLE + i});
                this.getView().setVisible(Boolean.valueOf(true), new String[] {LABEL_DESC + i});
                // The description text is set only when a card becomes visible. Hidden labels keep
                // whatever text they had.
                Label descLab = (Label) getControl(LABEL_DESC + i);
                descLab.setText(descMap.get(i));
            }
            else {
                this.getView().setVisible(Boolean.valueOf(false), new String[] {"fp" + i});
                this.getView().setVisible(Boolean.valueOf(false), new String[] {LABEL_DESCTITLE + i});
                this.getView().setVisible(Boolean.valueOf(false), new String[] {LABEL_DESC + i});
            }

        }

    }

}
