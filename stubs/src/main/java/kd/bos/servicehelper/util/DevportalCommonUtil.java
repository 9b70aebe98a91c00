/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.servicehelper.util;

/** Platform switches, read from system properties. */
public class DevportalCommonUtil {

    public static boolean isGitMultiParallel() {
        return Boolean.getBoolean("kd.bos.devportal.gitMultiParallel");
    }

    public static boolean isEnableNewGit() {
        return Boolean.getBoolean("kd.bos.devportal.enableNewGit");
    }

    public static boolean isExportMetaToLocal() {
        return Boolean.getBoolean("kd.bos.devportal.exportMetaToLocal");
    }
}
