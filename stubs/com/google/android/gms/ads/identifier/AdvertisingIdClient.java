/*
 * Stand-in for Google Play services' advertising ID client, an ad service that binds to Play
 * services on a device and is not served here. Only what GoogleIdUtils calls: one random ID per
 * process, so a fresh process gets a new ID as a reset would.
 */
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.util.UUID;

public class AdvertisingIdClient {

    private static final String PROCESS_ID = UUID.randomUUID().toString();

    public static Info getAdvertisingIdInfo(Context context) {
        // Allowed on main thread, unlike Play services.
        return new Info(PROCESS_ID);
    }

    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
