// Stand-in for the Minecraft 1.21.1 dedicated server, which no registry here serves. It does the
// host's part and no more: it loads the mods through the stand-in Fabric Loader, fires the Fabric API
// events, ticks 20 times a second, and runs the lines typed on its console.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_3312;
import net.minecraft.class_3324;
import net.minecraft.class_5218;
import net.minecraft.class_7157;

/**
 * The server, run in a game folder that holds {@code config/} and {@code world/}. Console lines:
 * {@code join <name>}, {@code leave <name>}, {@code op <name>}, {@code as <name> <command>},
 * {@code stop}, and any other line as a command of the console; a leading {@code /} is optional.
 */
public class MinecraftServer {
    private static final int CONSOLE_LEVEL = 4;
    private static final int OP_LEVEL = 4;

    private final Path gameDir;
    private final PrintStream out;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private final class_3324 playerManager = new class_3324();
    private final class_3312 userCache = new class_3312();
    private final Set<UUID> ops = new HashSet<>();
    private final Queue<String> lines = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public MinecraftServer(Path gameDir, PrintStream out) {
        this.gameDir = gameDir.toAbsolutePath();
        this.out = out;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        MinecraftServer server = new MinecraftServer(Path.of(""), System.out);
        server.start();
        Thread thread = new Thread(() -> {
            while (server.running) {
                long next = System.nanoTime() + 50_000_000L;
                server.tick();
                try {
                    Thread.sleep(Math.max(0L, (next - System.nanoTime()) / 1_000_000L));
                } catch (InterruptedException e) {
                    return;
                }
            }
            server.out.println("Server stopped.");
        }, "Server thread");
        thread.start();
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null && !line.strip().matches("/?stop")) server.lines.add(line);
        server.lines.add("stop");
        thread.join();
    }

    /** The world folder, or a folder of it. */
    public Path method_27050(class_5218 savePath) {
        return gameDir.resolve("world").resolve(savePath.relativePath());
    }

    /** The online players. */
    public class_3324 method_3760() {
        return playerManager;
    }

    /** The name cache. */
    public class_3312 method_3793() {
        return userCache;
    }

    /** Loads the mods, registers the commands, and fires the server-started event. */
    public void start() {
        out.println("Starting the stand-in server in " + gameDir);
        FabricLoader.getInstance().launch(gameDir);
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() {}, class_2170.class_5364.field_25420);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
        out.println("Done! Type join <name>, leave <name>, op <name>, as <name> <command>, a command, or stop.");
    }

    /** One tick: runs the console lines that came in, then fires the end-of-tick event. */
    public void tick() {
        String line;
        while ((line = lines.poll()) != null) handleLine(line);
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Runs one console line. */
    public void handleLine(String line) {
        String command = line.strip();
        if (command.startsWith("/")) command = command.substring(1);
        String[] words = command.split(" +", 2);
        String rest = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "" -> { }
            case "join" -> join(rest);
            case "leave" -> leave(rest);
            case "op" -> op(rest);
            case "as" -> {
                String[] parts = rest.split(" +", 2);
                runAs(parts[0], parts.length > 1 ? parts[1] : "");
            }
            case "stop" -> {
                out.println("Stopping the server");
                running = false;
            }
            default -> runCommand(command);
        }
    }

    /** A player joins; the offline-mode UUID comes from the name. */
    public void join(String name) {
        GameProfile profile = new GameProfile(offlineUuid(name), name);
        class_3222 player = new class_3222(this, profile);
        playerManager.add(player);
        userCache.add(profile);
        out.println(name + " joined the game");
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(player.field_13987, new PacketSender() {}, this);
    }

    /** A player leaves. */
    public void leave(String name) {
        class_3222 player = playerManager.byName(name);
        if (player == null) {
            out.println("No player named " + name + " is online");
            return;
        }
        disconnect(player, name + " left the game");
    }

    /** Shows the message, fires the disconnect event, and takes the player off the online list. */
    public void disconnect(class_3222 player, String message) {
        out.println(message);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        playerManager.remove(player);
    }

    /** Gives the player with this name the operators' permission level. */
    public void op(String name) {
        ops.add(offlineUuid(name));
        out.println("Made " + name + " a server operator");
    }

    /** Runs a command as the console. */
    public void runCommand(String command) {
        execute(new class_2168(this, null, CONSOLE_LEVEL, out::println), command);
    }

    /** Runs a command as an online player, with the player's own permission level. */
    public void runAs(String name, String command) {
        class_3222 player = playerManager.byName(name);
        if (player == null) {
            out.println("No player named " + name + " is online");
            return;
        }
        String shownName = player.method_5477().getString();
        int level = ops.contains(player.method_5667()) ? OP_LEVEL : 0;
        execute(new class_2168(this, player, level, text -> out.println("[" + shownName + "] " + text)),
                command.startsWith("/") ? command.substring(1) : command);
    }

    private void execute(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        } catch (RuntimeException e) {
            e.printStackTrace(out);
            source.method_9213(class_2561.method_43470("An unexpected error occurred trying to execute that command"));
        }
    }

    private static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }
}
