// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice;

/** The file services. */
public class FileServiceFactory {

    private static final FileService ATTACHMENT = new FileService();

    /** The service that keeps attachment files. */
    public static FileService getAttachmentFileService() {
        return ATTACHMENT;
    }
}
