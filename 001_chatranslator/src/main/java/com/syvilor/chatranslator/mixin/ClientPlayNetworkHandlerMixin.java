/*
 * Intercepts chat at the head of the target class's sendChatMessage and either lets the message
 * through unchanged or cancels it and hands the text to OutgoingMessageHandler for translation.
 * The checks run in a fixed order: the handler's own resends pass first, then the settings
 * switches, then commands, then English text. Only a message that passes all four is cancelled.
 */
package com.syvilor.chatranslator.mixin;

import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.outgoing.OutgoingMessageHandler;

import java.util.regex.Pattern;

import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_634.class)
public class ClientPlayNetworkHandlerMixin {
    
    // 英文消息检测正则表达式
    private static final Pattern ENGLISH_PATTERN = Pattern.compile("^[a-zA-Z\\s,\\.\\?!;:'\"\\-]+$");
    
    @Inject(method = "sendChatMessage", at = @At("HEAD"), cancellable = true)
    private void onSendChatMessage(String message, CallbackInfo ci) {
        try {
            // 1. 【核心防无限循环】如果是程序自己发的包，直接放行，绝不拦截！
            if (OutgoingMessageHandler.getInstance().isSendingProgrammatically()) {
                ChatTranslatorMod.LOGGER.info("[发送拦截] 检测到程序发送的消息，跳过拦截: '{}'", message);
                return;
            }

            // Both the global switch and the outgoing switch must be on; if either is off, the
            // message is sent as typed.
            if (!ModConfig.isTranslationEnabled() || !ModConfig.isTranslateOutgoingMessagesEnabled()) {
                return; // 如果功能未开启，原样发出
            }

            // 2. 【过滤命令】如果以 / 开头，直接发送，不翻译
            if (message.startsWith("/")) {
                ChatTranslatorMod.LOGGER.info("[发送拦截] 检测到命令，跳过翻译: '{}'", message);
                return; // 让原版 Minecraft 处理
            }

            // 3. 【过滤相同语言】简单判断是否已经是目标语言
            String targetLang = ModConfig.getOutgoingTargetLanguage();
            // 如果是英文，且消息全是英文，就不翻译
            if (targetLang.startsWith("en") && ENGLISH_PATTERN.matcher(message).matches()) {
                ChatTranslatorMod.LOGGER.info("[发送拦截] 检测到英文消息且目标语言为英文，跳过翻译: '{}'", message);
                return; // 让原版 Minecraft 处理
            }

            ChatTranslatorMod.LOGGER.info("[发送拦截] 拦截用户发送的消息: '{}'", message);
            
            // 取消原版发送逻辑，交由后台翻译器接管
            ci.cancel();
            
            // 调用后台翻译处理器
            OutgoingMessageHandler.getInstance().handleOutgoingMessage(message);
            
        } catch (Exception e) {
            // If the exception is thrown before ci.cancel() runs, the message stays uncancelled
            // and the game sends it unchanged.
            ChatTranslatorMod.LOGGER.error("处理发送消息时发生错误", e);
            // 发生异常时不做任何拦截，原样发送，保证安全
        }
    }
}
