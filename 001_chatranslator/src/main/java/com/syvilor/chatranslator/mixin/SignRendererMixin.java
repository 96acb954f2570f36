/*
 * Logs sign rendering without changing it. At the start of each class_837 method matching render*,
 * the value of method_11016 on the class_2625 argument is logged. The drawWithOutline call inside
 * that method goes through a wrapper that logs and forwards every argument unchanged.
 */
package com.syvilor.chatranslator.mixin;

import com.syvilor.chatranslator.ChatTranslatorMod;

import net.minecraft.class_2625;
import net.minecraft.class_327;
import net.minecraft.class_4597;
import net.minecraft.class_5481;
import net.minecraft.class_837;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_837.class)
public class SignRendererMixin {
    
    /**
     * HEAD runs before the method body, so the log line appears even if rendering returns early.
     */
    @Inject(method = "render*", at = @At("HEAD"))
    private void onRenderSign(class_2625 signBlockEntity, CallbackInfo ci) {
        ChatTranslatorMod.LOGGER.info("[告示牌] 渲染告示牌: {}", signBlockEntity.method_11016());
    }
    
    /**
     * A Redirect replaces the target call, so if this wrapper did not call method_37296 itself,
     * the sign text would not be drawn.
     */
    @Redirect(method = "render*", at = @At(value = "INVOKE", 
            target = "Lnet/minecraft/client/font/TextRenderer;drawWithOutline(Lnet/minecraft/text/OrderedText;FFIILorg/joml/Matrix4f;Lnet/minecraft/client/render/VertexConsumerProvider;I)V"))
    private void redirectOrderedTextRender(class_327 textRenderer, class_5481 text, float x, float y, int color, int outlineColor, Matrix4f matrix, class_4597 vertexConsumerProvider, int light) {
        ChatTranslatorMod.LOGGER.info("[告示牌] 尝试渲染文本（OrderedText）");
        
        // 这里只记录日志，翻译在SignBlockEntity.getText方法中进行
        
        // 调用原始渲染方法
        textRenderer.method_37296(text, x, y, color, outlineColor, matrix, vertexConsumerProvider, light);
    }
}
