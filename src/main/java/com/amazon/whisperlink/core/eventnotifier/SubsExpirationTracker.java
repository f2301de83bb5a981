/*
 * Tracks, per subscription id, an absolute expiry time and the relative duration it was built
 * from, and answers expiry queries with a caller-supplied grace period. An id that is not tracked
 * always counts as expired. Once a query finds a subscription expired, it stays marked expired
 * until startTracking replaces its entry. handleSystemTimeChange rebases every expiry to the
 * current clock plus its original duration, so a wall-clock jump does not expire or extend
 * subscriptions.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.util.Log;

import java.util.HashMap;

@Concurrency.ThreadSafe
public class SubsExpirationTracker {
    private static final String TAG = "SubsExpirationTracker";
    /**
     * Package-visible, so it is protected only if other code also accesses it through this
     * object's lock.
     */
    HashMap<String, ExpirationData> subscriptionExpirationMap;
    
    public SubsExpirationTracker() {
        subscriptionExpirationMap = new HashMap<String, ExpirationData>();
    }
    
    public synchronized void startTracking(String subscriptionId, long currentTimeInMillis, long expiryTimeInMillis) {
        // Replaces any existing entry, resetting both the expiry time and the expired flag; this
        // is how a renewal takes effect.
        subscriptionExpirationMap.put(subscriptionId, new ExpirationData(currentTimeInMillis, expiryTimeInMillis));
    }
    
    public synchronized void stopTracking(String subscriptionId) {
        subscriptionExpirationMap.remove(subscriptionId);
    }

    public synchronized boolean isExpired(String subscriptionId, long timeInMillis, long waitTimeInMillis) {
        boolean expired = true;

        if (subscriptionExpirationMap.containsKey(subscriptionId)) {
            ExpirationData expirationData = subscriptionExpirationMap.get(subscriptionId);
            if (expirationData.isExpired) {
                expired = true;
            } else {
                // Example: tracking started at 1000 with duration 5000 gives absolute 6000; with a
                // wait of 2000, a query at 7999 is live and one at 8000 is expired.
                if (expirationData.absoluteExpirationTime + waitTimeInMillis <= timeInMillis) {
                    // The flag is sticky: later queries with an earlier time or a larger wait
                    // still return true.
                    expirationData.isExpired = true;
                    expired = true;
                } else {
                    expired = false;
                }
            }
        }
        
        return expired;
    }

    public synchronized void handleSystemTimeChange() {
        Log.debug(TAG, "Handle system Time Change");
        // Already-expired entries are rebased as well, but their flag stays set, so they remain
        // expired.
        for (String subscriptionId : subscriptionExpirationMap.keySet()) {
            Log.debug(TAG, "Subscription Id: " + subscriptionId);
            ExpirationData expirationData = subscriptionExpirationMap.get(subscriptionId);
            
            // The clock is read once per entry, so entries may be rebased against slightly
            // different current times.
            long currentTimeInMillis = System.currentTimeMillis();
            printTime("OldExpi Time", expirationData.absoluteExpirationTime);
            printTime("Current Time", currentTimeInMillis);
            long newSubscriptionExpirationTime = currentTimeInMillis + expirationData.expirationOffsetTimeInMillis;
            printTime("NewExpi Time", newSubscriptionExpirationTime);
            
            expirationData.absoluteExpirationTime = newSubscriptionExpirationTime;
        }
    }
    
    private void printTime(String description, long timeInMillis) {
        // Shows only hours, minutes and seconds of the epoch milliseconds in UTC, dropping the
        // date, so it is meant for logging only.
        Log.debug(TAG, description + ": " + String.format("%d:%02d:%02d", 
                (timeInMillis / (1000*60*60)) % 24, 
                (timeInMillis / (1000*60)) % 60, 
                (timeInMillis / 1000) % 60));
    }
    
    private static class ExpirationData {
        private long absoluteExpirationTime;
        private final long expirationOffsetTimeInMillis;
        private boolean isExpired;
        
        public ExpirationData(long currentTimeInMillis, long expirationTimeInMillis) {
            // The original duration is kept separately so that handleSystemTimeChange can
            // recompute the absolute time from a new current time.
            this.absoluteExpirationTime = currentTimeInMillis + expirationTimeInMillis;
            this.expirationOffsetTimeInMillis = expirationTimeInMillis;
            this.isExpired = false;
        }
    }
}
