/*
 * Holds permission names as string constants in the nested permission class, so code can refer to
 * each one by field instead of repeating the literal.
 */
package com.torsavio.android.sync.vzbuaclient;

public final class Manifest {

    public static final class permission {

        public static final String BIND_SYNC_SERVICE = "com.torsavio.android.sync.permission.BIND_SYNC_SERVICE";

        /**
         * This name sits under the provider prefix rather than the permission one used by most of
         * its neighbours.
         */
        public static final String FULL_PERMISSION = "com.torsavio.android.sync.provider.FULL_PERMISSION";

        public static final String RECEIVE_NOTIFICATIONS = "com.torsavio.android.sync.permission.RECEIVE_NOTIFICATIONS";

        public static final String EXECUTE_ACTIONS = "com.torsavio.android.sync.permission.EXECUTE_ACTIONS";

        public static final String BA_SYNC_MANAGER = "com.torsavio.android.sync.baclient.permission.BA_SYNC_MANAGER";

        public static final String READ_WRITE_PROVIDERS = "com.torsavio.android.sync.permission.READ_WRITE_PROVIDERS";
    }

}
