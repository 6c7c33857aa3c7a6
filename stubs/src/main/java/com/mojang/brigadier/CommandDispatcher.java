// Stand-in for Brigadier (Mojang's command library), which no registry here serves.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the command tree, and parses and runs a whole line against it. A literal that matches the
 * next word is taken before any argument; a node whose requirement the source does not meet is
 * passed over; the line runs the command of the node at which it ends.
 */
public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Parse parse = new Parse(input, source);
        Command<S> command = parse.children(root, 0);
        if (command == null) {
            throw parse.error != null ? parse.error : new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return command.run(new CommandContext<>(source, parse.arguments));
    }

    private final class Parse {
        private final String input;
        private final S source;
        private final Map<String, Object> arguments = new HashMap<>();
        private CommandSyntaxException error;

        private Parse(String input, S source) {
            this.input = input;
            this.source = source;
        }

        /** Parses the line from start against the children of node; the command to run, or null. */
        private Command<S> children(ArgumentBuilder<S, ?> node, int start) {
            List<ArgumentBuilder<S, ?>> candidates = node.getArguments().stream()
                    .filter(child -> child instanceof LiteralArgumentBuilder<?> literal && matches(literal.getLiteral(), start))
                    .toList();
            if (candidates.isEmpty()) {
                candidates = node.getArguments().stream().filter(child -> child instanceof RequiredArgumentBuilder<?, ?>).toList();
            }
            for (ArgumentBuilder<S, ?> child : candidates) {
                if (!child.getRequirement().test(source)) continue;
                int end = start;
                if (child instanceof LiteralArgumentBuilder<?> literal) {
                    end += literal.getLiteral().length();
                } else if (child instanceof RequiredArgumentBuilder<?, ?> argument) {
                    StringReader reader = new StringReader(input, start);
                    try {
                        arguments.put(argument.getName(), argument.getType().parse(reader));
                    } catch (CommandSyntaxException e) {
                        error = e;
                        continue;
                    }
                    end = reader.getCursor();
                }
                Command<S> command = null;
                if (end == input.length()) {
                    command = child.getCommand();
                } else if (input.charAt(end) == ' ') {
                    command = children(child, end + 1);
                }
                if (command != null) return command;
                if (child instanceof RequiredArgumentBuilder<?, ?> argument) arguments.remove(argument.getName());
            }
            return null;
        }

        private boolean matches(String literal, int start) {
            int end = start + literal.length();
            return input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ');
        }
    }
}
