// Stand-in for Minecraft 1.21.1 (runtime name of PlayerManager), which no registry here serves.
package net.minecraft;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The online players, in the order they joined. */
public class class_3324 {
    private final Map<UUID, class_3222> players = new LinkedHashMap<>();

    /** The online player with this UUID, or null. */
    public class_3222 method_14602(UUID id) {
        return players.get(id);
    }

    /** All online players. */
    public List<class_3222> method_14571() {
        return new ArrayList<>(players.values());
    }

    /** Host side: the online player with this name, in any case, or null. */
    public class_3222 byName(String name) {
        return players.values().stream()
                .filter(player -> player.method_5477().getString().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }

    /** Host side. */
    public void add(class_3222 player) {
        players.put(player.method_5667(), player);
    }

    /** Host side. */
    public void remove(class_3222 player) {
        players.remove(player.method_5667());
    }
}
