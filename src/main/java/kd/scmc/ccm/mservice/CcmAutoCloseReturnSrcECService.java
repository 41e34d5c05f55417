/*
 * Runs the credit-control writeback on a source bill when outbound bills are closed, as one step
 * of a distributed transaction, and keeps that step idempotent. doExecute reads billIds, entryIds
 * and operateKey from the CommonParam and passes them to CreditControlService.
 * getIdempotentProperties delegates to generate. generate serializes the parameter through
 * ParamPropertyPreFilter, prefixes the class name, and hashes the text with encode. The resulting
 * record is kept in the database on the scm route.
 */
package kd.scmc.ccm.mservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.PropertyPreFilter;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;

import kd.bos.db.DBRoute;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.kdtx.common.CommonParam;
import kd.bos.kdtx.common.idemponent.properties.ConcurrentPolicyEnum;
import kd.bos.kdtx.common.idemponent.properties.IdempotentProperties;
import kd.bos.kdtx.common.idemponent.properties.StorageStrategyEnum;
import kd.bos.kdtx.common.idemponent.service.IdempotentService;
import kd.bos.kdtx.common.invoke.DtxResponse;
import kd.bos.kdtx.sdk.ext.provider.BaseECService;

/**
 * 出库单关闭，反写原单可信控的服务
 */
public class CcmAutoCloseReturnSrcECService extends BaseECService implements IdempotentService {
    @Override
    protected DtxResponse doExecute(Object param, Object lastReturn) throws Exception {
        // The framework parameter must be a CommonParam. Any other type makes this cast throw
        // before any update is attempted.
        CommonParam commonParam = (CommonParam)param;
        Long[] billIds = commonParam.get("billIds");
        Long[] entryIds = commonParam.get("entryIds");
        String operateKey = commonParam.get("operateKey");

        // 可信控查询和更新功能
        CreditControlService creditControlService= new CreditControlService();
        // The empty map is a fresh extra argument on each call. The method's return value is not
        // used, so all the work is done through its side effects.
        creditControlService.updateOutBillSrcCloseBillCredit(billIds,entryIds,operateKey,new HashMap<>());
        // No response object is produced for this step.
        return null;
    }

    /**
     * The idempotency key is built from this class name plus the parameter's JSON without its
     * per-request fields. A repeated call with the same parameters within the alive time is
     * therefore treated as a duplicate.
     */
    @Override
    public IdempotentProperties getIdempotentProperties(Object param, Object lastReturn) {
        return generate(this.getClass().getName(), param);
    }

    /**
     * 序列化参数时跳过userName、userId、orgId、requestId字段
     */
    static class ParamPropertyPreFilter implements PropertyPreFilter {
        /**
         * Returning false drops the property from the JSON. Names are compared ignoring case, so
         * "USERID" and "userid" are dropped too. Every other property, at any nesting level the
         * serializer visits, is kept.
         */
        @Override
        public boolean apply(JSONSerializer serializer, Object source, String name) {
            if (name.equalsIgnoreCase("userName")) {
                // 跳过userName字段
                return false;
            }
            if (name.equalsIgnoreCase("userId")) {
                // 跳过userId字段
                return false;
            }
            if (name.equalsIgnoreCase("orgId")) {
                // 跳过orgId字段
                return false;
            }
            if (name.equalsIgnoreCase("requestId")) {
                // 跳过requestId字段
                return false;
            }
            return true;
        }
    }

    private static IdempotentProperties generate(String className, Object param) {
        // The key text is the class name, then "#", then the filtered JSON. Two calls whose
        // parameters differ only in the dropped fields therefore produce the same text.
        String keyStr = className + "#" + JSON.toJSONString(param, new ParamPropertyPreFilter());
        IdempotentProperties idemProp = new IdempotentProperties();
        idemProp.setIdempotentKey(encode(keyStr));
        // 2400000 ms is 40 minutes.
        idemProp.setAlivedTime(2400000L);
        idemProp.setDbRoute(new DBRoute("scm"));
        idemProp.setStorageStrategy(StorageStrategyEnum.DB);
        idemProp.setConcurrentPolicy(ConcurrentPolicyEnum.QUICK_RETURN);
        return idemProp;
    }

    private static String encode(String s) {
        try {
            // SHA-256 always yields 32 bytes, which Base64 encodes to 44 characters. The stored
            // key has that fixed length however large the parameter JSON is.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(s.getBytes(StandardCharsets.UTF_8));
            byte[] hash = digest.digest();
            return Base64.getEncoder().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run. If
            // it does, the input text is placed in the error message.
            throw new KDBizException(e, new ErrorCode("", String.format("IM-SHA256Base64Util:[%s] args:[%s]", e.getMessage(), s)), new Object[0]);
        }
    }
}
