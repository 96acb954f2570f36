/*
 * Swaps each class_2625 getText* result for SignTranslationManager's translation, in the same way
 * as SignTextContentMixin but without a log line.
 */
package com.syvilor.chatranslator.mixin;

import com.syvilor.chatranslator.data.SignTranslationManager;

import net.minecraft.class_2561;
import net.minecraft.class_2625;

import org.spongepowered.asm.mixin.Debug;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 标识牌文本混入类
 * 用于在标识牌文本显示前将其翻译
 * 注意：@Debug(export = true)注解会将混入后的类文件导出到文件系统
 */
@Debug(export = true)
@Mixin(class_2625.class)
public class SignTextMixin {
    
    /**
     * RETURN injects at every return point, so the text is translated whichever branch produced
     * it, and cancellable = true lets setReturnValue replace it.
     */
    @Inject(method = "getText*", at = @At("RETURN"), cancellable = true)
    private void translateSignText(CallbackInfoReturnable<class_2561> cir) {
        class_2561 originalText = cir.getReturnValue();
        // A null result passes through untranslated.
        if (originalText == null) {
            return;
        }
        
        // 使用SignTranslationManager翻译文本
        class_2561 translatedText = SignTranslationManager.translateText(originalText);
        
        // 设置翻译后的文本作为返回值
        // 这将影响所有获取标识牌文本的地方
        cir.setReturnValue(translatedText);
    }
}
