// Stand-in for the host platform: a print template's plug-in; the print service fires its events.
package kd.bos.print.core.plugin;

import kd.bos.print.core.plugin.event.BeforeExportEvent;

public abstract class AbstractPrintPlugin {
    public void beforeExport(BeforeExportEvent evt) {
    }
}
