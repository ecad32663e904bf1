// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.earlywarn.warnschedule;

/** A warn schedule (warning solution) as the warning engine hands it to a writer of messages. */
public class WarnSchedule {

    private final String id;
    private final WarnMessageConfig messageConfig;

    public WarnSchedule(String id, WarnMessageConfig messageConfig) {
        this.id = id;
        this.messageConfig = messageConfig;
    }

    public String getId() {
        return id;
    }

    public WarnMessageConfig getMessageConfig() {
        return messageConfig;
    }
}
