/*
 * Answers outside queries as plain maps and lists. It returns an entity's registered credit
 * fields, the schemes open to an organization when the entity has an active bill strategy, and the
 * current quota and balance for pairs of scheme and dimension value.
 */
package kd.scmc.ccm.business.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 对外查询：单据注册信息、可用的信控方案、信用档案余额
 */
public class CreditQueryServiceFacade {

    private final CreditService engine = new CreditService();

    /**
     * @return {entityKey, selectors:[{field, type}]}，单据未注册时抛出异常
     */
    public Map<String, Object> queryEntityConfig(String entityKey) {
        List<Map<String, Object>> selectors = new ArrayList<>();
        // getSelectors throws a KDBizException when the entity is not registered, so an unknown
        // entity yields an exception rather than an empty list.
        for (DynamicObject selector : engine.getSelectors(entityKey)) {
            Map<String, Object> item = new LinkedHashMap<>(2);
            item.put("field", selector.getString("field"));
            item.put("type", selector.getString("type"));
            selectors.add(item);
        }
        Map<String, Object> result = new HashMap<>(2);
        result.put("entityKey", entityKey);
        result.put("selectors", selectors);
        return result;
    }

    /**
     * @return {schemes:[{id, number, name, roletype, field, currency, singlecurcontrol}]}：
     *         单据有启用的单据策略时，适用该组织的信控方案
     */
    public Map<String, Object> queryCreditScheme(String entityKey, long orgId) {
        List<Map<String, Object>> schemes = new ArrayList<>();
        // Without an active ("C") bill strategy the scheme list stays empty.
        if (engine.getStrategy(entityKey) != null) {
            // currencyId is null, so single-currency schemes are not filtered by currency here.
            for (DynamicObject scheme : engine.getSchemes(orgId, null)) {
                String roleType = scheme.getString("dimension.roletype");
                Map<String, Object> item = new LinkedHashMap<>(8);
                item.put("id", scheme.getPkValue());
                item.put("number", scheme.getString("number"));
                item.put("name", scheme.getString("name"));
                item.put("roletype", roleType);
                // field is null when the scheme has no role type or the entity registers no
                // selector of that type.
                item.put("field", roleType == null ? null : engine.getSelectorField(entityKey, roleType));
                // Reports the currency's primary key, or null when the scheme has no currency.
                item.put("currency", scheme.getDynamicObject("currency") == null ? null : scheme.getDynamicObject("currency").getPkValue());
                item.put("singlecurcontrol", scheme.getBoolean("singlecurcontrol"));
                schemes.add(item);
            }
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("schemes", schemes);
        return result;
    }

    /**
     * @param schemes [{schemeId, dimensionValue}]
     * @return {balances:[{schemeId, dimensionValue, archiveId, quota, balance}]}，只含有信用档案的项
     */
    public Map<String, Object> queryCreditBalance(List<Map<String, Object>> schemes) {
        List<Map<String, Object>> balances = new ArrayList<>();
        for (Map<String, Object> item : schemes) {
            String dimensionValue = String.valueOf(item.get("dimensionValue"));
            // getArchive returns only the normal archive valid today; pairs without one are left
            // out of the result.
            DynamicObject archive = engine.getArchive(item.get("schemeId"), dimensionValue);
            if (archive != null) {
                Map<String, Object> balance = new LinkedHashMap<>(8);
                balance.put("schemeId", item.get("schemeId"));
                balance.put("dimensionValue", dimensionValue);
                balance.put("archiveId", archive.getPkValue());
                balance.put("quota", archive.getBigDecimal("quota"));
                balance.put("balance", archive.getBigDecimal("balance"));
                balances.add(balance);
            }
        }
        Map<String, Object> result = new HashMap<>(1);
        result.put("balances", balances);
        return result;
    }
}
