// 替身：Mod Menu 的 ModMenuApi，fabric.mod.json 中 "modmenu" 入口实现的接口。
package com.terraformersmc.modmenu.api;

public interface ModMenuApi {
    default ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> null;
    }
}
