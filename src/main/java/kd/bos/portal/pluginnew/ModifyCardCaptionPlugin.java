/*
 * Runs a dialog that edits a card's multilingual title. On load it rebuilds the title from the
 * "groupname" custom parameter. On OK it requires text in at least one language and rejects the
 * title if the string form of all its entries contains any of five markup-sensitive characters.
 * Otherwise it returns that string to the parent view and closes. Cancel closes without returning
 * data.
 */
package kd.bos.portal.pluginnew;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;

/**
 * 修改卡片名称插件
 *
 */
public class ModifyCardCaptionPlugin extends AbstractFormPlugin {

    /**
     * These are tested against the whole entry-set string, so a forbidden character in any
     * language's text, or in a key, rejects the title.
     */
    private static final String[] fbsArr = { "\"", "'", "&", "<", ">" };

    @Override
    public void initialize() {
        super.initialize();
        // 加载页面时注册按钮单击事件
        this.addClickListeners(new String[] { "btnok", "btncancel" });
    }

    // 页面加载时，给卡片名称赋值
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取页面传入的卡片名称
        String lsCardTitle = (String) this.getView().getFormShowParameter().getCustomParam("groupname");

        // 卡片名称是多语言的，需要从键值对字符串还原为多语言文本
        LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(lsCardTitle);
        // 给卡片名称赋值。
        this.getModel().setValue("groupname", ls);
    }

    // 当点击页面button 时触发
    @Override
    public void click(EventObject evt) {
        // 获取被注册的事件的控件标识
        String key = ((Control) evt.getSource()).getKey().toLowerCase();
        // 根据不同的控件标识进行处理
        if ("btnok".equals(key)) {
            // Clicks from any control other than the two registered buttons fall through and do
            // nothing.
            confirm();
        } else if ("btncancel".equals(key)) {
            cancel();
        }
    }

    // 点击确定按钮，校验并返回卡片名称
    private void confirm() {
        // The title is checked language by language; this string is returned to the parent page.
        OrmLocaleValue groupName = (OrmLocaleValue) this.getModel().getValue("groupname");
        // Built before the checks because the special-character test and the parent page both use
        // this same string.
        String cardTitleLocaleStr = groupName.entrySet().toString();

        if (isEmptyTitle(groupName)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("卡片标题不能为空。",
                            "ModifyCardCaptionPlugin_0", "bos-portal-plugin"));
            return;
        }

        if (isContainSpecialChar(cardTitleLocaleStr)) {
            this.getView()
                    .showErrorNotification(ResManager.loadKDString("卡片标题不能包含特殊字符。",
                            "ModifyCardCaptionPlugin_1", "bos-portal-plugin"));
            return;
        }
        // 将卡片名称的键值对返回到父页面
        this.getView().returnDataToParent(cardTitleLocaleStr);
        // 关闭当前页面
        this.getView().close();
    }

    // 点击取消按钮则不保存直接关闭当前页面.
    private void cancel() {
        // 不做任何处理，直接关闭页面即可
        this.getView().close();
    }

    // 所有语言的卡片名称都为空时返回 true
    private boolean isEmptyTitle(OrmLocaleValue titleValue) {
        // Returns false at the first non-null, non-empty value, so one filled language is enough;
        // a map with no entries counts as empty.
        for (Object entry : titleValue.entrySet()) {
            Object value = ((Map.Entry<?, ?>) entry).getValue();
            if (value != null && !StringUtils.isEmpty(value.toString()))
                return false;
        }
        return true;
    }

    private boolean isContainSpecialChar(String cardTitleLocaleStr) {
        for (String key : fbsArr) {
            if (cardTitleLocaleStr.contains(key))
                return true;
        }
        return false;
    }

}
