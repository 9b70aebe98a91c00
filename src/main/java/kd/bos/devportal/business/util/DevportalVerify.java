package kd.bos.devportal.business.util;

/**
 * 开发平台校验开关
 */
public class DevportalVerify {

    private DevportalVerify() {
    }

    /**
     * 获取开发平台开关（如 dev_form_lock、dev_permission），读取同名的平台设置
     *
     * @param name 开关名称
     * @return 开关值，未设置时返回null
     */
    public static Boolean getParameter(String name) {
        String value = System.getProperty(name);
        return value == null ? null : Boolean.valueOf(value);
    }
}
