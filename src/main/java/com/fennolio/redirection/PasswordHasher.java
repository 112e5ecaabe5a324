/*
 * Turns a cleartext password and a server challenge into an MD5 response: the password is crypted
 * with a salt, zero-padded to 34 bytes, then digested followed by the challenge.
 */
package com.fennolio.redirection;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * This is just a bit of glue
 */
final class PasswordHasher {
	private final static String DEFAULT_SALT = "$1$A17c6z5w$";

	/**
	 * Uses the fixed default salt when the caller supplies none.
	 */
	final public static byte[] ChallengeDigestFromCleartext(byte[] challenge,
			String password) {
		return ChallengeDigestFromCleartext(challenge, password, DEFAULT_SALT);
	}
	final public static byte[] ChallengeDigestFromCleartext(byte[] challenge,
			String password, String salt) {
		try {
			MessageDigest digester = MessageDigest.getInstance("MD5");
			String cryptedPassword = UnixCrypt.hashPassword(password, salt);
			// MD5 over the crypted password padded to 34 bytes, then the challenge
			byte[] paddedCryptedPassword = new byte[34];
			// Bytes past the crypted text stay zero; a crypted text longer than 34 would make
			// arraycopy throw.
			System.arraycopy(cryptedPassword.getBytes(), 0,
					paddedCryptedPassword, 0, cryptedPassword.length());
			digester.update(paddedCryptedPassword);
			digester.update(challenge);
			return digester.digest();
		} catch (NoSuchAlgorithmException e) {
			DebugOut.logCrit("video", "No such algorithm: " + e.getMessage());
			return null;
		}
	}
}
