// 替身：Minecraft 的 HoverEvent（class_2568）及其 Action（class_5247）。
package net.minecraft;

/**
 * The constructor discards the action and contents, so the event holds no data, unlike Minecraft.
 */
public class class_2568 {
    public <T> class_2568(class_5247<T> action, T contents) {
    }

    public static final class class_5247<T> {
        /** SHOW_TEXT */
        public static final class_5247<class_2561> field_24342 = new class_5247<>();
    }
}
