// 替身：Mod Menu 的 ConfigScreenFactory：由父界面创建配置界面。
package com.terraformersmc.modmenu.api;

import net.minecraft.class_437;

@FunctionalInterface
public interface ConfigScreenFactory<S extends class_437> {
    S create(class_437 parent);
}
