// Stand-in for Minecraft 1.21.1 (runtime name of WorldSavePath), which no registry here serves.
package net.minecraft;

/** A folder of the world save, relative to the world folder. */
public record class_5218(String relativePath) {
    /** The world folder itself. */
    public static final class_5218 field_24188 = new class_5218(".");
}
