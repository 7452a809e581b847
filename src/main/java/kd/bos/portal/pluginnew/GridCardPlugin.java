/*
 * Base plugin for home-page cards that keeps each card's settings inside one JSON map in the
 * parent container page's cache, keyed by card id. After new data is created, the card renders its
 * title from its own entry. In design mode, a click on the title opens a caption editor, and its
 * return value is written back into that entry and shown at once. Each read deserializes the whole
 * map again from the cache. Each update re-reads the map, replaces this card's entry and writes
 * the whole map back, so no in-memory copy is shared between calls.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 首页卡片插件基类。
 * 卡片由首页卡片容器（gridcontainerap）所在页面打开，卡片ID和是否设计态由容器通过 OpenStyle 的
 * 自定义参数 cardId、ifDesignMode 传入；所有卡片的配置（卡片ID -> 配置JSON）保存在容器页面缓存
 * cache_allCardConfig 中，卡片读写的都是其中自己的那一条。
 */
public class GridCardPlugin extends AbstractFormPlugin {

    /** 卡片标题控件 */
    public static final String KEY_TITLE = "title";
    /** 修改卡片标题页面的关闭回调 */
    public static final String CLOSECALLBACK_MODIFYCAPTION = "ModifyCardCaption";
    /** 卡片配置中的多语言标题，格式如 [zh_CN=快速发起,en_US=Quick launch] */
    public static final String CARD_TITLE = "cardtitle";
    /** 容器页面缓存中所有卡片配置的key */
    private static final String CACHE_ALLCARDCONFIG = "cache_allCardConfig";

    /** 卡片的默认标题，由各卡片在 initialize 中设置 */
    protected LocaleString lstrDefaultTitle;
    /**
     * Fallback title text that setTitle shows when no title is stored or the stored one has no
     * text for the current language; this class never assigns it.
     */
    protected String TITLE_DEFAULT;
    /**
     * Fallback handed to the caption editor when the card's config has no cardtitle; it is in the
     * same bracketed map-entry form as CARD_TITLE.
     */
    protected String TITLE_MAPENTRYSTR_DEFAULT;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The title must be registered as clickable for click() to receive it, though click only
        // acts in design mode.
        this.addClickListeners(KEY_TITLE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // The first render reads the stored config, so a title edited earlier on the same
        // container page is shown again.
        refreshCard(getAllConfigMap());
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        // 设计态下点击标题，打开修改卡片标题页面
        if (source instanceof Control && KEY_TITLE.equals(((Control) source).getKey()) && isDesignMode()) {
            // Passes the raw stored string, not a localized value, so the editor receives every
            // language at once.
            String title = getAllConfigMap().get(CARD_TITLE);
            CardUtils.showModifyCaptionForm(this.getView(), this, StringUtils.isEmpty(title) ? TITLE_MAPENTRYSTR_DEFAULT : title);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the caption editor's callback with a String result is handled; a null return such
        // as a cancel leaves the config unchanged.
        if (CLOSECALLBACK_MODIFYCAPTION.equals(e.getActionId()) && e.getReturnData() instanceof String) {
            // Read-modify-write on a freshly read map keeps the card's other keys (cardType,
            // config) while only cardtitle changes.
            Map<String, String> cardInfo = getAllConfigMap();
            cardInfo.put(CARD_TITLE, (String) e.getReturnData());
            updateAllConfigMap(cardInfo);
            // Uses the map just written rather than reading the cache again.
            setTitle(cardInfo);
        }
    }

    /**
     * 按卡片配置刷新卡片内容，基类只刷新标题
     */
    protected void refreshCard(Map<String, String> cardInfo) {
        setTitle(cardInfo);
    }

    /**
     * Returns silently on forms without a title control. Otherwise it parses cardtitle through
     * CardUtils and takes the value for the current language. For example, with
     * "[zh_CN=快速发起,en_US=Quick launch]" an English user sees "Quick launch". TITLE_DEFAULT is
     * shown when no title is stored or the text is empty.
     */
    private void setTitle(Map<String, String> cardInfo) {
        Label title = this.getControl(KEY_TITLE);
        if (title == null) {
            return;
        }
        LocaleString ls = cardInfo == null ? null : CardUtils.getLocaleStrFromMapEntryStr(cardInfo.get(CARD_TITLE));
        String text = ls == null ? null : ls.getLocaleValue();
        title.setText(StringUtils.isEmpty(text) ? TITLE_DEFAULT : text);
    }

    /**
     * 卡片ID
     */
    public String getCardId() {
        // Null when the container passed no cardId; the config lookups then use a null key.
        Object cardId = this.getView().getFormShowParameter().getOpenStyle().getCustParam().get("cardId");
        return cardId == null ? null : cardId.toString();
    }

    /**
     * 是否设计态：容器传入 "1" 或 "true"
     */
    public boolean isDesignMode() {
        Object designMode = this.getView().getFormShowParameter().getOpenStyle().getCustParam().get("ifDesignMode");
        // String.valueOf turns a missing parameter into "null", so absence counts as not design
        // mode; a Boolean true also passes, because it prints as "true".
        return "1".equals(String.valueOf(designMode)) || "true".equals(String.valueOf(designMode));
    }

    /**
     * 卡片容器所在页面的页面缓存
     */
    public IPageCache getParentPageCache() {
        String parentPageId = this.getView().getFormShowParameter().getParentPageId();
        // Looks up the container page by the parent page id of this card's show parameter, without
        // going through its plugins.
        IFormView parentView = this.getView().getViewNoPlugin(parentPageId);
        return parentView.getService(IPageCache.class);
    }

    /**
     * 容器中所有卡片的配置：卡片ID -> 配置JSON
     */
    public Map<String, String> getAllCardConfigMap() {
        String cacheStr = getParentPageCache().get(CACHE_ALLCARDCONFIG);
        if (StringUtils.isEmpty(cacheStr)) {
            // Returns a new mutable map when nothing is cached yet, so updateAllConfigMap can put
            // into it.
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(cacheStr, Map.class);
    }

    /**
     * 本卡片的配置（cardType、config、cardtitle 等）
     */
    public Map<String, String> getAllConfigMap() {
        // Each card's entry is itself a JSON string inside the outer map, so it is deserialized a
        // second time below.
        String configStr = getAllCardConfigMap().get(getCardId());
        if (StringUtils.isEmpty(configStr)) {
            return new HashMap<>(16);
        }
        return SerializationUtils.fromJsonString(configStr, Map.class);
    }

    /**
     * 更新本卡片的配置到容器页面缓存
     */
    public void updateAllConfigMap(Map<String, String> cardInfo) {
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        // The card's config is stored as a JSON string inside the outer JSON map, so it is
        // serialized twice.
        allCardConfigMap.put(getCardId(), SerializationUtils.toJsonString(cardInfo));
        getParentPageCache().put(CACHE_ALLCARDCONFIG, SerializationUtils.toJsonString(allCardConfigMap));
    }
}
