// 替身：Minecraft 的 OrderedText（class_5481）。
package net.minecraft;

public interface class_5481 {
}
