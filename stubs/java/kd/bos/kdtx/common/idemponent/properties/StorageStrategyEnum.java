// Stand-in for the host platform: where idempotency records are kept.
package kd.bos.kdtx.common.idemponent.properties;

public enum StorageStrategyEnum {
    DB
}
