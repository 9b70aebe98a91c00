package example;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.devportal.business.TestHost;
import kd.bos.devportal.business.git.UserCacheInfo;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.FormShowParameter;
import kd.bos.form.RecordingFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.dao.MetadataDao;

/**
 * The README's example: a Git pull run from its start, with the host's part done by hand on the host
 * stand-in. The remote is a bare repository in a temporary folder, reached by a file:// URL.
 */
public final class GitPullExample {

    private static final String APP = "APP1";
    private static final String UNIT = "U1";
    private static final String PAGE = "F1";
    private static final String ROOT = "metadata/demoapp";

    public static void main(String[] args) throws Exception {
        Path tmp = Files.createTempDirectory("gitpull");

        // The host's request context and its new-Git switch.
        RequestContext ctx = RequestContext.get();
        ctx.setUserId("1001");
        ctx.setUserName("alice");
        ctx.setAccountId("acct1");
        ctx.setGlobalSessionId("gsid");
        System.setProperty("kd.bos.devportal.enableNewGit", "true");

        // The host's data: an app, its unit holding one deployed page, a user, and the app's Git setting.
        TestHost.save("bos_devportal_bizapp", "id", APP, "number", "demoapp", "name", "Demo app", "type", "1");
        TestHost.save("bos_devportal_unitrelform", "id", "R1", "bizapp", APP, "bizunit", UNIT, "form", PAGE);
        MetadataDao.deployMetadata("<DeployMetadata><bos_formmeta><id>" + PAGE + "</id><number>demo_page</number>"
                + "<name>Demo</name><bizappid>" + APP + "</bizappid><content>v1</content></bos_formmeta></DeployMetadata>",
                UNIT, APP);
        TestHost.save("bos_user", "id", "1001", "phone", "13800000000");
        String remote = TestHost.bareRemote(tmp, ROOT + "/demo_page.dym",
                MetadataDao.getFormDeployFile(PAGE).get(0).getFileContent());
        TestHost.save("svnmanage", "id", "S1", "bizappid", APP, "bizunitid", UNIT, "managetype", "git", "giturl", remote,
                "gitrepository", tmp.resolve("repos").toString(), "gitbranch", "master", "gitrootpath", ROOT);

        // The host's Git login form: the session id is the encoded user name, the password is kept encoded.
        String sessionId = Encrypters.encode("alice");
        new UserCacheInfo("alice", Encrypters.encode("pw")).saveUserInfo(sessionId);

        // The host's plugin with its view, then the pull.
        AbstractFormPlugin plugin = new AbstractFormPlugin() { };
        RecordingFormView view = new RecordingFormView();
        plugin.setView(view);
        GitOperationUtil.beforeGitOperate("pull", PAGE, "page", sessionId, plugin);

        for (FormShowParameter form : view.shownForms) {
            System.out.println("form " + form.getFormId() + " " + form.getCustomParams());
        }
        view.messages.forEach(m -> System.out.println("message " + m));
        view.tips.forEach(m -> System.out.println("tip " + m));
        view.errors.forEach(m -> System.out.println("error " + m));
        Path personal = Paths.get(GitOperationUtil.getPersonalGitRepository(tmp.resolve("repos").toString(), "alice"));
        try (Stream<Path> files = Files.walk(personal)) {
            files.filter(Files::isRegularFile).filter(f -> !f.startsWith(personal.resolve(".git")))
                    .forEach(f -> System.out.println("file " + personal.relativize(f)));
        }
    }
}
