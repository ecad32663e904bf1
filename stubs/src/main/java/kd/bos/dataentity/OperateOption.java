// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

/** The options of an operation, as named text values. */
public class OperateOption {

    private final Map<String, String> variables = new HashMap<>();

    public static OperateOption create() {
        return new OperateOption();
    }

    public void setVariableValue(String name, String value) {
        variables.put(name, value);
    }
}
