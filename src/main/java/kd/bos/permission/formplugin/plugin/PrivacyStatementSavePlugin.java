/*
 * Adds PrivacyStatementSaveValidate to the operation this plugin is bound to, so its checks run on
 * each entity.
 */
package kd.bos.permission.formplugin.plugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class PrivacyStatementSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PrivacyStatementSaveValidate());
    }

}
