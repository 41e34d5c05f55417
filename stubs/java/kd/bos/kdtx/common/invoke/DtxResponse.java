// Stand-in for the host platform: the answer of a distributed-transaction service.
package kd.bos.kdtx.common.invoke;

public class DtxResponse {
}
