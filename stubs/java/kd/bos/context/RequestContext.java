// Stand-in for the host platform: the current request's trace id, org and user, which a test or
// the example sets.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private String traceId = "trace-0";
    private long orgId;
    private long currUserId;

    public static RequestContext get() {
        return CURRENT;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public long getCurrUserId() {
        return currUserId;
    }
}
