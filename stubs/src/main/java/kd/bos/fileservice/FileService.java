// Stand-in for the platform's file service (kd.bos.fileservice): files kept by path.
package kd.bos.fileservice;

import java.io.InputStream;

public interface FileService {

    /** Stores the file under its path and returns that path (the file's url). */
    String upload(FileItem item);

    InputStream getInputStream(String path);
}
