// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.web.actions.utils;

import java.util.ArrayDeque;
import java.util.Deque;

/** File paths as the file service stores them. */
public class FilePathUtil {

    /**
     * The storage path a download path names in a file area ("attach", ...; the stand-in keeps one
     * store for all areas): the query parameters that follow it ("&name=value...") are cut off,
     * separators become '/', "." and ".." segments are resolved within the area, and the path
     * starts with '/'.
     */
    public static String dealPath(String path, String area) {
        String plain = path.replaceFirst("&\\w+=.*$", "").replace('\\', '/');
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : plain.split("/")) {
            if ("..".equals(segment)) {
                segments.pollLast();
            } else if (!segment.isEmpty() && !".".equals(segment)) {
                segments.addLast(segment);
            }
        }
        return "/" + String.join("/", segments);
    }
}
