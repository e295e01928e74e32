package eye.util;

public class EncryptUtil {

	/** the password as sent in the "password" parameter; the server's scheme is not known */
	public static String encrypt(String password) {
		throw new UnsupportedOperationException("EncryptUtil.encrypt");
	}
}
