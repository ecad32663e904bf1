// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.orm.query;

/** Compare operators of QFilter. */
public final class QCP {

    public static final String equals = "=";
    public static final String not_equals = "!=";
    public static final String in = "in";
    public static final String not_in = "not in";

    private QCP() {
    }
}
