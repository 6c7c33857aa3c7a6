// Stand-in for Minecraft 1.21.1 (runtime name of CommandManager), which no registry here serves.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

/** Builders for the nodes of the server's command tree. */
public final class class_2170 {
    private class_2170() {}

    /** A literal node. */
    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    /** An argument node. */
    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    /** Runtime name of RegistrationEnvironment: the kind of server that commands are registered for. */
    public enum class_5364 {
        /** dedicated server */
        field_25420
    }
}
