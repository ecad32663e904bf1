// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.logging;

/** A logger. */
public interface Log {

    void info(String message);

    /** The message with each "{}" replaced by the next argument. */
    default void info(String format, Object... args) {
        info(fill(format, args));
    }

    void error(String message);

    void error(String message, Throwable cause);

    void error(Throwable cause);

    /** The message with each "{}" replaced by the next argument. */
    default void error(String format, Object... args) {
        error(fill(format, args));
    }

    private static String fill(String format, Object... args) {
        StringBuilder text = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = format.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            text.append(format, from, at).append(arg);
            from = at + 2;
        }
        return text.append(format.substring(from)).toString();
    }
}
