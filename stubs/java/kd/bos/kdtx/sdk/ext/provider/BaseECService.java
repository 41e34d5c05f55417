// Stand-in for the host platform: a distributed-transaction service; the host calls execute.
package kd.bos.kdtx.sdk.ext.provider;

import kd.bos.kdtx.common.invoke.DtxResponse;

public abstract class BaseECService {

    public DtxResponse execute(Object param, Object lastReturn) throws Exception {
        return doExecute(param, lastReturn);
    }

    protected abstract DtxResponse doExecute(Object param, Object lastReturn) throws Exception;
}
