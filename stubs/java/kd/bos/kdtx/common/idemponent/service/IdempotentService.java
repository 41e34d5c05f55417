// Stand-in for the host platform: a service that tells the host how to keep its calls idempotent.
package kd.bos.kdtx.common.idemponent.service;

import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;

public interface IdempotentService {

    IdempotentProperties getIdempotentProperties(Object param, Object lastReturn);
}
