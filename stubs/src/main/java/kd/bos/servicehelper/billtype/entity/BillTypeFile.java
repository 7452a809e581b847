// Stand-in for the host platform: the exported script of bill types: a file name and its lines.
package kd.bos.servicehelper.billtype.entity;

import java.util.List;

public class BillTypeFile {
    private final String fileName;
    private final List<String> fileContent;

    public BillTypeFile(String fileName, List<String> fileContent) {
        this.fileName = fileName;
        this.fileContent = fileContent;
    }

    public String getFileName() {
        return fileName;
    }

    public List<String> getFileContent() {
        return fileContent;
    }
}
