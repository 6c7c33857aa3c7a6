package com.jalsazo.cobblemonfullrestore.util;

import com.jalsazo.cobblemonfullrestore.CobblemonFullRestoreMod;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_5218;
import net.minecraft.server.MinecraftServer;

/**
 * Resolves file-system paths inside the current world's Cobblemon storage
 * directory.
 *
 * <p>Player data lives under {@code <world>/pokemon/}:
 * <ul>
 *   <li>{@code <world>/pokemon/pcstore/<2chars>/<uuid>.dat} – PC storage</li>
 *   <li>{@code <world>/pokemon/playerpartystore/<2chars>/<uuid>.dat} – party storage</li>
 * </ul>
 */
public final class WorldPathResolver {

    /**
     * These names must match the folder names on disk, or every resolved path points at nothing.
     */
    private static final String POKEMON_DIR      = "pokemon";
    public  static final String PC_STORE         = "pcstore";
    public  static final String PARTY_STORE      = "playerpartystore";

    private WorldPathResolver() {
        // static utility
    }

    /**
     * Resolves the {@code pokemon/} directory for the running server.
     *
     * @param server the running Minecraft server
     * @return the {@code pokemon/} directory path
     */
    public static Path resolvePokemonDir(MinecraftServer server) {
        // World root save path, then its pokemon/ sub-directory
        Path levelRoot = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize();
        // The level root is made absolute and normalised first, so the logged and returned path
        // has no relative or "." segments.
        Path pokemonDir = levelRoot.resolve(POKEMON_DIR);

        CobblemonFullRestoreMod.LOGGER.debug("[CobblemonFullRestore] Resolved pokemon dir: {}", pokemonDir);
        return pokemonDir;
    }

    /** Resolves {@code <world>/pokemon/pcstore/}. */
    public static Path resolvePcStoreDir(MinecraftServer server) {
        return resolvePokemonDir(server).resolve(PC_STORE);
    }

    /** Resolves {@code <world>/pokemon/playerpartystore/}. */
    public static Path resolvePartyStoreDir(MinecraftServer server) {
        return resolvePokemonDir(server).resolve(PARTY_STORE);
    }

    /**
     * Resolves the {@code .dat} file for a specific player within a store dir:
     * {@code storeDir/<first-2-uuid-chars>/<full-uuid>.dat}
     *
     * @param storeDir  e.g. {@code pcstore/} or {@code playerpartystore/}
     * @param uuidStr   player UUID as a string
     * @return full path to the .dat file
     */
    public static Path resolvePlayerDatFile(Path storeDir, String uuidStr) {
        // uuidStr needs at least two characters, or substring throws
        // StringIndexOutOfBoundsException. For example, "1a2b…" resolves to storeDir/1a/1a2b….dat.
        String shard = uuidStr.substring(0, 2);
        return storeDir.resolve(shard).resolve(uuidStr + ".dat");
    }

    /**
     * Resolves the {@code .dat.old} backup file for a player.
     *
     * @param storeDir  the store directory
     * @param uuidStr   player UUID as a string
     * @return full path to the .dat.old backup file
     */
    public static Path resolvePlayerBackupFile(Path storeDir, String uuidStr) {
        // Same shard rule as resolvePlayerDatFile, so the .dat.old file sits next to its .dat
        // file.
        String shard = uuidStr.substring(0, 2);
        return storeDir.resolve(shard).resolve(uuidStr + ".dat.old");
    }

    /**
     * Returns {@code true} if the path exists and is a regular file.
     */
    public static boolean fileExists(Path path) {
        // Excludes directories with a matching name, so a folder called <uuid>.dat does not count
        // as a file.
        return Files.exists(path) && Files.isRegularFile(path);
    }
}
