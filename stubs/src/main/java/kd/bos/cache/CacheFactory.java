// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.cache;

/** The caches. */
public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();
    private final TempFileCache tempFileCache = new TempFileCache();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return tempFileCache;
    }
}
