/*
 * Builds and registers the /cfr Brigadier command tree and implements its handlers, which back up,
 * restore, inspect and list Pokémon store files for players. Each leaf of the tree calls a private
 * execute method. That method resolves the acting player or the target, then hands file work to
 * PokemonStorageHandler, delayed work to AutoBackupManager and pending confirmations to
 * ConfirmationManager. Restores use a two-step flow: the first call records a pending request
 * keyed by the operator's UUID and prints a warning, and only an identical second call runs the
 * restore. Restores of a resolved player are scheduled with a tick delay, disconnecting the target
 * first when online, while offline restores by UUID or name run at once. Handlers return 1 for a
 * handled request and 0 when a check or operation fails.
 */
package com.jalsazo.cobblemonfullrestore.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.jalsazo.cobblemonfullrestore.CobblemonFullRestoreMod;
import com.jalsazo.cobblemonfullrestore.storage.AutoBackupManager;
import com.jalsazo.cobblemonfullrestore.storage.ConfirmationManager;
import com.jalsazo.cobblemonfullrestore.storage.PokemonStorageHandler;
import com.jalsazo.cobblemonfullrestore.util.CfrConfig;
import com.jalsazo.cobblemonfullrestore.util.MessageUtil;
import com.jalsazo.cobblemonfullrestore.util.OperationResult;
import com.jalsazo.cobblemonfullrestore.util.StoreMode;
import com.jalsazo.cobblemonfullrestore.util.WorldPathResolver;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.server.MinecraftServer;

/**
 * Root registration of the /cfr command tree.
 *
 * Usage examples:
 *   /cfr backup                                 back up self
 *   /cfr backup <player>                        back up other player  [op 2]
 *   /cfr restore [pc|party]                     restore self from .dat.old
 *   /cfr restore confirm / restore pc confirm / restore party confirm
 *   /cfr restore <player> pc|party from <path>  restore one store from external .dat  [op 2]
 *   /cfr restore offline <uuid|name>            restore offline player  [op 2]
 *   /cfr restore snapshot <index>               restore from numbered snapshot (self)
 *   /cfr restore <player> snapshot <index>      restore from snapshot (other)  [op 2]
 *   /cfr restore cancel                         cancel pending restore
 *   /cfr status [player]                        detailed status
 *   /cfr snapshots [player]                     list auto-snapshots
 *   /cfr autobackup status|on|off|now|interval <min>
 *   /cfr help
 */
public final class CfrCommandRegistry {

    /**
     * Permission level passed to method_9259 in each requires() gate. The player-argument
     * branches, offline restore, and the autobackup on, off, now and interval-minutes nodes use
     * it, while help, self backup, self restore, cancel, self status, self snapshots and
     * autobackup status have no gate.
     */
    private static final int OP_LEVEL = 2;
    /**
     * Renders file modification instants in /cfr status as year-month-day plus 24-hour time with
     * seconds, in the server JVM's default time zone, so the times shown follow the host's clock
     * settings.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault());

    private CfrCommandRegistry() {}

    /**
     * Builds the whole tree in one dispatcher.register call under the single cfr literal. Bare
     * forms and their confirm forms are bound to the same handler with identical arguments, which
     * is what lets the second invocation match the pending request. For example, /cfr restore pc
     * followed by /cfr restore pc confirm both reach executeRestoreSelf with PC_ONLY and a null
     * snapshot index.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Under restore, the literals cancel, confirm, pc, party, snapshot and offline sit beside
        // the player argument, and Brigadier takes a matching literal child before trying an
        // argument, so those words are read as keywords there. The path arguments use greedyString
        // and swallow the rest of the input, spaces included, which is why each ends its branch.
        // On autobackup interval the permission gate sits on the minutes node, and the argument
        // type limits it to 1 through 1440.
        dispatcher.register(
            class_2170.method_9247("cfr")

                // ── /cfr help ──
                .then(class_2170.method_9247("help")
                        .executes(ctx -> executeHelp(ctx.getSource())))

                // ── /cfr backup [player] ──
                .then(class_2170.method_9247("backup")
                        .executes(ctx -> executeBackupSelf(ctx.getSource()))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeBackupPlayer(
                                        ctx.getSource(),
                                        class_2186.method_9315(ctx, "player")
                                ))))

                // ── /cfr restore ... ──
                .then(class_2170.method_9247("restore")
                        // /cfr restore  — self, both PC+Party from .dat.old
                        .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.BOTH, null))
                        // /cfr restore cancel
                        .then(class_2170.method_9247("cancel")
                                .executes(ctx -> executeRestoreCancel(ctx.getSource())))
                        // /cfr restore confirm  (both)
                        .then(class_2170.method_9247("confirm")
                                .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.BOTH, null)))
                        // /cfr restore pc [confirm]   and  /cfr restore pc snapshot <i>
                        .then(class_2170.method_9247("pc")
                                .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.PC_ONLY, null))
                                .then(class_2170.method_9247("confirm")
                                        .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.PC_ONLY, null)))
                                .then(class_2170.method_9247("snapshot")
                                        .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                                                .executes(ctx -> executeRestoreSnapshotSelf(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                        StoreMode.PC_ONLY)))))
                        // /cfr restore party [confirm]  and  /cfr restore party snapshot <i>
                        .then(class_2170.method_9247("party")
                                .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.PARTY_ONLY, null))
                                .then(class_2170.method_9247("confirm")
                                        .executes(ctx -> executeRestoreSelf(ctx.getSource(), StoreMode.PARTY_ONLY, null)))
                                .then(class_2170.method_9247("snapshot")
                                        .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                                                .executes(ctx -> executeRestoreSnapshotSelf(
                                                        ctx.getSource(),
                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                        StoreMode.PARTY_ONLY)))))
                        // /cfr restore snapshot <index>  — self, both stores
                        .then(class_2170.method_9247("snapshot")
                                .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                                        .executes(ctx -> executeRestoreSnapshotSelf(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "index"),
                                                StoreMode.BOTH))))
                        // /cfr restore offline <uuid|name> [pc|party]  — op
                        .then(class_2170.method_9247("offline")
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .then(class_2170.method_9244("target", StringArgumentType.string())
                                        .executes(ctx -> executeRestoreOffline(
                                                ctx.getSource(),
                                                StringArgumentType.getString(ctx, "target"),
                                                StoreMode.BOTH, null))
                                        .then(class_2170.method_9247("confirm")
                                                .executes(ctx -> executeRestoreOffline(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "target"),
                                                        StoreMode.BOTH, null)))
                                        .then(class_2170.method_9247("pc")
                                                .executes(ctx -> executeRestoreOffline(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "target"),
                                                        StoreMode.PC_ONLY, null))
                                                .then(class_2170.method_9247("confirm")
                                                        .executes(ctx -> executeRestoreOffline(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "target"),
                                                                StoreMode.PC_ONLY, null))))
                                        .then(class_2170.method_9247("party")
                                                .executes(ctx -> executeRestoreOffline(
                                                        ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "target"),
                                                        StoreMode.PARTY_ONLY, null))
                                                .then(class_2170.method_9247("confirm")
                                                        .executes(ctx -> executeRestoreOffline(
                                                                ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "target"),
                                                                StoreMode.PARTY_ONLY, null))))))
                        // /cfr restore <player> ...  — other player (op)
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .requires(src -> src.method_9259(OP_LEVEL))
                                // /cfr restore <player>  — both from .dat.old
                                .executes(ctx -> executeRestorePlayer(
                                        ctx.getSource(),
                                        class_2186.method_9315(ctx, "player"),
                                        StoreMode.BOTH, null))
                                // /cfr restore <player> confirm
                                .then(class_2170.method_9247("confirm")
                                        .executes(ctx -> executeRestorePlayer(
                                                ctx.getSource(),
                                                class_2186.method_9315(ctx, "player"),
                                                StoreMode.BOTH, null)))
                                // /cfr restore <player> pc [confirm]  and  /cfr restore <player> pc from <path>
                                .then(class_2170.method_9247("pc")
                                        .executes(ctx -> executeRestorePlayer(
                                                ctx.getSource(),
                                                class_2186.method_9315(ctx, "player"),
                                                StoreMode.PC_ONLY, null))
                                        .then(class_2170.method_9247("confirm")
                                                .executes(ctx -> executeRestorePlayer(
                                                        ctx.getSource(),
                                                        class_2186.method_9315(ctx, "player"),
                                                        StoreMode.PC_ONLY, null)))
                                        .then(class_2170.method_9247("from")
                                                .then(class_2170.method_9244("path", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeRestoreFromPath(
                                                                ctx.getSource(),
                                                                class_2186.method_9315(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "path"),
                                                                StoreMode.PC_ONLY)))))
                                // /cfr restore <player> party [confirm]  and  /cfr restore <player> party from <path>
                                .then(class_2170.method_9247("party")
                                        .executes(ctx -> executeRestorePlayer(
                                                ctx.getSource(),
                                                class_2186.method_9315(ctx, "player"),
                                                StoreMode.PARTY_ONLY, null))
                                        .then(class_2170.method_9247("confirm")
                                                .executes(ctx -> executeRestorePlayer(
                                                        ctx.getSource(),
                                                        class_2186.method_9315(ctx, "player"),
                                                        StoreMode.PARTY_ONLY, null)))
                                        .then(class_2170.method_9247("from")
                                                .then(class_2170.method_9244("path", StringArgumentType.greedyString())
                                                        .executes(ctx -> executeRestoreFromPath(
                                                                ctx.getSource(),
                                                                class_2186.method_9315(ctx, "player"),
                                                                StringArgumentType.getString(ctx, "path"),
                                                                StoreMode.PARTY_ONLY)))))
                                // /cfr restore <player> snapshot <index>
                                .then(class_2170.method_9247("snapshot")
                                        .then(class_2170.method_9244("index", IntegerArgumentType.integer(0))
                                                .executes(ctx -> executeRestoreSnapshotPlayer(
                                                        ctx.getSource(),
                                                        class_2186.method_9315(ctx, "player"),
                                                        IntegerArgumentType.getInteger(ctx, "index"),
                                                        StoreMode.BOTH))))
                                // /cfr restore <player> from <path>
                                .then(class_2170.method_9247("from")
                                        .then(class_2170.method_9244("path", StringArgumentType.greedyString())
                                                .executes(ctx -> executeRestoreFromPath(
                                                        ctx.getSource(),
                                                        class_2186.method_9315(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "path"),
                                                        StoreMode.BOTH))))))

                // ── /cfr status [player] ──
                .then(class_2170.method_9247("status")
                        .executes(ctx -> executeStatusSelf(ctx.getSource()))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeStatusPlayer(
                                        ctx.getSource(),
                                        class_2186.method_9315(ctx, "player")
                                ))))

                // ── /cfr snapshots [player] ──
                .then(class_2170.method_9247("snapshots")
                        .executes(ctx -> executeSnapshotsSelf(ctx.getSource()))
                        .then(class_2170.method_9244("player", class_2186.method_9305())
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeSnapshotsPlayer(
                                        ctx.getSource(),
                                        class_2186.method_9315(ctx, "player")
                                ))))

                // ── /cfr autobackup status|on|off|now|interval <min> ──
                .then(class_2170.method_9247("autobackup")
                        .executes(ctx -> executeAutobackupStatus(ctx.getSource()))
                        .then(class_2170.method_9247("status")
                                .executes(ctx -> executeAutobackupStatus(ctx.getSource())))
                        .then(class_2170.method_9247("on")
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeAutobackupToggle(ctx.getSource(), true)))
                        .then(class_2170.method_9247("off")
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeAutobackupToggle(ctx.getSource(), false)))
                        .then(class_2170.method_9247("now")
                                .requires(src -> src.method_9259(OP_LEVEL))
                                .executes(ctx -> executeAutobackupNow(ctx.getSource())))
                        .then(class_2170.method_9247("interval")
                                .then(class_2170.method_9244("minutes", IntegerArgumentType.integer(1, 1440))
                                        .requires(src -> src.method_9259(OP_LEVEL))
                                        .executes(ctx -> executeAutobackupInterval(
                                                ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "minutes")))))));

        // Logged after the register call returns.
        CobblemonFullRestoreMod.LOGGER.info("[CobblemonFullRestore] /cfr command tree registered.");
    }

    // ==================== HELP ====================

    private static int executeHelp(class_2168 source) {
        // Static text only; it does not reflect the caller's permission level, so sources without
        // OP_LEVEL also see the op-only forms. The method always returns 1.
        MessageUtil.sendHeader(source, "Cobblemon Full Restore — Commands");
        MessageUtil.sendDetail(source, "/cfr backup [player]              — Back up data");
        MessageUtil.sendDetail(source, "/cfr restore [pc|party]           — Restore from .dat.old (confirm)");
        MessageUtil.sendDetail(source, "/cfr restore snapshot <i>         — Restore auto-snapshot #i");
        MessageUtil.sendDetail(source, "/cfr restore <player> pc|party from <path> — Restore one store from a .dat file");
        MessageUtil.sendDetail(source, "/cfr restore offline <name|uuid>  — Restore offline player");
        MessageUtil.sendDetail(source, "/cfr restore cancel               — Cancel pending confirmation");
        MessageUtil.sendDetail(source, "/cfr status [player]              — Detailed file status");
        MessageUtil.sendDetail(source, "/cfr snapshots [player]           — List auto-snapshots");
        MessageUtil.sendDetail(source, "/cfr autobackup status|on|off|now|interval <min>");
        MessageUtil.sendDetail(source, "/cfr help");
        return 1;
    }

    // ==================== BACKUP ====================

    private static int executeBackupSelf(class_2168 source) {
        // Console and other non-player sources get null from getSourcePlayer and are pointed to
        // the explicit-target form.
        class_3222 player = getSourcePlayer(source);
        if (player == null) {
            MessageUtil.sendError(source, "You must be in-game. Use /cfr backup <player>.");
            return 0;
        }
        return performBackup(source, player);
    }

    private static int executeBackupPlayer(class_2168 source, class_3222 target) {
        // The target comes from the player argument, which the tree only offers to sources passing
        // the OP_LEVEL gate; nothing further is checked here.
        return performBackup(source, target);
    }

    private static int performBackup(class_2168 source, class_3222 target) {
        MessageUtil.sendInfo(source, "Creating backup for " + target.method_5477().getString() + "…");
        // The backup runs inside PokemonStorageHandler.backup on the calling thread, using the
        // server from method_9211. Its OperationResult carries success, a message and per-store
        // file counts.
        OperationResult result = PokemonStorageHandler.backup(source.method_9211(), target);
        if (result.isSuccess()) {
            MessageUtil.sendSuccess(source, result.getMessage());
            // Counts of PC and party files the backup touched, as reported in the result.
            MessageUtil.sendDetail(source, "PC: " + result.getPcFilesAffected() +
                    "  Party: " + result.getPartyFilesAffected());
        } else {
            MessageUtil.sendError(source, result.getMessage());
        }
        // Maps the result to the command's return value: 1 on success, 0 on failure.
        return result.isSuccess() ? 1 : 0;
    }

    // ==================== RESTORE ====================

    /** /cfr restore [mode] [snapshotIndex] — self, 30s confirmation. */
    private static int executeRestoreSelf(class_2168 source, StoreMode mode, Integer snapshotIndex) {
        // Only a player source can restore itself. The snapshotIndex parameter is passed through
        // unchanged, and each binding in the tree gives null here, which selects the .dat.old
        // source.
        class_3222 player = getSourcePlayer(source);
        if (player == null) {
            MessageUtil.sendError(source, "You must be in-game.");
            return 0;
        }
        // Self restores never use an external file, so the last argument is null.
        return performRestoreWithConfirmation(source, player, snapshotIndex, mode, null);
    }

    /** /cfr restore <player> [confirm|pc|party] — other player (op). */
    private static int executeRestorePlayer(class_2168 source, class_3222 target, StoreMode mode, Integer snapshotIndex) {
        // Same confirmation path as a self restore, with the op-selected target in place of the
        // caller; the operator's own UUID still keys the pending entry.
        return performRestoreWithConfirmation(source, target, snapshotIndex, mode, null);
    }

    /** /cfr restore [pc|party] snapshot <index> — self, snapshot mode. */
    private static int executeRestoreSnapshotSelf(class_2168 source, int index, StoreMode mode) {
        class_3222 player = getSourcePlayer(source);
        if (player == null) {
            MessageUtil.sendError(source, "You must be in-game.");
            return 0;
        }
        // IntegerArgumentType.integer(0) in the tree guarantees index ≥ 0. Whether the index
        // exists is not checked before confirmation.
        return performRestoreWithConfirmation(source, player, index, mode, null);
    }

    /** /cfr restore <player> snapshot <index> — other player, snapshot mode (op). */
    private static int executeRestoreSnapshotPlayer(class_2168 source, class_3222 target, int index, StoreMode mode) {
        // The int index is boxed to Integer when passed on, so it can be compared with
        // Objects.equals against the pending entry's snapshotIndex.
        return performRestoreWithConfirmation(source, target, index, mode, null);
    }

    /** /cfr restore <player> from <path> — restore from external .dat file (op). */
    private static int executeRestoreFromPath(class_2168 source, class_3222 target, String pathStr, StoreMode mode) {
        // A relative path resolves against the server process's working directory. normalize()
        // removes . and .. segments, so ./x.dat and x.dat become the same Path and can match a
        // pending request.
        Path external = Path.of(pathStr).toAbsolutePath().normalize();
        // Checked before the mode, so a missing file is reported even when the mode would be
        // refused too; isRegularFile also rejects directories.
        if (!Files.isRegularFile(external)) {
            MessageUtil.sendError(source, "File not found or not a regular file: " + external);
            return 0;
        }
        // A .dat file holds one store, so it is never written into both.
        if (mode == StoreMode.BOTH) {
            MessageUtil.sendError(source, "A .dat file holds one store: use /cfr restore <player> pc|party from <path>.");
            return 0;
        }
        // Only this path passes a non-null externalSource; the snapshot index stays null.
        return performRestoreWithConfirmation(source, target, null, mode, external);
    }

    /**
     * Runs the two-step confirmation keyed by the operator's UUID. If a pending entry exists it is
     * taken with popPending, and when target UUID, snapshot index, store mode and external path
     * all equal the current call, the restore runs. Otherwise the current call is stored as the
     * new pending request and the warning is printed. For example, /cfr restore pc followed by
     * /cfr restore party leaves a pending PARTY_ONLY request and restores nothing.
     */
    private static int performRestoreWithConfirmation(class_2168 source,
                                                       class_3222 target,
                                                       Integer snapshotIndex,
                                                       StoreMode mode,
                                                       Path externalSource) {
        // A player caller is keyed by their own UUID; each non-player source maps to one fixed
        // UUID (see getSourceUUID).
        UUID operatorId = getSourceUUID(source);

        // Already pending for the same request → fire
        if (ConfirmationManager.hasPending(operatorId)) {
            // The entry is taken before it is compared; a null or mismatched result falls through
            // to addPending below.
            ConfirmationManager.PendingRestore pending = ConfirmationManager.popPending(operatorId);
            // Objects.equals is used for snapshotIndex and externalSource because either may be
            // null, and null equals null, so two .dat.old requests match. The null check on
            // pending covers popPending returning nothing.
            if (pending != null
                    && pending.targetId().equals(target.method_5667())
                    && Objects.equals(pending.snapshotIndex(), snapshotIndex)
                    && pending.storeMode() == mode
                    && Objects.equals(pending.externalSource(), externalSource)) {
                // Second identical call: no new pending entry is created and the restore is handed
                // straight to executeRestore.
                return executeRestore(source, target, snapshotIndex, mode, externalSource);
            }
            // Different request → overwrite with warning.
            ConfirmationManager.addPending(operatorId, target.method_5667(),
                    target.method_5477().getString(), snapshotIndex, mode, externalSource);
            // A different target, mode, index or path restarts the confirmation, so the operator
            // must repeat the new command to confirm it.
            sendRestoreWarning(source, target.method_5477().getString(), snapshotIndex, mode, externalSource);
            return 1;
        }

        // Fresh request
        ConfirmationManager.addPending(operatorId, target.method_5667(),
                target.method_5477().getString(), snapshotIndex, mode, externalSource);
        // First call: nothing is touched on disk yet; the restore only happens when the same
        // command is repeated.
        sendRestoreWarning(source, target.method_5477().getString(), snapshotIndex, mode, externalSource);
        return 1;
    }

    private static int executeRestore(class_2168 source,
                                       class_3222 target,
                                       Integer snapshotIndex,
                                       StoreMode mode,
                                       Path externalSource) {
        // Only disconnects and schedules; the file work happens later in the AutoBackupManager
        // task after the delay.
        String targetName = target.method_5477().getString();
        UUID targetUuid = target.method_5667();

        MessageUtil.sendInfo(source, "Restoring Pokémon data for " + targetName + "…");

        // Kick if online to force save-on-quit
        boolean wasOnline = source.method_9211().method_3760().method_14602(targetUuid) != null;
        // wasOnline comes from looking up the target UUID in the server's player list
        // (method_3760().method_14602), not from the passed object, so a target that has already
        // left counts as offline. The connection is closed only when the lookup finds the player
        // and method_5805 also holds.
        if (wasOnline && target.method_5805()) {
            // Closes the target's connection through field_13987 with a plain-text reason shown to
            // the player.
            target.field_13987.method_52396(class_2561.method_43470(
                    "[CobblemonFullRestore] Your Pokémon data is being restored. "
                    + "Please wait a few seconds then reconnect."));
            CobblemonFullRestoreMod.LOGGER.info(
                    "[CobblemonFullRestore] Disconnected {} for safe restore.", targetName);
        }

        // The delay is at least one tick: a configured 0 or negative value becomes 1. The message
        // divides by 20 ticks per second with integer division, so 100 ticks shows ~5s, 30 ticks
        // ~1s, and anything under 20 ticks ~0s.
        int delay = Math.max(1, CfrConfig.get().restoreDelayTicks);
        // The task bundles target UUID and name, snapshot index, delay, command source, online
        // flag, store mode and external path, so it carries everything this handler knew about the
        // request.
        AutoBackupManager.scheduleRestore(new AutoBackupManager.PendingRestoreTask(
                targetUuid, targetName, snapshotIndex,
                delay, source, wasOnline, mode, externalSource));

        MessageUtil.sendInfo(source, "Restore scheduled in ~" + (delay / 20) +
                "s (waiting for Cobblemon save-on-quit).");
        // Returns 1 once the task is queued; whether the restore itself succeeds is not known at
        // this point.
        return 1;
    }

    /** /cfr restore offline <uuid|name> [confirm|pc|party]. */
    private static int executeRestoreOffline(class_2168 source,
                                              String targetStr,
                                              StoreMode mode,
                                              Integer snapshotIndex) {
        // Resolved before any confirmation logic, so an unknown name fails at once and leaves any
        // pending request untouched.
        UUID targetUuid = resolveOfflineTarget(source, targetStr);
        if (targetUuid == null) {
            MessageUtil.sendError(source, "Could not resolve \"" + targetStr +
                    "\". Use a UUID or a name present in usercache.");
            return 0;
        }

        // Shares the operator-keyed pending slot with the online restore commands. A pending entry
        // matches here by its fields alone, so an online restore request for the same UUID and
        // mode with no snapshot and no file can also be confirmed through this command.
        UUID operatorId = getSourceUUID(source);
        if (ConfirmationManager.hasPending(operatorId)) {
            ConfirmationManager.PendingRestore pending = ConfirmationManager.popPending(operatorId);
            // externalSource must be null because offline requests never carry a file path;
            // snapshotIndex is null from each binding in the tree.
            if (pending != null
                    && pending.targetId().equals(targetUuid)
                    && Objects.equals(pending.snapshotIndex(), snapshotIndex)
                    && pending.storeMode() == mode
                    && pending.externalSource() == null) {
                // Confirmed: the offline restore runs immediately on this thread, with no
                // disconnect and no tick delay.
                return doOfflineRestore(source, targetUuid, targetStr, mode, snapshotIndex);
            }
        }

        // Reached for a fresh request, a mismatch or a null pop. The name stored and later shown
        // is the input as typed, which may be a raw UUID string.
        ConfirmationManager.addPending(operatorId, targetUuid, targetStr,
                snapshotIndex, mode, null);
        sendRestoreWarning(source, targetStr, snapshotIndex, mode, null);
        return 1;
    }

    private static int doOfflineRestore(class_2168 source,
                                         UUID targetUuid,
                                         String displayName,
                                         StoreMode mode,
                                         Integer snapshotIndex) {
        // displayName is the operator's input, not a resolved profile name.
        MessageUtil.sendInfo(source, "Restoring offline player " + displayName + "…");

        // restoreSelective returns its OperationResult directly, so success and file counts are
        // reported in this same call, unlike the scheduled online restore.
        OperationResult result = PokemonStorageHandler.restoreSelective(
                source.method_9211(), targetUuid, displayName, snapshotIndex, mode);

        // Same reporting pattern as performBackup: message plus PC and party file counts on
        // success, error message otherwise.
        if (result.isSuccess()) {
            MessageUtil.sendSuccess(source, result.getMessage());
            MessageUtil.sendDetail(source, "PC: " + result.getPcFilesAffected() +
                    "  Party: " + result.getPartyFilesAffected());
        } else {
            MessageUtil.sendError(source, result.getMessage());
        }
        return result.isSuccess() ? 1 : 0;
    }

    /** Resolves a uuid string or a player name (uuid cache) to a UUID. */
    private static UUID resolveOfflineTarget(class_2168 source, String input) {
        try {
            // UUID.fromString is tried first; any input it rejects is treated as a player name.
            return UUID.fromString(input);
        } catch (IllegalArgumentException ignored) {
            // not a uuid → fall through to name lookup
        }
        // The cache from method_3793 may be null, and then only UUID input can resolve.
        class_3312 cache = source.method_9211().method_3793();
        if (cache != null) {
            // Looks the name up through method_14515 on that cache; only names the cache holds
            // resolve to a profile UUID.
            Optional<GameProfile> opt = cache.method_14515(input);
            if (opt.isPresent()) {
                return opt.get().getId();
            }
        }
        // null means neither form resolved, and the caller turns that into an error message.
        return null;
    }

    private static int executeRestoreCancel(class_2168 source) {
        // Cancels only the caller's slot. Console and other non-player sources share one UUID, so
        // they share one slot.
        UUID operatorId = getSourceUUID(source);
        if (ConfirmationManager.hasPending(operatorId)) {
            ConfirmationManager.cancel(operatorId);
            MessageUtil.sendInfo(source, "Pending restore cancelled.");
        } else {
            MessageUtil.sendInfo(source, "No pending restore to cancel.");
        }
        // Returns 1 even when nothing was pending, since both outcomes are reported as info.
        return 1;
    }

    private static void sendRestoreWarning(class_2168 source, String targetName,
                                             Integer snapshotIndex, StoreMode mode,
                                             Path external) {
        MessageUtil.sendHeader(source, "⚠ Restore Confirmation Required");
        MessageUtil.sendInfo(source, "Target: " + targetName);
        MessageUtil.sendInfo(source, "Store(s): " + mode);
        // The source line uses the same priority as the restore fields: an external file first,
        // else a null index means .dat.old, else the numbered snapshot.
        if (external != null) {
            MessageUtil.sendInfo(source, "Source: external file " + external);
        } else if (snapshotIndex == null) {
            MessageUtil.sendInfo(source, "Source: .dat.old backup");
        } else {
            MessageUtil.sendInfo(source, "Source: auto-snapshot #" + snapshotIndex);
        }
        MessageUtil.sendInfo(source, "Current data → .dat.crash.<timestamp> (safety net).");
        // The 30s figure is only message text; this method neither sets nor enforces a timeout.
        MessageUtil.sendInfo(source, "Run the same command again within 30s to CONFIRM, or /cfr restore cancel.");
    }

    // ==================== STATUS ====================

    private static int executeStatusSelf(class_2168 source) {
        // Same in-game requirement as the other self commands; the error points non-player sources
        // to the explicit-target form.
        class_3222 player = getSourcePlayer(source);
        if (player == null) {
            MessageUtil.sendError(source, "You must be in-game. Use /cfr status <player>.");
            return 0;
        }
        return performStatus(source, player);
    }

    private static int executeStatusPlayer(class_2168 source, class_3222 target) {
        return performStatus(source, target);
    }

    private static int performStatus(class_2168 source, class_3222 target) {
        // method_5845 gives the UUID string used both in the printed UUID line and as the file
        // name stem in each store path below.
        String uuidStr = target.method_5845();
        MinecraftServer server = source.method_9211();

        // PC and party stores have separate directories, and the same four checks (live .dat,
        // .dat.old, newest auto, newest crash) run for each.
        Path pcDir = WorldPathResolver.resolvePcStoreDir(server);
        Path partyDir = WorldPathResolver.resolvePartyStoreDir(server);

        // Paths are only built here; whether each file exists is checked line by line in
        // sendRichFileStatus.
        Path pcDat = WorldPathResolver.resolvePlayerDatFile(pcDir, uuidStr);
        Path pcBackup = WorldPathResolver.resolvePlayerBackupFile(pcDir, uuidStr);
        Path partyDat = WorldPathResolver.resolvePlayerDatFile(partyDir, uuidStr);
        Path partyBackup = WorldPathResolver.resolvePlayerBackupFile(partyDir, uuidStr);

        MessageUtil.sendHeader(source, "Backup Status — " + target.method_5477().getString());
        MessageUtil.sendDetail(source, "UUID: " + uuidStr);
        // Labels carry trailing spaces so the colons line up in chat.
        sendRichFileStatus(source, "PC live       ", pcDat);
        sendRichFileStatus(source, "PC .dat.old   ", pcBackup);
        sendNewest(source,         "PC newest auto ", pcDir, uuidStr, ".dat.auto.");
        sendNewest(source,         "PC newest crash", pcDir, uuidStr, ".dat.crash.");
        sendRichFileStatus(source, "Party live    ", partyDat);
        sendRichFileStatus(source, "Party .dat.old", partyBackup);
        sendNewest(source,         "Party newest auto ", partyDir, uuidStr, ".dat.auto.");
        sendNewest(source,         "Party newest crash", partyDir, uuidStr, ".dat.crash.");

        // Reports files matching the UUID that none of the lines above covered, once for each
        // store.
        listForeign(source, pcDir, uuidStr, "PC");
        listForeign(source, partyDir, uuidStr, "Party");
        return 1;
    }

    private static void sendRichFileStatus(class_2168 source, String label, Path path) {
        // A missing file produces one line and no further I/O.
        if (!WorldPathResolver.fileExists(path)) {
            MessageUtil.sendDetail(source, label + ": ✘ missing");
            return;
        }
        // Size and modification time are read separately; an IOException from either, for example
        // if the file vanishes between the checks, still reports the file as present.
        try {
            long size = Files.size(path);
            String when = TIME_FMT.format(
                    Files.getLastModifiedTime(path).toInstant());
            MessageUtil.sendDetail(source, label + ": ✔ " + size + " bytes, " + when);
        } catch (IOException ignored) {
            MessageUtil.sendDetail(source, label + ": ✔ exists (details unavailable)");
        }
    }

    private static void sendNewest(class_2168 source, String label,
                                    Path storeDir, String uuidStr, String suffix) {
        try {
            // The shard directory is the parent of the live .dat path, so auto and crash copies
            // are searched beside the live file.
            Path shard = WorldPathResolver.resolvePlayerDatFile(storeDir, uuidStr).getParent();
            // A missing directory prints a dash rather than an error.
            if (!Files.isDirectory(shard)) {
                MessageUtil.sendDetail(source, label + ": —");
                return;
            }
            List<Path> matches = new ArrayList<>();
            // The glob uuid + suffix + * matches names such as <uuid>.dat.auto.<anything>;
            // try-with-resources closes the stream before sorting.
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(shard, uuidStr + suffix + "*")) {
                for (Path p : stream) matches.add(p);
            }
            if (matches.isEmpty()) {
                MessageUtil.sendDetail(source, label + ": —");
                return;
            }
            // Newest first by file name
            matches.sort(Comparator.<Path, String>comparing(p -> p.getFileName().toString()).reversed());
            // Reverse name order puts the greatest name first; it is the newest file only when the
            // text after the suffix sorts in time order. The time printed is the file's
            // modification time, not taken from the name.
            Path newest = matches.getFirst();
            long size = Files.size(newest);
            String when = TIME_FMT.format(
                    Files.getLastModifiedTime(newest).toInstant());
            MessageUtil.sendDetail(source, label + ": " +
                    newest.getFileName() + " (" + size + " B, " + when + ")");
        } catch (IOException e) {
            // Any I/O failure while listing, or while reading the chosen file, collapses to a
            // single error line.
            MessageUtil.sendDetail(source, label + ": error");
        }
    }

    private static void listForeign(class_2168 source, Path storeDir,
                                     String uuidStr, String storeLabel) {
        try {
            // Same shard directory as sendNewest; nothing is printed when it is absent.
            Path shard = WorldPathResolver.resolvePlayerDatFile(storeDir, uuidStr).getParent();
            if (!Files.isDirectory(shard)) return;
            List<String> foreign = new ArrayList<>();
            // The glob <uuid>.dat* also returns the live file and the known backups, which the
            // filter below drops.
            try (DirectoryStream<Path> stream =
                         Files.newDirectoryStream(shard, uuidStr + ".dat*")) {
                for (Path p : stream) {
                    String name = p.getFileName().toString();
                    // Skips the live file, .dat.old, auto and crash copies, and any .tmp file. A
                    // name like <uuid>.dat.bak or <uuid>.dat.old2 is therefore reported as another
                    // file.
                    if (name.equals(uuidStr + ".dat")
                            || name.equals(uuidStr + ".dat.old")
                            || name.contains(".dat.auto.")
                            || name.contains(".dat.crash.")
                            || name.endsWith(".tmp")) continue;
                    foreign.add(name);
                }
            }
            // Nothing is printed when no other files exist, and I/O errors are swallowed, so this
            // output is optional.
            if (!foreign.isEmpty()) {
                MessageUtil.sendInfo(source, storeLabel + " other files: " +
                        String.join(", ", foreign));
            }
        } catch (IOException ignored) {}
    }

    // ==================== SNAPSHOTS ====================

    private static int executeSnapshotsSelf(class_2168 source) {
        // Same in-game requirement as the other self commands.
        class_3222 player = getSourcePlayer(source);
        if (player == null) {
            MessageUtil.sendError(source, "You must be in-game.");
            return 0;
        }
        return performSnapshotsList(source, player);
    }

    private static int executeSnapshotsPlayer(class_2168 source, class_3222 target) {
        return performSnapshotsList(source, target);
    }

    /**
     * Prints the PC and party snapshot lists side by side by position; the row number #i is the
     * index the closing hint tells the player to pass to /cfr restore snapshot.
     */
    private static int performSnapshotsList(class_2168 source, class_3222 target) {
        MessageUtil.sendHeader(source, "Auto-Backup Snapshots — " + target.method_5477().getString());

        try {
            // The boolean selects the store: the list from true is printed under PC and the list
            // from false under Party.
            List<Path> pcSnaps = PokemonStorageHandler.listSnapshots(
                    source.method_9211(), target.method_5667(), true);
            List<Path> partySnaps = PokemonStorageHandler.listSnapshots(
                    source.method_9211(), target.method_5667(), false);

            // When both lists are empty, the method returns 1 without printing the restore hint.
            if (pcSnaps.isEmpty() && partySnaps.isEmpty()) {
                MessageUtil.sendDetail(source, "No snapshots yet.");
                return 1;
            }

            // Rows run to the longer list and the shorter side shows a dash. For example, 3 PC and
            // 1 party snapshot give rows #0 to #2, with Party: — on #1 and #2.
            int max = Math.max(pcSnaps.size(), partySnaps.size());
            for (int i = 0; i < max; i++) {
                String pcInfo    = i < pcSnaps.size()    ? pcSnaps.get(i).getFileName().toString()    : "—";
                String partyInfo = i < partySnaps.size() ? partySnaps.get(i).getFileName().toString() : "—";
                MessageUtil.sendDetail(source, "#" + i + "  PC: " + pcInfo + "  |  Party: " + partyInfo);
            }
            MessageUtil.sendInfo(source, "Restore: /cfr restore [pc|party] snapshot <#>");
        } catch (IOException e) {
            // A failure in either listing stops the output after the header and returns 0.
            MessageUtil.sendError(source, "Failed to list snapshots: " + e.getMessage());
            return 0;
        }
        return 1;
    }

    // ==================== AUTOBACKUP ====================

    private static int executeAutobackupStatus(class_2168 source) {
        MessageUtil.sendHeader(source, "Auto-Backup Status");
        // The status text comes entirely from AutoBackupManager.statusLine.
        MessageUtil.sendInfo(source, AutoBackupManager.statusLine());
        return 1;
    }

    private static int executeAutobackupToggle(class_2168 source, boolean enable) {
        // Changes the shared config object in place, then calls CfrConfig.save.
        CfrConfig cfg = CfrConfig.get();
        cfg.autoBackupEnabled = enable;
        CfrConfig.save();
        if (enable) {
            // resetTimer runs only when enabling; disabling changes only the flag.
            AutoBackupManager.resetTimer();
        }
        MessageUtil.sendSuccess(source, "Auto-backup " + (enable ? "ENABLED." : "DISABLED."));
        return 1;
    }

    private static int executeAutobackupNow(class_2168 source) {
        // The success message is sent right after queueAll returns; no result from the pass is
        // checked here.
        AutoBackupManager.queueAll(source.method_9211());
        MessageUtil.sendSuccess(source, "Auto-backup pass started for all online players.");
        return 1;
    }

    private static int executeAutobackupInterval(class_2168 source, int minutes) {
        CfrConfig cfg = CfrConfig.get();
        // minutes is already limited to 1 through 1440 by the argument type. Unlike the toggle,
        // each interval change calls resetTimer after saving.
        cfg.autoBackupIntervalMinutes = minutes;
        CfrConfig.save();
        AutoBackupManager.resetTimer();
        MessageUtil.sendSuccess(source, "Auto-backup interval set to " + minutes + " minute(s).");
        return 1;
    }

    // ==================== HELPERS ====================

    private static class_3222 getSourcePlayer(class_2168 source) {
        // method_9207 throws for a source without a player. Any exception becomes null, which each
        // self-targeting handler treats as "must be in-game".
        try {
            return source.method_9207();
        } catch (Exception e) {
            return null;
        }
    }

    private static UUID getSourceUUID(class_2168 source) {
        class_3222 player = getSourcePlayer(source);
        // UUID.nameUUIDFromBytes on a fixed string gives the same name-based UUID every time, so
        // all non-player sources share one confirmation slot, while each player's slot is their
        // own UUID.
        return player != null ? player.method_5667() : UUID.nameUUIDFromBytes("$CONSOLE".getBytes());
    }
}
