// 替身：Minecraft 的 Screen（class_437）：只有标题，不绘制。
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 title;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 getTitle() {
        return title;
    }
}
