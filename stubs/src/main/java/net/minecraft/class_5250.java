// Stand-in for Minecraft 1.21.1 (runtime name of MutableText), which no registry here serves.
package net.minecraft;

/** A text that can be styled. */
public final class class_5250 implements class_2561 {
    private final String text;

    class_5250(String text) {
        this.text = text;
    }

    /** Colours the text; the stand-in server's console shows plain text, so the colour is dropped. */
    public class_5250 method_27692(class_124 formatting) {
        return this;
    }

    @Override
    public String getString() {
        return text;
    }
}
