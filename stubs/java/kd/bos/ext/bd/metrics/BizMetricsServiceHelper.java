// Stand-in for the host platform: business metrics, which go nowhere here.
package kd.bos.ext.bd.metrics;

import java.util.Date;
import java.util.Map;

public class BizMetricsServiceHelper {

    public static void bizMetrics(String name, Date time, Map<String, String> labels, long value) {
    }
}
