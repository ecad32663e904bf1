// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.entity;

/** The base of data entities: they have a primary key. */
public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
