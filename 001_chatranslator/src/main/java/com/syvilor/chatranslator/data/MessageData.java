/*
 * Holds one chat message's original and translated text plus a flag that picks which of the two is
 * shown. Both texts and the id are fixed at construction; only the flag changes, via
 * toggleDisplay, and getCurrentText reads it.
 */
package com.syvilor.chatranslator.data;

import java.util.UUID;

/**
 * 消息数据类，存储原始文本和翻译后的文本
 */
public class MessageData {
    private final String id; // 消息的唯一标识
    private final String originalText; // 原始文本
    private final String translatedText; // 翻译后的文本
    private boolean showTranslated; // 当前是否显示翻译后的文本

    public MessageData(String originalText, String translatedText) {
        // A random UUID per instance, so two messages with identical text still get distinct ids.
        this.id = UUID.randomUUID().toString();
        this.originalText = originalText;
        this.translatedText = translatedText;
        this.showTranslated = true; // 默认显示翻译后的文本
    }

    public String getId() {
        return id;
    }

    public String getOriginalText() {
        return originalText;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public boolean isShowTranslated() {
        return showTranslated;
    }

    /**
     * 切换显示的文本
     */
    public void toggleDisplay() {
        showTranslated = !showTranslated;
    }

    /**
     * 获取当前应该显示的文本
     */
    public String getCurrentText() {
        // Example: a new instance returns the translation; after one toggleDisplay call it returns
        // the original, and after a second call the translation again.
        return showTranslated ? translatedText : originalText;
    }
}
