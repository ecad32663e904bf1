// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.earlywarn.kit;

/** Text helpers of early warning. */
public class StringUtil {

    /** The value's text, "" for null. */
    public static String toSafeString(Object value) {
        return value == null ? "" : value.toString();
    }
}
