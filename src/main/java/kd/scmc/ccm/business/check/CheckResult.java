/*
 * Holds one bill's credit check outcome. checkCredits sets messageType to "success" or "error" and
 * joins all failure texts with ";", leaving message empty when the bill passes.
 */
package kd.scmc.ccm.business.check;

/**
 * 单据信控校验结果
 */
public class CheckResult {

    private boolean success;
    private String message;
    private String billno;
    private String messageType;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBillno() {
        return billno;
    }

    public void setBillno(String billno) {
        this.billno = billno;
    }

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }
}
