// 替身：Minecraft 的 VertexConsumerProvider（class_4597）。
package net.minecraft;

public interface class_4597 {
}
