/*
 * Global debug switch, false by default and writable at runtime.
 */
package com.ixnonex.tvpay;

public class Constants {
    public static boolean DEBUG = false;
}
