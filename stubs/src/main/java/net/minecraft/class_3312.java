// Stand-in for Minecraft 1.21.1 (runtime name of UserCache), which no registry here serves.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

/** The name cache: the profiles of the players who joined since the server started. */
public class class_3312 {
    private final Map<String, GameProfile> byName = new HashMap<>();

    /** The profile of the player with this name, in any case. */
    public Optional<GameProfile> method_14515(String name) {
        return Optional.ofNullable(byName.get(name.toLowerCase(Locale.ROOT)));
    }

    /** Host side. */
    public void add(GameProfile profile) {
        byName.put(profile.getName().toLowerCase(Locale.ROOT), profile);
    }
}
