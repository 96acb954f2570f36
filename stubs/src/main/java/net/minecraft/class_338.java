// 替身：Minecraft 的 ChatHud（class_338）：每条消息打印到标准输出并保留下来。
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_338 {
    public final List<class_2561> messages = new CopyOnWriteArrayList<>();

    /** addMessage */
    public void method_1812(class_2561 message) {
        messages.add(message);
        System.out.println(message.getString());
    }
}
