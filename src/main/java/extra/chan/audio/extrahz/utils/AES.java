package extra.chan.audio.extrahz.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    /**
     * AES-128 with a 16-character key. Returns the cipher text as uppercase hex.
     */
    public static String encrypt(String text, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"));
        return Func.bytesToHex(cipher.doFinal(text.getBytes("UTF-8")));
    }
}
