/*
 * After new form data is created, logs the default parameter values for cosmic_sys_dbUser and
 * THIRD_APP_TYPE. It changes no form data.
 */
package kd.bos.portal.demo;

import java.util.EventObject;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.user.DefaultParameterService;

public class LoginExtPluginDemo extends AbstractFormPlugin
{
    private static final Log logger = LogFactory.getLog(LoginExtPluginDemo.class);
    
    @Override
    public void afterCreateNewData(EventObject e)
    {
        // The values are concatenated unchecked, so a null value logs as "null".
        logger.info("cosmic_sys_dbUser " + DefaultParameterService.getDefaultValueByKey("cosmic_sys_dbUser"));
        logger.info("THIRD_APP_TYPE " + DefaultParameterService.getDefaultValueByKey("THIRD_APP_TYPE"));
    }
}
