/*
 * Static helpers behind the page actions of a developer-portal tree: almost every public method
 * reads the selected node id from the JSON argument and the app id from the calling plugin's show
 * parameter, looks up the page's form metadata and its business-unit link, then opens a modal
 * form. Each modal form gets custom params and a named close callback that the calling plugin
 * handles. Values those callbacks need (bizunitid, formid, iscollection, svnmsg, pathmsg and
 * others) are put into the plugin's page cache, so the plugin must read the same keys after the
 * form closes. Only deletePage and createRecycleBinFormData change data themselves: they snapshot
 * the form into the recycle bin and then remove it and its links in one transaction. The SVN
 * helpers check in through a login or choose dialog, or export deploy files from SVN into a
 * temporary folder.
 */
package kd.bos.devportal.business.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.UnitTestServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.FileUtils;

/**
 * Has no instance state; every method is static, and anything kept between an action and its
 * callback lives in the passed plugin's page cache.
 */
public class BizPageOperationUtil {

    /**
     * Check-in type that checkInPage passes to checkInResource, which caches it under checkintype.
     */
    private static final String PAGETYPE = "PAGE_TYPE";

    private static final String BIZAPPID = "bizappid";

    /**
     * Resource project name given to every ResManager.loadKDString call for localized texts.
     */
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    private static final String NODEID = "nodeid";

    private static final String NODE_TYPE = "nodetype";

    private static final String BIZUNITID = "bizunitid";

    private static final String SVNMSG = "svnmsg";

    private static final String BOS_FORMMETA = "bos_formmeta";

    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";

    private static final String BIZUNIT = "bizunit";

    private static final String FORMID = "formid";

    private static final String BIZPAGEOPERATIONUTIL_2 = "BizPageOperationUtil_2";

    private static final String BIZID = "bizid";

    private static final String MODELTYPE = "modeltype";

    private static final String NUMBER = "number";

    /**
     * Custom param key "bizAppId" with a capital I, used by extendPage and printTemplate; the
     * other dialogs receive the app id under the lowercase "bizappid" key.
     */
    private static final String BIZ_APP_ID = "bizAppId";

    private static final String ISINHERIT = "isinherit";

    /**
     * Runs two checks in order: the app must belong to the current developer, then the page-list
     * permission item must be granted. Either failure shows a message and opens nothing.
     */
    public static void addNewPage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            plugin.getView().showTipNotification(AppUtils.getNoPermissionTips());
            return;
        }
        // Permission is checked against the page-list form with a fixed permission item id;
        // deletePageConfirm checks a different item id on the same form.
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "47156aff000000ac");
        if(!hasPermission) {
            plugin.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageOperationUtil_0", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return;
        }
        String nodeId = arg.getString(NODEID);
        String nodeType = arg.getString(NODE_TYPE);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_entrance");
        parameter.setCaption(ResManager.loadKDString("创建向导", "BizPageOperationUtil_1", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        // Fills the wizard's type, app and unit params and returns the unit id; for a node type
        // other than unit, page or script it sets nothing and returns "", which is then cached.
        String bizUnitId = configParamById(nodeId, nodeType, parameter, plugin);
        // The newPageWindowClose callback can read the target unit from the cache, because the
        // wizard result alone does not carry it.
        plugin.getPageCache().put(BIZUNITID, bizUnitId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = new CloseCallBack(plugin, "newPageWindowClose");
        parameter.setCloseCallBack(callBack);
        parameter.setStatus(OperationStatus.ADDNEW);
        plugin.getView().showForm(parameter);
    }

    /**
     * Only asks for confirmation; nothing is deleted here. The formid, bizunitid and iscollection
     * values cached below line up with deletePage's three parameters, though iscollection is
     * cached as the text "true" or "false".
     */
    public static void deletePageConfirm(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        if(!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            plugin.getView().showTipNotification(AppUtils.getNoPermissionTips());
            return;
        }
        boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
        if(!hasPermission) {
            plugin.getView().showMessage(ResManager.loadKDString("没有权限，请添加权限后再试。", "BizPageOperationUtil_0", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return;
        }
        String formId = arg.getString(NODEID);
        String jSessionId = arg.getString(SVNMSG);
        String type = (String) arg.get(NODE_TYPE);
        //检查该页面是否可删除
        boolean checkDeleteResource = AppUtils.checkDeleteResource(formId, bizAppId, plugin.getView(), "page", "KDE");
        if(!checkDeleteResource) {
            return;
        }
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        String formName = formInfo.getString("name");
        QFilter qUser = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
        QFilter qForm = new QFilter("bizpage", "=", formId);
        // Starts as "false" and becomes "true" only when the current user has a shortcut row for
        // this page.
        String isCollection = "false";
        //判断该页面是否已经被收藏
        if(QueryServiceHelper.exists("bos_devportal_shortcut", new QFilter[]{qUser, qForm})) {
            isCollection = "true";
        }
        // For example, form id F1 collected by the user gives "F1-true", sent as the one-element
        // JSON array ["F1-true"] in the source param.
        String source = formId + "-" + isCollection;
        JSONArray pageArray = new JSONArray();
        pageArray.add(source);
        // Reassigned because the unit-link table stores the page in field "form", while the
        // shortcut table uses "bizpage".
        qForm = new QFilter("form", "=", formId);
        // queryOne yields one link row; its bizunit value identifies the unit this page sits in.
        DynamicObject pageInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = pageInfo.getString(BIZUNIT);
        plugin.getPageCache().put(FORMID, formId);
        plugin.getPageCache().put(BIZUNITID, bizUnitId);
        plugin.getPageCache().put("iscollection", isCollection);
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devportal_confirmdel");
        parameter.setCaption(String.format(ResManager.loadKDString("删除\"%s\"", "BizPageOperationUtil_23", BOS_DEVPORTAL_BUSINESS, new Object[0]), formName));
        parameter.setCustomParam("message", String.format(ResManager.loadKDString("确定删除页面%s吗？", "BizPageOperationUtil_3", BOS_DEVPORTAL_BUSINESS, new Object[0]), formName));
        parameter.setCustomParam(FORMID, formId);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam("formNumber", formName);
        parameter.setCustomParam("source", pageArray.toJSONString());
        parameter.setCustomParam("type", type);
        // The svnmsg value from the tree node is handed to the dialog under the name jsessionid.
        parameter.setCustomParam("jsessionid", jSessionId);
        parameter.setCloseCallBack(new CloseCallBack(plugin, "pageDeleteCallBack"));
        plugin.getView().showForm(parameter);
    }

    /**
     * Inside one required transaction it removes this unit's link to the form, the current user's
     * shortcut when isCollected, saves a recycle-bin snapshot, deletes the form metadata, and on
     * success removes script links. Each step also writes a log entry. Returns the map from
     * MetadataDao.delFormMetadata; exceptions are not rethrown.
     */
    public static Map<String, Object> deletePage(String formId, String bizUnitId, boolean isCollected) {
        // Returned untouched when anything fails before delFormMetadata runs, so the caller then
        // gets a map with no success key.
        Map<String, Object> result = new HashMap(16);
        // 在事物中删除页面及一系列关联表数据
        try (TXHandle tx = TX.required()) {
            try {
                QFilter unitFilter = new QFilter(BIZUNIT, "=", bizUnitId);
                QFilter formFilter = new QFilter("form", "=", formId);
                QFilter[] filters = new QFilter[]{unitFilter, formFilter};
                // Filtered on both unit and form, so only the link between this unit and this form
                // is removed.
                DeleteServiceHelper.delete(BOS_DEVPORTAL_UNITRELFORM, filters);
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("删除", BIZPAGEOPERATIONUTIL_2, BOS_DEVPORTAL_BUSINESS, new Object[0]), ResManager.loadKDString("删除表单和功能分组的关联关系", "BizPageOperationUtil_4", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                if(isCollected) {
                    // The shortcut delete is limited to the current user; other users' shortcuts
                    // to the page are not touched.
                    QFilter userFilter = new QFilter("user", "=", Long.valueOf(RequestContext.get().getUserId()));
                    QFilter pageFilter = new QFilter("bizpage", "=", formId);
                    QFilter[] shortcutFilters = new QFilter[]{userFilter, pageFilter};
                    DeleteServiceHelper.delete("bos_devportal_shortcut", shortcutFilters);
                    AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("删除", BIZPAGEOPERATIONUTIL_2, BOS_DEVPORTAL_BUSINESS, new Object[0]), ResManager.loadKDString("删除表单的收藏", "BizPageOperationUtil_5", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
                // Must run before delFormMetadata: the snapshot reads the form's deploy files and
                // number, which would be gone afterwards.
                DynamicObject obj = createRecycleBinFormData(formId, ResManager.loadKDString("在KDE中通过表单删除操作", "BizPageOperationUtil_6", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                SaveServiceHelper.save(new DynamicObject[]{obj});
                AppUtils.addLog(BOS_FORMMETA, ResManager.loadKDString("删除", BIZPAGEOPERATIONUTIL_2, BOS_DEVPORTAL_BUSINESS, new Object[0]), ResManager.loadKDString("删除表单", "BizPageOperationUtil_7", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                // type and masterid are read before the metadata is deleted, because the form row
                // is no longer there after that.
                DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
                String devType = formInfo.getString("type");
                String masterId = formInfo.getString("masterid");
                result = MetadataDao.delFormMetadata(formId);
                // Only for a form whose type is "2" and whose master form still exists: the
                // master's runtime metadata is rebuilt once this form is gone.
                if("2".equals(devType) && QueryServiceHelper.exists(BOS_FORMMETA, masterId)) {
                    MetadataDao.rebuildRuntimeMetaById(masterId);
                }
                // When success is false, the thrown KDException lands in the catch below and marks
                // rollback. The link, shortcut and recycle-bin writes are undone, and the caller
                // gets the failing map back. A missing success key fails the unboxing and takes
                // the same path.
                if(!(Boolean) result.get("success")) {
                    throw new KDException(BosErrorCode.deleteFailed, new Object[]{ResManager.loadKDString("元数据有依赖，删除失败。", "BizPageOperationUtil_8", BOS_DEVPORTAL_BUSINESS, new Object[0])});
                }
                else {
                    QFilter qFilter = new QFilter("pageid", "=", formId);
                    // Page-script relations are removed only after the metadata delete has
                    // reported success.
                    DeleteServiceHelper.delete("bos_devp_pagerelscript", new QFilter[]{qFilter});
                }
            }
            catch(Exception e) {
                // Marks the whole transaction for rollback and swallows the exception, so the
                // caller learns of failure only through the returned map.
                tx.markRollback();
                result.replace("success", true, false);
            }
        }
        return result;
    }

    /**
     * Entry point for the page check-in action; it reads the form id and svnmsg from the tree node
     * and checks in with the PAGE_TYPE type.
     */
    public static void checkInPage(JSONObject arg, AbstractFormPlugin plugin) {
        String formId = arg.getString(NODEID);
        String svnmsg = arg.getString(SVNMSG);
        checkInResource(formId, PAGETYPE, svnmsg, plugin);
    }

    /**
     * First resolves the app's SVN info and caches it, then has UnitTestServiceHelper.canCheckIn
     * validate the form, and finally opens either the SVN choose dialog or the SVN login dialog.
     * Every return before the final showForm leaves no dialog open.
     */
    public static void checkInResource(String formId, String type, String svnMsg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        JSONObject pathMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
        // A non-blank ERROR entry aborts before anything is cached.
        if(StringUtils.isNotBlank(pathMsg.get("ERROR"))) {
            plugin.getView().showErrorNotification((String) pathMsg.get("ERROR"));
            return;
        }
        //增加元数据校验
        plugin.getPageCache().put("pathmsg", pathMsg.toJSONString());
        // These keys are written before canCheckIn runs, so they stay in the cache even when the
        // check fails below.
        plugin.getPageCache().put(BIZID, formId);
        plugin.getPageCache().put("checkintype", type);
        String message = UnitTestServiceHelper.canCheckIn(formId);
        // canCheckIn returns JSON text with code and msg; only code "0" lets the check-in go on,
        // and any other code shows msg in an error.
        JSONObject jsonMsg = (JSONObject) JSONObject.parse(message);
        String msg = jsonMsg.getString("msg");
        String code = jsonMsg.getString("code");
        if(!"0".equals(code)) {
            plugin.getView().showErrorNotification(String.format(ResManager.loadKDString("签入失败。失败原因：%s", "BizPageOperationUtil_24", BOS_DEVPORTAL_BUSINESS, new Object[0]), msg));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack callBack = null;
        // A blank value and the literal text "undefined" both count as no SVN session, which leads
        // to the login dialog instead.
        if(!StringUtils.isBlank(svnMsg) && !"undefined".equals(svnMsg)) {
            parameter.setFormId("bos_devp_svnchoose");
            parameter.setCustomParam(BIZID, formId);
            parameter.setCaption(ResManager.loadKDString("签入SVN", "BizPageOperationUtil_11", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            parameter.setCustomParam("type", type);
            callBack = new CloseCallBack(plugin, "svncheckincallback");
        }
        else {
            // A fresh random UUID becomes the session value; the one cached before is kept under
            // old_svnmsg so it survives the overwrite below.
            svnMsg = UUID.randomUUID().toString();
            plugin.getPageCache().put("old_svnmsg", plugin.getPageCache().get(SVNMSG));
            parameter.setFormId("bos_devp_svnlogin");
            parameter.setCaption(ResManager.loadKDString("登录SVN", "BizPageOperationUtil_10", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            callBack = new CloseCallBack(plugin, "svnlogincallback");
        }
        // In both branches the cache ends up holding the session value that goes with the dialog
        // opened, either the one passed in or the generated UUID.
        plugin.getPageCache().put(SVNMSG, svnMsg);
        // The callback name tells the plugin which dialog closed: svncheckincallback after
        // choosing, svnlogincallback after logging in.
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Checks app ownership, caches the form id under formid, then asks for confirmation; the
     * update itself is expected from the plugin's updateSVNCallBack confirm handler.
     */
    public static void updatePage(JSONObject arg, AbstractFormPlugin plugin) {
        if(!AppUtils.checkResourceBelongsToCurDeveloper(ScriptOperationUtil.getCurrentBizAppId(plugin))) {
            plugin.getView().showTipNotification(AppUtils.getNoPermissionTips());
            return;
        }
        String formId = arg.getString(NODEID);
        plugin.getPageCache().put(FORMID, formId);
        plugin.getView().showConfirm(ResManager.loadKDString("确定从SVN更新元数据?", "BizPageOperationUtil_12", BOS_DEVPORTAL_BUSINESS, new Object[0]), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("updateSVNCallBack"));
    }

    /**
     * 更新在svn上的表单元数据至云端
     */
    public static void updateSVNCallBack(String formId, AbstractFormPlugin plugin) {
        //调用更新云端元数据方法
        JSONObject msg = new JSONObject();
        // Without an SVN path configured for the current app, the user is told to set one and
        // nothing is downloaded.
        String svnPath = AppUtils.getSVNPathByAppId(ScriptOperationUtil.getCurrentBizAppId(plugin));
        if(StringUtils.isBlank(svnPath)) {
            plugin.getView().showMessage(ResManager.loadKDString("请先配置SVN路径。", "BizPageOperationUtil_13", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return;
        }
        // Deploy files are exported from the metadata folder under the app's SVN path.
        svnPath = svnPath + "/metadata";
        List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
        // The temporary download folder, one per call, sits under the user home directory and is removed both on
        // the first error and after success.
        String localPath = AppUtils.USER_HOME + File.separator + "KINGDEEUPDATEDOWNLOAD" + Uuid16.create();
        String checkLocalPath = AppUtils.checkFilePath(localPath);
        File filePath = new File(FileUtils.cleanString(checkLocalPath));
        if(!filePath.exists()) {
            filePath.mkdirs();
        }
        // Each deploy file of the form is exported by name; the first export with a non-blank
        // ERROR deletes the folder, shows that error and stops, so no exported file is processed.
        if(list.size() > 0) {
            for(int i = 0; i < list.size(); ++i) {
                String dymFileName = list.get(i).getFileName();
                msg = SVNUtil.doExport(svnPath, dymFileName, filePath);
                String errMsg = msg.getString("ERROR");
                if(StringUtils.isNotBlank(errMsg)) {
                    AppUtils.deleteFile(localPath);
                    plugin.getView().showMessage(errMsg);
                    return;
                }
            }
        }
        // msg here is the result of the last export, or the empty object made at the start when
        // the form has no deploy files.
        AppUtils.getMetadataContent(filePath, msg);
        AppUtils.deleteFile(localPath);
        plugin.getView().showMessage(ResManager.loadKDString("更新SVN元数据成功。", "BizPageOperationUtil_14", BOS_DEVPORTAL_BUSINESS, new Object[0]));
    }

    /**
     * Opens the inherit dialog with the parent page's id, app and unit; the inheritPageWindowClose
     * callback handles the result.
     */
    public static void extendPage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String formId = arg.getString(NODEID);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        // A form that cannot be loaded counts as inheritable; only a loaded form whose isinherit
        // flag is false is refused.
        boolean isInherit = formInfo == null || formInfo.getBoolean(ISINHERIT);
        if(!isInherit) {
            plugin.getView().showTipNotification(ResManager.loadKDString("本页面不允许被继承。", "BizPageOperationUtil_22", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return;
        }
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        FormShowParameter parameter = new FormShowParameter();
        // Model type, parent name and parent number are passed only when the form was loaded;
        // parentId is always the node id.
        if(formInfo != null) {
            String modeltype = formInfo.getString(MODELTYPE);
            String parentName = formInfo.getString("name");
            String parentNumber = formInfo.getString(NUMBER);
            parameter.setCustomParam(MODELTYPE, modeltype);
            parameter.setCustomParam("parentName", parentName);
            parameter.setCustomParam("parentNumber", parentNumber);
        }
        parameter.setFormId("bos_devp_pageinherit");
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam("parentId", formId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("继承页面", "BizPageOperationUtil_15", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(plugin, "inheritPageWindowClose");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens a copy dialog with the page's name, number, app, unit and form id; copyPageWindowClose
     * handles the result.
     */
    public static void copyPage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String formId = arg.getString(NODEID);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        String formName = formInfo.getString("name");
        String formNumber = formInfo.getString(NUMBER);
        FormShowParameter parameter = new FormShowParameter();
        // Defaults to "", which picks the general form-copy dialog below.
        String modelType = "";
        if(formInfo != null) {
            modelType = formInfo.getString(MODELTYPE);
        }
        // Print-model pages use the page copy dialog; every other model type, including the empty
        // default, uses the form copy dialog.
        if(StringUtils.equals("PrintModel", modelType)) {
            parameter.setFormId("bos_devportal_copypage");
        }
        else {
            parameter.setFormId("bos_devportal_formcopy");
        }
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("pagename", formName);
        parameter.setCustomParam("pagenumber", formNumber);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam("bizformid", formId);
        CloseCallBack callBack = new CloseCallBack(plugin, "copyPageWindowClose");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the move dialog with the page's current unit, its form id and its basedatafield value
     * as bizentityid.
     */
    public static void movePage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String formId = arg.getString(NODEID);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_movepage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam("bizformid", formId);
        parameter.setCustomParam("bizentityid", formInfo.getString("basedatafield"));
        CloseCallBack callBack = new CloseCallBack(plugin, "movepagecallback");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
        // Cached after showForm is called, but still read by movepagecallback, which runs only
        // once the modal dialog closes.
        plugin.getPageCache().put(BIZUNITID, bizUnitId);
    }

    /**
     * Unlike the page actions, the node id here is a business-unit id, because pages are imported
     * into a unit.
     */
    public static void importPage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String bizUnitId = arg.getString(NODEID);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_importpage");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        CloseCallBack callBack = new CloseCallBack(plugin, "importpagecallback");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Passes the page's unit, id and number to the export dialog; the type param has the same text
     * as the PAGETYPE constant.
     */
    public static void exportPage(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String bizFormid = arg.getString(NODEID);
        QFilter qForm = new QFilter("form", "=", bizFormid);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(bizFormid, BOS_FORMMETA);
        String bizFormNumber = formInfo.getString(NUMBER);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setCaption(ResManager.loadKDString("导出页面", "BizPageOperationUtil_16", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_exportsource");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam(BIZID, bizFormid);
        parameter.setCustomParam("bizformnumber", bizFormNumber);
        parameter.setCustomParam("type", "PAGE_TYPE");
        CloseCallBack callBack = new CloseCallBack(plugin, "exportsourcecallback");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the print dialog for the page's base entity (basedatafield.id), and also caches the
     * unit id for the pringPageWindowClose callback.
     */
    public static void printTemplate(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String formId = arg.getString(NODEID);
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        String entityId = formInfo.getString("basedatafield.id");
        String pageName = formInfo.getString("name");
        String pageNumber = formInfo.getString(NUMBER);
        plugin.getPageCache().put(BIZUNITID, bizUnitId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pageprint");
        parameter.setCustomParam(BIZ_APP_ID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam("entityId", entityId);
        parameter.setCustomParam("pagename", pageName);
        parameter.setCustomParam("pagenumber", pageNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("打印页面", "BizPageOperationUtil_17", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(plugin, "pringPageWindowClose");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Same lookup as printTemplate but also passes the model type, and opens the layout dialog
     * with the layoutPageWindowClose callback.
     */
    public static void doLayout(JSONObject arg, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String formId = arg.getString(NODEID);
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        String modelType = formInfo.getString(MODELTYPE);
        String entityId = formInfo.getString("basedatafield.id");
        String pageName = formInfo.getString("name");
        String pageNumber = formInfo.getString(NUMBER);
        plugin.getPageCache().put(BIZUNITID, bizUnitId);
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagelayout");
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        parameter.setCustomParam(MODELTYPE, modelType);
        parameter.setCustomParam("entityid", entityId);
        parameter.setCustomParam("pagename", pageName);
        parameter.setCustomParam("pagenumber", pageNumber);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("页面布局", "BizPageOperationUtil_18", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(plugin, "layoutPageWindowClose");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * The current app from ScriptOperationUtil is the app that will hold the extension; the source
     * page's unit, id, name and number go in params prefixed with ori.
     */
    public static void expandPage(JSONObject arg, AbstractFormPlugin plugin) {
        String formId = arg.getString(NODEID);
        String extbizAppId = ScriptOperationUtil.getCurrentBizAppId(plugin);
        QFilter qForm = new QFilter("form", "=", formId);
        DynamicObject unitInfo = QueryServiceHelper.queryOne(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qForm});
        String bizUnitId = unitInfo.getString(BIZUNIT);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA);
        String bizPageName = formInfo.getString("name");
        String bizPageNumber = formInfo.getString(NUMBER);
        String modelType = formInfo.getString(MODELTYPE);
        // The base entity is read here through "basedatafield_id".
        String entityId = formInfo.getString("basedatafield_id");
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_extappextpage");
        parameter.setCustomParam("extBizAppId", extbizAppId);
        parameter.setCustomParam("oriBizunitId", bizUnitId);
        parameter.setCustomParam("oriFormId", formId);
        parameter.setCustomParam("oriBizPageName", bizPageName);
        parameter.setCustomParam("oriBizPageNumber", bizPageNumber);
        parameter.setCustomParam("modelType", modelType);
        parameter.setCustomParam("entityid", entityId);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("扩展页面", "BizPageOperationUtil_19", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        CloseCallBack callBack = new CloseCallBack(plugin, "expandPageWindowClose");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * Fills one param map, either from this form or from its master, and opens the preview form
     * without a close callback.
     */
    public static void previewPage(JSONObject arg, AbstractFormPlugin plugin) {
        Map<String, Object> map = new HashMap(16);
        String nodeId = arg.getString(NODEID);
        DynamicObject formInfo = BusinessDataServiceHelper.loadSingle(nodeId, BOS_FORMMETA);
        String devType = formInfo.getString("type");
        // 新版本开发模式2为扩展,此行为通过授权页面查找到其开发模式为2时,需要将其重定为到原页面位置
        if("2".equals(devType)) {
            String masterId = formInfo.getString("masterid");
            // Loads only the listed fields of the master; if the master is missing, the map stays
            // empty and the preview form gets no formid.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(masterId, BOS_FORMMETA, "id,name,number,modeltype,basedatafield");
            if(obj != null) {
                map.put(FORMID, obj.getString("id"));
                map.put("formname", obj.getString("name"));
                map.put("formnumber", obj.getString(NUMBER));
                map.put(MODELTYPE, obj.getString(MODELTYPE));
                map.put("devtype", devType);
            }
        }
        else {
            // Any type other than "2" previews the form itself, with its own id, name, number,
            // model type and dev type.
            map.put(FORMID, formInfo.getString("id"));
            map.put("formname", formInfo.getString("name"));
            map.put("formnumber", formInfo.getString(NUMBER));
            map.put(MODELTYPE, formInfo.getString(MODELTYPE));
            map.put("devtype", devType);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devp_pagepreview");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParams(map);
        parameter.setCaption(ResManager.loadKDString("预览与调试", "BizPageOperationUtil_20", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the hierarchy view straight from the raw node id, with no metadata lookup or
     * permission check.
     */
    public static void pageView(JSONObject arg, AbstractFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_devportal_hierarchy");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam(FORMID, arg.get(NODEID));
        CloseCallBack callBack = new CloseCallBack(plugin, "viewcallback");
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    public static void debugPage(String debugPageId, AbstractFormPlugin plugin) {
        String prefix = UrlService.getDomainContextUrl();
        // Builds "<prefix>/devtools/debug-page/?pageId=<id>" from the domain context URL; the id
        // is inserted as given, without encoding.
        String url = String.format("%s/devtools/debug-page/?pageId=%s", prefix, debugPageId);
        plugin.getView().openUrl(url);
    }

    /**
     * Maps a tree node to its business unit for the creation wizard. A unit node is its own id; a
     * page node uses the bizunit of its first unit-link row; a script node uses the bizunitid of
     * its ide_pluginscript record. All three set the wizard type to "unit".
     */
    private static String configParamById(String nodeId, String nodeType, FormShowParameter parameter, AbstractFormPlugin plugin) {
        String bizAppId = (String) plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
        String bizUnitId = "";
        if("unit".equals(nodeType)) {
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZUNITID, nodeId);
            bizUnitId = nodeId;
        }
        else if("page".equals(nodeType)) {
            QFilter qFormId = new QFilter("form", "=", nodeId);
            DynamicObjectCollection pageInfo = QueryServiceHelper.query(BOS_DEVPORTAL_UNITRELFORM, BIZUNIT, new QFilter[]{qFormId});
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            // The first link row is used, and the raw value goes into the param while its string
            // form is returned.
            parameter.setCustomParam(BIZUNITID, pageInfo.get(0).get(BIZUNIT));
            bizUnitId = pageInfo.get(0).get(BIZUNIT).toString();
        }
        else if("script".equals(nodeType)) {
            DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(nodeId, "ide_pluginscript");
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZUNITID, scriptInfo.get("bizunitid"));
            // The script's bizunitid is read as the same raw value for the param and as a string
            // for the return value.
            bizUnitId = scriptInfo.get("bizunitid").toString();
        }
        return bizUnitId;
    }

    /**
     * 删除节点前序列化成数据，以供检索
     */
    public static DynamicObject createRecycleBinFormData(String formId, String operation) {
        // Builds an unsaved recycle-bin entry that the caller must save; deletePage saves it in
        // its transaction before the metadata is removed. When the form has no deploy files, it
        // returns a plain new DynamicObject without any fields set.
        try {
            DynamicObject newDynamicObject = new DynamicObject();
            JSONObject obj = new JSONObject();
            List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
            if(list == null || list.size() <= 0) {
                return newDynamicObject;
            }
            // The first deploy file and the loop from index 1 together put every file into obj,
            // keyed by file name; a repeated file name keeps only its last content.
            String dymMeta = list.get(0).getFileContent();
            String dymFileName = list.get(0).getFileName();
            obj.put(dymFileName, dymMeta);
            for(int i = 1; i < list.size(); ++i) {
                String dymLangMeta = list.get(i).getFileContent();
                String dymLangFileName = list.get(i).getFileName();
                obj.put(dymLangFileName, dymLangMeta);
            }
            newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
            // The entry gets its own Uuid16 id; delid keeps the deleted form id so the entry can
            // be matched to the form.
            String id = Uuid16.create().toString();
            newDynamicObject.set("id", id);
            newDynamicObject.set("delid", formId);
            newDynamicObject.set("delnumber", BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, NUMBER).getString(NUMBER));
            // The caller's operation text is inserted into the localized description, so the entry
            // records how the delete was started.
            newDynamicObject.set("operation", String.format(ResManager.loadKDString("%s,将表单删除", "BizPageOperationUtil_25", BOS_DEVPORTAL_BUSINESS, new Object[0]), operation));
            newDynamicObject.set("type", "form");
            newDynamicObject.set("operator", Long.valueOf(RequestContext.get().getUserId()));
            // Formatting and parsing drops the milliseconds, so for example 10:15:30.789 is stored
            // as 10:15:30.0.
            newDynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
            // deldata holds the whole file-name-to-content JSON object, so the form's deploy files
            // can be found again after deletion.
            newDynamicObject.set("deldata", obj);
            return newDynamicObject;
        }
        catch(Exception e) {
            // Any failure, including a form that cannot be loaded for its number, is rethrown as
            // KDBizException carrying only the message; inside deletePage this reaches its catch
            // and rolls back.
            throw new KDBizException(e.getMessage());
        }
    }
}
