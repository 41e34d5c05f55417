/*
 * Builds per-request cache keys for credit updates by putting ccm_update_ in front of a trace id,
 * so the no-argument form and the traceId form give the same key within one request.
 */
package kd.scmc.ccm.common.util;

import kd.bos.context.RequestContext;

/**
 * 信控缓存标识
 */
public class CcmCacheUtil {

    private static final String UPDATE_CACHE_PREFIX = "ccm_update_";

    /**
     * @return 当前请求的信控更新缓存标识
     */
    public static String getCacheKey() {
        return getCacheKey(RequestContext.get().getTraceId());
    }

    /**
     * @param traceId 请求的traceId
     * @return 该请求的信控更新缓存标识
     */
    public static String getCacheKey(String traceId) {
        return UPDATE_CACHE_PREFIX + traceId;
    }
}
