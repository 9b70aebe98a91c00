/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

public class ConfirmCallBackListener {

    private final String callBackId;

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public String getCallBackId() {
        return callBackId;
    }
}
