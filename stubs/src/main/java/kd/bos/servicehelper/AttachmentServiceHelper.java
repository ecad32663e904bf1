// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The attachments of a bill's attachment panel: the "bos_attachment" records ("FBillType" the form,
 * "FInterID" the bill id, "fattachmentpanel" the panel key, "FNUMBER" the uid, "FAttachmentName",
 * "FATTACHMENTSIZE", "FFileId" the stored file's path, "FModifyTime", "fcreatetime", "fdescription").
 */
public class AttachmentServiceHelper {

    private static final String BOS_ATTACHMENT = "bos_attachment";

    /**
     * The panel's attachments as maps: uid, name, size, description, lastModified (a Timestamp),
     * createdate (epoch millis) and url, a download URL of the file's path
     * ("{client path}attachment/download.do?path=/{encoded path}&kdedcba={attachment id}").
     */
    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter[] filters = {new QFilter("FBillType", "=", formId), new QFilter("FInterID", "=", String.valueOf(pkId)),
                new QFilter("fattachmentpanel", "=", attachKey)};
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject row : BusinessDataServiceHelper.load(BOS_ATTACHMENT, "", filters)) {
            Map<String, Object> attachment = new HashMap<>();
            attachment.put("uid", row.getString("FNUMBER"));
            attachment.put("name", row.getString("FAttachmentName"));
            attachment.put("size", row.get("FATTACHMENTSIZE"));
            attachment.put("description", row.getString("fdescription"));
            Date modified = row.getDate("FModifyTime");
            attachment.put("lastModified", modified == null ? null : new Timestamp(modified.getTime()));
            Date created = row.getDate("fcreatetime");
            attachment.put("createdate", created == null ? null : created.getTime());
            String path = row.getString("FFileId");
            path = path.startsWith("/") ? path : "/" + path;
            String encoded = URLEncoder.encode(path, StandardCharsets.UTF_8).replace("%2F", "/").replace("+", "%20");
            attachment.put("url", RequestContext.get().getClientFullContextPath() + "attachment/download.do?path="
                    + encoded + "&kdedcba=" + row.getPkValue());
            attachments.add(attachment);
        }
        return attachments;
    }

    /**
     * Adds the attachments to the bill's panel as new "bos_attachment" records; each map's "url" is
     * the stored file's path, and the current user is their creator.
     */
    public static void upload(String formId, Object pkId, String attachKey, List<Map<String, Object>> attachments) {
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
            String name = (String) attachment.get("name");
            row.set("FNUMBER", attachment.get("uid"));
            row.set("FBillType", formId);
            row.set("FInterID", pkId);
            row.set("fattachmentpanel", attachKey);
            row.set("FAttachmentName", name);
            row.set("FaliasFileName", name);
            row.set("FExtName", name == null ? "" : name.substring(name.lastIndexOf('.') + 1));
            row.set("FATTACHMENTSIZE", attachment.get("size"));
            row.set("FFileId", attachment.get("url"));
            Date modified = (Date) attachment.get("lastModified");
            row.set("FModifyTime", modified == null ? new Date() : new Date(modified.getTime()));
            Long created = (Long) attachment.get("createdate");
            row.set("fcreatetime", created == null ? new Date() : new Date(created));
            row.set("FCREATEMEN", RequestContext.get().getUserId());
            row.set("fdescription", attachment.get("description"));
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }
}
