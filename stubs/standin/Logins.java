/*
 * Stand-in for the BMC: checks logins the way a BMC does, with commons-codec's crypt.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HexFormat;

import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.codec.digest.UnixCrypt;

/** Challenge digests, salts and random values. */
final class Logins {
	static final SecureRandom RANDOM = new SecureRandom();

	/** The salt every login of server family 1 uses. */
	static final String FIXED_SALT = "$1$A17c6z5w$";

	static byte[] random(int n) {
		byte[] b = new byte[n];
		RANDOM.nextBytes(b);
		return b;
	}

	/** crypt(3) of the password: MD5-crypt for a <code>$1$</code> salt, else traditional DES. */
	static String crypt(String password, String salt) {
		byte[] key = password.getBytes(StandardCharsets.UTF_8);
		return salt.startsWith("$1$") ? Md5Crypt.md5Crypt(key, salt) : UnixCrypt.crypt(key, salt);
	}

	/** MD5 of the crypt string NUL-padded to 34 bytes, then the challenge. */
	static byte[] digest(String password, String salt, byte[] challenge) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update(Arrays.copyOf(crypt(password, salt).getBytes(StandardCharsets.US_ASCII), 34));
		md5.update(challenge);
		return md5.digest();
	}

	/**
	 * Whether <code>digest</code> answers the challenge for the stand-in's user and password (the
	 * password "token" after a token when the token service runs).
	 */
	static boolean check(StandInBmc bmc, String user, byte[] digest, String salt, byte[] challenge)
			throws Exception {
		String password = bmc.get("tokens").equals("on") ? "token" : bmc.get("password");
		boolean ok = user.equals(bmc.get("user"))
				&& MessageDigest.isEqual(digest, digest(password, salt, challenge));
		bmc.print("login " + (ok ? "accepted" : "refused") + " for user '" + user + "'");
		return ok;
	}

	/** A new random MD5-crypt salt, <code>$1$</code> + 8 characters + <code>$</code>. */
	static String md5Salt() {
		String chars = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
		StringBuilder s = new StringBuilder("$1$");
		for (int i = 0; i < 8; i++)
			s.append(chars.charAt(RANDOM.nextInt(chars.length())));
		return s.append('$').toString();
	}

	/** Bytes as hex digits. */
	static String hex(byte[] bytes) {
		return HexFormat.of().formatHex(bytes);
	}

	/** A zero-terminated string from a fixed-size field. */
	static String cString(byte[] field) {
		int n = 0;
		while (n < field.length && field[n] != 0)
			n++;
		return new String(field, 0, n, StandardCharsets.US_ASCII);
	}
}
