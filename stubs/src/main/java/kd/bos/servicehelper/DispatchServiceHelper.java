// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * Calls services of other apps. The stand-in has no other apps: a caller registers a handler for
 * (app, service, method), and a call with no handler gives null.
 */
public class DispatchServiceHelper {

    private static final Map<String, Function<Object[], Object>> HANDLERS = new HashMap<>();

    /** Not a host member: the stand-in's way to put a service behind (app, service, method). */
    public static void register(String appId, String serviceName, String methodName, Function<Object[], Object> handler) {
        HANDLERS.put(appId + "/" + serviceName + "/" + methodName, handler);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... paras) {
        Function<Object[], Object> handler = HANDLERS.get(appId + "/" + serviceName + "/" + methodName);
        return handler == null ? null : handler.apply(paras);
    }
}
