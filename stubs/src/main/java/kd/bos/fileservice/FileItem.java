// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.fileservice;

import java.io.InputStream;

/** A file to upload: its name, the path to store it at and its content. */
public class FileItem {

    final String fileName;
    final String path;
    final InputStream inputStream;
    boolean createNewFileWhenExists = true;

    public FileItem(String fileName, String path, InputStream inputStream) {
        this.fileName = fileName;
        this.path = path;
        this.inputStream = inputStream;
    }

    /** true (the default): a file already at the path is kept and the upload gets a new path; false: it is overwritten. */
    public void setCreateNewFileWhenExists(boolean createNewFileWhenExists) {
        this.createNewFileWhenExists = createNewFileWhenExists;
    }
}
