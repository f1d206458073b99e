package com.ibm.jsse2;

import java.security.Principal;

/**
 * Gives the name of a principal that host names are compared with.
 */
public final class PrincipalFormatter
{
    private PrincipalFormatter()
    {
    }

    public static String format(Principal principal)
    {
        return principal.getName();
    }
}
