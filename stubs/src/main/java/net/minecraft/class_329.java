// 替身：Minecraft 的 InGameHud（class_329），只提供聊天框。
package net.minecraft;

public class class_329 {
    private final class_338 chatHud;

    public class_329(class_338 chatHud) {
        this.chatHud = chatHud;
    }

    /** getChatHud */
    public class_338 method_1743() {
        return chatHud;
    }
}
