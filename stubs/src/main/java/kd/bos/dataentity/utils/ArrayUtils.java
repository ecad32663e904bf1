// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.dataentity.utils;

/** Array helpers; they hand on to commons-lang3. */
public class ArrayUtils {

    public static Object remove(Object[] array, int index) {
        return org.apache.commons.lang3.ArrayUtils.remove(array, index);
    }
}
