package com.calmeria.radiodanza;

/**
 * Permission names as string constants, grouped under the nested class permission.
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission for cloud to device messaging.
         */
        public final static String C2D_MESSAGE
                = "com.calmeria.radiodanza.permission.C2D_MESSAGE";
    }
}
