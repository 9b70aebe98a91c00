/*
 * Drives the older Git flow, which this class enters without setting the new-Git property, through
 * GitOperationUtil's entry points: beforeGitOperate, gitConfirmOperate, revert and delete. setUp
 * seeds a bare remote with the deployed page and script under ROOT and saves one setting row with
 * no unit. It also stores a JSON login, with an encoded password, as a session attribute under the
 * key getSessionKeyByApp builds from the app, the default unit and SESSION. Outcomes are read from
 * the recording view's forms, messages and confirms, from the page cache, from the deployed
 * metadata, and from the personal repository and remote through JGit.
 */
package kd.bos.devportal.business.hosting;

import static kd.bos.devportal.business.TestHost.APP;
import static kd.bos.devportal.business.TestHost.PAGE;
import static kd.bos.devportal.business.TestHost.SCRIPT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.devportal.business.TestHost;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;
import kd.bos.session.SessionDAOFactory;

import org.eclipse.jgit.api.Git;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Git jobs of the older flow (new-Git switch off), entered as the host's plugins enter them. */
class GitOldFlowTest {

    /**
     * Folder inside the repository that holds the metadata files, and the gitrootpath of the
     * setting row.
     */
    private static final String ROOT = "metadata/demoapp";
    /**
     * The only session id that holds a stored login. Any other id reaches the login form unless
     * credentials are found elsewhere.
     */
    private static final String SESSION = "git-session";

    @TempDir
    Path tmp;

    private String remote;
    private AbstractFormPlugin plugin;
    private RecordingFormView view;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        TestHost.appWithPageAndScript();
        // Unlike the new flow's remote, this one holds the page and the script but no app file.
        remote = TestHost.bareRemote(tmp, ROOT + "/demo_page.dym", pageFile(), ROOT + "/demo_script.ks", scriptFile());
        setting("master");
        plugin = TestHost.plugin(APP);
        view = TestHost.view(plugin);
        JSONObject login = new JSONObject();
        login.put("username", "alice");
        login.put("password", Encrypters.encode("pw"));
        // The login is a JSON object with username and encoded password, stored under the app,
        // unit and session key that the flow looks up.
        SessionDAOFactory.getSessionDAO(SESSION).setAttribute(
                GitOperationUtil.getSessionKeyByApp(APP, TestHost.UNIT, SESSION), login.toJSONString());
    }

    private void setting(String branch) {
        // The setting row has no bizunitid, and each test chooses the branch.
        TestHost.save("svnmanage", "id", "S1", "bizappid", APP, "managetype", "git", "giturl", remote,
                "gitrepository", tmp.resolve("repos").toString(), "gitbranch", branch, "gitrootpath", ROOT);
    }

    private static String pageFile() {
        return MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent();
    }

    private static String scriptFile() {
        return MetadataDao.getScriptDeployFile(new String[]{SCRIPT}).get(0).getFileContent();
    }

    /**
     * Personal repository path the flow is expected to use: the shared repository root, then two
     * fixed segments, then the plain user name.
     */
    private Path personal() {
        return tmp.resolve("repos").resolve("13800000000").resolve("acct1").resolve("alice");
    }

    private String personalPath() {
        return personal().toString();
    }

    private void operate(String key, String id, String type) {
        GitOperationUtil.beforeGitOperate(key, id, type, SESSION, plugin);
    }

    @Test
    void confirmNamesTheResourceAndTheOperation() {
        // Stores id, type, key and session as JSON under gitinfo in the page cache. It then asks a
        // push confirmation whose callback id is at index 2 of the recorded confirm.
        GitOperationUtil.gitConfirmOperate(PAGE, "page", "push", SESSION, plugin);
        JSONObject info = JSONObject.parseObject(plugin.getPageCache().get("gitinfo"));
        assertEquals(PAGE, info.getString("gitoperateid"));
        assertEquals("page", info.getString("gitoperatetype"));
        assertEquals("push", info.getString("gitoperatekey"));
        assertEquals(SESSION, info.getString("gitoperatesessionid"));
        assertEquals("确定要将本地仓库里的页面推送到远程仓吗?", view.confirms.get(0)[0]);
        assertEquals("gitOperateCallBack", view.confirms.get(0)[2]);
    }

    @Test
    void settingsAndLoginAreCheckedFirst() {
        // An empty session and a session with no stored login both open the login form, so two
        // forms are recorded.
        GitOperationUtil.beforeGitOperate("commit", PAGE, "page", "", plugin);
        assertEquals("bos_devp_gitlogin", view.lastShownForm().getFormId());
        GitOperationUtil.beforeGitOperate("commit", PAGE, "page", "other-session", plugin);
        assertEquals(2, view.shownForms.size());
        assertEquals("bos_devp_gitlogin", view.lastShownForm().getFormId());

        // Each pair blanks one setting field with a space and gives the message expected for it.
        // setting runs first on each pass so the other fields are restored, and no form is shown.
        String[][] gaps = {{"giturl", "当前应用git地址为空，请先到应用卡片上配置。"},
            {"gitrepository", "当前应用仓库地址为空，请先到应用卡片上配置。"}, {"gitbranch", "Git远程分支未配置。"}};
        for (String[] gap : gaps) {
            setting("master");
            TestHost.save("svnmanage", "id", "S1", gap[0], " ");
            operate("commit", PAGE, "page");
            assertEquals(gap[1], view.messages.get(view.messages.size() - 1));
        }
        // With no setting row, message index 3 names the app's number. The form count is still the
        // two login forms.
        MemoryStore.delete("svnmanage", null);
        operate("commit", PAGE, "page");
        assertEquals("当前应用[demoapp]没有配git地址，请先到应用卡片上配置。", view.messages.get(3));
        assertEquals(2, view.shownForms.size());
    }

    @Test
    void commitClonesThePersonalRepositoryAndOpensTheCommitForm() throws Exception {
        // Credentials can also come from these keys in the current session. Commit then clones the
        // personal repository and opens the commit form with the full setting, the password still
        // encoded, and the resource.
        SessionManager.getCurrent().put("gsidgitusername", "alice");
        SessionManager.getCurrent().put("gsidgitpassword", Encrypters.encode("pw"));
        GitOperationUtil.beforeGitOperate("commit", PAGE, "page", "session-without-login", plugin);
        FormShowParameter commit = view.lastShownForm();
        assertEquals("bos_devp_gitcommit", commit.getFormId());
        assertEquals(remote, commit.getCustomParam("giturl"));
        assertEquals(tmp.resolve("repos").toString(), commit.getCustomParam("gitrepository"));
        assertEquals("master", commit.getCustomParam("gitbranch"));
        assertEquals(ROOT, commit.getCustomParam("gitrootpath"));
        assertEquals(personalPath(), commit.getCustomParam("personalgitrepository"));
        assertEquals("alice", commit.getCustomParam("username"));
        assertEquals(Encrypters.encode("pw"), commit.getCustomParam("password"));
        assertEquals(PAGE, commit.getCustomParam("gitoperateid"));
        assertEquals("page", commit.getCustomParam("gitoperatetype"));
        assertTrue(Files.exists(personal().resolve(ROOT).resolve("demo_page.dym")));
    }

    @Test
    void commitChecksTheSettingsBranchOutFromTheRemote() throws Exception {
        // Opens the seed clone left under tmp by setUp's bareRemote and publishes a dev branch
        // from it.
        try (Git git = Git.open(tmp.resolve("seed").toFile())) {
            git.branchCreate().setName("dev").call();
            git.push().add("dev").call();
        }
        operate("commit", PAGE, "page");
        // A local develop branch must not be taken for dev. After the setting switches to dev,
        // commit checks out dev and records no error.
        try (Git git = Git.open(personal().toFile())) {
            git.branchCreate().setName("develop").call();
        }
        setting("dev");
        operate("commit", PAGE, "page");
        try (Git git = Git.open(personal().toFile())) {
            assertEquals("dev", git.getRepository().getBranch());
        }
        assertTrue(view.errors.isEmpty());
        assertEquals("dev", view.lastShownForm().getCustomParam("gitbranch"));
    }

    @Test
    void commitAsksToResolveConflictsFirst() throws Exception {
        // Diverging commits followed by a plain JGit pull leave the working tree in conflict.
        // Commit then asks for confirmation and caches the conflicting paths under arr.
        operate("commit", PAGE, "page");
        TestHost.push(tmp.resolve("bob"), remote, "bob edits", ROOT + "/demo_page.dym", "bob");
        TestHost.commitLocal(personal(), ROOT + "/demo_page.dym", "alice");
        try (Git git = Git.open(personal().toFile())) {
            git.pull().call();
        }
        operate("commit", PAGE, "page");
        assertEquals("当前仓库存在冲突，是否前往解决冲突？", view.confirms.get(0)[0]);
        assertTrue(plugin.getPageCache().get("arr").contains(ROOT + "/demo_page.dym"));
    }

    @Test
    void pushListsTheFilesOfTheCommitsAhead() throws Exception {
        // Here the credentials come from the page cache in plain text, while the push form
        // receives the password encoded.
        plugin.getPageCache().put("username", "alice");
        plugin.getPageCache().put("password", "pw");
        operate("push", PAGE, "page");
        // With nothing committed ahead of the remote, push fails with a no-change message.
        assertEquals("推送失败：内容没有变化，无需推送。", view.messages.get(0));

        TestHost.write(personal().resolve(ROOT).resolve("demo_page.dym"), "changed");
        TestHost.write(personal().resolve(ROOT).resolve("added.dym"), "added");
        // One modified and one added file are committed, so the push form's filearr lists objects
        // with type MODIFY and ADD and each file's full path.
        assertEquals("success", GITCodeHostingServiceImpl.commit(personalPath(), "alice commits",
                java.util.Arrays.asList("demo_page.dym", "added.dym"), "alice"));
        operate("push", PAGE, "page");
        FormShowParameter push = view.lastShownForm();
        assertEquals("bos_devp_gitpush", push.getFormId());
        assertEquals(Encrypters.encode("pw"), push.getCustomParam("password"));
        JSONArray files = JSONArray.parseArray((String) push.getCustomParam("filearr"));
        assertTrue(files.contains(JSONObject.parseObject("{\"type\":\"MODIFY\",\"filepath\":\"" + ROOT + "/demo_page.dym\"}")));
        assertTrue(files.contains(JSONObject.parseObject("{\"type\":\"ADD\",\"filepath\":\"" + ROOT + "/added.dym\"}")));
    }

    @Test
    void revertRestoresCommittedContentAndDeploysIt() throws Exception {
        operate("commit", PAGE, "page");
        Path root = personal().resolve(ROOT);
        TestHost.write(root.resolve("demo_page.dym"), TestHost.formXml("edited"));
        TestHost.write(root.resolve("demo_script.ks"), TestHost.scriptXml("edited"));
        MetadataDao.deployMetadata(TestHost.formXml("v9"), TestHost.UNIT, APP);

        // revert restores the page file from the last commit and deploys it. Both the file and the
        // deployed page return to v1 despite the v9 deploy.
        GitOperationUtil.revert(tmp.resolve("repos").toString(), "master", ROOT, personalPath(), "alice", "pw", PAGE,
                "page", plugin, "gitrepository");
        assertEquals(TestHost.formXml("v1"), TestHost.read(root.resolve("demo_page.dym")));
        assertEquals(TestHost.formXml("v1"), pageFile());
        assertEquals("从本地仓库更新成功。", view.messages.get(0));

        GitOperationUtil.revert(tmp.resolve("repos").toString(), "master", ROOT, personalPath(), "alice", "pw", SCRIPT,
                "script", plugin, "gitrepository");
        assertTrue(TestHost.read(root.resolve("demo_script.ks")).contains("<context>v1</context>"));
        assertEquals("v1", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));

        // A convert rule pushed to the remote is pulled into the personal clone. Revert with type
        // botp_cr, plus ruleIds in the page cache, restores the edited file and rule r1.
        TestHost.save("botp_convertrule", "id", "CR1", "number", "demo_rule", "data", "<DeployMetadata/>");
        String rule = "<DeployMetadata><botp_convertrule><id>CR1</id><number>demo_rule</number><rule>r1</rule>"
                + "</botp_convertrule></DeployMetadata>";
        TestHost.push(tmp.resolve("bob"), remote, "rule", ROOT + "/demo_rule.cr", rule);
        try (Git git = Git.open(personal().toFile())) {
            git.pull().call();
        }
        TestHost.write(root.resolve("demo_rule.cr"), "edited");
        plugin.getPageCache().put("ruleIds", "[\"CR1\"]");
        GitOperationUtil.revert(tmp.resolve("repos").toString(), "master", ROOT, personalPath(), "alice", "pw", APP,
                "botp_cr", plugin, "gitrepository");
        assertEquals(rule, TestHost.read(root.resolve("demo_rule.cr")));
        assertEquals("r1", MemoryStore.byId("botp_convertrule", "CR1", null).getString("rule"));

        TestHost.write(root.resolve("demo_page.dym"), TestHost.formXml("edited"));
        MetadataDao.deployMetadata(TestHost.formXml("v9"), TestHost.UNIT, APP);
        // Type app reverts and deploys every file under ROOT. That makes four success messages in
        // total: page, script, rule and app.
        GitOperationUtil.revert(tmp.resolve("repos").toString(), "master", ROOT, personalPath(), "alice", "pw", APP,
                "app", plugin, "gitrepository");
        assertEquals(TestHost.formXml("v1"), pageFile());
        assertEquals(4, view.messages.stream().filter("从本地仓库更新成功。"::equals).count());
    }

    @Test
    void revertWithoutRootPathOrWithFilesThatCannotBeDeployed() throws Exception {
        operate("commit", PAGE, "page");
        String repos = tmp.resolve("repos").toString();
        MetadataDao.deployMetadata(TestHost.formXml("v9"), TestHost.UNIT, APP);
        // With an empty root path, the app revert still finds and deploys the page.
        GitOperationUtil.revert(repos, "master", "", personalPath(), "alice", "pw", APP, "app", plugin, "gitrepository");
        assertEquals(TestHost.formXml("v1"), pageFile());

        TestHost.write(personal().resolve(ROOT).resolve("broken.dym"), "not metadata");
        // A file that cannot be deployed makes the app revert throw KDBizException, whereas the
        // new flow records an error instead.
        assertThrows(KDBizException.class, () -> GitOperationUtil.revert(repos, "master", ROOT, personalPath(), "alice",
                "pw", APP, "app", plugin, "gitrepository"));

        // With a zh_CN language entry present, the page revert only reports the missing-resource
        // message and leaves v9 deployed.
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><lang>zh_CN</lang>"
                + "<caption>演示</caption></bos_formmeta></DeployMetadata>");
        MetadataDao.deployMetadata(TestHost.formXml("v9"), TestHost.UNIT, APP);
        GitOperationUtil.revert(repos, "master", ROOT, personalPath(), "alice", "pw", PAGE, "page", plugin, "gitrepository");
        assertTrue(view.messages.contains("本地仓库中没有该文件资源，无法更新。"));
        assertEquals(TestHost.formXml("v9"), pageFile());
    }

    @Test
    void pullDeploysWhatWasPushedAndOpensResolveOnConflicts() throws Exception {
        operate("commit", PAGE, "page");
        TestHost.push(tmp.resolve("bob"), remote, "bob edits", ROOT + "/demo_page.dym", TestHost.formXml("bob"));
        // Pull deploys the pushed page and reports success. It also leaves a copy in a sibling
        // folder named by the user name followed by temp.
        operate("pull", PAGE, "page");
        assertEquals(TestHost.formXml("bob"), pageFile());
        assertEquals("拉取成功，资源已更新。", view.messages.get(0));
        assertTrue(Files.exists(tmp.resolve("repos/13800000000/acct1/alicetemp").resolve(ROOT).resolve("demo_page.dym")));

        TestHost.push(tmp.resolve("bob"), remote, "bob edits again", ROOT + "/demo_page.dym", TestHost.formXml("bob2"));
        TestHost.commitLocal(personal(), ROOT + "/demo_page.dym", TestHost.formXml("alice"));
        // Diverging changes make pull open the resolve form, whose filearr lists the conflicting
        // path.
        operate("pull", PAGE, "page");
        assertEquals("bos_devp_gitresolve", view.lastShownForm().getFormId());
        assertTrue(((String) view.lastShownForm().getCustomParam("filearr")).contains(ROOT + "/demo_page.dym"));
    }

    @Test
    void deleteRemovesThePageFilesFromTheRemote() throws Exception {
        operate("commit", PAGE, "page");
        // The page's file is removed from the remote. A fresh clone shows the file gone while the
        // script remains.
        GitOperationUtil.delete("delete", PAGE, "page", plugin, SESSION);
        Path check = tmp.resolve("check");
        Git.cloneRepository().setURI(remote).setDirectory(check.toFile()).call().close();
        assertFalse(Files.exists(check.resolve(ROOT).resolve("demo_page.dym")));
        assertTrue(Files.exists(check.resolve(ROOT).resolve("demo_script.ks")));
    }
}
