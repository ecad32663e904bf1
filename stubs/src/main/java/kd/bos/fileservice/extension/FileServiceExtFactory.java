// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice.extension;

/** The file service extensions; the stand-in has the attachment one. */
public class FileServiceExtFactory {

    public static FileServiceExt getAttachFileServiceExt() {
        return new FileServiceExt();
    }
}
