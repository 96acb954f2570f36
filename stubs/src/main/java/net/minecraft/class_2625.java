// 替身：Minecraft 的 SignBlockEntity（class_2625）：只有位置，告示牌文字由宿主读取。
package net.minecraft;

public class class_2625 {
    private final class_2338 pos;

    public class_2625(class_2338 pos) {
        this.pos = pos;
    }

    /** getPos */
    public class_2338 method_11016() {
        return pos;
    }
}
