package com.ibm.jsse2;

/**
 * Tracing, switched on by the javax.net.debug system property: an option is
 * on when the property's value contains it.
 */
public final class Debug
{
    private static final String options = System.getProperty("javax.net.debug");

    private Debug()
    {
    }

    // an instance if the option is on, else null
    public static Debug getInstance(String option)
    {
        return isOn(option) ? new Debug() : null;
    }

    public static boolean isOn(String option)
    {
        return options != null && options.indexOf(option) >= 0;
    }
}
