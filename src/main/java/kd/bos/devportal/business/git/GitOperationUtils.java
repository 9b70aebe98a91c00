/*
 * Static helpers over JGit that read and change local git repositories: commit history for one
 * path, the files and contents a commit changed against its first parent, a file's contents at
 * HEAD or at a named revision, the HEAD commit id, and pull, clone, checkout and clean. Each
 * method opens its own repository or takes a Git handle from the caller; the ones that open a
 * repository close it through try-with-resources. Most methods catch every exception, log it, and
 * return an empty list, null, default values or a map with status keys instead of throwing.
 */
package kd.bos.devportal.business.git;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.git.factory.GitCommitFactory;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.eclipse.jgit.api.CheckoutCommand;
import org.eclipse.jgit.api.CleanCommand;
import org.eclipse.jgit.api.CloneCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.LogCommand;
import org.eclipse.jgit.api.PullCommand;
import org.eclipse.jgit.api.PullResult;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.diff.DiffEntry;
import org.eclipse.jgit.diff.DiffFormatter;
import org.eclipse.jgit.diff.RawTextComparator;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectLoader;
import org.eclipse.jgit.lib.ProgressMonitor;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.lib.TextProgressMonitor;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevTree;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.CanonicalTreeParser;
import org.eclipse.jgit.treewalk.EmptyTreeIterator;
import org.eclipse.jgit.treewalk.TreeWalk;
import org.eclipse.jgit.treewalk.filter.PathFilter;

/**
 * git常用操作
 */
public class GitOperationUtils {
    /**
     * 日志记录
     */
    private static Log log = LogFactory.getLog(GitOperationUtils.class);
    /**
     * Value put under "status" by cloneRepository when the clone finishes without an exception.
     */
    private static final String SUCCESS = "success";
    private static final String NOPERMISSION = "noPermission";
    /**
     * Substrings looked for in a clone exception message; either one turns the status into
     * NOPERMISSION instead of the raw message.
     */
    private static final String AUTHFAIL = "Auth fail";
    private static final String NOTAUTHORIZED = "not authorized";


    /**
     * 查询指定元数据的git日志
     * @param gitRepositoryPath 指定git地址
     * @param metaPath 指定元数据路径，相对路径
     * @return 查询结果
     * @throws GitAPIException git执行异常
     */
    public static List<GitCommit> showLog(String gitRepositoryPath, String metaPath) throws GitAPIException {
        // Delegates with no revision filter and no commit range.
        return showLog(gitRepositoryPath, metaPath, null);
    }

    /**
     * 查询指定元数据的git日志
     * @param gitRepositoryPath 指定git地址
     * @param metaPath 指定元数据路径，相对路径
     * @param gitRevFilter 过滤条件
     * @return 查询结果
     * @throws GitAPIException git执行异常
     */
    public static List<GitCommit> showLog(String gitRepositoryPath, String metaPath, GitRevFilter gitRevFilter) throws GitAPIException {
        // Empty ids fail the isNotBlank check in the full overload, so no range is applied and
        // history runs back from HEAD.
        return showLog(gitRepositoryPath, metaPath, "", "", gitRevFilter);
    }

    /**
     * 查询指定元数据的git日志
     * @param gitRepositoryPath git地址
     * @param metaPath 指定元数据路径，相对路径
     * @param fromCommitId 起始提交ID
     * @param endCommitId 结束提交ID
     * @return 查询结果
     * @throws GitAPIException git执行异常
     */
    public static List<GitCommit> showLog(String gitRepositoryPath, String metaPath,
                                          String fromCommitId, String endCommitId) throws GitAPIException {
        return showLog(gitRepositoryPath, metaPath, fromCommitId, endCommitId, null);
    }

    /**
     * 查询指定元数据的git日志
     * @param gitRepositoryPath git地址
     * @param metaPath 指定元数据路径，相对路径
     * @param fromCommitId 起始提交ID
     * @param endCommitId 结束提交ID
     * @param gitRevFilter 过滤条件
     * @return 查询结果
     * @throws GitAPIException git执行异常
     */
    public static List<GitCommit> showLog(String gitRepositoryPath, String metaPath,
                                          String fromCommitId, String endCommitId, GitRevFilter gitRevFilter) throws GitAPIException {
        // Filled in place and returned even when an exception stops the walk, so callers may get a
        // partial or empty list instead of an error.
        List<GitCommit> gitCommitList = new ArrayList<>();
        try (Repository repository = GitRepositoryHelper.openRepository(gitRepositoryPath);
             Git git = new Git(repository)) {
            // addPath keeps only commits that touch metaPath, and the walk stops after 5000
            // commits, newest first.
            LogCommand logCommand = git.log().addPath(metaPath).setMaxCount(5000);
            // 如果存在起始ID，结束ID，则获取此之间的数据
            if (StringUtils.isNotBlank(fromCommitId) && StringUtils.isNotBlank(endCommitId)) {
                // Both ids must be given for a range; with only one set the range is ignored. An
                // id that cannot be resolved makes the command fail, and that failure is logged
                // and an empty list comes back.
                ObjectId since = repository.resolve(fromCommitId);
                ObjectId until = repository.resolve(endCommitId);
                // addRange(since, until) yields commits reachable from until but not from since,
                // so the since commit itself is excluded.
                logCommand = logCommand.addRange(since, until);
            }

            // 如果有过滤条件
            if (gitRevFilter != null) {
                // The revision filter wrapped by GitRevFilter is combined with the path and range
                // limits above.
                logCommand = logCommand.setRevFilter(gitRevFilter.getOrigin());
            }
            // The result is walked lazily, so the loop must stay inside the try block while the
            // repository is still open.
            Iterable<RevCommit> logIter = logCommand.call();

            for (RevCommit revCommit : logIter) {
                // 转换为GitCommit
                gitCommitList.add(GitCommitFactory.getInstance().create(revCommit));
            }
        } catch (Exception e) {
            // Any failure, including one midway through iteration, is only logged.
            log.error(e);
        }
        return gitCommitList;
    }

    /**
     * 查询指定提交ID内变更的元数据信息
     * @param gitRepositoryPath git仓库地址
     * @param metaPath 指定元数据路径，相对路径
     * @param commitId 提交ID
     * @return 变更的元数据路径列表
     */
    public static List<String> getChangedFilePaths(String gitRepositoryPath, String metaPath, String commitId) {
        // Collects one path per diff entry and returns it even on failure, possibly empty.
        List<String> changedFilePaths = new ArrayList<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (Repository repository = GitRepositoryHelper.openRepository(gitRepositoryPath);
             RevWalk revWalk = new RevWalk(repository);
             DiffFormatter df = new DiffFormatter(out)) {
            ObjectId resolve = repository.resolve(commitId);
            RevCommit commit = revWalk.parseCommit(resolve);
            RevCommit parent = null;
            // A root commit has no parents, so parent stays null and the empty-tree branch below
            // is used.
            if (commit.getParents().length > 0 && commit.getParent(0) != null) {
                // Parsed through the same RevWalk so that its tree is loaded for the scan.
                parent = revWalk.parseCommit(commit.getParent(0).getId());
            }

            df.setRepository(repository);
            df.setDiffComparator(RawTextComparator.DEFAULT);
            df.setDetectRenames(true);
            // Limits the diff to metaPath and anything under it.
            df.setPathFilter(PathFilter.create(metaPath));
            // Without a parent, the commit tree is compared with an empty tree, so every file
            // under metaPath shows up as ADD.
            List<DiffEntry> diffs = parent != null ?
                    df.scan(parent.getTree(), commit.getTree()) :
                    df.scan(new EmptyTreeIterator(), new CanonicalTreeParser(null, revWalk.getObjectReader(), commit.getTree()));
            for (DiffEntry diff : diffs) {
                df.format(diff);
                // A deleted file has no new path, so its old path is used; with rename detection
                // on, a rename of a/x to a/y is one entry reported under a/y.
                if (DiffEntry.ChangeType.DELETE.equals(diff.getChangeType())) {
                    changedFilePaths.add(diff.getOldPath());
                } else {
                    changedFilePaths.add(diff.getNewPath());
                }
            }
        } catch (Exception e) {
            log.error(e);
        }
        return changedFilePaths;
    }

    /**
     * 查询指定提交ID内变更的元数据信息，包含修改前后的内容以及提交ID
     * @param gitRepositoryPath git仓库地址
     * @param metaPath 指定元数据路径，相对路径
     * @param commitId 提交ID
     * @return 变更的元数据内容信息
     */
    public static GitDiffEntry getCommitDiffEntry(String gitRepositoryPath, String metaPath, String commitId) {
        // Defaults returned when no entry matches metaPath or an error occurs; in that case
        // changeType stays null.
        String oldContent = "";
        String newContent = "";
        String oldCommitId = "";
        String newCommitId = "";
        GitDiffEntry.ChangeType changeType = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (Repository repository = GitRepositoryHelper.openRepository(gitRepositoryPath);
             RevWalk revWalk = new RevWalk(repository);
             DiffFormatter df = new DiffFormatter(out)) {
            ObjectId resolve = repository.resolve(commitId);
            RevCommit commit = revWalk.parseCommit(resolve);
            RevCommit parent = null;
            if (commit.getParents().length > 0 && commit.getParent(0) != null) {
                parent = revWalk.parseCommit(commit.getParent(0).getId());
            }
            df.setRepository(repository);
            df.setDiffComparator(RawTextComparator.DEFAULT);
            df.setDetectRenames(true);
            df.setPathFilter(PathFilter.create(metaPath));
            List<DiffEntry> diffs = parent != null ?
                    df.scan(parent.getTree(), commit.getTree()) :
                    df.scan(new EmptyTreeIterator(), new CanonicalTreeParser(null, revWalk.getObjectReader(), commit.getTree()));
            // Each entry overwrites the fields, so if several files under metaPath changed, the
            // result describes only the last entry scanned.
            for (DiffEntry diff : diffs) {
                df.format(diff);
                if (DiffEntry.ChangeType.DELETE.equals(diff.getChangeType())) {
                    // Only the old side exists for a delete, so the new content and id stay empty.
                    ObjectLoader oldLoader = repository.open(diff.getOldId().toObjectId());
                    oldContent = new String(oldLoader.getBytes(), StandardCharsets.UTF_8);
                    // The id stored is the blob id of the old file version, taken from the diff
                    // entry, not a commit id.
                    oldCommitId = diff.getOldId().toObjectId().getName();
                    changeType = GitDiffEntry.ChangeType.DELETE;
                } else if (DiffEntry.ChangeType.ADD.equals(diff.getChangeType())) {
                    ObjectLoader newLoader = repository.open(diff.getNewId().toObjectId());
                    newContent = new String(newLoader.getBytes(), StandardCharsets.UTF_8);
                    newCommitId = diff.getNewId().toObjectId().getName();
                    changeType = GitDiffEntry.ChangeType.ADD;
                } else {
                    ObjectLoader oldLoader = repository.open(diff.getOldId().toObjectId());
                    oldContent = new String(oldLoader.getBytes(), StandardCharsets.UTF_8);
                    oldCommitId = diff.getOldId().toObjectId().getName();
                    ObjectLoader newLoader = repository.open(diff.getNewId().toObjectId());
                    newContent = new String(newLoader.getBytes(), StandardCharsets.UTF_8);
                    newCommitId = diff.getNewId().toObjectId().getName();
                    changeType = GitDiffEntry.ChangeType.MODIFY;
                }

            }

        } catch (Exception e) {
            log.error(e);
        }
        return new GitDiffEntry(oldContent, newContent, oldCommitId,newCommitId, changeType);
    }

    /**
     * 查询部署此时仓库最新的元数据信息
     *
     * @param gitRepositoryPath 此仓库地址
     * @param metaPath          指定元数据路径，相对路径
     * @param branch            获取指定git分支场景下的最新的，只之前验证的时候，远程获取元数据
     * @return 元数据内容的内容
     */
    public static String getRemoteLastCommitFile(String gitRepositoryPath, String metaPath, String branch) {
        // Opens the .git directory under the given path directly, instead of going through
        // GitRepositoryHelper as the history methods do.
        String gitPath = gitRepositoryPath + File.separator + ".git";
        File gitFile = new File(gitPath);

        try (Git git = Git.open(gitFile);
             Repository repository = git.getRepository();
             RevWalk revWalk = new RevWalk(repository)) {
            // branch is any revision string JGit can resolve, such as a local or remote-tracking
            // branch; if it does not resolve, the parse fails, the error is logged and null is
            // returned.
            ObjectId lastCommitId = repository.resolve(branch);
            RevCommit commit = revWalk.parseCommit(lastCommitId);
            RevTree tree = commit.getTree();
            // now try to find a specific file
            try (TreeWalk treeWalk = new TreeWalk(repository)) {
                treeWalk.addTree(tree);
                treeWalk.setRecursive(true);
                // metaPath is matched as a path from the repository root, and the recursive walk
                // returns the first file entry that passes the filter.
                treeWalk.setFilter(PathFilter.create(metaPath));
                // No file at that path in the commit gives null.
                if (!treeWalk.next()) {
                    return null;
                }
                ObjectId objectId = treeWalk.getObjectId(0);
                ObjectLoader loader = repository.open(objectId);
                //此处未解密
                return new String(loader.getBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.error(e);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 查询此时仓库最新的元数据信息
     * @param gitRepositoryPath 此仓库地址
     * @param metaPath 指定元数据路径，相对路径
     * @param fileName 元数据文件名
     * @return 元数据内容的内容
     */
    public static String getLastCommitFile(String gitRepositoryPath, String metaPath, String fileName) {
        String gitPath = gitRepositoryPath + File.separator + ".git";
        // Tree paths carry no leading separator, so a single leading slash or backslash is
        // removed; "/meta" becomes "meta".
        if (metaPath.startsWith("/") || metaPath.startsWith("\\")) {
            metaPath = metaPath.substring(1);
        }
        File gitFile = new File(gitPath);

        try (Git git = Git.open(gitFile);
             Repository repository = git.getRepository();
             RevWalk revWalk = new RevWalk(repository)) {
            ObjectId lastCommitId = repository.resolve("HEAD");
            RevCommit commit = revWalk.parseCommit(lastCommitId);
            RevTree tree = commit.getTree();
            // now try to find a specific file
            try (TreeWalk treeWalk = new TreeWalk(repository)) {
                treeWalk.addTree(tree);
                treeWalk.setRecursive(true);
                // Git tree paths use '/', so "meta\\app" becomes "meta/app" and the filter checks
                // "meta/app/" plus fileName.
                metaPath = StringUtils.replace(metaPath, "\\", "/");
                treeWalk.setFilter(PathFilter.create(metaPath + "/" + fileName));
                // The file is absent from the HEAD commit.
                if (!treeWalk.next()) {
                    return null;
                }
                ObjectId objectId = treeWalk.getObjectId(0);
                ObjectLoader loader = repository.open(objectId);
                //此处未解密
                return new String(loader.getBytes(), StandardCharsets.UTF_8);
            } catch (Exception e) {
                log.error(e);
            }
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }


    /**
     * 获取当前git仓库提交ID
     * @param gitRepositoryPath 指定git目录路径
     * @return git仓库提交ID
     */
    public static String getCommitId(String gitRepositoryPath) {
        String gitPath = gitRepositoryPath + File.separator + ".git";
        File gitFile = new File(gitPath);

        try (Git git = Git.open(gitFile);
             Repository repository = git.getRepository()) {
            // In a repository with no commits HEAD does not resolve, the getName call fails, and
            // the logged error leads to null.
            ObjectId lastCommitId = repository.resolve("HEAD");
            return lastCommitId.getName();
        } catch (Exception e) {
            log.error(e);
        }
        return null;
    }

    /**
     * 拉取远端的最新更新到本地
     *
     * @param gitContext git上下文
     * @param gitRepositoryPath 本地仓库路径
     */
    public static Map<String, Object> pull(GitContext gitContext, String gitRepositoryPath) throws GitAPIException, IOException {
        // 输出的信息
        Map<String, Object> result = new HashMap<>(2);
        //先打开git
        File localPath = new File(gitRepositoryPath);
        // Stays null if the pull throws, so the "pullResult" key is then null.
        PullResult res = null;
        try (Repository repository = GitRepositoryHelper.openRepository(localPath);Git git = new Git(repository)) {
            // 执行拉取指定远程仓库拉取最新分支代码命令
            PullCommand pull = git.pull();
            //记录输出的信息
            Writer writer = new StringWriter();
            // Collects progress text in memory; it is stored under "pullInfo" only after a
            // successful call.
            ProgressMonitor progressMonitor = new TextProgressMonitor(writer);
            pull.setProgressMonitor(progressMonitor);
            //设置用户名密码
            pull.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitContext.getUserName(), gitContext.getPassWord()));
            // Pulls with the credentials from gitContext, using the remote and branch configured
            // for the current branch.
            res = pull.call();
            //输出日志
            result.put("pullInfo", writer.toString().trim());
        }catch (Exception e){
            // Prefers the cause's message when there is one, because the top-level exception often
            // wraps the transport error; this message goes under "errMsg".
            Throwable cause = e.getCause();
            result.put("errMsg", cause == null ? e.getMessage() : cause.getMessage());
            log.error(e);
        }
        // Put in every case, so the map holds "pullResult" plus either "pullInfo" or "errMsg".
        result.put("pullResult", res);
        return result;
    }


    /**
     * Restores every tracked file from the index, discarding unstaged working-tree edits.
     */
    public static void revert(Git git) {
        revert(git, null);
    }

    /**
     * A null path list means all paths; otherwise only the listed paths are checked out. Errors
     * are only logged.
     */
    public static void revert(Git git, List<String> paths) {
        try {
            CheckoutCommand checkout = git.checkout();
            if (paths != null) {
                checkout.addPaths(paths).call();
            } else {
                // 检出所有文件
                checkout.setAllPaths(true).call();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * Removes untracked files from the working tree across the whole repository.
     */
    public static void clean(Git git) {
        clean(git, null);
    }

    /**
     * A null set cleans everything; a given set limits the clean to those paths. Errors are only
     * logged.
     */
    public static void clean(Git git, Set<String> paths) {
        try {
            CleanCommand cleanCommand = git.clean();
            if (paths != null) {
                cleanCommand.setPaths(paths).call();
            } else {
                cleanCommand.call();
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    /**
     * clone远程仓库
     * @param gitContext 上下文
     */
    public static Map<String, Object> cloneRepository(GitContext gitContext) {
        Git git = null;
        Map<String, Object> result = new HashMap<>(2);
        try {
            String checkRepository = AppUtils.checkFilePath(gitContext.getPersonalGitRepository());
            File rootPath = new File(checkRepository);
            AppUtils.deleteKd(rootPath);
            //创建需要clone的目录
            boolean mkdirs = rootPath.mkdirs();
            if (!mkdirs) {
                log.info("create git repository error");
            }

            CloneCommand cloneCommand = Git.cloneRepository();
            cloneCommand.setURI(gitContext.getGitPullUrl());
            Writer writer = new StringWriter();
            //添加输出日志
            ProgressMonitor progressMonitor = new TextProgressMonitor(writer);
            cloneCommand.setProgressMonitor(progressMonitor);
            cloneCommand.setCredentialsProvider(new UsernamePasswordCredentialsProvider(gitContext.getUserName(), gitContext.getPassWord()));
            cloneCommand.setDirectory(new File(checkRepository));
            // All branches are fetched, and the branch named in gitContext is the one checked out.
            cloneCommand.setCloneAllBranches(true);
            cloneCommand.setBranch(gitContext.getGitBranch());
            // The returned handle is closed in finally, which also runs on the early returns in
            // the catch block.
            git = cloneCommand.call();
            result.put("cloneInfo", writer.toString().trim());
        } catch (Exception e) {
            log.error(e);
            // Authentication failures map to NOPERMISSION; any other failure puts its raw message,
            // possibly null, under "status".
            if(e.getMessage() != null && (e.getMessage().contains(AUTHFAIL) || e.getMessage().contains(NOTAUTHORIZED))){
                result.put("status", NOPERMISSION);
                return result;
            }
            result.put("status", e.getMessage());
            return result;
        } finally {
            if (git != null) {
                git.close();
            }
        }
        // Success leaves "status" and "cloneInfo" in the map.
        result.put("status", SUCCESS);
        return result;
    }

    /**
     * 更新元数据
     * @param gitContext git上下文
     */
    public static void updateMetadata(GitContext gitContext, AbstractFormPlugin formPlugin) {
        // The work is delegated to GitUpdateMetaHandler with the context and the calling form
        // plugin.
        GitUpdateMetaHandler handler = new GitUpdateMetaHandler();
        handler.handler(gitContext, formPlugin);
    }

    /**
     * Builds a readable summary: the fetch text, a newline, then the merge text, or the rebase
     * text when there is no merge result, or a placeholder. For example, with fetch and merge
     * results it gives "fetch\nmerge", since the final trim drops the trailing newline; a null
     * input gives an empty string.
     */
    public static String getPullResult(PullResult pullResult) {
        if (pullResult == null) return "";

        StringBuilder sb = new StringBuilder();

        if (pullResult.getFetchResult() != null) {
            sb.append(pullResult.getFetchResult().toString());
        } else {
            sb.append("No fetch result");
        }
        sb.append("\n");
        if (pullResult.getMergeResult() != null) {
            sb.append(pullResult.getMergeResult().toString());
            sb.append("\n");
        } else if (pullResult.getRebaseResult() != null) {
            sb.append(pullResult.getRebaseResult().toString());
            sb.append("\n");
        } else {
            sb.append("No update result");
            sb.append("\n");
        }

        return sb.toString().trim();
    }
}
