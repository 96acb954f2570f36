/*
 * Replaces the result of each class_2625 method matching getText*. After the method returns, its
 * value is passed through SignTranslationManager.translateText, and every caller receives the
 * translated text.
 */
package com.syvilor.chatranslator.mixin;

import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.data.SignTranslationManager;

import net.minecraft.class_2561;
import net.minecraft.class_2625;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 标识牌文本内容混入类
 * 在获取标识牌文本时记录日志并将其翻译
 */
@Mixin(class_2625.class)
public class SignTextContentMixin {
    
    /**
     * cancellable = true is required because Mixin only allows setReturnValue on cancellable
     * injections.
     */
    @Inject(method = "getText*", at = @At("RETURN"), cancellable = true)
    private void translateSignText(CallbackInfoReturnable<class_2561> cir) {
        class_2561 originalText = cir.getReturnValue();
        // A null result is left as is and is not logged, so translateText is never called with
        // null here.
        if (originalText == null) {
            return;
        }
        
        ChatTranslatorMod.LOGGER.info("[告示牌] 获取告示牌文本，开始翻译");
        
        // 使用SignTranslationManager翻译文本
        class_2561 translatedText = SignTranslationManager.translateText(originalText);
        
        // 设置翻译后的文本作为返回值
        cir.setReturnValue(translatedText);
    }
}
