package com.fennolio.redirection;

/**
 * Traditional DES based crypt(3), used for two-character salts.
 */
public final class DESCrypt {

    public static String hashPassword( String password, String salt )
    {
        return org.apache.commons.codec.digest.UnixCrypt.crypt( password, salt );
    }

}
