/*
 * Runs the developer portal's SVN actions (revert, delete, lock, unlock, clean, log, diff) on a
 * script, page or application record from a form plugin. svnConfirmOperate parks the pending
 * action in the page cache and asks yes or no. beforeSvnOperate resolves the SVN path and
 * credentials, opening the SVN login form when none are usable, asks getSVNLockUser who holds the
 * lock, and only then calls svnOperate, which dispatches on the operation key.
 * getBizAppIdAndFileNameByType is the shared lookup that turns a type and id into an application
 * id and metadata file name. Most actions report twice, once as a view message or notification and
 * once as a CONSOLE_KDEMARK client action carrying a timestamp and output text, and passwords pass
 * through Encrypters.decode only in revert, lock, unlock and the lock check.
 */
package kd.bos.devportal.business.hosting;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcxmlSerializer;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.util.ScriptOperationUtil;
import kd.bos.devportal.common.hosting.SVNCommonUtil;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.OpenStyle;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCacheUtils;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.deploy.DeployScript;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.session.SessionDAO;
import kd.bos.session.SessionDAOFactory;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNInfo;

/**
 * @category: svn操作
 **/
public class SvnOperationUtil {
	private static final Log logger = LogFactory.getLog(SvnOperationUtil.class);
	/**
	 * Type literal compared case-insensitively; the page, app and card types are written inline
	 * where they are checked.
	 */
	private static final String SCRIPT = "script";
	private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
	private static final String SVN_REVERT = "svnrevert";
	/**
	 * Operation keys compared with the key given to beforeSvnOperate, getOperateMsgByKey and
	 * svnOperate; svnlog, svndiff, checkin and svnmove appear as inline literals instead.
	 */
	private static final String SVN_DELETE = "svndelete";
	private static final String SVN_LOCK = "svnlock";
	private static final String SVN_UNLOCK = "svnunlock";
	private static final String SVNCLEAN = "svnclean";
	private static final String BIZAPPID = "bizappid";
	private static final String USERNAME = "username";
	private static final String PASSWORD = "password";
	/**
	 * Sentinel returned by getSVNLockUser when the metadata file is absent on SVN. It is distinct
	 * from null, which means the file exists but carries no lock.
	 */
	private static final String NOFILE = "nofile";
	private static final String FILENAME = "filename";
	private static final String SVNPATH = "svnpath";
	/**
	 * Remote file path built from the configured SVN path and a file name; for example, path
	 * repo/app and file demo.dym give repo/app/metadata/demo.dym.
	 */
	private static final String METADATA_FILE_PATH = "%s/metadata/%s";
	private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
	private static final String MASTERID = "masterid";
	private static final String BIZAPP = "bizapp";
	private static final String BOS_FORMMETA = "bos_formmeta";
	/**
	 * Second-precision pattern used for console timestamps and, in svnRevertScript, as text that
	 * Timestamp.valueOf parses back, which that parser accepts.
	 */
	private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
	private static final String OUTPUT = "output";
	/**
	 * Client action name under which each console entry built here is sent through
	 * IClientViewProxy.
	 */
	private static final String CONSOLE_KDEMARK = "CONSOLE_KDEMARK";
	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
	/**
	 * Substrings searched for in SVN error texts to tell a credential or permission failure apart
	 * from other failures.
	 */
	private static final String AUTHENTICATIONREQUIRED = "Authentication required";
	private static final String FORBIDDEN = "403 Forbidden";
	private static final String SVNOPERATIONUTIL_40 = "SvnOperationUtil_40";
	/**
	 * Lower-case result key that svnDeleteScript checks before the upper-case "ERROR" key used by
	 * the other SVN results.
	 */
	private static final String ERROR = "error";

	/**
	 * @param id           脚本或页面ID
	 * @param type         操作类型，页面或脚本
	 * @param operateKey   操作标识
	 * @param sessionId    sessionid
	 * @param plugin       form插件对象
	 * @category : 弹出是否确定操作的提示窗口
	 */
	public static void svnConfirmOperate(String id, String type, String operateKey, String sessionId,
			AbstractFormPlugin plugin) {
		// The id, type, key and session id are cached together as one JSON string under svninfo,
		// since the confirm dialog itself carries only the callback name svnOperateCallBack.
		JSONObject svnInfo = new JSONObject();
		svnInfo.put("svnoperateid", id);
		svnInfo.put("svnoperatetype", type);
		svnInfo.put("svnoperatekey", operateKey);
		svnInfo.put("svnoperatesessionid", sessionId);
		plugin.getPageCache().put("svninfo", svnInfo.toJSONString());

		String resourceMsg = null;
		// Only script and page have a localized noun; any other type leaves resourceMsg null for
		// the format calls below.
		if (SCRIPT.equalsIgnoreCase(type)) {
			resourceMsg = ResManager.loadKDString("脚本", "SvnOperationUtil_0", BOS_DEVPORTAL_BUSINESS);
		} else if ("page".equalsIgnoreCase(type)) {
			resourceMsg = ResManager.loadKDString("页面", "SvnOperationUtil_1", BOS_DEVPORTAL_BUSINESS);
		}

		// Prompts exist for revert, delete, lock, unlock and clean only; the clean prompt names
		// the workspace rather than the resource, so it takes no noun.
		String showMsg = null;
		if (SVN_REVERT.equals(operateKey)) {
			showMsg = String
					.format(ResManager.loadKDString("确定要将%s恢复到svn最新版本吗?", "SvnOperationUtil_2", BOS_DEVPORTAL_BUSINESS), resourceMsg);
		} else if (SVN_DELETE.equals(operateKey)) {
			showMsg = String.format(
					ResManager.loadKDString("确定要删除svn上的%s文件吗?", "SvnOperationUtil_4", BOS_DEVPORTAL_BUSINESS),
					resourceMsg);
		} else if (SVN_LOCK.equals(operateKey)) {
			showMsg = String.format(ResManager.loadKDString("是否确认锁定这个%s?", "SvnOperationUtil_6", BOS_DEVPORTAL_BUSINESS),
					resourceMsg);
		} else if (SVN_UNLOCK.equals(operateKey)) {
			showMsg = String.format(ResManager.loadKDString("是否确认解锁这个%s?", "SvnOperationUtil_8", BOS_DEVPORTAL_BUSINESS),
					resourceMsg);
		} else if (SVNCLEAN.equals(operateKey)) {
			showMsg = ResManager.loadKDString("确定要清理svn工作区间吗?", "SvnOperationUtil_9", BOS_DEVPORTAL_BUSINESS);
		}

		// The method ends after showing the Yes/No dialog; no SVN call is made here.
		plugin.getView().showConfirm(showMsg, MessageBoxOptions.YesNo,
				new ConfirmCallBackListener("svnOperateCallBack"));
	}

	/**
	 * @param key           操作类型
	 * @param id            脚本或页面ID
	 * @param type          操作类型，页面或脚本
	 * @param sessionId     sessionid
	 * @param plugin        form插件对象
	 * @category : 前置操作
	 */
	public static void beforeSvnOperate(String key, String id, String type, String sessionId,
			boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin) {
		// Only the application id from the lookup is used here. An app record resolves its SVN
		// path from the app id alone, while scripts and pages also pass their own id.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String svnPath = null;
		if (StringUtils.equals("app", type)) {
			svnPath = AppUtils.getSVNPathByAppId(bizAppId);
		}else{
			svnPath = AppUtils.getSVNPathByAppId(bizAppId, id);
		}
		// A missing SVN path stops the flow with a request to configure one in the development
		// platform first.
		if (svnPath == null) {
			plugin.getView().showMessage(ResManager.loadKDString("svn路径为空，请先到开发平台配置svn路径。",
					"SvnOperationUtil_10", BOS_DEVPORTAL_BUSINESS));
			return;
		}
		// 先尝试获取存在pageCache中的用户名和密码
		String userName = plugin.getPageCache().get(USERNAME);
		String passWord = plugin.getPageCache().get(PASSWORD);

		// Both fields must be non-blank to count as cached credentials. Without them, a blank
		// session id or the literal text "undefined" means there is nothing to look up, so the
		// login form opens straight away.
		boolean hasUserInfo = StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord);
		// 用户信息已经失效，而且浏览器session中也没有id
		if (!hasUserInfo && (StringUtils.isBlank(sessionId) || "undefined".equals(sessionId))) {
			showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
			return;
		}

		if (!hasUserInfo) {
			// 如果pageCache中没有，则尝试从sessionDao中获取数据
			String sessionKey = AppUtils.getSessionKey(svnPath, sessionId);
			// The session store, keyed by SVN path plus session id, holds the credentials as a
			// JSON string with username and password fields. A missing attribute sends the user to
			// log in.
			SessionDAO sessionDao = SessionDAOFactory.getSessionDAO(sessionId);
			String userInfoString = sessionDao.getAttribute(sessionKey);
			if (userInfoString == null) {
				showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
				return;
			}
			JSONObject userInfo = JSONObject.parseObject(userInfoString);
			userName = userInfo.getString(USERNAME);
			passWord = userInfo.getString(PASSWORD);
		}

		// Checked again because the session JSON may lack either field or hold blank values.
		hasUserInfo = StringUtils.isNotBlank(userName) && StringUtils.isNotBlank(passWord);
		if (!hasUserInfo) {
			showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
			return;
		}

		// 查看当前文件是否存在 和被哪个人锁定了
		String lockUser = getSVNLockUser(id, type, userName, passWord);
		// getSVNLockUser returns null when the file exists unlocked and "error_username" when the
		// repository root cannot be read with these credentials. It returns NOFILE when the file
		// is absent, and otherwise the lock owner's name.
		if (lockUser != null) {
			if ("error_username".equals(lockUser)) {
				showSvnLoginPage(key, id, type, plugin, bizAppId, sessionId);
				return;
			}

			// With a lock holder present, several keys are refused: lock by the holder is
			// redundant, and delete or lock is blocked whoever holds it, the caller included.
			// Unlock is blocked when someone else holds it, and every other key, such as revert or
			// log, passes through.
			String showMessage = getOperateMsgByKey(key);
			// An absent file blocks every key except svndiff and checkin; for example, svnlock
			// against NOFILE shows the message with the localized verb for lock filled in.
			if (NOFILE.equals(lockUser) && !"svndiff".equals(key) && !"checkin".equals(key)) {
				plugin.getView()
						.showMessage(String.format(
								ResManager.loadKDString("SVN上没有资源，无法%s。", "SvnOperationUtil_11",
										BOS_DEVPORTAL_BUSINESS),
								showMessage));
				return;
			} else if (!NOFILE.equals(lockUser)) {
				// 当前用户已锁定该资源，无需再次锁定
				if (SVN_LOCK.equals(key) && lockUser.equals(userName)) {
					plugin.getView().showMessage(ResManager.loadKDString("资源已经锁定，无需再次锁定。",
							"SvnOperationUtil_12", BOS_DEVPORTAL_BUSINESS));
					return;
				} else if (SVN_DELETE.equals(key) || SVN_LOCK.equals(key)) {
					plugin.getView()
							.showMessage(String.format(ResManager.loadKDString("资源已被%1$s锁定，无法%2$s，请优先解锁。",
									"SvnOperationUtil_13", BOS_DEVPORTAL_BUSINESS),
									lockUser, showMessage));
					return;
				} else if (SVN_UNLOCK.equals(key) && !lockUser.equals(userName)) {
					plugin.getView()
							.showMessage(String.format(
									ResManager.loadKDString("资源已被%1$s锁定，无法%2$s，请优先解锁。", "SvnOperationUtil_13",
											BOS_DEVPORTAL_BUSINESS),
									lockUser, showMessage));
					return;
				}
			}
		} else if (SVN_UNLOCK.equals(key)) {
			// A null owner means the file exists and is unlocked, so only unlock is refused here;
			// all other keys continue to svnOperate.
			plugin.getView().showMessage(ResManager.loadKDString("资源没有锁定，无需解锁。",
					"SvnOperationUtil_16", BOS_DEVPORTAL_BUSINESS));
			return;
		}
		// 执行对应的操作
		svnOperate(key, id, type, userName, passWord, isNeedSaveSvnMsg, plugin, sessionId);
	}

	/**
	 * @param operateKey operType
	 * @return 字符串
	 * @category : 转换
	 */
	public static String getOperateMsgByKey(String operateKey) {
		// Supplies the verb placed into beforeSvnOperate's block messages; keys without a case,
		// such as svndiff, return null. The key must not be null, since a switch on a null String
		// throws NullPointerException.
		String operateMsg = null;
		switch (operateKey) {
		case SVN_REVERT:
			operateMsg = ResManager.loadKDString("更新", "SvnOperationUtil_17", BOS_DEVPORTAL_BUSINESS);
			break;
		case SVN_DELETE:
			operateMsg = ResManager.loadKDString("删除", "SvnOperationUtil_18", BOS_DEVPORTAL_BUSINESS);
			break;
		case SVN_LOCK:
			operateMsg = ResManager.loadKDString("锁定", "SvnOperationUtil_19", BOS_DEVPORTAL_BUSINESS);
			break;
		case SVN_UNLOCK:
			operateMsg = ResManager.loadKDString("解锁", "SvnOperationUtil_20", BOS_DEVPORTAL_BUSINESS);
			break;
		case SVNCLEAN:
			operateMsg = ResManager.loadKDString("清理", "SvnOperationUtil_21", BOS_DEVPORTAL_BUSINESS);
			break;
		case "svnlog":
			operateMsg = ResManager.loadKDString("查看日志", "SvnOperationUtil_22", BOS_DEVPORTAL_BUSINESS);
			break;
		default:
			break;
		}

		return operateMsg;
	}

	/**
	 * @category: 弹出SVN登录页面
	 */
	private static void showSvnLoginPage(String key, String id, String type, AbstractFormPlugin plugin, String bizAppId,
			String oldSessionId) {

		// A fresh UUID replaces the marker under svnmsg. The caller's session id is kept under
		// old_svnmsg, so both stay in the page cache across the login dialog.
		String svnMsg = UUID.randomUUID().toString();
		// 先缓存原始的sessionId
		plugin.getPageCache().put("old_svnmsg", oldSessionId);
		// 再更换为新的sessionId
		plugin.getPageCache().put("svnmsg", svnMsg);

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);

		// The application id and the pending key, id and type travel to the bos_devp_svnlogin form
		// as custom parameters. Its closing is reported to the plugin through the svnlogincallback
		// close callback.
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setFormId("bos_devp_svnlogin");
		parameter.setCaption(ResManager.loadKDString("登录SVN", "SvnOperationUtil_23", BOS_DEVPORTAL_BUSINESS));
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogincallback"));

		// 当前页面要执行的操作
		parameter.setCustomParam("svnoperate", true);
		parameter.setCustomParam("svnoperatekey", key);
		parameter.setCustomParam("svnoperateid", id);
		parameter.setCustomParam("svnoperatetype", type);

		plugin.getView().showForm(parameter);
	}

	/**
	 * @category: 查看SVN上文件锁定得用户
	 * @param: id 文件ID, type 文件类型
	 * @return: 锁定用户
	 */
	public static String getSVNLockUser(String id, String type, String userName, String passWord) {
		// The credentials are added to the app's SVN settings so the repository client can
		// authenticate; getRepositoryAndCommitClient receives the password exactly as passed in,
		// not decoded.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileName = result.getString(FILENAME);
		JSONObject svnMsg = null;
		if(StringUtils.equals("app", type)){
			svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		}else{
			svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		}

		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);

		String svnPath = svnMsg.getString(SVNPATH);
		String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);

		Map<String, Object> commitClient = SVNUtil.getRepositoryAndCommitClient(svnMsg);
		SVNRepository repository = (SVNRepository) commitClient.get("repository");
		String root = null;
		// Passing true makes SVNKit contact the server. Root stays null only when that call
		// throws, because String.valueOf turns a null result into the text "null". A null root is
		// reported as error_username, which sends the caller back to the login form.
		try {
			root = String.valueOf(repository.getRepositoryRoot(true));
		} catch (SVNException e) {
			logger.error(e.getMessage());
		}

		if (root == null) {
			return "error_username";
		}

		// A decode failure is only logged, leaving the password as received for the existence
		// check and client below.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
		// 查看svn上是否存在资源文件
		boolean fileIsExist = isExitsFile(svnFilePath, userName, passWord);
		// Any failure of the existence check counts as absent. Only after that does a fresh
		// client, authenticated against the file path itself, read the lock info.
		if (!fileIsExist) {
			return NOFILE;
		}
		// 需要重新new一个客户端管理类
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
		SVNURL svnurl = null;
		try {
			svnurl = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			logger.error(e.getMessage());
		}
		String lockUser = null;
		// No info or no lock on the file yields null, which callers read as unlocked.
		SVNInfo doInfo = SVNCommonUtil.doInfo(clientManager, svnurl);
		if (doInfo != null) {
			if (doInfo.getLock() != null) {
				lockUser = doInfo.getLock().getOwner();
			}
		}

		return lockUser;
	}

	/**
	 * @category: 查看文件是否存在
	 */
	public static boolean isExitsFile(String svnFile, String userName, String password) {
		// Any exception, from URL parsing or the existence check, is logged and treated as absent,
		// which getSVNLockUser reports as NOFILE.
		try {
			SVNURL svnUrl = SVNURL.parseURIEncoded(svnFile);
			return SVNCommonUtil.isURLExist(svnUrl, userName, password);
		} catch (Exception e) {
			logger.error("SvnOperationUtil : file does not exits", e);
		}

		return false;
	}

	/**
	 * @category: 执行操作
	 * @param plugin plugin对象
	 */
	public static void svnOperate(String key, String id, String type, String userName, String passWord,
			Boolean isNeedSaveSvnMsg, AbstractFormPlugin plugin, String sessionId) {
		// The flag is a Boolean unboxed here, so a null value throws NullPointerException. When
		// true, the session id is pushed to the client as the SAVE_JSESSION_ID action under the
		// svnmsg field.
		if (isNeedSaveSvnMsg) {
			JSONObject saveSvnMsg = new JSONObject();
			saveSvnMsg.put("svnmsg", sessionId);
			((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction("SAVE_JSESSION_ID",
					saveSvnMsg);
		}

		// Unknown keys do nothing. The password is still as received here: revert, lock and unlock
		// decode it themselves, delete forwards it unchanged, and log hands it to the log form.
		switch (key) {
		case "checkin":
			checkIn(id, type, plugin);
			break;
		case "svndiff":
			svnDiff(id, type, plugin);
			break;
		case "svnlog":
			svnLog(id, type, userName, passWord, plugin, sessionId);
			break;
		case SVN_REVERT:// SVN恢复操作
			svnRevert(id, type, userName, passWord, plugin);
			break;
		case SVN_DELETE:// SVN删除操作
			svnDelete(id, type, userName, passWord, plugin);
			break;
		case "svnmove":
			svnMove(id, type, plugin);
			break;
		case SVN_LOCK:// SVN锁定文件
			svnLock(id, type, userName, passWord, plugin);
			break;
		case SVN_UNLOCK:// 解锁
			svnUnlock(id, type, userName, passWord, plugin);
			break;
		case SVNCLEAN:// 清理
			svnCleanUp(id, type, plugin);
			break;
		default:
			break;
		}
	}

	/**
	 * @category: svn提交
	 */
	public static void checkIn(String id, String type, AbstractFormPlugin plugin) {
		// Placeholder that only shows a localized notice; nothing is committed.
		plugin.getView().showMessage(ResManager.loadKDString("正在努力开发中，敬请期待。",
				"SvnOperationUtil_24", BOS_DEVPORTAL_BUSINESS));
	}

	/**
	 * 功能描述：svn查看差异
	 */
	public static void svnDiff(String id, String type, AbstractFormPlugin plugin) {
		// Errors from reading the app's SVN settings come back under the upper-case ERROR key and
		// stop the diff with that text shown.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileNumber = result.getString(FILENAME);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);

		if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
			plugin.getView().showMessage(svnMsg.get("ERROR").toString());
			return;
		}

		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("bos_devp_svndiff");
		parameter.setPageId(UUID.randomUUID().toString());
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
		// Page file names end in .dym, so dropping the last four characters leaves the form number
		// for the caption; for example, demo.dym becomes demo. Script names keep .ks.
		if ("page".equals(type)) {
			fileNumber = fileNumber.substring(0, fileNumber.length() - 4);
		}

		parameter.setCaption(String.format(
				ResManager.loadKDString("svn差异比较(%s)", "SvnOperationUtil_25", BOS_DEVPORTAL_BUSINESS), fileNumber));
		parameter.setCustomParam(SVNPATH, svnMsg.getString(SVNPATH));
		// The diff form gets the fixed versions locale and head, opens as a 1200 by 760 modal, and
		// has a random page id, so each call opens a new page instance.
		parameter.setCustomParam("oldversion", "locale");
		parameter.setCustomParam("newversion", "head");
		OpenStyle style = new OpenStyle();
		// 弹出弹窗的样式
		StyleCss cssStyle = new StyleCss();
		cssStyle.setHeight("760");
		cssStyle.setWidth("1200");
		style.setInlineStyleCss(cssStyle);
		style.setShowType(ShowType.Modal);
		parameter.setOpenStyle(style);
		plugin.getView().showForm(parameter);
	}

	/**
	 * 功能描述：svn查看日志
	 */
	public static void svnLog(String id, String type, String userName, String passWord, AbstractFormPlugin plugin,
			String sessionId) {
		// Scripts and cards share the bos_devp_svnlog form and pages use bos_devp_pagesvnlog; any
		// other type, app included, opens nothing.
		if (SCRIPT.equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
		} else if ("page".equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_pagesvnlog", plugin, sessionId);
		} else if ("card".equalsIgnoreCase(type)) {
			showSvnLog(id, type, userName, passWord, "bos_devp_svnlog", plugin, sessionId);
		}
	}

	private static void showSvnLog(String id, String type, String userName, String passWord, String svnLogFormId,
			AbstractFormPlugin plugin, String sessionId) {
		// The caption shows the file name with its extension. The SVN path must be present, since
		// toString is called on it directly.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		String fileNumber = result.getString(FILENAME);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
			plugin.getView().showMessage(svnMsg.get("ERROR").toString());
			return;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(svnLogFormId);
		parameter.setCaption(String.format(ResManager.loadKDString("svn日志(%s)", "SvnOperationUtil_26",
				BOS_DEVPORTAL_BUSINESS), fileNumber));
		parameter.setCustomParam("type", type);
		parameter.setCustomParam("id", id);
		parameter.setCustomParam("svnpath", svnMsg.get(SVNPATH).toString());
		// Credentials and the session id are handed to the log form as received, the password not
		// decoded; closing the form reports back through svnlogcallback.
		parameter.setCustomParam(USERNAME, userName);
		parameter.setCustomParam(PASSWORD, passWord);
		parameter.setCustomParam("sessionid", sessionId);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "svnlogcallback"));
		plugin.getView().showForm(parameter);
	}

	/**
	 * @category: svn恢复最新版本
	 * @param id       脚本、页面或应用ID
	 * @param type     操作类型，页面、脚本或应用
	 * @param passWord 密码
	 * @param plugin   Form插件对象
	 */
	public static void svnRevert(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {

		// Decoded once here, so each revert variant below works with the decoded password; a
		// failure is logged and the received value is kept.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		if (SCRIPT.equalsIgnoreCase(type)) {
			svnRevertScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			svnRevertPage(id, userName, passWord, plugin);
		} else if ("app".equalsIgnoreCase(type)) {
			svnRevertAppMetadata(id, userName, passWord, plugin);
		}
	}

	private static void svnRevertAppMetadata(String bizAppId, String userName, String passWord,
			AbstractFormPlugin plugin) {
		// The id is an application id. The cached record supplies the cloud id needed by
		// deployAppMetadata and, further down, the master id.
		DynamicObject obj = BusinessDataServiceHelper.loadSingleFromCache(bizAppId, BOS_DEVPORTAL_BIZAPP);
		String bizCloudId = obj.getString("bizcloud_id");
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId);
		String svnPath = svnMsg.getString(SVNPATH);
		// 获取应用关联的文件
		List<DeployFile> list = MetadataDao.getAppDeployFile(bizAppId);

		ILocaleString name = null;
		int restored = 0;
		// Each deploy file is fetched into memory and redeployed. Unreadable files are skipped and
		// restored counts only deployed ones, so two readable files out of three give 2.
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);

				// Buffer receiving the remote file bytes, which are then read as UTF-8 text.
				OutputStream output = new ByteArrayOutputStream();
				// 需要重新new一个客户端管理类
				SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
				// 判断远程路径存不存在，存在：复制远程的内容
				try {
					SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
				} catch (Exception e) {
					// 读取失败则跳过该文件
					continue;
				}
				byte[] byteArr = ((ByteArrayOutputStream) output).toByteArray();
				String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);
				MetadataDao.deployAppMetadata(svnFilecontent, bizCloudId);
				restored++;
			}

			// 导入成功
			DynamicObject appObj = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP,
					"id,type,name,masterid");
			// Reloaded with only id, type, name and masterid. Type 2 with a master id rebuilds the
			// runtime app metadata under the master id, which is read from the cached record obj.
			name = appObj.getLocaleString("name");
			// 扩展类型时按masterid重新生成运行态
			if (appObj.getString("type").equals("2") && !StringUtils.isBlank(appObj.getString(MASTERID))) {
				bizAppId = obj.getString(MASTERID);
			}
			MetadataDao.rebuildRuntimeAppMetaById(bizAppId);
		}
		// Success needs both a loaded name and at least one redeployed file, so an empty file list
		// or all-failed reads end in the error notification. No console entry is written for apps.
		if (name != null && restored > 0) {
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已成功将应用信息（菜单、功能分组）恢复到svn最新版本。",
					"SvnOperationUtil_27", BOS_DEVPORTAL_BUSINESS));
		} else {
			plugin.getView().showErrorNotification(ResManager.loadKDString("应用信息（菜单、功能分组）恢复到svn最新版本失败。",
					"SvnOperationUtil_28", BOS_DEVPORTAL_BUSINESS));
		}
	}

	/**
	 * @category: 页面恢复SVN最新版本
	 * @param formId   页面ID
	 * @param userName SVN用户名
	 * @param passWord SVN密码
	 * @param plugin   Form插件对象
	 */
	private static void svnRevertPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {

		// The unit relation row supplies the business unit and application that deployMetadata
		// needs for the page; the row must exist for this form.
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp",
				new QFilter[] { qFormId });
		String bizUnitId = pageRelInfo.getString("bizunit");
		String bizAppId = pageRelInfo.getString(BIZAPP);

		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		// 查询表单带的子项文件名
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);

		ILocaleString name = null;
		int restored = 0;
		// Same pattern as the app revert: unreadable files are skipped and restored counts
		// successful deployments.
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);
				OutputStream output = new ByteArrayOutputStream();
				// 需要重新new一个客户端管理类
				SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
				// 判断远程路径存不存在，存在：复制远程的内容
				try {
					SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
				} catch (Exception e) {
					continue;
				}
				byte[] byteArr = ((ByteArrayOutputStream) output).toByteArray();
				String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);

				MetadataDao.deployMetadata(svnFilecontent, bizUnitId, bizAppId);
				restored++;
			}
			// 导入成功
			DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "id,type,name,masterid");
			// An extension form, type 2 with a master id, has its runtime metadata rebuilt under
			// the master id instead of its own.
			name = obj.getLocaleString("name");
			// 扩展类型时按masterid重新生成运行态
			if (obj.getString("type").equals("2") && !StringUtils.isBlank(obj.getString(MASTERID))) {
				formId = obj.getString(MASTERID);
			}

			MetadataDao.rebuildRuntimeMetaById(formId);
		}

		String consoleString = null;
		// On success the console line names the page in the current locale; on failure it repeats
		// the notification text.
		if (name != null && restored > 0) {
			plugin.getView().showSuccessNotification(ResManager.loadKDString("已成功将页面恢复到svn最新版本。",
					"SvnOperationUtil_29", BOS_DEVPORTAL_BUSINESS));
			consoleString = String.format(ResManager.loadKDString("成功将页面“%s”恢复到SVN最新版本。", "SvnOperationUtil_30", BOS_DEVPORTAL_BUSINESS),
					name.getLocaleValue());
		} else {
			plugin.getView().showErrorNotification(ResManager.loadKDString("页面恢复到svn最新版本失败。",
					"SvnOperationUtil_32", BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("页面恢复到svn最新版本失败。", "SvnOperationUtil_32", BOS_DEVPORTAL_BUSINESS);
		}
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @category: 脚本恢复SVN最新版本
	 * @param id       脚本ID
	 * @param userName SVN用户名
	 * @param passWord SVN密码
	 * @param plugin   Form插件对象
	 */
	private static void svnRevertScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// The script record must exist. Its number and application id locate the file number.ks
		// under the metadata folder; for example, number demo gives metadata/demo.ks.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String bizAppId = scriptInfo.getString(BIZAPPID);

		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		// 脚本在svn上的文件路径
		String svnFilePath = String.format("%s/metadata/%s.ks", svnPath, scriptNumber);

		OutputStream output = new ByteArrayOutputStream();
		// 需要重新new一个客户端管理类
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnFilePath, userName, passWord);
		// Unlike page and app reverts, a read failure here is not caught and propagates to the
		// caller.
		SVNCommonUtil.doGetFileContent(clientManager, null, svnFilePath, output);
		byte[] byteArr = ((ByteArrayOutputStream) output).toByteArray();
		String svnFilecontent = new String(byteArr, StandardCharsets.UTF_8);

		// The file content is parsed as a DeployScript. Only the first script entry's context is
		// copied into txt_scriptcontext_tag, so the file must contain at least one script.
		DcxmlSerializer serializer = new DcxmlSerializer(DeployScript.getDCBinder());
		serializer.setColloctionIgnorePKValue(true);
		DeployScript deployNew = (DeployScript) serializer.deserializeFromString(svnFilecontent, null);

		List<DynamicObject> dynamicObjects = deployNew.getScripts();
		scriptInfo.set("txt_scriptcontext_tag", dynamicObjects.get(0).get("context"));
		scriptInfo.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
		// Formatting to text and parsing back drops milliseconds, so 12:30:45.678 is stored as
		// 12:30:45.0.
		scriptInfo.set("modifydate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
		// The record is saved before the cache entry named by its classname field is removed, so a
		// reload after removal finds the restored text.
		SaveServiceHelper.save(new DynamicObject[] { scriptInfo });
		// 清缓存
		MetaCacheUtils.removeDistributeCache(new String[] { scriptInfo.getString("classname") });

		plugin.getView().showMessage(ResManager.loadKDString("已成功将脚本恢复到svn最新版本。",
				"SvnOperationUtil_34", BOS_DEVPORTAL_BUSINESS));
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, String.format(ResManager.loadKDString("成功将脚本“%s.ks”恢复到SVN最新版本。", "SvnOperationUtil_35", BOS_DEVPORTAL_BUSINESS),
				scriptNumber));
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @category: svn删除操作
	 * @param id   脚本或页面ID
	 * @param type 操作类型，页面或脚本
	 */
	public static void svnDelete(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		// Only scripts and pages can be deleted, and the password is forwarded as received,
		// without decoding.
		if (SCRIPT.equalsIgnoreCase(type)) {
			svnDeleteScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			svnDeletePage(id, userName, passWord, plugin);
		}
	}

	/**
	 * 功能描述： SVN删除页面操作
	 */
	private static void svnDeletePage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {

		// The page goes to deleteSVN as form id and form number in a one-element array.
		// Credentials and a localized commit note are added to the app's SVN settings.
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		String formNumber = MetadataDao.getNumberById(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);
		svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37", BOS_DEVPORTAL_BUSINESS));
		JSONArray forms = new JSONArray();
		JSONObject form = new JSONObject();
		form.put("formid", formId);
		form.put("formnumber", formNumber);
		forms.add(form);
		JSONObject checkInMsg = SVNUtil.deleteSVN(svnMsg, forms);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		// Any ERROR value means failure, classified by substring. Locked gives the lock message
		// and Authentication required or 403 Forbidden the credential message; any other text is
		// reported as the page metadata being absent on SVN.
		if (checkInMsg.get("ERROR") != null) {
			if (checkInMsg.get("ERROR") != null && checkInMsg.get("ERROR").toString().indexOf("Locked") != -1) {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。",
						"SvnOperationUtil_38", BOS_DEVPORTAL_BUSINESS));
				consoleString = ResManager.loadKDString("删除失败，原因：SVN上的页面元数据已锁定，无法删除。请先联系锁定人解锁。",
						"SvnOperationUtil_39", BOS_DEVPORTAL_BUSINESS);
			} else if (checkInMsg.get("ERROR") != null && (checkInMsg.get("ERROR").toString()
					.indexOf(AUTHENTICATIONREQUIRED) != -1
					|| checkInMsg.get("ERROR").toString().indexOf(FORBIDDEN) != -1)) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN删除失败。原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_41", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据不存在，无法删除。",
						"SvnOperationUtil_42", BOS_DEVPORTAL_BUSINESS));
				consoleString = ResManager.loadKDString("SVN删除失败，原因：SVN上页面元数据不存在，无法删除。",
						"SvnOperationUtil_43", BOS_DEVPORTAL_BUSINESS);
			}
		} else {
			// No ERROR key means the delete went through.
			plugin.getView().showMessage(ResManager.loadKDString("已成功删除svn上的页面文件。",
					"SvnOperationUtil_44", BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("成功删除SVN上的页面文件。",
					"SvnOperationUtil_45", BOS_DEVPORTAL_BUSINESS);
		}

		// A console entry is sent for every outcome, success or failure.
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * 功能描述：SVN删除脚本操作
	 */
	private static void svnDeleteScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// The script record must exist. Its application id selects the SVN settings, and
		// deleteScript receives a one-element array holding this id.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(id, IDE_PLUGINSCRIPT);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		svnMsg.put(USERNAME, userName);
		svnMsg.put(PASSWORD, passWord);
		svnMsg.put("annotation", ResManager.loadKDString("svn 操作-删除", "SvnOperationUtil_37", BOS_DEVPORTAL_BUSINESS));
		JSONArray scriptIds = new JSONArray();
		scriptIds.add(id);
		JSONObject checkInMsg = ScriptOperationUtil.deleteScript(svnMsg, scriptIds);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		// 删除结果的错误在error下，取svn客户端失败时在ERROR下
		Object error = checkInMsg.get(ERROR) != null ? checkInMsg.get(ERROR) : checkInMsg.get("ERROR");
		// Same substring classification as page delete, except unrecognised errors show their own
		// text in both the message and the console line.
		if (error != null) {

			if (error.toString().indexOf("Locked") != -1) {
				plugin.getView().showMessage(ResManager.loadKDString("svn上页面元数据被锁定，无法删除，请找锁定人先解锁。",
						"SvnOperationUtil_38", BOS_DEVPORTAL_BUSINESS));
				consoleString = ResManager.loadKDString("删除失败，原因：SVN上的页面元数据已锁定，无法删除。请先联系锁定人解锁。",
						"SvnOperationUtil_39", BOS_DEVPORTAL_BUSINESS);
			} else if (error.toString().indexOf(AUTHENTICATIONREQUIRED) != -1
					|| error.toString().indexOf(FORBIDDEN) != -1) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN删除失败。原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_41", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(String.format(
						ResManager.loadKDString("删除失败：%s", "SvnOperationUtil_46", BOS_DEVPORTAL_BUSINESS), error));
				consoleString = String.format(
						ResManager.loadKDString("svn删除失败,原因:%s", "SvnOperationUtil_47", BOS_DEVPORTAL_BUSINESS), error);
			}
		} else {
			plugin.getView().showMessage(ResManager.loadKDString("已成功删除svn上的脚本文件。",
					"SvnOperationUtil_48", BOS_DEVPORTAL_BUSINESS));
			consoleString = ResManager.loadKDString("成功删除SVN上的脚本文件。",
					"SvnOperationUtil_49", BOS_DEVPORTAL_BUSINESS);
		}
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @category: svn移动操作
	 */
	public static void svnMove(String id, String type, AbstractFormPlugin plugin) {
		// Placeholder that only shows a localized notice; nothing moves on SVN.
		plugin.getView().showMessage(ResManager.loadKDString("开发中。。。",
				"SvnOperationUtil_50", BOS_DEVPORTAL_BUSINESS));
	}

	/**
	 * @category: svn锁定操作
	 */
	public static void svnLock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {

		// Decoded here; a decode failure is logged and the received value is used.
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		// Only scripts and pages can be locked; other types do nothing.
		if (SCRIPT.equalsIgnoreCase(type)) {
			svnLockScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			svnLockPage(id, userName, passWord, plugin);
		}
	}

	/**
	 * 功能描述：页面元数据锁定操作
	 *
	 * @param userName 用户名
	 * @param passWord 密码
	 * @param formId   表单id
	 * @param plugin   form表单插件
	 */
	private static void svnLockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		// One URL is built per deploy file of the form, and the list must be non-null here. A path
		// that fails to parse leaves a null slot in the array passed to lockSvn.
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
		SVNURL[] lockUrls = new SVNURL[list.size()];
		for (int i = 0; i < list.size(); i++) {
			String fileName = list.get(i).getFileName();
			String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);
			try {
				lockUrls[i] = SVNURL.parseURIEncoded(svnFilePath);
			} catch (SVNException e) {
				logger.error(e);
			}
		}
		// The client is authenticated against the app's SVN path rather than each file.
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		try {
			SVNCommonUtil.lockSvn(clientManager, lockUrls, true,
					ResManager.loadKDString("svn 操作-锁定", "SvnOperationUtil_51", BOS_DEVPORTAL_BUSINESS));
		} catch (Exception e) {
			// Authentication required or 403 Forbidden in the exception text selects the
			// credential message, and anything else shows the raw exception text. Either way a
			// console entry is sent and the method returns before the success path.
			if (e.getMessage() != null
					&& (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1 || e.getMessage().indexOf(FORBIDDEN) != -1)) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN锁定失败。原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_52", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				consoleString = String.format(ResManager.loadKDString("svn锁定失败,原因:%s",
						"SvnOperationUtil_53", BOS_DEVPORTAL_BUSINESS), e.getMessage());
			}

			consoleData.put(OUTPUT, consoleString);
			((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
					consoleData);
			return;
		}
		// On success the form's localized name, loaded from bos_formmeta, goes into the console
		// line.
		plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该页面。","SvnOperationUtil_54", BOS_DEVPORTAL_BUSINESS));
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
		ILocaleString name = obj.getLocaleString("name");
		consoleString = String.format(ResManager.loadKDString("成功锁定页面“%s”。", "SvnOperationUtil_55", BOS_DEVPORTAL_BUSINESS),
				name.getLocaleValue());
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * 功能描述：脚本锁定操作
	 */
	private static void svnLockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// Loaded from cache. The lock target is the single file number.ks, and the console line
		// names that file.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String fileName = String.format("%s.ks", scriptNumber);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		SVNURL[] lockUrls = new SVNURL[1];
		String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);
		try {
			lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			logger.error(e);
		}
		// Same client setup and failure classification as page locking, with one URL.
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		try {
			SVNCommonUtil.lockSvn(clientManager, lockUrls, true,
					ResManager.loadKDString("svn 操作-锁定", "SvnOperationUtil_51", BOS_DEVPORTAL_BUSINESS));
		} catch (Exception e) {
			if (e.getMessage() != null
					&& (e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1 || e.getMessage().indexOf(FORBIDDEN) != -1)) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN锁定失败。原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_52", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				consoleString = String.format(ResManager.loadKDString("svn锁定失败,原因:%s",
						"SvnOperationUtil_53", BOS_DEVPORTAL_BUSINESS), e.getMessage());
			}

			consoleData.put(OUTPUT, consoleString);
			((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
					consoleData);
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功锁定该脚本。",
				"SvnOperationUtil_56", BOS_DEVPORTAL_BUSINESS));
		consoleString = String.format(ResManager.loadKDString("成功锁定脚本“%s”。", "SvnOperationUtil_57", BOS_DEVPORTAL_BUSINESS),
				fileName);
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @category: svn解锁操作
	 */
	public static void svnUnlock(String id, String type, String userName, String passWord, AbstractFormPlugin plugin) {
		try {
			passWord = Encrypters.decode(passWord);
		} catch (Exception e) {
			logger.error(e.getMessage());
		}

		// Only scripts and pages can be unlocked, using the password decoded just above.
		if (SCRIPT.equalsIgnoreCase(type)) {
			svnUnlockScript(id, userName, passWord, plugin);
		} else if ("page".equalsIgnoreCase(type)) {
			svnUnlockPage(id, userName, passWord, plugin);
		}
	}

	/**
	 * 功能描述：页面元数据解锁
	 *
	 * @param userName 用户名
	 * @param passWord 密码
	 * @param formId   表单id
	 * @param plugin   form表单插件
	 */
	private static void svnUnlockPage(String formId, String userName, String passWord, AbstractFormPlugin plugin) {
		// Only files that exist on SVN are collected, each checked with isURLExist. If none exist,
		// an empty array reaches doUnLock.
		String bizAppId = MetadataDao.getAppIdByFormId(formId);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, formId);
		String svnPath = svnMsg.getString(SVNPATH);
		List<DeployFile> list = MetadataDao.getFormDeployFile(formId);
		JSONArray lockUrls = new JSONArray();
		if (null != list && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String fileName = list.get(i).getFileName();
				String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);
				SVNURL url = null;
				try {
					url = SVNURL.parseURIEncoded(svnFilePath);
				} catch (SVNException e1) {
					logger.error(e1);
				}
				boolean urlExist = SVNCommonUtil.isURLExist(url, userName, passWord);
				if (urlExist) {
					lockUrls.add(url);
				}
			}
		}
		// Copies the collected JSONArray entries back into a typed SVNURL array for doUnLock.
		SVNURL[] fileUrls = new SVNURL[lockUrls.size()];
		for (int i = 0; i < lockUrls.size(); i++) {
			fileUrls[i] = (SVNURL) lockUrls.get(i);
		}
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		String consoleString = "";
		try {
			SVNCommonUtil.doUnLock(clientManager, fileUrls, true);
		} catch (Exception e) {
			// Unlock failures match only Authentication required for the credential message; a 403
			// Forbidden text falls to the generic branch showing the raw message.
			if (e.getMessage() != null && e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN解锁失败，原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_58", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				consoleString = String.format(ResManager.loadKDString("svn解锁失败,原因:%s",
						"SvnOperationUtil_59", BOS_DEVPORTAL_BUSINESS), e.getMessage());
			}

			consoleData.put(OUTPUT, consoleString);
			((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
					consoleData);
			return;
		}
		plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该页面。",
				"SvnOperationUtil_60", BOS_DEVPORTAL_BUSINESS));
		// On success the localized form name is read for the console line.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, "name");
		ILocaleString name = obj.getLocaleString("name");
		consoleString = String.format(ResManager.loadKDString("成功解锁页面“%s”。", "SvnOperationUtil_61", BOS_DEVPORTAL_BUSINESS),
				name.getLocaleValue());
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * 功能描述：脚本解锁
	 *
	 * @param userName 用户名
	 * @param passWord 密码
	 * @param id       脚本id
	 * @param plugin   form表单插件
	 */
	private static void svnUnlockScript(String id, String userName, String passWord, AbstractFormPlugin plugin) {
		// Single-file unlock of number.ks with the same failure handling as page unlocking, but
		// without an existence check.
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT);
		String scriptNumber = scriptInfo.getString(TXT_SCRIPTNUMBER);
		String fileName = String.format("%s.ks", scriptNumber);
		String bizAppId = scriptInfo.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String svnPath = svnMsg.getString(SVNPATH);
		SVNURL[] lockUrls = new SVNURL[1];
		String svnFilePath = String.format(METADATA_FILE_PATH, svnPath, fileName);
		try {
			lockUrls[0] = SVNURL.parseURIEncoded(svnFilePath);
		} catch (SVNException e) {
			logger.error(e);
		}
		SVNClientManager clientManager = SVNCommonUtil.authSvn(svnPath, userName, passWord);
		JSONObject consoleData = new JSONObject();
		String consoleString = "";
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		try {
			SVNCommonUtil.doUnLock(clientManager, lockUrls, true);
		} catch (Exception e) {
			if (e.getMessage() != null && e.getMessage().indexOf(AUTHENTICATIONREQUIRED) != -1) {
				String msg = ResManager.loadKDString("svn用户名密码错误或没有写权限，请检查后再试。",
						SVNOPERATIONUTIL_40, BOS_DEVPORTAL_BUSINESS);
				plugin.getView().showMessage(msg);
				consoleString = ResManager.loadKDString("SVN解锁失败，原因：SVN用户名密码错误或没有写权限，请检查后再试。",
						"SvnOperationUtil_58", BOS_DEVPORTAL_BUSINESS);
			} else {
				plugin.getView().showMessage(e.getMessage());
				consoleString = String.format(ResManager.loadKDString("svn解锁失败,原因:%s",
						"SvnOperationUtil_59", BOS_DEVPORTAL_BUSINESS), e.getMessage());
			}

			consoleData.put(OUTPUT, consoleString);
			((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
					consoleData);
			return;
		}

		plugin.getView().showMessage(ResManager.loadKDString("已成功解锁该脚本。",
				"SvnOperationUtil_62", BOS_DEVPORTAL_BUSINESS));
		consoleString = String.format(ResManager.loadKDString("成功解锁脚本“%s”。", "SvnOperationUtil_63", BOS_DEVPORTAL_BUSINESS),
				fileName);
		consoleData.put(OUTPUT, consoleString);
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @param type 操作类型
	 * @param id   脚本或页面ID
	 * @category: svn清理操作
	 */
	public static void svnCleanUp(String id, String type, AbstractFormPlugin plugin) {
		// The local working copy path comes from the app's SVN settings, passes through
		// AppUtils.checkFilePath, and that directory goes to AppUtils.deleteKd. The success
		// message and console entry follow without inspecting any result.
		JSONObject result = getBizAppIdAndFileNameByType(type, id);
		String bizAppId = result.getString(BIZAPPID);
		JSONObject svnMsg = SVNUtil.getSVNMsgByAppId(bizAppId, id);
		String localPath = svnMsg.getString("localpath");
		String checkLocalPath = AppUtils.checkFilePath(localPath);
		File file = new File(checkLocalPath);
		AppUtils.deleteKd(file);

		plugin.getView().showMessage(ResManager.loadKDString("已成功清理svn工作区间。",
				"SvnOperationUtil_64", BOS_DEVPORTAL_BUSINESS));

		JSONObject consoleData = new JSONObject();
		consoleData.put("date", new SimpleDateFormat(DATEFM).format(new Date()));
		consoleData.put(OUTPUT, ResManager.loadKDString("已成功清理svn工作区间。",
				"SvnOperationUtil_64", BOS_DEVPORTAL_BUSINESS));
		((IClientViewProxy) plugin.getView().getService(IClientViewProxy.class)).addAction(CONSOLE_KDEMARK,
				consoleData);
	}

	/**
	 * @param type 操作类型
	 * @param id   脚本或页面ID
	 * @return 应用ID、文件名称
	 * @category: 获取对象应用ID和文件名称
	 */
	public static JSONObject getBizAppIdAndFileNameByType(String type, String id) {
		// Unknown types return all three fields null, and bizunitid is filled only for pages.
		JSONObject result = new JSONObject();
		String bizAppId = null;
		String fileNumber = null;
		String bizUnitId = null;

		// Scripts are read from the cache with only number and app id loaded; number demo gives
		// demo.ks.
		if (SCRIPT.equalsIgnoreCase(type)) {
			DynamicObject scriptObject = BusinessDataServiceHelper.loadSingleFromCache(id, IDE_PLUGINSCRIPT,
					"txt_scriptnumber,bizappid");
			bizAppId = scriptObject.getString(BIZAPPID);
			fileNumber = scriptObject.getString(TXT_SCRIPTNUMBER) + ".ks";
		} else if ("page".equalsIgnoreCase(type)) {
			// Pages get number.dym plus app and unit ids from the metadata DAO. When the app id is
			// empty, both ids are reread from the unit relation table by form id, overriding the
			// unit id found earlier.
			fileNumber = MetadataDao.getNumberById(id) + ".dym";
			bizAppId = MetadataDao.getAppIdByFormId(id);
			bizUnitId = MetadataDao.getUnitIdFromUnitrel(id);
			
			if(StringUtils.isEmpty(bizAppId)){
				QFilter qFormId = new QFilter("form", "=", id);
				DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform",
						"bizapp,bizunit", new QFilter[] { qFormId });
				bizAppId = pageRelInfo.getString(BIZAPP);
				bizUnitId = pageRelInfo.getString("bizunit");
			}
			
		} else if ("app".equalsIgnoreCase(type)) {
			// For apps the id is itself the application id, and the file is number.app.
			bizAppId = id;
			DynamicObject app = BusinessDataServiceHelper.loadSingle(bizAppId, BOS_DEVPORTAL_BIZAPP, "number");
			fileNumber = app.getString("number") + ".app";
		}

		// Keys match what callers read back: bizappid and filename through the constants,
		// bizunitid as a literal.
		result.put(BIZAPPID, bizAppId);
		result.put(FILENAME, fileNumber);
		result.put("bizunitid", bizUnitId);

		return result;
	}
}
