/*
 * Filters portal scheme cards through permission extensions registered under
 * BOS_SVC_PORTAL_SCHEME_PERM. getPermFilterCardInfo reads card rows and parses the config of quick
 * launch, bill stats, bill stats list and custom cards into CardEntityInfo lists. It passes those
 * lists to each extension and merges the returned results into one CardResult per card id. That
 * map then drives three steps: getHideCardIds picks cards left with no permitted entities,
 * hideCards drops those ids from the layout json, and filterCardConfig strips unpermitted menu
 * entries from one card's config map.
 */
package kd.bos.portal.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.portal.pluginnew.CardUtils;
import kd.bos.portal.service.dto.CardEntityInfo;
import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class PortalSchemeService {
    /**
     * Only these card types have their config parsed and sent to the extensions; any other type
     * keeps its not-handled placeholder result.
     */
    private static List<String> filterCardTypeList = Stream.of("bos_card_quicklaunch",
            "bos_card_billstats", "bos_card_billstats_list", "bos_card_custom").collect(Collectors.toList());

    private static Log logger= LogFactory.getLog(PortalSchemeService.class);

    /**
     * Collects the ids of cards that have no permitted data left and should be hidden.
     *
     * @param cardResults permission filter results keyed by card id
     * @return ids of the cards to hide
     */
    public Set<String> getHideCardIds(Map<String, CardResult> cardResults) {
        // Stays null when cardResults is null, so the caller receives null rather than an empty
        // set.
        Set<String> hideCardIds = null;
        if (cardResults != null) {
            hideCardIds = cardResults.values().stream().filter(cardResult -> {
                CardParams cardParams = cardResult.getCardParams();
                boolean isNeedHandle = cardResult.isNeedHandle();
                // A result marked for handling but carrying no params cannot name its card, so it
                // is never hidden.
                if (isNeedHandle == true && cardParams == null) {
                    return false;
                }
                boolean isDataEmpty = CollectionUtils.isEmpty(cardParams.getCardEntityInfos());
                boolean isQuickLaunch = "bos_card_quicklaunch".equals(cardParams.getCardType());
                // A card is hidden only when an extension handled it and left no entities. Quick
                // launch cards stay visible even when emptied, because their non-menu launches
                // never take part in the check.
                return isNeedHandle && isDataEmpty && !isQuickLaunch;
            }).map(cardResult -> {
                return cardResult.getCardParams().getCardId();
            }).collect(Collectors.toSet());
        }
        return hideCardIds;
    }

    /**
     * Removes the given cards from the layout.
     *
     * @param layout  layout json
     * @param cardIds ids of the cards to remove
     * @return filtered layout json
     */
    public String hideCards(String layout, Set<String> cardIds) {
        // A null or empty id set returns the layout string unchanged, without parsing it.
        if (CollectionUtils.isEmpty(cardIds)) {
            return layout;
        }
        // The layout is a json array of objects; the "i" value of each object is the card id,
        // compared by its string form.
        List<Map<String, Object>> layoutList = (List) SerializationUtils.fromJsonString(layout, List.class);
        List<Map<String, Object>> filterLayoutList = layoutList.stream().filter(layoutMap -> {
            return !cardIds.contains(layoutMap.get("i").toString());
        }).collect(Collectors.toList());
        return SerializationUtils.toJsonString(filterLayoutList);
    }

    /**
     * Removes config entries whose menus the user has no permission for.
     *
     * @param cardResultMap  permission filter results keyed by card id
     * @param cardId         card id
     * @param configMap      card config, modified in place
     */
    public void filterCardConfig(Map<String, CardResult> cardResultMap, String cardId, Map<String, String> configMap) {
        if (cardResultMap != null && configMap != null) {
            CardResult cardResult = cardResultMap.get(cardId);
            if (cardResult == null) {
                return;
            }
            // A card that no extension handled keeps its full config.
            boolean isNeedHandle = cardResult.isNeedHandle();
            if (isNeedHandle == false) {
                return;
            }
            List<CardEntityInfo> cardEntityInfos;
            CardParams cardParams = cardResult.getCardParams();
            if (cardParams != null) {
                cardEntityInfos = cardParams.getCardEntityInfos();
            } else {
                // A handled result without params counts as having no permitted menus, so every
                // checked entry below is removed.
                cardEntityInfos = new ArrayList<>();
            }
            String cardType = configMap.get("cardType");
            // Both card types below are checked by menu id only. For example, with permitted ids
            // {m1}, an entry pointing to m2 is removed and an entry pointing to m1 is kept.
            Set<String> hasPermMenuIds = cardEntityInfos.stream().map(CardEntityInfo::getMenuId).collect(Collectors.toSet());
            if ("bos_card_billstats_list".equals(cardType)) {
                Map<String, Object> billConfigInfo = CardUtils.getDetailConfigMap(configMap);
                if (billConfigInfo == null) {
                    return;
                }
                // Entries are removed through the iterator so the detail map can shrink while it
                // is being walked.
                for (Iterator<Map.Entry<String, Object>> configIter = billConfigInfo.entrySet().iterator(); configIter.hasNext(); ) {
                    Map.Entry<String, Object> valueObj = configIter.next();
                    Map<String,String> itemMap = (Map)valueObj.getValue();
                    String billStatsMenuId = itemMap.get("menuid");
                    if (!hasPermMenuIds.contains(billStatsMenuId)) {
                        configIter.remove();
                    }
                }

            } else if ("bos_card_quicklaunch".equals(cardType)) {
                Map<String, Object> configInfo = CardUtils.getDetailConfigMap(configMap);
                if (configInfo == null) {
                    return;
                }
                for(Iterator<Map.Entry<String, Object>> configIter = configInfo.entrySet().iterator();configIter.hasNext();) {
                    Map.Entry<String,Object> valueObj = configIter.next();
                    Map<String,String> itemMap = (Map)valueObj.getValue();
                    String launchType = itemMap.get("launchType");
                    // only menu launches are permission checked
                    if ("launchType_menu".equalsIgnoreCase(launchType)) {
                        String menuId = itemMap.get("cache_sel_menuId");
                        if (!hasPermMenuIds.contains(menuId)) {
                            configIter.remove();
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads the registered portal scheme permission extensions.
     * @return the plugins, or null on failure
     */
    public List<IPortalSchemeExtService> getPortalSchemePermService() {
        // Stays null if the plugin lookup throws; the exception is only logged.
        List<IPortalSchemeExtService> plugins = null;
        try {
            PluginProxy<IPortalSchemeExtService> pluginProxy = PluginProxy.create(null, IPortalSchemeExtService.class, "BOS_SVC_PORTAL_SCHEME_PERM", null);
            plugins = pluginProxy.getPlugins();
        } catch (Exception e) {
            logger.info("getPortalSchemePermService error",e);
        }
        return plugins;
    }

    /**
     * Runs the cards through the permission extensions.
     * @param dynamicObjects card rows
     * @return filter results keyed by card id, or null when nothing needs filtering
     */
    public Map<String, CardResult> getPermFilterCardInfo(DynamicObject[] dynamicObjects) {
        // With no extensions nothing is filtered and null is returned; getHideCardIds and
        // filterCardConfig both treat null as nothing to hide or trim.
        List<IPortalSchemeExtService> plugins = getPortalSchemePermService();
        if (CollectionUtils.isEmpty(plugins)) {
            return null;
        }

        Map<String, CardResult> cardResultMap = new HashMap<>();
        List<CardParams> cardParams = new ArrayList<>();
        for (DynamicObject dynamicObject : dynamicObjects) {
            String cardId= dynamicObject.getString("cardid");
            String cardType = dynamicObject.getString("cardtype");
            String configStr = dynamicObject.getString("config");
            // Rows missing a card id or a card type are ignored entirely and get no entry in the
            // map.
            if (StringUtils.isEmpty(cardId) || StringUtils.isEmpty(cardType)) {
                continue;
            }
            // Every usable card first gets a not-handled placeholder, so replaceCardResultMap has
            // an entry to update; a card that no extension touches stays not-handled.
            cardResultMap.put(cardId, new CardResult(false, new CardParams(cardId, cardType,null)));

            // A card with empty or unparsable config keeps only its placeholder and is never sent
            // to the extensions.
            if (StringUtils.isEmpty(configStr)) {
                continue;
            }
            configStr = CardUtils.convertToPureJson(configStr);
            Map<String, String> configMap;
            try {
                configMap = (Map<String, String>) SerializationUtils.fromJsonString(configStr, Map.class);
            } catch (Exception e) {
                logger.info("cardConfig parse error：", e);
                continue;
            }
            if (!filterCardTypeList.contains(cardType)) {
                continue;
            }
            // parseCardConfig switches on the cardType stored inside the config json, not on the
            // row's cardtype column checked above.
            List<CardEntityInfo> cardEntityInfos = parseCardConfig(configMap);
            if(CollectionUtils.isNotEmpty(cardEntityInfos)){
                cardParams.add(new CardParams(cardId,cardType,cardEntityInfos));
            }


        }
        // If no card produced entities, the extensions are not called and null is returned, even
        // though placeholders were built.
        if (cardParams.size() == 0) {
            return null;
        }
        // Every extension receives the same cardParams list, and the results are merged in plugin
        // order. If one extension throws, the exception is logged and that extension contributes
        // nothing.
        plugins.forEach(plugin -> {
            List<CardResult> results=null;
            try {
                results=plugin.filterPortalSchemeCard(cardParams);
            }catch(Exception e1) {
                logger.info("filterPortalSchemeCard",e1);
            }
            // This return only ends the lambda for the current plugin; the loop moves on to the
            // next one.
            if (CollectionUtils.isEmpty(results)) {
                return;
            }
            results.forEach(card->{
                replaceCardResultMap(cardResultMap,card);
            });

        });
        return cardResultMap;
    }

    /**
     * Folds one extension result into the accumulated entry for its card. Results that do not ask
     * for handling, carry no params, or name a card id missing from the map are ignored.
     */
    private void replaceCardResultMap(Map<String, CardResult> cardResultMap, CardResult card) {
        boolean isNeedHandle = card.isNeedHandle();
        CardParams cardData = card.getCardParams();
        if (isNeedHandle == false || cardData == null) {
            return;
        }
        String cardId = cardData.getCardId();
        List<CardEntityInfo> cardEntityInfos = cardData.getCardEntityInfos();
        CardResult finalCardResult = cardResultMap.get(cardId);
        if (finalCardResult == null) {
            return;
        }
        boolean finalNeedHandle = finalCardResult.isNeedHandle();
        CardParams finalCardData = finalCardResult.getCardParams();
        // A card already handled by an earlier extension keeps only entities whose form number
        // (menu id for quick launch cards) both kept. For example, if the earlier result kept
        // forms A and B and this one returns B and C, only B remains.
        if (finalNeedHandle && cardEntityInfos != null) {
            // already filtered by another plugin: keep only the intersection
            boolean byMenu = "bos_card_quicklaunch".equals(finalCardData.getCardType());
            Set<String> formNums = cardEntityInfos.stream()
                    .map(info -> byMenu ? info.getMenuId() : info.getFormNum()).collect(Collectors.toSet());
            List<CardEntityInfo> finalCardEntityInfos = finalCardData.getCardEntityInfos();
            // If the accumulated list is null, the intersection becomes an empty list, so the card
            // ends up with no entities.
            List<CardEntityInfo> cardEntityInfoList = finalCardEntityInfos == null ? new ArrayList<>() : finalCardEntityInfos.stream()
                    .filter(cardEntityInfo -> formNums.contains(byMenu ? cardEntityInfo.getMenuId() : cardEntityInfo.getFormNum()))
                    .collect(Collectors.toList());
            finalCardData.setCardEntityInfos(cardEntityInfoList);

        } else {
            // The first handling result for a card replaces its entity list outright. The same
            // happens when a result arrives without an entity list.
            finalCardData.setCardEntityInfos(cardEntityInfos);
        }
        // Marking the card handled after the merge makes later results for the same card intersect
        // with this list instead of replacing it.
        finalCardResult.setNeedHandle(isNeedHandle);
    }

    /**
     * Turns a card config into the entities to check. A custom card yields one entry for its form
     * and the form's app. A quick launch card yields one entry per menu launch, and a bill stats
     * card yields one entry. A bill stats list yields one entry per detail item. A null config
     * gives null, and so does a missing detail map for quick launch or bill stats list. Any
     * exception is logged and the entries gathered so far are returned.
     */
    private List<CardEntityInfo> parseCardConfig(Map<String, String> configMap) {
        if (configMap == null) {
            return null;
        }
        List<CardEntityInfo> cardEntityInfos = new ArrayList<>();
        try {
            String cardType = configMap.get("cardType");
            switch (cardType) {
                case "bos_card_custom":
                    String customFormNum = configMap.get("cardformnum");
                    String customAppId = BizAppServiceHelp.getAppIdByFormNum(customFormNum);
                    cardEntityInfos.add(new CardEntityInfo(customAppId, null, customFormNum));
                    return cardEntityInfos;
                case "bos_card_quicklaunch":
                    Map<String, Object> configInfo = CardUtils.getDetailConfigMap(configMap);
                    if (configInfo == null) {
                        return null;
                    }
                    for (Object valueObj : configInfo.values()) {
                        Map<String,String> itemMap = (Map)valueObj;
                        String launchType = itemMap.get("launchType");
                        if ("launchType_menu".equalsIgnoreCase(launchType)) {
                            String appId = itemMap.get("cache_sel_appId");
                            String menuId = itemMap.get("cache_sel_menuId");
                            // Quick launch entries carry an empty form number, which is why
                            // replaceCardResultMap compares quick launch cards by menu id.
                            cardEntityInfos.add(new CardEntityInfo(appId, menuId, ""));

                        }
                    }
                    return cardEntityInfos;

                case "bos_card_billstats":
                    CardEntityInfo cardEntityInfo = getBillStatsCardEntityInfo(configMap);
                    if (cardEntityInfo != null) {
                        cardEntityInfos.add(cardEntityInfo);
                    }
                    return cardEntityInfos;

                case "bos_card_billstats_list":
                    Map<String, Object> billConfigInfo = CardUtils.getDetailConfigMap(configMap);
                    if (billConfigInfo == null) {
                        // Leaving the switch here reaches the return null after it.
                        break;
                    }
                    for (Object valueObj : billConfigInfo.values()) {
                        Map<String,String> itemMap = (Map)valueObj;
                        CardEntityInfo cardEntityInfo1 = getBillStatsCardEntityInfo(itemMap);
                        if (cardEntityInfo1 != null) {
                            cardEntityInfos.add(cardEntityInfo1);
                        }
                    }
                    return cardEntityInfos;
                default:
                    return cardEntityInfos;
            }
            return null;
        } catch (Exception e) {
            logger.info("parseCardConfig", e);
        }

        return cardEntityInfos;
    }

    /**
     * Builds an entity from the entityid, menuid and appnum keys, resolving appnum to an app id
     * through AppMetadataCache. An unknown app or a failed lookup yields null, and the caller then
     * leaves the item out of the check.
     */
    private CardEntityInfo getBillStatsCardEntityInfo(Map<String, String> configMap) {
        String billStatsFormNum = configMap.get("entityid");
        String billStatsMenuId = configMap.get("menuid");

        String billStatsAppNum = configMap.get("appnum");
        try {
            AppInfo appInfo = AppMetadataCache.getAppInfo(billStatsAppNum);
            if (appInfo == null) {
                return null;
            }
            String billStatsAppId = appInfo.getId();
            return new CardEntityInfo(billStatsAppId, billStatsMenuId, billStatsFormNum);
        } catch (Exception e) {
            logger.info("getBillStatsCardEntityInfo", e);
            return null;
        }
    }
}
