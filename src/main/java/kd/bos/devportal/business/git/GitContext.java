/*
 * Holds the settings and results of one Git operation as it passes through GitHandler
 * implementations. Callers fill in the application and unit, the repository URLs, branch, root
 * path, personal repository, credentials and the item's id and type. Handlers write back
 * deleteResult and isNeedCommit. The class only stores values; it runs no logic.
 */
package kd.bos.devportal.business.git;

import java.io.Serializable;

public class GitContext implements Serializable {

    /**
     * Set explicitly so serialized contexts stay readable while the field layout stays compatible.
     */
    private static final long serialVersionUID = 6271893503104406815L;


    /**
     * 业务应用id
     */
    private String bizAppId;
    /**
     * 业务单元id
     */
    private String bizUnitId;

    /**
     * git地址
     */
    private String gitUrl;
    /**
     * git pull地址
     */
    private String gitPullUrl;
    /**
     * git push地址
     */
    private String gitPushUrl;

    /**
     * 仓库
     */
    private String gitRepository;

    /**
     * 分支
     */
    private String gitBranch;

    /**
     * git根目录
     */

    private String gitRootPath;

    /**
     * 个人仓库地址
     */
    private String personalGitRepository;

    /**
     * 用户
     */
    private String userName;

    /**
     * 密码
     */

    private String passWord;

    /**
     * 操作标识
     */

    private String operateKey;


    /**
     * 需要导出的数据id
     */
    private String id;

    /**
     * 元数据类型
     */
    private String type;


    /**
     * 会话ID
     */
    private String sessionId;

    /**
     * Defaults to false and is read and written only through its accessor pair.
     */
    private boolean pullUpdate = false;

    /**
     * Defaults to false; the class only stores it.
     */
    private boolean cloneRepository = false;

    /**
     * Defaults to false; the class only stores it.
     */
    private boolean exportToLocal = false;

    /**
     * The metadata ID to remove; GitDeleteHandler does nothing when it is blank.
     */
    private String deleteId;

    /**
     * Starts true, and GitDeleteHandler sets it to false on failure. So true means no failure was
     * recorded, including the case where nothing needed deleting.
     */
    private boolean deleteResult = true;


    /**
     * Starts true; GitCommitValidatorHandler sets it to false when the local metadata matches the
     * last commit.
     */
    private boolean isNeedCommit = true;


    public boolean isNeedCommit() {
        return isNeedCommit;
    }

    public void setNeedCommit(boolean needCommit) {
        isNeedCommit = needCommit;
    }

    public boolean isDeleteResult() {
        return deleteResult;
    }

    public void setDeleteResult(boolean deleteResult) {
        this.deleteResult = deleteResult;
    }

    public String getDeleteId() {
        return deleteId;
    }

    public void setDeleteId(String deleteId) {
        this.deleteId = deleteId;
    }

    /**
     * Read with a get-style name, unlike the is-style getters of the other flags.
     */
    public boolean getPullUpdate() {
        return pullUpdate;
    }

    public void setPullUpdate(boolean pullUpdate) {
        this.pullUpdate = pullUpdate;
    }

    public boolean isCloneRepository() {
        return cloneRepository;
    }

    public void setCloneRepository(boolean cloneRepository) {
        this.cloneRepository = cloneRepository;
    }

    public boolean isExportToLocal() {
        return exportToLocal;
    }

    public void setExportToLocal(boolean exportToLocal) {
        this.exportToLocal = exportToLocal;
    }

    public String getBizAppId() {
        return bizAppId;
    }

    public void setBizAppId(String bizAppId) {
        this.bizAppId = bizAppId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getBizUnitId() {
        return bizUnitId;
    }

    public void setBizUnitId(String bizUnitId) {
        this.bizUnitId = bizUnitId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getGitUrl() {
        return gitUrl;
    }

    public void setGitUrl(String gitUrl) {
        this.gitUrl = gitUrl;
    }

    public String getGitPullUrl() {
        return gitPullUrl;
    }

    public void setGitPullUrl(String gitPullUrl) {
        this.gitPullUrl = gitPullUrl;
    }

    public String getGitPushUrl() {
        return gitPushUrl;
    }

    public void setGitPushUrl(String gitPushUrl) {
        this.gitPushUrl = gitPushUrl;
    }

    public String getGitRepository() {
        return gitRepository;
    }

    public void setGitRepository(String gitRepository) {
        this.gitRepository = gitRepository;
    }

    public String getGitBranch() {
        return gitBranch;
    }

    public void setGitBranch(String gitBranch) {
        this.gitBranch = gitBranch;
    }

    public String getGitRootPath() {
        return gitRootPath;
    }

    /**
     * Used as the in-repository prefix for metadata files. The validator normalizes its
     * separators, while the delete handler joins it with "/" unchanged.
     */
    public void setGitRootPath(String gitRootPath) {
        this.gitRootPath = gitRootPath;
    }

    public String getPersonalGitRepository() {
        return personalGitRepository;
    }

    /**
     * The local working directory; the delete handler opens the ".git" folder beneath it.
     */
    public void setPersonalGitRepository(String personalGitRepository) {
        this.personalGitRepository = personalGitRepository;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Also used as the commit author name, and as the base of the fallback email when deleting.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassWord() {
        return passWord;
    }

    public void setPassWord(String passWord) {
        this.passWord = passWord;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }




}
