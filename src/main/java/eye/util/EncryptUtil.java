package eye.util;

import org.apache.commons.codec.digest.DigestUtils;

public class EncryptUtil {

	/** the password as sent in the "password" parameter: its SHA-256 hex digest, so the plain text never goes on the wire */
	public static String encrypt(String password) {
		// Always 64 hex characters; the same password gives the same digest.
		return DigestUtils.sha256Hex(password);
	}
}
