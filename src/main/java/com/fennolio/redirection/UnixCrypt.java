package com.fennolio.redirection;

// Auto select between MD5Crypt and DESCrypt depending on salt
public final class UnixCrypt {

    public static String hashPassword( String password, String salt )
    {
        if (salt.startsWith("$1$"))
            return MD5Crypt.hashPassword( password, salt );
        else
            return DESCrypt.hashPassword( password, salt );
    }

}
