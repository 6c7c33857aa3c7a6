// Stand-in for Fabric Loader, which no registry here serves.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.api.ModInitializer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;

/**
 * The loader: it knows the game folder, and at start-up finds each fabric.mod.json on the class
 * path and calls the mod's {@code main} entrypoints.
 */
public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    /** The host's part: sets the game folder, then initialises every mod on the class path. */
    public void launch(Path gameDir) {
        this.gameDir = gameDir;
        ClassLoader classLoader = FabricLoader.class.getClassLoader();
        try {
            Enumeration<URL> mods = classLoader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod;
                try (Reader reader = new InputStreamReader(mods.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    mod = JsonParser.parseReader(reader).getAsJsonObject();
                }
                JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
                if (entrypoints == null || !entrypoints.has("main")) continue;
                for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                    ((ModInitializer) Class.forName(entry.getAsString(), true, classLoader)
                            .getDeclaredConstructor().newInstance()).onInitialize();
                }
            }
        } catch (IOException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mods", e);
        }
    }
}
