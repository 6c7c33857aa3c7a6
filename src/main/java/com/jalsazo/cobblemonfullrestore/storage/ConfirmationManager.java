/*
 * Keeps at most one unconfirmed restore request per operator UUID, which stays valid for 30
 * seconds. A new addPending by the same operator replaces the earlier request and restarts its
 * clock. popPending removes the entry and returns it only if it has not expired, and hasPending
 * drops expired entries as it checks. The ConcurrentHashMap lets these calls come from different
 * threads.
 */
package com.jalsazo.cobblemonfullrestore.storage;

import com.jalsazo.cobblemonfullrestore.util.StoreMode;

import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfirmationManager {

    /**
     * The checks use a strict greater-than, so a request exactly 30000 ms old is still accepted.
     */
    private static final long EXPIRY_MS = 30_000L; // 30 seconds to confirm

    public record PendingRestore(
        UUID       targetId,
        String     targetName,
        long       issuedAt,
        Integer    snapshotIndex,
        StoreMode  storeMode,
        Path       externalSource   // non-null = restore from external file
    ) {}

    private static final Map<UUID, PendingRestore> PENDING = new ConcurrentHashMap<>();

    private ConfirmationManager() {}

    public static void addPending(UUID operatorId, UUID targetId, String targetName,
                                   Integer snapshotIndex, StoreMode storeMode,
                                   Path externalSource) {
        PENDING.put(operatorId, new PendingRestore(
            targetId, targetName, System.currentTimeMillis(),
            snapshotIndex, storeMode, externalSource));
    }

    public static PendingRestore popPending(UUID operatorId) {
        // The entry is removed even when expired, so a late confirm cannot be retried. A null
        // return covers both "none" and "expired".
        PendingRestore pending = PENDING.remove(operatorId);
        if (pending == null) return null;
        if (System.currentTimeMillis() - pending.issuedAt() > EXPIRY_MS) return null;
        return pending;
    }

    public static boolean hasPending(UUID operatorId) {
        PendingRestore p = PENDING.get(operatorId);
        if (p == null) return false;
        // An expired entry is removed here as well, so a later popPending also returns null.
        if (System.currentTimeMillis() - p.issuedAt() > EXPIRY_MS) {
            PENDING.remove(operatorId);
            return false;
        }
        return true;
    }

    public static void cancel(UUID operatorId) {
        // Does nothing if the operator has no request.
        PENDING.remove(operatorId);
    }
}
