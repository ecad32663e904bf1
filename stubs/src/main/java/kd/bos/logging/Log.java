// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.logging;

/** A logger. */
public interface Log {

    void info(String message);

    void error(String message);

    void error(String message, Throwable cause);

    void error(Throwable cause);

    /** A message from a format ("%s") and its arguments. */
    void info(String format, Object... args);

    /** A message from a format ("%s") and its arguments. */
    void error(String format, Object... args);
}
