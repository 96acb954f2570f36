// 替身：Minecraft 的 ClientPlayNetworkHandler（class_634）：记下发往服务器的聊天消息与命令（命令带 / 前缀）。
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_634 {
    public final List<String> sent = new CopyOnWriteArrayList<>();

    /** sendChatMessage */
    public void method_45729(String message) {
        sent.add(message);
    }

    /** sendChatCommand */
    public void method_45731(String command) {
        sent.add("/" + command);
    }
}
