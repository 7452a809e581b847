/*
 * Turns grouped cloud-and-app JSON into a two-level tree of clouds and their apps, then selects
 * the user's current app in a tree control. buildTree expects each group to be an array in which
 * app entries follow their cloud entry. clickCurrentAppNode reads the current app id from the
 * cache, focuses that app or else the first cloud, and calls the supplied listener as if the user
 * had clicked the node.
 */
package kd.bos.portal.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.service.TreeService;
import kd.bos.portal.util.CacheUtil;
import kd.bos.util.StringUtils;

/**
 * 云应用树服务
 */
public class TreeServiceImpl implements TreeService {

    @Override
    public TreeNode buildTree(JSONArray cloudAndApps) {
        List<TreeNode> cloudNodes = new ArrayList<>();
        for (Object group : cloudAndApps) {
            TreeNode cloudNode = null;
            List<TreeNode> appNodes = new ArrayList<>();
            // Each outer element is cast to JSONArray, so every group must itself be an array.
            for (Object item : (JSONArray) group) {
                if (!(item instanceof JSONObject)) {
                    continue;
                }
                JSONObject cloudOrApp = (JSONObject) item;
                // Apps seen before any cloud in a group are dropped, and a later cloud replaces
                // the earlier one: [app1, cloudA, app2, cloudB, app3] yields cloudB with children
                // app2 and app3, app2 still carrying cloudA's id as its parent.
                if (isCloud(cloudOrApp)) {
                    cloudNode = new TreeNode("", cloudOrApp.getString("id"), getName(cloudOrApp));
                } else if (cloudNode != null) {
                    appNodes.add(new TreeNode(cloudNode.getId(), cloudOrApp.getString("id"), getName(cloudOrApp)));
                }
            }
            // 没有应用的云不显示
            if (cloudNode != null && !appNodes.isEmpty()) {
                cloudNode.addChildren(appNodes);
                cloudNodes.add(cloudNode);
            }
        }
        TreeNode rootNode = new TreeNode();
        rootNode.addChildren(cloudNodes);
        return rootNode;
    }

    @Override
    public void clickCurrentAppNode(IFormView view, String treeKey, TreeNode rootNode, TreeNodeClickListener listener) {
        List<TreeNode> topNodes = rootNode.getChildren();
        if (topNodes == null || topNodes.isEmpty()) {
            return;
        }
        TreeNode node = null;
        // A blank cached app id skips the search, so the first cloud is focused.
        String currentAppId = CacheUtil.getMyCurrentAppCache();
        if (StringUtils.isNotBlank(currentAppId)) {
            for (TreeNode cloudNode : topNodes) {
                if (cloudNode.getChildren() == null) {
                    continue;
                }
                for (TreeNode appNode : cloudNode.getChildren()) {
                    // There is no break, so if the same app id sits under two clouds the last
                    // match wins.
                    if (currentAppId.equals(appNode.getId())) {
                        node = appNode;
                    }
                }
            }
        }
        TreeView tree = view.getControl(treeKey);
        if (node == null) {
            // The fallback focuses the first cloud without expanding anything; for trees built by
            // buildTree its parent id is the empty string passed in the click event.
            node = topNodes.get(0);
        } else {
            tree.expand(node.getParentid());
        }
        tree.focusNode(node);
        listener.treeNodeClick(new TreeNodeEvent(tree, node.getParentid(), node.getId()));
    }

    private static boolean isCloud(JSONObject cloudOrApp) {
        Object isCloud = cloudOrApp.get("iscloud");
        // Entries whose iscloud text reads "true" in any case are clouds; anything else, including
        // a missing flag, counts as an app.
        return isCloud != null && Boolean.parseBoolean(isCloud.toString());
    }

    /**
     * 名称是语言到文本的映射，取当前语言，没有时取 GLang
     */
    private static String getName(JSONObject cloudOrApp) {
        Object name = cloudOrApp.get("name");
        if (!(name instanceof JSONObject)) {
            return name == null ? null : name.toString();
        }
        JSONObject langName = (JSONObject) name;
        // The key is the name of the current request's language enum; a name that is not an object
        // is returned as its string form.
        String text = langName.getString(RequestContext.get().getLang().name());
        return text != null ? text : langName.getString("GLang");
    }
}
