/*
 * Runs the developer portal's git workflow for scripts, pages, apps, business clouds and BOTP
 * rules. A form plugin first asks the user to confirm an operation. beforeGitOperate then resolves
 * the app's git setting and credentials, and gitOperate prepares a per-user working repository
 * before branching into commit, push, revert or pull. Commit and push only open modal forms that
 * carry the connection parameters. Revert and pull read files back out of the working copy and
 * redeploy them as metadata inside transactions. State passes through the plugin's page cache,
 * session attributes and form custom parameters, so the cache keys and callback names used here
 * must match the plugins that handle them.
 */
package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.devportal.business.git.GitContext;
import kd.bos.devportal.business.git.GitOperateHandler;
import kd.bos.devportal.business.git.GitSettingDao;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractDesignMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMeta;
import kd.bos.metadata.balance.DesignBalanceRuleMetaL;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployMetadata;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.BranchTrackingStatus;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;

/**
 * Holds only static helpers. Between calls, state lives only in the plugin page cache, session
 * attributes, form parameters and files on disk.
 */
public class GitOperationUtil {

    /**
     * Upper bound in bytes for the single read in getScriptFile: 1 * 1024 * 1024 = 1,048,576
     * bytes.
     */
    private static final long LIMIT_SIZE = 1 * 1024 * 1024;
    public static final String GITOPERATEID = "gitoperateid";
    public static final String GITOPERATETYPE = "gitoperatetype";
    public static final String GITOPERATEKEY = "gitoperatekey";
    public static final String SCRIPT = "script";
    public static final String BOTP = "botp";
    public static final String BOTP_ConvertRule = "botp_cr";
    public static final String BOTP_WriteBackRule = "botp_wb";
    public static final String BOTP_BalanceUpdateRule = "botp_bur";
    public static final String BIZAPPID = "bizappid";
    public static final String BIZUNITID = "bizunitid";
    public static final String GITURL = "giturl";
    public static final String GITREPOSITORY = "gitrepository";
    public static final String GITBRANCH = "gitbranch";
    public static final String GITROOTPATH = "gitrootpath";
    public static final String PERSONALGITREPOSITORY = "personalgitrepository";
    public static final String PROJECTURL = "projecturl";
    public static final String USERNAME = "username";
    /**
     * Key for the password in page caches, form parameters and cached login JSON. push and commit
     * send it encoded, while the conflict cache and afterPull pass on the value decoded in
     * gitOperate.
     */
    public static final String PSD = "password";
    public static final String METADATA = "metadata";
    public static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    public static final String TXT_SCRIPTCONTEXT_TAG = "txt_scriptcontext_tag";
    public static final String MASTERID = "masterid";
    /**
     * Suffixes appended to the global session id to build the SessionManager keys read in
     * getCachedLoginInfoFromSessionManager.
     */
    public static final String GIT_USERNAME = "gitusername";
    public static final String GIT_PASSWORD = "gitpassword";
    public static final String GIT_CACHE_REGIONINFO = "GIT_LOGININFO";

    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    /**
     * Localized prefix placed before exception text or an error map whenever a redeploy fails.
     */
    private static String getMsgUpdateFailed(){
        return ResManager.loadKDString("更新失败：", "GitOperationUtil_22",
                BOS_DEVPORTAL_BUSINESS, new Object[0]);
    }
    /**
     * A readFromRepository result equal to this value is treated as an absent file, so callers
     * skip the file or abort instead of deploying it.
     */
    private static final String NOFILE = "nofile";
    private static final String GITOPERATIONUTIL_21 = "GitOperationUtil_21";
    private static final String CLASSNAME = "classname";
    private static final String SAVE_FILE = "saveFile";
    private static final String COMMIT = "commit";
    private static final String RULE_IDS = "ruleIds";
    private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
    private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";
    private static final String SCRIPT_SUFFIX = ".ks";
    private static final String GITOPERATIONUTIL_35 = "GitOperationUtil_35";
    private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";
    private static final String BIZ_UNIT = "bizunit";
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";
    private static final String BIZAPP = "bizapp";
    private static final String FILENAME = "filename";

    /**
     * commitByApp opens this page and registers CALLBACK_APP_GIT_CHECK_IN as its close callback,
     * so the handling plugin must use the same key.
     */
    public static final String PAGE_APP_GIT_COMMIT = "bos_devp_gitchoose";

    public static final String CALLBACK_APP_GIT_CHECK_IN = "callback_app_git_check_in";

    public static final Log logger = LogFactory.getLog(GitOperationUtil.class);

    /**
     * 操作确认
     * @param id 脚本、页面、应用、业务云、botp单据转换、botp单据回写 Id
     * @param type 脚本、页面、应用、业务云、botp单据转换、botp单据回写
     * @param operateKey push、pull、commit、revert
     * @param gitsessionId
     * @param plugin
     */
    public static void gitConfirmOperate(String id, String type, String operateKey, String gitsessionId,
                                         AbstractFormPlugin plugin){
        // The confirm dialog returns only the callback id "gitOperateCallBack". So id, type,
        // operate key and git session id are saved as JSON under "gitinfo" in the page cache, and
        // the handler reads them back from there to continue.
        JSONObject gitInfo = new JSONObject();
        gitInfo.put(GITOPERATEID,id);
        gitInfo.put(GITOPERATETYPE,type);
        gitInfo.put(GITOPERATEKEY,operateKey);
        gitInfo.put("gitoperatesessionid", gitsessionId);
        plugin.getPageCache().put("gitinfo",gitInfo.toJSONString());
        String resourceMsg = null;
        // Type labels are matched ignoring case, except the BOTP branch. It uses a case-sensitive
        // prefix test, so "botp_cr", "botp_wb" and "botp_bur" all get the same label.
        if(GitOperationUtil.SCRIPT.equalsIgnoreCase(type)){
            resourceMsg = ResManager.loadKDString("脚本", "GitOperationUtil_0", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }else if("page".equalsIgnoreCase(type)){
            resourceMsg = ResManager.loadKDString("页面", "GitOperationUtil_1", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }else if("app".equalsIgnoreCase(type)){
            resourceMsg = ResManager.loadKDString("应用", "GitOperationUtil_38", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }else if("cloud".equalsIgnoreCase(type)){
            resourceMsg = ResManager.loadKDString("业务云", "GitOperationUtil_42", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }else if(type.startsWith(GitOperationUtil.BOTP)){
            resourceMsg = ResManager.loadKDString("单据转换", "GitOperationUtil_39", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }
        // Only commit, push, revert and pull produce a message. The pull text names no resource,
        // so resourceMsg is not used for it.
        String showMsg = null;
        if("commit".equals(operateKey)){
            showMsg = String.format(ResManager.loadKDString("确定要将%s提交到本地仓库吗?",
                    "GitOperationUtil_43", BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);
        }else if("push".equals(operateKey)){
            showMsg = String.format(ResManager.loadKDString("确定要将本地仓库里的%s推送到远程仓吗?",
                    "GitOperationUtil_44",  BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);

        }else if ("revert".equals(operateKey)){
            showMsg = String.format(ResManager.loadKDString("确定要将%s还原至本地仓库版本吗?",
                    "GitOperationUtil_45", BOS_DEVPORTAL_BUSINESS, new Object[0]), resourceMsg);

        }else if("pull".equals(operateKey)){
            showMsg = ResManager.loadKDString("确定拉取远程仓库并更新本地仓库吗?",
                    "GitOperationUtil_6", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }
        // The user's answer goes to the plugin's confirm callback; no git work happens in this
        // method.
        plugin.getView().showConfirm(showMsg,	MessageBoxOptions.YesNo,	new ConfirmCallBackListener("gitOperateCallBack"));
    }

    /**
     * git处理前，检查/条件组装
     * @param operateKey
     * @param id
     * @param type
     * @param gitsessionid
     * @param plugin
     */
    public static void beforeGitOperate(String operateKey, String id,
                                        String type, String gitsessionid, AbstractFormPlugin plugin){
        //获取基础信息
        JSONObject result = GitOperationUtil.getBizAppIdAndFileNameByType(type, id);
        // The type-specific lookup supplies the app and business unit that select the git setting
        // and the cached credentials. The unit id is filled only for pages.
        String bizAppId = result.getString(GitOperationUtil.BIZAPPID);
        String bizUnitId = result.getString(GitOperationUtil.BIZUNITID);

        // 配置多git功能打开时
        GitSettingDao gitSettingDao = new GitSettingDao();
        // When the multi-git switch is on, the whole operation goes to GitOperateHandler with the
        // same inputs packed in a GitContext, and the legacy path below is skipped.
        if (gitSettingDao.isNewGitOperate()) {
            GitOperateHandler gitOperateHandler = new GitOperateHandler();
            GitContext gitContext = new GitContext();
            gitContext.setBizAppId(bizAppId);
            gitContext.setBizUnitId(bizUnitId);
            gitContext.setOperateKey(operateKey);
            gitContext.setId(id);
            gitContext.setType(type);
            gitContext.setSessionId(gitsessionid);
            gitOperateHandler.handler(gitContext, plugin);
            return;
        }
// old 逻辑
        //缓存中获取用户名和密码
        if(StringUtils.isBlank(gitsessionid)){
            // Without a git session id there is nowhere to look up cached credentials, so the
            // login form opens instead. Its close callback "gitlogincallback" receives the
            // operation parameters needed to resume.
            showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
            return;
        }else{
            // Credentials already in the page cache take priority over the session cache.
            String gitUserName = plugin.getPageCache().get(USERNAME);
            String gitPass = plugin.getPageCache().get(PSD);
            if(StringUtils.isBlank(gitUserName) || StringUtils.isBlank(gitPass)){
                // The session lookup is keyed by app, unit and session id. Its fallback can still
                // return blank fields, so both fields are checked before use.
                JSONObject cachedLoginInfo = getCachedLoginInfo(gitsessionid, bizAppId, bizUnitId);
                if(cachedLoginInfo == null || StringUtils.isBlank(cachedLoginInfo.getString(USERNAME)) || StringUtils.isBlank(cachedLoginInfo.getString(PSD))){
                    showGitLoginPage(operateKey, id, type, plugin, bizAppId, bizUnitId);
                    return;
                }else{
                    gitUserName = cachedLoginInfo.getString(USERNAME);
                    gitPass = cachedLoginInfo.getString(PSD);
                }
            }
            //应用git地址
            DynamicObject gitsettingObj = getGitSetting(bizAppId, bizUnitId, gitUserName);
            // Each configuration check below shows a message and stops. gitOperate is therefore
            // reached only with a setting, a URL, a repository path and a branch.
            if(gitsettingObj == null){
                String appId = MetadataDao.getAppNumberByAppId(bizAppId);
                plugin.getView().showMessage(String.format(ResManager.loadKDString("当前应用[%s]没有配git地址，请先到应用卡片上配置。",
                        "GitOperationUtil_7", BOS_DEVPORTAL_BUSINESS, new Object[0]), appId));
                return;
            }
            String gitUrl = gitsettingObj.getString(GITURL);
            if(StringUtils.isBlank(gitUrl)){
                plugin.getView().showMessage(ResManager.loadKDString("当前应用git地址为空，请先到应用卡片上配置。",
                        "GitOperationUtil_8", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }

            //git仓库--本地路径
            String gitRepository = gitsettingObj.getString(GITREPOSITORY);
            if(StringUtils.isBlank(gitRepository)){
                plugin.getView().showMessage(ResManager.loadKDString("当前应用仓库地址为空，请先到应用卡片上配置。",
                        "GitOperationUtil_9", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }
            File gitFile = new File(gitRepository);

            //应用的git分支
            String gitBranch = gitsettingObj.getString(GITBRANCH);
            if (StringUtils.isBlank(gitBranch)) {
                plugin.getView().showMessage(ResManager.loadKDString("Git远程分支未配置。",
                        "GitOperationUtil_41", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return;
            }

            //git路径
            String gitRootPath = gitsettingObj.getString(GITROOTPATH);
            // Builds the per-user clone location from the shared repository root, phone number,
            // account and user name; see getPersonalGitRepository for the layout.
            String personalGitRepository = getPersonalGitRepository(gitRepository, gitUserName);
            gitOperate(bizAppId, gitUrl, gitRepository, gitBranch, gitRootPath, personalGitRepository, gitUserName, gitPass, operateKey, id, type, plugin);
        }
    }

    /**
     * 判断当前分支是否存在
     */
    private static boolean branchNameExist(Git git, String branchName) throws GitAPIException {
        // branchList without options returns only local branches, so a branch that exists only on
        // the remote makes this return false.
        List<Ref> refs = git.branchList().call();
        for (Ref ref : refs) {
            // shortenRefName strips the ref prefix before an exact, case-sensitive comparison; for
            // example "refs/heads/dev" becomes "dev".
            if (Repository.shortenRefName(ref.getName()).equals(branchName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 获取个人仓库地址
     * @param gitRepository
     * @param username
     * @return
     */
    public static String getPersonalGitRepository(String gitRepository, String username) {
        // Loads the current user's phone field, which becomes the first path segment under the
        // repository root.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user", "phone");
        String phoneNumber = dynamicObject.getString("phone");
        // A blank phone number is replaced by the git user name, so the path never has an empty
        // segment here.
        if(StringUtils.isBlank(phoneNumber)) {
            phoneNumber = username;
        }
        // Example with root R, phone P, account A and user u: R/P/A/u, joined with File.separator.
        // Callers append "/.git" to reach the git directory.
        return gitRepository + File.separator + phoneNumber + File.separator + RequestContext.get().getAccountId() + File.separator + username;
    }

    /**
     * 获取个人缓存仓库地址
     * @param gitRepository
     * @param username
     * @return
     */
    public static String getTempRepository(String gitRepository, String username) {
        // "temp" is appended to the last segment without a separator, so R/P/A/u becomes
        // R/P/A/utemp. That sibling folder receives the remote snapshot pulled for comparison.
        return getPersonalGitRepository(gitRepository, username) + "temp";
    }

    /**
     * 获取项目本地仓库地址
     * @param gitRepository
     * @param bizAppId
     * @param gitRootpath
     */
    public static String getMetadataGitRepository(String gitRepository, String bizAppId, String gitRootpath) {
        // The app number is looked up, with the raw id as fallback, but getMetadataRootPath does
        // not use it. The result therefore depends only on gitRepository and gitRootpath, e.g.
        // "/p" plus root "kd/app" gives "/p/kd/app".
        String appNumber = MetadataDao.getAppNumberByAppId(bizAppId);
        if (StringUtils.isBlank(appNumber)){
            appNumber=bizAppId;
        }
        String metadataRootPath = getMetadataRootPath(gitRootpath, appNumber);
        //本地项目地址
        return gitRepository + metadataRootPath;
    }

    private static String getMetadataRootPath(String gitRootpath, String appNumber) {
        // Normalizes the configured root to forward slashes with a leading slash. Examples:
        // "kd\app" gives "/kd/app", "/kd/app" stays as is, and a blank root gives "", leaving the
        // repository path unchanged.
        String metadataRootPath="";
        if(!StringUtils.isBlank(gitRootpath)){
            String tempRootPath = gitRootpath.replace("\\","/");
            if(!tempRootPath.startsWith("/")) {
                metadataRootPath = "/"+tempRootPath;
            }else{
                metadataRootPath = tempRootPath;
            }
        }
        return metadataRootPath;
    }

    /**
     * 获取元数据文件在仓库中的路径（与getMetadataGitRepository读写的位置一致，不以/开头）
     */
    private static String getRepositoryFilePath(String gitRootpath, String appNumber, String fileName) {
        // Produces the repository-relative path passed to revertFile. Root "kd/app" with "a.dym"
        // gives "/kd/app/a.dym", and dropping the first character yields "kd/app/a.dym". A blank
        // root gives "/a.dym" and then "a.dym".
        return (getMetadataRootPath(gitRootpath, appNumber) + "/" + fileName).substring(1);
    }

    /**
     * git 操作，拉取（pull）、提交（commit）、推送（push）、还原（revert）
     * @param bizAppId 应用id
     * @param gitUrl 远程仓库地址
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param operateKey 操作类型
     * @param id 元数据id
     * @param type 元数据类型
     * @param plugin 主页面插件对象
     */
    public static void gitOperate(String bizAppId, String gitUrl, String gitRepository,
                                  String gitBranch, String gitRootPath, String personalGitRepository,
                                  String userName, String passWord, String operateKey, String id, String type,
                                  AbstractFormPlugin plugin) {
        // If decoding throws, the error is logged and the value is used as given, so callers may
        // pass an encoded or a plain password.
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception ex) {
            logger.error(ex);
        }
        Git git = null;
        //在个人仓库中的git仓库
        String projectURL =personalGitRepository + File.separator +".git";
        // The ".git" folder inside the personal repository is opened, checked and closed here,
        // before the operation switch, which reopens whatever it needs.
        try {
            // These entries let the conflict and form callbacks recover the pending operation from
            // the page cache.
            plugin.getPageCache().put(GITOPERATEKEY, operateKey);
            plugin.getPageCache().put("id", id);
            plugin.getPageCache().put("type", type);
            String checkProjectURL = AppUtils.checkFilePath(projectURL);
            File gitFile = new File(checkProjectURL);
            // A missing ".git" folder means the user has no clone yet, so one is created from the
            // remote URL on the configured branch before opening.
            if (!gitFile.exists()) {
                GITCodeHostingServiceImpl.cloneRepository(gitUrl, personalGitRepository, gitBranch, gitRootPath, userName, passWord);
            }
            git = Git.open(gitFile);
            // Drops the repository-level sslVerify setting before any network step runs.
            disableSSL(git);
            Repository repository = git.getRepository();
            String branch = repository.getBranch();
            // A switch happens only when a branch is configured and differs from the current one,
            // ignoring case.
            if (!StringUtils.isBlank(gitBranch) && !gitBranch.equalsIgnoreCase(branch)) {
                if (branchNameExist(git, gitBranch)) {
                    git.checkout().setCreateBranch(false).setName(gitBranch).call();
                } else {
                    // No local branch of that name exists, so a new one is created from the
                    // remote-tracking branch "origin/<branch>".
                    git.checkout().setCreateBranch(true).setName(gitBranch).setStartPoint("origin/" + gitBranch).call();
                }
            }
            // Paths left in conflict by an earlier merge block every operation, whatever the
            // operate key.
            Status status = git.status().call();
            Set<String> conflictFile = status.getConflicting();
            JSONArray arr = new JSONArray();
            arr.addAll(conflictFile);
            if (!conflictFile.isEmpty()) {
                // Caches the full connection state, the decoded password and the conflicting paths
                // as a JSON array under "arr", so the "gitConflictCallBack" handler can open
                // conflict resolution.
                plugin.getPageCache().put(GITURL, gitUrl);
                plugin.getPageCache().put(GITREPOSITORY, gitRepository);
                plugin.getPageCache().put(GITBRANCH, gitBranch);
                plugin.getPageCache().put(GITROOTPATH, gitRootPath);
                plugin.getPageCache().put(PERSONALGITREPOSITORY, personalGitRepository);
                plugin.getPageCache().put(PROJECTURL, projectURL);
                plugin.getPageCache().put(USERNAME, userName);
                plugin.getPageCache().put(BIZAPPID, bizAppId);
                plugin.getPageCache().put(PSD, passWord);
                plugin.getPageCache().put("arr", arr.toJSONString());
                plugin.getView().showConfirm(ResManager.loadKDString("当前仓库存在冲突，是否前往解决冲突？",
                                "GitOperationUtil_27", BOS_DEVPORTAL_BUSINESS, new Object[0]),
                        MessageBoxOptions.YesNo, new ConfirmCallBackListener("gitConflictCallBack"));
                return;
            } else {
                logger.debug("beforeGitOperate:{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
            }
        } catch (Exception ex) {
            // Any clone, checkout or status failure is shown as a notification and ends the
            // operation.
            plugin.getView().showErrorNotification(ex.getMessage());
            return;
        } finally {
            // Closed in finally so the handle never stays open across the modal steps that follow.
            if (git != null) {
                git.close();
            }
        }

        // Dispatches on the operation key; keys other than these four do nothing.
        switch (operateKey) {
            case "commit":
                //跳转提交页面,输入提交信息
                String checkProjectURL = AppUtils.checkFilePath(projectURL);
                // The clone check runs again because the handle above is already closed. The
                // commit form then opens with the same paths.
                File gitFile = new File(checkProjectURL);
                if (!gitFile.exists()) {
                    GITCodeHostingServiceImpl.cloneRepository(gitUrl, personalGitRepository, gitBranch, gitRootPath, userName, passWord);
                }
                commit(bizAppId, gitUrl, gitRepository,
                        gitBranch, gitRootPath, personalGitRepository, projectURL,
                        userName, passWord, id, type, plugin);
                break;
            case "push":
                JSONArray arr = new JSONArray();//需要推送的资源json
                // beforePush fills arr with the changed files and refreshes the comparison
                // snapshot. The push form opens only when it returns true.
                Boolean canPush = beforePush(arr, gitUrl, personalGitRepository,
                        gitBranch, gitRootPath, id, type, plugin,
                        userName, passWord);
                if(canPush){
                    //跳转推送页面
                    push(bizAppId, gitUrl, gitRepository,
                            gitBranch, gitRootPath, personalGitRepository, projectURL,
                            userName, passWord, type, plugin, arr);
                }
                break;
            case "revert":
                //还原
                // 更新到gitrepository文件夹中更新
                revert(gitRepository, gitBranch, gitRootPath, personalGitRepository, userName, passWord, id, type, plugin, "gitrepository");
                // Redeploys from the personal working copy restored to its committed state.
                // "gitrepository" selects the local-repository messages.
                break;
            case "pull":
                //git仓库拉取
                String tempGitRepository = personalGitRepository  + "temp";
                // First pulls the remote into the temp sibling used for comparison, then pulls the
                // personal repository itself. afterPull then checks for conflicts before
                // redeploying.
                try {
                    GITCodeHostingServiceImpl.pull(gitUrl, tempGitRepository, gitBranch, gitRootPath,
                            userName, passWord);
                    GITCodeHostingServiceImpl.pull(personalGitRepository, gitBranch, gitRootPath,
                            userName, passWord);
                    //更新到个人仓库中更新
                    afterPull(bizAppId, gitUrl, personalGitRepository, gitRepository,
                            gitBranch, gitRootPath, userName, passWord, plugin, id, type);
                } catch (IOException e) {
                    // Only IO and git API failures are caught; they are logged and shown to the
                    // user.
                    logger.error(e.getMessage());
                    plugin.getView().showErrorNotification(e.getMessage());
                } catch (GitAPIException e) {
                    logger.error(e.getMessage());
                    plugin.getView().showErrorNotification(e.getMessage());
                }
                break;
            default:
                break;
        }
    }

    /**
     * git 操作 还原（revert）
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param id 元数据id
     * @param type 元数据类型
     * @param plugin 主页面插件对象
     * @param updateType 判断从远程仓库拉取还是还原本地仓库
     */
    public static void revert(String gitRepository, String gitBranch, String gitRootPath, String personalGitRepository, String userName, String passWord, String id, String type, AbstractFormPlugin plugin, String updateType){
        // Each type first restores the affected files in the personal repository to their
        // committed state, then redeploys them from disk so the portal metadata matches the
        // repository.
        if ("page".equals(type)) {
            List<DeployFile> list = MetadataDao.getFormDeployFile(id);
            // The page's app id is read only to get the app number for the repository paths.
            DynamicObject formObj = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", BIZAPPID);
            String bizAppId = formObj.getString(GitOperationUtil.BIZAPPID);
            String appNum = BizAppServiceHelp.getAppNumByAppId(bizAppId);
            List<String> fileNames = new ArrayList<>(list.size());
            for (DeployFile file : list) {
                //忽略的元数据，不走git操作。
                String fileName = file.getFileName();
                // Ignored language files are neither reverted nor redeployed.
                if (GitOperationUtil.isIgnoreFile(fileName)) {
                    continue;
                }
                fileNames.add(GitOperationUtil.getRepositoryFilePath(gitRootPath, appNum, file.getFileName()));
            }
            GITCodeHostingServiceImpl.revertFile(personalGitRepository, fileNames);
            updatePage(gitRepository, gitBranch, gitRootPath, personalGitRepository, userName, passWord, id, plugin, updateType);
        } else if (SCRIPT.equals(type)) {
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT, "txt_scriptnumber,bizappid");
            String bizAppId = scriptObj.getString(BIZAPPID);
            String appNum = BizAppServiceHelp.getAppNumByAppId(bizAppId);
            List<DeployFile> list = MetadataDao.getScriptDeployFile(new String[]{id});
            // A script maps to one deploy file, so only the first entry is reverted.
            String path = GitOperationUtil.getRepositoryFilePath(gitRootPath, appNum, list.get(0).getFileName());
            GITCodeHostingServiceImpl.revertFile(personalGitRepository, path);
            updateScript(gitRepository, gitBranch, gitRootPath, personalGitRepository, userName, passWord, id, plugin, updateType);
        } else if ("app".equals(type)) {
            // For an app, the whole personal repository is restored, then app metadata, every page
            // and every script of the app are redeployed in that order.
            String appNum = BizAppServiceHelp.getAppNumByAppId(id);
            GITCodeHostingServiceImpl.revertPersonalRepository(personalGitRepository);
            updateApp(personalGitRepository, gitBranch, gitRootPath, id, plugin, updateType);
            updatePageWithApp(personalGitRepository, gitBranch, gitRootPath, appNum, id);
            //更新脚本
            updateScriptWithApp(personalGitRepository, gitRootPath, appNum, id);
        } else if (GitOperationUtil.BOTP_ConvertRule.equals(type) || GitOperationUtil.BOTP_WriteBackRule.equals(type) || GitOperationUtil.BOTP_BalanceUpdateRule.equals(type)) {
            // For BOTP types, id is the app id. The rule ids come from the page cache entry
            // "ruleIds", a JSON array written by the calling page.
            String appNum = BizAppServiceHelp.getAppNumByAppId(id);
            String ruleIds = plugin.getPageCache().get(RULE_IDS);
            JSONArray ruleIdsArr = (JSONArray) JSONArray.parse(ruleIds);
            List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(type, ruleIdsArr);
            // Ignored language files are removed before building paths, so the revert list and the
            // deploy list stay the same set.
            convertRuleDeployFiles = GitOperationUtil.filterBotpConvertRuleFiles(convertRuleDeployFiles);
            List<String> fileNames = new ArrayList<>(convertRuleDeployFiles.size());
            for (DeployFile file : convertRuleDeployFiles){
                fileNames.add(GitOperationUtil.getRepositoryFilePath(gitRootPath, appNum, file.getFileName()));
            }
            GITCodeHostingServiceImpl.revertFile(personalGitRepository, fileNames);
            GitOperationUtil.updateBotpConvertRule(gitRepository, gitBranch, gitRootPath, personalGitRepository, userName, passWord, id, plugin, updateType, fileNames, convertRuleDeployFiles);
        }
        String result=null;
        // The closing message depends only on updateType. "gitrepository" reports an update from
        // the local repository; any other value reports a completed pull.
        if("gitrepository".equals(updateType)) {
            result=ResManager.loadKDString("从本地仓库更新成功。", "GitOperationUtil_32", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }else{
            result=ResManager.loadKDString("拉取成功，资源已更新。", "GitOperationUtil_33", BOS_DEVPORTAL_BUSINESS, new Object[0]);
        }
        plugin.getView().showMessage(result);
        // The same message is written to the app log under id.
        AppUtils.addLog(id, ResManager.loadKDString("git更新", "GitOperationUtil_17", BOS_DEVPORTAL_BUSINESS, new Object[0]), result);
    }

    /**
     * 更新应用下的全部页面信息
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param appNumber 应用编码
     * @param bizAppId 应用id
     */
    private static void updatePageWithApp(String personalGitRepository, String gitBranch, String gitRootPath, String appNumber, String bizAppId) {
        // Walks the work tree of the personal repository and redeploys every form metadata file of
        // the app. Errors are collected per file and raised together after the walk.
        Git git = null;
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        logger.debug("updatePageWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try {
            git = Git.open(gitFile);
            Repository repository = git.getRepository();
            File workTree = repository.getWorkTree();
            if (workTree.isDirectory()) {
                // Root "/kd/app" splits into ["kd","app"], and only top-level entries whose
                // absolute path ends with "kd" are searched. A blank root gives an empty array, so
                // every top-level entry is searched.
                String metaPath = getMetadataRootPath(gitRootPath, appNumber).trim();
                String[] metaPathSplit = StringUtils.split(metaPath, "/");
                Map<String, String> errorMap = new HashMap<>();
                // requireNonNull turns an unlistable work tree into a NullPointerException instead
                // of skipping it.
                for (File file : Objects.requireNonNull(workTree.listFiles())) {
                    if (metaPathSplit.length == 0 || file.getAbsolutePath().endsWith(metaPathSplit[0])) {
                        List<File> metaList = new ArrayList<>();
                        getMetaFiles(file, metaList, metaPath);
                        for (File fileName : metaList) {
                            String fileNameStr = fileName.getPath();
                            // Keeps only files whose path contains the app number and that end in
                            // ".dym" or ".dymx".
                            if (fileNameStr.contains(appNumber)) {
                                if (fileNameStr.endsWith(".dym") || fileNameStr.endsWith(".dymx")) {
                                    readAndDeployFormMetadata(fileNameStr, fileName.getName(), errorMap);
                                }
                            }
                        }
                    }
                }
                // A non-empty map aborts with one exception that lists each file name and its
                // messages. Files already deployed stay deployed.
                if (!errorMap.isEmpty()) {
                    throw new KDBizException(getMsgUpdateFailed() + errorMap);
                }
            }
        } catch (IOException e) {
            // IO errors from opening or walking the repository are rethrown as KDBizException with
            // the same message.
            throw new KDBizException(e.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * 获取项目下的元数据文件
     * @param file
     * @param metaList
     * @param metaPath
     * @throws IOException
     */
    public static void getMetaFiles(File file, List<File> metaList, String metaPath) throws IOException {
        // Recursively collects regular files whose canonical path contains metaPath. With a blank
        // metaPath every file qualifies, since any string contains the empty string.
        if (!file.isDirectory()) {
            String canonicalPath = file.getCanonicalPath();
            if (containsPath(canonicalPath, metaPath)) {
                metaList.add(file);
            }
        } else if (file.isDirectory()) {
            File[] files = file.listFiles();
            // listFiles returns null for unreadable directories; those are skipped.
            if (files != null) {
                for (File file1 : files) {
                    getMetaFiles(file1, metaList, metaPath);
                }
            }
        }
    }

    /**
     * 判断字符串是否包含另一个字符串, 跨平台请使用此方法判断，不使用contains方法
     * @param fullPath
     * @param metaPath
     * @return
     */
    private static boolean containsPath(String fullPath, String metaPath) {
        // Backslashes become slashes on both sides, so "D:\repo\kd\app\a.dym" matches metaPath
        // "/kd/app" on any platform.
        String fullPathR = fullPath.replace("\\", "/");
        String metaPathR = metaPath.replace("\\", "/");
        return fullPathR.contains(metaPathR);
    }

    /**
     * 读取文件并更新元数据
     * @param filePath
     * @param sourceNum
     * @param errorMap
     */
    private static void readAndDeployFormMetadata(String filePath, String sourceNum, Map<String, String> errorMap) {
        // Reads the file as UTF-8 into a buffer sized from its length and deploys the text through
        // MetadataDao. Failures are recorded instead of thrown so the walk can continue.
        File file = new File(filePath);
        Path path = Paths.get(AppUtils.checkFilePath(filePath));
        try (InputStream in = Files.newInputStream(path);){
            long fileLength = file.length();
            byte[] fileContent = new byte[(int) fileLength];
            int count = 0;
            String content = "";
            while ((count = in.read(fileContent)) > 0) {
                content = new String(fileContent, StandardCharsets.UTF_8);
            }
            MetadataDao.deployMetadata(content);
        } catch (Exception ex) {
            // Messages for the same file name are joined with a newline; two failures for "a.dym"
            // give "m1\nm2".
            String msg = errorMap.get(sourceNum);
            if (msg != null) {
                msg += "\n" + ex.getMessage();
                errorMap.put(sourceNum, msg);
            } else {
                errorMap.put(sourceNum, ex.getMessage());
            }
        }
    }

    /**
     * 更新应用
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param bizAppId 应用id
     * @param plugin
     * @param updateType
     */
    private static void updateApp(String personalGitRepository, String gitBranch, String gitRootPath, String bizAppId, AbstractFormPlugin plugin, String updateType) {
        // Runs inside a required transaction. Any exception marks it for rollback and is shown as
        // an update failure instead of being thrown.
        logger.debug("updateApp: personalGitRepository: " + personalGitRepository + " gitRootPath: " + gitRootPath + " bizAppId: " + bizAppId);
        try(TXHandle txHandle = TX.required()) {
            try {
                ILocaleString appName = null;
                // Language files other than zh_CN are dropped. If no files remain, nothing is
                // deployed and appName stays null, which triggers the failure message below.
                List<DeployFile> appDeployFiles = GitOperationUtil.filterAppDeployFiles(bizAppId);
                if (appDeployFiles != null && !appDeployFiles.isEmpty()) {
                    // Loaded once from cache to supply bizcloud_id for every deploy call and
                    // masterid for app instances.
                    DynamicObject formObj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BIZ_APP_NUMBER);
                    for (DeployFile deployFile : appDeployFiles) {
                        String deployFileName = deployFile.getFileName();
                        String metadataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, bizAppId, gitRootPath);
                        String content = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, deployFileName);
                        // Files missing from the working copy are skipped without a message.
                        if (NOFILE.equals(content)) {
                            continue;
                        }
                        String bizCloudId = formObj.getString("bizcloud_id");
                        MetadataDao.deployAppMetadata(content, bizCloudId);
                    }
                    DynamicObject appObj = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "id,type,name,masterid");
                    appName = appObj.getLocaleString("name");
                    String appId = bizAppId;
                    // Type "2" with a master id marks an app instance. Its runtime metadata is
                    // rebuilt from the master app's id; otherwise bizAppId is used.
                    if (appObj.getString("type").equals("2") && StringUtils.isNotBlank(appObj.getString(MASTERID))) {//如果为应用实例，获取源应用的id重新部署
                        appId = formObj.getString("masterid");
                    }
                    MetadataDao.rebuildRuntimeAppMetaById(appId);
                }
                if (appName == null) {
                    plugin.getView().showMessage(ResManager.loadKDString("更新失败：应用信息（菜单、功能分组）", GITOPERATIONUTIL_21,
                            BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
            }catch (Exception ex){
                txHandle.markRollback();
                plugin.getView().showMessage(GitOperationUtil.getMsgUpdateFailed()+ ex.getMessage());
            }
        }
    }

    /**
     * 更新脚本
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param gitRootPath 项目在仓库中的路径
     * @param appNumber 应用编码
     * @param bizAppId 应用id
     */
    private static void updateScriptWithApp(String personalGitRepository,
                                            String gitRootPath, String appNumber, String bizAppId) {
        // Same work-tree walk as updatePageWithApp, but for ".ks" script files. The first failing
        // script throws and stops the remaining ones.
        Git git = null;
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        logger.debug("updateScriptWithApp: projectURL: " + projectURL + " checkProjectURL: " + checkProjectURL);
        File gitFile = new File(checkProjectURL);
        try {
            git = Git.open(gitFile);
            Repository repository = git.getRepository();
            File workTree = repository.getWorkTree();
            if (workTree.isDirectory()) {
                String metaPath = getMetadataRootPath(gitRootPath, appNumber).trim();
                String[] metaPathSplit = StringUtils.split(metaPath, "/");
                for (File file : Objects.requireNonNull(workTree.listFiles())) {
                    if (metaPathSplit.length == 0 || file.getAbsolutePath().endsWith(metaPathSplit[0])) {
                        List<File> metaList = new ArrayList<>();
                        getMetaFiles(file, metaList, metaPath);
                        for (File fileName : metaList) {
                            String fileNameStr = fileName.getPath();
                            if (fileNameStr.contains(appNumber)) {
                                if (fileNameStr.endsWith(GitOperationUtil.SCRIPT_SUFFIX)) {
                                    readAndDeployKsMetadata(fileNameStr);
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        } finally {
            if (git != null) {
                git.close();
            }
        }
    }

    /**
     * Deserializes the script package only to read app and unit ids from its first script row,
     * then deploys the raw text with those ids.
     */
    private static void readAndDeployKsMetadata(String fileNameStr) {
        try {
            //保存脚本
            File file = new File(fileNameStr);
            String context = getContent(file);
            //反序列化
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deploy = (DeployScript) serializer.deserializeFromString(context, null);
            List<DynamicObject> datas = deploy.getScripts();
            // An empty script list makes get(0) throw, and the error is rethrown as
            // KDBizException.
            String bizAppId = datas.get(0).getString(BIZAPPID);
            String bizUnitId = datas.get(0).getString(BIZUNITID);
            MetadataDao.deployScript(context, bizUnitId, bizAppId);
        } catch (Exception ex) {
            logger.error(ex);
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * Reads the file into a buffer sized from its length and decodes it as UTF-8. Any failure
     * becomes a KDBizException, and the stream is closed in finally.
     */
    public static String getContent(File file) {
        String content = "";
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            Long fileLength = file.length();
            byte[] fileContext = new byte[fileLength.intValue()];
            int count = 0;
            while ((count = in.read(fileContext)) > 0) {
                content = new String(fileContext, StandardCharsets.UTF_8);
            }
        }
        catch (Exception ex) {
            throw new KDBizException(ex.getMessage());
        }
        finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ex) {
                    logger.error(ex);
                }
            }
        }
        return content;
    }

    /**
     * 更新脚本(本地仓库、远程仓库两种更新方式)
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param id 元数据id
     * @param plugin 主页面插件对象
     * @param updateType 判断从远程仓库拉取还是还原本地仓库
     */
    private static void updateScript(String gitRepository, String gitBranch, String gitRootPath,
                                     String personalGitRepository, String userName, String passWord,
                                     String id, AbstractFormPlugin plugin, String updateType){
        //获取基础信息
        DynamicObject formObj = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT, "txt_scriptnumber,bizunitid,bizappid,classname");
        // Loads the script's app, unit, number and class name; the repository file name is the
        // script number plus ".ks".
        String bizAppId=formObj.getString(BIZAPPID);
        String bizUnitId=formObj.getString(BIZUNITID);
        String deployFileName=formObj.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        String metadataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, bizAppId, gitRootPath);
        String content= GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, deployFileName);
        // When the file is absent, the message depends on updateType and nothing is deployed.
        if(NOFILE.equals(content)){
            if("gitrepository".equals(updateType)){
                plugin.getView().showMessage(ResManager.loadKDString("本地仓库无该文件资源，无法更新。",
                        "GitOperationUtil_34", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            }else{
                plugin.getView().showMessage(ResManager.loadKDString("远程、本地仓库没有该文件资源，无法更新。",
                        GITOPERATIONUTIL_35, BOS_DEVPORTAL_BUSINESS, new Object[0]));
            }
            return;
        }
        MetadataDao.deployScript(content, bizUnitId, bizAppId);
        // Clears the distributed cache entry keyed by the script's class name so the redeployed
        // script takes effect.
        MetaCacheUtils.removeDistributeCache(new String[]{formObj.getString(CLASSNAME)});
        //如果是KDE，通知刷新脚本内容
        if("kd.bos.devportal.script.plugin.KDEPlugin".equals(plugin.getPluginName())){
            // For the script editor plugin, the stored script text is sent to the client through
            // the REFRESHSCRIPTCONTENT_KDEMARK action so the open editor shows the reverted
            // content.
            String tagStr=BusinessDataServiceHelper.loadSingle(id,IDE_PLUGINSCRIPT,TXT_SCRIPTCONTEXT_TAG).getString(TXT_SCRIPTCONTEXT_TAG);
            JSONObject json= new JSONObject();
            json.put("id", id);
            json.put("content", tagStr);
            IClientViewProxy proxy = (IClientViewProxy) plugin.getView().getService(IClientViewProxy.class);
            proxy.addAction("REFRESHSCRIPTCONTENT_KDEMARK", json);
        }
    }

    /**
     * 更新页面(本地仓库、远程仓库两种更新方式)
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param id 元数据id
     * @param plugin 主页面插件对象
     * @param updateType 判断从远程仓库拉取还是还原本地仓库
     */
    private static void updatePage(String gitRepository, String gitBranch, String gitRootPath,
                                   String personalGitRepository, String userName, String passWord,
                                   String id, AbstractFormPlugin plugin, String updateType){
        //获取基础信息
        QFilter qfilter = new QFilter("form", "=", id);
        // The unit relation row for the form supplies the app, read through bizapp_id, and the
        // unit.
        QFilter[] filters = new QFilter[] { qfilter };
        DynamicObject formObj = BusinessDataServiceHelper.loadSingle(UNIT_REF_FORM_NUMBER, BIZ_UNIT+",form,"+BIZAPP, filters);
        String bizAppId=formObj.getString(BIZAPP+"_id");
        String bizUnitId=formObj.getString(BIZ_UNIT);
        String deployFileName=null;
        List<DeployFile> pageDeployFiles = GitOperationUtil.filterPageDeployFiles(id);
        // All deploy files of the page are deployed in one transaction.
        try(TXHandle txHandle = TX.required()) {
            try {
                for (DeployFile deployFile : pageDeployFiles) {
                    deployFileName = deployFile.getFileName();
                    String metadataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, bizAppId, gitRootPath);
                    String content = GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, deployFileName);
                    if (NOFILE.equals(content)) {
                        if ("gitrepository".equals(updateType)) {
                            plugin.getView().showMessage(ResManager.loadKDString("本地仓库中没有该文件资源，无法更新。", "GitOperationUtil_36", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        } else {
                            plugin.getView().showMessage(ResManager.loadKDString("远程、本地仓库没有该文件资源，无法更新。", GITOPERATIONUTIL_35, BOS_DEVPORTAL_BUSINESS, new Object[0]));
                        }
                        // A missing file rolls back every file already deployed in this loop
                        // before returning.
                        txHandle.markRollback();
                        return;
                    }
                    MetadataDao.deployMetadata(content, bizUnitId, bizAppId);
                }

                // Runtime metadata is rebuilt for the master form when the page has a masterid,
                // otherwise for the page itself.
                DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(id, "bos_formmeta", MASTERID);
                String masterId = loadSingle.getString(MASTERID);
                if (StringUtils.isBlank(masterId)) {
                    masterId = id;
                }
                //重新生成运行时元数据
                MetadataDao.rebuildRuntimeMetaById(masterId);
            }catch (Exception ex){
                // Deploy or rebuild failures roll back the transaction and are shown, not thrown.
                txHandle.markRollback();
                plugin.getView().showMessage(GitOperationUtil.getMsgUpdateFailed() + ex.getMessage());
            }
        }
    }

    /**
     * 更新应用相关的单据转换,回写,余额更新规则（本地仓库、远程仓库两种更新方式）
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param id 元数据id
     * @param plugin 主页面插件对象
     * @param updateType 判断从远程仓库拉取还是还原本地仓库
     */
    private static void updateBotpConvertRule(String gitRepository, String gitBranch, String gitRootPath,
                                     String personalGitRepository, String userName, String passWord,
                                     String id, AbstractFormPlugin plugin, String updateType,
                                     List<String> fileNames, List<DeployFile> convertRuleDeployFiles){
        //获取基础信息
        String deployFileName=null;
        // fileNames only decides whether there is any work; the files actually deployed are those
        // in convertRuleDeployFiles.
        if (fileNames == null || fileNames.size() == 0) {
            return;
        }
        String content=null;

        // id is used as the app id here, matching revert, where BOTP types carry the app id.
        String metadataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository, id, gitRootPath);
        try(TXHandle txHandle = TX.required()) {
            try {
                for (DeployFile deployFile : convertRuleDeployFiles) {
                    deployFileName = deployFile.getFileName();
                    content= GITCodeHostingServiceImpl.readFromRepository(metadataGitRepository, deployFileName);
                    // Unlike updatePage, a missing rule file is reported and skipped without
                    // rolling back the others.
                    if(NOFILE.equals(content)){
                        if("gitrepository".equals(updateType)){
                            plugin.getView().showMessage(ResManager.loadKDString("本地仓库中没有该文件资源，无法更新。",
                                    "GitOperationUtil_36", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                            continue;
                        }else{
                            plugin.getView().showMessage(ResManager.loadKDString("远程、本地仓库没有该文件资源，无法更新。",
                                    GITOPERATIONUTIL_35, BOS_DEVPORTAL_BUSINESS, new Object[0]));
                            continue;
                        }
                    }
                    DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
                    serializer.setColloctionIgnorePKValue(true);
                    // Each rule file is a serialized DeployMetadata and is deployed as a whole,
                    // with no unit or app id.
                    DeployMetadata deploy = (DeployMetadata) serializer.deserializeFromString(content, null);
                    AbstractDesignMeta designMeta = (AbstractDesignMeta) deploy.getDesignMetas().get(0);
                    MetadataDao.deployMetadata(deploy, null, null);
                }
            }catch (Exception ex){
                txHandle.markRollback();
                plugin.getView().showMessage(GitOperationUtil.getMsgUpdateFailed()+ ex.getMessage());
            }
        }
    }

    /**
     * git操作 推送（push）
     * @param fileArray 需要提交的资源文件json
     * @param gitUrl 远程仓库地址
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param id 元数据id
     * @param type 元数据类型
     * @param plugin 主页面插件对象
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     */
    public static Boolean beforePush(JSONArray fileArray, String gitUrl, String personalGitRepository,
                                     String gitBranch, String gitRootPath, String id, String type,
                                     AbstractFormPlugin plugin, String userName, String passWord){
        //在个人仓库中的git仓库
        String projectURL = personalGitRepository + File.separator + ".git";

        //获取基础信息
        JSONObject result = GitOperationUtil.getBizAppIdAndFileNameByType(type, id);
        // Returns true only when the clone and metadata folder exist, the current branch is ahead
        // of its upstream, and the diffs of the ahead commits list at least one file. fileArray is
        // filled as a side effect for the push form.
        String bizAppId = result.getString(GitOperationUtil.BIZAPPID);
        String checkPersonalGitRepository = AppUtils.checkFilePath(personalGitRepository);
        String metaDataGitRepository = getMetadataGitRepository(checkPersonalGitRepository, bizAppId, gitRootPath);
        Git git = null;
        String checkProjectURL = AppUtils.checkFilePath(projectURL);

        File gitFile = new File(checkProjectURL);

        File metaFile = new File(metaDataGitRepository);
        logger.debug("beforePush{gitUrl:" + gitUrl +
                ";personalGitRepository:"+personalGitRepository+
                ";projectURL:"+projectURL+
                ";checkPersonalGitRepository:"+checkPersonalGitRepository+
                ";metaDataGitRepository:"+metaDataGitRepository+
                ";gitFile:"+gitFile+
                ";metaFile:"+metaFile+
                "}");
        // A missing clone or metadata folder means nothing has been committed yet.
        if(!gitFile.exists() || !metaFile.exists()){
            plugin.getView().showMessage(ResManager.loadKDString("推送失败：请先提交文件，再进行推送。",
                    "GitOperationUtil_29", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return false;
        }
        //与当前分支的远程分支相比新的提交
        try {
            git = Git.open(new File(checkProjectURL));
            Repository repo = git.getRepository();
            String branchName = repo.getBranch();
            // Tracking status compares the local branch with its upstream. Null (no upstream) and
            // zero ahead commits both end with the nothing-to-push message.
            BranchTrackingStatus status = BranchTrackingStatus.of(repo,branchName);
            repo.close();
            if(status == null || status.getAheadCount() == 0){
                plugin.getView().showMessage(ResManager.loadKDString("推送失败：内容没有变化，无需推送。",
                        "GitOperationUtil_30", BOS_DEVPORTAL_BUSINESS, new Object[0]));
                return false;
            }
            //提交记录
            Iterable<RevCommit> it = git.log().setMaxCount(status.getAheadCount()).call();
            // The log starts at HEAD and is capped at the ahead count. With 3 ahead commits it
            // yields the newest 3, which are the ones not yet on the remote.
            Iterator<RevCommit> iter = it.iterator();
            String versionCommit = null;

            FileRepositoryBuilder builder = new FileRepositoryBuilder();
            while (iter.hasNext()) {
                RevCommit commit = iter.next();
                versionCommit = commit.getName();
                builder.setMustExist(true);
                // The ceiling directory stops findGitDir from searching above the personal
                // repository, and mustExist makes the build fail instead of creating a repository.
                builder.addCeilingDirectory(new File(checkPersonalGitRepository));
                builder.findGitDir(new File(checkPersonalGitRepository));
                Repository commitRepo = builder.build();
                // A separate repository and RevWalk are built for each ahead commit and closed at
                // the end of that iteration.
                RevWalk rw = new RevWalk(commitRepo);
                RevCommit verCommit = rw.parseCommit(commitRepo.resolve(versionCommit));
                // Each commit is diffed against the previous one, so a root commit contributes no
                // entries.
                List<DiffEntry> diffFix = GitOperationUtil.getChangedFileList(verCommit, commitRepo);
                for(DiffEntry entry:diffFix){
                    JSONObject perObj=new JSONObject();
                    String changeType = entry.getChangeType().name();
                    perObj.put("type", changeType);
                    String filepath = null;
                    // For a deletion the new path names no real file, so the old path is reported;
                    // other change types report the new path.
                    if ("DELETE".equals(changeType)) {
                        filepath = entry.getOldPath();
                    } else {
                        filepath = entry.getNewPath();
                    }
                    perObj.put("filepath", filepath);
                    // JSONObject compares by content, so a file changed in several ahead commits
                    // is listed once per distinct change type.
                    if(!fileArray.contains(perObj)){
                        fileArray.add(perObj);
                    }
                }
                rw.close();
                commitRepo.close();
            }

            // 将远程仓库文件拉取到个人仓库的temp文件夹下，作为对比使用
            GITCodeHostingServiceImpl.revertPersonalRepository(personalGitRepository);
            // The personal repository is reset first; the temp sibling then receives a fresh pull
            // from the remote so the push page can compare against it.
            String tempGitRepository = personalGitRepository  + "temp";
            GITCodeHostingServiceImpl.pull(gitUrl, tempGitRepository, gitBranch, gitRootPath,
                    userName, passWord);
        }catch (Exception ex){
            //用户名密码错误
            if (ex.getMessage() != null && ex.getMessage().contains("not authorized")){
                // An exception message containing "not authorized" is treated as wrong credentials
                // and shown with the login page's message. Other errors are shown as a push
                // failure.
                plugin.getView().showMessage(ResManager.loadKDString("用户名或密码不正确，请确认后重试。",
                        "GITLoginPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]));
            }else{
                plugin.getView().showMessage(String.format(ResManager.loadKDString("推送失败：%s", "GitOperationUtil_24",
                        BOS_DEVPORTAL_BUSINESS, new Object[0]), ex.getMessage()));
            }
            return false;
        }finally {
            if(git != null){
                git.close();
            }
        }

        // Ahead commits whose diffs produced no entries still leave nothing to push.
        if(fileArray.isEmpty()) {
            plugin.getView().showMessage(ResManager.loadKDString("推送失败：内容没有变化，无需推送。",
                    "GitOperationUtil_30", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return false;
        }

        return true;
    }

    /**
     * git操作 推送（push）
     * @param bizAppId 应用id
     * @param gitUrl 远程仓库地址
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param type 元数据类型
     * @param plugin 主页面插件对象
     * @param arr 提交的文件json
     */
    public static void push(String bizAppId, String gitUrl, String gitRepository,
                            String gitBranch, String gitRootPath, String personalGitRepository,
                            String projectURL, String userName, String passWord, String type,
                            AbstractFormPlugin plugin, JSONArray arr){
        // Only opens the push form; the push itself runs in that form, which reports back through
        // "gitpushcallback".
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitpush");
        parameter.setCloseCallBack(new CloseCallBack(plugin,"gitpushcallback"));
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(GITURL, gitUrl);
        parameter.setCustomParam(GITREPOSITORY, gitRepository);
        parameter.setCustomParam(GITBRANCH, gitBranch);
        parameter.setCustomParam(GITROOTPATH, gitRootPath);
        parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
        parameter.setCustomParam(PROJECTURL, projectURL);
        // The changed-file list built by beforePush is passed as JSON under "filearr".
        parameter.setCustomParam("filearr", arr.toJSONString());
        parameter.setCustomParam(USERNAME, userName);
        // The password is encoded again before it leaves this class, because gitOperate decoded
        // it.
        parameter.setCustomParam(PSD, Encrypters.encode(passWord));
        plugin.getView().showForm(parameter);
    }

    /**
     * git操作 提交（commit）
     * @param bizAppId 应用id
     * @param gitUrl 远程仓库地址
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param id 元数据id
     * @param type 元数据类型
     * @param plugin 主页面插件对象
     */
    private static void commit(String bizAppId, String gitUrl, String gitRepository,
                               String gitBranch, String gitRootPath,
                               String personalGitRepository, String projectURL, String userName,
                               String passWord, String id, String type,
                               AbstractFormPlugin plugin){
        // Opens the commit form where the user enters the message; the result returns through
        // "gitcommitcallback".
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitcommit");
        parameter.setCloseCallBack(new CloseCallBack(plugin,"gitcommitcallback"));
        parameter.setCustomParam(GITURL, gitUrl);
        parameter.setCustomParam(GITREPOSITORY, gitRepository);
        parameter.setCustomParam(GITBRANCH, gitBranch);
        parameter.setCustomParam(GITROOTPATH, gitRootPath);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
        parameter.setCustomParam(PROJECTURL, projectURL);
        parameter.setCustomParam(USERNAME, userName);
        parameter.setCustomParam(PSD, Encrypters.encode(passWord));
        parameter.setCustomParam(GITOPERATEID,id);
        parameter.setCustomParam(GITOPERATETYPE,type);
        // App commits forward the cached "commitParams" and BOTP commits forward the cached
        // "ruleIds", so those entries must be in the page cache before this runs.
        if("app".equals(type)){
            parameter.setCustomParam("commitParams", plugin.getPageCache().get("commitParams"));
        }else if(GitOperationUtil.BOTP_ConvertRule.equals(type) || GitOperationUtil.BOTP_WriteBackRule.equals(type) || GitOperationUtil.BOTP_BalanceUpdateRule.equals(type)){
            parameter.setCustomParam(RULE_IDS, plugin.getPageCache().get(RULE_IDS));
        }
        plugin.getView().showForm(parameter);
    }

    /**
     * Opens the app check-in page with operate key commit and type "app". Unlike commit, the
     * password is forwarded exactly as received.
     */
    public static void commitByApp(String bizAppId, String gitUrl, String gitRepository,
                                   String gitBranch, String gitRootPath, String gitMsg,
                                   AbstractFormPlugin plugin, String gitUserName, String gitPass) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId(PAGE_APP_GIT_COMMIT);
        parameter.setCaption(ResManager.loadKDString("签入Git",
                "GitOperationUtil_26", BOS_DEVPORTAL_BUSINESS, new Object[0]));
        parameter.setCustomParam("type", "APP_TYPE");
        parameter.setCustomParam(GITOPERATEKEY, COMMIT);
        parameter.setCustomParam(GITOPERATETYPE, "app");
        parameter.setCustomParam("gitmsg", gitMsg);
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(GITURL, gitUrl);
        parameter.setCustomParam(GITREPOSITORY, gitRepository);
        parameter.setCustomParam(GITBRANCH, gitBranch);
        parameter.setCustomParam(GITROOTPATH, gitRootPath);
        parameter.setCustomParam(USERNAME, gitUserName);
        parameter.setCustomParam(PSD, gitPass);
        CloseCallBack callBack = new CloseCallBack(plugin, CALLBACK_APP_GIT_CHECK_IN);
        parameter.setCloseCallBack(callBack);
        plugin.getView().showForm(parameter);
    }

    /**
     * 显示登录页面
     * @param operateKey
     * @param id
     * @param type
     * @param plugin
     * @param bizAppId
     * @param bizUnitId
     */
    private static void showGitLoginPage(String operateKey, String id, String type, AbstractFormPlugin plugin, String bizAppId, String bizUnitId) {
        // Opens the git login form with everything needed to resume the operation; a fresh random
        // UUID is sent as "gitmsg".
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setFormId("bos_devp_gitlogin");
        parameter.setCloseCallBack(new CloseCallBack(plugin,"gitlogincallback"));
        parameter.setCustomParam(GITOPERATEKEY,operateKey);
        parameter.setCustomParam(GITOPERATEID,id);
        parameter.setCustomParam(GITOPERATETYPE,type);
        parameter.setCustomParam("gitmsg", UUID.randomUUID().toString());
        parameter.setCustomParam(BIZAPPID, bizAppId);
        parameter.setCustomParam(BIZUNITID, bizUnitId);
        plugin.getView().showForm(parameter);
    }

    /**
     * 根据sessionId生成缓存key，存放用户名密码缓存值
     * @param gitUrl git地址
     * @param gitSessionId sessionId
     * @return
     */
    public static String getSessionKey(String gitUrl, String gitSessionId) {
        // Key for credentials cached per URL, user and session; URL "u", user "7" and session "s"
        // give "u7s".
        String userId = RequestContext.get().getUserId();
        return gitUrl + userId + gitSessionId;
    }

    /**
     * 获取当前请求的全局sessionId
     * @return
     */
    public static String getSessionByRequestContext() {
        return RequestContext.get().getGlobalSessionId();
    }

    /**
     * 根据应用、业务单元和sessionId生成缓存key，存放用户名密码缓存值
     * @param appId 应用id
     * @param bizUnitId 业务单元id
     * @param gitSessionId sessionId
     * @return
     */
    public static String getSessionKeyByApp(String appId, String bizUnitId, String gitSessionId) {
        // App "1", user "7" and session "s" give "17s"; with unit "9" the key becomes "17s9". A
        // blank unit adds nothing, so it shares the key of the app-level entry.
        String userId = RequestContext.get().getUserId();
        String gitKey = appId + userId + gitSessionId;
        if (StringUtils.isNotBlank(bizUnitId)) {
            gitKey += bizUnitId;
        }
        return gitKey;
    }

    /**
     * 保存文件到本地
     * @param fileName
     * @param content
     * @param filePath
     */
    public static void saveFile(String fileName, String content, String filePath){
        // Writes content as UTF-8 to filePath/fileName, creating missing directories and replacing
        // any existing file.
        String fileUrl = filePath + File.separator + fileName;
        String checkFileUrl = AppUtils.checkFilePath(fileUrl);
        try{
            String checkFilePath = AppUtils.checkFilePath(filePath);
            File fileAbovePath = new File(checkFilePath);
            if(!fileAbovePath.exists()){
                fileAbovePath.mkdirs();
            }
            File file = new File(checkFileUrl);
            boolean isSuccess=false;
            // An existing file is deleted and recreated. If either step fails, isSuccess stays
            // false and an IOException naming the path is raised.
            if(file.exists()){
                boolean isDelete = file.delete();
                if(isDelete){
                    isSuccess=file.createNewFile();
                }
            }else{
                isSuccess=file.createNewFile();
            }
            if(isSuccess){
                Path path = Paths.get(checkFileUrl);
                try (OutputStream out = Files.newOutputStream(path);
                     OutputStreamWriter oWriter = new OutputStreamWriter(out, StandardCharsets.UTF_8)) {
                    oWriter.write(content);
                }
            }else{
                throw new IOException(checkFileUrl);
            }
        }catch(IOException ex){
            // Every IO failure is logged with the folder and message, then rethrown as
            // KDBizException.
            AppUtils.addLog("git",SAVE_FILE,String.format(ResManager.loadKDString("生成文件失败：%1$s %2$s", "GitOperationUtil_25",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]),filePath,ex.getMessage()));
            throw new KDBizException(ex.getMessage());
        }
    }

    /**
     * 获取提交中修改的文件列表
     *
     * @param revCommit
     *            提交记录
     * @param repo
     *            版本工程
     * @return 提交记录中修改的文件列表
     */
    private static List<DiffEntry> getChangedFileList(RevCommit revCommit, Repository repo) {
        // Diffs the commit's tree against the tree of the commit returned by getPrevHash. A commit
        // without a predecessor gives an empty list; a failure is logged and null is returned.
        List<DiffEntry> returnDiffs = null;
        try {
            RevCommit previousCommit = getPrevHash(revCommit, repo);
            if (previousCommit == null) {
                return Collections.emptyList();
            }
            ObjectId head = revCommit.getTree().getId();
            ObjectId oldHead = previousCommit.getTree().getId();
            try (ObjectReader reader = repo.newObjectReader()) {
                // 上一版本的树
                CanonicalTreeParser oldTreeIter = new CanonicalTreeParser();
                // The old tree is the diff base and the new tree the target, so ADD means the path
                // first appears in revCommit.
                oldTreeIter.reset(reader, oldHead);

                // 当前版本的树
                CanonicalTreeParser newTreeIter = new CanonicalTreeParser();
                newTreeIter.reset(reader, head);
                // Show the Diff list
                try (Git git = new Git(repo)) {
                    returnDiffs = git.diff().setNewTree(newTreeIter)
                            .setOldTree(oldTreeIter).call();
                } catch (GitAPIException ex) {
                    AppUtils.addLog("git", "getChangedFileList", ex.getMessage());
                }
            }
        } catch (Exception e) {
            AppUtils.addLog("git", "getChangedFileList", e.getMessage());
        }
        return returnDiffs;
    }

    /**
     * 通过日志提取上个版本的记录
     *
     * @param commit
     *            提交记录
     * @param repo
     *            工程
     * @return 上个版本的提交记录
     *
     * @throws IOException
     *             IO异常
     */
    private static RevCommit getPrevHash(RevCommit commit, Repository repo) throws IOException {
        // The walk starts at commit and yields it first, so the second commit yielded is returned,
        // which on a linear history is its parent. A commit with no ancestors gives null.
        try (RevWalk walk = new RevWalk(repo)) {
            walk.markStart(commit);
            int count = 0;
            for (RevCommit rev : walk) {
                if (count == 1) {
                    return rev;
                }
                count++;
            }
            walk.dispose();
        }
        return null;
    }

    /**
     * 获取脚本文件内容
     * @param localFilePath kdscript目录地址
     * @return 脚本文件内容
     */
    public static String getScriptFile(String localFilePath){
        // Reads up to LIMIT_SIZE bytes in one read, deserializes the script package and returns
        // the "context" field of its first script. Every failure is logged and yields null.
        InputStream inStream = null;
        try {
            String checkLocalFilePath = AppUtils.checkFilePath(localFilePath);
            Path path = Paths.get(checkLocalFilePath);
            inStream = Files.newInputStream(path);
            byte[] textByte = new byte[(int)GitOperationUtil.LIMIT_SIZE];
            // An empty file makes read return -1; the String constructor then throws, and null is
            // returned.
            int count=inStream.read(textByte);
            String string = new String(textByte,0,count,StandardCharsets.UTF_8);
            DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployScript deploy = (DeployScript) serializer
                    .deserializeFromString(string, null);
            List<DynamicObject> datas = deploy.getScripts();
            DynamicObject dynamicObject=datas.get(0);
            return dynamicObject.getString("context");
        }catch (Exception ex){
            AppUtils.addLog("git", SAVE_FILE, ex.getMessage());
        } finally{
            try {
                if(inStream != null){
                    inStream.close();
                }
            } catch (Exception ex2) {
                AppUtils.addLog("git", SAVE_FILE, ex2.getMessage());
            }
        }
        return null;
    }

    /**
     * 获取页面内容
     * @param filePath
     * @return
     */
    public static String getPageFile(String filePath){
        // Reads the file line by line and joins the lines with '\n' without a trailing newline;
        // lines "a" and "b" give "a\nb".
        int position = 0;
        List<String> bufstring = new ArrayList<>();
        String checkFilePath = AppUtils.checkFilePath(filePath);
        try(BufferedReader br=new BufferedReader(new FileReader(checkFilePath))){
            String line=null;
            while((line=br.readLine())!=null){
                bufstring.add(line);
                position++;
            }
        }catch(Exception ex){
            AppUtils.addLog("git","getPageFile",ex.getMessage());
        }
        StringBuilder positionBuilder = new StringBuilder();
        int i;
        // Appends every line except the last with a separator; the loop variable then points at
        // the last line.
        for(i=0;i<position-1;i++){
            positionBuilder.append(bufstring.get(i));
            positionBuilder.append('\n');
        }
        String remoteCon = positionBuilder.toString();
        // With no lines read, the conditional yields null and the concatenation produces the text
        // "null".
        remoteCon += position > 0 ? bufstring.get(i) : null;
        return remoteCon;
    }

    /**
     * 将查询到的文件内容更新到本地缓存
     * @param type
     * @param id
     * @param context
     */
    public static void updateFileToLocal(String type, String id, String context){
        // Writes content fetched from git back into the portal. Scripts are saved as records,
        // pages are deployed and rebuilt, and convert or write-back rules are deployed from their
        // design metadata.
        if(SCRIPT.equalsIgnoreCase(type)){
            //保存脚本
            DynamicObject formModel = BusinessDataServiceHelper.loadSingle(id,IDE_PLUGINSCRIPT);
            formModel.set(TXT_SCRIPTCONTEXT_TAG,context);
            formModel.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
            // Formatting to seconds and parsing back drops the milliseconds from modifydate.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String timeStr = sdf.format(new Date());
            Timestamp ts = Timestamp.valueOf(timeStr);
            formModel.set("modifydate", ts);
            //保存脚本到db库
            SaveServiceHelper.save(new DynamicObject[] { formModel });
            MetaCacheUtils.removeDistributeCache(new String[]{formModel.getString(CLASSNAME)});
        }else if("page".equalsIgnoreCase(type)){
            //保存页面
            QFilter qFormId = new QFilter("form", "=", id);
            // Unit and app come from the unit relation row. Runtime metadata is rebuilt for id
            // itself, not for a master form.
            DynamicObject formObj = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER, BIZ_UNIT+","+BIZAPP, new QFilter[]{qFormId});
            String bizUnitId=formObj.getString(BIZ_UNIT);
            String bizAppId=formObj.getString(BIZAPP);
            //更新本地资源
            MetadataDao.deployMetadata(context, bizUnitId, bizAppId);
            //重新生成运行时元数据
            MetadataDao.rebuildRuntimeMetaById(id);
        } else if (BOTP_ConvertRule.endsWith(type)) {
            // Chosen when "botp_cr" ends with type, which includes type equal to "botp_cr". The
            // first design meta of the package is deployed.
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(context, null);
            AbstractDesignMeta designConvertRuleMeta = (AbstractDesignMeta) deployNew.getDesignMetas().get(0);
            designConvertRuleMeta.deployMetadata();
        } else if (BOTP_WriteBackRule.endsWith(type)) {
            // Chosen when "botp_wb" ends with type; the first design meta of the package is
            // deployed the same way.
            DcxmlSerializer serializer = new DcxmlSerializer(DeployMetadata.getDCBinder());
            serializer.setColloctionIgnorePKValue(true);
            DeployMetadata deployNew = (DeployMetadata) serializer.deserializeFromString(context, null);
            AbstractDesignMeta designWriteBackRuleMeta = (AbstractDesignMeta) deployNew.getDesignMetas().get(0);
            designWriteBackRuleMeta.deployMetadata();
        }
    }

    /**
     * git 操作 拉取（pull）后处理，有冲突时弹出冲突页面让用户解决
     * @param bizAppId 应用id
     * @param gitUrl 远程仓库地址
     * @param personalGitRepository 个人仓库地址（应用下项目路径）
     * @param gitRepository 应用基础仓库地址
     * @param gitBranch 应用配置的分支
     * @param gitRootPath 项目在仓库中的路径
     * @param userName 操作用户名
     * @param passWord 操作密码（密文or明文）
     * @param plugin
     * @param id 元数据id
     * @param type 元数据类型
     */
    private static void afterPull(String bizAppId, String gitUrl, String personalGitRepository,
                                  String gitRepository, String gitBranch, String gitRootPath,
                                  String userName, String passWord, AbstractFormPlugin plugin,
                                  String id, String type){
        // Inspects the personal repository after both pulls. With no conflicts, revert with
        // "giturl" redeploys the pulled files and reports a pull. With conflicts, the resolve form
        // opens with the conflicting paths.
        Git git = null;
        String projectURL = personalGitRepository + File.separator + ".git";
        String checkProjectURL = AppUtils.checkFilePath(projectURL);
        try {
            git = Git.open(new File(checkProjectURL));
            Status status = git.status().call();
            Set<String> conflictFile = status.getConflicting();
            if(conflictFile.isEmpty()){
                revert(gitRepository, gitBranch, gitRootPath, personalGitRepository, userName, passWord, id, type, plugin, "giturl");
            }else{
                FormShowParameter parameter = new FormShowParameter();
                parameter.getOpenStyle().setShowType(ShowType.Modal);
                parameter.setFormId("bos_devp_gitresolve");
                // The resolve form reuses the "gitpushcallback" close callback.
                parameter.setCloseCallBack(new CloseCallBack(plugin, "gitpushcallback"));
                parameter.setCustomParam(GITURL, gitUrl);
                parameter.setCustomParam(GITREPOSITORY, gitRepository);
                parameter.setCustomParam(GITBRANCH, gitBranch);
                parameter.setCustomParam(GITROOTPATH, gitRootPath);
                parameter.setCustomParam(BIZAPPID, bizAppId);
                parameter.setCustomParam(PERSONALGITREPOSITORY, personalGitRepository);
                parameter.setCustomParam(PROJECTURL, projectURL);
                JSONArray arr = new JSONArray();
                arr.addAll(conflictFile);
                parameter.setCustomParam("filearr",arr.toJSONString());
                parameter.setCustomParam(USERNAME, userName);
                // Sends the password as received from gitOperate, which is the decoded value.
                parameter.setCustomParam(PSD, passWord);
                parameter.setCustomParam("id", id);
                parameter.setCustomParam("type", type);
                plugin.getView().showForm(parameter);
            }
        } catch (Exception ex) {
            // Failures are only written to the app log; the user gets no message from here.
            AppUtils.addLog("git","afterPull",ex.getMessage());
        }finally {
            if(git != null){
                git.close();
            }
        }
    }

    /**
     * 删除元数据
     * @param operateKey 操作方式
     * @param id 元数据id
     * @param type 元数据类型
     * @param plugin
     * @param gitSessionId sessionId
     */
    public static void delete(String operateKey, String id, String type,
                              AbstractFormPlugin plugin, String gitSessionId){
        //获取基础信息
        JSONObject result = GitOperationUtil.getBizAppIdAndFileNameByType(type, id);
        // Removes the metadata files of a deleted script or page from the personal working copy,
        // then commits and pushes the removal. A missing credential or setting returns silently.
        String bizAppId = result.getString(GitOperationUtil.BIZAPPID);
        String bizUnitId = result.getString(GitOperationUtil.BIZUNITID);
        //登录名和密码
        String userName = plugin.getPageCache().get(USERNAME);
        String passWord = plugin.getPageCache().get(PSD);
        // Page cache credentials are tried first, then the session cache. Only a null lookup
        // result stops here; blank fields are passed on.
        if(StringUtils.isBlank(userName) || StringUtils.isBlank(passWord)){
            JSONObject cachedLoginInfo = getCachedLoginInfo(gitSessionId, bizAppId, bizUnitId);
            if(cachedLoginInfo == null){
                return;
            }
            userName = cachedLoginInfo.getString(USERNAME);
            passWord = cachedLoginInfo.getString(PSD);
        }
        //应用git地址
        DynamicObject gitsettingObj = getGitSetting(bizAppId, bizUnitId, userName);
        if(gitsettingObj == null){
            return;
        }
        String gitUrl = gitsettingObj.getString(GITURL);
        if(StringUtils.isBlank(gitUrl)){
            return;
        }
        //git仓库--本地路径
        String gitRepository =  gitsettingObj.getString(GITREPOSITORY);
        if(StringUtils.isBlank(gitRepository)){
            return;
        }
        //git路径
        String gitRootPath=gitsettingObj.getString(GITROOTPATH);
        // A decode failure is logged and the value is used as given.
        try {
            passWord = Encrypters.decode(passWord);
        } catch (Exception ex) {
            logger.error(ex);
        }
        String personalGitRepository = getPersonalGitRepository(gitRepository, userName);
        String metaGitRepository = getMetadataGitRepository(personalGitRepository, bizAppId, gitRootPath);
        List<String> fileNameList=new ArrayList<>();
        // A script contributes its single ".ks" file; a page contributes each non-ignored deploy
        // file. Each name is added to the commit list whether or not the file existed on disk.
        if(SCRIPT.equals(type)){
            fileNameList.add(result.getString(GitOperationUtil.FILENAME));
            String filePath = metaGitRepository + File.separator + result.getString(GitOperationUtil.FILENAME);
            String checkFilePath = AppUtils.checkFilePath(filePath);
            File file = new File(checkFilePath);
            if(file.exists()){
                boolean deleteScriptFlag = file.delete();
                // A failed delete is only logged; the name is still passed to commitAndPush.
                if(!deleteScriptFlag){
                    AppUtils.addLog("git", "delete", file.getName());
                }
            }
        }
        if("page".equals(type)){
            List<DeployFile> list = MetadataDao.getFormDeployFile(id);
            for(int i=0;i<list.size();i++){
                String fileName = list.get(i).getFileName();
                if(GitOperationUtil.isIgnoreFile(fileName)){
                    continue;
                }
                fileNameList.add(fileName);
                String filePath = metaGitRepository + File.separator + fileName;
                String checkFilePath = AppUtils.checkFilePath(filePath);
                File file = new File(checkFilePath);
                if(file.exists()){
                    boolean deletePageFlag = file.delete();
                    if(!deletePageFlag){
                        AppUtils.addLog("git", "delete", file.getName());
                    }
                }
            }
        }
        String deleteMsg = ResManager.loadKDString("删除元数据。",
                "ConfirmDelPlugin_4", BOS_DEVPORTAL_PLUGIN, new Object[0]);
        // Commits the listed names with a fixed message and pushes, all in one call.
        GITCodeHostingServiceImpl.commitAndPush(personalGitRepository, userName, passWord, deleteMsg, fileNameList);
    }

    /**
     * Deploy files of a page, minus the language files isIgnoreFile rejects.
     */
    public static List<DeployFile> filterPageDeployFiles(String pageId) {
        List<DeployFile> formDeployFileList = MetadataDao.getFormDeployFile(pageId);
        return formDeployFileList.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }

    /**
     * Deploy files of an app, minus the language files isIgnoreFile rejects.
     */
    public static List<DeployFile> filterAppDeployFiles(String appId) {
        List<DeployFile> appDeployFileList = AppMetaServiceHelper.getAppDeployFile(appId);
        return appDeployFileList.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }

    private static List<DeployFile> filterBotpConvertRuleFiles(List<DeployFile> convertRuleDeployFiles) {
        return convertRuleDeployFiles.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName())).collect(Collectors.toList());
    }

    /**
     * Lists the branch names of a remote URL using the given credentials; GitAPIException
     * propagates to the caller.
     */
    public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
        return GITCodeHostingServiceImpl.getBranchs(gitUrl, userName, passWord);
    }

    /**
     * 根据类型获取应用ID和元数据文件名
     * @param type 元数据类型
     * @param id 元数据id
     * @return bizappid 业务应用id、filename 文件名、bizunitid 业务单元id
     */
    public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
        // Resolves app id, file name and unit id per type. A script gives "<number>.ks", a page
        // gives "<number>.dym", and an app gives "<number>.app" with its own id. A cloud maps to
        // its base app; BOTP and dataModel use id as the app id. Any other type leaves all three
        // null.
        JSONObject result = new JSONObject();
        String bizAppId=null;
        String fileNumber=null;
        String bizUnitId=null;
        if(SCRIPT.equalsIgnoreCase(type)){
            DynamicObject scriptObj = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT,TXT_SCRIPT_NUMBER+","+BIZAPPID);
            bizAppId = scriptObj.getString(BIZAPPID);
            fileNumber = scriptObj.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
        }else if("page".equalsIgnoreCase(type)){
            fileNumber = MetadataDao.getNumberById(id) +".dym";
            bizAppId = MetadataDao.getAppIdByFormId(id);
            bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
            // When MetadataDao finds no app for the form, app and unit are read from the unit
            // relation row, replacing the unit found above.
            if (StringUtils.isEmpty(bizAppId)) {
                QFilter qFormId = new QFilter("form", "=", id);
                DynamicObject formObj = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER, BIZAPP+","+BIZ_UNIT, new QFilter[]{qFormId});
                bizAppId=formObj.getString(BIZAPP);
                bizUnitId=formObj.getString(BIZ_UNIT);
            }
        }else if("app".equalsIgnoreCase(type)){
            bizAppId = id;
            fileNumber = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "number").getString("number") + ".app";
        }else if("cloud".equalsIgnoreCase(type)){
            DynamicObject cloudObj = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud", "baseapp");
            bizAppId = cloudObj.getString("baseapp_id");
        }else if(type.startsWith(BOTP)){
            bizAppId = id;
        } else if ("dataModel".equals(type)) {
            bizAppId = id;
        }
        result.put(GitOperationUtil.BIZAPPID, bizAppId);
        result.put(GitOperationUtil.FILENAME, fileNumber);
        result.put(GitOperationUtil.BIZUNITID, bizUnitId);
        return result;
    }

    /**
     * 获取指定转换、回写、余额更新规则的元数据文件
     * @param ruleType 规则类型
     * @param ruleIds 规则ids
     * @return
     */
    public static List<DeployFile> getBotpDeployFiles(String ruleType, JSONArray ruleIds) {
        // Concatenates the deploy files of each rule in ruleIds order; duplicates are kept.
        List<DeployFile> result = new ArrayList<>();
        for (int i = 0; i < ruleIds.size(); i++) {
            String ruleId = ruleIds.getString(i);
            List<DeployFile> convertRuleDeployFiles = getRuleFile(ruleType, ruleId);
            result.addAll(convertRuleDeployFiles);
        }
        return result;
    }

    /**
     * 获取规则匹配的元数据文件
     * @param ruleType 单据转换、单据回写、余额更新
     * @param ruleId 规则Id
     * @return
     */
    public static List<DeployFile> getRuleFile(String ruleType, String ruleId) {
        // Picks the MetadataDao lookup by rule type. Balance update rules go through the generic
        // custom-metadata lookup with their design types and "bur". Any other type returns null.
        List<DeployFile> list = null;
        if (ruleType.equals(GitOperationUtil.BOTP_ConvertRule)) {
            list = MetadataDao.getConvertRuleDeployFile(ruleId);
        } else if (ruleType.equals(GitOperationUtil.BOTP_WriteBackRule)) {
            list = MetadataDao.getWriteBackRuleDeployFile(ruleId);
        } else if (ruleType.equals(GitOperationUtil.BOTP_BalanceUpdateRule)){
            IDataEntityType designMetaType = OrmUtils.getDataEntityType(DesignBalanceRuleMeta.class);
            IDataEntityType designMetaType_Lang = OrmUtils.getDataEntityType(DesignBalanceRuleMetaL.class);
            list = MetadataDao.getCustMetadataDeployFile(ruleId, designMetaType, designMetaType_Lang, "bur");
        }
        return list;
    }

    /**
     * Reads JSON credentials stored in the session under getSessionKey. A blank session id or a
     * missing value falls back to the SessionManager entries.
     */
    public static JSONObject getCachedLoginInfo(String gitUrl, String gitSessionId){
        if(StringUtils.isNotBlank(gitSessionId)){
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(gitSessionId);
            String sessionKey = getSessionKey( gitUrl, gitSessionId );
            String sessionValue = sessionDAO.getAttribute(sessionKey);
            if(StringUtils.isNotBlank(sessionValue)) {
                return JSONObject.parseObject(sessionValue);
            }
        }
        return getCachedLoginInfoFromSessionManager();
    }

    /**
     * Same lookup as above, but keyed with getSessionKeyByApp, so the entry is scoped to app and
     * unit instead of URL.
     */
    public static JSONObject getCachedLoginInfo(String gitSessionId, String bizAppId, String bizUnitId){
        if(StringUtils.isNotBlank(gitSessionId)){
            SessionDAO sessionDAO = SessionDAOFactory.getSessionDAO(gitSessionId);
            String sessionKey = getSessionKeyByApp(bizAppId, bizUnitId, gitSessionId );
            String sessionValue = sessionDAO.getAttribute(sessionKey);
            if(StringUtils.isNotBlank(sessionValue)) {
                return JSONObject.parseObject(sessionValue);
            }
        }
        return getCachedLoginInfoFromSessionManager();
    }

    /**
     * Reads the user name and password stored under the global session id plus the GIT_USERNAME
     * and GIT_PASSWORD suffixes. It always returns an object, whose fields are null when nothing
     * is stored.
     */
    public static JSONObject getCachedLoginInfoFromSessionManager() {
        String username = SessionManager.getCurrent().get(getSessionByRequestContext() + GIT_USERNAME);
        String password = SessionManager.getCurrent().get(getSessionByRequestContext() + GIT_PASSWORD);
        JSONObject loginInfo = new JSONObject();
        loginInfo.put(USERNAME, username);
        loginInfo.put(PSD, password);
        return loginInfo;
    }

    /**
     * Loads svnmanage settings for the app. With multi-parallel git on and a user name given, only
     * that user's rows are loaded; otherwise only rows whose gitusername equals a single space
     * character.
     */
    public static DynamicObject getGitSetting(String bizAppId, String bizUnitId, String gitUserName){
        // 查询过滤条件，优先查询"业务应用ID"/"仓库操作用户"同时等于当前值的数据
        QFilter appidFilter = new QFilter("bizappid", "=", bizAppId);
        QFilter[] filters = { appidFilter };
        if (!StringUtils.isBlank(gitUserName) && DevportalCommonUtil.isGitMultiParallel()) {
            QFilter userFilter = new QFilter("gitusername", "=", gitUserName);
            filters = (QFilter[]) ArrayUtils.add(filters, userFilter);
        } else {
            QFilter userFilter = new QFilter("gitusername", "=", ' ');
            filters = (QFilter[]) ArrayUtils.add(filters, userFilter);
        }
        String selectFields = "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";
        DynamicObject[] gitSettingObjs = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
        if(gitSettingObjs != null && gitSettingObjs.length != 0){
            // 优先取业务单元相等的那个数据
            DynamicObject gitSetting = null;
            // With a unit id, takes the first row whose bizunitid equals it ignoring case; without
            // one, the first row with a blank bizunitid.
            for (DynamicObject dynamicObject : gitSettingObjs) {
                String dynamicObjectBizUnitId = dynamicObject.getString("bizunitid");
                // 优先取匹配数据
                if (!StringUtils.isBlank(bizUnitId)) {
                    if (bizUnitId.equalsIgnoreCase(dynamicObjectBizUnitId)) {
                        gitSetting = dynamicObject;
                        break;
                    }
                } else if (StringUtils.isBlank(dynamicObjectBizUnitId)) {
                    gitSetting = dynamicObject;
                    break;
                }
            }
            // 如果没有就取第一个
            if (gitSetting == null) {
                // When no row matches the unit rule, the first loaded row is used. No rows at all
                // gives null.
                gitSetting = gitSettingObjs[0];
            }
            return gitSetting;
        }
        return null;
    }

    /**
     * 忽略的元数据，不走git操作。
     * @param fileName
     * @return
     */
    public static boolean isIgnoreFile(String fileName) {
        // Language variants of six extensions are ignored unless they are the zh_CN variant:
        // "a.en_US.dymx" and "a.dymx" are ignored, while "a.zh_CN.dymx" and "a.dym" are kept.
        if (fileName.endsWith(".dymx") && !fileName.endsWith(".zh_CN.dymx")) {
            return true;
        } else if (fileName.endsWith(".appx") && !fileName.endsWith(".zh_CN.appx")) {
            return true;
        } else if (fileName.endsWith(".cldx") && !fileName.endsWith(".zh_CN.cldx")) {
            return true;
        } else if (fileName.endsWith(".crx") && !fileName.endsWith(".zh_CN.crx")) {
            return true;
        } else if (fileName.endsWith(".wbx") && !fileName.endsWith(".zh_CN.wbx")) {
            return true;
        } else if (fileName.endsWith(".burx") && !fileName.endsWith(".zh_CN.burx")) {
            return true;
        }
        return false;
    }

    //使用默认的ssl证书校验
    private static synchronized void disableSSL(Git git) throws IOException {
        // Removes the http.sslVerify key from this repository's own config and saves it, so
        // verification follows settings outside the repository. The method is synchronized on the
        // class, so only one thread edits and saves a config at a time.
        if(git == null || git.getRepository() == null){
            return;
        }
        StoredConfig config=git.getRepository().getConfig();
        config.unset("http",null,"sslVerify");
        config.save();
    }

}
