/*
 * Coordinates reads with writes per key through timed leases. Each read takes a lease of lease
 * milliseconds and runs the caller's reader. A write or remove marks the key in writeSet and
 * blocks until the key's lease has run out, and reads that find the key marked block too. Every
 * grant gets a version from one shared counter, which lets reset notice a read that renewed the
 * lease while it waited.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.cache.GatewayCache;

import java.time.Duration;
import java.time.Instant;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Lease granting side: reads take a lease on the key, writes and removes wait until
 * outstanding leases on the key have expired.
 */
public class LeaseBasedCacheServer<K, V> {
    public static final long LEASE_TERM = 5000;
    private long lease;
    /**
     * Per key, the latest lease expiry and its version; expired entries are dropped on each read.
     */
    private ConcurrentHashMap<K, CacheValue> grants = new ConcurrentHashMap<>();
    private AtomicLong version = new AtomicLong(0);
    /**
     * Keys with a write or remove in progress, guarded by synchronizing on the set itself.
     */
    private HashSet<K> writeSet = new HashSet<>();

    public LeaseBasedCacheServer() {
        this(LEASE_TERM);
    }

    public LeaseBasedCacheServer(long lease) {
        this.lease = lease;
    }

    /**
     * Set the term of the lease in milliseconds
     */
    public void setLease(long lease) {
        // Negative values are ignored; zero makes each lease expire at once, so no wait occurs.
        if (lease >= 0)
            this.lease = lease;
    }

    public V read(K key, GatewayCache.Reader<K, V> reader) {
        boolean pending;
        synchronized (writeSet) {
            pending = writeSet.contains(key);
        }
        if (pending)
            waitTillGrantExpires(key);
        // Replaces the key's grant and then runs the reader on every call, as this class keeps no
        // values.
        grants.put(key,new CacheValue(Instant.now().plusMillis(lease),version.incrementAndGet()));
        grants.forEach((k, v) -> checkIfGrantExpired(k));
        return reader.read(key);
    }

    public void checkIfGrantExpired(K key) {
        Instant now = Instant.now();
        CacheValue cv = grants.get(key);
        if (cv != null && cv.grant != null) {
            Instant grant = cv.grant;
            long remainingGrant = Duration.between(now, grant).toMillis();
            if (remainingGrant < 0)
                grants.remove(key);
        }
    }

    public void remove(K key) {
        reset(key);
    }

    /**
     * The value is not stored; the call only waits out the key's lease.
     */
    public void write(K key, V value) {
        reset(key);
    }

    private void waitTillGrantExpires(K key) {
        Instant now = Instant.now();
        CacheValue cv = grants.get(key);
        if (cv != null && cv.grant != null) {
            Instant grant = cv.grant;
            long remainingGrant = Duration.between(now, grant).toMillis();
            // An already expired grant gives no wait.
            boolean interrupted = false;
            // Sleeps again after an interrupt or an early wake-up until the expiry has passed,
            // then restores the interrupt flag.
            while (remainingGrant > 0) {
                try {
                    Thread.sleep(remainingGrant);
                } catch (InterruptedException e) {
                    interrupted = true;
                }
                remainingGrant = Duration.between(Instant.now(), grant).toMillis();
            }
            if (interrupted)
                Thread.currentThread().interrupt();
            // Removes the grant only if no read has replaced it meanwhile.
            grants.remove(key, cv);
        }
    }

    private void reset(K key) {
        while (true) {
            CacheValue old = grants.get(key);
            if (old != null) {
                synchronized (writeSet) {
                    writeSet.add(key);
                }
                long version = old.version;
                waitTillGrantExpires(key);
                CacheValue newValue = grants.get(key);
                // Example with a 5000 ms lease: a read at 0 holds until 5000, and a write at 1000
                // waits about 4000 ms. If a read took a new grant by then, its version differs and
                // the loop waits again, such as until 10000.
                if (newValue == null || newValue.version == version) {
                    synchronized (writeSet) {
                        writeSet.remove(key);
                    }
                    return; // no more reads, version did not change
                }
            } else
                return; // no more reads
        }
    }

    public static class CacheValue {
        private Instant grant;
        private long version;

        public CacheValue(Instant grant, long version) {
            this.grant = grant;
            this.version = version;
        }

        @Override
        public String toString() {
            return "CacheValue{" +
                "grant=" + grant +
                ", version=" + version +
                '}';
        }
    }

}
