// Stand-in for the platform's file service factory (kd.bos.fileservice): the attachment file service keeps files in
// memory by path for the process (Host.reset empties it).
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final FileService ATTACHMENTS = new FileService() {
        public String upload(FileItem item) {
            try (InputStream in = item.getInputStream()) {
                FILES.put(item.getPath(), ByteStreams.toByteArray(in));
                return item.getPath();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        public InputStream getInputStream(String path) {
            byte[] data = FILES.get(path);
            if (data == null) {
                throw new IllegalArgumentException("no file at " + path);
            }
            return new ByteArrayInputStream(data);
        }
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    public static void clear() {
        FILES.clear();
    }
}
