// 替身：Minecraft 的 ArmorStandEntity（class_1531）。
package net.minecraft;

public class class_1531 extends class_1297 {
    public class_1531(class_2338 pos) {
        super("盔甲架", pos);
    }
}
