package com.jalsazo.cobblemonfullrestore.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jalsazo.cobblemonfullrestore.CobblemonFullRestoreMod;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Persisted mod configuration. Serialised to
 * {@code <configDir>/cobblemonfullrestore.json}.
 *
 * <p>All fields have defaults, so a missing config file simply regenerates
 * them, and a config that fails to load falls back to defaults.</p>
 */
public final class CfrConfig {

    /**
     * Pretty printing keeps the written file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_PATH = FabricLoader.getInstance()
            .getConfigDir()
            .resolve("cobblemonfullrestore.json");

    /**
     * Starts as defaults, so get() never returns null even before load() runs; volatile lets
     * unsynchronised get() callers see the instance swapped in by load().
     */
    private static volatile CfrConfig INSTANCE = new CfrConfig();

    // ── Fields ────────────────────────────────────────────────────────────────

    /** Master switch for automatic periodic backups. */
    public boolean autoBackupEnabled = true;

    /** Minutes between scheduled auto-backups. */
    public int autoBackupIntervalMinutes = 30;

    /** Max auto-generated snapshots kept per player. */
    public int maxSnapshotsPerPlayer = 5;

    /** Max crash-preservation files retained per player. */
    public int maxCrashFilesPerPlayer = 5;

    /** Maximum players processed per auto-backup tick. */
    public int playersPerTickBudget = 1;

    /** Also snapshot immediately when a player disconnects. */
    public boolean backupOnDisconnect = true;

    /** Also snapshot immediately when a player joins. */
    public boolean backupOnJoin = false;

    /**
     * Game ticks to wait before a restore starts. Clamped to 1–200.
     */
    public int restoreDelayTicks = 40;

    /**
     * Gson builds instances through this no-arg constructor, so any field missing from the JSON
     * keeps its default above.
     */
    private CfrConfig() {
    }

    // ── Singleton access ─────────────────────────────────────────────────────

    public static CfrConfig get() {
        return INSTANCE;
    }

    // ── Persistence ──────────────────────────────────────────────────────────

    /**
     * Loads the config from disk, writing defaults if the file is absent.
     */
    public static synchronized void load() {
        try {
            if (Files.exists(CONFIG_PATH)) {
                try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
                    // Gson returns null for an empty file, and then the current INSTANCE is left
                    // unchanged rather than reset.
                    CfrConfig loaded = GSON.fromJson(reader, CfrConfig.class);
                    if (loaded != null) {
                        // Sanitise before publishing, so get() never hands out out-of-range
                        // values.
                        loaded.sanitize();
                        INSTANCE = loaded;
                    }
                }
            } else {
                INSTANCE = new CfrConfig();
                // Runs inside the same lock, since synchronized is reentrant, and writes the fresh
                // defaults so the file exists for editing.
                save();
            }
        } catch (IOException | RuntimeException e) {
            CobblemonFullRestoreMod.LOGGER.error(
                    "[CobblemonFullRestore] Failed to load config, falling back to defaults.", e);
            INSTANCE = new CfrConfig();
        }
        CobblemonFullRestoreMod.LOGGER.info(
                "[CobblemonFullRestore] Config loaded — autoBackup={}, interval={}min, retain={}/player, retainCrash={}/player, onDisconnect={}, onJoin={}, restoreDelayTicks={}",
                INSTANCE.autoBackupEnabled,
                INSTANCE.autoBackupIntervalMinutes,
                INSTANCE.maxSnapshotsPerPlayer,
                INSTANCE.maxCrashFilesPerPlayer,
                INSTANCE.backupOnDisconnect,
                INSTANCE.backupOnJoin,
                INSTANCE.restoreDelayTicks);
    }

    /** Persists the current in-memory config to disk. */
    public static synchronized void save() {
        try {
            // Also clamps the live instance, so the file on disk always matches what is in memory.
            INSTANCE.sanitize();
            Files.createDirectories(CONFIG_PATH.getParent());
            // Truncates an existing file; an IOException is only logged, and the in-memory config
            // stays in use.
            try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
                GSON.toJson(INSTANCE, writer);
            }
        } catch (IOException e) {
            CobblemonFullRestoreMod.LOGGER.error(
                    "[CobblemonFullRestore] Failed to save config.", e);
        }
    }

    /**
     * Lower bounds only, except restoreDelayTicks, which is also capped. For example, 0 snapshots
     * becomes 1, so at least one is always kept, and a delay of 500 becomes 200.
     */
    private void sanitize() {
        if (autoBackupIntervalMinutes < 1) autoBackupIntervalMinutes = 1;
        if (maxSnapshotsPerPlayer < 1)     maxSnapshotsPerPlayer = 1;
        if (maxCrashFilesPerPlayer < 1)    maxCrashFilesPerPlayer = 1;
        if (playersPerTickBudget < 1)      playersPerTickBudget = 1;
        if (restoreDelayTicks < 1)         restoreDelayTicks = 1;
        if (restoreDelayTicks > 200)       restoreDelayTicks = 200; // cap at 10s
    }
}
