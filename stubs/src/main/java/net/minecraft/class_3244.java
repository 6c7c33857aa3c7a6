// Stand-in for Minecraft 1.21.1 (runtime name of ServerPlayNetworkHandler), which no registry here serves.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

/** A player's connection to the server. */
public class class_3244 {
    private final MinecraftServer server;
    private final class_3222 player;

    public class_3244(MinecraftServer server, class_3222 player) {
        this.server = server;
        this.player = player;
    }

    /** The connected player. */
    public class_3222 method_32311() {
        return player;
    }

    /** Disconnects the player, showing the reason. */
    public void method_52396(class_2561 reason) {
        server.disconnect(player, player.method_5477().getString() + " was disconnected: " + reason.getString());
    }
}
