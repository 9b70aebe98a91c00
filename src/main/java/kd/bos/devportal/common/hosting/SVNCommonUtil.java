/*
 * Wraps common SVNKit calls in static helpers that first build an authentication manager from a
 * user name and password. That manager is then used either through an SVNClientManager or through
 * a raw SVNRepository session. authSvn and isURLExist register the repository protocols before
 * creating clients, so callers need no setup of their own. Query helpers catch SVNException, log
 * it and return false or null. The content read rethrows it as KDBizException, and the lock
 * helpers let it propagate.
 */
package kd.bos.devportal.common.hosting;

import java.io.OutputStream;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.auth.SVNUserNameAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * svn常用操作
 */
public class SVNCommonUtil {

    private static final Log log = LogFactory.getLog(SVNCommonUtil.class);

    private SVNCommonUtil() {
    }

    /**
     * 用户名密码认证，用户名同时作为锁定人
     */
    public static ISVNAuthenticationManager authManager(String userName, String passWord) {
        // A null password becomes an empty char array, so the password entry is still built; the
        // same user name backs both the user-name entry and the password entry.
        char[] password = passWord == null ? new char[0] : passWord.toCharArray();
        return new BasicAuthenticationManager(new SVNAuthentication[]{
                SVNUserNameAuthentication.newInstance(userName, false, null, false),
                SVNPasswordAuthentication.newInstance(userName, password, false, null, false)});
    }

    /**
     * 获取已认证的svn客户端管理类
     */
    public static SVNClientManager authSvn(String url, String userName, String passWord) {
        SVNUtil.setupLibrary();
        // Protocols are registered first so the client manager can open http(s), svn and file
        // URLs; the default options are created read-only, so the SVN configuration on disk is not
        // written.
        return SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), authManager(userName, passWord));
    }

    /**
     * svn上是否存在该路径
     */
    public static boolean isURLExist(SVNURL url, String userName, String passWord) {
        SVNRepository repository = null;
        try {
            SVNUtil.setupLibrary();
            repository = SVNRepositoryFactory.create(url);
            repository.setAuthenticationManager(authManager(userName, passWord));
            // Path "" means the URL itself and -1 means the latest revision; any node kind other
            // than NONE, file or directory, counts as present.
            return repository.checkPath("", -1) != SVNNodeKind.NONE;
        } catch (SVNException e) {
            log.error(e.getMessage());
            // Connection and authentication failures also land here, so an unreachable server
            // reports the path as absent.
            return false;
        } finally {
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * 获取svn上最新版本的信息，失败时返回null
     */
    public static SVNInfo doInfo(SVNClientManager clientManager, SVNURL url) {
        try {
            // Both peg and operative revision are HEAD; callers must test for the null returned on
            // failure.
            return clientManager.getWCClient().doInfo(url, SVNRevision.HEAD, SVNRevision.HEAD);
        } catch (SVNException e) {
            log.error(e.getMessage());
            return null;
        }
    }

    /**
     * 读取svn文件内容
     *
     * @param revision 读取的版本，为空时读取最新版本
     */
    public static void doGetFileContent(SVNClientManager clientManager, SVNRevision revision, String svnFilePath,
            OutputStream output) {
        SVNRevision rev = revision == null ? SVNRevision.HEAD : revision;
        try {
            // The URL is resolved at HEAD as peg revision and its content is read at rev, so the
            // file must exist at HEAD; svnFilePath has to be an already URI-encoded URL.
            clientManager.getWCClient().doGetFileContents(SVNURL.parseURIEncoded(svnFilePath), SVNRevision.HEAD, rev,
                    false, output);
        } catch (SVNException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    public static void lockSvn(SVNClientManager clientManager, SVNURL[] urls, boolean stealLock, String message)
            throws SVNException {
        // Unlike the query helpers, lock and unlock let SVNException reach the caller; stealLock
        // and breakLock take over or remove locks held by other users.
        clientManager.getWCClient().doLock(urls, stealLock, message);
    }

    public static void doUnLock(SVNClientManager clientManager, SVNURL[] urls, boolean breakLock) throws SVNException {
        clientManager.getWCClient().doUnlock(urls, breakLock);
    }
}
