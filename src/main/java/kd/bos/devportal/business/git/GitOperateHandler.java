/*
 * Runs a developer-portal Git action (commit, push, revert, log, pull, delete, branch compare) for
 * one metadata item on the user's personal local repository. handler first fills in the business
 * app id, then checks login, then loads the repository settings and the cached credentials into
 * the GitContext. gitRepositoryOperate opens the local repository, fixes its remote and SSL config
 * and switches to the configured branch, and gitOperate then sends the request to the matching
 * action. Most actions open a modal form and pass the serialized context to it. Pull runs in place
 * and afterwards shows a conflict form or a result form. The shared GitContext carries every value
 * from step to step, and setDeleteResult(false) tells the caller not to continue.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.Status;
import org.eclipse.jgit.api.errors.CheckoutConflictException;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.StoredConfig;

public class GitOperateHandler implements GitHandler {

	private static final Log log = LogFactory.getLog(GitOperateHandler.class);
	/**
	 * 表单参数
	 */
	public final static String GITURL = "giturl";

	public final static String GITREPOSITORY = "gitrepository";

	public final static String GITBRANCH = "gitbranch";

	public final static String GITROOTPATH = "gitrootpath";

	public final static String BIZAPPID = "bizappid";

	public final static String BIZUNITID = "bizunitid";
	public final static String PERSONALGITREPOSITORY = "personalgitrepository";

	public final static String PROJECTURL = "projecturl";

	public final static String USERNAME = "username";

	public final static String PSD = "password";

	public final static String METADATA = "metadata";

	private static final String ID = "id";

	private static final String TYPE = "type";

	private static final String DETAIL = "detail";


	public final static String IDE_PLUGINSCRIPT = "ide_pluginscript";

	public final static String TXT_SCRIPTCONTEXT_TAG = "txt_scriptcontext_tag";

	public static final String MASTERID = "masterid";

	public static final String GITOPERATEID = "gitoperateid";

	public static final String GITOPERATETYPE = "gitoperatetype";

	private static final String NOPERMISSION = "noPermission";

	private static final String SUCCESS = "success";

	private static final String GIT_COMMIT_NEW_CALLBACK = "gitCommitNewCallBack";

	private static final String GIT_PUSH_NEW_CALLBACK = "gitPushNewCallBack";

	/**
	 * getBizAppIdAndFileNameByType matches this by prefix, so each of the three rule types below
	 * also counts as botp.
	 */
	public static final String BOTP = "botp";

	/**
	 * The three rule types below are the only types for which commit and showForm pass ruleIds
	 * from the page cache.
	 */
	public static final String BOTP_ConvertRule = "botp_cr";

	public static final String BOTP_WriteBackRule = "botp_wb";

	public static final String BOTP_BalanceUpdateRule = "botp_bur";

	private static final String RULE_IDS = "ruleIds";

	private static final String BIZ_APP_NUMBER = "bos_devportal_bizapp";
	private static final String UNIT_REF_FORM_NUMBER = "bos_devportal_unitrelform";

	private static final String BIZ_UNIT = "bizunit";

	private static final String BIZAPP = "bizapp";

	private static final String FILENAME = "filename";

	private static final String TXT_SCRIPT_NUMBER = "txt_scriptnumber";

	private static final String SCRIPT_SUFFIX = ".ks";

	private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

	private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";


	@Override
	public void handler(GitContext context, AbstractFormPlugin plugin) {
		if (StringUtils.isBlank(context.getBizAppId())) {
			JSONObject result = getBizAppIdAndFileNameByType(context.getType(), context.getId());
			String bizAppId = result.getString(BIZAPPID);
			context.setBizAppId(bizAppId);
		}
		// When hasLogin returns true, nothing else runs here and the caller is told to skip its
		// later steps.
		boolean hasLogin = GitLoginHandler.hasLogin(context, plugin);
		if (hasLogin) {
			//标识不需要再执行后续的流程
			context.setDeleteResult(false);
			return;
		}
		beforeGitOperate(context, plugin);
		gitRepositoryOperate(context, plugin);
	}

	/**
	 * 前置处理
	 * @param context
	 * @param plugin
	 */
	private void beforeGitOperate(GitContext context, AbstractFormPlugin plugin) {
		GitSettingDao dao = new GitSettingDao();
		String gitBranch, gitUrl, gitRepository, gitRootPath, personalGitRepository;
		// The setting is looked up with the user name the context holds on entry. The personal
		// repository path on the next lines is built the same way. Both happen before the decoded
		// cached user name replaces it further down, so these two calls must stay ahead of
		// setUserName.
		DynamicObject setting = dao.getSetting(context.getBizAppId(), context.getBizUnitId(), context.getUserName());
		gitBranch = setting.getString(GITBRANCH);
		gitUrl = setting.getString(GITURL);
		gitRepository = setting.getString(GITREPOSITORY);
		gitRootPath = setting.getString(GITROOTPATH);

		personalGitRepository =	GitOperationUtil.getPersonalGitRepository(gitRepository, context.getUserName());
		// 取用户名和密码
		UserCacheInfo userCacheInfo = new UserCacheInfo();
		// Credentials come from a per-session cache and are stored encoded. They are decoded here
		// so that later forms receive them in plain text.
		JSONObject userInfo = userCacheInfo.getUserInfo(context.getSessionId());
		String passWord = Encrypters.decode((String) userInfo.get(PSD));
		String userName = Encrypters.decode((String) userInfo.get(USERNAME));

		context.setGitBranch(gitBranch);
		context.setGitUrl(gitUrl);
		context.setGitRootPath(gitRootPath);
		context.setPersonalGitRepository(personalGitRepository);
		context.setPassWord(passWord);
		context.setUserName(userName);
		context.setGitRepository(gitRepository);
	}

	/**
	 * 准备本地仓库后执行git操作。
	 * 1. 本地仓库不存在时，拉取操作会克隆远程仓库，其他操作给出提示
	 * 2. 读取远程地址，必要时切换到设置的分支
	 * 3. 执行git操作
	 * @param context
	 * @param plugin
	 */
	private void gitRepositoryOperate(GitContext context, AbstractFormPlugin plugin) {

		String gitBranch = context.getGitBranch();
		log.info(String.format("the service instance where git operations are performed: %s", Instance.getInstanceId()));

		// The repository is detected by the .git folder under the personal repository path. The
		// path goes through AppUtils.checkFilePath before use.
		String projectURL = context.getPersonalGitRepository() + File.separator + ".git";
		String checkProjectURL = AppUtils.checkFilePath(projectURL);
		File gitFile = new File(checkProjectURL);
		Git git = null;
		try {
			// With no local repository, only pull can proceed, and it clones from the configured
			// URL. Any other action shows a hint and ends.
			if (!gitFile.exists()) {
				if (StringUtils.equals("pull", context.getOperateKey())) {
					context.setGitPullUrl(context.getGitUrl());
					pull(context, plugin, true);
					return;
				}
				//标识如果本地仓库不存在，也不需要再后续的流程
				context.setDeleteResult(false);
				plugin.getView().showTipNotification(ResManager.loadKDString("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", "GitOperateHandler_3", BOS_DEVPORTAL_BUSINESS, new Object[0]));
				return;
			}
			git = Git.open(gitFile);
			disableSSL(git);
			// The pushurl is filled in before it is read. Because of this, the pushurl read below
			// is blank only when origin has no url either.
			setRemoteUrlConfig(git);
			Repository repository = git.getRepository();
			StoredConfig config = repository.getConfig();
			String gitPullUrl = config.getString("remote", "origin", "url");
			String gitPushUrl = config.getString("remote", "origin", "pushurl");
			// URLs stored in the repository's own origin config win. A blank value falls back to
			// the URL from the Git settings.
			gitPullUrl = StringUtils.isBlank(gitPullUrl) ? context.getGitUrl() : gitPullUrl;
			gitPushUrl = StringUtils.isBlank(gitPushUrl) ? context.getGitUrl() : gitPushUrl;
			context.setGitPullUrl(gitPullUrl);
			context.setGitPushUrl(gitPushUrl);

			String currentBranchName = repository.getBranch();
			// The branch names are compared ignoring case. If no branch is configured, the current
			// branch is kept.
			if (!StringUtils.isBlank(gitBranch) && !gitBranch.equalsIgnoreCase(currentBranchName)) {
				// If the configured branch has no local branch yet, pull still goes ahead, and
				// checkBranch creates the branch after the pull. Other actions ask the user to
				// pull first.
				if (!branchNameExist(git, gitBranch)) {
					if (StringUtils.equals("pull", context.getOperateKey())) {
						gitOperate(context, plugin);
						return;
					}
					plugin.getView().showTipNotification(String.format(ResManager.loadKDString("分支%s在本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", "GitOperateHandler_5", BOS_DEVPORTAL_BUSINESS, new Object[0]), gitBranch));
					return;
				}
				try {
					// Switches only to an existing local branch. A checkout conflict shows its
					// message and stops before any action runs.
					git.checkout().setCreateBranch(false).setName(gitBranch).call();
				} catch (CheckoutConflictException e) {
					plugin.getView().showTipNotification(e.getMessage());
					return;
				}
			}
		} catch (Exception e) {
			log.error(e);
			plugin.getView().showErrorNotification(e.getMessage());
			//标识如果执行报错，则不需要再后续的流程
			context.setDeleteResult(false);
			return;
		} finally {
			if (git != null) {
				git.close();
			}
		}
		// Runs only after the preparation finished without returning early and the handle has been
		// closed.
		gitOperate(context, plugin);
	}

	/**
	 * 执行git操作。
	 * 操作在本地仓库执行。
	 * @param context
	 * @param plugin
	 */
	private void gitOperate(GitContext context, AbstractFormPlugin plugin) {

		String operateKey = context.getOperateKey();
		// An operate key not listed here does nothing.
		switch (operateKey) {
			case "commit":
				commit(context, plugin);
				break;
			case "push":
				push(context, plugin);
				break;
			case "revert":
				revert(context, plugin);
				break;
			case "log":
				showlog(context, plugin);
				break;
			case "pull":
				pull(context, plugin, false);
				break;
			case "delete":
				delete(context, plugin);
				break;
			//分支比较
			case "branchcompare":
				setDataModelBranchCompare(context, plugin);
				break;
			default:
				break;
		}
	}

	/**
	 * 中台分支比较入口
	 * @param context
	 * @param plugin
	 */
	private void setDataModelBranchCompare(GitContext context, AbstractFormPlugin plugin) {

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_dm_branchcompare");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The compare form reads the model id that the calling page left in its page cache under
		// compareModelId.
		parameter.setCustomParam("personalgitrepository",context.getPersonalGitRepository());
		parameter.setCustomParam("gitrootpath", context.getGitRootPath());
		parameter.setCustomParam("id", plugin.getPageCache().get("compareModelId"));
		parameter.setCustomParam("bizAppId", context.getBizAppId());
		parameter.setCloseCallBack(new CloseCallBack(plugin, "SQL_CALL_BACK"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * 推送地址为空时，使用拉取地址作为推送地址
	 * @param git
	 */
	private void setRemoteUrlConfig(Git git) throws IOException {

		Repository repository = git.getRepository();
		StoredConfig config = repository.getConfig();
		String gitPullUrl = config.getString("remote", "origin", "url");
		String gitPushUrl = config.getString("remote", "origin", "pushurl");
		// Example: url set to the remote address and pushurl missing, so pushurl is set to the
		// same address and saved. If pushurl is already set, or url is blank, the config is left
		// alone.
		if (StringUtils.isBlank(gitPushUrl) && StringUtils.isNotBlank(gitPullUrl)) {
			config.setString("remote", "origin", "pushurl", gitPullUrl);
			config.save();
		}
	}

	/**
	 * 检测分支
	 * @param context
	 * @param git
	 * @param plugin
	 */
	private void checkBranch(GitContext context, Git git, AbstractFormPlugin plugin) {

		try {
			String currentBranchName = git.getRepository().getBranch();
			String gitBranch = context.getGitBranch();
			// Returns without a checkout when no branch is configured or the current branch
			// already matches, ignoring case.
			if (StringUtils.isBlank(gitBranch) || gitBranch.equalsIgnoreCase(currentBranchName)) {
				return;
			}
			// Creates the local branch from the remote-tracking branch. For a branch named dev the
			// start point is remotes/origin/dev. A failure only shows a hint, because the pull has
			// already finished.
			git.checkout().setCreateBranch(true).setName(gitBranch).setStartPoint("remotes/origin/" + gitBranch).call();
		} catch (Exception e) {
			plugin.getView().showTipNotification(e.getMessage());
		}
	}

	/**
	 * 提交
	 * @param context
	 * @param plugin
	 */
	private void commit(GitContext context, AbstractFormPlugin plugin) {

		// 检查是否需要提交
		GitCommitValidatorHandler commitValidatorHandler = new GitCommitValidatorHandler();
		// The validator sets the context's needCommit flag, which decides whether the commit form
		// opens.
		commitValidatorHandler.handler(context, plugin);
		// 内容没有变化时提示无需提交
		if (!context.isNeedCommit()) {
			plugin.getView().showTipNotification(ResManager.loadKDString("内容没有变化,无需提交。", "BizPageListPlugin_17",
				BOS_DEVPORTAL_PLUGIN, new Object[0]));
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_gitcommit_new");
		parameter.setCloseCallBack(new CloseCallBack(plugin, GIT_COMMIT_NEW_CALLBACK));
		parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
		// Each item type adds its own page-cache value to the commit form. Types not matched here
		// send only the serialized context.
		if ("app".equals(context.getType())) {
			parameter.setCustomParam("commitParams", plugin.getPageCache().get("commitParams"));
		} else if (BOTP_ConvertRule.equals(context.getType()) || BOTP_WriteBackRule.equals(context.getType())
				|| BOTP_BalanceUpdateRule.equals(context.getType())) {
			parameter.setCustomParam(RULE_IDS, plugin.getPageCache().get(RULE_IDS));
		} else if ("dataModel".equals(context.getType())) {
			parameter.setCustomParam("modelId", plugin.getPageCache().get("modelId"));
		}
		plugin.getView().showForm(parameter);
	}

	/**
	 * 拉取
	 * @param context
	 * @param plugin
	 * @param isClone 是否克隆
	 */
	public void pull(GitContext context, AbstractFormPlugin plugin, boolean isClone) {

		String personalGitRepository = context.getPersonalGitRepository();
		// A clone is requested only when gitRepositoryOperate finds no local repository.
		if (isClone) {
			cloneRepository(context, plugin);
			return;
		}
		String path = personalGitRepository + File.separator + ".git";
		File file = new File(path);
		try (Repository repository = GitRepositoryHelper.openRepository(file)) {
			try (Git git = new Git(repository)) {

				setRemoteUrlConfig(git);
				// Conflicts still in the working tree are checked before GitOperationUtils.revert
				// and clean run, so the user sees the conflict form instead of those steps.
				Status status = git.status().call();
				Set<String> conflictSet = status.getConflicting();
				if (!conflictSet.isEmpty()) {
					plugin.getView().showTipNotification(ResManager.loadKDString("拉取成功。拉取后的元数据和本地仓库元数据存在冲突，请解决。", "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
					showConflict(conflictSet, plugin, context);
					return;
				}
				GitOperationUtils.revert(git);
				GitOperationUtils.clean(git);
				// The returned map carries errMsg, pullResult and pullInfo. A non-blank errMsg
				// stops the flow with a hint.
				Map<String, Object> result = GitOperationUtils.pull(context, path);
				if (StringUtils.isNotBlank(result.get("errMsg"))) {
					plugin.getView().showTipNotification((String) result.get("errMsg"));
					return;
				}
				PullResult pullResult = (PullResult) result.get("pullResult");
				// A failed pull that produced a merge result either shows the conflicts or shows
				// the merge status as an error. A failed pull with no merge result continues to
				// the detail form.
				if (pullResult != null && !pullResult.isSuccessful()) {
					MergeResult mergeResult = pullResult.getMergeResult();
					if (mergeResult != null) {
						status = git.status().call();
						conflictSet = status.getConflicting();
						if (!conflictSet.isEmpty()) {
							plugin.getView().showTipNotification(ResManager.loadKDString("拉取成功。拉取后的元数据和本地仓库元数据存在冲突，请解决。", "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
							showConflict(conflictSet, plugin, context);
							return;
						}
						String errorTip = mergeResult.getMergeStatus().toString();
						plugin.getView().showErrorNotification(errorTip);
						return;
					}
				}
				// For app items, the context is marked for clone handling when getAppFileStatus
				// returns false.
				if ("app".equals(context.getType())) {
					GitSaveFileHandler saveFileHandler = new GitSaveFileHandler();
					boolean appFileStatus = saveFileHandler.getAppFileStatus(context);
					context.setCloneRepository(!appFileStatus);
				}
				String pullInfo = result.get("pullInfo").toString();
				// Status is read again after the pull. A clean result shows the pull details and
				// then makes sure the configured branch is checked out.
				status = git.status().call();
				conflictSet = status.getConflicting();
				if (!conflictSet.isEmpty()) {
					plugin.getView().showTipNotification(ResManager.loadKDString("拉取成功。拉取后的元数据和本地仓库元数据存在冲突，请解决。", "GitOperateHandler_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
					showConflict(conflictSet, plugin, context);
				} else {
					showPullDetail(context, pullInfo, pullResult, plugin);
					checkBranch(context, git, plugin);
				}

			}
		} catch (GitAPIException | IOException e) {
			plugin.getView().showErrorNotification(e.getMessage());
			log.error(e);
		}
	}
	/**
	 * 删除
	 *
	 * @param context
	 * @param plugin
	 */
	private void delete(GitContext context, AbstractFormPlugin plugin) {
		GitDeleteHandler deleteHandler = new GitDeleteHandler();
		deleteHandler.handler(context, plugin);
	}

	/**
	 * The clone flag is set before cloning, so the serialized context passed to the result form
	 * shows that a clone happened.
	 */
	private void cloneRepository(GitContext context, AbstractFormPlugin plugin) {
		context.setCloneRepository(true);
		Map<String, Object> result = GitOperationUtils.cloneRepository(context);
		String status = (String) result.get("status");
		// Any status other than success stops here. noPermission gets a translated hint, and any
		// other status text is shown as it is.
		if (!SUCCESS.equals(status)) {
			if (NOPERMISSION.equals(status)) {
				plugin.getView().showTipNotification(ResManager.loadKDString("没有远程仓库的权限，请确认后重试。", "GitOperateHandler_1", BOS_DEVPORTAL_BUSINESS, new Object[0]));
				return;
			}
			plugin.getView().showTipNotification(status);
			return;
		}
		String cloneInfo = (String) result.get("cloneInfo");
		// A clone has no PullResult, so the detail form shows only the clone info unless
		// getPullResult returns text for null.
		showPullDetail(context, cloneInfo, null, plugin);

	}

	private void showPullDetail(GitContext context, String pullInfo, PullResult pullResult,
			AbstractFormPlugin plugin) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_gitmessage");
		parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
		// The pull info comes first. When getPullResult returns text, it is added on a new line,
		// for example pull info, a line break, then the detail.
		String detail = GitOperationUtils.getPullResult(pullResult);
		if (StringUtils.isBlank(detail)) {
			parameter.setCustomParam(DETAIL, pullInfo);
		} else {
			parameter.setCustomParam(DETAIL, pullInfo + "\n" + detail);
		}
		parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullUpdateMetaCallBack"));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		plugin.getView().showForm(parameter);
	}

	/**
	 * The set of conflicting paths is serialized to JSON for the conflict form. The form's close
	 * is handled by gitPullConflictCallBack on the plugin.
	 */
	private void showConflict(Set<String> fileList, AbstractFormPlugin plugin, GitContext context) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_gitconflict");
		parameter.setCustomParam("fileList", SerializationUtils.toJsonString(fileList));
		parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "gitPullConflictCallBack"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * 检测分支名是在存在
	 *
	 * @param git
	 * @param branchName
	 * @return true:存在，false:不存在
	 * @throws GitAPIException
	 */
	private boolean branchNameExist(Git git, String branchName) throws GitAPIException {
		// branchList with no list mode returns the local branches. Each ref is shortened, so
		// refs/heads/dev becomes dev, and compared with the exact case.
		List<Ref> refs = git.branchList().call();
		for (Ref ref : refs) {
			if (Repository.shortenRefName(ref.getName()).equals(branchName)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 移除仓库中https的ssl认证设置，使用默认的证书校验
	 * 
	 * @param git
	 * @throws IOException
	 */
	private synchronized void disableSSL(Git git) throws IOException {
		if (git == null || git.getRepository() == null) {
			return;
		}
	    StoredConfig config = git.getRepository().getConfig();
	    // The key is removed when it appears in the http section or when it reads false. The save
	    // happens only in that case, and afterwards Git falls back to its default of verifying
	    // certificates.
	    if (config.getNames("http").contains("sslVerify") || !config.getBoolean("http", null, "sslVerify", true)) {
	    	config.unset("http", null, "sslVerify");
	    	config.save();
	    }
	}

	/**
	 * 根据元数据类型，获取业务应用id、文件名称、业务单元id
	 *
	 * @param type
	 * @param id
	 * @return json类型的数据 {"bizappid":"1234", "filename":"aa.dym"}
	 */
	public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
		JSONObject result = new JSONObject();
		String bizAppId = null, fileNumber = null, bizUnitId = null;
		// 脚本
		if ("script".equalsIgnoreCase(type)) {
			DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT,
					"txt_scriptnumber,bizappid");
			bizAppId = scriptObject.getString(BIZAPPID);
			fileNumber = scriptObject.getString(TXT_SCRIPT_NUMBER) + SCRIPT_SUFFIX;
		} else if ("page".equalsIgnoreCase(type)) {
			fileNumber = MetadataDao.getNumberById(id) + ".dym";
			bizAppId = MetadataDao.getAppIdByFormId(id);
			bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
			// 根据metadata中的信息获取，如果业务应用id为空，则再进行一次元数据的查询
			if (StringUtils.isEmpty(bizAppId)) {
				QFilter qFormId = new QFilter("form", "=", id);
				DynamicObject pageRelInfo = QueryServiceHelper.queryOne(UNIT_REF_FORM_NUMBER, "bizapp,bizunit", new QFilter[] { qFormId });
				bizAppId = pageRelInfo.getString(BIZAPP);
				bizUnitId = pageRelInfo.getString(BIZ_UNIT);
			}
		} else if ("app".equalsIgnoreCase(type)) {
			// For app items the given id is the app id, and the file name is the app number plus
			// .app.
			bizAppId = id;
			fileNumber = BusinessDataServiceHelper.loadSingle(bizAppId, BIZ_APP_NUMBER, "number").getString("number")
					+ ".app";
		} else if ("cloud".equalsIgnoreCase(type)) {
			// Cloud items give only an app id, taken from the base app reference, and no file
			// name.
			DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(id, "bos_devportal_bizcloud", "baseapp");
			bizAppId = cloudObject.getString("baseapp_id");
		} else if (type.startsWith(BOTP)) {
			bizAppId = id;
		}
		result.put(BIZAPPID, bizAppId);
		result.put(FILENAME, fileNumber);
		result.put(BIZUNITID, bizUnitId);
		return result;
	}

	private void push(GitContext context, AbstractFormPlugin plugin) {

		// Push opens its form through the shared showForm with its own close callback. Revert and
		// log pass none.
		showForm(context, plugin, "bos_devp_gitpush_new", new CloseCallBack(plugin, GIT_PUSH_NEW_CALLBACK));
	}

	private void revert(GitContext context, AbstractFormPlugin plugin) {
		
		showForm(context, plugin, "bos_devp_gitrestore");
	}

	private void showlog(GitContext context, AbstractFormPlugin plugin) {

		showForm(context, plugin, "bos_devp_gitlog");
	}

	/**
	 * Variant with no explicit close callback. The restore form still gets gitRestoreCallBack
	 * inside the shared method.
	 */
	private void showForm(GitContext context, AbstractFormPlugin plugin, String formId) {
		showForm(context, plugin, formId, null);
	}

	private void showForm(GitContext context, AbstractFormPlugin plugin, String formId, CloseCallBack closeCallBack) {
		FormShowParameter parameter = new FormShowParameter();
		// Passes the full context as separate parameters, including the decoded credentials, and
		// also as one serialized gitContext, so that the opened forms can read either.
		parameter.setShowFullScreen(true);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.setCustomParam(GITURL, context.getGitUrl());
		parameter.setCustomParam(GITREPOSITORY, context.getGitRepository());
		parameter.setCustomParam(GITBRANCH, context.getGitBranch());
		parameter.setCustomParam(GITROOTPATH, context.getGitRootPath());
		parameter.setCustomParam(BIZAPPID, context.getBizAppId());
		parameter.setCustomParam(PERSONALGITREPOSITORY, context.getPersonalGitRepository());
		String projectUrl = context.getPersonalGitRepository() + File.separator + ".git";
		parameter.setCustomParam(PROJECTURL, projectUrl);
		parameter.setCustomParam(USERNAME, context.getUserName());
		parameter.setCustomParam(PSD, context.getPassWord());
		parameter.setCustomParam(GITOPERATEID, context.getId());
		parameter.setCustomParam(GITOPERATETYPE, context.getType());
		parameter.setCustomParam("gitContext", SerializationUtils.toJsonString(context));
		if ("bos_devp_gitrestore".equals(formId)) {
			parameter.setCloseCallBack(new CloseCallBack(plugin, "gitRestoreCallBack"));
		}
		// 流程规则
		if (BOTP_ConvertRule.equals(context.getType()) || BOTP_WriteBackRule.equals(context.getType())
				|| BOTP_BalanceUpdateRule.equals(context.getType())) {
			parameter.setCustomParam(RULE_IDS, plugin.getPageCache().get(RULE_IDS));
		}
		// An explicit callback is set last, so it replaces the restore callback when both apply.
		if (closeCallBack != null) {
			parameter.setCloseCallBack(closeCallBack);
		}
		plugin.getView().showForm(parameter);
	}

}
