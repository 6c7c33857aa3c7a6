/*
 * Drives two jobs from onServerTick. The first is a list of delayed restore tasks, counted down by
 * one per tick and run when they reach zero. The second is a periodic auto-backup that queues each
 * online player's UUID and snapshots at most a budgeted number per tick. Pending restores are
 * handled before the enabled check, so delayed restores still run when auto-backup is off. While a
 * pass is draining, the interval counter is frozen and restarts from zero after queueAll. The pass
 * counters feed the progress text in statusLine.
 */
package com.jalsazo.cobblemonfullrestore.storage;

import com.jalsazo.cobblemonfullrestore.CobblemonFullRestoreMod;
import com.jalsazo.cobblemonfullrestore.util.CfrConfig;
import com.jalsazo.cobblemonfullrestore.util.MessageUtil;
import com.jalsazo.cobblemonfullrestore.util.OperationResult;
import com.jalsazo.cobblemonfullrestore.util.StoreMode;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class AutoBackupManager {

    /**
     * Holds UUIDs rather than player objects, so a player who leaves before their turn is looked
     * up again and skipped.
     */
    private static final Queue<UUID> backupQueue = new ArrayDeque<>();
    /**
     * Ticks since the last pass was queued or the timer was reset, and compared against
     * intervalTicks.
     */
    private static long tickCounter = 0L;
    private static int  lastPassTotal = 0;
    /**
     * Only successful snapshots raise lastPassDone, so a pass of 4 where one player left or failed
     * ends as 3/4.
     */
    private static int  lastPassDone  = 0;

    /**
     * ticksRemaining drops by one per tick. externalSource takes precedence over snapshotIndex,
     * and a null snapshotIndex means the .dat.old backup.
     */
    public record PendingRestoreTask(
            UUID targetUuid, String targetName,
            Integer snapshotIndex, int ticksRemaining,
            class_2168 source, boolean wasOnline,
            StoreMode storeMode, Path externalSource) {}

    private static final List<PendingRestoreTask> pendingRestores = new ArrayList<>();

    private AutoBackupManager() {}

    /**
     * A task with ticksRemaining 2 is re-added with 1, then with 0, and runs on the third
     * onServerTick after scheduling; with 0 it runs on the next tick.
     */
    public static void scheduleRestore(PendingRestoreTask task) {
        pendingRestores.add(task);
        CobblemonFullRestoreMod.LOGGER.info(
                "[CobblemonFullRestore] Scheduled restore for {} in {} ticks (mode={})",
                task.targetName(), task.ticksRemaining(), task.storeMode());
    }

    private static void tickPendingRestores(MinecraftServer server) {
        if (pendingRestores.isEmpty()) return;
        // Copying then clearing means any task added while restores run lands in the live list for
        // the next tick instead of disturbing this loop.
        List<PendingRestoreTask> tasks = new ArrayList<>(pendingRestores);
        pendingRestores.clear();
        for (PendingRestoreTask t : tasks) {
            if (t.ticksRemaining() <= 0) {
                runDelayedRestore(server, t);
            } else {
                // Records are immutable, so a new task is built with the count lowered by one and
                // every other field carried over.
                pendingRestores.add(new PendingRestoreTask(
                        t.targetUuid(), t.targetName(), t.snapshotIndex(),
                        t.ticksRemaining() - 1, t.source(), t.wasOnline(),
                        t.storeMode(), t.externalSource()));
            }
        }
    }

    /**
     * Failures, whether a false result or a thrown exception, are reported back to the issuing
     * command source. Catching here keeps one bad task from stopping the remaining tasks or the
     * rest of the tick.
     */
    private static void runDelayedRestore(MinecraftServer server, PendingRestoreTask t) {
        try {
            OperationResult result;
            // A non-null external path wins, and snapshotIndex is then ignored.
            if (t.externalSource() != null) {
                result = PokemonStorageHandler.restoreFromExternal(
                        server, t.targetUuid(), t.targetName(), t.externalSource(), t.storeMode());
            } else {
                result = PokemonStorageHandler.restoreSelective(
                        server, t.targetUuid(), t.targetName(), t.snapshotIndex(), t.storeMode());
            }
            if (result.isSuccess()) {
                MessageUtil.sendSuccess(t.source(), result.getMessage());
                MessageUtil.sendDetail(t.source(), "PC store files restored   : " + result.getPcFilesAffected());
                MessageUtil.sendDetail(t.source(), "Party store files restored: " + result.getPartyFilesAffected());
                if (t.wasOnline()) MessageUtil.sendInfo(t.source(), t.targetName() + " may rejoin now.");
            } else {
                MessageUtil.sendError(t.source(), result.getMessage());
            }
        } catch (Exception e) {
            CobblemonFullRestoreMod.LOGGER.error(
                    "[CobblemonFullRestore] Delayed restore failed for {}", t.targetName(), e);
            MessageUtil.sendError(t.source(), "Restore failed: " + e.getMessage());
        }
    }

    public static void onServerTick(MinecraftServer server) {
        tickPendingRestores(server);

        CfrConfig cfg = CfrConfig.get();
        if (!cfg.autoBackupEnabled) return;

        if (!backupQueue.isEmpty()) {
            // Clamped to at least 1, so a zero or negative budget still drains the queue.
            int budget = Math.max(1, cfg.playersPerTickBudget);
            // For example, with a budget of 2 and 5 queued UUIDs, the queue empties on the third
            // tick.
            for (int i = 0; i < budget && !backupQueue.isEmpty(); i++) {
                UUID uuid = backupQueue.poll();
                class_3222 player = server.method_3760().method_14602(uuid);
                // An offline player still uses up one budget slot, because i advances on continue,
                // and is not counted as done.
                if (player == null) continue;
                try {
                    PokemonStorageHandler.snapshotBackup(server, player, cfg.maxSnapshotsPerPlayer);
                    lastPassDone++;
                } catch (Exception e) {
                    CobblemonFullRestoreMod.LOGGER.error(
                            "[CobblemonFullRestore] Auto-backup failed for {}", uuid, e);
                }
            }
            // Logged only on the tick that empties the queue.
            if (backupQueue.isEmpty()) {
                CobblemonFullRestoreMod.LOGGER.info(
                        "[CobblemonFullRestore] Auto-backup pass complete: {}/{} player(s).",
                        lastPassDone, lastPassTotal);
            }
            // Returning here keeps the interval counter from advancing while a pass is in
            // progress.
            return;
        }

        long intervalTicks = intervalTicks(cfg);
        tickCounter++;
        // A 30-minute interval is 36000 ticks, so the pass is queued on the 36000th idle tick. An
        // interval of 0 or less is always reached, so a pass is queued on every idle tick.
        if (tickCounter >= intervalTicks) {
            tickCounter = 0L;
            queueAll(server);
        }
    }

    /**
     * Clears any unfinished queue and restarts the pass with the current online list and zeroed
     * counters. With no one online, the queue stays empty and only the timer restarts.
     */
    public static void queueAll(MinecraftServer server) {
        List<class_3222> online = new ArrayList<>(server.method_3760().method_14571());
        backupQueue.clear();
        for (class_3222 p : online) backupQueue.add(p.method_5667());
        lastPassTotal = backupQueue.size();
        lastPassDone  = 0;
        tickCounter   = 0L;
        if (lastPassTotal > 0) {
            CobblemonFullRestoreMod.LOGGER.info(
                    "[CobblemonFullRestore] Auto-backup pass starting for {} online player(s).",
                    lastPassTotal);
        }
    }

    /**
     * Restarts the countdown without touching a pass already in progress.
     */
    public static void   resetTimer()        { tickCounter = 0L; }

    public static String statusLine() {
        CfrConfig cfg = CfrConfig.get();
        if (!cfg.autoBackupEnabled)
            return "Auto-backup is DISABLED. Enable with /cfr autobackup on";
        if (!backupQueue.isEmpty())
            return String.format("Auto-backup pass IN PROGRESS \u2014 %d/%d player(s) done.",
                    lastPassDone, lastPassTotal);
        // Clamped at zero, then converted at 20 ticks per second. For example, 36000 − 1200 =
        // 34800 ticks is 1740 s, shown as "29m 0s".
        long remainingTicks = Math.max(0L, intervalTicks(cfg) - tickCounter);
        long remainingSeconds = remainingTicks / 20L;
        return String.format(
                "Auto-backup is ENABLED \u2014 every %d min, next run in ~%dm %ds. Retaining %d snapshot(s)/player.",
                cfg.autoBackupIntervalMinutes,
                remainingSeconds / 60L, remainingSeconds % 60L,
                cfg.maxSnapshotsPerPlayer);
    }

    private static long intervalTicks(CfrConfig cfg) {
        // The cast to long comes before the multiplying, so large minute values cannot overflow
        // int.
        return (long) cfg.autoBackupIntervalMinutes * 60L * 20L;
    }
}
