/*
 * Queues the player's outgoing chat lines, translates them one at a time through
 * TranslationService from "auto" to the configured target language, and sends the result, or the
 * original text if translation fails, as a command or a chat message. Two callers can drive
 * processing: handleOutgoingMessage on the caller's thread, and a 100 ms tick on the scheduler
 * thread. The isProcessing flag lets only one message be in flight. It is cleared by the
 * translation callback, or by a delayed scheduler task once a rate-limit wait ends.
 * isSendingMessage is raised around each send, so isSendingProgrammatically can tell these sends
 * apart.
 */
package com.syvilor.chatranslator.outgoing;

import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.Deque;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.class_310;
import net.minecraft.class_746;

/**
 * 本地发送消息处理器
 * 监听玩家发送的消息，实时翻译为目标语言并发送
 */
public class OutgoingMessageHandler {
    /**
     * Created lazily by getInstance. The constructor starts the 100 ms polling task, so the first
     * getInstance call also starts background processing.
     */
    private static OutgoingMessageHandler instance;
    
    // 消息队列
    private final Deque<String> messageQueue = new ConcurrentLinkedDeque<>();
    
    // 线程池
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    // API访问限额控制
    private static final long API_RATE_LIMIT_MS = 1300; // 1.3秒
    /**
     * Zero means no API call has been made yet, and processNextMessage skips the wait check in
     * that case.
     */
    private final AtomicLong lastApiCallTime = new AtomicLong(0);
    
    // 是否正在处理消息
    private volatile boolean isProcessing = false;
    
    // 是否由程序发送消息
    private boolean isSendingMessage = false;
    
    private OutgoingMessageHandler() {
        startMessageProcessor();
    }
    
    public static synchronized OutgoingMessageHandler getInstance() {
        if (instance == null) {
            instance = new OutgoingMessageHandler();
        }
        return instance;
    }
    
    /**
     * 检查是否由程序发送消息
     * @return 是否由程序发送消息
     */
    public boolean isSendingProgrammatically() {
        // True only while the task that sendMessageToServer hands to client.execute is running,
        // between setting the flag and the finally block.
        return isSendingMessage;
    }
    
    /**
     * 处理玩家发送的消息
     * @param message 原始消息
     */
    public void handleOutgoingMessage(String message) {
        // Blank or whitespace-only lines are dropped, but a queued message keeps its original
        // untrimmed text.
        if (message == null || message.trim().isEmpty()) {
            return;
        }
        
        // 将消息添加到队列
        messageQueue.add(message);
        ChatTranslatorMod.LOGGER.info("[发送处理] 将消息添加到发送翻译队列: '{}'", message);
        
        // 如果没有正在处理的消息，立即开始处理
        if (!isProcessing) {
            // This check runs without the lock. If the tick thread wins the race, the synchronized
            // processNextMessage sees isProcessing and returns, and the message waits in the queue
            // for a later tick.
            processNextMessage();
        }
    }
    
    /**
     * 启动消息处理器
     */
    private void startMessageProcessor() {
        // 每100毫秒检查一次队列
        scheduler.scheduleAtFixedRate(() -> {
            try {
                // This is only a cheap prefilter; processNextMessage checks the flag again under
                // the lock before polling.
                if (!messageQueue.isEmpty() && !isProcessing) {
                    processNextMessage();
                }
            } catch (Exception e) {
                ChatTranslatorMod.LOGGER.error("[发送处理] 处理发送消息队列时发生错误", e);
            }
        }, 0, 100, TimeUnit.MILLISECONDS);
    }
    
    /**
     * 处理队列中的下一条消息
     */
    private synchronized void processNextMessage() {
        // 主线程和定时线程可能同时到达这里，只允许一条消息在处理中
        if (isProcessing) {
            return;
        }
        String message = messageQueue.poll();
        if (message == null) {
            return;
        }
        
        isProcessing = true;
        
        // 检查API访问限额
        long currentTime = System.currentTimeMillis();
        long lastCall = lastApiCallTime.get();
        long timeSinceLastCall = currentTime - lastCall;
        
        // 如果距离上次API调用不足1.3秒，需要等待
        if (lastCall > 0 && timeSinceLastCall < API_RATE_LIMIT_MS) {
            long delay = API_RATE_LIMIT_MS - timeSinceLastCall;
            messageQueue.addFirst(message); // 重新放回队首，保持消息顺序
            
            // This only clears the flag. The same message is picked up again by the next 100 ms
            // tick, not by a direct call.
            scheduler.schedule(() -> {
                isProcessing = false;
            }, delay, TimeUnit.MILLISECONDS);
            
            return;
        }
        
        // 更新上次API调用时间
        lastApiCallTime.set(currentTime);
        
        // 获取目标翻译语言
        String targetLanguage = ModConfig.getOutgoingTargetLanguage();
        
        ChatTranslatorMod.LOGGER.info("[发送处理] 正在翻译消息: '{}' 到 '{}'", message, targetLanguage);
        
        // 调用翻译服务
        TranslationService.translateAsync(message, "auto", targetLanguage).thenAccept(translatedText -> {
            // A null or empty result counts as a failure, and the original text is sent instead.
            if (translatedText != null && !translatedText.isEmpty()) {
                ChatTranslatorMod.LOGGER.info("[发送处理] 翻译结果: '{}' -> '{}'", message, translatedText);
                
                // 发送翻译后的消息到服务器
                sendMessageToServer(translatedText);
            } else {
                ChatTranslatorMod.LOGGER.warn("[发送处理] 翻译失败，将发送原始消息: '{}'", message);
                sendMessageToServer(message);
            }
            
            // 标记为处理完成
            isProcessing = false;
        }).exceptionally(e -> {
            // 检查是否为API限制错误（翻译失败时以异常到达）
            if (String.valueOf(e.getMessage()).contains("免费用户接口访问频率")) {
                // A failure whose message contains this rate-limit text is requeued at the front
                // and blocks processing for a full 1300 ms. String.valueOf turns a null message
                // into "null", so the contains check cannot throw.
                ChatTranslatorMod.LOGGER.info("[发送处理] 检测到API频率限制，消息将重新排队: '{}'", message);
                
                // 将消息重新放回队首
                messageQueue.addFirst(message);
                
                // 1.3秒后继续处理
                scheduler.schedule(() -> {
                    isProcessing = false;
                }, API_RATE_LIMIT_MS, TimeUnit.MILLISECONDS);
                
                return null;
            }
            // Any other failure still sends the untranslated message, so the player's line is not
            // lost.
            ChatTranslatorMod.LOGGER.error("[发送处理] 翻译发生错误，将发送原始消息", e);
            sendMessageToServer(message);
            isProcessing = false;
            return null;
        });
    }
    
    /**
     * 将消息发送到服务器
     * @param message 消息内容
     */
    private void sendMessageToServer(String message) {
        class_310 client = class_310.method_1551();
        class_746 player = client.field_1724;
        
        // With no player, nothing is sent, and the message is dropped after it has left the queue.
        if (player != null) {
            // 在主线程中执行
            client.execute(() -> {
                try {
                    // 设置标志，表示消息是由程序发送的
                    isSendingMessage = true;
                    
                    // 检查是否是命令
                    if (message.startsWith("/")) {
                        // 移除斜杠后发送命令
                        String command = message.substring(1);
                        // A leading slash is stripped and the rest goes to method_45731; for
                        // example "/spawn" is sent as "spawn". Any other text goes to
                        // method_45729.
                        player.field_3944.method_45731(command);
                        ChatTranslatorMod.LOGGER.info("[发送处理] 已发送命令: '{}'", command);
                    } else {
                        // 直接发送聊天消息
                        player.field_3944.method_45729(message);
                        ChatTranslatorMod.LOGGER.info("[发送处理] 已发送聊天消息: '{}'", message);
                    }
                } catch (Exception e) {
                    ChatTranslatorMod.LOGGER.error("[发送处理] 发送消息时发生错误", e);
                } finally {
                    // 重置标志
                    isSendingMessage = false;
                }
            });
        }
    }
    
    /**
     * 关闭处理器
     */
    public void shutdown() {
        // Stops further ticks and drops queued messages. The scheduler is not recreated, so this
        // instance cannot resume processing afterwards.
        scheduler.shutdown();
        messageQueue.clear();
        isProcessing = false;
    }
}
