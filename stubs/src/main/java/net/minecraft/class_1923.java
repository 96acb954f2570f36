// 替身：Minecraft 的 ChunkPos（class_1923），区块为 16x16。
package net.minecraft;

public class class_1923 {
    /** x */
    public final int field_9181;
    /** z */
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public class_1923(class_2338 pos) {
        this(Math.floorDiv(pos.x(), 16), Math.floorDiv(pos.z(), 16));
    }

    /** getStartX */
    public int method_8326() {
        return field_9181 * 16;
    }

    /** getStartZ */
    public int method_8328() {
        return field_9180 * 16;
    }

    /** getEndX */
    public int method_8327() {
        return method_8326() + 15;
    }

    /** getEndZ */
    public int method_8329() {
        return method_8328() + 15;
    }
}
