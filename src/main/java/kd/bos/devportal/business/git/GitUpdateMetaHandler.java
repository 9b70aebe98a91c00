/*
 * Pulls metadata from a developer's local Git working copy and deploys it into the current
 * environment, choosing the kind of metadata by the context type: one form, one script, a whole
 * app (with its forms and scripts), a set of BOTP rules, or the app's data-model files. Each
 * update method reads files through the repository helpers, deploys them through MetadataDao, and
 * then rebuilds runtime metadata or clears caches where needed. Failures are shown on the plugin's
 * view and clear the shared success flag. handler checks that flag at the end to decide whether to
 * show one overall success notification.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.hosting.GITCodeHostingServiceImpl;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

import org.eclipse.jgit.api.Git;

/**
 * 从本地仓库更新元数据到当前环境
 *
 */
public class GitUpdateMetaHandler implements GitHandler {

    private static final Log log = LogFactory.getLog(GitUpdateMetaHandler.class);
    /**
     * Entity that links a form to its business unit and app; updatePage looks up the unit and app
     * of the form being updated here.
     */
    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    /**
     * Marker content that GITCodeHostingServiceImpl.readFromRepository returns when the requested
     * file is absent from the local repository; each reader compares against it before deploying.
     */
    private static final String NOFILE = "nofile";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String MASTERID = "masterid";
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    private static final String SCRIPT_SUFFIX = ".ks";
    private static final String CLASSNAME = "classname";
    private static final String TXT_SCRIPTCONTEXT_TAG = "txt_scriptcontext_tag";
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
    private static final String PAGE = "page";
    private static final String SCRIPT = "script";
    private static final String APP = "app";
    private static final String BOTP = "botp";
    private static final String BOTP_ConvertRule = "botp_cr";
    private static final String BOTP_WriteBackRule = "botp_wb";
    private static final String BOTP_BalanceUpdateRule = "botp_bur";
    /**
     * Page-cache key under which the calling plugin stores the selected BOTP rule ids as a JSON
     * array.
     */
    private static final String RULE_IDS = "ruleIds";
    private static final String DATA_MODEL = "dataModel";
    /**
     * Starts true; every failing path in the update methods sets it to false, which suppresses the
     * success notification in handler. Because it is an instance field, it persists across calls
     * on the same handler object.
     */
    private boolean success = true;

    /**
     * 处理更新
     *
     * @param context GitContext
     * @param plugin  AbstractFormPlugin
     */
    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        // Dispatches on the context type. All three BOTP rule types share one method, which passes
        // the type on to select the matching deploy files. An unrecognised type does nothing, yet
        // still reaches the success notification below while the flag is true.
        String type = context.getType();
        switch (type) {
            case PAGE:
                updatePage(context, plugin);
                break;
            case SCRIPT:
                updateScript(context, plugin);
                break;
            case APP:
                updateApp(context, plugin);
                break;
            case BOTP_ConvertRule:
            case BOTP_WriteBackRule:
            case BOTP_BalanceUpdateRule:
                updateBotpConvertRule(context, plugin);
                break;
            case DATA_MODEL:
                updateDataModel(context, plugin);
                break;
            default:break;
        }

        // Shown only when no update step reported a failure. Skipped files in updateApp, and an
        // app with no deploy files, leave the flag true.
        if (success) {
            plugin.getView()
                .showSuccessNotification(ResManager.loadKDString("从本地仓库更新元数据成功。",
                    "GitUpdateMetaHandler_0", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        }
    }

    private void updateDataModel(GitContext context, AbstractFormPlugin plugin) {
        String gitRootPath = context.getGitRootPath();
        String number = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        // Keeps only the part of the Git root before its first occurrence of "main" and appends
        // pdm/<app number>. For example, "src/main/resources" gives "src/pdm/" plus the app
        // number. A root with no "main" is kept whole.
        String pdmPath = gitRootPath.split("main")[0] + "pdm/" + number;
        String personalGitRepository = context.getPersonalGitRepository();
        String path = personalGitRepository + File.separator + pdmPath;
        // Normalises both slash styles to the platform separator so the path works on Windows and
        // Unix alike.
        String resPath = path.replace('\\', File.separatorChar)
                .replace('/', File.separatorChar);
        File file = new File(resPath);
        // listFiles returns null when the path is not a directory, so a plain file at this path is
        // treated the same as a missing folder: nothing is deployed and no notification is shown.
        if (!file.exists() || file.listFiles() == null){
            log.info("pdm file not exists");
            return;
        }
        File[] files = file.listFiles();
        List<String> errorPdm = new ArrayList<>(10);
        if (files != null) {
            for (File f : files) {
                // The test is only on the name suffix "kpdm", without a dot, and subdirectories
                // are not searched.
                if (f.isDirectory() || !f.getName().endsWith("kpdm")){
                    continue;
                }
                // Each model file is deployed on its own, with no surrounding transaction. One bad
                // file is recorded and skipped while the rest are still deployed.
                try {
                    String kpdm = GitOperationUtil.getContent(f);
                    MetadataDao.deployMetadata(kpdm, "", context.getBizAppId());
                } catch (Exception e) {
                    errorPdm.add(f.getName());
                    success = false;
                    log.error("deploy kpdm error", e);
                }
            }
        }
        if (!errorPdm.isEmpty()){
            // All failed file names are reported together in one comma-joined message rather than
            // one notification per file.
            String errorPdmName = StringUtils.join(errorPdm.toArray(), ",");
            String message = String.format(ResManager.loadKDString("更新模型文件%s失败，详细原因请查看日志。", "GitUpdateMetaHandler_5",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]), errorPdmName);
            plugin.getView().showErrorNotification(message);
        }
    }

    private void updatePage(GitContext context, AbstractFormPlugin plugin) {
        String id = context.getId();
        QFilter qfilter = new QFilter("form", "=", id);
        QFilter[] filters = {qfilter};
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(UNIT_REF_FORM_NUMBER, BIZ_UNIT + ",form,bizapp", filters);
        // A form with no unit-relation record is skipped silently, and the success notification
        // still follows.
        if (dynamicObject == null) {
            return;
        }
        String bizAppId = dynamicObject.getString("bizapp_id");
        String bizUnitId = dynamicObject.getString(BIZ_UNIT);
        List<DeployFile> list = GitOperationUtil.filterPageDeployFiles(id);
        // The first deploy file's name labels the error message for the whole batch, even if a
        // later file is the one that fails.
        String name = list.get(0)
                .getFileName();
        // All of the form's deploy files go into one transaction. A missing file, or any
        // exception, rolls back everything deployed so far in this form, so the form is updated
        // completely or not at all.
        try (TXHandle h = TX.required()) {
            try {
                for (DeployFile deployFile : list) {
                    String fileName = deployFile.getFileName();
                    String metadataGitRepository = getMetadataRootPath(context);
                    String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                    // 本地仓库中没有该文件资源时提示并中止更新
                    if (NOFILE.equals(fileContent)) {
                        plugin.getView()
                            .showTipNotification(
                                ResManager.loadKDString("本地仓库中没有该文件资源，无法更新。", "GitOperationUtil_36",
                                    BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        h.markRollback();
                        success = false;
                        return;
                    }
                    MetadataDao.deployMetadata(fileContent, bizUnitId, bizAppId);
                }
                // After deploying, the runtime metadata is rebuilt for the form's master id. When
                // the masterid field is blank, the form's own id is used instead.
                DynamicObject loadSingle =
                        BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", MASTERID);
                String masterId = StringUtils.isBlank(loadSingle.getString(MASTERID)) ? id :
                        loadSingle.getString(MASTERID);
                MetadataDao.rebuildRuntimeMetaById(masterId);
            } catch (Exception e) {
                h.markRollback();
                success = false;
                plugin.getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]),
                        name, e.getMessage()));
            }
        }
    }

    private void updateScript(GitContext context, AbstractFormPlugin plugin) {
        String id = context.getId();
        DynamicObject dynamicObject =
                BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT,
                        TXT_SCRIPT_NUMBER + "," + BIZUNITID + "," + BIZAPPID
                                + "," + CLASSNAME);
        // Unlike updatePage, the script record is loaded by primary key and used without a null
        // check. The repository file name is the script number plus ".ks".
        String bizAppId = dynamicObject.getString(BIZAPPID);
        String bizUnitId = dynamicObject.getString(BIZUNITID);
        String fileName = dynamicObject.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        // 开始更新脚本对象
        try (TXHandle h = TX.required()) {
            try {
                String metadataGitRepository = getMetadataRootPath(context);
                String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                // When the file is missing, only a tip is shown and the flag cleared. Nothing has
                // been deployed, so no rollback is marked.
                if (!NOFILE.equals(fileContent)) {
                    MetadataDao.deployScript(fileContent, bizUnitId, bizAppId);
                    // 删脚本的分布式缓存
                    MetaCacheUtils.removeDistributeCache(
                            new String[] {dynamicObject.getString(CLASSNAME)});
                    // Only when the update was started from the script editor plugin is the stored
                    // script content reloaded and sent to the client as an action carrying id and
                    // content, so the open editor shows the new text.
                    if ("kd.bos.devportal.script.plugin.KDEPlugin".equals(plugin.getPluginName())) {
                        String scriptContent=BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT,
                                TXT_SCRIPTCONTEXT_TAG).getString(TXT_SCRIPTCONTEXT_TAG);
                        JSONObject scriptInfo =new JSONObject();
                        scriptInfo.put("id", id);
                        scriptInfo.put("content", scriptContent);
                        ((IClientViewProxy)plugin.getView().getService(IClientViewProxy.class)).addAction(
                                "REFRESHSCRIPTCONTENT_KDEMARK",scriptInfo);
                    }
                } else {
                    success = false;
                    plugin.getView()
                        .showTipNotification(
                            ResManager.loadKDString("本地仓库无该文件资源，无法更新。", "GitOperationUtil_34",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
            } catch (Exception e) {
                h.markRollback();
                success = false;
                plugin.getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("更新脚本元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_2",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]),
                        fileName, e.getMessage()));
            }
        }
    }

    private void updateApp(GitContext context, AbstractFormPlugin plugin) {
        String bizAppId = context.getBizAppId();
        log.debug("updateApp: personalGitRepository: " + context.getPersonalGitRepository() + " gitRootpath: "
                + context.getGitRootPath() + " bizAppId: " + bizAppId);
        try (TXHandle h = TX.required()) {
            try {
                ILocaleString name = null;
                List<DeployFile> list = GitOperationUtil.filterAppDeployFiles(bizAppId);
                if (list != null && !list.isEmpty()) {
                    // The app record comes from the cache and supplies the business cloud id
                    // needed by deployAppMetadata for every file.
                    DynamicObject dynamicObject =
                            BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BIZ_APP_NUMBER);
                    for (DeployFile deployFile : list) {
                        String fileName = deployFile.getFileName();
                        String metadataGitRepository = getMetadataRootPath(context);
                        String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                        // 假如本地仓库中没有该文件资源，忽略。
                        if (NOFILE.equals(fileContent)) {
                            continue;
                        }
                        String bizCloudId = dynamicObject.getString("bizcloud_id");
                        MetadataDao.deployAppMetadata(fileContent, bizCloudId);
                    }
                    // This record is loaded fresh, unlike the cached one above. Its name being
                    // non-null is what later signals that the app part was processed.
                    DynamicObject appObj = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER,
                            "id,type,name," + MASTERID);
                    name = appObj.getLocaleString("name");
                    // For an app of type "2" with a non-blank master id, the rebuild target
                    // switches to the master id read from the cached app record.
                    if (appObj.getString("type").equals("2") && StringUtils.isNotBlank(appObj.getString(MASTERID))) {
                        bizAppId = dynamicObject.getString(MASTERID);
                    }
                    MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
                }
                // name stays null only when there were no deploy files for the app. In that case a
                // tip is shown, but the success flag is left unchanged.
                if (name == null) {
                    plugin.getView()
                        .showTipNotification(ResManager.loadKDString("更新失败：应用信息（菜单、功能分组）", "GitOperationUtil_21",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
            } catch (Exception e) {
                h.markRollback();
                success = false;
                plugin.getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("更新应用元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_3",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]),
                        bizAppId, e.getMessage()));
            }
        }
        // The form and script scans run after the app transaction has closed and regardless of its
        // outcome. Each handles and reports its own failures.
        updatePageWithApp(context, plugin);
        updateScriptWithApp(context, plugin);
    }

    private void updatePageWithApp(GitContext context, AbstractFormPlugin plugin) {
        String appNumber = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        // The .git folder under the personal repository is opened with JGit only to locate the
        // working tree that is then scanned.
        String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        String name = null;
        log.debug("updatePageWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try (Git git = Git.open(gitFile)) {
            File workTree = git.getRepository()
                .getWorkTree();
            if (workTree.isDirectory()) {
                String metadataRootPath = getMetadataRootPath(context.getGitRootPath())
                                                              .trim();
                // The normalised root (for example "/metadata/test") is split on "/". Only
                // top-level entries of the working tree whose absolute path ends with the first
                // element of the split are scanned, and every entry is scanned when the split is
                // empty.
                String[] metaPathSplit = StringUtils.split(metadataRootPath, "/");
                // Collects one error text per failing file name, so each failed form gets its own
                // notification after the scan finishes.
                Map<String, String> errorMap = new HashMap<>();
                for (File rootFile : Objects.requireNonNull(workTree.listFiles())) {
                    if (metaPathSplit.length == 0 || rootFile.getAbsolutePath()
                        .endsWith(metaPathSplit[0])) {
                        List<File> files = new ArrayList<>();
                        GitOperationUtil.getMetaFiles(rootFile, files, metadataRootPath);
                        for (File file : files) {
                            String path = file.getPath();
                            name = file.getName();
                            // Files are matched to the app by a plain substring test on the full
                            // path, so any path containing the app number qualifies.
                            if (path.contains(appNumber)) {
                                // 表单
                                // 仅处理 .dym/.dymx 表单元数据文件
                                if (!path.endsWith(".dym") && !(path.endsWith(".dymx"))) {
                                    continue;
                                }
                                // Each form file is deployed in its own transaction inside
                                // readAndDeployFormMetadata. One failure is recorded and does not
                                // stop the scan.
                                readAndDeployFormMetadata(path, file.getName(), errorMap);
                            }
                        }
                    }
                }
                for (Map.Entry<String, String> error : errorMap.entrySet()) {
                    success = false;
                    plugin.getView()
                        .showErrorNotification(String.format(
                            ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                                BOS_DEVPORTAL_BUSINESS, new Object[0]),
                            error.getKey(), error.getValue()));
                }
            }
        } catch (Exception e) {
            // Reached for errors outside per-file deployment, such as opening the repository. name
            // then holds the last file visited, or null if none was visited.
            success = false;
            plugin.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("更新表单元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_1",
                        BOS_DEVPORTAL_BUSINESS, new Object[0]),
                    name, e.getMessage()));
        }
    }

    private void updateScriptWithApp(GitContext context, AbstractFormPlugin plugin) {
        String appNumber = BizAppServiceHelp.getAppNumByAppId(context.getBizAppId());
        String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        String name = null;
        log.debug("updateScriptWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try (Git git = Git.open(gitFile)) {
            File workTree = git.getRepository()
                .getWorkTree();
            if (workTree.isDirectory()) {
                String metadataRootPath = getMetadataRootPath(context.getGitRootPath())
                                                              .trim();
                String[] metaPathSplit = StringUtils.split(metadataRootPath, "/");
                for (File rootFile : Objects.requireNonNull(workTree.listFiles())) {
                    if (metaPathSplit.length == 0 || rootFile.getAbsolutePath()
                        .endsWith(metaPathSplit[0])) {
                        List<File> files = new ArrayList<>();
                        GitOperationUtil.getMetaFiles(rootFile, files, metadataRootPath);
                        for (File file : files) {
                            String path = file.getPath();
                            name = file.getName();
                            // Same scan and substring app match as updatePageWithApp, but only .ks
                            // script files are deployed.
                            if (path.contains(appNumber)) {
                                // 脚本
                                if (path.endsWith(SCRIPT_SUFFIX)) {
                                    // readAndDeployKsMetadata rethrows any failure. The first bad
                                    // script therefore ends the whole scan, and the outer catch
                                    // reports it under that file's name.
                                    readAndDeployKsMetadata(path);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            success = false;
            plugin.getView()
                .showErrorNotification(String.format(
                    ResManager.loadKDString("更新脚本元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_2",
                        BOS_DEVPORTAL_BUSINESS, new Object[0]),
                    name, e.getMessage()));
        }
    }

    private void updateBotpConvertRule(GitContext context, AbstractFormPlugin plugin) {
        String ruleIds = plugin.getPageCache()
            .get(RULE_IDS);
        // The cached value is expected to be a JSON array of rule ids. The call's type selects
        // which of the three rule kinds to fetch deploy files for.
        JSONArray idsArray = (JSONArray) JSONArray.parse(ruleIds);
        List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(context.getType(), idsArray);
        // 过滤掉忽略的元数据
        convertRuleDeployFiles = convertRuleDeployFiles.stream()
                                                       .filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
                                                       .collect(Collectors.toList());
        // Computed once, because every rule file is read from the same metadata root.
        String metadataGitRepository = getMetadataRootPath(context);

        String name = null;
        try (TXHandle h = TX.required()) {
            try {
                for (DeployFile deployFile : convertRuleDeployFiles) {
                    String fileName = deployFile.getFileName();
                    name = deployFile.getFileName();
                    String fileContent = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, fileName);
                    // 本地仓库中没有该文件资源时提示并跳过
                    if (NOFILE.equals(fileContent)) {
                        plugin.getView()
                            .showTipNotification(
                                ResManager.loadKDString("本地仓库中没有该文件资源，无法更新。", "GitOperationUtil_36",
                                    BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        continue;
                    }
                    // Rule files are deserialised into DeployMetadata first. Ignoring collection
                    // primary-key values means entry keys in the file are not taken as the keys of
                    // the deployed rows.
                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                    serializer.setColloctionIgnorePKValue(true);
                    DeployMetadata deployNew =
                            (DeployMetadata) serializer.deserializeFromString(fileContent, null);
                    // Rules are deployed with no business unit or app id. An exception on any rule
                    // rolls back every rule deployed earlier in this batch.
                    MetadataDao.deployMetadata(deployNew, null, null);
                }
            } catch (Exception e) {
                h.markRollback();
                success = false;
                plugin.getView()
                    .showErrorNotification(String.format(
                        ResManager.loadKDString("更新botp元数据 %1$s 失败：%2$s", "GitUpdateMetaHandler_4",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]),
                        name, e.getMessage()));
            }
        }
    }

    private void readAndDeployFormMetadata(String path, String sourceNum, Map<String, String> errorMap) {
        // Each form file gets its own transaction, so a failure rolls back only this file's deploy
        // and rebuild.
        try (TXHandle h = TX.required()) {
            File file = new File(path);
            Path filePath = Paths.get(AppUtils.checkFilePath(path));
            try (InputStream in = Files.newInputStream(filePath)) {
                long length = file.length();
                // The buffer is sized from the file length, and the text is decoded as UTF-8 from
                // the whole buffer after each read.
                byte[] fileByte = new byte[(int) length];
                int count = 0;
                String fileContent = "";
                while ((count = in.read(fileByte)) > 0) {
                    fileContent = new String(fileByte, StandardCharsets.UTF_8);
                }
                // The returned ids are the metadata deployed from this file, and the runtime
                // metadata of each is rebuilt.
                List<String> ids = MetadataDao.deployMetadata(fileContent);
                ids.forEach(MetadataDao::rebuildRuntimeMetaById);
            } catch (Exception e) {
                h.markRollback();
                // Errors are keyed by bare file name. Two failures under the same name, even from
                // different folders, are merged with a newline, for example "err1" then "err2"
                // becomes "err1\nerr2".
                String errorInfo = errorMap.get(sourceNum);
                // 合并同一文件已有的错误信息
                if (errorInfo != null) {
                    String message = errorInfo + "\n" + e.getMessage();
                    errorMap.put(sourceNum, message);
                } else {
                    errorMap.put(sourceNum, e.getMessage());
                }
            }
        }
    }

    private void readAndDeployKsMetadata(String path) {
        try (TXHandle h = TX.required()) {
            try {
                File file = new File(path);
                String content = GitOperationUtil.getContent(file);
                // The script file is deserialised only to learn its app and unit ids. The raw text
                // is what gets deployed.
                DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
                serializer.setColloctionIgnorePKValue(true);
                DeployScript deployNew =
                        (DeployScript) serializer.deserializeFromString(content, null);
                List<DynamicObject> scripts = deployNew.getScripts();
                // Ids come from the first script in the file; a file with no scripts fails here
                // and is rethrown like any other error.
                String bizappId = scripts.get(0)
                    .getString(BIZAPPID);
                String bizunitId = scripts.get(0)
                    .getString(BIZUNITID);
                MetadataDao.deployScript(content, bizunitId, bizappId);
            } catch (Exception e) {
                h.markRollback();
                log.error(e);
                // The failure is logged, the transaction is marked for rollback, and the error is
                // rethrown as a business exception carrying the original message, so the caller's
                // scan stops.
                throw new KDBizException(e.getMessage());
            }
        }
    }

    /**
     * 获取元数据所在的部署目录
     * @param context Git 上下文
     * @return 个人仓库路径拼接元数据根路径
     */
    private String getMetadataRootPath(GitContext context) {
        String gitRootPath = context.getGitRootPath();
        String personalGitRepository = context.getPersonalGitRepository();
        String result = "";
        // quoteReplacement is needed because a backslash separator would otherwise be read as an
        // escape in the replaceAll replacement text.
        String separator = Matcher.quoteReplacement(File.separator);
        if (!StringUtils.isBlank(gitRootPath)) {
            gitRootPath = gitRootPath.replaceAll("\\\\", separator)
                    .replaceAll("/", separator);
            // Ensures a leading separator so the root joins the repository path cleanly. On Unix,
            // "metadata\test" becomes "/metadata/test", giving "<repo>/metadata/test". A blank
            // root yields the repository path alone.
            result = !gitRootPath.startsWith(File.separator) ? File.separator + gitRootPath : gitRootPath;
        }
        return personalGitRepository + result;
    }


    /**
     * 获取 metadata 所在的部署目录
     *
     * @param gitRootpath 如 metadata\test
     * @return 以 / 分隔并以 / 开头的路径，如 /metadata/test
     */
    private static String getMetadataRootPath(String gitRootpath) {
        // Forward-slash variant used to match paths inside the working tree scans. It returns an
        // empty string for a blank root, which makes the callers scan every top-level entry.
        String result = "";
        if (!StringUtils.isBlank(gitRootpath)) {
            gitRootpath = gitRootpath.replace("\\", "/");
            result = !gitRootpath.startsWith("/") ? "/" + gitRootpath : gitRootpath;
        }

        return result;
    }
}
