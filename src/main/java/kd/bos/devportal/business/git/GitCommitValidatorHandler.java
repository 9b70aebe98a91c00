/*
 * Decides whether metadata has changed since the last commit in the personal repository, and
 * clears the context's needCommit flag when it has not. handler routes on the context type. Pages,
 * cloud metadata and the three botp rule kinds load their deploy files, drop ignored file names
 * and compare every remaining file with its last committed version. Scripts compare a single file.
 * Committed content is read through GitOperationUtils, using the repository root path with its
 * separators normalized. Any exception is logged, and needCommit is left unchanged.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONArray;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

public class GitCommitValidatorHandler implements GitHandler{

    private final static String PAGE = "page";
    private final static String SCRIPT = "script";
    private final static String BOTP = "botp";

    private final static String BOTP_ConvertRule = "botp_cr";
    private final static String BOTP_WriteBackRule = "botp_wb";
    private final static String  BOTP_BalanceUpdateRule = "botp_bur";
    /**
     * 云端元数据
     */
    private final static String CLOUD = "cloud";
    private static final Log log = LogFactory.getLog(GitCommitValidatorHandler.class);
    @Override
    public void handler(GitContext context, AbstractFormPlugin plugin) {
        String type = context.getType();
        switch (type) {
            case PAGE:
                validatorPage(context);
                break;
            case SCRIPT:
                validatorScript(context);
                break;
            case BOTP_ConvertRule:
            case BOTP_WriteBackRule:
            case BOTP_BalanceUpdateRule:
                validatorBotp(context, plugin);
                break;
            case CLOUD:
                validatorCloud(context);
                break;
            // Any other type, including "botp" itself, leaves the context unchanged.
            default:
        }
    }

    private void validatorPage(GitContext context) {
        String id = context.getId();
        try {
            List<DeployFile> list = MetadataDao.getFormDeployFile(id);
            list = list.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
                    .collect(Collectors.toList());
            compareFileContent(list, context);
        } catch (Exception e) {
            log.error(e);
        }
   }

    private void validatorScript(GitContext context) {
        String id = context.getId();
        try {
            List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[]{id});
            // Only the first deploy file is compared; an empty list throws here, and the error is
            // only logged.
            DeployFile df = deployFileList.get(0);
            String fileName = df.getFileName();
            String fileContent = df.getFileContent();
            String lastCommitFileContent = getLastCommitFileContent(context, fileName);
            // Unlike compareFileContent, this comparison does not trim; blank local content keeps
            // needCommit true.
            if (StringUtils.isNotBlank(fileContent) && fileContent.equals(lastCommitFileContent)) {
                context.setNeedCommit(false);
            }
        } catch (Exception e) {
            log.error(e);
        }
    }

    private void validatorBotp(GitContext context, AbstractFormPlugin plugin) {
        // The rule IDs come from the page cache key ruleIds, read as JSON array text.
        String commitParams = plugin.getPageCache().get("ruleIds");

        try {
            JSONArray ruleIds = (JSONArray) JSONArray.parse(commitParams);
            List<DeployFile> convertRuleDeployFiles = GitOperationUtil.getBotpDeployFiles(context.getType(), ruleIds);
            convertRuleDeployFiles = convertRuleDeployFiles.stream()
                    .filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
                    .collect(Collectors.toList());
            compareFileContent(convertRuleDeployFiles, context);
        } catch (Exception e) {
            log.error(e);
        }

    }

    private void validatorCloud(GitContext context) {
        String id = context.getId();
        try {
            List<DeployFile> list = MetadataDao.getCloudDeployFile(id);
            list = list.stream().filter(f -> !GitOperationUtil.isIgnoreFile(f.getFileName()))
                    .collect(Collectors.toList());
            compareFileContent(list, context);
        } catch (Exception e) {
            log.error(e);
        }


    }

    private void compareFileContent(List<DeployFile> list, GitContext context) {
        // i counts files whose trimmed content equals their trimmed committed content; blank local
        // files never count. Example: three files with two matches leaves needCommit true. An
        // empty list gives 0 == 0, which clears needCommit.
        int i = 0;
        for (DeployFile deployFile : list) {
            String fileName = deployFile.getFileName();
            String fileContent = deployFile.getFileContent();
            String lastCommitFileContent = getLastCommitFileContent(context, fileName);
            if (StringUtils.isNotBlank(fileContent)) {
                // A null committed version, meaning the file is absent, never matches non-blank
                // content.
                lastCommitFileContent = lastCommitFileContent == null ? null : lastCommitFileContent.trim();
                if (fileContent.trim().equals(lastCommitFileContent)) {
                    i++;
                }
            }
        }
        if (i == list.size()) {
            context.setNeedCommit(false);
        }
    }


    private String getLastCommitFileContent(GitContext context, String name) {
        String rootPath = context.getGitRootPath();
        String metadataRootPath = getMetadataRootPath(rootPath);
        String personalRepository = context.getPersonalGitRepository();
        return GitOperationUtils.getLastCommitFile(personalRepository, metadataRootPath, name);
    }


    private String getMetadataRootPath(String gitRootpath) {
        String result = "";
        // The quoteReplacement call keeps a backslash separator literal inside replaceAll's
        // replacement string.
        String separator = Matcher.quoteReplacement(File.separator);
        if (!StringUtils.isBlank(gitRootpath)) {
            // Both slash kinds become the platform separator. Example on Unix: "meta\form" becomes
            // "meta/form" and then "/meta/form". A blank path gives "".
            gitRootpath = gitRootpath.replaceAll("\\\\", separator).replaceAll("/",separator);
            if (!gitRootpath.startsWith(File.separator)) {
                result = File.separator + gitRootpath;
            } else {
                result = gitRootpath;
            }
        }
        return result;
    }
}
