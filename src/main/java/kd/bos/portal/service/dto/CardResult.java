/*
 * Serializable outcome of a card filter: a flag telling whether the card was handled, which can
 * still be changed, and the card parameters kept after filtering, fixed at construction.
 */
package kd.bos.portal.service.dto;

import java.io.Serializable;

/**
 * 方案权限扩展的过滤结果：是否处理过该卡片，以及过滤后保留的卡片参数
 */
public class CardResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean needHandle;

    private CardParams cardParams;

    public CardResult(boolean needHandle, CardParams cardParams) {
        this.needHandle = needHandle;
        this.cardParams = cardParams;
    }

    public boolean isNeedHandle() {
        return needHandle;
    }

    public void setNeedHandle(boolean needHandle) {
        this.needHandle = needHandle;
    }

    public CardParams getCardParams() {
        return cardParams;
    }
}
