// Stand-in for Brigadier (Mojang's command library), which no registry here serves.
package com.mojang.brigadier.exceptions;

/** A command line that does not parse, or an argument that does not resolve. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
