/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.url;

public class UrlService {

    /** The system property kd.bos.url.domaincontext, by default a localhost URL. */
    public static String getDomainContextUrl() {
        return System.getProperty("kd.bos.url.domaincontext", "http://localhost:8080/ierp");
    }
}
