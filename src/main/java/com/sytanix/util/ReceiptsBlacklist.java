/*
 * Keeps a thread-shared set of expense ids, each blocked until an expiry time. add stores the
 * injected clock's now plus one hour, and isBlacklisted reports whether that time is still ahead,
 * removing expired entries as it finds them.
 */
package com.sytanix.util;

import com.google.inject.Singleton;

import java.util.TreeMap;

import javax.inject.Inject;

import org.joda.time.base.AbstractDateTime;

@Singleton
public class ReceiptsBlacklist {
    /**
     * Map from expense id to expiry time; every read and write holds lock.
     */
    final TreeMap<Long, AbstractDateTime> expirations;
    final Object lock;

    @Inject
    Clock systemClock;

    public ReceiptsBlacklist() {
        expirations = new TreeMap<Long, AbstractDateTime>();
        lock = new Object();
    }

    /**
     * Example: for an id added at 10:00, a check at 10:30 returns true. A check at 11:05 returns
     * false and removes the entry, so checked ids that have expired do not pile up.
     */
    public final boolean isBlacklisted(long expenseId) {
        final boolean blacklisted;
        synchronized (lock) {
            AbstractDateTime expiration = expirations.get(expenseId);
            if (expiration == null) {
                blacklisted = false;
            } else if (expiration.isAfterNow()) {
                blacklisted = true;
            } else {
                expirations.remove(expenseId);
                blacklisted = false;
            }
        }
        return blacklisted;
    }

    /**
     * Blacklists the id for one hour from now; adding it again restarts that hour.
     */
    public final void add(long expenseId) {
        synchronized (lock) {
            expirations.put(expenseId, systemClock.now().plusHours(1));
        }
    }

}
