// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.exception;

/** A business error shown to the user. */
public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
