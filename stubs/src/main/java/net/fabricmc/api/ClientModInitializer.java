// 替身：Fabric Loader 的 ClientModInitializer，fabric.mod.json 中 "client" 入口实现的接口。
package net.fabricmc.api;

@FunctionalInterface
public interface ClientModInitializer {
    void onInitializeClient();
}
