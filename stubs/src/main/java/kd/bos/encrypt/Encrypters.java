/* Stand-in for the host platform: plain in-memory replacement, only the members this project calls. */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/** Reversible encoding: a fixed prefix plus Base64; unmarked text is given back unchanged. */
public class Encrypters {

    private static final String PREFIX = "enc:";

    public static String encode(String text) {
        return text == null ? null : PREFIX + Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String decode(String text) {
        if (text == null || !text.startsWith(PREFIX)) {
            return text;
        }
        return new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
    }
}
