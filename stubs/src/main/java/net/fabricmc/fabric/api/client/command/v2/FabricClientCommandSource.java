// 替身：Fabric API 的 FabricClientCommandSource：反馈与错误加入客户端聊天框。
package net.fabricmc.fabric.api.client.command.v2;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_310;

/**
 * A class in this stub; in Fabric API it is an interface.
 */
public class FabricClientCommandSource {
    public void sendFeedback(class_2561 message) {
        getClient().field_1705.method_1743().method_1812(message);
    }

    public void sendError(class_2561 message) {
        sendFeedback(message.method_27661().method_27692(class_124.field_1061));
    }

    public class_310 getClient() {
        return class_310.method_1551();
    }
}
