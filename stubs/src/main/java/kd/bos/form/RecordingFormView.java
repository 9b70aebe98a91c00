/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

/** The host's view: records every call so that the caller's result can be read back. */
public class RecordingFormView implements IFormView, IClientViewProxy {

    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final List<String> messages = new ArrayList<>();
    public final List<String> tips = new ArrayList<>();
    public final List<String> errors = new ArrayList<>();
    public final List<String> successes = new ArrayList<>();
    /** Confirms as {text, options, callback id}. */
    public final List<Object[]> confirms = new ArrayList<>();
    public final List<String> urls = new ArrayList<>();
    /** Client actions as {action, param}. */
    public final List<Object[]> actions = new ArrayList<>();
    /** Views this view sent its form actions to. */
    public final List<IFormView> formActionTargets = new ArrayList<>();

    private final FormShowParameter formShowParameter;
    private final IFormView parentView;

    public RecordingFormView(FormShowParameter formShowParameter, IFormView parentView) {
        this.formShowParameter = formShowParameter;
        this.parentView = parentView;
    }

    public RecordingFormView() {
        this(new FormShowParameter(), null);
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    @Override
    public IFormView getParentView() {
        return parentView;
    }

    /**
     * Each show, confirm, openUrl, sendFormAction and addAction call here only appends to its
     * public list in this stub, while the platform's view sends the request on to the client.
     */
    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String msg) {
        messages.add(msg);
    }

    @Override
    public void showTipNotification(String msg) {
        tips.add(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        errors.add(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        successes.add(msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        confirms.add(new Object[]{msg, options, callBack.getCallBackId()});
    }

    @Override
    public void openUrl(String url) {
        urls.add(url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        formActionTargets.add(view);
    }

    @Override
    public Object getService(Class<?> serviceClass) {
        return serviceClass.isInstance(this) ? this : null;
    }

    @Override
    public void addAction(String action, Object param) {
        actions.add(new Object[]{action, param});
    }

    public FormShowParameter lastShownForm() {
        return shownForms.isEmpty() ? null : shownForms.get(shownForms.size() - 1);
    }
}
