// Stand-in for Minecraft 1.21.1 (runtime name of ServerCommandSource), which no registry here serves.
package net.minecraft;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Who runs a command: the console (no player) or a player, with a permission level and an output. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int level;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, class_3222 player, int level, Consumer<String> output) {
        this.server = server;
        this.player = player;
        this.level = level;
        this.output = output;
    }

    /** Sends feedback to the source. */
    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        output.accept(feedback.get().getString());
    }

    /** Sends an error to the source. */
    public void method_9213(class_2561 message) {
        output.accept(message.getString());
    }

    /** Whether the source has at least this permission level. */
    public boolean method_9259(int level) {
        return this.level >= level;
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** The player who runs the command; fails for the console. */
    public class_3222 method_9207() throws CommandSyntaxException {
        if (player == null) throw new CommandSyntaxException("A player is required to run this command here");
        return player;
    }
}
