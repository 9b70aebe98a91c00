/*
 * Shared dev portal helpers that check and delete local files, find the SVN setting of an app or
 * of a page's or script's business unit, and check developer ownership and permission. They also
 * decide whether a page or script may be deleted and deploy exported metadata files. Lookups go
 * through the platform query and business data service helpers, and user-facing texts are loaded
 * with ResManager from the bos-devportal-business group. Deletion checks show their refusal as a
 * tip on the given view and return false.
 */
package kd.bos.devportal.common.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 开发平台通用工具类
 */
public class AppUtils {

    private static final Log log = LogFactory.getLog(AppUtils.class);
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String SVNMANAGE = "svnmanage";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";

    /**
     * 用户主目录
     */
    public static final String USER_HOME = System.getProperty("user.home");

    private AppUtils() {
    }

    /**
     * 校验文件路径，路径中不允许出现“..”
     */
    public static String checkFilePath(String path) {
        // Splits on both / and \ and rejects only a segment that is exactly .., so a/../b throws
        // while a/..b passes; null is returned unchanged.
        if (path != null && Arrays.asList(path.split("[/\\\\]")).contains("..")) {
            throw new KDBizException(String.format(ResManager.loadKDString("非法的文件路径：%s", "AppUtils_0",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]), path));
        }
        return path;
    }

    /**
     * 删除文件或目录（包括目录下的所有内容）
     */
    public static void deleteKd(File file) {
        // Children are deleted first because a directory can only be removed once empty; listFiles
        // gives null for a plain file or on an I/O error, which ends the recursion.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteKd(child);
            }
        }
        // A failed delete is only logged, so the caller is not told that something was left
        // behind.
        if (file.exists() && !file.delete()) {
            log.info("delete file failed: " + file.getPath());
        }
    }

    public static void deleteFile(String path) {
        // The path is checked for .. segments before anything is deleted.
        deleteKd(new File(checkFilePath(path)));
    }

    /**
     * 记录操作日志
     */
    public static void addLog(String object, String operation, String text) {
        log.info(object + " " + operation + ": " + text);
    }

    public static String getSVNPathByAppId(String appId) {
        DynamicObject setting = getSVNSetting(appId, null);
        return setting == null ? null : setting.getString("svnpath");
    }

    public static String getSVNPathByAppId(String appId, String id) {
        DynamicObject setting = getSVNSetting(appId, id);
        return setting == null ? null : setting.getString("svnpath");
    }

    /**
     * 获取应用的svn配置：先取页面或脚本所在业务单元的配置，再取应用的配置
     *
     * @param appId 应用id
     * @param id    页面或脚本id，可为空
     */
    public static DynamicObject getSVNSetting(String appId, String id) {
        // Every lookup is limited to the app and to settings whose managetype is svn.
        QFilter appFilter = new QFilter(BIZAPPID, "=", appId).and(new QFilter("managetype", "=", "svn"));
        String fields = "id,svnpath,localpath,bizunitid";
        if (StringUtils.isNotBlank(id)) {
            DynamicObject unitRel = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit",
                    new QFilter[]{new QFilter("form", "=", id)});
            // A script is loaded only when the id has no unit relation row as a form, and the
            // script's bizunitid then gives the unit.
            DynamicObject script = unitRel == null ? BusinessDataServiceHelper.loadSingle(id, "ide_pluginscript", BIZUNITID) : null;
            String unitId = unitRel != null ? unitRel.getString("bizunit") : script == null ? null : script.getString(BIZUNITID);
            if (StringUtils.isNotBlank(unitId)) {
                DynamicObject[] unitSettings = BusinessDataServiceHelper.load(SVNMANAGE, fields,
                        new QFilter[]{appFilter, new QFilter(BIZUNITID, "=", unitId)});
                // The first unit-level setting wins; with none, the search falls through to the
                // app-wide one.
                if (unitSettings.length > 0) {
                    return unitSettings[0];
                }
            }
        }
        // The app-wide setting is the row whose bizunitid is empty; the result is null when the
        // app has no such row.
        DynamicObject[] settings = BusinessDataServiceHelper.load(SVNMANAGE, fields,
                new QFilter[]{appFilter, new QFilter(BIZUNITID, "=", "")});
        return settings.length > 0 ? settings[0] : null;
    }

    /**
     * svn登录信息在会话中的缓存key
     */
    public static String getSessionKey(String svnPath, String sessionId) {
        // Concatenates without separators, e.g. path P, user id 1001 and session s1 give P1001s1,
        // so the key differs per user and per session.
        return svnPath + RequestContext.get().getUserId() + sessionId;
    }

    /**
     * 资源是否属于当前开发商（应用的开发商标识与平台设置 kd.bos.devportal.isv 相同）
     */
    public static boolean checkResourceBelongsToCurDeveloper(String appId) {
        DynamicObject app = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "isv");
        // An app id that loads nothing counts as not belonging to the current developer.
        if (app == null) {
            return false;
        }
        // A missing isv and an unset property both become empty strings, so an app with no
        // developer tag matches when kd.bos.devportal.isv is not set.
        String isv = StringUtils.isBlank(app.getString("isv")) ? "" : app.getString("isv");
        return System.getProperty("kd.bos.devportal.isv", "").equals(isv);
    }

    public static String getNoPermissionTips() {
        return ResManager.loadKDString("当前开发商没有该资源权限。", "AppUtils_1", BOS_DEVPORTAL_BUSINESS, new Object[0]);
    }

    public static boolean checkPagePermission(String formNumber, String permItemId) {
        // Checks the current user against the given form number and permission item under a fixed
        // app id.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), "0MKR+6YKYTIV", formNumber, permItemId);
    }

    /**
     * 校验资源是否可以删除：页面被其他页面继承、脚本被引用时不能删除
     */
    public static boolean checkDeleteResource(String id, String appId, IFormView view, String type, String source) {
        // A page cannot be deleted while any form metadata row names it as parentid; only the page
        // and script types are checked, and other types return true.
        if ("page".equals(type) && QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("parentid", "=", id)})) {
            view.showTipNotification(ResManager.loadKDString("页面已被其他页面继承，无法删除。", "AppUtils_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return false;
        }
        if ("script".equals(type) && isScriptBeReferenced(id)) {
            view.showTipNotification(ResManager.loadKDString("脚本已被引用，无法删除。", "AppUtils_3", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return false;
        }
        return true;
    }

    public static boolean isScriptBeReferenced(String scriptId) {
        // True when any page-to-script relation row holds this script id.
        return QueryServiceHelper.exists("bos_devp_pagerelscript", new QFilter[]{new QFilter("scriptid", "=", scriptId)});
    }

    /**
     * 部署目录中导出的所有元数据文件，并重新生成运行时元数据；失败信息记录在msg的ERROR中
     */
    public static void getMetadataContent(File folder, JSONObject msg) {
        File[] files = folder.listFiles();
        // A folder that is missing or not a directory gives null, and nothing is deployed or
        // reported.
        if (files == null) {
            return;
        }
        for (File file : files) {
            try {
                String content = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                // Each file is read as UTF-8 and deployed, and every metadata id the deploy
                // returns gets its runtime metadata rebuilt.
                List<String> ids = MetadataDao.deployMetadata(content);
                ids.forEach(MetadataDao::rebuildRuntimeMetaById);
            } catch (Exception e) {
                // A failing file is logged and skipped so the rest still deploy; msg keeps only
                // the last failure's message under ERROR.
                log.error(e);
                msg.put("ERROR", e.getMessage());
            }
        }
    }
}
