/*
 * Drives the new Git flow, selected by setting the system property kd.bos.devportal.enableNewGit
 * to true, through the same entry points the host's plugins use:
 * GitOperationUtil.beforeGitOperate, GitOperateHandler, GitSaveFileHandler and
 * GitOperationUtils.updateMetadata. Each test works against a bare remote built inside a per-test
 * temporary folder. setUp deploys an app with a page and a script, seeds the remote with the page
 * and app files under ROOT, saves one git setting row and caches an encoded login under the
 * session id. Each test then checks the forms, tips, errors and successes the recording view
 * collected, the deployed metadata, and the personal repository on disk through JGit.
 */
package kd.bos.devportal.business.git;

import static kd.bos.devportal.business.TestHost.APP;
import static kd.bos.devportal.business.TestHost.PAGE;
import static kd.bos.devportal.business.TestHost.SCRIPT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.devportal.business.TestHost;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.revwalk.RevCommit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Git jobs of the new handler flow, entered as the host's plugins enter them. */
class GitNewFlowTest {

    /**
     * Folder inside the repository that holds the metadata files. It is the gitrootpath of every
     * setting row and the prefix of every seeded file path.
     */
    private static final String ROOT = "metadata/demoapp";

    /**
     * A fresh folder for each test. It holds the bare remote, the shared repository root and
     * helper clones, so Git state never carries from one test to the next.
     */
    @TempDir
    Path tmp;

    /**
     * URL of the bare remote. It is stored as giturl in the setting row and compared with what the
     * forms receive.
     */
    private String remote;
    /**
     * The encoded user name, used as the session id. The cached login is keyed by the same value,
     * so removing that entry makes the login look expired.
     */
    private String session;
    /**
     * Operations are entered through this plugin, and their visible effects are read from the
     * recording view bound to it.
     */
    private AbstractFormPlugin plugin;
    private RecordingFormView view;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        TestHost.appWithPageAndScript();
        // The new flow depends on this property, so it is set before any operation runs.
        System.setProperty("kd.bos.devportal.enableNewGit", "true");
        // The remote starts with the deployed page file and the app deploy file under ROOT, but no
        // script file. Because of this, the delete and update tests find nothing in the repository
        // for the script.
        remote = TestHost.bareRemote(tmp, ROOT + "/demo_page.dym", pageFile(), ROOT + "/demoapp.app",
                MetadataDao.getAppDeployFile(APP).get(0).getFileContent());
        // One setting row for the default unit on branch master.
        setting("S1", TestHost.UNIT, "master");
        session = Encrypters.encode("alice");
        // Caches the encoded password under the session so operate passes the login check.
        // loginAsksForWhatIsMissing removes this entry to reach the expired-login path.
        new UserCacheInfo(session, Encrypters.encode("pw")).saveUserInfo(session);
        plugin = TestHost.plugin(APP);
        view = TestHost.view(plugin);
        // Empties the page-to-unit table. The table is created with if not exists, so rows
        // inserted by an earlier test would otherwise remain.
        metaTable("delete from t_meta_bizunitrelform");
    }

    /** The host's meta database table of page units, with the given statement run on it. */
    private static void metaTable(String sql) throws Exception {
        // Opens a plain JDBC connection to the URL that DB reports for the meta route.
        // Try-with-resources closes both the connection and the statement.
        try (Connection con = DriverManager.getConnection(DB.getUrl(DBRoute.meta)); Statement st = con.createStatement()) {
            // Creates the table on first use, so neither the delete in setUp nor the insert in the
            // unit test runs against a missing table.
            st.execute("create table if not exists t_meta_bizunitrelform (FFormId varchar(36), FBIZUNITID varchar(36))");
            st.execute(sql);
        }
    }

    /**
     * Saves an svnmanage row of type git for APP with the given id, unit and branch. It also
     * stores the test remote, the shared repository root under tmp, and ROOT.
     */
    private void setting(String id, String unit, String branch) {
        TestHost.save("svnmanage", "id", id, "bizappid", APP, "bizunitid", unit, "managetype", "git", "giturl", remote,
                "gitrepository", tmp.resolve("repos").toString(), "gitbranch", branch, "gitrootpath", ROOT);
    }

    private static String pageFile() {
        return MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent();
    }

    /**
     * The personal repository path the flow is expected to use: the shared repository root, then
     * two fixed segments, then the plain user name.
     */
    private Path personal() {
        return tmp.resolve("repos").resolve("13800000000").resolve("acct1").resolve("alice");
    }

    private void operate(String key, String id, String type) {
        GitOperationUtil.beforeGitOperate(key, id, type, session, plugin);
    }

    /**
     * Decodes the gitContext JSON parameter of the last shown form into a GitContext, so a test
     * can check the unit and personal path the flow computed.
     */
    private GitContext shownContext() {
        return JSON.parseObject((String) view.lastShownForm().getCustomParam("gitContext"), GitContext.class);
    }

    /**
     * Returns the latest commit on the personal repository's HEAD. next() throws when there is no
     * commit, so call this only after a pull has cloned the repository.
     */
    private RevCommit head() throws Exception {
        try (Git git = Git.open(personal().toFile())) {
            return git.log().setMaxCount(1).call().iterator().next();
        }
    }

    @Test
    void loginAsksForWhatIsMissing() {
        // With a null session, the new Git manager form opens and carries the app, the default
        // unit and the resource type.
        GitOperationUtil.beforeGitOperate("commit", PAGE, "page", null, plugin);
        FormShowParameter manager = view.lastShownForm();
        assertEquals("bos_devp_gitmanager_new", manager.getFormId());
        assertEquals(APP, manager.getCustomParam("bizappid"));
        assertEquals(TestHost.UNIT, manager.getCustomParam("bizunitid"));
        assertEquals("page", manager.getCustomParam("type"));

        // Once the cached login is removed, the next operation tips that the login has expired and
        // opens the git info form.
        new UserCacheInfo().removeUserInfo(session);
        operate("commit", PAGE, "page");
        assertEquals("登录信息已过期，请重新登录。", view.tips.get(0));
        assertEquals("bos_devp_gitinfo", view.lastShownForm().getFormId());

        // With no setting rows left, the flow tips that no Git repository is configured and shows
        // the manager form. The tip is at index 1 because the expired-login tip is still at index
        // 0.
        MemoryStore.delete("svnmanage", null);
        operate("commit", PAGE, "page");
        assertEquals("当前应用没有配置git仓库，请先配置。", view.tips.get(1));
        assertEquals("bos_devp_gitmanager_new", view.lastShownForm().getFormId());
    }

    @Test
    void pullClonesIntoThePersonalRepositoryUsingTheUnitFromTheMetaDatabase() throws Exception {
        // Page F2 is mapped to unit U2 only in the meta table, and the only setting row is for U2.
        // A context with unit U2 therefore shows the unit was looked up from that table.
        TestHost.save("bos_formmeta", "id", "F2", "number", "other_page", "bizappid", APP);
        metaTable("insert into t_meta_bizunitrelform values ('F2', 'U2')");
        MemoryStore.delete("svnmanage", null);
        setting("S2", "U2", "master");

        // No personal repository exists yet, so pull clones one. The message form then carries a
        // non-empty detail.
        operate("pull", "F2", "page");

        assertEquals("bos_devp_gitmessage", view.lastShownForm().getFormId());
        assertEquals("U2", shownContext().getBizUnitId());
        assertTrue(((String) view.lastShownForm().getCustomParam("detail")).length() > 0);
        assertTrue(Files.exists(personal().resolve(ROOT).resolve("demo_page.dym")));
    }

    @Test
    void pullBringsWhatAnotherDeveloperPushedAndStopsOnConflicts() throws Exception {
        operate("pull", PAGE, "page");
        // A second developer pushes a new file from a separate clone under tmp. The next pull must
        // bring that file into the personal repository.
        TestHost.push(tmp.resolve("bob"), remote, "bob adds", ROOT + "/new.dym", "<DeployMetadata/>");

        operate("pull", PAGE, "page");
        assertTrue(Files.exists(personal().resolve(ROOT).resolve("new.dym")));
        assertEquals("bos_devp_gitmessage", view.lastShownForm().getFormId());

        // Both sides now change the page file: one change is pushed to the remote and the other is
        // only committed locally. The next pull therefore conflicts, and the conflict form lists
        // that path.
        TestHost.push(tmp.resolve("bob"), remote, "bob edits", ROOT + "/demo_page.dym", "bob");
        TestHost.commitLocal(personal(), ROOT + "/demo_page.dym", "alice");
        operate("pull", PAGE, "page");
        assertEquals("bos_devp_gitconflict", view.lastShownForm().getFormId());
        assertTrue(((String) view.lastShownForm().getCustomParam("fileList")).contains(ROOT + "/demo_page.dym"));
    }

    @Test
    void commitOpensOnlyWhenThePageChanged() {
        operate("pull", PAGE, "page");
        // Right after a pull, the repository matches the deployed page, so commit only shows a
        // no-change tip and opens no commit form.
        operate("commit", PAGE, "page");
        assertEquals("内容没有变化,无需提交。", view.tips.get(0));

        // Deploying a new page version makes the deployed content differ from the repository file.
        // That opens the commit form, with the personal repository path in its context.
        MetadataDao.deployMetadata(TestHost.formXml("v2"), TestHost.UNIT, APP);
        operate("commit", PAGE, "page");
        assertEquals("bos_devp_gitcommit_new", view.lastShownForm().getFormId());
        assertEquals(personal().toString(), shownContext().getPersonalGitRepository());
    }

    @Test
    void repositoryFormsNeedTheLocalRepositoryAndItsBranch() throws Exception {
        // Before any pull the personal repository does not exist, so push only tips and no form is
        // shown.
        operate("push", PAGE, "page");
        assertEquals("本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", view.tips.get(0));
        assertTrue(view.shownForms.isEmpty());

        operate("pull", PAGE, "page");
        // Pairs each operation key with the form it should open once the repository exists.
        String[][] forms = {{"push", "bos_devp_gitpush_new"}, {"revert", "bos_devp_gitrestore"}, {"log", "bos_devp_gitlog"},
            {"branchcompare", "bos_dm_branchcompare"}};
        for (String[] form : forms) {
            operate(form[0], PAGE, "page");
            assertEquals(form[1], view.lastShownForm().getFormId());
        }
        // Index 1 is the push form, because index 0 is pull's message form. It carries the remote
        // URL, the personal path and the password in plain form.
        assertEquals(remote, view.shownForms.get(1).getCustomParam("giturl"));
        assertEquals(personal().toString(), view.shownForms.get(1).getCustomParam("personalgitrepository"));
        assertEquals("pw", view.shownForms.get(1).getCustomParam("password"));

        MemoryStore.delete("svnmanage", null);
        // The setting is re-saved on branch dev, which does not exist locally, so log tips that
        // the branch is missing.
        setting("S1", TestHost.UNIT, "dev");
        operate("log", PAGE, "page");
        assertEquals("分支dev在本地仓库不存在，请先点击拉取将远程仓库拉取至本地。", view.tips.get(1));

        // A local branch named develop must not be taken for dev. Push gives the same tip and no
        // error, and the form count stays at five: pull's message form plus the four opened in the
        // loop.
        try (Git git = Git.open(personal().toFile())) {
            git.branchCreate().setName("develop").call();
        }
        operate("push", PAGE, "page");
        assertEquals(view.tips.get(1), view.tips.get(2));
        assertTrue(view.errors.isEmpty());
        assertEquals(5, view.shownForms.size());
    }

    @Test
    void aBrokenLocalRepositoryStopsTheOperation() throws Exception {
        // An empty .git folder is not a usable repository. log records exactly one error and shows
        // no form.
        Files.createDirectories(personal().resolve(".git"));
        operate("log", PAGE, "page");
        assertEquals(1, view.errors.size());
        assertTrue(view.shownForms.isEmpty());
    }

    /**
     * Builds a context the way the delete path expects: the deleted id equals the resource id and
     * the operate key is delete. No repository or root path is set.
     */
    private GitContext deleteContext(String id, String type) {
        GitContext context = new GitContext();
        context.setBizAppId(APP);
        context.setId(id);
        context.setType(type);
        context.setDeleteId(id);
        context.setOperateKey("delete");
        context.setSessionId(session);
        return context;
    }

    @Test
    void deleteCommitsTheRemovalOfThePageFiles() throws Exception {
        operate("pull", PAGE, "page");
        // Calling the handler directly removes the page file and commits. The head message names
        // the file, and the app file remains in the last commit.
        new GitOperateHandler().handler(deleteContext(PAGE, "page"), plugin);
        RevCommit head = head();
        assertEquals("Delete file demo_page.dym", head.getShortMessage());
        assertNull(GitOperationUtils.getLastCommitFile(personal().toString(), ROOT, "demo_page.dym"));
        assertTrue(GitOperationUtils.getLastCommitFile(personal().toString(), ROOT, "demoapp.app") != null);

        // The script was never in the repository, so deleting it tips on the parent view and HEAD
        // stays on the same commit.
        new GitOperateHandler().handler(deleteContext(SCRIPT, "script"), plugin);
        RecordingFormView parent = (RecordingFormView) view.getParentView();
        assertEquals("Git仓库不存在该元数据，无需删除。", parent.tips.get(0));
        assertEquals(head.getName(), head().getName());
    }

    /**
     * Adds the personal repository and ROOT to a delete context, because updateMetadata reads its
     * files from that location.
     */
    private GitContext updateContext(String id, String type) {
        GitContext context = deleteContext(id, type);
        context.setPersonalGitRepository(personal().toString());
        context.setGitRootPath(ROOT);
        return context;
    }

    @Test
    void updateDeploysTheLocalRepositoryContent() throws Exception {
        operate("pull", PAGE, "page");
        Path root = personal().resolve(ROOT);
        // Editing the repository file and then updating the page deploys that content and records
        // the first success.
        TestHost.write(root.resolve("demo_page.dym"), TestHost.formXml("v2"));
        GitOperationUtils.updateMetadata(updateContext(PAGE, "page"), plugin);
        assertTrue(pageFile().contains("<content>v2</content>"));
        assertEquals("从本地仓库更新元数据成功。", view.successes.get(0));

        // For a script, the repository file's script text is stored in the txt_scriptcontext_tag
        // field of the ide_pluginscript row.
        TestHost.write(root.resolve("demo_script.ks"), TestHost.scriptXml("v2"));
        GitOperationUtils.updateMetadata(updateContext(SCRIPT, "script"), plugin);
        assertEquals("v2", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));

        // Type app deploys every file under ROOT. The app file's menu, the page and the script all
        // take the new content in one update.
        TestHost.write(root.resolve("demoapp.app"), "<DeployMetadata><bos_devportal_bizapp><id>" + APP
                + "</id><number>demoapp</number><menu>m2</menu></bos_devportal_bizapp></DeployMetadata>");
        TestHost.write(root.resolve("demo_page.dym"), TestHost.formXml("v3"));
        TestHost.write(root.resolve("demo_script.ks"), TestHost.scriptXml("v3"));
        GitOperationUtils.updateMetadata(updateContext(APP, "app"), plugin);
        assertEquals("m2", MemoryStore.byId("bos_devportal_bizapp", APP, null).getString("menu"));
        assertTrue(pageFile().contains("<content>v3</content>"));
        assertEquals("v3", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));

        // Convert rules are chosen by the JSON id array cached under ruleIds. The rule file under
        // ROOT then updates rule CR1.
        TestHost.save("botp_convertrule", "id", "CR1", "number", "demo_rule", "data", "<DeployMetadata/>");
        plugin.getPageCache().put("ruleIds", "[\"CR1\"]");
        TestHost.write(root.resolve("demo_rule.cr"), "<DeployMetadata><botp_convertrule><id>CR1</id><number>demo_rule</number>"
                + "<rule>r2</rule></botp_convertrule></DeployMetadata>");
        GitOperationUtils.updateMetadata(updateContext(APP, "botp_cr"), plugin);
        assertEquals("r2", MemoryStore.byId("botp_convertrule", "CR1", null).getString("rule"));

        // ROOT contains no "main", so split returns ROOT whole. The data model folder becomes
        // metadata/demoapppdm/demoapp, and the model found there is saved with APP as its
        // bizappid.
        Path pdm = personal().resolve(ROOT.split("main")[0] + "pdm/demoapp");
        TestHost.write(pdm.resolve("model.kpdm"), "<DeployMetadata><datamodel><id>DM1</id><number>model</number>"
                + "</datamodel></DeployMetadata>");
        GitOperationUtils.updateMetadata(updateContext(APP, "dataModel"), plugin);
        assertEquals(APP, MemoryStore.byId("datamodel", "DM1", null).getString("bizappid"));

        TestHost.write(root.resolve("demo_page.dym"), TestHost.formXml("v4"));
        // With an empty root path, the app update still finds and deploys the page. That gives six
        // successes in total: page, script, app, rule, data model and this update.
        GitContext withoutRootPath = updateContext(APP, "app");
        withoutRootPath.setGitRootPath("");
        GitOperationUtils.updateMetadata(withoutRootPath, plugin);
        assertTrue(pageFile().contains("<content>v4</content>"));
        assertEquals(6, view.successes.size());
    }

    @Test
    void updateStopsOnAFileMissingFromTheRepository() throws Exception {
        operate("pull", PAGE, "page");
        // The script file is not in the repository, so the update only tips and the stored script
        // keeps v1.
        GitOperationUtils.updateMetadata(updateContext(SCRIPT, "script"), plugin);
        assertEquals("本地仓库无该文件资源，无法更新。", view.tips.get(0));
        assertEquals("v1", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));

        // Once a zh_CN language entry is deployed for the page, the page update gives a tip with
        // different text from the script case. The deployed page stays at v1 even though the
        // repository file holds v2.
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><lang>zh_CN</lang>"
                + "<caption>演示</caption></bos_formmeta></DeployMetadata>");
        TestHost.write(personal().resolve(ROOT).resolve("demo_page.dym"), TestHost.formXml("v2"));
        GitOperationUtils.updateMetadata(updateContext(PAGE, "page"), plugin);
        assertEquals("本地仓库中没有该文件资源，无法更新。", view.tips.get(1));
        assertTrue(pageFile().contains("<content>v1</content>"));

        // A file that is not metadata makes the app update record an error naming that file, and
        // no success is recorded.
        TestHost.write(personal().resolve(ROOT).resolve("broken.dym"), "not metadata");
        GitOperationUtils.updateMetadata(updateContext(APP, "app"), plugin);
        assertTrue(view.errors.get(0).startsWith("更新表单元数据 broken.dym 失败："));
        assertTrue(view.successes.isEmpty());
    }

    @Test
    void exportWritesTheAppPagesAndScriptsUnderTheRootPath() throws Exception {
        // This property turns on export to local. The save handler then writes the app, page and
        // script deploy files under ROOT of the personal repository, without any earlier pull.
        System.setProperty("kd.bos.devportal.exportMetaToLocal", "true");
        new GitSaveFileHandler().handler(updateContext(APP, "app"), plugin);
        Path root = personal().resolve(ROOT);
        assertEquals(MetadataDao.getAppDeployFile(APP).get(0).getFileContent(), TestHost.read(root.resolve("demoapp.app")));
        assertEquals(pageFile(), TestHost.read(root.resolve("demo_page.dym")));
        assertTrue(TestHost.read(root.resolve("demo_script.ks")).contains("<context>v1</context>"));
    }
}
