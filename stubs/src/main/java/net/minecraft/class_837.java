// 替身：Minecraft 的 SignBlockEntityRenderer（class_837）：不绘制。
package net.minecraft;

public class class_837 {
}
