/*
 * Decides whether the current user may act on a business application. The three-argument
 * constructor stores the allowed application IDs, the action item and the target application ID,
 * and init marks ADDNEW and VIEW as exempt. verify reads the dev_permission parameter before it
 * delegates to checkUserPermission. getBizAppId looks up the application that owns a form, and the
 * two hasPermission overloads ask the permission service about one fixed application-isolation
 * permission item.
 */
package kd.bos.devportal.business;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.devportal.business.util.DevportalVerify;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class PermissionVerify {

    /**
     * 打印日志
     */
    public static final Log logger = LogFactory.getLog(PermissionVerify.class);

    /**
     * 不需要进行鉴权的行为
     */
    private List<String> appItems = new ArrayList<>(2);

    /**
     * 允许操作的业务应用ID集合
     */
    private Set<String> bizApps;

    /**
     * 行为
     */
    private String item;

    /**
     * 业务应用ID
     */
    private String bizAppId;

    /**
     * With this constructor, bizAppId stays null, so checkUserPermission returns true.
     */
    public PermissionVerify() {
    }


    public PermissionVerify(Set<String> apps, String item, String bizAppId) {
        this.bizApps = apps;
        this.item = item;
        this.bizAppId = bizAppId;
        init();
    }


    /**
     * 初始化
     */
    public final void init() {
        appItems.add("ADDNEW");
        appItems.add("VIEW");
    }


    /**
     * 校验
     *
     * @return 是否校验通过
     */
    public boolean verify() {
        // If dev_permission is missing or false, checking is off and the call passes.
        Object devPermission = DevportalVerify.getParameter("dev_permission");
        if (devPermission == null) {
            return true;
        }
        if (!(boolean) devPermission) {
            return true;
        }
        return checkUserPermission();
    }

    /**
     * 校验用户权限
     *
     * @return 是否校验通过
     */
    public boolean checkUserPermission() {
        //如果是不需要校验的项 或者没有业务应用ID
        if ((item != null && appItems.contains(item)) || bizAppId == null) {
            return true;
        }
        // Set.add returns true only when bizAppId was not already in the set, which means it is
        // not allowed; the remove that follows puts the caller's set back. Example: the set is
        // {"A"} and bizAppId is "B", so the result is false; with bizAppId "A", add returns false
        // and the result is true. A null set always passes.
        if (bizApps != null && bizApps.add(bizAppId)) {
            bizApps.remove(bizAppId);
            return false;
        }
        return true;
    }

    /**
     * 获取表单所属业务应用ID
     *
     * @param bizId 表单ID
     * @return 业务应用ID
     */
    public String getBizAppId(String bizId) {
        QFilter qFilter = new QFilter("id", "=", bizId);
        QFilter[] qFilters = {qFilter};
        // Reads the bos_formmeta row with the matching id; getBizAppId returns null when no row is
        // found.
        DynamicObject appInfo = BusinessDataServiceHelper.loadSingleFromCache("bos_formmeta", qFilters);
        if (appInfo == null) {
            return null;
        }
        return appInfo.getString("bizappid");
    }

    /**
     * 校验用户是否拥有应用隔离权限
     *
     * @return 是否允许用户进行操作
     */
    public boolean hasPermission() {
        // Uses the current request's user ID and checks the same permission item as the deprecated
        // overload.
        long userId = RequestContext.get().getCurrUserId();
        final String appId = "0MKR+6YKYTIV";
        final String entityNumber = "bos_app_isolation";
        final String permItemId = "2KWZJQMNT=PV";
        boolean isPermission = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        // Logs the outcome on every call.
        logger.info("PermissionVerify hasPermission() result: " + isPermission);
        return isPermission;
    }

    /**
     * 校验用户权限(弃用)
     * @param userId 用户ID
     * @return 是否有权限（合规返回true, 否则返回 false）
     */
    @Deprecated
    public boolean hasPermission(long userId) {
        final String appId = "0MKR+6YKYTIV";
        final String entityNumber = "bos_app_isolation";
        final String permItemId = "2KWZJQMNT=PV";
        boolean isPermission = PermissionServiceHelper.checkPermission(userId, appId, entityNumber, permItemId);
        logger.info("PermissionVerify hasPermission result : " + isPermission);
        return isPermission;
    }


}
