// 替身：Minecraft 的 Formatting（class_124），只含模组用到的颜色。
package net.minecraft;

public enum class_124 {
    /** GOLD */
    field_1065,
    /** GRAY */
    field_1080,
    /** WHITE */
    field_1068,
    /** AQUA */
    field_1075,
    /** RED */
    field_1061
}
