// 替身：Minecraft 的 GameOptions（class_315），只有视距。
package net.minecraft;

/**
 * Holds a single option, the view distance.
 */
public class class_315 {
    private final class_7172<Integer> viewDistance = new class_7172<>(2);

    /** getViewDistance */
    public class_7172<Integer> method_42503() {
        return viewDistance;
    }
}
