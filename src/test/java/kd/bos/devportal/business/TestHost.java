/*
 * Prepares the host side for the tests. reset empties MemoryStore and the session, clears the
 * switches and sets a fixed request context, and save writes rows from field-value pairs. Fixture
 * builders deploy a demo app with one page and one script and build a plugin whose view records
 * what it shows. Git helpers create a bare remote on local disk, let a second developer clone,
 * commit and push to it, or commit inside a local repository.
 */
package kd.bos.devportal.business;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.MemoryStore;

import org.eclipse.jgit.api.Git;

/**
 * What the host does for the tests: its data, its request context, a plugin with its view, and a
 * second developer pushing to a bare remote on local disk.
 */
public final class TestHost {

    /**
     * Ids shared by the fixtures and the XML built below, so tests can look up the same app, unit,
     * page and script.
     */
    public static final String APP = "APP1";
    public static final String UNIT = "U1";
    public static final String PAGE = "F1";
    public static final String SCRIPT = "K1";

    private TestHost() {
    }

    /** Empty store, switches off, the user alice (id 1001) of account acct1. */
    public static void reset() {
        MemoryStore.clear();
        SessionManager.getCurrent().clear();
        // stringPropertyNames returns a copy of the names, so clearing properties inside the loop
        // does not disturb the iteration; only kd.bos. and dev_ keys are cleared, which unsets
        // dev_form_lock and dev_permission.
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("kd.bos.") || key.startsWith("dev_")) {
                System.clearProperty(key);
            }
        }
        RequestContext ctx = RequestContext.get();
        ctx.setUserId("1001");
        ctx.setUserName("alice");
        ctx.setAccountId("acct1");
        ctx.setGlobalSessionId("gsid");
    }

    public static DynamicObject save(String entity, Object... fieldsAndValues) {
        DynamicObject obj = new DynamicObject(entity);
        // Arguments alternate field name and value; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name, and a non-String name throws
        // ClassCastException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            obj.set((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        MemoryStore.save(obj);
        return obj;
    }

    public static String formXml(String content) {
        // The content is inserted without escaping, so it must be plain text without < or &.
        return "<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><number>demo_page</number><name>Demo</name><type>0</type>"
                + "<bizappid>" + APP + "</bizappid><modeltype>BillFormModel</modeltype><content>" + content
                + "</content></bos_formmeta></DeployMetadata>";
    }

    public static String scriptXml(String context) {
        return "<DeployScript><script><id>" + SCRIPT + "</id><number>demo_script</number><name>Demo script</name>"
                + "<context>" + context + "</context><bizappid>" + APP + "</bizappid><bizunitid>" + UNIT
                + "</bizunitid><classname>demo.Script</classname></script></DeployScript>";
    }

    /** App APP1 (number demoapp) with unit U1 holding page F1 (demo_page.dym) and script K1 (demo_script.ks). */
    public static void appWithPageAndScript() {
        save("bos_devportal_bizapp", "id", APP, "number", "demoapp", "name", "Demo app", "type", "1");
        MetadataDao.deployAppMetadata("<DeployMetadata><bos_devportal_bizapp><id>" + APP
                + "</id><number>demoapp</number><menu>m1</menu></bos_devportal_bizapp></DeployMetadata>", null);
        save("bos_devportal_unitrelform", "id", "R1", "bizapp", APP, "bizunit", UNIT, "form", PAGE);
        // Page and script are deployed into unit U1 of APP1, matching the unit relation row saved
        // just before.
        MetadataDao.deployMetadata(formXml("v1"), UNIT, APP);
        MetadataDao.deployScript(scriptXml("v1"), UNIT, APP);
        save("bos_user", "id", "1001", "phone", "13800000000");
    }

    public static AbstractFormPlugin plugin(String bizAppId) {
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        FormShowParameter own = new FormShowParameter();
        own.setCustomParam("bizappid", bizAppId);
        // The view is built from a show parameter carrying bizAppId together with a second
        // RecordingFormView.
        plugin.setView(new RecordingFormView(own, new RecordingFormView()));
        return plugin;
    }

    public static RecordingFormView view(AbstractFormPlugin plugin) {
        // The cast holds only for plugins whose view is a RecordingFormView, such as those built
        // by plugin.
        return (RecordingFormView) plugin.getView();
    }

    /** A bare repository whose master holds the given files (path, content, ...), as a file:// URL. */
    public static String bareRemote(Path dir, String... pathsAndContents) throws Exception {
        File bare = dir.resolve("remote.git").toFile();
        // The bare repository is created with master as its initial branch and closed at once; the
        // seed push then gives master its first commit.
        Git.init().setBare(true).setInitialBranch("master").setDirectory(bare).call().close();
        String url = bare.toURI().toString();
        push(dir.resolve("seed"), url, "init", pathsAndContents);
        return url;
    }

    /** A second developer clones the remote into work, writes the files, commits and pushes. */
    public static void push(Path work, String url, String message, String... pathsAndContents) throws Exception {
        File dir = work.toFile();
        // An existing work folder is taken as an earlier clone and pulled first, so repeated
        // pushes from it build on the remote's latest commit.
        boolean cloned = dir.exists();
        try (Git git = cloned ? Git.open(dir) : Git.cloneRepository().setURI(url).setDirectory(dir).call()) {
            if (cloned) {
                git.pull().call();
            }
            for (int i = 0; i < pathsAndContents.length; i += 2) {
                write(work.resolve(pathsAndContents[i]), pathsAndContents[i + 1]);
                git.add().addFilepattern(pathsAndContents[i]).call();
            }
            // Each commit here has a fixed author who is not the current user set by reset.
            git.commit().setMessage(message).setAuthor("bob", "bob@example.com").call();
            git.push().call();
        }
    }

    /** The user writes a file in her local repository and commits it there. */
    public static void commitLocal(Path repo, String path, String content) throws Exception {
        write(repo.resolve(path), content);
        try (Git git = Git.open(repo.toFile())) {
            // setAll stages changes only to files Git already tracks, so path must name a tracked
            // file for the new content to be committed.
            git.commit().setAll(true).setMessage("alice edits").call();
        }
    }

    public static void write(Path file, String content) throws Exception {
        // Parent folders are created first, and an existing file is overwritten.
        Files.createDirectories(file.getParent());
        Files.write(file, content.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
