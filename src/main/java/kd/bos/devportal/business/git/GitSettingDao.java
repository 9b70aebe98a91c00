/*
 * Looks up Git settings and unit ids for the developer portal. getSetting queries svnmanage
 * records of managetype git, and getBizUnitId finds the unit of a page through the meta table or
 * of a script through its record. GitLoginHandler uses both, retrying getSetting without a unit
 * when the first lookup finds nothing.
 */
package kd.bos.devportal.business.git;

import java.sql.ResultSet;

import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.devportal.BizScriptServiceHelper;
import kd.bos.servicehelper.util.DevportalCommonUtil;

public class GitSettingDao {

    private static final String BIZAPPID = "bizappid";
    private static final String BIZUNITID = "bizunitid";
    public static final String GIT_USERNAME = "gitusername";
    private static final String TYPE = "managetype";
    private static final String PAGE = "page";
    private static final String SCRIPT = "script";

    /**
     * A blank unit id drops the unit condition and matches any unit of the app. In parallel Git
     * mode the setting must belong to userName; otherwise only the shared setting with an empty
     * gitusername matches and userName is ignored. Returns the first loaded record, or null when
     * none match.
     */
    public DynamicObject getSetting(String bizAppId, String bizUnitId, String userName) {
        QFilter qFilter = new QFilter(BIZAPPID, "=", bizAppId);
        if (StringUtils.isNotBlank(bizUnitId)) {
            QFilter qFilter1 = new QFilter(BIZUNITID, "=", bizUnitId);
            qFilter.and(qFilter1);
        }
        QFilter typeFilter = new QFilter(TYPE, "=", "git");
        qFilter.and(typeFilter);
        if (DevportalCommonUtil.isGitMultiParallel()) {
            QFilter userFilter = new QFilter(GIT_USERNAME, "=", userName);
            qFilter.and(userFilter);
        } else {
            // 未开启并行git时，只取用户名为空的配置
            QFilter userFilter = new QFilter(GIT_USERNAME, "=", "");
            qFilter.and(userFilter);
        }

        QFilter[] filters = {qFilter};
        // git 相关基础配置
        String selectFields =
                "id,giturl,gitrepository,gitbranch,gitrootpath,bizunitid,managetype,gitusername";

        DynamicObject[] settings = BusinessDataServiceHelper.load("svnmanage", selectFields, filters);
        return (settings != null && settings.length != 0) ? settings[0] : null;
    }

    public boolean isNewGitOperate(){
        return DevportalCommonUtil.isEnableNewGit();
    }


    /**
     * Only page and script types are resolved; any other type returns null, which the caller
     * treats as no unit.
     */
    public String getBizUnitId(String type, String id) {
        String bizUnitId = null;
        if (PAGE.equals(type)) {
            bizUnitId = getUnitIdByFormId(id);
        } else if (SCRIPT.equals(type)) {
            DynamicObject object = BizScriptServiceHelper.getScriptByID(id);
            bizUnitId = object.getString(BIZUNITID);
        }
        return bizUnitId;
    }

    private String getUnitIdByFormId(final String formId) {
        String sql = String.format("select FBIZUNITID from %s where FFormId = ? ",
                "t_meta_bizunitrelform");
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter(":FFormId", java.sql.Types.VARCHAR, formId);

        // Reads only the first row's FBIZUNITID; no row or a null column gives null.
        ResultSetHandler<String> action = new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet rs) throws Exception {
                // 查询单条记录
                if (rs.next()) {
                    String value = rs.getString(1);
                    if (value != null) {
                        return value;
                    }
                }

                return null;
            }
        };

        // Runs on the meta database route, with the single parameter bound to the ? placeholder.
        return DB.query(DBRoute.meta, sql, params, action);
    }
}
