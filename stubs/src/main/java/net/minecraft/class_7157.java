// 替身：Minecraft 的 CommandRegistryAccess（class_7157），客户端命令注册时传入。
package net.minecraft;

public class class_7157 {
}
