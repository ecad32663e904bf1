// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.form;

/** Texts a page keeps between requests. */
public interface IPageCache {

    String get(String key);

    void put(String key, String value);
}
