/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper.devportal;

import kd.bos.metadata.dao.MetadataDao;

public class BizAppServiceHelp {

    public static String getAppNumByAppId(String appId) {
        return MetadataDao.getAppNumberByAppId(appId);
    }
}
