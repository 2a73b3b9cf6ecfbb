/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package com.jalterel.globalchat;

public final class Manifest {
    public final static class permission {
        public final static java.lang.String C2D_MESSAGE = "com.jalterel.globalchat.permission.C2D_MESSAGE";
    }
}
