package kd.scmc.ccm.mservice.api;

import java.util.Map;

/**
 * 可信控相关信息查询接口
 */
public interface CreditQueryService {

    /**
     * 查询单据注册信息
     * @param params {entityKey}
     * @return {entityKey, selectors:[{field, type}]}，失败时为{errormsg}
     */
    Map<String, Object> queryEntityConfig(Map<String, Object> params);

    /**
     * 查询组织可用的信控方案及维度
     * @param params {entityKey, orgId}
     * @return {schemes:[...]}，失败时为{errormsg}
     */
    Map<String, Object> queryCreditScheme(Map<String, Object> params);

    /**
     * 查询信用档案余额
     * @param params {schemes:[{schemeId, dimensionValue}]}
     * @return {balances:[...]}，失败时为{errormsg}
     */
    Map<String, Object> queryCreditBalance(Map<String, Object> params);
}
