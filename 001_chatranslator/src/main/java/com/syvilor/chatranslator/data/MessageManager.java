/*
 * Keeps a static, shared cache of original and translated message pairs, keyed by the id each
 * MessageData generates, in insertion order, with a separate id-to-sender map. addMessage trims
 * the oldest entry when over capacity, stores the new pair and optionally records its sender. The
 * other methods look up, toggle or clear entries by that id.
 */
package com.syvilor.chatranslator.data;

import com.syvilor.chatranslator.ChatTranslatorMod;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 管理消息数据的类
 */
public class MessageManager {
    private static final Map<String, MessageData> messageMap = Collections.synchronizedMap(new LinkedHashMap<>()); // 按加入顺序
    private static final Map<String, String> messageSenderMap = new ConcurrentHashMap<>(); // 存储消息与发送者的映射
    private static final int MAX_MESSAGES = 1000; // 最大存储消息数量
    
    /**
     * 存储原始消息和翻译后的消息
     */
    public static MessageData addMessage(String originalText, String translatedText) {
        return addMessage(originalText, translatedText, null);
    }
    
    /**
     * 存储原始消息和翻译后的消息，并记录发送者
     */
    public static MessageData addMessage(String originalText, String translatedText, String sender) {
        // 检查是否需要清理旧消息
        if (messageMap.size() > MAX_MESSAGES) {
            ChatTranslatorMod.LOGGER.info("消息缓存已满，正在清理最旧的消息数据");
            // Iterating a synchronized map's key set needs a manual lock. Its first key is the
            // oldest by insertion order. Because the check is strictly greater than, the cache
            // settles at 1001 entries: at 1001 one is removed and one is added.
            synchronized (messageMap) {
                String oldestId = messageMap.keySet().iterator().next();
                messageMap.remove(oldestId);
                // The sender entry shares the message id, so it is dropped together with its
                // message.
                messageSenderMap.remove(oldestId);
            }
        }
        
        MessageData messageData = new MessageData(originalText, translatedText);
        String messageId = messageData.getId();
        messageMap.put(messageId, messageData);
        
        // 如果提供了发送者信息，则存储
        if (sender != null && !sender.isEmpty()) {
            // A null or empty sender leaves no entry, so getMessageSender returns null for this
            // id.
            messageSenderMap.put(messageId, sender);
        }
        
        return messageData;
    }
    
    /**
     * 为消息ID设置发送者
     */
    public static void setMessageSender(String messageId, String sender) {
        if (messageId != null && sender != null && !sender.isEmpty()) {
            // This does not check messageMap, so a sender can be recorded for an id that is not
            // cached.
            messageSenderMap.put(messageId, sender);
        }
    }
    
    /**
     * 获取消息的发送者
     */
    public static String getMessageSender(String messageId) {
        return messageSenderMap.get(messageId);
    }
    
    /**
     * 根据ID获取消息数据
     */
    public static MessageData getMessage(String id) {
        return messageMap.get(id);
    }
    
    /**
     * 切换消息的显示状态
     */
    public static MessageData toggleMessageDisplay(String id) {
        // The result is null for unknown or evicted ids, and callers receive that null.
        MessageData messageData = messageMap.get(id);
        if (messageData != null) {
            messageData.toggleDisplay();
            ChatTranslatorMod.LOGGER.info("切换消息显示: ID={}, 当前显示={}", 
                id, messageData.isShowTranslated() ? "翻译" : "原文");
        } else {
            ChatTranslatorMod.LOGGER.warn("无法切换消息显示: 未找到ID={}", id);
        }
        return messageData;
    }
    
    /**
     * 清除所有存储的消息
     */
    public static void clearMessages() {
        messageMap.clear();
        messageSenderMap.clear();
        ChatTranslatorMod.LOGGER.info("已清除所有存储的消息数据");
    }
}
