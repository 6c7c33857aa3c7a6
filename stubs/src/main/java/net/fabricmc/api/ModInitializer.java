// Stand-in for Fabric Loader, which no registry here serves.
package net.fabricmc.api;

/** A mod's {@code main} entrypoint, named in its fabric.mod.json. */
public interface ModInitializer {
    void onInitialize();
}
