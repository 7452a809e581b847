/*
 * Serializable carrier of one card's id, its type and the list of business objects it depends on.
 * The id and type are fixed at construction, while the list can be swapped through the setter so a
 * filter can narrow it.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;
import java.util.List;

/**
 * 交给方案权限扩展过滤的卡片：卡片id、卡片类型及其依赖的业务对象
 */
public class CardParams implements Serializable {

    private static final long serialVersionUID = 1L;

    private String cardId;

    private String cardType;

    private List<CardEntityInfo> cardEntityInfos;

    public CardParams(String cardId, String cardType, List<CardEntityInfo> cardEntityInfos) {
        this.cardId = cardId;
        this.cardType = cardType;
        this.cardEntityInfos = cardEntityInfos;
    }

    public String getCardId() {
        return cardId;
    }

    public String getCardType() {
        return cardType;
    }

    public List<CardEntityInfo> getCardEntityInfos() {
        return cardEntityInfos;
    }

    /**
     * Stores the list reference as passed, so later changes made through that list are visible
     * here.
     */
    public void setCardEntityInfos(List<CardEntityInfo> cardEntityInfos) {
        this.cardEntityInfos = cardEntityInfos;
    }
}
