// 替身：Minecraft 的 Entity（class_1297）：编号、名字、自定义名字及其可见性、位置。
package net.minecraft;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Each instance draws its ID from a shared counter starting at 1. Without a custom name, the name
 * falls back to literal text of the type name, not to Minecraft's translated entity-type name.
 */
public class class_1297 {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    private final int id = NEXT_ID.getAndIncrement();
    private final String typeName;
    private final class_2338 pos;
    private volatile class_2561 customName;
    private volatile boolean customNameVisible;

    public class_1297(String typeName, class_2338 pos) {
        this.typeName = typeName;
        this.pos = pos;
    }

    /** getId */
    public int method_5628() {
        return id;
    }

    /** getName：有自定义名字时用它 */
    public class_2561 method_5477() {
        return customName != null ? customName : class_2561.method_43470(typeName);
    }

    /** getCustomName */
    public class_2561 method_5797() {
        return customName;
    }

    /** setCustomName */
    public void method_5665(class_2561 name) {
        this.customName = name;
    }

    /** isCustomNameVisible */
    public boolean method_5807() {
        return customNameVisible;
    }

    /** setCustomNameVisible */
    public void method_5880(boolean visible) {
        this.customNameVisible = visible;
    }

    /** getBlockPos */
    public class_2338 method_24515() {
        return pos;
    }
}
