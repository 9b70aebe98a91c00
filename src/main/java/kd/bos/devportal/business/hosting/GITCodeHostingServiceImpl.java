/*
 * Static helpers that drive JGit against a remote repository and a local working copy: checking
 * credentials, listing branches, cloning, pulling, committing chosen files, pushing, and resetting
 * or checking out files. Most operations open the .git folder under a local repository path and
 * run one command with a username and password credentials provider. They close the Git handle in
 * finally and report the outcome as a string such as success, nochange, noPermission or the
 * exception message. commitAndPush pulls, then calls commit on a second handle to the same folder,
 * then pushes. resolve writes deployed metadata files with saveFile before adding and committing
 * them.
 */
package kd.bos.devportal.business.hosting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.ResetCommand;

import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;

import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

/**
 * Holds only static members; the private constructor throws, so no instance can exist.
 */
public class GITCodeHostingServiceImpl {

	public static final Log logger = LogFactory.getLog(GITCodeHostingServiceImpl.class);
	/**
	 * Result code returned by cloneRepository and revertRepository when the exception message
	 * shows a credentials failure; checkAccount tests for it to return false.
	 */
	private static final String NOPERMISSION = "noPermission";
	/**
	 * AUTHFAIL and NOTAUTHORIZED are substrings searched for in exception messages to classify a
	 * failure as a credentials problem; the match is a case-sensitive contains.
	 */
	private static final String AUTHFAIL = "Auth fail";
	private static final String NOTAUTHORIZED = "not authorized";
	/**
	 * Returned by most operations on success; callers compare with equals, so an exception message
	 * only counts as success if it is exactly this text.
	 */
	private static final String SUCCESS = "success";
	/**
	 * Returned by the read methods when the file or path is absent.
	 */
	private static final String NOFILE = "nofile";
	private static final String CHECKPROJECTURL = ";checkProjectURL:";
	/**
	 * This prefix and METADATAGITREPOSITORY build the debug line logged after each saveFile in
	 * resolve.
	 */
	private static final String PUSHSAVEFILE = "push.saveFile{fileName:";
	private static final String METADATAGITREPOSITORY = ";metaDataGitRepository:";
	/**
	 * Resource project name passed to ResManager.loadKDString for every localized message here.
	 */
	private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
	private static final String IOEXCEPTION = "IOException";
	private static final String GITAPIEXCEPTION = "GitAPIException";

	private GITCodeHostingServiceImpl() {
		throw new IllegalStateException("GITCodeHostingServiceImpl cannot be instantiated");
	}
	
	/**
	 * Loads the localized wrong-account-or-no-permission text logged for credentials failures.
	 */
	private static String buildErrorInfo() {
		return String.format(ResManager.loadKDString("账号不对或没有权限，请确认当前账号是否正确。",
				"GITCodeHostingServiceImpl_6", BOS_DEVPORTAL_BUSINESS, new Object[0]));
	}
	
	/**
	 * 校验远程仓库账号
	 * 
	 * @param gitUrl
	 * @param userName
	 * @param passWord
	 */
	public static void checkRemoteAccount(String gitUrl, String userName, String passWord) throws GitAPIException {
		// An ls-remote with a 30-second timeout acts as a read-only probe: it succeeds only when
		// the URL is reachable and the credentials are accepted, and nothing is written locally.
		try {
			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
			Git.lsRemoteRepository().setRemote(gitUrl).setCredentialsProvider(credentialsProvider)
					.setTimeout(30).callAsMap();
		} catch (GitAPIException e) {
			// A not-authorized message is logged with the localized account text, while any other
			// failure is logged as it is; either way the original exception is rethrown to the
			// caller.
			if (e.getMessage() != null && e.getMessage().contains(NOTAUTHORIZED)) {
				logger.error(buildErrorInfo(), e);
			} else {
				setErrorLog(e);
			}
			throw e;
		}

	}

	/**
	 * Returns false when the remote rejects the credentials, when the clone reports noPermission,
	 * or when the pull fails with an auth message; any other pull failure still yields true.
	 * gitRepository names the local working copy that is cloned when absent.
	 */
	public static boolean checkAccount(String gitUrl, String gitRepository, String gitBranch, String gitRootpath,
			String userName, String passWord) throws GitAPIException {
		try {
			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
			Git.lsRemoteRepository().setRemote(gitUrl).setCredentialsProvider(credentialsProvider).callAsMap();
		} catch (GitAPIException e) {
			logger.error(buildErrorInfo(), e);
			return false;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return false;
		}

		// The working copy counts as present only when both the directory and its .git subfolder
		// exist; otherwise it is cloned again, which clears the directory first.
		String checkGitRepository = AppUtils.checkFilePath(gitRepository);
		File file = new File(checkGitRepository);
		String projectURL = checkGitRepository + File.separator + ".git";
		File gitFile = new File(projectURL);
		if (!file.exists() || !gitFile.exists()) {
			String ret = cloneRepository(gitUrl, gitRepository, gitBranch, gitRootpath, userName, passWord);
			// Only noPermission stops here; any other clone error message falls through to the
			// pull, whose own failure is handled below.
			if (ret != null) {
				if(NOPERMISSION.equals(ret)) {
					setInfoLog();
					return false;
				}
				
			}
		}
		
		Git git = null;
		try {
			// Opens the .git folder, pulls with the same credentials, and swallows errors that are
			// not about auth, so a network or merge problem does not fail the account check.
			git = Git.open(gitFile);
			PullCommand pull = git.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			PullResult pullResult = pull.call();
			pullResult.isSuccessful();
		} catch (Exception e) {
			if (e.getMessage() != null && (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED))) {
			    setInfoLog();
				return false;
			}

		} finally {
			if (git != null) {
				git.close();
			}
		}
		return true;
	}

	private static void setInfoLog() {
		logger.info(buildErrorInfo());
	}

	private static void setErrorLog(Exception e) {
		logger.error(e);
	}

	/**
	 * Lists remote heads only and strips the refs/heads/ prefix, so refs/heads/feature/x yields
	 * feature/x; HEAD and any other non-head ref are skipped. A GitAPIException is logged and
	 * rethrown, while any other exception returns null rather than an empty list.
	 */
	public static List<String> getBranchs(String gitUrl, String userName, String passWord) throws GitAPIException {
		try {
			List<String> result = new ArrayList<>();

			CredentialsProvider credentialsProvider = new UsernamePasswordCredentialsProvider(userName, passWord);
			Map<String, Ref> asMap = Git.lsRemoteRepository().setRemote(gitUrl).setHeads(true)
					.setCredentialsProvider(credentialsProvider).callAsMap();
			for (Map.Entry<String, Ref> entry : asMap.entrySet()) {
				String key = entry.getKey();
				if ("HEAD".equals(key) || !key.startsWith("refs/heads/")) {
					continue;
				}
				String branch = key.replace("refs/heads/", "");
				// Guards against a ref whose name is exactly the prefix, which would leave an
				// empty branch name.
				if (!StringUtils.isBlank(branch)) {
					result.add(branch);
				}
			}

			return result;
		} catch (GitAPIException e) {
			logger.error(buildErrorInfo(), e);
			throw e;
		} catch (Exception e) {
			logger.info(e.getMessage());
			return null;
		}
	}

	/**
	 * 清空本地目录后克隆远程仓库到该目录
	 * 
	 * @param gitUrl
	 * @param repository
	 * @param gitBranch
	 * @param gitRootpath
	 * @param userName
	 * @param passWord
	 * @return
	 */
	public static String cloneRepository(String gitUrl, String repository, String gitBranch, String gitRootpath,
			String userName, String passWord) {
		// Returns SUCCESS, NOPERMISSION when the message shows an auth failure, or the raw
		// exception message, which can be null.
		Git git = null;
		try {
			String checkRepository = AppUtils.checkFilePath(repository);
			File rootPath = new File(checkRepository);
			// The directory is passed to AppUtils.deleteKd and then recreated before cloning, so
			// any local commits or edits in it are lost.
			AppUtils.deleteKd(rootPath);
			rootPath.mkdir();
			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(gitUrl);
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			cloneCommand.setDirectory(new File(checkRepository));
			if (!StringUtils.isBlank(gitBranch)) {
				cloneCommand.setBranch(gitBranch);
			} else { // 如果没有指定分支，就拉取所有的分支下来。
				cloneCommand.setCloneAllBranches(true);
			}
			// The returned Git handle is closed in finally; the cloned files stay on disk.
			git = cloneCommand.call();
		} catch (Exception e) {
			if (e.getMessage() != null && (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED))) {
				logger.info(buildErrorInfo());
				return NOPERMISSION;
			} else {
				return e.getMessage();
			}
		} finally {
			if (git != null) {
				git.close();
			}
		}
		return SUCCESS;
	}

	/**
	 * 提交本地仓库
	 * 
	 * @param personalGitRepository
	 * @param annotation
	 * @param fileNames
	 * @param userName
	 * @return
	 */
	public static String commit(String personalGitRepository, String annotation, List<String> fileNames,
			String userName) {
		// Commits only those changed files whose last path segment appears in fileNames. Matching
		// is by bare file name, so a.txt selects every changed a.txt in any folder. Returns
		// nochange when the diff shows nothing or no changed name matches, SUCCESS after a commit,
		// or the exception message.
		String projectURL = personalGitRepository + File.separator + ".git";
		String checkProjectURL = AppUtils.checkFilePath(projectURL);
		Git git = null;
		try {
			logger.debug("commit{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
			git = Git.open(new File(checkProjectURL));
			// The diff compares the working tree with the index; ADD entries are paths the index
			// lacks, so they must be staged with add before a commit can include them.
			List<DiffEntry> diffEntries = git.diff().call();
			if (diffEntries == null || diffEntries.size() == 0) {
				return "nochange";
			}
			List<String> addFiles = new ArrayList<>();
			List<String> diffFiles = new ArrayList<>();
			boolean needCommit = false;
			for (DiffEntry diffEntry : diffEntries) {
				DiffEntry.ChangeType changeType = diffEntry.getChangeType();
				// Added, copied and renamed entries are keyed by their new path, while deleted and
				// modified ones use their old path, since a DELETE has no new path and a MODIFY
				// has the same path on both sides.
				switch (changeType) {
				case ADD:
					addFiles.add(diffEntry.getNewPath());
					break;
				case COPY:
					diffFiles.add(diffEntry.getNewPath());
					break;
				case DELETE:
					diffFiles.add(diffEntry.getOldPath());
					break;
				case MODIFY:
					diffFiles.add(diffEntry.getOldPath());
					break;
				case RENAME:
					diffFiles.add(diffEntry.getNewPath());
					break;
				default:
				}
			}

			// With an empty fileNames list, this staging step is skipped and the setOnly loop
			// below matches nothing, so the method returns nochange.
			if (!fileNames.isEmpty()) {
				boolean flag = false;
				AddCommand addCmd = git.add();
				for (String addfileName : addFiles) {
					// Backslashes become slashes before splitting, so the last segment is the bare
					// name under either separator style; for example, src\meta\a.dym gives a.dym.
					String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
					String fileName = splitFileNames[splitFileNames.length - 1];
					if (fileNames.contains(fileName)) {
						addCmd.addFilepattern(addfileName);
						flag = true;
					}
				}
				// add is called only when at least one pattern was given, because an AddCommand
				// with no file pattern throws.
				if (flag) {
					needCommit = true;
					addCmd.call();
				}
			}

			CommitCommand commitCmd = git.commit();
			boolean isSetOnly = false;
			// setOnly limits the commit to the listed paths and leaves other changes uncommitted;
			// repeated calls add more paths.
			for (String diffFileName : diffFiles) {
				String[] splitFileNames = diffFileName.replaceAll("\\\\", "/").split("/");
				String fileName = splitFileNames[splitFileNames.length - 1];
				if (fileNames.contains(fileName)) {
					commitCmd.setOnly(diffFileName);
					isSetOnly = true;
				}
			}
			// Once any setOnly path is set, the newly staged added files must be listed too, or an
			// only-commit would leave them out. When no tracked file matched, setOnly is never
			// called and the commit takes the whole index, which then holds the staged added
			// files.
			if (isSetOnly) {
				needCommit = true;
				for (String addfileName : addFiles) {
					String[] splitFileNames = addfileName.replaceAll("\\\\", "/").split("/");
					String fileName = splitFileNames[splitFileNames.length - 1];
					if (fileNames.contains(fileName)) {
						commitCmd.setOnly(addfileName);
					}
				}
			}

			// needCommit is true when something was staged or a setOnly path was chosen; the
			// author name and email are both derived from userName.
			if (needCommit) {
				commitCmd.setMessage(annotation).setAuthor(userName, userName + "@devportal.example").call();
			} else {
				return "nochange";
			}
		} catch (Exception e) {
			logger.info("git提交失败:" + e.getMessage());
			return e.getMessage();
		} finally {
			if (git != null) {
				git.close();
			}
		}
		return SUCCESS;
	}

	/**
	 * 包后文件更新到仓库中，并提交到本地仓库中
	 * 
	 * @param bizAppId
	 * @param personalGitRepository
	 * @param gitBranch
	 * @param gitRootpath
	 * @return
	 */
	public static String resolve(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath, List<String> resolveFile) {
		// Rebuilds conflicted files from deployed metadata. Names ending in ks map to script
		// numbers and names containing dym map to form numbers. Their deploy files are written
		// with saveFile into the metadata folder, then added and committed with a localized
		// message. Returns SUCCESS or the exception message.
		String projectURL = personalGitRepository + File.separator + ".git";
		Map<String, String> filePathMap = new HashMap<>();
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			logger.debug("push{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
			git = Git.open(new File(checkProjectURL));
			Set<String> scriptSet = new HashSet<>();
			Set<String> pageSet = new HashSet<>();
			String conflictFolder = "";
			// Each path is split on slashes. The file name maps to its full path for staging
			// later, and conflictFolder keeps the folder of the last path only; for example,
			// app/meta/a.ks gives a.ks and app/meta/. The base name is the text before the first
			// dot, so a.ks gives script number a.
			for (String filePath : resolveFile) {
				String[] spl = filePath.split("/");
				String fileName = spl[spl.length - 1];
				filePathMap.put(fileName, filePath);
				conflictFolder = filePath.substring(0, filePath.length() - fileName.length());
				if (fileName.endsWith("ks")) {
					String scriptName = fileName.split("\\.")[0];
					scriptSet.add(scriptName);
				} else if (fileName.contains("dym")) {
					String pageName = fileName.split("\\.")[0];
					pageSet.add(pageName);
				}
			}
			// Script numbers select ide_pluginscript rows, and those row ids fetch the script
			// deploy files from MetadataDao.
			QFilter qFilter = new QFilter("txt_scriptnumber", "in", scriptSet);
			DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("ide_pluginscript", "id", new QFilter[] { qFilter });
			String[] scriptIds = new String[dynamicObjects.length];
			for (int i = 0; i < dynamicObjects.length; i++) {
				scriptIds[i] = dynamicObjects[i].getString("id");
			}
			List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(scriptIds);
			List<String> fileNames = new ArrayList<>(deployFileList.size());
			for (DeployFile df : deployFileList) {
				String fileName = df.getFileName();
				String fileContent = df.getFileContent();
				// The target folder is computed by GitOperationUtil from the repository, the app
				// and the root path, and is recomputed for every file with the same arguments.
				String metaDataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository,
						bizAppId, gitRootpath);
				saveFile(fileName, fileContent, metaDataGitRepository);
				fileNames.add(fileName);
				logger.debug(PUSHSAVEFILE + fileName + METADATAGITREPOSITORY + metaDataGitRepository + "}");
			}

			// Page numbers select bos_formmeta rows; each form's deploy files are written unless
			// GitOperationUtil.isIgnoreFile excludes the name.
			qFilter = new QFilter("number", "in", pageSet);
			dynamicObjects = BusinessDataServiceHelper.load("bos_formmeta", "ID,bizappid", new QFilter[] { qFilter });
			String[] pageIds = new String[dynamicObjects.length];
			for (int i = 0; i < dynamicObjects.length; i++) {
				pageIds[i] = dynamicObjects[i].getString("id");
			}
			for (String pageId : pageIds) {
				List<DeployFile> list = MetadataDao.getFormDeployFile(pageId);
				for (int i = 0; i < list.size(); i++) {
					String fileName = list.get(i).getFileName();
					if (!GitOperationUtil.isIgnoreFile(fileName)) {
						String fileContent = list.get(i).getFileContent();
						String metaDataGitRepository = GitOperationUtil.getMetadataGitRepository(personalGitRepository,
								bizAppId, gitRootpath);
						saveFile(fileName, fileContent, metaDataGitRepository);
						fileNames.add(fileName);
						logger.debug(PUSHSAVEFILE + fileName + METADATAGITREPOSITORY + metaDataGitRepository + "}");
					}
				}
			}

			
			// Each written name is staged at the conflicted path it came from when it is in
			// filePathMap. Other generated files fall back to conflictFolder plus the name; for
			// example, b.txt written for page a, with conflictFolder app/meta/, is staged as
			// app/meta/b.txt. The commit has no setOnly, so it takes the whole index.
			if (!fileNames.isEmpty()) {
				AddCommand addCmd = git.add();
				CommitCommand commitCmd = git.commit();
				for (String addfileName : fileNames) {
					String filePath = filePathMap.getOrDefault(addfileName, conflictFolder + addfileName);
					addCmd.addFilepattern(filePath);
				}

				addCmd.call();
				commitCmd.setMessage(ResManager.loadKDString("以文件比较结果自动处理文件冲突", "GITCodeHostingServiceImpl_3",
						BOS_DEVPORTAL_BUSINESS, new Object[0])).call();
			}

		} catch (Exception e) {
			logger.info("提交失败:" + e.getMessage());
			return e.getMessage();
		} finally {
			if (git != null) {
				git.close();
			}
		}
		return SUCCESS;
	}

	/**
	 * 仓库文件提交到远程仓库
	 * 
	 * @param bizAppId
	 * @param personalGitRepository
	 * @param gitBranch
	 * @param gitRootpath
	 * @return java.lang.String
	 */
	public static String push(String bizAppId, String personalGitRepository, String gitBranch, String gitRootpath,
			String userName, String passWord, Set<String> pushFile) {
		// Pushes with the default ref specs and the given credentials. JGit does not throw when
		// the remote rejects an update, so rejections are read from the push results through
		// getPushError and returned as the error string.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			logger.debug("push{projectURL:" + projectURL + ";checkProjectURL:" + checkProjectURL + "}");
			git = Git.open(new File(checkProjectURL));

			PushCommand push = git.push();
			push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			String pushError = getPushError(push.call());
			if (pushError != null) {
				logger.info("推送失败:" + pushError);
				return pushError;
			}
		} catch (Exception e) {
			logger.info("推送失败:" + e.getMessage());
			return e.getMessage();
		} finally {
			if (git != null) {
				git.close();
			}
		}
		return SUCCESS;
	}

	/**
	 * 仓库文件提交到远程仓库中 在更新之前先提交文件到本地仓库
	 * 
	 * @param personalGitRepository 工程路径
	 * @return java.lang.String
	 */
	public static String commitAndPush(String personalGitRepository, String userName, String passWord,
			String annotation, List<String> fileNames) {

		// Order matters: pull first so the local branch holds the remote commits and the push can
		// fast-forward, then commit, then push. commit opens its own handle on the same folder
		// while this one stays open. A commit result other than SUCCESS or nochange is returned
		// and nothing is pushed. nochange still pushes, so earlier local commits go out, and
		// success is reported as success_commitandpush.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			git = Git.open(new File(checkProjectURL));

			// 先更新远程仓库文件，确保是最新的，并且也处理冲突
			PullCommand pull = git.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			pull.call();

			// 提交文件到本地仓库
			String commitResult = commit(personalGitRepository, annotation, fileNames, userName);
			if (!SUCCESS.equals(commitResult) && !"nochange".equals(commitResult)) {
				return commitResult;
			}

			// 同步本地仓库文件到远程，如果有冲突时不会推送文件
			PushCommand push = git.push();
			push.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			String pushError = getPushError(push.call());
			if (pushError != null) {
				return pushError;
			}
		} catch (Exception e) {
			logger.info("提交并推送失败:" + e.getMessage());
			return e.getMessage();
		} finally {
			if (git != null) {
				git.close();
			}
		}
		return "success_commitandpush";
	}

	/**
	 * 远程仓库拒绝的推送结果
	 *
	 * @param pushResults 推送结果
	 * @return 第一个被拒绝的分支及其状态，全部成功时为null
	 */
	private static String getPushError(Iterable<PushResult> pushResults) {
		// Formats the first failing update as the remote ref name, a colon and the status, plus
		// the remote's message when present; for example, refs/heads/main:
		// REJECTED_NONFASTFORWARD. No results or no updates also give null.
		for (PushResult pushResult : pushResults) {
			for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
				if (update.getStatus() != RemoteRefUpdate.Status.OK
						&& update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
					return update.getRemoteName() + ": " + update.getStatus()
							+ (update.getMessage() == null ? "" : " " + update.getMessage());
				}
			}
		}
		return null;
	}

	/**
	 * 还原本地git仓库
	 * 
	 * @param gitUrl
	 * @param gitRepository
	 * @param userName
	 * @param passWord
	 * @return
	 */
	public static String revertRepository(String gitUrl, String gitRepository, String userName, String passWord) {
		// Discards the local working copy with AppUtils.deleteKd and clones every branch again.
		// Unlike cloneRepository, the directory is not recreated first, because JGit clone creates
		// a missing target.
		String checkGitRepository = AppUtils.checkFilePath(gitRepository);
		try {
			logger.debug("revertRepository{gitUrl:" + gitUrl + ";gitRepository:" + gitRepository
					+ ";checkGitRepository:" + checkGitRepository + "}");
			AppUtils.deleteKd(new File(checkGitRepository));
			CloneCommand cloneCommand = Git.cloneRepository();
			cloneCommand.setURI(gitUrl);
			cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			cloneCommand.setDirectory(new File(checkGitRepository)).setCloneAllBranches(true).call();
		} catch (Exception e) {
			// Failures map to three results: noPermission for credentials, deletefilefail when the
			// clone target still has content after deletion, and otherwise the localized message
			// with the exception text.
			if (e.getMessage() != null && (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED))) {
				logger.info(buildErrorInfo());
				return NOPERMISSION;
			} else if (e.getMessage() != null && e.getMessage().contains("already exists and is not an empty directory")) {
				logger.info("文件没有删除成功，请手工删除这个文件夹再试：" + checkGitRepository);
				return "deletefilefail";
			} else {
				logger.info("还原git本地仓库失败：" + e.getMessage());
				return String.format(ResManager.loadKDString("还原git本地仓库失败：%s",
						"GITCodeHostingServiceImpl_7", BOS_DEVPORTAL_BUSINESS, new Object[0]), e.getMessage());
			}
		}
		return SUCCESS;
	}

	/**
	 * 读取本地git仓库文件
	 * 
	 * @param metadataGitRepository
	 * @param fileName
	 * @return
	 */
	public static String readFromRepository(String metadataGitRepository, String fileName) {
		// Reads fileName under metadataGitRepository from the working tree as UTF-8 text, not from
		// a commit. A missing file returns nofile and any other error returns its message. The
		// buffer is sized from File.length, which must fit in an int.
		byte[] filecontent = null;
		String filePath = metadataGitRepository + File.separator + fileName;
		File file = new File(filePath);
		try (FileInputStream in = new FileInputStream(file)) {
			Long filelength = file.length();
			filecontent = new byte[filelength.intValue()];
			int count = 0;
			String formRepository = "";
			while ((count = in.read(filecontent)) > 0) {
				formRepository = new String(filecontent, StandardCharsets.UTF_8);
			}
			return formRepository;
		} catch (FileNotFoundException e1) {
			return NOFILE;
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	/**
	 * 更新仓库，拉取
	 * 
	 * @param gitUrl
	 * @param tempGitRepository
	 * @param gitBranch
	 * @param gitRootpath
	 * @param userName
	 * @param passWord
	 * @throws IOException
	 * @throws GitAPIException
	 */
	public static void pull(String gitUrl, String tempGitRepository, String gitBranch, String gitRootpath,
			String userName, String passWord) throws IOException, GitAPIException {
		// Clones first when the directory or its .git is missing, throwing KDBizException with the
		// clone result unless it is SUCCESS, and then pulls. Unlike most operations here, pull
		// errors propagate as IOException or GitAPIException.
		String checkTempGitRepository = AppUtils.checkFilePath(tempGitRepository);
		File file = new File(checkTempGitRepository);
		String projectURL = checkTempGitRepository + File.separator + ".git";
		File gitFile = new File(projectURL);

		if (!file.exists() || !gitFile.exists()) {
			String r = cloneRepository(gitUrl, checkTempGitRepository, gitBranch, gitRootpath, userName, passWord);
			if (!SUCCESS.equals(r)) {
				throw new KDBizException(r);
			}
		}

		logger.debug("pull{gitUrl:" + gitUrl + ";tempGitRepository:" + tempGitRepository
				+ ";checkTempGitRepository:" + checkTempGitRepository + ";projectURL:" + projectURL + ";gitFile:"
				+ gitFile + "}");
		Git git = null;
		try {
			git = Git.open(gitFile);
			PullCommand pull = git.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			pull.call();
		} finally {
			if (git != null) {
				git.close();
			}
		}
	}

	/**
	 * 从本地仓库的HEAD提交中读取文件内容
	 * 
	 * @param gitRepository
	 * @param fileName
	 * @return
	 */
	public static String readFormGitUrl1(String gitRepository, String userName, String passWord, String fileName) {
		// Reads fileName as committed at HEAD of the local repository, ignoring uncommitted edits.
		// fileName is a path relative to the repository root with forward slashes, as
		// TreeWalk.forPath expects. Git.open accepts either the working directory or its .git
		// folder.
		String fileContent = null;
		Repository repository = null;
		Git git = null;
		RevWalk walk = null;
		try {
			String checkGitRepository = AppUtils.checkFilePath(gitRepository);
			git = Git.open(new File(checkGitRepository));
			repository = git.getRepository();
			walk = new RevWalk(repository);
			ObjectId objId = repository.resolve("HEAD");
			RevCommit revCommit = walk.parseCommit(objId);
			if (revCommit == null) {
				return NOFILE;
			}

			RevTree revTree = revCommit.getTree();
			// forPath returns null when no entry matches the path, which is the nofile case; index
			// 0 is the single tree being walked.
			TreeWalk treeWalk = TreeWalk.forPath(repository, fileName, revTree);
			if (treeWalk == null) {
				return NOFILE;
			}

			ObjectId blobId = treeWalk.getObjectId(0);
			ObjectLoader loader = repository.open(blobId);
			byte[] bytes = loader.getBytes();
			if (bytes != null) {
				fileContent = new String(bytes, StandardCharsets.UTF_8);
			}

		} catch (FileNotFoundException e1) {
			return NOFILE;
		} catch (Exception e) {
			logger.info("读取git远程文件出错：" + e.getMessage());
			return String.format(ResManager.loadKDString("读取git远程文件出错：%s",
					"GITCodeHostingServiceImpl_8", BOS_DEVPORTAL_BUSINESS, new Object[0]), e.getMessage());
		} finally {
			if (repository != null) {
				repository.close();
			}
			if (git != null) {
				git.close();
			}
			if (walk != null) {
				walk.close();
			}
		}
		return fileContent;
	}

	/**
	 * Delegates to the working-tree reader, so the result reflects the files on disk rather than
	 * the committed version.
	 */
	public static String readFormGitUrl(String metadataGitRepository, String fileName) {
		return readFromRepository(metadataGitRepository, fileName);
	}

	/**
	 * 还原文件到上次提交位置
	 *
	 * @param filePath 文件路径
	 */
	public static void revertFile(String personalGitRepository, String filePath) {
		// Checks the path out from the index over the working-tree copy, discarding unstaged edits
		// to it. filePath is relative to the repository root, and errors are only logged.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			git = Git.open(new File(checkProjectURL));
			git.checkout().addPath(filePath).call();
		} catch (Exception e) {
			setErrorLog(e);

		} finally {
			if (git != null) {
				git.close();
			}
		}
	}

	/**
	 * 还原文件到上次提交位置
	 *
	 * @param filePath 文件路径
	 */
	public static void revertFile(String personalGitRepository, List<String> filePath) {
		// Works like the single-path version, but checks out several paths in one call.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			git = Git.open(new File(checkProjectURL));
			git.checkout().addPaths(filePath).call();
		} catch (Exception e) {
			setErrorLog(e);
		} finally {
			if (git != null) {
				git.close();
			}
		}
	}

	/**
	 * 还原个人仓库代码到上次提交
	 *
	 * @param personalGitRepository 整个项目所在本地仓库目录
	 */
	public static void revertPersonalRepository(String personalGitRepository) {
		// Hard-resets the index and working tree to the newest commit reachable from HEAD,
		// discarding all uncommitted changes to tracked files. A repository with no commits fails,
		// and that failure is only logged.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		Repository repository = null;
		RevWalk walk = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			git = Git.open(new File(checkProjectURL));
			repository = git.getRepository();
			Iterable<RevCommit> logResult = git.log().setMaxCount(1) // 只需要获取最近的提交记录
					.call();
			RevCommit commit = logResult.iterator().next();
			String commitId = commit.getName();

			walk = new RevWalk(repository);
			// The commit id is resolved and parsed again to get the RevCommit used as the reset
			// target, whose name is that same id.
			ObjectId objId = repository.resolve(commitId);
			RevCommit revCommit = walk.parseCommit(objId);

			git.reset().setMode(ResetCommand.ResetType.HARD).setRef(revCommit.getName()).call();
		} catch (Exception e) {
			setErrorLog(e);
		} finally {
			if (git != null) {
				git.close();
			}
			if (repository != null) {
				repository.close();
			}
			if (walk != null) {
				walk.close();
			}
		}
	}

	/**
	 * 拉取个人本地仓库的远程更新
	 *
	 * @param gitRootpath
	 * @param gitBranch
	 */
	public static void pull(String personalGitRepository, String gitBranch, String gitRootpath, String userName,
			String passWord) throws IOException, GitAPIException {
		// Pulls into an existing personal working copy without the clone fallback of the other
		// pull; errors propagate to the caller.
		String projectURL = personalGitRepository + File.separator + ".git";
		Git git = null;
		try {
			String checkProjectURL = AppUtils.checkFilePath(projectURL);
			git = Git.open(new File(checkProjectURL));
			PullCommand pull = git.pull();
			pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(userName, passWord));
			pull.call();

		} finally {
			if (git != null) {
				git.close();
			}
		}
	}

	/**
	 * 服务器端文件写到git
	 *
	 * @param fileName
	 * @param content
	 * @param exportPath
	 */
	public static void saveFile(String fileName, String content, String exportPath) {
		// Writes content as UTF-8 to exportPath/fileName, creating missing parent folders and
		// replacing an existing file by deleting and recreating it. Any failure to delete, create
		// or write is logged through AppUtils.addLog and rethrown as KDBizException, so resolve
		// stops at the first failed file and returns its message.
		String checkGitRepository = AppUtils.checkFilePath(exportPath + File.separator + fileName);
		try {
			String checkExportPath = AppUtils.checkFilePath(exportPath);
			File fileAbovePath = new File(checkExportPath);
			if (!fileAbovePath.exists()) {
				fileAbovePath.mkdirs();
			}
			File file = new File(checkGitRepository);
			boolean isSuccess = false;
			// createNewFile returns false when the file already exists, so an existing file must
			// be deleted first. A failed delete leaves isSuccess false and raises an IOException
			// naming the path.
			if (file.exists()) {
				boolean isDelete = file.delete();
				if (isDelete) {
					isSuccess = file.createNewFile();
				}
			} else {
				isSuccess = file.createNewFile();
			}

			if (isSuccess) {
				// 以UTF-8写入文件内容，流由try-with-resources自动关闭
				Path path = Paths.get(checkGitRepository);
				try (OutputStream outputStream = Files.newOutputStream(path);
						OutputStreamWriter write = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);) {
					write.write(content);
				}

			} else {
				throw new IOException(checkGitRepository);
			}
		} catch (IOException e) {
			AppUtils.addLog("git", "saveFile",
					String.format(ResManager.loadKDString("生成文件失败：%1$s %2$s",
							"GITCodeHostingServiceImpl_9", BOS_DEVPORTAL_BUSINESS, new Object[0]), exportPath, e.getMessage()));
			throw new KDBizException(e.getMessage());
		}
	}
}
