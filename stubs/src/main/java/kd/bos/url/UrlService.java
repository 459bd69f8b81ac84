// Stand-in for the platform's url service (kd.bos.url): the stand-in's attachment urls are the file-service paths
// themselves, so a full url reads back through the attachment file service.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return path;
    }
}
