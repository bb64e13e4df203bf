package com.sytanix;

import android.accounts.Account;
import android.content.ContentResolver;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * The system's sync manager, as far as the app needs it: the syncs the app requests are kept, and
 * AppHost.sync() runs them through the app's sync service as the system does.
 */
@Implements(ContentResolver.class)
public class SystemSyncManager extends ShadowContentResolver {
    private static final List<Object[]> requested = new ArrayList<>();

    @Implementation
    protected static void requestSync(Account account, String authority, Bundle extras) {
        ShadowContentResolver.requestSync(account, authority, extras);
        synchronized (requested) {
            requested.add(new Object[] {account, authority, extras});
        }
    }

    /** Drops the requested syncs of the account and authority that have not run yet. */
    @Implementation
    protected static void cancelSync(Account account, String authority) {
        ShadowContentResolver.cancelSync(account, authority);
        synchronized (requested) {
            for (java.util.Iterator<Object[]> it = requested.iterator(); it.hasNext(); ) {
                Object[] request = it.next();
                if ((account == null || account.equals(request[0])) && (authority == null || authority.equals(request[1]))) {
                    it.remove();
                }
            }
        }
    }

    /** The requested syncs not yet run, each account and authority once, as the system merges them. */
    static List<Object[]> takeRequested() {
        List<Object[]> taken = new ArrayList<>();
        synchronized (requested) {
            for (Object[] request : requested) {
                boolean merged = false;
                for (Object[] other : taken) {
                    merged |= java.util.Objects.equals(other[0], request[0]) && other[1].equals(request[1]);
                }
                if (!merged) {
                    taken.add(request);
                }
            }
            requested.clear();
        }
        return taken;
    }

    static boolean hasRequested() {
        synchronized (requested) {
            return !requested.isEmpty();
        }
    }

    /** Drops the requests that did not run (ProcessEnd, after each test; Robolectric resets the rest). */
    public static void reset() {
        synchronized (requested) {
            requested.clear();
        }
    }
}
