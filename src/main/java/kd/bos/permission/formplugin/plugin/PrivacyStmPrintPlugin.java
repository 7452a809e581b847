/*
 * Appends the current date, formatted as yyyyMMdd, to the file template name before a print
 * export, so a template named stmt is exported as stmt followed by eight date digits.
 */
package kd.bos.permission.formplugin.plugin;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.print.core.plugin.AbstractPrintPlugin;
import kd.bos.print.core.plugin.event.BeforeExportEvent;

public class PrivacyStmPrintPlugin extends AbstractPrintPlugin{
	
	
	@Override
	public void beforeExport(BeforeExportEvent evt) {
		super.beforeExport(evt);
		String fileTplName = evt.getFileTplName();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		//格式化日期
		Date date = new Date();
		String formattedDate = formatter.format(date);
		evt.setFileTplName(fileTplName + formattedDate);
	}

}
