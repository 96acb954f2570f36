// 替身：Minecraft 的 TextRenderer（class_327）：不绘制。
package net.minecraft;

import org.joml.Matrix4f;

public class class_327 {
    /** drawWithOutline */
    public void method_37296(class_5481 text, float x, float y, int color, int outlineColor, Matrix4f matrix,
            class_4597 vertexConsumers, int light) {
    }
}
