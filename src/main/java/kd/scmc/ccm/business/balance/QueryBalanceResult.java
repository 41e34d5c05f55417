/*
 * Carries one credit archive's figures for a scheme and dimension value, as filled by
 * CreditService from a bill's occupations or from a scheme and a list of dimension values.
 */
package kd.scmc.ccm.business.balance;

import java.math.BigDecimal;

/**
 * 信用档案余额查询结果
 */
public class QueryBalanceResult {

    private Long schemeId;
    private String schemeNumber;
    private String dimensionValue;
    private Long archiveId;
    /**
     * Quota and balance are copied from the archive at query time.
     */
    private BigDecimal quota;
    private BigDecimal balance;
    /**
     * The bill's occupation in scheme currency when built from a bill; null when built by
     * queryBalancebyScheme.
     */
    private BigDecimal amount;

    public Long getSchemeId() {
        return schemeId;
    }

    public void setSchemeId(Long schemeId) {
        this.schemeId = schemeId;
    }

    public String getSchemeNumber() {
        return schemeNumber;
    }

    public void setSchemeNumber(String schemeNumber) {
        this.schemeNumber = schemeNumber;
    }

    public String getDimensionValue() {
        return dimensionValue;
    }

    public void setDimensionValue(String dimensionValue) {
        this.dimensionValue = dimensionValue;
    }

    public Long getArchiveId() {
        return archiveId;
    }

    public void setArchiveId(Long archiveId) {
        this.archiveId = archiveId;
    }

    public BigDecimal getQuota() {
        return quota;
    }

    public void setQuota(BigDecimal quota) {
        this.quota = quota;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
