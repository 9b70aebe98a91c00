/*
 * Turns an app's SVN setting into authenticated SVNKit clients and runs repository tasks: reading
 * the configured paths, checking which URLs exist, deleting a form's metadata files in one commit,
 * and exporting a file. Results travel in JSON objects or maps. A message under the ERROR key
 * marks failure, and other keys carry the clients or paths. The SVN message JSON supplies svnpath,
 * username and an encoded password, which is decoded here before authentication.
 */
package kd.bos.devportal.common.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;
import org.tmatesoft.svn.core.wc.SVNRevision;

/**
 * svn仓库操作
 */
public class SVNUtil {

    /**
     * Key under which the methods here report a failure message; callers check for it before using
     * other keys.
     */
    private static final String ERROR = "ERROR";
    /**
     * Both the field read from the SVN setting and the key of the path in the returned JSON.
     */
    private static final String SVNPATH = "svnpath";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";

    private SVNUtil() {
    }

    /**
     * 注册http(s)、svn、file协议
     */
    public static synchronized void setupLibrary() {
        // Registers support for http/https, svn and file URLs; it is called again before each
        // client or repository is built here, so callers need no setup step.
        DAVRepositoryFactory.setup();
        SVNRepositoryFactoryImpl.setup();
        FSRepositoryFactory.setup();
    }

    public static JSONObject getSVNMsgByAppId(String appId) {
        return getSVNMsgByAppId(appId, null);
    }

    /**
     * 获取应用（或页面、脚本所在业务单元）的svn路径和本地路径
     */
    public static JSONObject getSVNMsgByAppId(String appId, String id) {
        JSONObject msg = new JSONObject();
        DynamicObject setting = AppUtils.getSVNSetting(appId, id);
        // A missing setting and a blank path give the same localized error, and the result then
        // holds only ERROR.
        if (setting == null || StringUtils.isBlank(setting.getString(SVNPATH))) {
            msg.put(ERROR, ResManager.loadKDString("当前应用没有配置svn路径，请先到开发平台配置svn路径。", "SVNUtil_0",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return msg;
        }
        msg.put(SVNPATH, setting.getString(SVNPATH));
        msg.put("localpath", setting.getString("localpath"));
        return msg;
    }

    /**
     * 获取已认证的svn仓库和提交客户端
     */
    public static Map<String, Object> getRepositoryAndCommitClient(JSONObject svnMsg) {
        // On success the map holds repository and commitClient; if the URL cannot be parsed or
        // opened it holds ERROR and commitClient, with no repository key.
        Map<String, Object> result = new HashMap<>(2);
        String userName = svnMsg.getString("username");
        // The stored password is encoded, so it is decoded before the client manager and the
        // repository get credentials.
        String passWord = Encrypters.decode(svnMsg.getString("password"));
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnMsg.getString(SVNPATH), userName, passWord);
        try {
            SVNRepository repository = SVNRepositoryFactory.create(SVNURL.parseURIEncoded(svnMsg.getString(SVNPATH)));
            repository.setAuthenticationManager(SVNCommonUtil.authManager(userName, passWord));
            result.put("repository", repository);
        } catch (SVNException e) {
            result.put(ERROR, e.getMessage());
        }
        result.put("commitClient", clientManager.getCommitClient());
        return result;
    }

    /**
     * 在svnMsg中放入已认证的提交客户端
     */
    public static JSONObject getClientManager(String svnPath, JSONObject svnMsg) {
        // Mutates and returns the given svnMsg; with a blank path only ERROR is added and no
        // client is built.
        if (StringUtils.isBlank(svnPath)) {
            svnMsg.put(ERROR, ResManager.loadKDString("svn路径为空。", "SVNUtil_1", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return svnMsg;
        }
        String passWord = Encrypters.decode(svnMsg.getString("password"));
        SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, svnMsg.getString("username"), passWord);
        svnMsg.put("clientManager", clientManager);
        svnMsg.put("commitClient", clientManager.getCommitClient());
        return svnMsg;
    }

    /**
     * url在仓库中存在时加入found
     */
    public static void checkSvnPath(String url, SVNRepository repository, List<String> found, JSONObject msg) {
        try {
            String location = repository.getLocation().toString();
            // Strips the repository location so the check uses a relative path, e.g. location L
            // and url L/metadata/a.dym give /metadata/a.dym, then metadata/a.dym once the leading
            // slash goes; a url not starting with L is passed unchanged.
            String path = url.startsWith(location) ? url.substring(location.length()) : url;
            if (repository.checkPath(path.startsWith("/") ? path.substring(1) : path, -1) != SVNNodeKind.NONE) {
                found.add(url);
            }
        } catch (SVNException e) {
            // A failed check is recorded under the key error of msg, and the url is not added to
            // found.
            msg.put("error", e.getMessage());
        }
    }

    /**
     * 在一次提交中删除表单在svn上的所有元数据文件
     */
    public static JSONObject deleteSVN(JSONObject svnMsg, JSONArray forms) {
        JSONObject result = new JSONObject();
        Map<String, Object> clients = getRepositoryAndCommitClient(svnMsg);
        SVNRepository repository = (SVNRepository) clients.get("repository");
        // No repository means the URL could not be parsed or opened, so the message from
        // getRepositoryAndCommitClient is passed on.
        if (repository == null) {
            result.put(ERROR, clients.get(ERROR));
            return result;
        }
        List<String> found = new ArrayList<>();
        for (int i = 0; i < forms.size(); i++) {
            String formId = forms.getJSONObject(i).getString("formid");
            // Every deploy file of every listed form is probed under svnpath/metadata; files
            // absent on SVN are skipped rather than reported.
            for (DeployFile file : MetadataDao.getFormDeployFile(formId)) {
                checkSvnPath(svnMsg.getString(SVNPATH) + "/metadata/" + file.getFileName(), repository, found, result);
            }
        }
        // It is an error only when none of the files exists; e.g. two forms with two files each,
        // three of them present, lead to one delete of three URLs.
        if (found.isEmpty()) {
            result.put(ERROR, ResManager.loadKDString("svn上没有该页面的元数据文件。", "SVNUtil_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return result;
        }
        try {
            // All found URLs go into a single doDelete, so they are removed in one commit whose
            // message is the annotation value.
            SVNURL[] urls = new SVNURL[found.size()];
            for (int i = 0; i < urls.length; i++) {
                urls[i] = SVNURL.parseURIEncoded(found.get(i));
            }
            ((SVNCommitClient) clients.get("commitClient")).doDelete(urls, svnMsg.getString("annotation"));
        } catch (SVNException e) {
            result.put(ERROR, e.getMessage());
        } finally {
            repository.closeSession();
        }
        return result;
    }

    /**
     * 导出svn上最新版本的文件到本地目录
     */
    public static JSONObject doExport(String svnDir, String fileName, File localFolder) {
        JSONObject result = new JSONObject();
        setupLibrary();
        // The client manager gets no authentication manager from this class, so no user name or
        // password is supplied for the export.
        SVNClientManager clientManager = SVNClientManager.newInstance();
        try {
            // Exports svnDir/fileName at HEAD into localFolder/fileName with full depth and the
            // overwrite flag set, so an existing local copy is replaced.
            clientManager.getUpdateClient().doExport(SVNURL.parseURIEncoded(svnDir + "/" + fileName),
                    new File(localFolder, fileName), SVNRevision.HEAD, SVNRevision.HEAD, null, true, SVNDepth.INFINITY);
        } catch (SVNException e) {
            result.put(ERROR, e.getMessage());
        } finally {
            // Disposed in finally so the manager is released whether or not the export failed.
            clientManager.dispose();
        }
        return result;
    }
}
