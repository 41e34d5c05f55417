// Stand-in for the host platform: what a concurrent call with the same idempotency key does.
package kd.bos.kdtx.common.idemponent.properties;

public enum ConcurrentPolicyEnum {
    QUICK_RETURN
}
