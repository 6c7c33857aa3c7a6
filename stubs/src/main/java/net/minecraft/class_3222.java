// Stand-in for Minecraft 1.21.1 (runtime name of ServerPlayerEntity), which no registry here serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** A player on the server. */
public class class_3222 {
    /** The player's connection. */
    public final class_3244 field_13987;
    private final GameProfile profile;

    public class_3222(MinecraftServer server, GameProfile profile) {
        this.profile = profile;
        this.field_13987 = new class_3244(server, this);
    }

    /** The UUID as a string. */
    public String method_5845() {
        return profile.getId().toString();
    }

    /** The name. */
    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }

    /** The UUID. */
    public UUID method_5667() {
        return profile.getId();
    }

    /** Whether the player is alive; the stand-in server has no combat, so always. */
    public boolean method_5805() {
        return true;
    }
}
