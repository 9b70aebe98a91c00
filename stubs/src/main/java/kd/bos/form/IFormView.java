/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

public interface IFormView {

    FormShowParameter getFormShowParameter();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showErrorNotification(String msg);

    void showSuccessNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack);

    void openUrl(String url);

    void sendFormAction(IFormView view);

    Object getService(Class<?> serviceClass);
}
