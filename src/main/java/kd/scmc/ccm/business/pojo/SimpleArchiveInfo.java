/*
 * Holds a credit archive's id and its balance, increase total and reduce total as plain decimal
 * strings, the form in which UpdateCache carries them.
 */
package kd.scmc.ccm.business.pojo;

/**
 * 信用档案的余额信息，金额以文本保存
 */
public class SimpleArchiveInfo {

    private String id;
    private String balance;
    private String increaseSum;
    private String reduceSum;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getIncreaseSum() {
        return increaseSum;
    }

    public void setIncreaseSum(String increaseSum) {
        this.increaseSum = increaseSum;
    }

    public String getReduceSum() {
        return reduceSum;
    }

    public void setReduceSum(String reduceSum) {
        this.reduceSum = reduceSum;
    }

    @Override
    public String toString() {
        // Renders all four fields for logging, for example
        // {id=1,balance=850,increaseSum=200,reduceSum=350}.
        return "{id=" + id + ",balance=" + balance + ",increaseSum=" + increaseSum + ",reduceSum=" + reduceSum + "}";
    }
}
