package com.jalsazo.cobblemonfullrestore;

import com.jalsazo.cobblemonfullrestore.util.CfrConfig;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

/**
 * One stand-in server for the whole run, started in target/test-game with the mod loaded through its
 * fabric.mod.json. The mod keeps static state, so each test starts from {@link #reset()}.
 */
final class ServerFixture {
    static final Path GAME = Path.of("target", "test-game").toAbsolutePath();
    static final Path CONFIG = GAME.resolve("config").resolve("cobblemonfullrestore.json");
    private static final ByteArrayOutputStream OUT = new ByteArrayOutputStream();
    static final MinecraftServer SERVER;
    /** The config file as the server's start wrote it. */
    static final String CONFIG_AT_START;

    static {
        delete(GAME);
        SERVER = new MinecraftServer(GAME, new PrintStream(OUT, true, StandardCharsets.UTF_8));
        SERVER.start();
        try {
            CONFIG_AT_START = Files.readString(CONFIG);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private ServerFixture() {}

    /** No one online, nothing pending, an empty world and the default config. */
    static void reset() {
        for (class_3222 player : SERVER.method_3760().method_14571()) {
            String name = player.method_5477().getString();
            SERVER.runAs(name, "cfr restore cancel");
            SERVER.leave(name);
        }
        SERVER.runCommand("cfr restore cancel");
        ticks(202);
        SERVER.runCommand("cfr autobackup now");
        delete(GAME.resolve("world"));
        config(null);
    }

    /** Writes the config file (or deletes it, for null) and has the mod load it. */
    static void config(String json) {
        try {
            if (json == null) Files.deleteIfExists(CONFIG);
            else Files.writeString(CONFIG, json);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CfrConfig.load();
        OUT.reset();
    }

    /** A console line's output. */
    static String console(String command) {
        OUT.reset();
        SERVER.runCommand(command);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    /** A player's command's output. */
    static String as(String name, String command) {
        OUT.reset();
        SERVER.runAs(name, command);
        return OUT.toString(StandardCharsets.UTF_8);
    }

    static String ticks(int count) {
        OUT.reset();
        for (int i = 0; i < count; i++) SERVER.tick();
        return OUT.toString(StandardCharsets.UTF_8);
    }

    static String uuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString();
    }

    /** A player's file in a store: suffix "" is the live file, ".old" the backup, and so on. */
    static Path file(boolean pc, String name, String suffix) {
        String uuid = uuid(name);
        return GAME.resolve("world/pokemon").resolve(pc ? "pcstore" : "playerpartystore")
                .resolve(uuid.substring(0, 2)).resolve(uuid + ".dat" + suffix);
    }

    /** Writes size bytes of the given value, and returns them. */
    static byte[] write(Path path, int size, int value) {
        byte[] data = new byte[size];
        Arrays.fill(data, (byte) value);
        try {
            Files.createDirectories(path.getParent());
            Files.write(path, data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return data;
    }

    static byte[] read(Path path) {
        try {
            return Files.readAllBytes(path);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The names of a player's files in a store that start with &lt;uuid&gt;.dat + infix, sorted. */
    static List<String> files(boolean pc, String name, String infix) {
        Path dir = file(pc, name, "").getParent();
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.map(p -> p.getFileName().toString())
                    .filter(n -> n.startsWith(uuid(name) + ".dat" + infix)).sorted().toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void delete(Path dir) {
        if (!Files.exists(dir)) return;
        try (Stream<Path> walk = Files.walk(dir)) {
            for (Path p : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
