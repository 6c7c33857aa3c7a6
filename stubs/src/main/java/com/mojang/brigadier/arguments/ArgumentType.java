// Stand-in for Brigadier (Mojang's command library), which no registry here serves.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one argument of a command line into its value. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
