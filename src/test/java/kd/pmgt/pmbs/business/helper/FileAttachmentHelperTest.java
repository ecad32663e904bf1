/*
 * Exercises FileAttachmentHelper against the in-memory DataStore and the attachment file service.
 * The tests cover copying attachment rows between bills, turning file records and download URLs
 * into maps and storage paths, registering an upload in a panel, previewing Word files and
 * uploading. The attachments helper reloads bos_attachment rows by FBillType and FInterID, so each
 * check reads what was persisted rather than the objects the test built. The store is cleared
 * before each test and the request user is reset to "0" after each one, because one test changes
 * it.
 */
package kd.pmgt.pmbs.business.helper;

import static kd.pmgt.pmbs.business.Seed.make;
import static kd.pmgt.pmbs.business.Seed.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class FileAttachmentHelperTest {

    /**
     * Download URL prefix; tests append a storage path after it, and the helper has to strip the
     * prefix back off.
     */
    private static final String URL = "http://localhost:8080/ierp/attachment/download.do?path=";

    @BeforeEach
    void clear() {
        DataStore.clear();
    }

    @AfterEach
    void resetUser() {
        // Undoes the user id 77 set in
        // aFileRegisteredInAPanelIsSavedWithANumberExtensionAndCreator, so later tests run under
        // the same context.
        RequestContext.get().setUserId("0");
    }

    /**
     * Loads the attachment rows stored for one bill, matching on both its form id and its primary
     * key.
     */
    private static DynamicObject[] attachments(String formId, Object billId) {
        return BusinessDataServiceHelper.load("bos_attachment", "",
                new QFilter[]{new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", billId)});
    }

    /**
     * Wraps the text as UTF-8 bytes and returns the path that uploadFile reports.
     */
    private static String upload(String text, String name, String path) {
        return FileAttachmentHelper.uploadFile(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), name, path);
    }

    private static String read(String path) throws IOException {
        return new String(FileServiceFactory.getAttachmentFileService().getInputStream(path).readAllBytes(), StandardCharsets.UTF_8);
    }

    @Test
    void copyingAnAttachmentInsertsARowAndCopyingItAgainUpdatesThatRow() {
        // The source has a name with two dots, a path with a leading slash and a space, and a
        // create time of 5000 ms; the copy is checked on each of these.
        DynamicObject source = save("bos_attachment", "FBillType", "pmct_contract", "FInterID", 100L,
                "fattachmentpanel", "attachmentpanel", "FNUMBER", "rc-1", "FAttachmentName", "report.v2.pdf",
                "FATTACHMENTSIZE", 2048, "FFileId", "/pm/2024/report v2.pdf", "fcreatetime", new Timestamp(5000L));

        FileAttachmentHelper.copyFileFromAToB("pmct_contract", 100L, "attachmentpanel", "pmct_settle", 200L, "attachmentpanel");
        DynamicObject[] copies = attachments("pmct_settle", 200L);
        assertEquals(1, copies.length);
        // The extension is taken after the last dot of "report.v2.pdf", giving "pdf" rather than
        // "v2.pdf".
        assertEquals("pdf", copies[0].getString("FExtName"));
        // On the copy the leading slash of the path is dropped and the space is kept.
        assertEquals("pm/2024/report v2.pdf", copies[0].getString("FFileId"));
        assertEquals(5000L, copies[0].getDate("fcreatetime").getTime());

        // The source is renamed and moved, then copied again; the asserts expect the same target
        // row, with the same primary key, to be updated rather than a second row added.
        source.set("FAttachmentName", "report.v3.docx");
        source.set("FFileId", "/pm/2024/report v3.docx");
        SaveServiceHelper.save(new DynamicObject[]{source});
        FileAttachmentHelper.copyFileFromAToB("pmct_contract", 100L, "attachmentpanel", "pmct_settle", 200L, "attachmentpanel");
        DynamicObject[] again = attachments("pmct_settle", 200L);
        assertEquals(1, again.length);
        assertEquals(copies[0].getPkValue(), again[0].getPkValue());
        assertEquals("docx", again[0].getString("FExtName"));
        assertEquals("pm/2024/report v3.docx", again[0].getString("FFileId"));
    }

    @Test
    void copyingAgainInsertsTheNewAttachmentsBesideTheUpdatedOne() {
        // Each map has the keys the helper reads: uid, name, createdate in ms, and a url made of
        // the prefix plus a storage path.
        Map<String, Object> first = Map.of("uid", "rc-1", "name", "a.pdf", "createdate", 5000L, "url", URL + "/pm/a.pdf");
        Map<String, Object> second = Map.of("uid", "rc-2", "name", "b.pdf", "createdate", 5000L, "url", URL + "/pm/b.pdf");
        FileAttachmentHelper.copyFileToBillByPk("pmct_settle", 200L, "attachmentpanel", List.of(first));

        // The second call updates rc-1 and inserts rc-2, which leaves exactly two rows.
        FileAttachmentHelper.copyFileToBillByPk("pmct_settle", 200L, "attachmentpanel", List.of(first, second));
        assertEquals(List.of("rc-1", "rc-2"), Arrays.stream(attachments("pmct_settle", 200L)).map(a -> a.getString("FNUMBER")).sorted().toList());
    }

    @Test
    void copyingToAViewUploadsTheAttachmentsWithTheirStoragePaths() {
        save("bos_attachment", "FBillType", "pmct_contract", "FInterID", 100L, "fattachmentpanel", "attachmentpanel",
                "FNUMBER", "rc-1", "FAttachmentName", "C++ spec.pdf", "FFileId", "/pm/C++ spec.pdf", "fcreatetime", new Timestamp(5000L));

        // The overload with a trailing null argument copies into a differently named panel, and
        // here the stored path keeps its leading slash.
        FileAttachmentHelper.copyFileFromAToB("pmct_contract", 100L, "attachmentpanel", "pmct_settle", 200L, "settlepanel", null);
        DynamicObject[] copies = attachments("pmct_settle", 200L);
        assertEquals(1, copies.length);
        assertEquals("/pm/C++ spec.pdf", copies[0].getString("FFileId"));
        assertEquals("settlepanel", copies[0].getString("fattachmentpanel"));
    }

    @Test
    void aFileRecordBecomesAnAttachmentMapThatKeepsItsCreatorWhenCopied() {
        // A bd_file record whose name is a locale value and whose url carries an extra query
        // parameter after the path.
        DynamicObject file = make("bd_file", "name", new OrmLocaleValue("plan.docx"), "uid", "rc-9", "size", 10,
                "url", URL + "/pm/plan.docx&kdedcba=7", "type", "docx", "createtime", new Timestamp(5000L), "creator", 77L);

        // The map carries the plain name, the create time as epoch ms (5000) and the uid under
        // "fnumber".
        Map<String, Object> map = FileAttachmentHelper.fileDynamicObjectTransFormToMap(file, "200", "pmct_settle");
        assertEquals("plan.docx", map.get("name"));
        assertEquals(5000L, map.get("createdate"));
        assertEquals("rc-9", map.get("fnumber"));

        FileAttachmentHelper.copyFileToBillByPk("pmct_settle", 200L, "attachmentpanel", List.of(map));
        DynamicObject copy = attachments("pmct_settle", 200L)[0];
        // The creator 77 on the file record passes through the map into FCREATEMEN.
        assertEquals(77L, copy.get("FCREATEMEN"));
        // The prefix and the trailing "&kdedcba=7" are removed and the leading slash is dropped,
        // which leaves "pm/plan.docx".
        assertEquals("pm/plan.docx", copy.getString("FFileId"));
    }

    @Test
    void aNullNameGivesAnEmptyExtension() {
        // A mutable map with no "name" key; the helper must store "" as FExtName instead of
        // failing.
        Map<String, Object> attach = new HashMap<>(Map.of("uid", "rc-2", "createdate", 5000L, "url", URL + "/pm/x"));

        FileAttachmentHelper.copyFileToBillByPk("pmct_settle", 200L, "attachmentpanel", List.of(attach));
        assertEquals("", attachments("pmct_settle", 200L)[0].getString("FExtName"));
    }

    @Test
    void attachmentUrlsBecomeTemporaryDownloadUrls() {
        // The name and path contain non-ASCII characters and a space, so building the URL has to
        // cope with both.
        upload("doc bytes", "设计 说明.docx", "/pm/f3/设计 说明.docx");
        save("bos_attachment", "FBillType", "pmct_contract", "FInterID", 100L, "fattachmentpanel", "attachmentpanel",
                "FAttachmentName", "设计 说明.docx", "FFileId", "/pm/f3/设计 说明.docx");
        List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pmct_contract", 100L, "attachmentpanel");

        FileAttachmentHelper.setAttachmentUrl(attachments);
        // Only the shape is checked: the url entry becomes a tempfile download URL with a
        // non-empty id.
        assertTrue(attachments.get(0).get("url").toString().matches("http://localhost:8080/ierp/tempfile/download\\.do\\?id=.+"));
    }

    @Test
    void aDownloadUrlGivesItsDecodedStoragePath() throws IOException {
        // The query value is URL-decoded (%2F to "/", %20 to a space) and the "&kdedcba=3" tail is
        // dropped.
        assertEquals("/pm/a b.pdf", FileAttachmentHelper.getPathFromDownloadUrl(URL + "%2Fpm%2Fa%20b.pdf&kdedcba=3"));
    }

    @Test
    void aFileRegisteredInAPanelIsSavedWithANumberExtensionAndCreator() {
        // The creator is read from the request context, so it is set here and restored in
        // resetUser.
        RequestContext.get().setUserId("77");

        DynamicObject file = FileAttachmentHelper.setFileInAttachmentPanel(200L, "pmct_settle", "plan.docx", "plan",
                URL + "/pm/plan.docx&kdedcba=7", 12, "attachmentpanel");
        DynamicObject stored = attachments("pmct_settle", 200L)[0];
        assertEquals(file.getPkValue(), stored.getPkValue());
        assertEquals("docx", stored.getString("FExtName"));
        assertEquals("77", stored.getString("FCREATEMEN"));
        // FNUMBER must be "rc-upload-", then digits, then a suffix from 1 to 99 with no leading
        // zero.
        assertTrue(stored.getString("FNUMBER").matches("rc-upload-\\d+-([1-9]|[1-9][0-9])"));
    }

    @Test
    void wordToPdfGivesThePreviewResultAndNullOnAPreviewError() throws IOException {
        upload("word bytes", "spec.docx", "/pm/f6/spec.docx");

        // The preview stream is expected to carry the uploaded bytes; for a path that was never
        // uploaded the helper returns null.
        assertEquals("word bytes", new String(FileAttachmentHelper.wordToPdf("/pm/f6/spec.docx", "spec.docx").readAllBytes(), StandardCharsets.UTF_8));
        assertNull(FileAttachmentHelper.wordToPdf("/pm/f6/none.docx", "none.docx"));
    }

    @Test
    void uploadingToAPathTakenOverwritesTheFile() throws IOException {
        // uploadFile returns the requested path both times, and reading it back shows the second
        // content replaced the first.
        assertEquals("/pm/f7/a.txt", upload("first", "a.txt", "/pm/f7/a.txt"));
        assertEquals("/pm/f7/a.txt", upload("second", "a.txt", "/pm/f7/a.txt"));
        assertEquals("second", read("/pm/f7/a.txt"));
    }
}
