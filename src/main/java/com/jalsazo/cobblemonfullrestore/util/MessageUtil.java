package com.jalsazo.cobblemonfullrestore.util;

import net.minecraft.class_124;
import net.minecraft.class_2168;
import net.minecraft.class_2561;

/**
 * Utility for sending styled chat messages to command senders.
 * Success, info and error messages carry the {@code [CFR]} prefix.
 */
public final class MessageUtil {

    private static final String PREFIX = "[CFR] ";

    private MessageUtil() {
        // static utility
    }

    /** Sends a green success message. */
    public static void sendSuccess(class_2168 source, String message) {
        // The message is passed as a lambda, so the styled text is built inside the call rather
        // than up front.
        source.method_9226(() -> text(PREFIX + message, class_124.field_1060), false);
    }

    /** Sends a yellow informational message. */
    public static void sendInfo(class_2168 source, String message) {
        source.method_9226(() -> text(PREFIX + message, class_124.field_1054), false);
    }

    /** Sends a red error message. */
    public static void sendError(class_2168 source, String message) {
        // Errors go through method_9213 with a ready-built component, not a lambda, and take no
        // boolean flag.
        source.method_9213(text(PREFIX + message, class_124.field_1061));
    }

    /** Sends an aqua detail / sub-line message. */
    public static void sendDetail(class_2168 source, String message) {
        // Detail and header lines carry no PREFIX, so they read as continuations of a prefixed
        // line.
        source.method_9226(() -> text("  » " + message, class_124.field_1075), false);
    }

    /** Sends a gold header message. */
    public static void sendHeader(class_2168 source, String message) {
        source.method_9226(() -> text("— " + message + " —", class_124.field_1065), false);
    }

    private static class_2561 text(String content, class_124 colour) {
        return class_2561.method_43470(content).method_27692(colour);
    }
}
