package com.cytetia.android;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name formed from the app package plus ".permission.C2D_MESSAGE", the form
         * C2DM uses for message delivery.
         */
        public static final String C2D_MESSAGE="com.cytetia.android.permission.C2D_MESSAGE";
    }
}
