/*
 * Registers /chattranslator:toggle <messageId>, which asks MessageManager to flip a stored message
 * between its original and translated text and then posts a rebuilt chat line showing the
 * now-current text. The body of that line carries a click action running the same command with the
 * same id, so each click alternates the view. Unlike ConfigCommand, register takes the dispatcher
 * directly, so the caller must pass it in from a registration hook.
 */
package com.syvilor.chatranslator.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.data.MessageData;
import com.syvilor.chatranslator.data.MessageManager;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;

/**
 * 处理切换消息翻译显示的命令
 */
public class ToggleTranslationCommand {
    
    /**
     * 注册命令
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // 创建命令节点
        LiteralArgumentBuilder<FabricClientCommandSource> toggleCommand = 
            ClientCommandManager.literal("chattranslator:toggle");
        
        dispatcher.register(toggleCommand
            .then(ClientCommandManager.argument("messageId", StringArgumentType.string())
                .executes(context -> {
                    String messageId = StringArgumentType.getString(context, "messageId");
                    // The result of toggleMessage becomes the command's result: 1 when the message
                    // was found, 0 otherwise.
                    return toggleMessage(context.getSource(), messageId);
                })
            )
        );
        
        ChatTranslatorMod.LOGGER.info("已注册切换翻译命令: /chattranslator:toggle");
    }
    
    /**
     * 切换消息显示
     */
    private static int toggleMessage(FabricClientCommandSource source, String messageId) {
        ChatTranslatorMod.LOGGER.info("执行切换翻译显示命令，消息ID: {}", messageId);
        
        // 切换消息显示状态并获取消息数据
        MessageData messageData = MessageManager.toggleMessageDisplay(messageId);
        
        // A null result means no message with this id was found; that case falls through to the
        // error feedback at the end.
        if (messageData != null) {
            // 获取消息发送者
            String sender = MessageManager.getMessageSender(messageId);
            // A missing or empty sender falls back to Player so the prefix never reads as empty
            // angle brackets.
            if (sender == null || sender.isEmpty()) {
                sender = "Player"; // 默认发送者
            }
            
            // 创建修改后的消息
            String tag = messageData.isShowTranslated() ? "[译] " : "[原] ";
            // 标签使用金色(译文)或灰色(原文)标识
            class_2561 tagText = class_2561.method_43470(tag).method_27692(
                    messageData.isShowTranslated() ? class_124.field_1065 : class_124.field_1080);
            
            // Tag, hover hint and body are all read after the toggle from the same
            // isShowTranslated state, so they agree: if the message now shows the translation, the
            // tag is [译] and the hover offers the original.
            String currentText = messageData.getCurrentText();
            String hoverText = messageData.isShowTranslated() ? "点击查看原文" : "点击查看译文";
            
            // 消息内容使用白色，点击可切换原文/译文
            class_2561 clickableText = class_2561.method_43470(currentText)
                .method_27692(class_124.field_1068)
                .method_27694(style -> style
                    .method_10958(new class_2558(class_2558.class_2559.field_11750, "/chattranslator:toggle " + messageId))
                    .method_10949(new class_2568(class_2568.class_5247.field_24342, class_2561.method_43470(hoverText))));
            
            // 发送者名称使用青色
            class_2561 prefixText = class_2561.method_43470("<" + sender + "> ")
                    .method_27692(class_124.field_1075);
            
            // 直接使用预先构造的文本
            class_2561 newMessage = prefixText.method_27661().method_10852(tagText).method_10852(clickableText);
            
            // 使用客户端聊天栏添加消息
            class_310 client = source.getClient();
            // The clicked line is not changed by this method; each toggle adds one more line to
            // chat.
            client.field_1705.method_1743().method_1812(newMessage);
            
            String currentType = messageData.isShowTranslated() ? "译文" : "原文";
            ChatTranslatorMod.LOGGER.info("消息已切换为显示{}", currentType);
            return 1;
        }
        
        ChatTranslatorMod.LOGGER.warn("无法切换消息显示：未找到ID为 {} 的消息", messageId);
        // Not-found is shown to the player in red as well as logged, and 0 is returned as the
        // result count instead of 1.
        source.sendFeedback(class_2561.method_43470("无法切换消息显示：未找到指定消息")
            .method_27692(class_124.field_1061));
        return 0;
    }
}
