// Stand-in for the host platform: a permission file handed to the permission upgrade.
package kd.bos.permission.model.perm.req.upgrade;

public class PermUpgradePreProcessFile {
    private String fileName;
    private String content;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
