// Stand-in for Minecraft 1.21.1 (runtime name of CommandRegistryAccess), which no registry here serves.
package net.minecraft;

/** The registries that command arguments may look up; the stand-in server has none. */
public interface class_7157 {
}
