/*
 * Stand-in for Fast Android Networking's Priority (the library is not served). Every request here
 * starts at once on its own thread, so IMMEDIATE is the one priority there is.
 */
package com.androidnetworking.common;

public enum Priority {
    /**
     * The library also has LOW, MEDIUM and HIGH.
     */
    IMMEDIATE
}
