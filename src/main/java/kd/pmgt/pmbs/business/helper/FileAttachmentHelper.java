/*
 * Copies, creates and converts attachment records of the bos_attachment entity for bills. The copy
 * path reads a source bill's attachment maps through AttachmentServiceHelper. It then either
 * writes them straight into bos_attachment rows through ORM, updating rows whose number matches an
 * attachment uid and inserting the rest, or rewrites each map's url to a storage path and passes
 * the list to AttachmentServiceHelper.upload. Download links are turned into paths by getUrlPath,
 * getPathFromDownloadUrl and saveAsTempFile, and each one parses the "path=" part differently.
 * Other static methods build one panel record with a generated number, ask the file service for a
 * preview stream, and upload a stream.
 */
package kd.pmgt.pmbs.business.helper;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.web.actions.utils.FilePathUtil;

public class FileAttachmentHelper {

    private static final Log LOGGER = LogFactory.getLog(FileAttachmentHelper.class);
    /**
     * Both the attachment file service and the temp-file cache are obtained once when the class
     * loads and are shared by every static call. saveAsTempFile reads through the first and stores
     * into the second.
     */
    private static final FileService fileService = FileServiceFactory.getAttachmentFileService();
    private static final TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    private static final String ID = "ID";
    private static final String FNUMBER = "FNUMBER";
    private static final String FATTACHMENTNAME = "FAttachmentName";
    private static final String FINTERID = "FInterID";

    private static final String BOS_ATTACHMENT = "bos_attachment";
    private static final String FMODIFYTIME = "FModifyTime";
    private static final String FCREATETIME = "fcreatetime";
    private static final String FALIASFILENAME = "FaliasFileName";
    private static final String FEXTNAME = "FExtName";
    private static final String FATTACHMENTSIZE = "FATTACHMENTSIZE";
    private static final String FCREATEMEN = "FCREATEMEN";
    private static final String FATTACHMENTPANEL = "fattachmentpanel";
    private static final String FDESCRIPTION = "fdescription";
    private static final String FFILEID = "FFileId";
    private static final String FBILLTYPE = "FBillType";

    private static final Log logger = LogFactory.getLog(FileAttachmentHelper.class);

    /**
     * 把源单据的附件复制到目标单据
     *
     * @param sourceBillFormId 源单据标识
     * @param sourceBillId     源单据ID
     * @param sourceAttachKey  源单据附件标识
     * @param destinationBillFormId 目标单据标识
     * @param destinationBillId     目标单据ID
     * @param destinationAttachKey  目标单据附件标识
     * @Return void
     */
    public static void copyFileFromAToB(String sourceBillFormId, Object sourceBillId, String sourceAttachKey
            , String destinationBillFormId, Object destinationBillId, String destinationAttachKey) {
        // Only the source side is logged here. copyFileToBillByPk logs the destination and the
        // fetched list, then writes the rows by uid without going through upload.
        LOGGER.info("copyFileFromAToB:sourceBillFormId：{}", sourceBillFormId);
        LOGGER.info("copyFileFromAToB:sourceBillId：{}", sourceBillId);
        LOGGER.info("copyFileFromAToB:sourceAttachKey：{}", sourceAttachKey);
        List<Map<String, Object>> sourceFileList = AttachmentServiceHelper.getAttachments(sourceBillFormId,
                sourceBillId, sourceAttachKey);
        copyFileToBillByPk(destinationBillFormId, destinationBillId, destinationAttachKey, sourceFileList);

    }


    /**
     * Unlike the overload above, this one goes through AttachmentServiceHelper.upload instead of
     * writing bos_attachment rows directly, so each map must first carry a storage path rather
     * than a download link.
     */
    public static void copyFileFromAToB(String sourceBillFormId, Object sourceBillId, String sourceAttachKey
            , String destinationBillFormId, Object destinationBillId, String destinationAttachKey, IFormView destinationView) {


        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(sourceBillFormId,
                sourceBillId, sourceAttachKey);
        attachmentData.forEach(attach -> {
            String urlPath;
            try {
                // lastModified is cleared before the url is converted. A map whose url fails to
                // decode keeps its original url but still loses its timestamp, and it stays in the
                // list passed to upload after the error is logged.
                attach.put("lastModified", null);
                // Example: a url ending in "download.do?path=%2Fa%2Fb.docx" yields "/a/b.docx",
                // which getPathFromDownloadUrl then passes to FilePathUtil.dealPath.
                urlPath = getPathFromDownloadUrl(String.valueOf(attach.get("url")));
                attach.put("url", urlPath);
            } catch (IOException e) {
               logger.error(e);
            }
        });

        AttachmentServiceHelper.upload(destinationBillFormId,destinationBillId,destinationAttachKey,attachmentData);

    }

    /**
     * 把附件复制到目标单据的附件中
     *
     * @param destinationBillFormId 目标单据标识
     * @param destinationBillId     目标单据ID
     * @param destinationAttachKey  目标单据附件标识
     * @param attachments           附件list
     * @Return void
     */
    public static void copyFileToBillByPk(String destinationBillFormId, Object destinationBillId
            , String destinationAttachKey, List<Map<String, Object>> attachments) {
        // Every map must have a non-null "uid". Maps that get inserted also need "createdate" as a
        // Long, and "lastModified" must be a Timestamp when present. Otherwise the casts or
        // unboxing below throw.
        LOGGER.info("copyFileToBillByPk:destinationBillFormId：{}", destinationBillFormId);
        LOGGER.info("copyFileToBillByPk:destinationBillId：{}", destinationBillId);
        LOGGER.info("copyFileToBillByPk:destinationAttachKey：{}", destinationAttachKey);
        LOGGER.info("copyFileToBillByPk:attachments：{}", attachments);
        ORM orm = ORM.create();
        Set<String> uidSet = Sets.newHashSetWithExpectedSize(attachments.size());
        Map<String, Map<String, Object>> attachMap = Maps.newHashMapWithExpectedSize(attachments.size());
        // The uid doubles as the bos_attachment FNUMBER, so it is the key that decides between
        // update and insert. If two maps share a uid, attachMap keeps the last one, while the
        // insert loop below still adds a row for each of them.
        for (Map<String, Object> attach : attachments) {
            String uid = attach.get("uid").toString();
            uidSet.add(uid);
            attachMap.put(uid, attach);
        }
        // 查询已有的附件
        QFilter[] filters = new QFilter[]{new QFilter(FNUMBER, "in", uidSet),
                new QFilter(FINTERID, "=", destinationBillId.toString()),
                new QFilter(FBILLTYPE, "=", destinationBillFormId)};
        // Only rows of the same bill id and bill form match, so an attachment with the same uid on
        // another bill is left alone and gets a new row for this bill.
        DynamicObjectCollection existAttachments = orm.getByFilter(BOS_ATTACHMENT, filters);
        // 已有附件 那么修改一下即可
        if (existAttachments != null && !existAttachments.isEmpty()) {
            for (DynamicObject existAttachment : existAttachments) {
                // Never null here, because the query only returns rows whose number is in uidSet,
                // which held attachMap's keys. What is left in uidSet is inserted below.
                Map<String, Object> attach = attachMap.get(existAttachment.getString("fnumber"));
                // Removing each matched uid leaves uidSet holding only uids with no existing row,
                // and the insert branch uses that set as its filter.
                uidSet.remove(existAttachment.getString("fnumber"));
                Timestamp lastModified = (Timestamp) attach.get("lastModified");
                if (lastModified != null) {
                    existAttachment.set(FMODIFYTIME, new Date(lastModified.getTime()));
                } else {
                    existAttachment.set(FMODIFYTIME, new Date());
                }
                String name = (String) attach.get("name");
                existAttachment.set(FALIASFILENAME, name);
                existAttachment.set(FATTACHMENTNAME, name);
                // The extension is everything after the last dot: "plan.v2.docx" gives "docx". A
                // name without a dot has lastIndexOf -1, so the whole name is stored.
                existAttachment.set(FEXTNAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
                existAttachment.set(FATTACHMENTSIZE, attach.get("size"));
                String url = String.valueOf(attach.get("url"));
                // The column stores the decoded storage path from getUrlPath, not the download
                // link itself.
                existAttachment.set(FFILEID, getUrlPath(url));
                existAttachment.set(FATTACHMENTPANEL, destinationAttachKey);
            }
            orm.update(existAttachments);
        }
        // 尚无的附件为新增
        if (!uidSet.isEmpty()) {
            // One id is reserved per input attachment, not per missing uid. idIndex hands them out
            // in list order only to the maps actually inserted, so the array never runs short.
            long[] ids = orm.genLongIds(BOS_ATTACHMENT, attachments.size());
            int idIndex = 0;
            List<DynamicObject> newAttachObjList = new ArrayList<>(attachments.size());
            DynamicObjectType dt = EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT);
            for (Map<String, Object> attach : attachments) {
                // Iterating the original list rather than uidSet keeps the insert order equal to
                // the input order.
                if (!uidSet.contains(attach.get("uid").toString())) {
                    continue;
                }
                DynamicObject dynamicObject = new DynamicObject(dt);
                dynamicObject.set("id", ids[idIndex++]);
                dynamicObject.set(FNUMBER, attach.get("uid"));
                dynamicObject.set(FBILLTYPE, destinationBillFormId);
                dynamicObject.set(FINTERID, destinationBillId);
                Date today = new Date();
                Timestamp lastModified = (Timestamp) attach.get("lastModified");
                if (lastModified != null) {
                    dynamicObject.set(FMODIFYTIME, new Date(lastModified.getTime()));
                } else {
                    dynamicObject.set(FMODIFYTIME, today);
                }
                // createdate is read as epoch milliseconds. fileDynamicObjectTransFormToMap fills
                // it from the source createtime, so its maps fit here. Because those maps carry no
                // lastModified, FMODIFYTIME becomes the current time.
                dynamicObject.set(FCREATETIME, new Date((Long) attach.get("createdate")));
                String name = (String) attach.get("name");
                dynamicObject.set(FALIASFILENAME, name);
                dynamicObject.set(FATTACHMENTNAME, name);
                dynamicObject.set(FEXTNAME, name != null ? name.substring(name.lastIndexOf('.') + 1) : "");
                dynamicObject.set(FATTACHMENTSIZE, attach.get("size"));
                String url = String.valueOf(attach.get("url"));
                dynamicObject.set(FFILEID, getUrlPath(url));
                dynamicObject.set(FCREATEMEN, attach.get("fcreatemen"));
                dynamicObject.set(FDESCRIPTION, attach.get("description"));
                dynamicObject.set(FATTACHMENTPANEL, destinationAttachKey);
                newAttachObjList.add(dynamicObject);
            }
            orm.insert(newAttachObjList);
        }
    }


    /**
     * DynamicObject转换成Map<String, Object>
     *
     * @param file     文件
     * @param finterid 单据主键
     * @param formId   单据标识
     * @Return java.util.Map<java.lang.String, java.lang.Object>
     */
    public static Map<String, Object> fileDynamicObjectTransFormToMap(DynamicObject file, String finterid, String formId) {
        // Each value is stored under a lower-case bos_attachment column name and, for size, name,
        // uid, url and createdate, also under the key that copyFileToBillByPk reads, so one map
        // serves both purposes.
        Map<String, Object> map = new HashMap<>(16);
        DynamicObjectType dynamicObjectType = EntityMetadataCache.getDataEntityType(BOS_ATTACHMENT);
        // A fresh id is generated on every call, even when copyFileToBillByPk later matches the
        // uid to an existing row and never uses this id.
        map.put("id", ORM.create().genLongId(dynamicObjectType));
        map.put("finterid", finterid);
        map.put("fbilltype", formId);
        map.put("fattachmentsize", file.get("size"));
        map.put("size", file.get("size"));
        map.put("fattachmentname", file.get("name"));
        map.put("faliasfilename", file.get("name"));
        // Unlike fattachmentname, which keeps the raw localized value, "name" holds the plain
        // string. A name value that is not an OrmLocaleValue throws here, and a null createtime
        // throws at the createdate line.
        map.put("name", ((OrmLocaleValue) file.get("name")).getLocaleValue());
        map.put("fnumber", file.get("uid"));
        map.put("uid", file.get("uid"));
        map.put("ffileid", file.get("url"));
        map.put("url", file.get("url"));
        map.put("fextname", file.get("type"));
        map.put("fcreatetime", file.get("createtime"));
        map.put("createdate", ((Timestamp) file.get("createtime")).getTime());
        map.put("fcreatemen", file.get("creator"));
        map.put("fmodifytime", file.get("modifytime"));
        return map;
    }


    /**
     * 获取文件路径
     *
     * @param url 文件url
     * @Return java.lang.String
     */
    private static String getUrlPath(String url) {
        // Example: "...?path=/docs/a%20b.pdf&kdedcba=9" splits into "docs/a%20b.pdf&kdedcba=9", is
        // cut before "&kdedcba" and decodes to "docs/a b.pdf" without the leading slash. A url
        // without "path=/" is cut and decoded as a whole.
        String[] urlArr = url.split("path=/");
        try {
            if (urlArr.length > 1) {
                String[] desUrlArr = urlArr[1].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            } else {
                String[] desUrlArr = urlArr[0].split("&kdedcba");
                return URLDecoder.decode(desUrlArr[0], "UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Every Java platform supports UTF-8, so the checked exception is only rethrown
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * 修改附件的url
     *
     * @param attachments 附件
     * @Return void
     */
    public static void setAttachmentUrl(List<Map<String, Object>> attachments) {
        // The given maps are changed in place. Each url must be a download link, because
        // saveAsTempFile copies the stored file into the temporary cache and the map then holds
        // the cache link.
        attachments.forEach(attachment -> {
            String url = (String) attachment.get("url");
            String name = (String) attachment.get("name");
            // 把文件保存为临时文件
            String tempUrl = saveAsTempFile(url, name);
            attachment.put("url", tempUrl);
        });
    }

    /**
     * 保存临时文件
     *
     * @param url           url
     * @param name          名称
     * @Return java.lang.String
     */
    private static String saveAsTempFile(String url, String name) {
        // The url needs a "download.do?path=" part and a later "&kdedcba" marker; without either,
        // the index or substring call throws. Unlike getUrlPath, the path goes to the file service
        // without URL decoding.
        String path = url.split("download.do\\?path=")[1];
        path = path.substring(0, path.lastIndexOf("&kdedcba"));
        InputStream inputStream = fileService.getInputStream(path);
        String tempUrl = tempFileCache.saveAsUrl(name, inputStream, 7200);
        // The cache returns a relative link, so the client context path is prefixed with exactly
        // one slash between the two.
        String address = RequestContext.get().getClientFullContextPath();
        if (!address.endsWith("/")) {
            address += "/";
        }
        tempUrl = address + tempUrl;
        return tempUrl;
    }

    /**
     * 附件下载链接转换成下载路径
     *
     * @param url 文件url
     * @Return java.lang.String
     */
    public static String getPathFromDownloadUrl(String url) throws IOException {
        // Unlike getUrlPath, this keeps the leading slash after "path=" and decodes everything
        // after it, including any later query parameters, before calling FilePathUtil.dealPath
        // with "attach".
        String path = StringUtils.substringAfter(url, "path=");
        path = URLDecoder.decode(path, "UTF-8");
        return FilePathUtil.dealPath(path, "attach");
    }


    /**
     * 设置文件到附件面板
     *
     * @param pkId                单据主键
     * @param billType            单据类型id，单据标识
     * @param aliasFileName       文件名称-- 带后缀的
     * @param attachmentName      文件名称-- 不带后缀的
     * @param url                 路径 如：https://files.example/fileService/download.do?path=/...&kdedcba=...
     * @param fileSize            文件大小单位kb
     * @param attachmentpanel     附件面板标识
     * @return 返加文件的DynamicObject
     */
    public static DynamicObject setFileInAttachmentPanel(Object pkId, String billType, String aliasFileName, String attachmentName, String url, int fileSize, String attachmentpanel) {
        // Builds and saves one bos_attachment row for a file already in storage. The url is stored
        // as given rather than reduced to a path as in copyFileToBillByPk, and the number comes
        // from getFileNumberString instead of an upload uid.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(BOS_ATTACHMENT);
        long id = ORM.create().genLongId(BOS_ATTACHMENT);
        dynamicObject.set(ID, id);
        dynamicObject.set(FNUMBER, getFileNumberString());
        dynamicObject.set(FBILLTYPE, billType);
        dynamicObject.set(FATTACHMENTPANEL, attachmentpanel);
        dynamicObject.set(FINTERID, pkId);
        Date now = new Date();
        dynamicObject.set(FMODIFYTIME, now);
        dynamicObject.set(FCREATETIME, now);
        dynamicObject.set(FALIASFILENAME, aliasFileName);
        dynamicObject.set(FATTACHMENTNAME, attachmentName);
        // The extension is taken from aliasFileName, because per the parameter docs attachmentName
        // carries no suffix.
        dynamicObject.set(FEXTNAME, aliasFileName != null ? aliasFileName.substring(aliasFileName.lastIndexOf('.') + 1) : "");
        dynamicObject.set(FATTACHMENTSIZE, fileSize);
        dynamicObject.set(FCREATEMEN, RequestContext.get().getUserId());
        dynamicObject.set(FFILEID, url);
        SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        return dynamicObject;
    }

    /**
     * 生成文件的编号
     *
     * @return 文件编号
     */
    public static String getFileNumberString() {
        // Example result: "rc-upload-<current millis>-57". The suffix is nextInt(99)+1, so it lies
        // in 1..99.
        StringBuilder prefixStr = new StringBuilder("rc-upload-");
        long currentTimeMillis = System.currentTimeMillis();
        Random random = new SecureRandom();
        int suffix = random.nextInt(99) + 1;
        String fileNumber = prefixStr.append(currentTimeMillis).append('-').append(suffix).toString();
        return fileNumber;
    }


    /**
     * word转pdf
     * @param path 源文件路径
     * @param filename 源文件名称
     */
    public static InputStream wordToPdf(String path, String filename){
        InputStream in = null;
        try {
            LOGGER.info("wordToPdf,path:{},filename:{}",path,filename);
            String fileExt = filename.substring(filename.lastIndexOf('.') + 1, filename.length());
            FileService service = FileServiceFactory.getAttachmentFileService();
            // The stream is opened and closed at once, before preview is requested. An exception
            // from this step or any step below is caught, its message is logged, and null is
            // returned.
            InputStream is = service.getInputStream(path);
            if (is != null) {
                is.close();
            }
            Map<String, Object> preview = service.preview(filename, path, RequestContext.get().getUserAgent());
            LOGGER.info("wordToPdf,preview:{}",preview);
            String status = (String) preview.get(PreviewParams.STATUS.getEnumName());

            // Only PDF_SUCCESS and NOT_NEED_CHANGE yield a stream. ERROR, XLSX_SUCCESS and any
            // other status end with null, so callers must check for null and must close a returned
            // stream themselves.
            if(PreviewParams.ERROR.getEnumName().equals(status)){
                return null;
            }else if(PreviewParams.XLSX_SUCCESS.getEnumName().equals(status)){
                return null;
            }else if(PreviewParams.PDF_SUCCESS.getEnumName().equals(status) || PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status)){
                in = (InputStream) preview.get(PreviewParams.RESULT.getEnumName());
            }


        } catch (Exception e) {
            LOGGER.error(e.getMessage());
        }
        return in;
    }


    /**
     * 上传文件
     * @param in 文件流
     * @param fileName 文件名称
     * @param path 上传路径
     * @return 上传后的文件路径
     */
    public static String uploadFile(InputStream in,String fileName,String path){
        // The input stream goes into the FileItem and is not closed here. The returned value is
        // the path the file service reports after the upload.
        FileItem fileItem = new FileItem(fileName,path, in);
        //上传同名附件的时候，不自动选择重命名，而是直接覆盖
        fileItem.setCreateNewFileWhenExists(false);
        FileService service = FileServiceFactory.getAttachmentFileService();
        String filePath = service.upload(fileItem);
        return filePath;
    }
}
