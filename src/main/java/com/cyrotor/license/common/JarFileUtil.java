package com.cyrotor.license.common;

import java.util.HashSet;
import java.util.Set;

/**
 * JarFileUtil names the checkers that JarChecker runs and tells which entries of a jar file are encrypted.
 * Every class is encrypted but the entries added as checks.
 * 
 *
 */
public class JarFileUtil
{
    /**
     * Holds the entry names that stay unencrypted. When it is empty, needsEncrypted is true for
     * every entry.
     */
    private Set checks = new HashSet();

    /**
     * The checkers run first, in this order
     * 
     * @return the class names of the checkers
     */
    public static String[] getCheckers()
    {
        // A new array is built on each call, so a caller may change it. Order matters, because the
        // checkers run in this order.
        return new String[] { "com/cyrotor/license/checker/JC1", "com/cyrotor/license/checker/JC2",
                "com/cyrotor/license/checker/JC4" };
    }

    /**
     * The checkers run after the classes are decrypted, they implement Checker2
     * 
     * @return the class names of the checkers
     */
    public static String[] getCheckers2()
    {
        return new String[] { "com/cyrotor/license/checker/JC3" };
    }

    /**
     * Names an entry of the jar file that is not encrypted
     * 
     * @param entryName
     */
    public void addCheck(String entryName)
    {
        checks.add(entryName);
    }

    public boolean needsEncrypted(String entryName)
    {
        // Every entry not added through addCheck counts as encrypted, whatever its name.
        return !checks.contains(entryName);
    }
}
