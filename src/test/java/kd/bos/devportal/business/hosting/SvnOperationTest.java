/*
 * Runs the SVN operations of the development portal against a real SVN repository that each test
 * builds from scratch. setUp creates a file-based repository and imports a page, a script and an
 * app file under /metadata. It then saves an svnmanage record that points at the repository and
 * puts a login for alice into the session store. Each test calls the operation utilities through
 * the plugin. It reads the outcome from the recording view's messages, confirms, shown forms and
 * actions, or from the repository itself through lockOwner and onSvn. Several tests delete the
 * svnmanage records partway through, so the assertions that follow check the empty-path branches.
 */
package kd.bos.devportal.business.hosting;

import static kd.bos.devportal.business.TestHost.APP;
import static kd.bos.devportal.business.TestHost.PAGE;
import static kd.bos.devportal.business.TestHost.SCRIPT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import kd.bos.devportal.business.TestHost;
import kd.bos.devportal.business.util.BizPageOperationUtil;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;
import kd.bos.session.SessionDAOFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;

/** The SVN jobs on a local SVN repository reached by a file:// URL. */
class SvnOperationTest {

    /**
     * Session id that login stores the credentials under and that operate passes to each
     * operation, so the stored login is found.
     */
    private static final String SESSION = "svn-session";

    /**
     * JUnit gives each test a fresh directory holding the repository, the import source and the
     * working-copy path, so no SVN state carries over between tests.
     */
    @TempDir
    Path tmp;

    private String svnPath;
    private AbstractFormPlugin plugin;
    private RecordingFormView view;

    /**
     * Order matters: TestHost.reset clears stored records before the app, page and script are
     * saved, and SVNUtil.setupLibrary runs before any repository is created or any SVN URL is
     * parsed.
     */
    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        TestHost.appWithPageAndScript();
        SVNUtil.setupLibrary();
        // createLocalRepository takes the directory, enableRevisionProperties true and force
        // false, and returns the new repository's SVNURL, whose string form becomes svnPath.
        svnPath = SVNRepositoryFactory.createLocalRepository(tmp.resolve("svnrepo").toFile(), true, false).toString();
        Path files = tmp.resolve("import");
        // The page and script files carry the content marker svn, so the revert and update tests
        // can tell repository content apart from the local records.
        TestHost.write(files.resolve("demo_page.dym"), TestHost.formXml("svn"));
        TestHost.write(files.resolve("demo_script.ks"), TestHost.scriptXml("svn"));
        // The app file uses the same APP id with menu set to svn, which the app revert test reads
        // back from bos_devportal_bizapp.
        TestHost.write(files.resolve("demoapp.app"), "<DeployMetadata><bos_devportal_bizapp><id>" + APP
                + "</id><number>demoapp</number><menu>svn</menu></bos_devportal_bizapp></DeployMetadata>");
        // Imports the three files in one commit under /metadata with depth INFINITY, giving the
        // HEAD files that the lock, delete, diff and revert paths look up by name.
        SVNClientManager.newInstance().getCommitClient().doImport(files.toFile(), SVNURL.parseURIEncoded(svnPath + "/metadata"),
                "import", null, false, false, SVNDepth.INFINITY);
        // Record S1 binds APP to this repository with manage type svn. localpath names the working
        // directory that the svnclean test expects to be removed.
        TestHost.save("svnmanage", "id", "S1", "bizappid", APP, "managetype", "svn", "svnpath", svnPath,
                "localpath", tmp.resolve("work").toString());
        plugin = TestHost.plugin(APP);
        view = TestHost.view(plugin);
        // Logging alice in here lets operate reach the operation itself instead of stopping at the
        // login form.
        login("alice");
    }

    /**
     * Stores the username and the Encrypters-encoded password as JSON under the key AppUtils
     * builds from svnPath and SESSION; an operation called with any other session id finds no such
     * entry.
     */
    private void login(String user) {
        JSONObject login = new JSONObject();
        login.put("username", user);
        login.put("password", Encrypters.encode("pw"));
        SessionDAOFactory.getSessionDAO(SESSION).setAttribute(AppUtils.getSessionKey(svnPath, SESSION), login.toJSONString());
    }

    /**
     * Passes false as the fifth argument; the one call with true is made directly in
     * locksOfOthersAndMissingFilesStopTheOperation.
     */
    private void operate(String key, String id, String type) {
        SvnOperationUtil.beforeSvnOperate(key, id, type, SESSION, false, plugin);
    }

    /**
     * Returns the newest message; it throws if no message was recorded, since the index is size
     * minus one.
     */
    private String lastMessage() {
        return view.messages.get(view.messages.size() - 1);
    }

    /**
     * Reads the lock through an alice session, which still reports whoever owns the lock; returns
     * null when the file has no lock.
     */
    private String lockOwner(String file) throws Exception {
        SVNClientManager manager = SVNCommonUtil.authSvn(svnPath, "alice", "pw");
        SVNInfo info = SVNCommonUtil.doInfo(manager, SVNURL.parseURIEncoded(svnPath + "/metadata/" + file));
        return info.getLock() == null ? null : info.getLock().getOwner();
    }

    /**
     * True while the file still exists at HEAD under /metadata.
     */
    private boolean onSvn(String file) throws Exception {
        return SVNCommonUtil.isURLExist(SVNURL.parseURIEncoded(svnPath + "/metadata/" + file), "alice", "pw");
    }

    /**
     * Two confirms in a row: the page cache holds only the last operation's id, key and session,
     * while the view keeps both confirm texts in order. Element 2 of a recorded confirm is its
     * callback id.
     */
    @Test
    void confirmTextFollowsTheOperation() {
        SvnOperationUtil.svnConfirmOperate(PAGE, "page", "svnlock", SESSION, plugin);
        SvnOperationUtil.svnConfirmOperate(SCRIPT, "script", "svndelete", SESSION, plugin);
        JSONObject info = JSONObject.parseObject(plugin.getPageCache().get("svninfo"));
        assertEquals(SCRIPT, info.getString("svnoperateid"));
        assertEquals("svndelete", info.getString("svnoperatekey"));
        assertEquals(SESSION, info.getString("svnoperatesessionid"));
        assertEquals("是否确认锁定这个页面?", view.confirms.get(0)[0]);
        assertEquals("确定要删除svn上的脚本文件吗?", view.confirms.get(1)[0]);
        assertEquals("svnOperateCallBack", view.confirms.get(1)[2]);
    }

    /**
     * Both undefined and an unknown session lead to the login form, and undefined is also cached
     * as old_svnmsg. After all svnmanage records are deleted, the empty-path message appears even
     * though alice is logged in.
     */
    @Test
    void beforeOperateNeedsAPathAndALogin() {
        SvnOperationUtil.beforeSvnOperate("svnlock", PAGE, "page", "undefined", false, plugin);
        assertEquals("bos_devp_svnlogin", view.lastShownForm().getFormId());
        assertEquals("undefined", plugin.getPageCache().get("old_svnmsg"));
        SvnOperationUtil.beforeSvnOperate("svnlock", PAGE, "page", "other", false, plugin);
        assertEquals(2, view.shownForms.size());
        // The second login form receives the pending operation key as a custom parameter.
        assertEquals("svnlock", view.lastShownForm().getCustomParam("svnoperatekey"));

        MemoryStore.delete("svnmanage", null);
        operate("svnlock", PAGE, "page");
        assertEquals("svn路径为空，请先到开发平台配置svn路径。", lastMessage());
    }

    /**
     * bob's lock on the page file stops delete, lock and unlock alike, and each message names its
     * own verb.
     */
    @Test
    void locksOfOthersAndMissingFilesStopTheOperation() throws Exception {
        SVNCommonUtil.lockSvn(SVNCommonUtil.authSvn(svnPath, "bob", "pw"),
                new SVNURL[]{SVNURL.parseURIEncoded(svnPath + "/metadata/demo_page.dym")}, false, "bob locks");
        for (String key : new String[]{"svndelete", "svnlock", "svnunlock"}) {
            operate(key, PAGE, "page");
        }
        assertEquals("资源已被bob锁定，无法删除，请优先解锁。", view.messages.get(0));
        assertEquals("资源已被bob锁定，无法锁定，请优先解锁。", view.messages.get(1));
        assertEquals("资源已被bob锁定，无法解锁，请优先解锁。", view.messages.get(2));

        // Once bob's lock is released, unlock reports that there is nothing to unlock.
        SVNCommonUtil.doUnLock(SVNCommonUtil.authSvn(svnPath, "bob", "pw"),
                new SVNURL[]{SVNURL.parseURIEncoded(svnPath + "/metadata/demo_page.dym")}, true);
        operate("svnunlock", PAGE, "page");
        assertEquals("资源没有锁定，无需解锁。", lastMessage());

        // With true as the fifth argument, the lock is taken as alice and the first recorded
        // action is SAVE_JSESSION_ID. A second lock then reports the resource as already locked.
        SvnOperationUtil.beforeSvnOperate("svnlock", PAGE, "page", SESSION, true, plugin);
        assertEquals("alice", lockOwner("demo_page.dym"));
        assertEquals("SAVE_JSESSION_ID", view.actions.get(0)[0]);
        operate("svnlock", PAGE, "page");
        assertEquals("资源已经锁定，无需再次锁定。", lastMessage());

        // Script K2 has a number with no file under /metadata, so deleting it takes the
        // no-resource-on-SVN branch.
        TestHost.save("ide_pluginscript", "id", "K2", "txt_scriptnumber", "absent", "bizappid", APP);
        operate("svndelete", "K2", "script");
        assertEquals("SVN上没有资源，无法删除。", lastMessage());
    }

    /**
     * The script's password is passed encoded while the page and app calls pass it plain, and each
     * revert succeeds. The script's content tag becomes the svn marker taken from the imported
     * file.
     */
    @Test
    void revertTakesTheSvnHead() {
        SvnOperationUtil.svnRevert(SCRIPT, "script", "alice", Encrypters.encode("pw"), plugin);
        assertEquals("svn", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));
        assertEquals("已成功将脚本恢复到svn最新版本。", view.messages.get(0));

        // Page revert deploys the imported form XML, sets runtimerebuilt to 1, reports through
        // successes rather than messages, and records the output line in action index 1.
        SvnOperationUtil.svnRevert(PAGE, "page", "alice", "pw", plugin);
        assertEquals(TestHost.formXml("svn"), MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent());
        assertEquals(1, MemoryStore.byId("bos_formmeta", PAGE, null).get("runtimerebuilt"));
        assertEquals("已成功将页面恢复到svn最新版本。", view.successes.get(0));
        assertEquals("成功将页面“Demo”恢复到SVN最新版本。", ((JSONObject) view.actions.get(1)[1]).getString("output"));

        // App revert copies the menu value svn from demoapp.app into the bizapp record.
        SvnOperationUtil.svnRevert(APP, "app", "alice", "pw", plugin);
        assertEquals("svn", MemoryStore.byId("bos_devportal_bizapp", APP, null).getString("menu"));
        assertEquals("已成功将应用信息（菜单、功能分组）恢复到svn最新版本。", view.successes.get(1));
    }

    /**
     * Deleting the page and the script removes only those two files; demoapp.app stays at HEAD.
     */
    @Test
    void deleteRemovesThePageAndScriptFilesFromHead() throws Exception {
        operate("svndelete", PAGE, "page");
        assertFalse(onSvn("demo_page.dym"));
        assertEquals("已成功删除svn上的页面文件。", view.messages.get(0));
        assertEquals("成功删除SVN上的页面文件。", ((JSONObject) view.actions.get(0)[1]).getString("output"));

        operate("svndelete", SCRIPT, "script");
        assertFalse(onSvn("demo_script.ks"));
        assertTrue(onSvn("demoapp.app"));
        assertEquals("已成功删除svn上的脚本文件。", view.messages.get(1));

        // Calling ScriptOperationUtil.deleteScript with the SVN settings after the file is gone
        // returns an error field instead of deleting anything.
        JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(APP, SCRIPT);
        svnMsg.put("username", "alice");
        svnMsg.put("password", Encrypters.encode("pw"));
        JSONArray ids = new JSONArray();
        ids.add(SCRIPT);
        assertEquals("svn脚本不存在，请勿勾选。", ScriptOperationUtil.deleteScript(svnMsg, ids).getString("error"));

        // Without any svnmanage record, svnDelete stops with the empty-path message.
        MemoryStore.delete("svnmanage", null);
        SvnOperationUtil.svnDelete(SCRIPT, "script", "alice", "pw", plugin);
        assertEquals("删除失败：svn路径为空。", lastMessage());
    }

    /**
     * Both files are locked as alice, the repository shows alice as their owner, and after
     * unlocking neither file has a lock.
     */
    @Test
    void lockAndUnlockThePageAndTheScript() throws Exception {
        operate("svnlock", PAGE, "page");
        operate("svnlock", SCRIPT, "script");
        assertEquals("alice", lockOwner("demo_page.dym"));
        assertEquals("alice", lockOwner("demo_script.ks"));
        assertEquals("已成功锁定该页面。", view.messages.get(0));
        assertEquals("成功锁定脚本“demo_script.ks”。", ((JSONObject) view.actions.get(1)[1]).getString("output"));

        operate("svnunlock", PAGE, "page");
        operate("svnunlock", SCRIPT, "script");
        assertNull(lockOwner("demo_page.dym"));
        assertNull(lockOwner("demo_script.ks"));
        assertEquals("已成功解锁该脚本。", lastMessage());
    }

    /**
     * Diff opens a 1200 by 760 form comparing the local version with head. The page log and the
     * script log open different forms, and the script log carries the path and the session id.
     */
    @Test
    void diffLogAndWorkspaceOperations() throws Exception {
        operate("svndiff", PAGE, "page");
        FormShowParameter diff = view.lastShownForm();
        assertEquals("bos_devp_svndiff", diff.getFormId());
        assertEquals("svn差异比较(demo_page)", diff.getCaption());
        assertEquals("1200", diff.getOpenStyle().getInlineStyleCss().getWidth());
        assertEquals("760", diff.getOpenStyle().getInlineStyleCss().getHeight());
        assertEquals("locale", diff.getCustomParam("oldversion"));
        assertEquals("head", diff.getCustomParam("newversion"));

        operate("svnlog", PAGE, "page");
        assertEquals("bos_devp_pagesvnlog", view.lastShownForm().getFormId());
        operate("svnlog", SCRIPT, "script");
        assertEquals("bos_devp_svnlog", view.lastShownForm().getFormId());
        assertEquals(svnPath, view.lastShownForm().getCustomParam("svnpath"));
        assertEquals(SESSION, view.lastShownForm().getCustomParam("sessionid"));

        // checkin and svnmove only show placeholder messages, in that order.
        operate("checkin", PAGE, "page");
        operate("svnmove", PAGE, "page");
        assertEquals("正在努力开发中，敬请期待。", view.messages.get(0));
        assertEquals("开发中。。。", view.messages.get(1));

        // Puts a file into the work directory so svnclean has to remove a non-empty directory.
        TestHost.write(tmp.resolve("work/x.txt"), "x");
        operate("svnclean", PAGE, "page");
        assertFalse(Files.exists(tmp.resolve("work")));
        assertEquals("已成功清理svn工作区间。", lastMessage());
    }

    /**
     * With svnmsg in the argument, the choose form opens and svnmsg is cached. Without it, the
     * login form opens, the previous value moves to old_svnmsg and a 36-character value replaces
     * it.
     */
    @Test
    void checkInOpensChooseOrLogin() {
        BizPageOperationUtil.checkInPage(JSONObject.parseObject("{\"nodeid\":\"" + PAGE + "\",\"svnmsg\":\"s1\"}"), plugin);
        assertEquals("bos_devp_svnchoose", view.lastShownForm().getFormId());
        assertEquals("s1", plugin.getPageCache().get("svnmsg"));

        BizPageOperationUtil.checkInPage(JSONObject.parseObject("{\"nodeid\":\"" + PAGE + "\"}"), plugin);
        assertEquals("bos_devp_svnlogin", view.lastShownForm().getFormId());
        assertEquals("s1", plugin.getPageCache().get("old_svnmsg"));
        assertEquals(36, plugin.getPageCache().get("svnmsg").length());

        // F3 has only a number and no deploy files, and check-in fails with an error that begins
        // with the check-in failure text.
        TestHost.save("bos_formmeta", "id", "F3", "number", "empty_page");
        BizPageOperationUtil.checkInPage(JSONObject.parseObject("{\"nodeid\":\"F3\",\"svnmsg\":\"s1\"}"), plugin);
        assertTrue(view.errors.get(0).startsWith("签入失败。失败原因："));

        // Without svnmanage, a second error is recorded and the form count stays at 2.
        MemoryStore.delete("svnmanage", null);
        BizPageOperationUtil.checkInPage(JSONObject.parseObject("{\"nodeid\":\"" + PAGE + "\",\"svnmsg\":\"s1\"}"), plugin);
        assertEquals(2, view.errors.size());
        assertEquals(2, view.shownForms.size());
    }

    /**
     * Clears isv on the app first. updatePage then only asks for confirmation and caches formid,
     * and updateSVNCallBack performs the update.
     */
    @Test
    void updatePageDeploysTheSvnContent() throws Exception {
        TestHost.save("bos_devportal_bizapp", "id", APP, "isv", "");
        BizPageOperationUtil.updatePage(JSONObject.parseObject("{\"nodeid\":\"" + PAGE + "\"}"), plugin);
        assertEquals("updateSVNCallBack", view.confirms.get(0)[2]);
        assertEquals(PAGE, plugin.getPageCache().get("formid"));

        // Snapshot of the user home listing; the comparison after the callback checks that the
        // update leaves no new entries there.
        List<String> home = Arrays.asList(new File(AppUtils.USER_HOME).list());
        BizPageOperationUtil.updateSVNCallBack(PAGE, plugin);
        assertEquals(TestHost.formXml("svn"), MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent());
        assertEquals("更新SVN元数据成功。", lastMessage());
        assertEquals(new HashSet<>(home), new HashSet<>(Arrays.asList(new File(AppUtils.USER_HOME).list())));

        // After the page is renamed locally, the callback looks for renamed.dym, and the message
        // names that file.
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><number>renamed</number>"
                + "</bos_formmeta></DeployMetadata>");
        BizPageOperationUtil.updateSVNCallBack(PAGE, plugin);
        assertTrue(lastMessage().contains("renamed.dym"));

        MemoryStore.delete("svnmanage", null);
        BizPageOperationUtil.updateSVNCallBack(PAGE, plugin);
        assertEquals("请先配置SVN路径。", lastMessage());
    }

    /**
     * The answers are null for an unlocked page and the owner for bob's lock on the script. They
     * are nofile when the script's file is missing, and error_username when S1 is re-saved with a
     * path under tmp that holds no repository.
     */
    @Test
    void lockUserAnswers() throws Exception {
        assertNull(SvnOperationUtil.getSVNLockUser(PAGE, "page", "alice", "pw"));
        SVNCommonUtil.lockSvn(SVNCommonUtil.authSvn(svnPath, "bob", "pw"),
                new SVNURL[]{SVNURL.parseURIEncoded(svnPath + "/metadata/demo_script.ks")}, false, "bob locks");
        assertEquals("bob", SvnOperationUtil.getSVNLockUser(SCRIPT, "script", "alice", Encrypters.encode("pw")));
        TestHost.save("ide_pluginscript", "id", "K2", "txt_scriptnumber", "absent", "bizappid", APP);
        assertEquals("nofile", SvnOperationUtil.getSVNLockUser("K2", "script", "alice", "pw"));
        TestHost.save("svnmanage", "id", "S1", "svnpath", tmp.resolve("none").toUri().toString());
        assertEquals("error_username", SvnOperationUtil.getSVNLockUser(PAGE, "page", "alice", "pw"));
    }

    /**
     * Operation names exist for revert and log but not for diff. A unit-level record S2 takes
     * precedence for the page and the script in UNIT, while the lookup without a node still
     * returns S1's path.
     */
    @Test
    void operationNamesAndTheSettingOfTheUnit() {
        assertEquals("更新", SvnOperationUtil.getOperateMsgByKey("svnrevert"));
        assertEquals("查看日志", SvnOperationUtil.getOperateMsgByKey("svnlog"));
        assertNull(SvnOperationUtil.getOperateMsgByKey("svndiff"));

        TestHost.save("svnmanage", "id", "S2", "bizappid", APP, "bizunitid", TestHost.UNIT, "managetype", "svn",
                "svnpath", "file:///unit");
        assertEquals("file:///unit", AppUtils.getSVNPathByAppId(APP, PAGE));
        assertEquals("file:///unit", AppUtils.getSVNPathByAppId(APP, SCRIPT));
        assertEquals(svnPath, AppUtils.getSVNPathByAppId(APP));
        // An unknown app gives null from the path lookup and an ERROR key from getSVNMsgByAppId.
        assertNull(AppUtils.getSVNPathByAppId("APP2", PAGE));
        assertEquals("file:///unit", SVNUtil.getSVNMsgByAppId(APP, PAGE).getString("svnpath"));
        assertTrue(SVNUtil.getSVNMsgByAppId("APP2").containsKey("ERROR"));
    }
}
