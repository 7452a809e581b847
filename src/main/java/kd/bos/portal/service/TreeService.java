package kd.bos.portal.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.TreeNodeClickListener;

/**
 * 云应用树服务
 */
public interface TreeService {

    /**
     * 由应用数组构建“云 - 应用”两级树。数组的每个元素是一个云分组：第一个为云（iscloud 为 true），其后为该云下的应用。
     *
     * @return 根节点，其子节点为各个云
     */
    TreeNode buildTree(JSONArray cloudAndApps);

    /**
     * 选中当前使用的应用节点并触发节点点击，没有当前应用（或不在树中）时选中树的第一个节点
     */
    void clickCurrentAppNode(IFormView view, String treeKey, TreeNode rootNode, TreeNodeClickListener listener);
}
