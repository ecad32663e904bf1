// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice.extension;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** An extension of the file service. */
public class FileServiceExt {

    /**
     * The storage path of a file URL: the decoded "path" parameter of a download URL
     * ("...download.do?path=<encoded path>&..."); a URL without one is taken as a path already.
     */
    public String getRealPath(String url) {
        int at = url.indexOf("path=");
        if (at < 0) {
            return url;
        }
        String path = url.substring(at + "path=".length());
        int end = path.indexOf('&');
        return URLDecoder.decode(end < 0 ? path : path.substring(0, end), StandardCharsets.UTF_8);
    }
}
