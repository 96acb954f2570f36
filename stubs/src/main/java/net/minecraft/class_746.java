// 替身：Minecraft 的 ClientPlayerEntity（class_746）。
package net.minecraft;

public class class_746 extends class_1297 {
    /** networkHandler */
    public final class_634 field_3944;

    public class_746(String name, class_2338 pos, class_634 networkHandler) {
        super(name, pos);
        this.field_3944 = networkHandler;
    }
}
