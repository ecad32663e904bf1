// Stand-in of the host platform (kd.bos): not the platform itself, only what the project's files call.
package kd.bos.context;

/** The current request: who the user is and where the client is. A caller sets the user. */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String userId = "0";
    private String clientFullContextPath = "http://localhost:8080/ierp/";
    private String userAgent = "";

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return Long.parseLong(userId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
