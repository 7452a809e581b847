/*
 * Handles the new portal's page-help events sent by the client. knowledgeSearch first stores the
 * client's page id in the page cache. getCurrentView and getBillFormId then resolve the searched
 * page from that id, and fall back to the app home itself when the id is blank or the page is
 * gone. Search results reach the client as a showHotQuestion action carrying the data and a link.
 */
package kd.bos.portal.pluginnew.newmainpage;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.portal.pluginnew.common.BizAppHomeAbstract;

import org.apache.commons.lang3.StringUtils;

/**
 * 新门户应用首页的页面帮助：按当前页面检索知识、打开自定义帮助、展示并响应扩展的帮助菜单。
 * <p>
 * 前端事件：knowledgeSearch（参数为当前页面的 pageId，空则为应用首页本身）、customHelpClick（自定义帮助编码）、
 * getPageHelpCustomMenu（帮助菜单控件标识）、pageHelpCustomMenuClick（扩展菜单的键）。
 * </p>
 */
public class BizAppHomeNewPlugin extends BizAppHomeAbstract {

    /**
     * Page cache key holding the id of the page that help was last requested for.
     */
    private static final String CURRENT_PAGEID = "knowledge_current_pageid";

    @Override
    public void customEvent(CustomEventArgs e) {
        String eventArgs = e.getEventArgs();
        switch (e.getEventName()) {
            case "knowledgeSearch":
                // Stored before the search, so later reads of getCurrentView in this request see
                // this page.
                getPageCache().put(CURRENT_PAGEID, eventArgs);
                knowledgeSearch();
                break;
            case "customHelpClick":
                doCustomHelpClick(eventArgs);
                break;
            case "getPageHelpCustomMenu":
                getPageHelpCustomMenu(eventArgs);
                break;
            case "pageHelpCustomMenuClick":
                pageHelpCustomMenuClick(eventArgs);
                break;
            // Unknown event names are ignored.
            default:
                break;
        }
    }

    /**
     * 把检索结果和图谱（专题）链接交给前端展示
     */
    @Override
    protected void showHotQuestion(Object data, String messageUrl) {
        Map<String, Object> hotQuestion = new HashMap<>(2);
        hotQuestion.put("data", data);
        hotQuestion.put("messageUrl", messageUrl);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        // Queued as a client action rather than written into the form.
        proxy.addAction("showHotQuestion", hotQuestion);
    }

    /**
     * 当前页面的表单
     */
    @Override
    protected String getBillFormId() {
        IFormView currentView = getCurrentView();
        return currentView == null ? null : currentView.getFormShowParameter().getFormId();
    }

    /**
     * 前端告知的当前页面；没有或已关闭时为应用首页本身
     */
    @Override
    protected IFormView getCurrentView() {
        String pageId = getPageCache().get(CURRENT_PAGEID);
        if (StringUtils.isBlank(pageId)) {
            return getView();
        }
        // Null when the page has been closed; the app home is used then.
        IFormView currentView = getView().getView(pageId);
        return currentView == null ? getView() : currentView;
    }
}
