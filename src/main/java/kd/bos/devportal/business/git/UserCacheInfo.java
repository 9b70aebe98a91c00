/*
 * Keeps a Git user name and password for a login session in the distributed cache git_userInfo, as
 * a JSON string with username, password and sessionid. getAcctId builds each key from the cluster
 * name, account id and a git tag, followed by the session id, so the same id in another account or
 * cluster does not collide. The two-argument constructor supplies what saveUserInfo writes; reads
 * and removals need only the session id.
 */
package kd.bos.devportal.business.git;

import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UserCacheInfo {

  private final static Log log = LogFactory.getLog(UserCacheInfo.class);

  private final static DistributeSessionlessCache cache =
      CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("git_userInfo", new DistributeCacheHAPolicy());

  private static final String GIT = "git";

  private String userName;

  private String passWord;

  public UserCacheInfo() {
    super();
  }

  public UserCacheInfo(String userName, String passWord) {
    super();
    this.userName = userName;
    this.passWord = passWord;
  }

  /**
   * The default lifetime is 3600 seconds; after that getUserInfo returns null and GitLoginHandler
   * asks for the password again.
   */
  public void saveUserInfo(String sessionId) {

    // 登陆信息保存1小时
    saveUserInfo(sessionId, 3600);
  }

  public void saveUserInfo(String sessionId, int seconds) {
    JSONObject userInfo = new JSONObject();
    userInfo.put("username", this.userName);
    userInfo.put("password", this.passWord);
    userInfo.put("sessionid", sessionId);

    String key = getAcctId() + sessionId;
    String userCache = userInfo.toJSONString();
    cache.put(key, userCache, seconds);
  }

  public JSONObject getUserInfo(String sessionId) {

    String key = getAcctId() + sessionId;

    // 存在缓存中的信息一般包括用户名和密码
    String userCache = (String) cache.get(key);

    if (StringUtils.isNotBlank(userCache)) {
      return JSONObject.parseObject(userCache);
    }

    return null;
  }

  public void removeUserInfo(String sessionId) {

    String key = getAcctId() + sessionId;

    cache.remove(key);
  }

  private String getAcctId() {
    // E.g. cluster c1 and account 100 give c1.100.git., to which the session id is appended.
    String key = new StringBuilder().append(Instance.getClusterName()).append(".")
        .append(RequestContext.get().getAccountId()).append(".").append(GIT).append(".").toString();

    log.debug(String.format("git_key: %s", key));
    return key;
  }
}
