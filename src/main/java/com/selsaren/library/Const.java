/*
 * Holds a constant shared by the library's classes.
 */
package com.selsaren.library;

public class Const {

    /**
     * Id of the library's single local campaign notification.
     */
    public static final int NOTIFICATION_ID = 7301;
}
