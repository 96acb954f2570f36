/*
 * Registers three client commands: /chattranslator:toggle <messageId>, /checkhover and /clickevent
 * <command>. Toggle flips a stored message between its original and translated text and re-posts
 * it as a clickable chat line. /checkhover runs HoverTextTranslator's check on demand, and
 * /clickevent forwards a command string through the client's network handler. The re-posted line's
 * click event runs the same toggle command with the same ID, so each click goes back through
 * toggleMessage and appends a new line showing the other text. The caller supplies the dispatcher
 * to register.
 */
package com.syvilor.chatranslator.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.data.MessageData;
import com.syvilor.chatranslator.data.MessageManager;
import com.syvilor.chatranslator.util.HoverTextTranslator;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;

/**
 * 切换翻译显示命令
 * 提供用于处理可交互聊天消息的命令回调
 */
public class ToggleTranslationCommand {
    
    /**
     * 注册命令
     */
    public static void register(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // 切换消息翻译显示状态命令
        LiteralArgumentBuilder<FabricClientCommandSource> toggleCommand = ClientCommandManager.literal("chattranslator:toggle");
        
        // The click event builds "/chattranslator:toggle " followed by the raw ID without quotes.
        // So a message ID must be a single unquoted word (letters, digits, _ - . +) for the
        // generated command to parse.
        dispatcher.register(
            toggleCommand
                .then(ClientCommandManager.argument("messageId", StringArgumentType.string())
                .executes(context -> {
                    String messageId = StringArgumentType.getString(context, "messageId");
                    return toggleMessage(context.getSource(), messageId);
                }))
        );
        
        // 添加调试命令 - 手动触发悬浮文本检查
        dispatcher.register(
            ClientCommandManager.literal("checkhover")
                .executes(context -> {
                    // Runs on the shared HoverTextTranslator instance, then confirms to the
                    // player.
                    HoverTextTranslator.getInstance().checkAndTranslateHoverTexts();
                    context.getSource().sendFeedback(class_2561.method_43470("已手动触发悬浮文本检查"));
                    return 1;
                })
        );
        
        // 添加调试命令 - 执行点击事件中的命令
        dispatcher.register(
            ClientCommandManager.literal("clickevent")
                .then(ClientCommandManager.argument("command", StringArgumentType.greedyString())
                .executes(context -> {
                    String command = StringArgumentType.getString(context, "command");
                    return executeClickCommand(context.getSource(), command);
                }))
        );
        
        ChatTranslatorMod.LOGGER.info("已注册切换翻译命令: /chattranslator:toggle");
    }
    
    /**
     * 执行点击命令
     */
    private static int executeClickCommand(FabricClientCommandSource source, String command) {
        ChatTranslatorMod.LOGGER.info("执行点击事件命令: {}", command);
        
        // 去掉开头的/
        if (command.startsWith("/")) {
            // Only one leading slash is removed: "/tp" becomes "tp", and "//x" becomes "/x".
            command = command.substring(1);
        }
        
        // 执行命令
        class_310 client = source.getClient();
        // If client.field_1724 is null, nothing is sent; a warning is logged and 0 is returned as
        // a failure count.
        if (client.field_1724 != null) {
            client.field_1724.field_3944.method_45731(command);
            return 1;
        }
        
        ChatTranslatorMod.LOGGER.warn("无法执行点击命令：玩家对象为空");
        return 0;
    }
    
    /**
     * 切换消息显示状态
     * @param source 命令来源
     * @param messageId 消息ID
     * @return 命令执行结果
     */
    private static int toggleMessage(FabricClientCommandSource source, String messageId) {
        ChatTranslatorMod.LOGGER.info("执行切换翻译显示命令，消息ID: {}", messageId);
        
        // 切换消息显示状态
        MessageData messageData = MessageManager.toggleMessageDisplay(messageId);
        
        if (messageData != null) {
            // 获取发送者名称
            String sender = MessageManager.getMessageSender(messageId);
            // Both a missing sender and an empty sender fall back to the name "Player".
            if (sender == null || sender.isEmpty()) {
                sender = "Player";
            }
            
            // 获取当前显示文本和原文/译文标识
            String label = messageData.isShowTranslated() ? "[译] " : "[原] ";
            class_2561 prefixText = class_2561.method_43470(label)
                    .method_27692(messageData.isShowTranslated() ? class_124.field_1065 : class_124.field_1080);
            
            // 获取当前消息文本
            String currentText = messageData.getCurrentText();
            // The hover text names the opposite state, which is what the next click will display.
            String hoverText = messageData.isShowTranslated() ? "点击查看原文" : "点击查看译文";
            
            // 创建一个带有点击事件的文本
            class_2561 clickableText = class_2561.method_43470(currentText)
                    .method_27692(class_124.field_1068)
                    .method_27694(style -> style
                        .method_10958(new class_2558(
                            class_2558.class_2559.field_11750, 
                            "/chattranslator:toggle " + messageId))
                        .method_10949(new class_2568(
                            class_2568.class_5247.field_24342, 
                            class_2561.method_43470(hoverText))));
            
            // 创建完整消息
            class_2561 sendersName = class_2561.method_43470("<" + sender + "> ")
                    .method_27692(class_124.field_1075);
            
            // The new message is built as sender name, then state prefix, then clickable text, in
            // that order. It is then added to the chat through client.field_1705.
            class_2561 newMessage = sendersName.method_27661()
                    .method_10852(prefixText)
                    .method_10852(clickableText);
            
            // 获取游戏实例
            class_310 client = source.getClient();
            
            // 添加到聊天界面
            client.field_1705.method_1743().method_1812(newMessage);
            
            String currentType = messageData.isShowTranslated() ? "译文" : "原文";
            ChatTranslatorMod.LOGGER.info("消息已切换为显示{}", currentType);
            
            return 1;
        } else {
            ChatTranslatorMod.LOGGER.warn("无法切换消息显示：未找到ID为 {} 的消息", messageId);
            // The player gets an error line, and 0 is returned so the command reports no success.
            source.sendFeedback(class_2561.method_43470("无法切换消息显示：未找到指定消息").method_27692(class_124.field_1061));
            return 0;
        }
    }
}
