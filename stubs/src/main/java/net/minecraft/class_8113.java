// 替身：Minecraft 的 DisplayEntity（class_8113）及 TextDisplayEntity（class_8113.class_8123）。
package net.minecraft;

public abstract class class_8113 extends class_1297 {
    protected class_8113(String typeName, class_2338 pos) {
        super(typeName, pos);
    }

    public static class class_8123 extends class_8113 {
        private final class_2561 text;

        public class_8123(class_2338 pos, class_2561 text) {
            super("文本展示实体", pos);
            this.text = text;
        }

        /** getText */
        public class_2561 method_48915() {
            return text;
        }
    }
}
