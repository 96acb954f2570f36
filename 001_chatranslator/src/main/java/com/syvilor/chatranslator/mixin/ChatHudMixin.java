/*
 * Hooks the start of the chat HUD's addMessage(Text) so each incoming message is logged and
 * passed, as plain text plus its original Text object, to the mod's chat processor.
 */
package com.syvilor.chatranslator.mixin;

import com.syvilor.chatranslator.ChatTranslatorMod;

import net.minecraft.class_2561;
import net.minecraft.class_338;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 聊天框Mixin，用于捕获聊天框消息
 */
@Mixin(class_338.class)
public class ChatHudMixin {
    
    /**
     * Runs at HEAD without cancelling, so the game still adds the message afterwards.
     */
    @Inject(method = "addMessage(Lnet/minecraft/text/Text;)V", at = @At("HEAD"))
    private void onAddMessage(class_2561 message, CallbackInfo ci) {
        // Errors are logged rather than thrown, so processing failures cannot break adding the
        // message.
        try {
            // Flattens styled text into plain characters.
            String content = message.getString();
            ChatTranslatorMod.LOGGER.info("[Mixin] 捕获聊天框消息: '{}'", content);
            ChatTranslatorMod.getChatProcessor().processMessage(content, message);
        } catch (Exception e) {
            ChatTranslatorMod.LOGGER.error("处理聊天框消息时发生错误", e);
        }
    }
}
