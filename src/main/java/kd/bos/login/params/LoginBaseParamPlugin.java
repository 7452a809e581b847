/*
 * Sets up the login base parameter form: which layout to show for directory (LDAP) sign-in, which
 * fields to hide in a global deployment, and whether to hide the AI panel in an OEM environment.
 * afterCreateNewData runs the three checks once when the form opens. The LDAP check reads the
 * enable flag from the model and the identity check type from the account's common parameters.
 * propertyChanged reapplies the same layouts when either value is edited, and re-encodes an admin
 * password typed in plain form before it is kept in the model.
 */
package kd.bos.login.params;

import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.user.ConfigureationService;
import kd.bos.login.util.GlobalDeployUtils;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

public class LoginBaseParamPlugin extends AbstractFormPlugin { 
	
	@Override
	public void afterCreateNewData(EventObject e) {   	   	      
        this.ldapConfig();
        
        this.globalDeployConfig();

        this.oemConfig();
	}
	
	private void globalDeployConfig() {
		// The tenant id comes from the current request context. When the tenant is a global
		// deployment, the SMS login switch, the message timeout and their labels are hidden.
		boolean isGlobalDeploy = GlobalDeployUtils.isGlobalDeploy(RequestContext.get().getTenantId());
		if(isGlobalDeploy) {
			this.getView().setVisible(false, "open_sms_login", "labelap1", "msg_timeout", "labelap3");
		}
	}
	
	private void oemConfig() {
		boolean isOemEnv = DevVerifyServiceHelper.isOEMEnv();
		if(isOemEnv) {
			//AI助手
			this.getView().setVisible(false, "ai_insight_panel");
		}
	}
	
	/**
	 * ldap相关配置，比如显示隐藏页卡
	 */
	private void ldapConfig() {
		Object isenablead = this.getModel().getValue("isenablead");
		// The check type is taken from the account's stored common parameters rather than the
		// model, so the layout on open follows what was last configured.
		Account currentCenter = AccountUtils.getCorrectAccount(RequestContext.get().getAccountId(),RequestContext.get().getTenantId());
	    Map<String,Object> parameters = ConfigureationService.getCommonParameters(currentCenter);
	    Object type = parameters.get("identitychecktype");
	    isEnableLdapChanged(isenablead,type);
	}
	
	private void showNewLdap(boolean enableLdap) {
		this.getView().setVisible(enableLdap, "flexpanelap4");
		// Shows the fields used by the newer check type (user mapping, user DN, admin DN and
		// password) and forces identitychecktype to "0" to match them.
		this.getView().setVisible(true, "identitychecktype","ldapurl","labelap4","ladpusermapping","labelap6", "userfdn","labelap7", "admindn", "labelap8", "adminpassword", "labelap9", "check_user_type");
		this.getModel().setValue("identitychecktype", "0");
		
		this.getView().setVisible(false, "domain","labelap5","ldap_search_prefix", "flexpanelap5", "ldap_search_dn", "flexpanelap6");
	}
	
	private void showOldLdap(boolean enableLdap) {
		this.getView().setVisible(enableLdap, "flexpanelap4");
		this.getView().setVisible(true, "identitychecktype","ldapurl","labelap4", "domain", "labelap5", "ldap_search_prefix", "flexpanelap5", "ldap_search_dn", "flexpanelap6", "check_user_type");
		// Mirrors showNewLdap: it shows domain and search prefix/DN fields, hides the
		// admin-binding fields and sets the type to "1".
		this.getModel().setValue("identitychecktype", "1");
		this.getView().setVisible(false, "ladpusermapping","labelap6", "userfdn","labelap7", "admindn", "labelap8", "adminpassword", "labelap9");
	}

	/**
	 * ldap 是否启用切换时
	 */
	private boolean isEnableLdapChanged(Object isenablead, Object type) {
		// Only a Boolean flag changes the layout; any other value leaves the view untouched and
		// returns false. With a true flag and null type, the old layout is shown. A type of "1"
		// shows the old layout whatever the flag. Anything else shows the new layout, for example
		// false with null gives the new layout with flexpanelap4 hidden.
		boolean ldap = false;	
		if(isenablead instanceof Boolean) {
			ldap = (Boolean)isenablead;		
			if(ldap && null == type) {
				showOldLdap(ldap);
			}else if(null != type && type.equals("1")) {
				showOldLdap(ldap);
			}else {
				showNewLdap(ldap);
			}
		}
		return ldap;
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();		
		//配置页面隐藏显示
		if(name.equals("isenablead")) {
			// The handler reads only the first entry of the change set, so it assumes one row
			// changed.
			Object newValue = e.getChangeSet()[0].getNewValue();
			
			Object type = this.getModel().getValue("identitychecktype");			
			isEnableLdapChanged(newValue,type);
		
		}
		
		// ldap认证方式切换
		if(name.equals("identitychecktype")) {		
		    Object newValue = e.getChangeSet()[0].getNewValue();		   
		    // A null model value becomes the string "null", which parses as false and hides
		    // flexpanelap4.
		    boolean isEnablead = Boolean.parseBoolean(String.valueOf((Object) this.getModel().getValue("isenablead")));
		    if("1".equals(newValue)) {			    	
		    	showOldLdap(isEnablead);		    	
		    }else {
		    	showNewLdap(isEnablead);		    	
		    }	
		}
		
		if("adminpassword".equals(name)) {
			Object getNewValue = e.getChangeSet()[0].getNewValue();
			String value = String.valueOf(getNewValue);
			// Empty values and values already seen as encrypted pass through unchanged. The
			// setValue below raises this event again, and that second pass ends here only when the
			// stored value is recognised as encrypted.
			if(ObjectUtils.isEmpty(getNewValue) || Encrypters.isEncrypted(value)) {
				return;
			}
			String decode = Encrypters.encode(Encrypters.decode(value));
			getModel().setValue("adminpassword", decode);
		}
	}

	
}
