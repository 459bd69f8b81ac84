// Stand-in for the platform's encrypter factory (kd.bos.encrypt): values are kept as Base64 text.
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class EncrypterFactory {
    private static final Encrypter BASE64 = new Encrypter() {
        public String encode(String value) {
            return value == null ? null : Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
        }

        public String decode(String value) {
            return value == null ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
        }
    };

    public static Encrypter getEncrypter() {
        return BASE64;
    }
}
