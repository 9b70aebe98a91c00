/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper.devportal;

import java.util.List;

import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

public class AppMetaServiceHelper {

    public static List<DeployFile> getAppDeployFile(String appId) {
        return MetadataDao.getAppDeployFile(appId);
    }
}
