// Stand-in for Minecraft 1.21.1 (runtime name of Formatting), which no registry here serves.
package net.minecraft;

/** Text colours. */
public enum class_124 {
    /** green */
    field_1060,
    /** yellow */
    field_1054,
    /** red */
    field_1061,
    /** aqua */
    field_1075,
    /** gold */
    field_1065
}
