/*
 * Translates sign text for display without waiting on the network. A bounded cache (500 entries,
 * 30 minutes after write) maps each original string first to itself, then to its translation once
 * the asynchronous request finishes. translateText flattens a text object, looks it up here and
 * rebuilds it only when a translation exists; clearCache empties the map so later lookups request
 * translations again.
 */
package com.syvilor.chatranslator.data;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;

/**
 * 标识牌翻译管理器
 * 负责处理标识牌文本的翻译逻辑和缓存管理
 */
public class SignTranslationManager {
    // 翻译缓存
    private static final Cache<String, String> translationCache = CacheBuilder.newBuilder()
            .maximumSize(500)
            .expireAfterWrite(30, TimeUnit.MINUTES)
            .build();
    
    /**
     * 翻译标识牌文本
     * @param originalText 原始文本
     * @return 翻译后的文本，如果译文尚未到达或翻译失败则返回原文
     */
    public static String translateSignText(String originalText) {
        // Null or empty input is neither cached nor sent for translation.
        if (originalText == null || originalText.isEmpty()) {
            return originalText;
        }
        
        // 如果没有启用标识牌翻译，直接返回原文
        if (!ModConfig.isTranslateSignsEnabled() || !ModConfig.isTranslationEnabled()) {
            // Both switches must be on; otherwise no cache entry or request is made.
            return originalText;
        }
        
        // The loader runs only on a miss, so each distinct string starts at most one request while
        // its entry lives.
        try {
            // 从缓存获取或翻译：不在渲染线程上等待，译文到达前显示原文，到达后替换缓存
            return translationCache.get(originalText, () -> {
                // 使用静态方法调用TranslationService.translateAsync
                TranslationService.translateAsync(originalText).thenAccept(translatedText -> {
                    // 如果返回null、空字符串或与原文相同，保留原文
                    if (translatedText == null || translatedText.isEmpty() || translatedText.equals(originalText)) {
                        // The entry keeps the original, so this string is not requested again
                        // until it expires, is evicted or is cleared.
                        return;
                    }
                    
                    ChatTranslatorMod.LOGGER.info("[告示牌] 翻译: '{}' -> '{}'", originalText, translatedText);
                    // Replacing the entry also restarts its 30-minute expiry.
                    translationCache.put(originalText, translatedText);
                }).exceptionally(e -> {
                    ChatTranslatorMod.LOGGER.error("[告示牌] 翻译失败: {}", e.getMessage());
                    // Returning null ends the chain normally; the original stays cached.
                    return null;
                });
                // Placeholder returned on the first sight of a string, e.g. "Welcome" shows
                // untranslated until the put above runs.
                return originalText;
            });
        } catch (ExecutionException e) {
            ChatTranslatorMod.LOGGER.error("[告示牌] 缓存异常: {}", e.getMessage());
            return originalText;
        }
    }
    
    /**
     * 清空翻译缓存
     */
    public static void clearCache() {
        translationCache.invalidateAll();
        ChatTranslatorMod.LOGGER.info("[告示牌] 翻译缓存已清空");
    }
    
    /**
     * 翻译标识牌文本（Text对象版本）
     * @param originalText 原始文本对象
     * @return 翻译后的文本对象，如果译文尚未到达或翻译失败则返回原文
     */
    public static class_2561 translateText(class_2561 originalText) {
        if (originalText == null) {
            return originalText;
        }
        
        // The whole flattened string is one cache key.
        String originalString = originalText.getString();
        String translatedString = translateSignText(originalString);
        
        // 如果翻译后的文本与原文相同，直接返回原对象
        if (originalString.equals(translatedString)) {
            // Equal strings mean no translation yet, or translation is off.
            return originalText;
        }
        
        // 创建新的Text对象，保留样式但替换文本内容
        return class_2561.method_43470(translatedString)
                .method_10862(originalText.method_10866());
    }
}
