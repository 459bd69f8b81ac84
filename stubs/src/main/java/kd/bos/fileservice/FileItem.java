// Stand-in for the platform's file item (kd.bos.fileservice): a file's name, its path in the file service and its
// content.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {
    private String fileName;
    private String path;
    private InputStream inputStream;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    public String getFileName() {
        return fileName;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
