// 替身：Minecraft 的 Style（class_2583）：颜色、点击事件、悬停事件，with... 返回新样式。
package net.minecraft;

/**
 * Keeps only the colour, click event and hover event, so isEmpty checks just those three. Each
 * with-method returns a new copy.
 */
public final class class_2583 {
    public static final class_2583 field_24360 = new class_2583(null, null, null);

    private final class_124 color;
    private final class_2558 clickEvent;
    private final class_2568 hoverEvent;

    private class_2583(class_124 color, class_2558 clickEvent, class_2568 hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** isEmpty */
    public boolean method_10967() {
        return color == null && clickEvent == null && hoverEvent == null;
    }

    /** getClickEvent */
    public class_2558 method_10970() {
        return clickEvent;
    }

    /** withClickEvent */
    public class_2583 method_10958(class_2558 clickEvent) {
        return new class_2583(color, clickEvent, hoverEvent);
    }

    /** withHoverEvent */
    public class_2583 method_10949(class_2568 hoverEvent) {
        return new class_2583(color, clickEvent, hoverEvent);
    }

    public class_2583 withColor(class_124 color) {
        return new class_2583(color, clickEvent, hoverEvent);
    }

    public class_124 getColor() {
        return color;
    }
}
