// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

/**
 * A file service that keeps its files in memory by path. Its preview converts nothing (no renderer
 * is part of the stand-in): it hands back the stored bytes with the status a preview of that kind of
 * file reports.
 */
public class FileService {

    private final Map<String, byte[]> files = new HashMap<>();

    /** The content of the file at the path, given plain or URL-encoded, or null when there is none. */
    public InputStream getInputStream(String path) {
        byte[] content = files.containsKey(path) ? files.get(path) : files.get(URLDecoder.decode(path, StandardCharsets.UTF_8));
        return content == null ? null : new ByteArrayInputStream(content);
    }

    /** Stores the item's content and returns the path it is stored at. */
    public String upload(FileItem item) {
        String target = item.path;
        int dot = target.lastIndexOf('.') > target.lastIndexOf('/') ? target.lastIndexOf('.') : target.length();
        for (int n = 1; item.createNewFileWhenExists && files.containsKey(target); n++) {
            target = item.path.substring(0, dot) + "(" + n + ")" + item.path.substring(dot);
        }
        try {
            files.put(target, item.inputStream.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target;
    }

    /**
     * The preview of the file at the path: status ERROR when there is no file, else the stored bytes
     * as the result with NOT_NEED_CHANGE for a PDF, XLSX_SUCCESS for a spreadsheet and PDF_SUCCESS
     * for anything else (a document a preview turns into a PDF).
     */
    public Map<String, Object> preview(String fileName, String path, String userAgent) {
        Map<String, Object> preview = new HashMap<>();
        InputStream content = getInputStream(path);
        if (content == null) {
            preview.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
            return preview;
        }
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        PreviewParams status = "pdf".equals(ext) ? PreviewParams.NOT_NEED_CHANGE
                : "xls".equals(ext) || "xlsx".equals(ext) ? PreviewParams.XLSX_SUCCESS : PreviewParams.PDF_SUCCESS;
        preview.put(PreviewParams.STATUS.getEnumName(), status.getEnumName());
        preview.put(PreviewParams.RESULT.getEnumName(), content);
        return preview;
    }
}
