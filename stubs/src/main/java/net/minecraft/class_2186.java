// Stand-in for Minecraft 1.21.1 (runtime name of EntityArgumentType), which no registry here serves.
package net.minecraft;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A player argument, given by the player's name. */
public final class class_2186 implements ArgumentType<String> {
    private class_2186() {}

    /** One player. */
    public static class_2186 method_9305() {
        return new class_2186();
    }

    /** The online player that the argument names; fails when no such player is online. */
    public static class_3222 method_9315(CommandContext<class_2168> context, String name) throws CommandSyntaxException {
        class_3222 player = context.getSource().method_9211().method_3760().byName(context.getArgument(name, String.class));
        if (player == null) throw new CommandSyntaxException("No player was found");
        return player;
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        return reader.readUnquotedWord();
    }
}
