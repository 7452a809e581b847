/*
 * Form plugin for editing one third-party user mapping. It listens for base-data selections on the
 * user and imtype fields. Picking a user copies its id into userid, and emptying the field clears
 * userid. Picking an imtype whose number is "WXQYH" shows encryopenid, and any other imtype hides
 * it. On save it requires openid, or for "WXQYH" either openid or encryopenid, and otherwise
 * cancels the save with a KDBizException.
 */
package kd.bos.login.plugin;

import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

import org.apache.commons.lang3.StringUtils;

public class ThirdUserMappingPlugin extends AbstractFormPlugin implements AfterF7SelectListener {

    private static final String USER = "user";
    private static final String IMTYPE = "imtype";
    private static final String CONFIRM = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit edit = this.getView().getControl(USER);
        edit.addAfterF7SelectListener(this);
        BasedataEdit imtype = this.getView().getControl(IMTYPE);
        imtype.addAfterF7SelectListener(this);

        // The click handler below only delegates to the base class, so this class adds no handling
        // of its own for confirm.
        addClickListeners(CONFIRM);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {

        BasedataEdit basedataEdit = (BasedataEdit) evt.getSource();
        String key = basedataEdit.getKey();
        // The key of the control that fired decides which dependent field is updated; any other
        // control is ignored.
        switch (key) {
            case USER:
                copyUserIdToUserIdField();
                break;
            case IMTYPE:
                DynamicObject imtype = (DynamicObject) getModel().getValue(IMTYPE);
                String number = (String) imtype.get("number");
                if ("WXQYH".equals(number)) {
                    getView().setVisible(true, "encryopenid");
                } else {
                    getView().setVisible(false, "encryopenid");
                }
                break;
            default:
                break;
        }
    }

    /**
     * user字段变化时，将其id值复制到userid字段
     */
    private void copyUserIdToUserIdField() {
        DynamicObject user = (DynamicObject) getModel().getValue("user");
        // A null user means the field was emptied, so userid is cleared to stay in step with it.
        if (userIsDeleted(user)) {
            getModel().setValue("userid", null);
            return;
        }
        Object userId = user.get("id");
        getModel().setValue("userid", userId);
    }

    private boolean userIsDeleted(DynamicObject user) {
        return Objects.isNull(user);
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate formOperate = (FormOperate) args.getSource();
        if ("save".equals(formOperate.getOperateKey())) {
            DynamicObject imtype = (DynamicObject) getModel().getValue(IMTYPE);
            // A missing imtype gives a null number and therefore falls to the branch that requires
            // openid.
            String number = imtype == null ? null : (String) imtype.get("number");
            if ("WXQYH".equals(number)) {
                //openid/encryopenid二者需要存在其一
                String openId = (String) getModel().getValue("openid");
                String encryopenid = (String) getModel().getValue("encryopenid");
                if (StringUtils.isBlank(openId) && StringUtils.isBlank(encryopenid)) {
                    // The operation is marked cancelled before throwing, and the message is loaded
                    // by resource key from the bos-portal-plugin project so it can be localized.
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("“第三方用户ID”或“第三方密文用户ID”至少一个不能为空。", "ThirdUserMappingPlugin_0", "bos-portal-plugin"));
                }
            } else {
                String openId = (String) getModel().getValue("openid");
                if (StringUtils.isBlank(openId)) {
                    args.setCancel(true);
                    throw new KDBizException(ResManager.loadKDString("“第三方用户ID”不能为空。", "ThirdUserMappingPlugin_1", "bos-portal-plugin"));
                }
            }
        }

    }
}
