/*
 * Static helpers that a developer-portal form plugin calls to open modal dialogs for creating,
 * deleting, moving, renaming, importing, exporting and viewing plugin scripts stored in
 * ide_pluginscript. Each dialog method reads ids from the JSON argument, fills custom parameters
 * on a FormShowParameter, registers a named close callback on the plugin, and writes node details
 * to the plugin's page cache so they are still there after the dialog closes. The SVN overload of
 * deleteScript turns each script id into its number, builds three repository paths from it and
 * deletes those found in one commit per script. Recycle-bin records and the current application id
 * are built from database rows, the page cache and form parameters.
 */
package kd.bos.devportal.business.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.devportal.common.hosting.SVNUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.encrypt.Encrypters;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.auth.BasicAuthenticationManager;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.auth.SVNAuthentication;
import org.tmatesoft.svn.core.auth.SVNPasswordAuthentication;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNCommitClient;

/**
 * 脚本节点相关操作工具类
 */

public class ScriptOperationUtil {

 	/**
 	 * Used only to log failures while decoding the password or opening the SVN repository in the
 	 * SVN deleteScript overload.
 	 */
 	private final static Log logger = LogFactory.getLog("ScriptOperationUtil");

	/**
	 * Keys shared by the incoming JSON arguments, the custom parameters of the opened dialogs and
	 * the page cache entries.
	 */
	private final static String NODEID = "nodeid";
    private final static String NODETYPE = "nodetype";
    private final static String BIZAPPID = "bizappid";
    private final static String BOS_DEVPORTAL_BUSINESS ="bos-devportal-business";
    private final static String SCRIPT = "script";//菜单类型：script
    private final static String TXT_SCRIPTNAME = "txt_scriptname";//脚本名称字段
	private final static String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private final static String TXT_SCRIPTNUMBER = "txt_scriptnumber";//脚本编码字段
	private static final String ERROR = "error"; //返回svn提交信息错误
	private static final String UNOPEN = "unopen"; //未打开的脚本
	private static final String SCRIPTID = "scriptid"; //脚本id
	private static final String BIZUNITID = "bizunitid";//业务组件id
	/**
	 * Public because it is the value passed as the "type" parameter of the export dialog, marking
	 * the export as a script export.
	 */
	public static final String SCRIPTTYPE = "SCRIPT_TYPE";//标识窗口导出类型  脚本类型
	private static final String NUMBER = "number"; //脚本编码
	private static final String BIZUNIT = "bizunit"; //业务单元字段

	
	/**
	 * 新建插件脚本
	 * @param arg
	 * @param plugin
	 */
	public static void addNewScript(JSONObject arg, AbstractFormPlugin plugin) {
    	// The meaning of nodeId depends on nodeType, as resolved in configParamById: a business
    	// unit id for "unit", a form id for "page", or a script id for "script".
    	String nodeId = arg.getString(NODEID);
    	String nodeType = arg.getString(NODETYPE);	//此时可能是单据或者树节点，因为右击弹出选项可能在树根，或者单据节点，都需要取自定义参数
    	String appId = arg.getString(BIZAPPID);

		FormShowParameter parameter = new FormShowParameter();
		// Sets the type, bizappid, bizunitid and nodetype parameters before the form-specific
		// settings; the unit id it returns is not used here.
		configParamById(nodeId, nodeType, appId, parameter, plugin);
		parameter.setFormId("bos_devp_newscript");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "newscriptcloseaction" is what the plugin receives when the dialog closes,
		// so it must match the plugin's callback handling.
		parameter.setCloseCallBack(new CloseCallBack(plugin, "newscriptcloseaction"));
		parameter.setCaption(ResManager.loadKDString("新建插件脚本", "ScriptOperationUtil_0", BOS_DEVPORTAL_BUSINESS, new Object[0]));
		parameter.setCustomParam("scene", "newscript");
		parameter.setCustomParam(NODEID, nodeId);

		plugin.getView().showForm(parameter);

		//保存当前触发的节点信息
		plugin.getPageCache().put("nodetype", nodeType);
		// The node id is cached only for page nodes. For unit or script nodes the cache keeps any
		// nodeid stored earlier, while nodetype is always overwritten.
		if("page".equals(nodeType)){
			plugin.getPageCache().put("nodeid", nodeId);
		}
		
	}
	
	/**
	 * 新建空白脚本
	 * @param arg
	 * @param plugin
	 */
	public static void addNewBlankScript(JSONObject arg, AbstractFormPlugin plugin) {
    	String nodeId = arg.getString(NODEID);
    	String nodeType = arg.getString(NODETYPE);	//此时可能是单据或者树节点，因为右击弹出选项可能在树根，或者单据节点，都需要取自定义参数
    	String appId = arg.getString(BIZAPPID);
		
		FormShowParameter parameter = new FormShowParameter();
		// Same parameter setup as addNewScript, but this dialog gets no "scene" or "nodeid" custom
		// parameter.
		configParamById(nodeId, nodeType, appId, parameter, plugin);
		parameter.setFormId("bos_devp_newblankscript");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "newblankscriptcloseaction"));
		parameter.setCaption(ResManager.loadKDString("新建工具类脚本", "ScriptOperationUtil_1", BOS_DEVPORTAL_BUSINESS, new Object[0]));

		plugin.getView().showForm(parameter);

		//保存当前触发的节点信息
		plugin.getPageCache().put("nodetype", nodeType);
		if("page".equals(nodeType)){
			plugin.getPageCache().put("nodeid", nodeId);
		}
		
	}
	
	/**
	 * 删除脚本
	 * @param arg
	 * @param plugin
	 */
	public static void deleteScript(JSONObject arg, AbstractFormPlugin plugin) {
		// The application id comes from the parameters the current view was opened with, not from
		// the argument.
		String bizAppId = (String)plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
		// Three gates run in order: ownership of the application by the current developer, page
		// permission, then checkDeleteResource. Each gate ends the method before anything is
		// cached or shown.
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			plugin.getView().showTipNotification(ResManager.loadKDString("当前开发商没有该资源权限。", "ScriptOperationUtil_2", BOS_DEVPORTAL_BUSINESS, new Object[0]));
			return;
		}

		// 权限校验
		boolean hasPermission = AppUtils.checkPagePermission("bos_devportal_bizpagelist", "4715e1f1000000ac");
		if (!hasPermission) {
			plugin.getView().showMessage(
					ResManager.loadKDString("没有权限，请添加权限后再试。", "ScriptOperationUtil_3", BOS_DEVPORTAL_BUSINESS, new Object[0]));
			return;
		}
		
		String scriptId = arg.getString(NODEID);
		// When this check fails the method returns without a message of its own.
		boolean checkDeleteResource = AppUtils.checkDeleteResource(scriptId, bizAppId, plugin.getView(), "script", "KDE");
		if (!checkDeleteResource) {
			return;
		}

		// Loads only the name field from the cache, for use in the confirmation text below.
		String scriptName = BusinessDataServiceHelper.loadSingleFromCache(scriptId, IDE_PLUGINSCRIPT, TXT_SCRIPTNAME).getString(TXT_SCRIPTNAME);
		// The value under "svnmsg" is passed on to the dialog as its "jsessionid" parameter.
		String jSessionId = arg.getString("svnmsg");
		JSONArray scriptIds = new JSONArray();
		scriptIds.add(scriptId);

		String scriptPos = arg.getString("scriptpos");

		// The position, form id and script id are stored before the dialog opens, so they can be
		// read from the page cache once it closes.
		plugin.getPageCache().put("scriptpos", scriptPos);
		plugin.getPageCache().put("formid", arg.getString("formid"));
		plugin.getPageCache().put("curdeletescriptid", scriptId);

		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devportal_confirmdel");
		parameter.setCaption(ResManager.loadKDString("删除脚本", "ScriptOperationUtil_4", BOS_DEVPORTAL_BUSINESS, new Object[0]));
		parameter.setCustomParam("message", String.format(ResManager.loadKDString("是否确定删除脚本“%s”？", "ScriptOperationUtil_5", BOS_DEVPORTAL_BUSINESS, new Object[0]), scriptName));
		// A JSON array holding one id, the same shape the SVN deleteScript overload takes as
		// scriptIds.
		parameter.setCustomParam("source", scriptIds.toJSONString());
		parameter.setCustomParam("type", SCRIPT);
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam("jsessionid", jSessionId);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "deleteScriptCloseCallBack"));
		plugin.getView().showForm(parameter);

	}


	/**
	 * 根据脚本ID查询脚本编码
	 * @param scriptId
	 * @return
	 */
	public static String getNumberById(String scriptId) {
		// Reads only the id and number columns of the single script row with this id.
		ORM orm = ORM.create();
		String selectFields = "id,txt_scriptnumber";
		QFilter[] filter = new QFilter[] {new QFilter("id","=",scriptId)};
		DynamicObject queryOne = orm.queryOne(IDE_PLUGINSCRIPT, selectFields, filter);
		return queryOne.getString(TXT_SCRIPTNUMBER);
	}

	/**
	 * 根据svn userid 校验用户名和密码正确后将svn上对应的实体文件删除
	 * @param svnMsg
	 * @param scriptIds
	 */
	public static JSONObject deleteScript(JSONObject svnMsg, JSONArray scriptIds) {

		// svnMsg supplies the repository root, the credentials and the commit message. The
		// password is expected in encoded form and is decoded before use.
		String svnPath = svnMsg.getString("svnpath");
		String username = svnMsg.getString("username");
		String password = svnMsg.getString("password");
		String annotation = svnMsg.getString("annotation");

		// The SVN library is set up before any repository URL is created.
		SVNUtil.setupLibrary();
		SVNRepository repository = null;
		SVNURL repositoryURL = null;

		JSONObject commitSVNMsg = new JSONObject();

		// Collects the three candidate paths for one script at a time. It is cleared after each
		// script so paths never carry over to the next one.
		List<String> list = new ArrayList<String>(3);
		for (int i = 0; i < scriptIds.size(); i++) {
			String scriptId = scriptIds.getString(i);

			// 根据id 取Number
			String scriptNumber = getNumberById(scriptId);
			// getClientManager returns a JSON object. A non-blank uppercase "ERROR" entry makes
			// the method return that object at once, ending the loop even if earlier scripts were
			// already deleted. Errors in the normal result use the lowercase "error" key.
			svnMsg = SVNUtil.getClientManager(svnPath, svnMsg);
			if (StringUtils.isNotBlank(svnMsg.get("ERROR"))) {
				return svnMsg;
			}
			SVNCommitClient commitClient = (SVNCommitClient) svnMsg.get("commitClient");
			commitClient.setIgnoreExternals(false);

			// Exceptions while decoding or opening the repository are logged and put under error,
			// and the loop goes on to the next script.
			String plainPassword;
			try {
				// 密码解密
				plainPassword = Encrypters.decode(password);
				repositoryURL = SVNURL.parseURIEncoded(svnPath);
				repository = SVNRepositoryFactory.create(repositoryURL);
				// 密码验证
				ISVNAuthenticationManager authManager = new BasicAuthenticationManager(
						new SVNAuthentication[] { new SVNPasswordAuthentication(username, plainPassword, false, repositoryURL, false) });
				repository.setAuthenticationManager(authManager);
			} catch (Exception e) {
				logger.error(e.getMessage());
				commitSVNMsg.put(ERROR, e.getMessage());
				((SVNClientManager) svnMsg.get("clientManager")).dispose();
				continue;
			}

			// With root P and number "DemoScript" this gives P/dbschema/demoscript_script.sql,
			// P/metadata/demoscript.js and P/metadata/demoscript.ks. The number is lowercased in
			// all three.
			list.add(String.format("%s/dbschema/%s_script.sql", svnPath, scriptNumber.toLowerCase()));
			list.add(String.format("%s/metadata/%s.js", svnPath, scriptNumber.toLowerCase()));
			list.add(String.format("%s/metadata/%s.ks", svnPath, scriptNumber.toLowerCase()));

			List<String> oldDoc = new ArrayList<String>();
			for (int j = 0; j < list.size(); j++) {
				String svnUrl = list.get(j);
				// checkSvnPath receives oldDoc and commitSVNMsg. Only the paths it places in
				// oldDoc are deleted below.
				SVNUtil.checkSvnPath(svnUrl, repository, oldDoc, commitSVNMsg);
			}
			// 清空批量删除脚本集合
			list.clear();

			// 判断要删除的脚本是否存在
			if (oldDoc.size() > 0) {
				SVNURL[] deleteUrls = new SVNURL[oldDoc.size()];
				for (int j = 0; j < oldDoc.size(); j++) {
					try {
						String deleteUrl = oldDoc.get(j);
						deleteUrls[j] = SVNURL.parseURIEncoded(deleteUrl);
					} catch (SVNException e) {
						// Because commitSVNMsg is shared by all scripts, every later error put
						// under ERROR overwrites the earlier one, so only the last error survives.
						commitSVNMsg.put(ERROR, e);
					}
				}
				try {
					commitClient.doDelete(deleteUrls, annotation);
				} catch (SVNException e) {
					// Any failure of the delete commit is reported with the credential-check
					// message, whatever the real cause.
					commitSVNMsg.put(ERROR, ResManager.loadKDString("请校验用户名或密码是否正确。", "ScriptOperationUtil_7", BOS_DEVPORTAL_BUSINESS, new Object[0]));
				}
			} else {
				commitSVNMsg.put(ERROR, ResManager.loadKDString("svn脚本不存在，请勿勾选。", "ScriptOperationUtil_8", BOS_DEVPORTAL_BUSINESS, new Object[0]));
			}
			repository.closeSession();
			((SVNClientManager) svnMsg.get("clientManager")).dispose();
		}
		// The map is empty only when every script had files found and deleted without error.
		return commitSVNMsg;

	}


	/**
	 * 移动已打开/未打开的脚本
	 * @param arg
	 * @param plugin
	 */
	public static void moveScript(JSONObject arg, AbstractFormPlugin plugin) {
		// A null "unopen" value counts as false, so the call takes the already-open branch.
		if (arg.getBoolean(UNOPEN) != null && arg.getBoolean(UNOPEN)) {
			// 判断脚本是否已被引用
			if(AppUtils.isScriptBeReferenced(arg.getString("id"))){
				plugin.getView().showTipNotification(ResManager.loadKDString("脚本已引用，无法移动。", "ScriptOperationUtil_9", BOS_DEVPORTAL_BUSINESS, new Object[0]));
				return;
			}
			
			// Loads the full row so that its bizappid and bizunitid can be passed to the move
			// dialog.
			DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(arg.getString("id"), IDE_PLUGINSCRIPT);
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("bos_devp_scriptmoving");
			parameter.setCustomParam(SCRIPTID, arg.getString("id"));
			parameter.setCustomParam(BIZAPPID, scriptInfo.get(BIZAPPID));
			parameter.setCustomParam(BIZUNITID, scriptInfo.get(BIZUNITID));
			parameter.setCloseCallBack(new CloseCallBack(plugin, "moveScriptCallBack"));
			plugin.getView().showForm(parameter);
			//缓存要移动脚本的业务单元
			plugin.getPageCache().put(BIZUNITID, scriptInfo.getString(BIZUNITID));
		} else {
			// 脚本已打开
			String scriptId= arg.getString("id");
			String content = arg.getString("content");
			QFilter filter1 = new QFilter("id", "=", scriptId);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
			boolean exists = false;
			// 判断脚本是否修改过 -判断规则：txt_scriptcontext_tag与传过来的脚本内容相等
			if (content!=null&& content.equals(dynamicObject.getString("txt_scriptcontext_tag"))) {
				exists = true;
			}
			if (exists) {
				if(AppUtils.isScriptBeReferenced(scriptId)){
					// 判断该脚本是否有被引用，如果有则不能移动
					plugin.getView().showTipNotification(ResManager.loadKDString("脚本已引用，无法移动。", "ScriptOperationUtil_9", BOS_DEVPORTAL_BUSINESS, new Object[0]));
					return;
				}
				
				// Only bizappid and bizunitid are selected, so get(0) and get(1) below follow that
				// select order.
				DynamicObject scriptInfo = QueryServiceHelper.queryOne(IDE_PLUGINSCRIPT, BIZAPPID + "," + BIZUNITID,
						new QFilter[] { filter1 });
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("bos_devp_scriptmoving");
				parameter.setCustomParam(SCRIPTID, scriptId);
				parameter.setCustomParam(BIZAPPID, scriptInfo.get(0));
				parameter.setCustomParam(BIZUNITID, scriptInfo.get(1));
				parameter.setCloseCallBack(new CloseCallBack(plugin, "moveScriptCallBack"));
				plugin.getView().showForm(parameter);
				//缓存要移动脚本的业务单元
				plugin.getPageCache().put(BIZUNITID, scriptInfo.getString(BIZUNITID));
			} else {
				plugin.getView().showTipNotification(ResManager.loadKDString("请先保存脚本。", "ScriptOperationUtil_10", BOS_DEVPORTAL_BUSINESS, new Object[0]));
			}
		}
	}

	/**
	 * 重命名已打开/未打开的脚本
	 * @param arg
	 * @param plugin
	 */
	public static void renameScript(JSONObject arg, AbstractFormPlugin plugin) {
		// Same open and unopen split as moveScript. A null flag leads to the open-editor branch.
		if (arg.getBoolean(UNOPEN) != null && arg.getBoolean(UNOPEN)) {
			// 判断脚本是否已被引用
			if(AppUtils.isScriptBeReferenced(arg.getString("id"))){
				// 判断该脚本是否有被引用，如果有则不能重命名
				plugin.getView().showTipNotification(ResManager.loadKDString("脚本已引用，不能进行重命名。", "ScriptOperationUtil_11", BOS_DEVPORTAL_BUSINESS, new Object[0]));
				return;
			}
			
			DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(arg.getString("id"), IDE_PLUGINSCRIPT);
			FormShowParameter parameter = new FormShowParameter();
			parameter.getOpenStyle().setShowType(ShowType.Modal);
			parameter.setFormId("bos_devp_scriptrename");
			parameter.setCustomParam(SCRIPTID, arg.getString("id"));
			// In the unopen branch the number comes from the stored row, and no description is
			// passed.
			parameter.setCustomParam(NUMBER, scriptInfo.get(TXT_SCRIPTNUMBER));
			parameter.setCustomParam("name", scriptInfo.get(TXT_SCRIPTNAME));
			parameter.setCloseCallBack(new CloseCallBack(plugin, "renameScriptCallBack"));
			plugin.getView().showForm(parameter);
		} else {
			// 脚本已打开
			String scriptId= arg.getString("id");
			DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
			String content = arg.getString("content");
			// In the open branch the number comes from the argument rather than from the stored
			// row, and the description is passed as well.
			String number = arg.getString(NUMBER);
			DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT);
			boolean exists = false;
			// 判断脚本是否修改过 -判断规则：txt_scriptcontext_tag与传过来的脚本内容相等
			if (content!=null&& content.equals(dynamicObject.getString("txt_scriptcontext_tag"))) {
				exists = true;
			}
			if (exists) {
				// 判断该脚本是否有被引用，如果有则不能重命名
				if(AppUtils.isScriptBeReferenced(scriptId)){
					plugin.getView().showTipNotification(ResManager.loadKDString("脚本已引用，不能进行重命名。", "ScriptOperationUtil_11", BOS_DEVPORTAL_BUSINESS, new Object[0]));
					return;
				}
				
				FormShowParameter parameter = new FormShowParameter();
				parameter.getOpenStyle().setShowType(ShowType.Modal);
				parameter.setFormId("bos_devp_scriptrename");
				parameter.setCustomParam(SCRIPTID, scriptId);
				parameter.setCustomParam(NUMBER, number);
				parameter.setCustomParam("name", scriptInfo.get(TXT_SCRIPTNAME));
				parameter.setCustomParam("description", scriptInfo.get("description"));
				parameter.setCloseCallBack(new CloseCallBack(plugin, "renameScriptCallBack"));
				plugin.getView().showForm(parameter);
			} else {
				plugin.getView().showTipNotification(ResManager.loadKDString("请先保存脚本。", "ScriptOperationUtil_10", BOS_DEVPORTAL_BUSINESS, new Object[0]));
			}
		}
	}

	/**
	 * 导入脚本
	 * @param arg
	 * @param plugin
	 */
	public static void importScript(JSONObject arg, AbstractFormPlugin plugin) {
		// getCurrentBizAppId reads the page cache first and falls back to the form parameters.
		String bizAppId = getCurrentBizAppId(plugin);
		if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
			plugin.getView().showTipNotification(AppUtils.getNoPermissionTips());
			return;
		}

		// Here the node id is the business unit that receives the imported script.
		String bizUnitId = arg.getString(NODEID);
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(BIZUNITID, bizUnitId);
		parameter.setFormId("bos_devp_scriptimport");
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		CloseCallBack callBack = new CloseCallBack(plugin, "importscriptcallback");
		parameter.setCloseCallBack(callBack);
		plugin.getView().showForm(parameter);

	}
	
	/**
	 * 导出脚本
	 * 
	 * @param arg
	 * @param plugin
	 */
	public static void exportScript(JSONObject arg, AbstractFormPlugin plugin) {
		// 先从页面缓存取bizappid
		String bizAppId = plugin.getPageCache().get("bizappid");
		// The id, number and unit all come from the stored script row, looked up by the argument's
		// "id".
		DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(arg.getString("id"), IDE_PLUGINSCRIPT);
		
		String scriptId= scriptInfo.getString("id");
		String scriptNumber= scriptInfo.getString(TXT_SCRIPTNUMBER);
		String bizUnitId= scriptInfo.getString("bizunitid");

		// 缓存中没有时取脚本所属的应用
		if(bizAppId ==null){
			bizAppId = scriptInfo.getString("bizappid");
		}
	
		FormShowParameter parameter = new FormShowParameter();
		parameter.setCaption(ResManager.loadKDString("导出脚本","ScriptOperationUtil_12",BOS_DEVPORTAL_BUSINESS,new Object[0]));
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId("bos_devp_exportsource");
		parameter.setCustomParam(BIZAPPID, bizAppId);
		parameter.setCustomParam(BIZUNITID, bizUnitId);
		parameter.setCustomParam("bizid", scriptId);
		parameter.setCustomParam("bizformnumber", scriptNumber);
		parameter.setCustomParam("type", SCRIPTTYPE);
		CloseCallBack callBack = new CloseCallBack(plugin, "exportsourcecallback");
		parameter.setCloseCallBack(callBack);
		plugin.getView().showForm(parameter);
		
	}
	
	/**
	 * 查看脚本详情
	 * 
	 * @param arg
	 * @param plugin
	 */
	public static void previewScriptDetail(JSONObject arg, AbstractFormPlugin plugin) {
		// Only the script id is passed; the details dialog has no close callback.
		String scriptId= arg.getString(NODEID);
		FormShowParameter parameter = new FormShowParameter();   
		parameter.setFormId("bos_devp_scriptdetails"); 
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCaption(ResManager.loadKDString("脚本详情","ScriptOperationUtil_13",BOS_DEVPORTAL_BUSINESS,new Object[0])); 
		parameter.setCustomParam(SCRIPTID, scriptId); 
		plugin.getView().showForm(parameter);
		
	}
	
    /**
     * Fills the dialog parameters from the clicked node and returns the resolved business unit id.
     * All three node types set "type" to "unit". Any other node type sets only "nodetype" and
     * returns an empty string.
     */
    private static String configParamById(String nodeId, String nodeType, String bizAppId, FormShowParameter parameter, AbstractFormPlugin plugin) {
    	String bizUnitId="";
        if ("unit".equals(nodeType)) {
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZUNITID, nodeId);
            bizUnitId = nodeId;
        } else if ("page".equals(nodeType)) {
        	//单据取它所在的单元
            QFilter qFormId = new QFilter("form", "=", nodeId);	//根据nodeid作为form字段带到这，所以此时依然可以根据form查找
            // A form node is mapped to its unit through bos_devportal_unitrelform, using the first
            // matching relation row.
            DynamicObjectCollection pageInfo=QueryServiceHelper.query("bos_devportal_unitrelform", "bizunit", new QFilter[]{qFormId});
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZUNITID, pageInfo.get(0).get("bizunit"));
            bizUnitId = pageInfo.get(0).get(BIZUNIT).toString();
        } else if (SCRIPT.equals(nodeType)) {
        	//脚本取bizunitid
        	DynamicObject scriptInfo = BusinessDataServiceHelper.loadSingle(nodeId, IDE_PLUGINSCRIPT);
            parameter.setCustomParam("type", "unit");
            parameter.setCustomParam(BIZAPPID, bizAppId);
            parameter.setCustomParam(BIZUNITID, scriptInfo.get(BIZUNITID));
            bizUnitId = scriptInfo.get(BIZUNITID).toString();
        }
        parameter.setCustomParam("nodetype", nodeType);	//设置选择结果弹窗所需要的入参
        return bizUnitId;
    }
    
    
    /**
     * 将被删除的脚本记录保存至回收站
     * @param scriptId  被删除脚本id
     * @param operation 操作描述
     */
    public static DynamicObject createRecycleBinScriptData(String scriptId, String operation) {
    	// Builds a recycle-bin record but does not save it, so the caller must persist the
    	// returned object.
    	try {
	    	List<DeployFile> deployFileList = MetadataDao.getScriptDeployFile(new String[] { scriptId });
	    	// Only the first deploy file is used, and its content becomes the stored "deldata".
	    	DeployFile df = deployFileList.get(0);
	    	String content = df.getFileContent();
	    	DynamicObject newDynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_devp_recyclebin");
	    	String id = Uuid16.create().toString();
	    	newDynamicObject.set("id", id); //数据id
	    	newDynamicObject.set("delid", scriptId); //被删除数据id
	    	newDynamicObject.set("delnumber", BusinessDataServiceHelper.loadSingle(scriptId, IDE_PLUGINSCRIPT, TXT_SCRIPTNUMBER).getString(TXT_SCRIPTNUMBER)); //被删除数据编码
	    	// The operation argument replaces the %s in the localized template.
	    	newDynamicObject.set("operation", String.format(ResManager.loadKDString("%s,将脚本删除", "ScriptOperationUtil_17", BOS_DEVPORTAL_BUSINESS, new Object[] {})
					,operation)); //操作
	    	newDynamicObject.set("type", SCRIPT); //数据类型
	    	newDynamicObject.set("operator", Long.valueOf(RequestContext.get().getUserId())); //操作者
	    	// Formatting and then parsing the time drops the milliseconds: 10:15:30.789 is stored
	    	// as 10:15:30.000.
	    	newDynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))); //时间
	    	//把被删除的content存起来
	    	newDynamicObject.set("deldata", content);
	    	return newDynamicObject;
    	}catch(Exception e) {
    		// Every failure, including a missing deploy file or script row, is rethrown as a
    		// KDBizException that carries only the original message.
    		throw new KDBizException(e.getMessage());
    	}
    	
    }
    
    /**
     * 取当前节点的业务应用id
     * @return
     */
    public static String getCurrentBizAppId(AbstractFormPlugin plugin) {
    	//先从缓存中取
    	String bizAppId = plugin.getPageCache().get(BIZAPPID);
    	// Falls back to the form's "bizappid" custom parameter and returns null when neither
    	// source has one.
    	if(bizAppId==null) {
    		bizAppId = (String)plugin.getView().getFormShowParameter().getCustomParam(BIZAPPID);
    	}
    	return bizAppId;
    }

}
