package com.soltaro.sms;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    public static final class permission {
        /**
         * Permission string defined for this app's package; its value must stay in step with the
         * declaring manifest entry.
         */
        public static final String C2D_MESSAGE="com.soltaro.sms.permission.C2D_MESSAGE";
    }
}
