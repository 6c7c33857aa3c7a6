/*
 * Copies per-player store .dat files between their live location and three kinds of side copies in
 * the same directory: one .dat.old backup written by backup, time-stamped .dat.auto snapshots
 * written by snapshotBackup, and time-stamped .dat.crash copies that a restore moves aside before
 * it overwrites a live file. The four public restore wrappers funnel into restoreSelective, which
 * handles the PC and party stores independently, as does restoreFromExternal. Problems in each
 * store are collected into one message, and a call fails only when neither store was written. All
 * writes go through atomicCopy, and restores are checked afterwards by verifyCopy. Snapshot and
 * crash names end in fixed-width timestamps, so listSnapshots and the prune helpers can order them
 * by file name alone.
 */
package com.jalsazo.cobblemonfullrestore.storage;

import com.jalsazo.cobblemonfullrestore.CobblemonFullRestoreMod;
import com.jalsazo.cobblemonfullrestore.util.CfrConfig;
import com.jalsazo.cobblemonfullrestore.util.OperationResult;
import com.jalsazo.cobblemonfullrestore.util.StoreMode;
import com.jalsazo.cobblemonfullrestore.util.WorldPathResolver;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * Core logic for backing up and restoring Cobblemon Pokemon storage .dat files.
 * All file I/O uses java.nio.file exclusively (no legacy FileChannel).
 *
 * Supports selective restore (PC-only / Party-only / Both), per-player backup
 * files (.dat.old), and time-stamped crash files (.dat.crash) when replacing
 * live store files.
 */
public final class PokemonStorageHandler {

    /**
     * Second-resolution stamp used for crash files; every field is zero-padded to a fixed width of
     * 15 characters, so sorting the file names as text also sorts them by time.
     */
    private static final DateTimeFormatter TS_FMT          = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss");
    /**
     * Adds milliseconds, giving 18 characters, so two .dat.auto snapshots taken within the same
     * second still get distinct names that sort as text.
     */
    private static final DateTimeFormatter SNAPSHOT_TS_FMT = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmssSSS");

    /** Minimum valid .dat size in bytes. */
    private static final long MIN_DAT_BYTES = 64L;

    /**
     * Never instantiated; every member is static.
     */
    private PokemonStorageHandler() {}

    // ================================================================
    //  Backup
    // ================================================================

    /**
     * Backup the live .dat files to their per-player .old copies.
     *
     * Fails gracefully when: Cobblemon is absent (no store files exist) or the
     * live .dat is smaller than {@link #MIN_DAT_BYTES} (corrupt or empty).
     * When a failure is detected the warning is returned so callers can notify.
     */
    public static OperationResult backup(MinecraftServer server, class_3222 target) {
        // The string from target.method_5845() is the file-name key for both stores, while the
        // restore paths build their key with playerUuid.toString() instead.
        String uuidStr = target.method_5845();
        CobblemonFullRestoreMod.LOGGER.info("[CobblemonFullRestore] BACKUP requested for player {} ({})",
            target.method_5477().getString(), uuidStr);

        // Each count is 0 or 1 and becomes 1 only after that store's copy finished, so the pair
        // doubles as the per-store success flags in the result.
        int pcCount    = 0;
        int partyCount = 0;
        // Problems in one store are collected here rather than returned, so a PC failure never
        // stops the party backup.
        StringBuilder errors = new StringBuilder();

        // ---- PC ----
        try {
            // The live file and its .dat.old backup are resolved from the same store directory and
            // key, so the backup always sits beside the file it copies.
            Path pcDat = WorldPathResolver.resolvePlayerDatFile(
                WorldPathResolver.resolvePcStoreDir(server), uuidStr);
            Path pcBackup = WorldPathResolver.resolvePlayerBackupFile(
                WorldPathResolver.resolvePcStoreDir(server), uuidStr);
            if (WorldPathResolver.fileExists(pcDat)) {
                // Files under 64 bytes count as corrupt or empty and are skipped, which leaves any
                // earlier .dat.old untouched; a 40-byte file is refused, while a 64-byte one is
                // copied.
                if (!meetsMinSize(pcDat)) {
                    long size = Files.size(pcDat);
                    errors.append("PC .dat too small (").append(size).append(" bytes) — not backed up. ");
                } else {
                    // Overwrites the previous .dat.old, so only one backup per player and store is
                    // kept.
                    atomicCopy(pcDat, pcBackup);
                    pcCount = 1;
                }
            } else {
                errors.append("PC .dat missing. ");
            }
        } catch (IOException e) {
            // An I/O failure is recorded with the exception text and logged with its stack trace,
            // and the party step still runs.
            errors.append("Failed to backup PC: ").append(e.getMessage()).append(" ");
            CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] PC backup error", e);
        }

        // ---- Party ----
        try {
            // Same steps as the PC block, against the party store directory.
            Path partyDat = WorldPathResolver.resolvePlayerDatFile(
                WorldPathResolver.resolvePartyStoreDir(server), uuidStr);
            Path partyBackup = WorldPathResolver.resolvePlayerBackupFile(
                WorldPathResolver.resolvePartyStoreDir(server), uuidStr);
            if (WorldPathResolver.fileExists(partyDat)) {
                if (!meetsMinSize(partyDat)) {
                    long size = Files.size(partyDat);
                    errors.append("Party .dat too small (").append(size).append(" bytes) — not backed up. ");
                } else {
                    atomicCopy(partyDat, partyBackup);
                    partyCount = 1;
                }
            } else {
                errors.append("Party .dat missing. ");
            }
        } catch (IOException e) {
            errors.append("Failed to backup party: ").append(e.getMessage()).append(" ");
            CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] Party backup error", e);
        }

        // Fails only when neither store was copied; if one store succeeded, for example PC 1 and
        // Party 0, the result is a success with the other store's problem attached as a warning.
        if (pcCount == 0 && partyCount == 0) {
            return OperationResult.failure(
                "Backup failed — no .dat files found. " + errors.toString().trim());
        }

        String summary = String.format(
            "Backup complete for %s. PC: %d, Party: %d.",
            target.method_5477().getString(), pcCount, partyCount);
        // Warnings are appended only when a problem was recorded, so a clean run ends right after
        // the counts.
        if (!errors.isEmpty()) summary += " Warnings: " + errors.toString().trim();
        return OperationResult.success(summary, pcCount, partyCount);
    }

    // ================================================================
    //  Restore (full / online / offline)
    // ================================================================

    public static OperationResult restore(MinecraftServer server, class_3222 target) {
        // A null snapshot index selects the .dat.old backups, and StoreMode.BOTH requests both
        // stores.
        return restoreSelective(server, target.method_5667(),
            target.method_5477().getString(), null, StoreMode.BOTH);
    }

    /**
     * Same as restore, but takes the UUID and name directly instead of reading them from a target.
     */
    public static OperationResult restoreOffline(MinecraftServer server,
                                                  UUID playerUuid, String playerName) {
        return restoreSelective(server, playerUuid, playerName, null, StoreMode.BOTH);
    }

    /**
     * Restores both stores from the snapshot at index, counted from 0 as the newest in
     * listSnapshots order.
     */
    public static OperationResult restoreSnapshot(MinecraftServer server,
                                                   class_3222 target,
                                                   int index) {
        return restoreSelective(server, target.method_5667(),
            target.method_5477().getString(), index, StoreMode.BOTH);
    }

    /**
     * Snapshot variant that takes the UUID and name directly.
     */
    public static OperationResult restoreSnapshotOffline(MinecraftServer server,
                                                          UUID playerUuid,
                                                          String playerName,
                                                          int index) {
        return restoreSelective(server, playerUuid, playerName, index, StoreMode.BOTH);
    }

    /**
     * Core selective restore — supports BOTH, PC_ONLY, and PARTY_ONLY modes.
     *
     * When {@code snapshotIndex} is null the per-player .dat.old backup file is used.
     * When a file is replaced the current live .dat is preserved as a time-stamped
     * .dat.crash file; old crash files beyond the configured retention are pruned.
     *
     * @param mode        which store(s) to restore
     * @param snapshotIndex null = use .dat.old; non-null = snapshot at that index (0=newest)
     */
    public static OperationResult restoreSelective(MinecraftServer server,
                                                    UUID playerUuid, String playerName,
                                                    Integer snapshotIndex, StoreMode mode) {
        // This key must match the string the backup and snapshot writers used in file names, or no
        // source file will be found.
        String uuidStr = playerUuid.toString();
        int pcCount    = 0;
        int partyCount = 0;
        StringBuilder errors = new StringBuilder();
        // Taken once per call, so the PC and party crash files from the same restore share one
        // suffix.
        String timestamp = LocalDateTime.now().format(TS_FMT);

        CobblemonFullRestoreMod.LOGGER.info(
            "[CobblemonFullRestore] RESTORE selective for {} ({}) mode={} snapshot={}",
            playerName, uuidStr, mode, snapshotIndex);

        // ---- PC ----
        if (mode == StoreMode.BOTH || mode == StoreMode.PC_ONLY) {
            try {
                // Null means a missing or empty .dat.old or an out-of-range snapshot index; that
                // case becomes a warning and the live file is left in place.
                Path chosen = resolveSource(server, playerUuid, true, snapshotIndex);
                if (chosen == null) {
                    errors.append(snapshotIndex == null
                        ? "No PC backup (.dat.old) found. "
                        : "No PC snapshot at index " + snapshotIndex + ". ");
                } else {
                    Path pcDat = WorldPathResolver.resolvePlayerDatFile(
                        WorldPathResolver.resolvePcStoreDir(server), uuidStr);
                    // The live file is moved aside before the copy so the state being replaced can
                    // still be recovered; with no live file, the copy simply creates one.
                    if (WorldPathResolver.fileExists(pcDat)) {
                        Path safetyNet = pcDat.resolveSibling(uuidStr + ".dat.crash." + timestamp);
                        // With REPLACE_EXISTING, a second restore within the same second replaces
                        // the crash file made by the first.
                        Files.move(pcDat, safetyNet, StandardCopyOption.REPLACE_EXISTING);
                        // Pruning runs right after the new crash file exists, so the retention
                        // count includes it.
                        pruneCrashFiles(safetyNet.getParent(), uuidStr,
                            CfrConfig.get().maxCrashFilesPerPlayer);
                    }
                    // The source is copied, not moved, so the .dat.old or snapshot stays available
                    // for another restore.
                    atomicCopy(chosen, pcDat);
                    // A size mismatch throws, which lands in the catch below and leaves pcCount at
                    // 0.
                    verifyCopy(chosen, pcDat);
                    pcCount = 1;
                }
            } catch (IOException e) {
                errors.append("PC restore error: ").append(e.getMessage()).append(". ");
                CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] PC restore error", e);
            }
        }

        // ---- Party ----
        if (mode == StoreMode.BOTH || mode == StoreMode.PARTY_ONLY) {
            try {
                // Same steps as the PC block; pcStore false makes resolveSource look in the party
                // directory.
                Path chosen = resolveSource(server, playerUuid, false, snapshotIndex);
                if (chosen == null) {
                    errors.append(snapshotIndex == null
                        ? "No party backup (.dat.old) found. "
                        : "No party snapshot at index " + snapshotIndex + ". ");
                } else {
                    Path partyDat = WorldPathResolver.resolvePlayerDatFile(
                        WorldPathResolver.resolvePartyStoreDir(server), uuidStr);
                    if (WorldPathResolver.fileExists(partyDat)) {
                        Path safetyNet = partyDat.resolveSibling(uuidStr + ".dat.crash." + timestamp);
                        Files.move(partyDat, safetyNet, StandardCopyOption.REPLACE_EXISTING);
                        pruneCrashFiles(safetyNet.getParent(), uuidStr,
                            CfrConfig.get().maxCrashFilesPerPlayer);
                    }
                    atomicCopy(chosen, partyDat);
                    verifyCopy(chosen, partyDat);
                    partyCount = 1;
                }
            } catch (IOException e) {
                errors.append("Party restore error: ").append(e.getMessage()).append(". ");
                CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] Party restore error", e);
            }
        }

        // With PC_ONLY or PARTY_ONLY the skipped store's count stays 0, so the call succeeds as
        // long as the requested store was restored.
        if (pcCount == 0 && partyCount == 0) {
            return OperationResult.failure("Restore failed. " + errors.toString().trim());
        }

        String summary = String.format(
            "Restore complete for %s. PC: %d, Party: %d.",
            playerName, pcCount, partyCount);
        if (!errors.isEmpty()) summary += " Warnings: " + errors.toString().trim();
        return OperationResult.success(summary, pcCount, partyCount);
    }

    /**
     * Resolve the source .dat file for a given store and snapshot index.
     *
     * @return the source path, or null if not available
     */
    private static Path resolveSource(MinecraftServer server, UUID uuid,
                                       boolean pcStore, Integer snapshotIndex) throws IOException {
        // A null index selects the single .dat.old backup; any non-null index selects from the
        // .dat.auto snapshots.
        if (snapshotIndex == null) {
            // Use per-player .dat.old
            Path storeDir = pcStore
                ? WorldPathResolver.resolvePcStoreDir(server)
                : WorldPathResolver.resolvePartyStoreDir(server);
            Path backup = WorldPathResolver.resolvePlayerBackupFile(storeDir, uuid.toString());
            // Only an empty file is rejected here, a looser check than the 64-byte minimum that
            // backup applies when writing.
            if (WorldPathResolver.fileExists(backup) && Files.size(backup) > 0) {
                return backup;
            }
            return null;
        } else {
            List<Path> snaps = listSnapshots(server, uuid, pcStore);
            // Index 0 is the newest snapshot; with three snapshots, index 2 is the oldest, and 3
            // or -1 return null.
            if (snapshotIndex >= 0 && snapshotIndex < snaps.size()) {
                return snaps.get(snapshotIndex);
            }
            return null;
        }
    }

    // ================================================================
    //  External restore (restore from an arbitrary .dat file)
    // ================================================================

    /**
     * Restore a player's stores from an external .dat file.
     *
     * The external file is copied to the specified store(s), replacing the live .dat.
     * A crash backup is kept when replacing existing files.
     *
     * @param server the MinecraftServer instance
     * @param playerUuid target player UUID
     * @param playerName target player name (for logging/messages)
     * @param externalFile Path to the external .dat file on the server filesystem
     * @param mode which store(s) to restore
     * @return OperationResult with success/failure counts
     */
    public static OperationResult restoreFromExternal(MinecraftServer server,
                                                       UUID playerUuid, String playerName,
                                                       Path externalFile, StoreMode mode) {
        String uuidStr = playerUuid.toString();
        int pcCount    = 0;
        int partyCount = 0;
        StringBuilder errors = new StringBuilder();
        // One timestamp per call, shared by the PC and party crash files.
        String timestamp = LocalDateTime.now().format(TS_FMT);

        CobblemonFullRestoreMod.LOGGER.info(
            "[CobblemonFullRestore] EXTERNAL RESTORE for {} ({}) from {} mode={}",
            playerName, uuidStr, externalFile, mode);

        // Validate external file exists and is readable
        try {
            // Validation runs once, before either store is touched, so a bad file fails the whole
            // call with no live file moved aside.
            if (!Files.isRegularFile(externalFile)) {
                return OperationResult.failure(
                    "External file does not exist or is not a regular file: " + externalFile);
            }
            // Same 64-byte floor as backup: a 63-byte file is refused and a 64-byte one passes.
            if (Files.size(externalFile) < MIN_DAT_BYTES) {
                return OperationResult.failure(
                    "External file is too small (< " + MIN_DAT_BYTES + " bytes): " + externalFile);
            }
        } catch (IOException e) {
            return OperationResult.failure("Cannot read external file: " + e.getMessage());
        }

        // Restore to each requested store
        if (mode == StoreMode.BOTH || mode == StoreMode.PC_ONLY) {
            try {
                Path pcDat = WorldPathResolver.resolvePlayerDatFile(
                    WorldPathResolver.resolvePcStoreDir(server), uuidStr);
                // The live PC file is moved aside as a timestamped crash copy before it is
                // overwritten, then old crash copies are pruned.
                if (WorldPathResolver.fileExists(pcDat)) {
                    Path safetyNet = pcDat.resolveSibling(
                        uuidStr + ".dat.crash." + timestamp);
                    Files.move(pcDat, safetyNet, StandardCopyOption.REPLACE_EXISTING);
                    pruneCrashFiles(safetyNet.getParent(), uuidStr,
                        CfrConfig.get().maxCrashFilesPerPlayer);
                }
                // A .dat file holds one store, so the command never passes BOTH here.
                atomicCopy(externalFile, pcDat);
                // A size mismatch throws into the catch below, so pcCount stays 0 for this store.
                verifyCopy(externalFile, pcDat);
                pcCount = 1;
            } catch (IOException e) {
                errors.append("PC external restore error: ").append(e.getMessage()).append(". ");
                CobblemonFullRestoreMod.LOGGER.error(
                    "[CobblemonFullRestore] PC external restore error", e);
            }
        }

        // With BOTH, the same external file is also written to the party store.
        if (mode == StoreMode.BOTH || mode == StoreMode.PARTY_ONLY) {
            try {
                Path partyDat = WorldPathResolver.resolvePlayerDatFile(
                    WorldPathResolver.resolvePartyStoreDir(server), uuidStr);
                if (WorldPathResolver.fileExists(partyDat)) {
                    Path safetyNet = partyDat.resolveSibling(
                        uuidStr + ".dat.crash." + timestamp);
                    Files.move(partyDat, safetyNet, StandardCopyOption.REPLACE_EXISTING);
                    pruneCrashFiles(safetyNet.getParent(), uuidStr,
                        CfrConfig.get().maxCrashFilesPerPlayer);
                }
                atomicCopy(externalFile, partyDat);
                verifyCopy(externalFile, partyDat);
                partyCount = 1;
            } catch (IOException e) {
                errors.append("Party external restore error: ").append(e.getMessage()).append(". ");
                CobblemonFullRestoreMod.LOGGER.error(
                    "[CobblemonFullRestore] Party external restore error", e);
            }
        }

        // Fails only when neither requested store was written; a failure in one store becomes a
        // warning on a success.
        if (pcCount == 0 && partyCount == 0) {
            return OperationResult.failure("External restore failed. " + errors.toString().trim());
        }

        String summary = String.format(
            "External restore complete for %s. PC: %d, Party: %d.",
            playerName, pcCount, partyCount);
        if (!errors.isEmpty()) summary += " Warnings: " + errors.toString().trim();
        return OperationResult.success(summary, pcCount, partyCount);
    }

    // ================================================================
    //  Automatic snapshots
    // ================================================================

    /**
     * Capture a periodic snapshot of a live player's stores as time-stamped .dat.auto files.
     *
     * A warning is logged when neither store could be captured (store absent or the
     * live .dat is too small). Older snapshots beyond {@code retention} are pruned.
     */
    public static void snapshotBackup(MinecraftServer server, class_3222 target, int retention) {
        String uuidStr = target.method_5845();
        int pcCount    = 0;
        int partyCount = 0;
        StringBuilder errors = new StringBuilder();
        // Millisecond stamp shared by both stores' snapshots in this call.
        String ts = LocalDateTime.now().format(SNAPSHOT_TS_FMT);

        // ---- PC ----
        try {
            Path pcDat = WorldPathResolver.resolvePlayerDatFile(
                WorldPathResolver.resolvePcStoreDir(server), uuidStr);
            // A missing store file is skipped without recording a problem, unlike backup, which
            // reports it.
            if (WorldPathResolver.fileExists(pcDat)) {
                if (!meetsMinSize(pcDat)) {
                    long size = Files.size(pcDat);
                    errors.append("PC .dat too small (").append(size).append(" bytes). ");
                } else {
                    // The snapshot is written beside the live file under the same key, which is
                    // where listSnapshots and pruneSnapshots look for it.
                    Path snap = pcDat.resolveSibling(uuidStr + ".dat.auto." + ts);
                    atomicCopy(pcDat, snap);
                    // Pruning runs after the copy, so the new snapshot counts toward retention; a
                    // listing error thrown here is caught below and leaves pcCount at 0 even
                    // though the copy was made.
                    pruneSnapshots(pcDat.getParent(), uuidStr, retention);
                    pcCount = 1;
                }
            }
        } catch (IOException e) {
            errors.append("PC snapshot failed: ").append(e.getMessage()).append(" ");
            CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] PC snapshot error", e);
        }

        // ---- Party ----
        try {
            Path partyDat = WorldPathResolver.resolvePlayerDatFile(
                WorldPathResolver.resolvePartyStoreDir(server), uuidStr);
            if (WorldPathResolver.fileExists(partyDat)) {
                if (!meetsMinSize(partyDat)) {
                    long size = Files.size(partyDat);
                    errors.append("Party .dat too small (").append(size).append(" bytes). ");
                } else {
                    Path snap = partyDat.resolveSibling(uuidStr + ".dat.auto." + ts);
                    atomicCopy(partyDat, snap);
                    pruneSnapshots(partyDat.getParent(), uuidStr, retention);
                    partyCount = 1;
                }
            }
        } catch (IOException e) {
            errors.append("Party snapshot failed: ").append(e.getMessage()).append(" ");
            CobblemonFullRestoreMod.LOGGER.error("[CobblemonFullRestore] Party snapshot error", e);
        }

        // Nothing is returned; the outcome is only logged, as a warning when neither store was
        // captured.
        if (pcCount == 0 && partyCount == 0) {
            CobblemonFullRestoreMod.LOGGER.warn(
                "[CobblemonFullRestore] Snapshot skipped for {} — {}",
                target.method_5477().getString(), errors.toString().trim());
            return;
        }
        CobblemonFullRestoreMod.LOGGER.info(
            "[CobblemonFullRestore] Snapshot captured for {}. PC: {}, Party: {}.",
            target.method_5477().getString(), pcCount, partyCount);
    }

    // ================================================================
    //  List / prune
    // ================================================================

    /**
     * Returns all available snapshots for a player in the given store, newest first.
     */
    public static List<Path> listSnapshots(MinecraftServer server, UUID uuid, boolean pcStore)
        throws IOException {
        // pcStore picks which store directory is searched, matching the flag resolveSource passes.
        Path storeDir = pcStore
            ? WorldPathResolver.resolvePcStoreDir(server)
            : WorldPathResolver.resolvePartyStoreDir(server);
        String uuidStr = uuid.toString();
        // Snapshots are searched in the directory that holds the live file, which is where
        // snapshotBackup writes them.
        Path shardDir = WorldPathResolver.resolvePlayerDatFile(storeDir, uuidStr).getParent();
        List<Path> snaps = new ArrayList<>();
        // A missing directory yields an empty list, which resolveSource treats as every index
        // being out of range.
        if (Files.isDirectory(shardDir)) {
            // The glob matches only this key's .dat.auto.* names in that one directory.
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(shardDir, uuidStr + ".dat.auto.*")) {
                for (Path p : stream) snaps.add(p);
            }
        }
        // All matched names share the same prefix, so comparing whole names compares the
        // fixed-width timestamps; reversing the order puts the newest first, the order that
        // snapshot indexes refer to.
        snaps.sort(Comparator.comparing((Path p) -> p.getFileName().toString()).reversed());
        return snaps;
    }

    /**
     * Prune old time-stamped crash files for a player in the given shard directory,
     * keeping only the most recent {@code retention} files.
     * Called immediately after creating a new crash file.
     */
    private static void pruneCrashFiles(Path shardDir, String uuidStr, int retention) {
        // A null or missing directory leaves nothing to prune.
        if (shardDir == null || !Files.isDirectory(shardDir)) return;
        List<Path> crashFiles = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(shardDir, uuidStr + ".dat.crash.*")) {
            for (Path p : stream) crashFiles.add(p);
        } catch (IOException ignored) { return; }
        // Pruning is best effort: a listing error returns quietly, and nothing is deleted while
        // the count is within retention.
        if (crashFiles.size() <= retention) return;
        // Sort oldest-first (alphabetical = timestamp order)
        crashFiles.sort(Comparator.comparing(p -> p.getFileName().toString()));
        // With retention 3 and 5 crash files, toDelete is 2, so the two oldest, indices 0 and 1
        // after sorting, are deleted; with retention 0, every crash file, including the one just
        // created, is removed.
        int toDelete = crashFiles.size() - retention;
        for (int i = 0; i < toDelete; i++) {
            // A failed deletion is ignored so that the remaining files are still tried.
            try { Files.deleteIfExists(crashFiles.get(i)); } catch (IOException ignored) {}
        }
    }

    /**
     * Same keep-newest logic as pruneCrashFiles, applied to .dat.auto snapshots, except that a
     * directory listing error is thrown to the caller rather than ignored.
     */
    private static void pruneSnapshots(Path shardDir, String uuidStr, int maxKeep) throws IOException {
        if (shardDir == null || !Files.isDirectory(shardDir)) return;
        List<Path> snaps = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(
                shardDir, uuidStr + ".dat.auto.*")) {
            for (Path p : stream) snaps.add(p);
        }
        if (snaps.size() <= maxKeep) return;
        // Ascending name order is oldest first, so the first toDelete entries are the oldest
        // snapshots; maxKeep 10 with 12 snapshots deletes the first two.
        snaps.sort(Comparator.comparing(p -> p.getFileName().toString()));
        int toDelete = snaps.size() - maxKeep;
        for (int i = 0; i < toDelete; i++) {
            try { Files.deleteIfExists(snaps.get(i)); } catch (IOException ignored) {}
        }
    }

    // ================================================================
    //  File helpers
    // ================================================================

    private static boolean meetsMinSize(Path path) throws IOException {
        // A 64-byte file passes and a 63-byte file fails; a missing file makes Files.size throw
        // rather than return false, so callers check existence first.
        return Files.size(path) >= MIN_DAT_BYTES;
    }

    /**
     * Copy src to dst atomically using java.nio.file only.
     * Writes to a temp file in the same directory, then atomically moves it.
     * Creates the destination parent directory if needed.
     */
    private static void atomicCopy(Path src, Path dst) throws IOException {
        // Creates the destination directory if it is missing, so the first write for a new key
        // works.
        Files.createDirectories(dst.getParent());
        // The temp file sits in the destination's own directory, which keeps the final move on one
        // file system where an atomic rename is possible; for a destination X.dat it is X.dat.tmp.
        Path tmp = dst.resolveSibling(dst.getFileName().toString() + ".tmp");
        // Copying to the temp file first means a failed or partial copy never touches dst;
        // REPLACE_EXISTING overwrites a temp file left behind by an earlier failed run.
        Files.copy(src, tmp, StandardCopyOption.REPLACE_EXISTING);
        // ATOMIC_MOVE makes the swap all-or-nothing; on a file system that cannot do this, the
        // move throws and the temp file stays behind.
        Files.move(tmp, dst, StandardCopyOption.REPLACE_EXISTING,
            StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Verify that a restore copy succeeded by comparing source and destination file sizes.
     * Logs success or throws an IOException with the mismatched sizes.
     */
    private static void verifyCopy(Path src, Path dst) throws IOException {
        // Only the byte counts of source and destination are compared; a mismatch throws an
        // IOException, which the restore callers record as that store's error.
        long srcSize = Files.size(src);
        long dstSize = Files.size(dst);
        if (srcSize != dstSize) {
            throw new IOException(
                "Size mismatch after restore: source=" + srcSize + " bytes, destination=" + dstSize + " bytes");
        }
        CobblemonFullRestoreMod.LOGGER.info(
            "[CobblemonFullRestore] Verified restore: {} → {} ({} bytes)", src, dst, dstSize);
    }
}
