// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.earlywarn.warnschedule;

/** How a warn schedule words its messages: one template per warned row, or one merged message. */
public class WarnMessageConfig {

    private final boolean mergeSendMessage;
    private final String singleContent;
    private final String mergeContent;

    public WarnMessageConfig(boolean mergeSendMessage, String singleContent, String mergeContent) {
        this.mergeSendMessage = mergeSendMessage;
        this.singleContent = singleContent;
        this.mergeContent = mergeContent;
    }

    public boolean isMergeSendMessage() {
        return mergeSendMessage;
    }

    public String getSingleContent() {
        return singleContent;
    }

    public String getMergeContent() {
        return mergeContent;
    }
}
