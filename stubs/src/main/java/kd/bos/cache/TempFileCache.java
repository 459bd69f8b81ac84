// Stand-in for the platform's temp-file cache (kd.bos.cache): files kept in memory under a download url (which ends
// with the file name) and readable back by that url.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.common.io.ByteStreams;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();

    public static void clearAll() {
        FILES.clear();
    }

    /** Keeps the stream's bytes; the timeout (seconds) is not enforced. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        try {
            String url = "tempfile/download.do?id=" + UUID.randomUUID() + "/" + name;
            FILES.put(url, ByteStreams.toByteArray(in));
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Keeps the bytes; the int (a timeout in seconds) is not enforced. */
    public String saveAsUrl(String name, byte[] data, int timeout) {
        return saveAsUrl(name, new ByteArrayInputStream(data), timeout);
    }

    public void remove(String url) {
        FILES.remove(url);
    }

    public InputStream getInputStream(String url) {
        byte[] data = FILES.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
