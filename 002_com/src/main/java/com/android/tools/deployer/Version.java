package com.android.tools.deployer;

/**
 * The hash is a fixed literal, so every call returns the same value.
 */
public class Version {
    /**
     * Hash identifying this deployer build.
    */
    public static String hash() { return "4aa0b38c"; };
}
