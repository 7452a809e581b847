/*
 * Card permission extension: receives card parameters and returns the cards to process with their
 * kept objects.
 */
package kd.bos.portal.service;

import java.util.List;

import kd.bos.portal.service.dto.CardParams;
import kd.bos.portal.service.dto.CardResult;

/**
 * 首页方案卡片权限扩展：按业务对象权限过滤卡片，返回需要处理的卡片及其保留的业务对象
 */
public interface IPortalSchemeExtService {

    List<CardResult> filterPortalSchemeCard(List<CardParams> cardParams);
}
