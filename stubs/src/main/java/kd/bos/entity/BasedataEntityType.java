// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.entity;

/** The type of a base data entity: its name property is "name". */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return "name";
    }
}
