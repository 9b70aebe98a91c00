/*
 * Calls static members of GitOperationUtil and GITCodeHostingServiceImpl directly, passing plain
 * paths, branches and credentials instead of a session or setting row. setUp deploys the app with
 * a page and a script and builds a bare remote seeded with meta/a.dym and meta/b.dym. The local
 * path is a folder that does not exist yet and is filled by the first clone. Results are checked
 * through returned status strings such as success and nochange, through file reads, and through
 * JGit on the repositories.
 */
package kd.bos.devportal.business.hosting;

import static kd.bos.devportal.business.TestHost.APP;
import static kd.bos.devportal.business.TestHost.PAGE;
import static kd.bos.devportal.business.TestHost.SCRIPT;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.devportal.business.TestHost;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.MemoryStore;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The public members of GitOperationUtil and GITCodeHostingServiceImpl that the host's Git forms call. */
class GitHostingTest {

    /**
     * A fresh folder for each test. It holds the remote, the local clone and any other developers'
     * clones.
     */
    @TempDir
    Path tmp;

    private String remote;
    private Path local;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        TestHost.appWithPageAndScript();
        remote = TestHost.bareRemote(tmp, "meta/a.dym", "a1", "meta/b.dym", "b1");
        // Only a path at this point; cloneLocal or checkAccount creates the repository there.
        local = tmp.resolve("local");
    }

    /**
     * Clones master into local with meta as the root path and returns the service's status string,
     * which is success for a fresh clone.
     */
    private String cloneLocal() {
        return GITCodeHostingServiceImpl.cloneRepository(remote, local.toString(), "master", "meta", "alice", "pw");
    }

    /**
     * Reads a path's content at the repository's last commit rather than from the working tree. A
     * path that was never committed reads as nofile.
     */
    private String head(Path repo, String path) {
        return GITCodeHostingServiceImpl.readFormGitUrl1(repo.toString(), "alice", "pw", path);
    }

    @Test
    void commitByAppOpensTheChooseForm() {
        AbstractFormPlugin plugin = TestHost.plugin(APP);
        // Opens the choose form for an app commit. The form gets the message and the close
        // callback callback_app_git_check_in.
        GitOperationUtil.commitByApp(APP, remote, "repo", "master", "meta", "msg", plugin, "alice", "pw");
        FormShowParameter form = TestHost.view(plugin).lastShownForm();
        assertEquals("bos_devp_gitchoose", form.getFormId());
        assertEquals("app", form.getCustomParam("gitoperatetype"));
        assertEquals("commit", form.getCustomParam("gitoperatekey"));
        assertEquals("msg", form.getCustomParam("gitmsg"));
        assertEquals("callback_app_git_check_in", form.getCloseCallBack().getActionId());
    }

    @Test
    void branchesAndAccountsAreReadFromTheRemote() throws Exception {
        // Pushes once from a seed clone, then creates and pushes dev from that clone, so the
        // remote has exactly master and dev. The sort is there because the order getBranchs
        // returns is not relied on.
        TestHost.push(tmp.resolve("seed"), remote, "dev", "meta/c.dym", "c");
        try (Git git = Git.open(tmp.resolve("seed").toFile())) {
            git.branchCreate().setName("dev").call();
            git.push().add("dev").call();
        }
        List<String> branches = GitOperationUtil.getBranchs(remote, "alice", "pw");
        Collections.sort(branches);
        assertEquals(Arrays.asList("dev", "master"), branches);

        // checkRemoteAccount returns normally for a reachable remote and throws GitAPIException
        // for a file URI with no repository behind it.
        GITCodeHostingServiceImpl.checkRemoteAccount(remote, "alice", "pw");
        String nowhere = tmp.resolve("nowhere").toUri().toString();
        assertThrows(GitAPIException.class, () -> GITCodeHostingServiceImpl.checkRemoteAccount(nowhere, "alice", "pw"));
        // checkAccount reports through a boolean instead. On success it has cloned the remote into
        // local, as the existing a.dym shows.
        assertTrue(GITCodeHostingServiceImpl.checkAccount(remote, local.toString(), "master", "meta", "alice", "pw"));
        assertTrue(Files.exists(local.resolve("meta/a.dym")));
        assertFalse(GITCodeHostingServiceImpl.checkAccount(nowhere, local.toString(), "master", "meta", "alice", "pw"));
    }

    @Test
    void commitTakesOnlyTheNamedChangedFiles() throws Exception {
        assertEquals("success", cloneLocal());
        // Right after a clone nothing has changed, so committing a.dym returns nochange.
        assertEquals("nochange", GITCodeHostingServiceImpl.commit(local.toString(), "m", Arrays.asList("a.dym"), "alice"));
        TestHost.write(local.resolve("meta/a.dym"), "a2");
        TestHost.write(local.resolve("meta/b.dym"), "b2");
        TestHost.write(local.resolve("meta/new.dym"), "n");
        // Files are named relative to the root path. Naming only x.dym commits nothing, even
        // though three files in the tree have changed.
        assertEquals("nochange", GITCodeHostingServiceImpl.commit(local.toString(), "m", Arrays.asList("x.dym"), "alice"));
        // Only a.dym and new.dym are committed. The edit to b.dym stays in the working tree, so
        // the last commit still holds b1.
        assertEquals("success", GITCodeHostingServiceImpl.commit(local.toString(), "m", Arrays.asList("a.dym", "new.dym"), "alice"));
        assertEquals("a2", head(local, "meta/a.dym"));
        assertEquals("n", head(local, "meta/new.dym"));
        assertEquals("b1", head(local, "meta/b.dym"));

        assertEquals("success", GITCodeHostingServiceImpl.push(APP, local.toString(), "master", "meta", "alice", "pw", null));
        Path other = tmp.resolve("other");
        // Pulling into a folder that does not exist yet produces a working copy that already holds
        // the pushed a2.
        GITCodeHostingServiceImpl.pull(remote, other.toString(), "master", "meta", "alice", "pw");
        assertEquals("a2", TestHost.read(other.resolve("meta/a.dym")));

        // Once another push lands on the remote, the local commit is no longer a fast-forward.
        // push then returns the ref name and rejection status instead of throwing.
        TestHost.push(tmp.resolve("bob"), remote, "bob", "meta/b.dym", "bob");
        TestHost.commitLocal(local, "meta/a.dym", "a3");
        assertEquals("refs/heads/master: REJECTED_NONFASTFORWARD",
                GITCodeHostingServiceImpl.push(APP, local.toString(), "master", "meta", "alice", "pw", null));
    }

    @Test
    void commitAndPushPullsFirstAndPublishes() throws Exception {
        cloneLocal();
        TestHost.push(tmp.resolve("bob"), remote, "bob", "meta/bob.dym", "bob");
        TestHost.write(local.resolve("meta/a.dym"), "a2");
        // commitAndPush first pulls the second developer's file, then commits and pushes. That
        // developer's next push therefore brings a2 into their clone.
        assertEquals("success_commitandpush", GITCodeHostingServiceImpl.commitAndPush(local.toString(), "alice", "pw",
                "both", Arrays.asList("a.dym")));
        assertTrue(Files.exists(local.resolve("meta/bob.dym")));
        TestHost.push(tmp.resolve("bob"), remote, "bob again", "meta/bob.dym", "bob2");
        assertEquals("a2", TestHost.read(tmp.resolve("bob/meta/a.dym")));

        TestHost.write(local.resolve("meta/a.dym"), "a3");
        // A pre-commit hook that exits with 1 makes commitAndPush return text naming the hook
        // rather than throwing.
        TestHost.write(local.resolve(".git/hooks/pre-commit"), "#!/bin/sh\nexit 1\n");
        local.resolve(".git/hooks/pre-commit").toFile().setExecutable(true);
        String result = GITCodeHostingServiceImpl.commitAndPush(local.toString(), "alice", "pw", "refused", Arrays.asList("a.dym"));
        assertTrue(result.contains("pre-commit"), result);
    }

    @Test
    void resolveCommitsTheDeployedContentOfConflictingFiles() throws Exception {
        cloneLocal();
        // The remote has no files under metadata/demoapp. resolve writes the deployed page and
        // script content into the listed paths and commits them.
        Path root = local.resolve("metadata/demoapp");
        TestHost.write(root.resolve("demo_page.dym"), "conflict");
        String result = GITCodeHostingServiceImpl.resolve(APP, local.toString(), "master", "metadata/demoapp",
                Arrays.asList("metadata/demoapp/demo_page.dym", "metadata/demoapp/demo_script.ks"));
        assertEquals("success", result);
        assertEquals(MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent(),
                head(local, "metadata/demoapp/demo_page.dym"));
        assertTrue(head(local, "metadata/demoapp/demo_script.ks").contains("<context>v1</context>"));

        // A zh_CN language entry gives the page a second deploy file, at index 1. resolve commits
        // that file too, as demo_page.zh_CN.dymx.
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><lang>zh_CN</lang>"
                + "<caption>演示</caption></bos_formmeta></DeployMetadata>");
        TestHost.push(tmp.resolve("bob"), remote, "bob", "metadata/demoapp/demo_page.dym", "bob");
        TestHost.commitLocal(local, "metadata/demoapp/demo_page.dym", "alice");
        try (Git git = Git.open(local.toFile())) {
            // Diverging commits make the pull conflict on exactly one file. Resolving that path
            // leaves the status clean.
            assertEquals(1, git.pull().call().getMergeResult().getConflicts().size());
            assertEquals("success", GITCodeHostingServiceImpl.resolve(APP, local.toString(), "master", "metadata/demoapp",
                    Arrays.asList("metadata/demoapp/demo_page.dym")));
            assertTrue(git.status().call().isClean());
        }
        assertEquals(MetadataDao.getFormDeployFile(PAGE).get(1).getFileContent(),
                head(local, "metadata/demoapp/demo_page.zh_CN.dymx"));
    }

    @Test
    void filesAreRevertedAndReadBack() throws Exception {
        cloneLocal();
        TestHost.write(local.resolve("meta/a.dym"), "x");
        TestHost.write(local.resolve("meta/b.dym"), "x");
        // revertFile accepts one path or a list of paths relative to the repository root. The two
        // readers take the root folder and a bare file name.
        GITCodeHostingServiceImpl.revertFile(local.toString(), "meta/a.dym");
        assertEquals("a1", GITCodeHostingServiceImpl.readFromRepository(local.resolve("meta").toString(), "a.dym"));
        GITCodeHostingServiceImpl.revertFile(local.toString(), Collections.singletonList("meta/b.dym"));
        assertEquals("b1", GITCodeHostingServiceImpl.readFormGitUrl(local.resolve("meta").toString(), "b.dym"));
        // Both readers return the string nofile for a file that does not exist.
        assertEquals("nofile", GITCodeHostingServiceImpl.readFromRepository(local.resolve("meta").toString(), "c.dym"));
        assertEquals("nofile", head(local, "meta/c.dym"));

        TestHost.write(local.resolve("meta/a.dym"), "y");
        // Discards uncommitted edits in the whole working tree.
        GITCodeHostingServiceImpl.revertPersonalRepository(local.toString());
        assertEquals("a1", TestHost.read(local.resolve("meta/a.dym")));

        TestHost.push(tmp.resolve("bob"), remote, "bob", "meta/a.dym", "a3");
        // This pull overload takes no URL and works on the existing clone, bringing in the second
        // developer's a3.
        GITCodeHostingServiceImpl.pull(local.toString(), "master", "meta", "alice", "pw");
        assertEquals("a3", TestHost.read(local.resolve("meta/a.dym")));
        TestHost.write(local.resolve("meta/a.dym"), "dirty");
        // Returns success and puts the pulled a3 back over the uncommitted edit.
        assertEquals("success", GITCodeHostingServiceImpl.revertRepository(remote, local.toString(), "alice", "pw"));
        assertEquals("a3", TestHost.read(local.resolve("meta/a.dym")));
    }

    @Test
    void filesAreSavedAndReadOnDisk() throws Exception {
        String folder = tmp.resolve("files/meta").toString();
        // saveFile creates missing folders and overwrites on a repeated save. The second save of
        // two.dym is the one read back, newline included.
        GITCodeHostingServiceImpl.saveFile("one.dym", "1", folder);
        GitOperationUtil.saveFile("two.dym", "2", folder);
        GitOperationUtil.saveFile("two.dym", "line1\nline2", folder);
        assertEquals("1", GitOperationUtil.getContent(new File(folder, "one.dym")));
        assertEquals("line1\nline2", GitOperationUtil.getPageFile(folder + "/two.dym"));
        // A 1500-line page checks that getPageFile returns long content whole, with its line
        // breaks.
        String longPage = String.join("\n", Collections.nCopies(1500, "<line/>"));
        GitOperationUtil.saveFile("long.dym", longPage, tmp.toString());
        assertEquals(longPage, GitOperationUtil.getPageFile(tmp + "/long.dym"));
        // getScriptFile extracts only the script text, v1, from a full script deploy file.
        GitOperationUtil.saveFile("s.ks", MetadataDao.getScriptDeployFile(new String[]{SCRIPT}).get(0).getFileContent(), folder);
        assertEquals("v1", GitOperationUtil.getScriptFile(folder + "/s.ks"));

        List<File> found = new ArrayList<>();
        // Walks files and finds one.dym, two.dym and s.ks. long.dym was saved directly under tmp,
        // so it is not counted.
        GitOperationUtil.getMetaFiles(tmp.resolve("files").toFile(), found, "files/meta");
        assertEquals(3, found.size());
    }

    @Test
    void updateFileToLocalSavesScriptsAndDeploysPagesAndRules() {
        // A script is stored as raw text and a page is deployed as XML. Convert and write-back
        // rules are deployed so that their deploy file name is the rule number plus cr or wb.
        GitOperationUtil.updateFileToLocal("script", SCRIPT, "new content");
        assertEquals("new content", MemoryStore.byId("ide_pluginscript", SCRIPT, null).getString("txt_scriptcontext_tag"));

        GitOperationUtil.updateFileToLocal("page", PAGE, TestHost.formXml("v5"));
        assertEquals(TestHost.formXml("v5"), MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent());

        GitOperationUtil.updateFileToLocal("botp_cr", "CR1", "<DeployMetadata><botp_convertrule><id>CR1</id>"
                + "<number>cr</number></botp_convertrule></DeployMetadata>");
        GitOperationUtil.updateFileToLocal("botp_wb", "WB1", "<DeployMetadata><botp_writebackrule><id>WB1</id>"
                + "<number>wb</number></botp_writebackrule></DeployMetadata>");
        assertEquals("cr.cr", MetadataDao.getConvertRuleDeployFile("CR1").get(0).getFileName());
        assertEquals("wb.wb", MetadataDao.getWriteBackRuleDeployFile("WB1").get(0).getFileName());
    }
}
