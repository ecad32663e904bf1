// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.exception.KDBizException;

/** Temporary files kept in memory, each served under a relative URL until its timeout. */
public class TempFileCache {

    private final Map<String, TempFile> files = new HashMap<>();

    /** Keeps the content for timeout seconds and returns the relative URL it is served under. */
    public String saveAsUrl(String name, InputStream in, int timeout) {
        if (in == null) {
            throw new KDBizException("No content to save as a temporary file: " + name);
        }
        String id = UUID.randomUUID().toString();
        try {
            files.put(id, new TempFile(name, in.readAllBytes(), System.currentTimeMillis() + timeout * 1000L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id;
    }

    private record TempFile(String name, byte[] content, long expiresAt) {
    }
}
