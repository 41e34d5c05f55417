// Stand-in for the host platform: the key of an application's parameters.
package kd.bos.entity.param;

public class AppParam {

    private final String appId;
    private final String viewType;
    private final long orgId;
    private final long actBookId;

    public AppParam(String appId, String viewType, long orgId, long actBookId) {
        this.appId = appId;
        this.viewType = viewType;
        this.orgId = orgId;
        this.actBookId = actBookId;
    }

    /** The key under which these parameters are held. */
    public String getKey() {
        return appId + "/" + viewType + "/" + orgId + "/" + actBookId;
    }
}
