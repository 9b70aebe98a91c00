/*
 * Removes a page's or a script's metadata files from the personal Git repository and commits the
 * removal. handler skips a blank deleteId and any type other than page or script. Each branch
 * collects the item's deploy file names, and gitRmFile keeps only those present in the last
 * commit, stages their removal under the git root path and commits just those paths. Failures set
 * deleteResult to false, and Git errors also show a tip on the parent view.
 */
package kd.bos.devportal.business.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

import org.eclipse.jgit.api.CommitCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.errors.GitAPIException;

public class GitDeleteHandler implements GitHandler{


    private static final Log log = LogFactory.getLog(GitDeleteHandler.class);

    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        String deleteId = context.getDeleteId();
        // Returns without touching deleteResult, which stays true.
        if (StringUtils.isBlank(deleteId)) {
            log.debug("delete file is bank");
            return;
        }
        String type = context.getType();
        if ("page".equals(type)) {
            deletePage(context, plugin);
        } else if ("script".equals(type)){
            deleteScript(context, plugin);
        }
    }

    private void deleteScript(GitContext context, AbstractFormPlugin plugin) {
        try {
            // Loads the deploy files of the single script given by deleteId.
            List<DeployFile> scriptDeployFile = MetadataDao.getScriptDeployFile(new String[]{context.getDeleteId()});
            List<String> fileName = new ArrayList<>(scriptDeployFile.size());
            scriptDeployFile.forEach(file -> fileName.add(file.getFileName()));
            gitRmFile(context, fileName,plugin);
        } catch (Exception e) {
            context.setDeleteResult(false);
            log.error(e);
        }
    }

    private void deletePage(GitContext context, AbstractFormPlugin plugin) {

        try {
            String deleteId = context.getDeleteId();
            // Page deploy files are scoped to the context's application and unit.
            List<DeployFile> formDeployFile = MetadataDao.getFormDeployFile(deleteId, context.getBizAppId(),
                    context.getBizUnitId());
            List<String> fileName = new ArrayList<>(formDeployFile.size());
            formDeployFile.forEach(file -> fileName.add(file.getFileName()));
            gitRmFile(context,fileName, plugin);
        } catch (Exception e) {
           context.setDeleteResult(false);
           log.error(e);
        }
    }

    private void gitRmFile(GitContext context, List<String> fileName, AbstractFormPlugin plugin) {
        String personalGitRepository = context.getPersonalGitRepository();
        // Opens the repository through its ".git" directory under the personal working copy.
        String path = personalGitRepository + File.separator + ".git";
        File file = new File(path);
        IFormView parentView = plugin.getView().getParentView();
        try(Git git = Git.open(file)) {
            RmCommand rmCommand = git.rm();
            CommitCommand commitCommand = git.commit();
            List<String> list = new ArrayList<>(fileName.size());
            for (String name : fileName) {
                // Only files found in the last commit are staged for removal; the others are
                // skipped without notice.
                if (existsFile(context, name)) {
                    list.add(name);
                    rmCommand.addFilepattern(context.getGitRootPath() + "/" + name);
                }
            }
            // If none are present, a tip is shown and nothing is committed; deleteResult stays
            // true.
            if (list.size() < 1) {
                parentView.showTipNotification(ResManager.loadKDString("Git仓库不存在该元数据，无需删除。", "GitDeleteHandler_0", "bos-devportal-business", new Object[0]));
                plugin.getView().sendFormAction(parentView);
                return;
            }
            rmCommand.call();
            for (String commitName : list) {
                // Each setOnly call adds a path, so the commit includes only the removed files and
                // leaves any other staged changes out.
                commitCommand.setOnly(context.getGitRootPath() + "/" + commitName);
            }
            // Takes the email from the repository's user.email setting, or builds one from the
            // user name when it is blank.
            String email = git.getRepository().getConfig().getString("user", null, "email");
            if (StringUtils.isBlank(email)) {
                email = context.getUserName() + "@company.example";
            }
            // The message names the first collected file name, even when several files are
            // removed.
            commitCommand.setMessage("Delete file " + fileName.get(0))
                    .setAuthor(context.getUserName(), email)
                    .call();
        } catch (IOException | GitAPIException ex) {
             // Covers a failure to open the repository as well as a failure in the rm or commit
             // calls.
             parentView.showTipNotification(String.format(ResManager.loadKDString("删除Git仓库元数据失败: %s", "GitDeleteHandler_1", "bos-devportal-business", new Object[0]), ex.getMessage()));
             plugin.getView().sendFormAction(parentView);
             context.setDeleteResult(false);
             log.error(ex);
        }


    }

    private boolean existsFile(GitContext context, String fileName) {
        // A file counts as present when its content can be read from the last commit; the root
        // path is passed without normalizing separators.
        String lastCommitFile = GitOperationUtils.getLastCommitFile(context.getPersonalGitRepository(), context.getGitRootPath(), fileName);
        if (lastCommitFile == null) {
            log.debug("file {} is not exists", fileName);
            return false;
        }
        return true;
    }
}
