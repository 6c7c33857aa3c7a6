// Stand-in for Brigadier (Mojang's command library), which no registry here serves.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A command line and the position that parsing has reached in it. */
public final class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string, int cursor) {
        this.string = string;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    /** Reads up to the next space or the end of the line; fails on an empty word. */
    public String readUnquotedWord() throws CommandSyntaxException {
        int start = cursor;
        while (cursor < string.length() && string.charAt(cursor) != ' ') cursor++;
        if (cursor == start) throw new CommandSyntaxException("Expected a value at position " + start);
        return string.substring(start, cursor);
    }

    /** A word, or a text in double or single quotes in which a backslash escapes the next character. */
    public String readString() throws CommandSyntaxException {
        if (cursor >= string.length() || (string.charAt(cursor) != '"' && string.charAt(cursor) != '\'')) {
            return readUnquotedWord();
        }
        char quote = string.charAt(cursor++);
        StringBuilder text = new StringBuilder();
        while (cursor < string.length()) {
            char c = string.charAt(cursor++);
            if (c == quote) return text.toString();
            if (c == '\\' && cursor < string.length()) c = string.charAt(cursor++);
            text.append(c);
        }
        throw new CommandSyntaxException("Unclosed quoted string");
    }

    /** The rest of the line. */
    public String readRemaining() {
        String rest = string.substring(cursor);
        cursor = string.length();
        return rest;
    }
}
