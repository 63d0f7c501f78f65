/*
 * Declares the custom permission name string used for JPush messages.
 */
package com.evvivo.ibraceletplus.rungps;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.evvivo.ibraceletplus.rungps.permission.JPUSH_MESSAGE";//自定义权限名称
    }
}
