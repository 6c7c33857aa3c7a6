package com.jalsazo.cobblemonfullrestore.util;

/**
 * Specifies which Pokemon storage types should be included in a snapshot or restore.
 */
public enum StoreMode {
    /** Backup / restore both PC (pcstore) and Party (playerpartystore) files. */
    BOTH,

    /** Backup / restore only the player's PC (box storage) file. */
    PC_ONLY,

    /** Backup / restore only the player's Party file. */
    PARTY_ONLY
}
