// Stand-in for the host platform: fired before a print file is exported; the plug-in may rename the file.
package kd.bos.print.core.plugin.event;

public class BeforeExportEvent {
    private String fileTplName;

    public BeforeExportEvent(String fileTplName) {
        this.fileTplName = fileTplName;
    }

    public String getFileTplName() {
        return fileTplName;
    }

    public void setFileTplName(String fileTplName) {
        this.fileTplName = fileTplName;
    }
}
