// Stand-in for Minecraft 1.21.1 (runtime name of Text), which no registry here serves.
package net.minecraft;

/** A chat text. */
public interface class_2561 {
    String getString();

    /** A plain text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }
}
