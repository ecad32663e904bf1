// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity.operate.result;

/** One error or validation message of an operation. */
public interface IOperateInfo {

    String getMessage();
}
