// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.botp.runtime;

/** What became of one source bill in a push: why it failed, or null. */
public class SourceBillReport {

    private final Object billId;
    private final String failMessage;

    public SourceBillReport(Object billId, String failMessage) {
        this.billId = billId;
        this.failMessage = failMessage;
    }

    public String getFailMessage() {
        return failMessage;
    }
}
