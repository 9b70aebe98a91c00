/*
 * Decides whether a metadata item is locked against the current user, and removes lock rows. An
 * instance built with the two-argument constructor holds the lock holder's name and the lock flag,
 * and init fills the list of exempt items. verify first checks the dev_form_lock parameter, then
 * the exempt list, and then compares the lock holder with the request's user. deleteLock removes
 * every bos_app_locking row whose formnumber matches the given value.
 */
package kd.bos.devportal.business;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 元数据锁定校验
 */
public class LockVerify {

    /**
     * 锁定用户
     */
    private String userName;

    /**
     * 是否锁定
     */
    private boolean isLock;

    private static final String FORMNUMBER = "formnumber";

    /**
     * 锁定元数据
     */
    private static final String BOS_APP_LOCKING = "bos_app_locking";

    /**
     * 不需要进行校验的项
     */
    private List<String> lockItems = new ArrayList<>(4);

    /**
     * The no-argument constructor leaves lockItems empty, so no item is exempt unless init is
     * called afterwards.
     */
    public LockVerify() {
    }

    public LockVerify(String userName, boolean isLock) {
        this.userName = userName;
        this.isLock = isLock;
        init();
    }

    /**
     * 返回的数据格式
     */
    private static final String RESULT = "result";
    private static final String USER_NAME = "username";

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public boolean isLock() {
        return isLock;
    }

    public void setLock(boolean lock) {
        isLock = lock;
    }

    /**
     * Appends on each call, so calling it twice adds duplicate entries; contains still gives the
     * same answers.
     */
    public final void init() {
        //无需进行校验的类型
        lockItems.add("addnewunit");
        lockItems.add("addnewpage");
        lockItems.add("importpage");
        lockItems.add("fastinherit");
    }

    /**
     * 校验锁定状态
     *
     * @param item 操作项
     * @return map
     */
    public Map<String, Object> verify(String item) {
        // The result starts as false, meaning not blocked, and every early return leaves it that
        // way.
        Map<String, Object> result = new HashMap<>(2);
        result.put(RESULT, false);
        Object devFormLock = DevportalVerify.getParameter("dev_form_lock");
        // A missing or false dev_form_lock parameter turns lock checking off completely.
        if (devFormLock == null || !((Boolean) devFormLock).booleanValue()) {
            return result;
        }
        //如果无需进行校验
        if (item != null && lockItems.contains(item)) {
            return result;
        }
        //如果锁定
        if (isLock) {
            String currentUser = RequestContext.get().getUserName();
            // A null holder counts as a different user. Example: the lock is held by "u1" and the
            // request user is "u2", so the result is true with username "u1".
            if (userName == null || !userName.equals(currentUser)) {
                result.put(RESULT, true);
                result.put(USER_NAME, userName);
            } else {
                // If isLock is false this branch is skipped, and the result keeps the false set at
                // the start.
                result.put(RESULT, false);
            }
        }
        return result;
    }

    /**
     * 删除锁定表中的锁
     *
     * @param formNumber 表单标识
     */
    public void deleteLock(String formNumber) {
        // Matches formnumber by equality, and all matching lock rows are deleted.
        QFilter qFilter = new QFilter(FORMNUMBER, "=", formNumber);
        QFilter[] qFilters = {qFilter};
        DeleteServiceHelper.delete(BOS_APP_LOCKING, qFilters);
    }
}
