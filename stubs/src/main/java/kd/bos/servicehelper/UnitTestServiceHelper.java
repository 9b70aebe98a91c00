/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper;

import com.alibaba.fastjson.JSONObject;

import kd.bos.metadata.dao.MetadataDao;

public class UnitTestServiceHelper {

    /** {"code":"0"} when the form exists with deploy content, else a non-zero code and the reason. */
    public static String canCheckIn(String formId) {
        JSONObject result = new JSONObject();
        boolean ok = !MetadataDao.getFormDeployFile(formId).isEmpty();
        result.put("code", ok ? "0" : "1");
        result.put("msg", ok ? "" : "form " + formId + " has no deploy content");
        return result.toJSONString();
    }
}
