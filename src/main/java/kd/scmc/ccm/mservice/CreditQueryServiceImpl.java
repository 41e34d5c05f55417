/*
 * Serves external queries for credit-control data: entity registration config, credit scheme with
 * its dimensions, and credit archive balances. Each method checks the incoming map and then
 * delegates to one shared CreditQueryServiceFacade. Every validation failure and every facade
 * exception is reported as a returned map holding only "errormsg", not as a thrown exception, so
 * callers must check for that key.
 */
package kd.scmc.ccm.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.dataentity.utils.StringUtils;
import kd.scmc.ccm.business.service.CreditQueryServiceFacade;
import kd.scmc.ccm.mservice.api.CreditQueryService;

/**
 * 可信控相关信息查询接口，用于承接外部查询可信控相关的信息
 */
public class CreditQueryServiceImpl implements CreditQueryService {

    public static final Log logger = LogFactory.getLog(CreditQueryServiceImpl.class);

    /**
     * One facade instance is created per service object and used by all three queries.
     */
    private CreditQueryServiceFacade facade = new CreditQueryServiceFacade();

    @Override
    public Map<String, Object> queryEntityConfig(Map<String, Object> params) {
        // 检查入参有效性
        if (params == null) {
            // Initial capacity 4 is enough for the single "errormsg" entry.
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("入参不能为空。", "CreditQueryServiceImpl_0", "scmc-ccm-mservice", new Object[0]));
            return result;
        }
        // entityKey is expected to be a String. The cast runs before the try block, so a value of
        // another type throws instead of producing an errormsg map.
        String entityKey = (String)params.get("entityKey");
        // isBlank rejects null, "" and whitespace-only keys alike.
        if (StringUtils.isBlank(entityKey)) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("单据体标识不能为空。", "CreditQueryServiceImpl_1", "scmc-ccm-mservice", new Object[0]));
            return result;
        }
        try {
            // The facade's map is returned unchanged, so success results have whatever keys the
            // facade builds.
            return facade.queryEntityConfig(entityKey);
        } catch (Exception e) {
            logger.error("查询单据注册信息失败", e);
            Map<String, Object> result = new HashMap(4);
            // The exception message fills placeholder {0}. The full stack trace goes only to the
            // log.
            result.put("errormsg", ResManager.loadKDString("查询单据注册元信息失败：{0}。", "CreditQueryServiceImpl_2", "scmc-ccm-mservice", new Object[]{e.getMessage()}));
            return result;
        }
    }

    @Override
    public Map<String, Object> queryCreditScheme(Map<String, Object> params) {
        // 检查入参有效性
        if (params == null) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("入参不能为空。", "CreditQueryServiceImpl_0", "scmc-ccm-mservice", new Object[0]));
            return result;
        }
        String entityKey = (String)params.get("entityKey");
        if (StringUtils.isBlank(entityKey)) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("单据体标识不能为空。", "CreditQueryServiceImpl_1", "scmc-ccm-mservice", new Object[0]));
            return result;
        }
        Object orgIdObj = params.get("orgId");
        if (orgIdObj == null) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("组织ID不能为空。", "CreditQueryServiceImpl_3", "scmc-ccm-mservice", new Object[0]));
            return result;
        }
        // orgId may be any Number and is converted with longValue. For example, Integer 5 becomes
        // 5L, and a BigDecimal 7.9 is truncated to 7. A non-Number throws at the cast, outside the
        // try.
        long orgId = ((Number) orgIdObj).longValue();
        try {
            return facade.queryCreditScheme(entityKey, orgId);
        } catch (Exception e) {
            logger.error("查询信控方案及维度失败", e);
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("查询信控方案及维度失败：{0}。", "CreditQueryServiceImpl_4", "scmc-ccm-mservice", new Object[]{e.getMessage()}));
            return result;
        }
    }

    @Override
    public Map<String, Object> queryCreditBalance(Map<String, Object> params) {
        // 检查入参有效性
        if (params == null) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("入参不能为空。", "CreditQueryServiceImpl_0", "scmc-ccm-mservice", new Object[0]));
            return result;
        }

        Object schemesObj = params.get("schemes");

        // 只取schemes中的Map元素
        List<Map<String, Object>> schemeParams = new ArrayList<>();
        // A schemes value that is missing or not a List is treated as empty. Within a list, only
        // Map elements are kept. For example, [{...}, "x", null] keeps one element, because
        // instanceof is false for null.
        if (schemesObj instanceof List<?>){
            for (Object item : (List<?>)schemesObj){
                if (item instanceof Map<?,?>){
                    schemeParams.add((Map<String, Object>) item);
                }
            }
        }

        // 方案信息为空时返回错误
        if (schemeParams.isEmpty()) {
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("方案信息不能为空。", "CreditQueryServiceImpl_8", "scmc-ccm-mservice", new Object[0]));
            return result;
        }

        try {
            // Only the filtered Map elements reach the facade, in their original order.
            return facade.queryCreditBalance(schemeParams);
        } catch (Exception e) {
            logger.error("查询信用档案余额失败", e);
            Map<String, Object> result = new HashMap(4);
            result.put("errormsg", ResManager.loadKDString("查询信用档案余额失败：{0}。", "CreditQueryServiceImpl_7", "scmc-ccm-mservice", new Object[]{e.getMessage()}));
            return result;
        }
    }
}
