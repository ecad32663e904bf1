// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form;

/** How a form is opened. */
public enum ShowType {
    Modal
}
