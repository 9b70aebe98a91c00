/*
 * Decides whether a Git operation can go ahead for the current user and, if not, opens the
 * matching login or settings form on the calling plugin. hasLogin delegates to hasPopView, which
 * finds the encoded session id, decodes it into a user name, finds the app's Git setting through
 * GitSettingDao and reads the cached password through UserCacheInfo. A true result means a form or
 * tip was shown and the caller should stop; false means the context now holds user name and
 * password. Only botp and dataModel types fall back to the session store for a missing id.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.business.hosting.GitOperationUtil;
import kd.bos.encrypt.Encrypters;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;

public class GitLoginHandler {
    private final static Log log = LogFactory.getLog(GitLoginHandler.class);
    private static final String BIZ_APP_ID = "bizappid";
    private static final String GIT_URL = "giturl";
    private static final String GIT_GITBRANCH = "gitbranch";
    private static final String BIZUNITID = "bizunitid";
    private static final String BOS_DEVPORTAL_BUSINESS = "bos-devportal-business";
    private static final String DATA_MODEL = "dataModel";

    /**
     * Returns true when the user still has to act, by logging in, configuring a repository or
     * re-entering a password; returns false once ctx has user name and password filled in.
     */
    public static boolean hasLogin(GitContext context, AbstractFormPlugin plugin){
        return hasPopView(context, plugin);
    }

    private static boolean hasPopView(GitContext ctx, AbstractFormPlugin plugin) {
        String bizAppId = ctx.getBizAppId();
        String bizUnitId = ctx.getBizUnitId();
        String sessionId = ctx.getSessionId();
        // botp类操作从会话中取git登录信息
        if (ctx.getType() != null && ctx.getType().startsWith("botp") && sessionId == null){
            sessionId = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + "gitusername");
            ctx.setSessionId(sessionId);
        }

        // 数据模型导出从会话中取git登录信息
        if(sessionId == null && DATA_MODEL.equals(ctx.getType())){
            sessionId = SessionManager.getCurrent().get(GitOperationUtil.getSessionByRequestContext() + "gitusername");
            ctx.setSessionId(sessionId);
        }
        // With no session id the user has not logged in, so the Git manager form is opened, or for
        // dataModel only a tip is shown.
        if (sessionId == null) {
            showGitLoginPage(plugin, bizAppId, bizUnitId, ctx.getType());
            // 登录弹出登录页面，需要再次点击
            return true;
        }

        String userName;
        try {
            // The session id is the encoded user name; a value that cannot be decoded is handled
            // like a missing login.
            userName = Encrypters.decode(sessionId);
        } catch (Exception e) {
            log.error("git解密失败: " + e);
            showGitLoginPage(plugin, bizAppId, bizUnitId, ctx.getType());
            return true;
        }

        GitSettingDao dao = new GitSettingDao();
        /* 先用单元id获取setting，若为空再用应用获取
          避免使用应用获取之后前端更改单元id但是取的是之前的值 */
        if (StringUtils.isBlank(bizUnitId)) {
            bizUnitId = dao.getBizUnitId(ctx.getType(), ctx.getId());
            if (StringUtils.isNotBlank(bizUnitId)) {
                ctx.setBizUnitId(bizUnitId);
            }
        }
        DynamicObject setting = dao.getSetting(bizAppId, bizUnitId, userName);
        // 支持git历史应用单元和应用的绑定，所以用应用+用户名再获取一次
        if (setting == null) {
            setting = dao.getSetting(bizAppId, null, userName);
            ctx.setBizUnitId(null);
            if(setting == null){
                // 如果是数据模型导出，不需要提示
                if(!DATA_MODEL.equals(ctx.getType())){
                    plugin.getView().showTipNotification(
                            ResManager.loadKDString("当前应用没有配置git仓库，请先配置。", "GitLoginHandler_0",
                                    BOS_DEVPORTAL_BUSINESS, new Object[0]));
                }
                showGitLoginPage(plugin, bizAppId, bizUnitId, ctx.getType());
                // 需要先进行git or svn的设置，所以先弹出页面，让点击git弹出登录框
                return true;
            }
        }

        UserCacheInfo userCacheInfo = new UserCacheInfo();
        // The cache is keyed by the encoded session id, not the decoded name; an entry that is
        // missing or has no password means the cached login expired, so the user re-enters it on
        // the Git info form.
        JSONObject userInfo = userCacheInfo.getUserInfo(sessionId);
        if (userInfo == null || userInfo.get("password") == null) {
            String gitUrl = setting.getString(GIT_URL);
            String branch = setting.getString(GIT_GITBRANCH);
            plugin.getView().showTipNotification(ResManager.loadKDString("登录信息已过期，请重新登录。", "GitLoginHandler_1",
                    BOS_DEVPORTAL_BUSINESS, new Object[0]));
            showGitLoginInfo(gitUrl, branch, bizAppId, plugin, ctx);
            return true;
        }

        ctx.setUserName(userName);
        String passWord = (String) userInfo.get("password");
        ctx.setPassWord(passWord);
        return false;
    }


    /**
     * Opens the Git manager form modally with app, unit and type and no close callback; the
     * plugin's page-cached gitSessionId is forwarded only when not blank. For dataModel it only
     * shows a tip.
     */
    private static void showGitLoginPage(AbstractFormPlugin plugin, String bizAppId, String bizUnitId, String type) {
        // 数据模型导出只提示，不弹出登录页面
        if (DATA_MODEL.equals(type)) {
            plugin.getView().showTipNotification(
                    ResManager.loadKDString("当前应用没有配置git仓库，请前往开发平台应用卡片上进行配置。", "GitLoginHandler_2",
                            BOS_DEVPORTAL_BUSINESS, new Object[0]));
            return;
        }
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_devp_gitmanager_new");
        showParameter.setCustomParam(BIZ_APP_ID, bizAppId);
        showParameter.setCustomParam(BIZUNITID, bizUnitId);
        showParameter.setCustomParam("type", type);
        String gitSessionId = plugin.getPageCache().get("gitSessionId");
        if (StringUtils.isNotBlank(gitSessionId)) {
            showParameter.setCustomParam("gitSessionId", gitSessionId);
        }
        plugin.getView().showForm(showParameter);
    }

    /**
     * 弹出git信息页面，让用户重新输入git仓库的密码
     */
    private static void showGitLoginInfo(String gitUrl, String gitBranch, String bizAppId, AbstractFormPlugin plugin, GitContext ctx) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setFormId("bos_devp_gitinfo");
        showParameter.setCustomParam(GIT_URL, gitUrl);
        showParameter.setCustomParam(GIT_GITBRANCH, gitBranch);
        showParameter.setCustomParam(BIZ_APP_ID, bizAppId);
        showParameter.setCustomParam("type", ctx.getType());
        showParameter.setCustomParam("operateKey", ctx.getOperateKey());
        showParameter.setCustomParam("id", ctx.getId());
        // The plugin receives this form's close event under the name gitLoginInfoCallBack;
        // operateKey and id are passed along with the type.
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "gitLoginInfoCallBack"));
        plugin.getView().showForm(showParameter);
    }
}
