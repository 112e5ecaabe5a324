package com.fennolio.redirection;

import java.security.MessageDigest;

/**
 * 
 * This class computes MD5-crypt style ($1$) hashes, using the crypt alphabet
 * for the final output.
 *
 */
public final class MD5Crypt {
	
	private static final String MAGIC = "$1$";
	/** The character set that is used for the output of this class */
	private static final String itoa64 = "./0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz";
	
	/**
	 * Encodes the low bits of a value as text, 6 bits per character,
	 * least significant bits first.
	 * 
	 * @param target the value to encode
	 * @param count number of 6-bit chunks to process
	 * @return A string with a char for each 6 bits of data
	 */
	private static final String to64(long target, int count) {
		String output = "";
		while (--count >= 0) {
			output += itoa64.charAt((int) (target & 0x3f));
			target >>= 6;
		}
		return output;
	}
		
	/**
	 * hashPassword hashes a password with a salt
	 * 
	 * @param password 
	 * @param salt
	 * @return the hash as a string, or null on error
	 * */
	public static String hashPassword(String password, String salt) {
	
	    MessageDigest digester1, digester2;
	    try {
	        digester1 = MessageDigest.getInstance("MD5");
	        digester2 = MessageDigest.getInstance("MD5");
	    
			String pureSalt = salt.substring(3, 11);

			// Initial digester
			digester1.update(password.getBytes());
			digester1.update(MAGIC.getBytes()); // Static "magic" string
			digester1.update(pureSalt.getBytes());

			// Intermediary digester
			digester2.update(password.getBytes());
			digester2.update(pureSalt.getBytes());
			digester2.update(password.getBytes());
			
			byte[] basicDigest = digester2.digest();

			// Add basic digest to the first digester, up to 16 bytes at a time
			for (int i = password.getBytes().length; i > 0; i -= 16)
				digester1.update(basicDigest, 0, i > 16 ? 16 : i);

			// Add a zero byte or the first password byte for each bit of the length
			for (int i = password.getBytes().length; i > 0; i >>= 1)
				if ((i & 1) == 1)
					digester1.update((byte) 0);
				else
					digester1.update(password.getBytes()[0]);

			// At the end of this process, we will have all of our various
			// other hashes concatenated together, along with a final hashing
			// of the entire string we have built. In the end, our result
			// will be the appropriate Unix hash for the password.
			String finalDigest = MAGIC + pureSalt + "$";
			byte[] intermediateDigest = digester1.digest();

			for (int i = 0; i < 1000; i++) {
				digester2 = MessageDigest.getInstance("MD5");
				
				if ((i & 1) != 0)
					digester2.update(password.getBytes());
				else
					digester2.update(intermediateDigest);

				if ((i % 3) != 0)
					digester2.update(pureSalt.getBytes());

				if ((i % 7) != 0)
					digester2.update(password.getBytes());

				if ((i & 1) != 0)
					digester2.update(intermediateDigest);
				else
					digester2.update(password.getBytes());

				intermediateDigest = digester2.digest();
			}
			
			long newData = ((intermediateDigest[0] & 0xff) << 16) | ((intermediateDigest[6] & 0xff) << 8) | ((intermediateDigest[12] & 0xff));
			finalDigest += to64(newData, 4);
			newData = ((intermediateDigest[1] & 0xff) << 16) | ((intermediateDigest[7] & 0xff) << 8) | (intermediateDigest[13] & 0xff);
			finalDigest += to64(newData, 4);
			newData = ((intermediateDigest[2] & 0xff) << 16) | ((intermediateDigest[8] & 0xff) << 8) | (intermediateDigest[14] & 0xff);
			finalDigest += to64(newData, 4);
			newData = ((intermediateDigest[3] & 0xff) << 16) | ((intermediateDigest[9] & 0xff) << 8) | (intermediateDigest[15] & 0xff);
			finalDigest += to64(newData, 4);
			newData = ((intermediateDigest[4] & 0xff) << 16) | ((intermediateDigest[10] & 0xff) << 8) | (intermediateDigest[5] & 0xff);
			finalDigest += to64(newData, 4);
			newData = intermediateDigest[11] & 0xff;
			finalDigest += to64(newData, 2);
			
			return finalDigest;
		} catch (Exception e) {
			DebugOut.logWarn("general", "Got exception " + e.getMessage());
	        return null;
	    }
	
	}
}
