// Stand-in for authlib (Mojang's account library), which no registry here serves.
package com.mojang.authlib;

import java.util.UUID;

/** A player's account: UUID and name. */
public final class GameProfile {
    private final UUID id;
    private final String name;

    public GameProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
