/*
 * Hooks the mod into the Fabric server lifecycle. It registers the /cfr command tree and loads the
 * config once the server has started. It hands every end-of-tick to the auto-backup scheduler,
 * which also runs delayed restores. When a player joins or disconnects, it takes a storage
 * snapshot if the config enables it for that event. A failed snapshot is logged and swallowed, so
 * the connection event itself goes on normally.
 */
package com.jalsazo.cobblemonfullrestore;

import com.jalsazo.cobblemonfullrestore.command.CfrCommandRegistry;
import com.jalsazo.cobblemonfullrestore.storage.AutoBackupManager;
import com.jalsazo.cobblemonfullrestore.storage.PokemonStorageHandler;
import com.jalsazo.cobblemonfullrestore.util.CfrConfig;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CobblemonFullRestoreMod implements ModInitializer {

    public static final Logger   LOGGER = LoggerFactory.getLogger("CobblemonFullRestore");
    public static final String   MOD_ID = "cobblemonfullrestore";

    @Override
    public void onInitialize() {
        LOGGER.info("[CobblemonFullRestore] Initialising \u2014 version 1.1.0");

        // Register /cfr and all subcommands
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // Runs each time Fabric fires command registration, and passes only the dispatcher on.
            CfrCommandRegistry.register(dispatcher);
        });
        LOGGER.info("[CobblemonFullRestore] Commands registered successfully.");

        // Load config once server has started
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            CfrConfig.load();
            LOGGER.info("[CobblemonFullRestore] Auto-backup scheduler active.");
        });

        // Scheduler tick
        ServerTickEvents.END_SERVER_TICK.register(AutoBackupManager::onServerTick);

        // Snapshot on join
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            // The config is read when each event fires rather than captured at registration, so
            // the flag in force at join time decides.
            if (!CfrConfig.get().backupOnJoin) return;
            try {
                // The configured per-player snapshot limit is passed along with the player from
                // the network handler.
                PokemonStorageHandler.snapshotBackup(
                    server, handler.method_32311(), CfrConfig.get().maxSnapshotsPerPlayer);
            } catch (Exception e) {
                // With the exception given after the placeholder argument, SLF4J logs its stack
                // trace as well as the player name.
                LOGGER.error("[CobblemonFullRestore] Join snapshot failed for {}",
                        handler.method_32311().method_5477().getString(), e);
            }
        });

        // Snapshot on disconnect
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // Same guard and snapshot as on join, keyed on the disconnect flag instead.
            if (!CfrConfig.get().backupOnDisconnect) return;
            try {
                PokemonStorageHandler.snapshotBackup(
                    server, handler.method_32311(), CfrConfig.get().maxSnapshotsPerPlayer);
            } catch (Exception e) {
                LOGGER.error("[CobblemonFullRestore] Disconnect snapshot failed for {}",
                        handler.method_32311().method_5477().getString(), e);
            }
        });
    }
}
