package unnamed;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SignatureUtils {
    // The MD5 digest of the text, as 32 lower-case hex digits.
    public static String sign(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        // BigInteger drops leading zeros, so %032x pads them back; signum 1 keeps the value
        // positive.
        return String.format("%032x", new BigInteger(1, digest));
    }
}
