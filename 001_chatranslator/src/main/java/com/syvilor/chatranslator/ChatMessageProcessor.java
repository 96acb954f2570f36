/*
 * Decides for each incoming chat line whether to translate it, then posts the result back into the
 * client's chat. processMessage runs a fixed sequence of checks and pulls a sender and body out of
 * "<name> text" formats. It passes eligible bodies to translateMessage, which spaces service calls
 * at least 1.3 seconds apart using a single-thread scheduler. The steps share three things: the
 * last-call timestamp, the set of bodies being translated, and a map from body text to sender that
 * is read once the result arrives. Each translated message is posted through the client's own
 * executor, and cleanup stops the scheduler and empties both collections.
 */
package com.syvilor.chatranslator;

import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.data.MessageData;
import com.syvilor.chatranslator.data.MessageManager;
import com.syvilor.chatranslator.network.TranslationService;
import com.syvilor.chatranslator.util.TextTranslator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_124;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2568;
import net.minecraft.class_310;
import net.minecraft.class_5250;

/**
 * 聊天消息处理器
 * 处理聊天消息的拦截、解析和翻译
 */
public class ChatMessageProcessor {
    // 系统消息模式
    private static final Pattern SYSTEM_MESSAGE_PATTERN = Pattern.compile(
            "^\\[系统\\]|^\\[译\\]|^\\[原文\\]|^\\[原\\]|^.+加入了游戏$|^.+离开了游戏$|^本地游戏已在端口"
    );
    
    // 普通玩家消息模式
    private static final Pattern PLAYER_MESSAGE_PATTERN = Pattern.compile(
            ".*<([^>]+)>\\s+(.+)"
    );
    
    // 带前缀的聊天消息模式（如[群组]<玩家>消息）
    private static final Pattern PREFIXED_CHAT_PATTERN = Pattern.compile(
            "\\[.*?\\]\\s*<([^>]+)>\\s+(.+)"
    );
    
    // 命令模式 - 以/开头
    private static final Pattern COMMAND_PATTERN = Pattern.compile(
            "^/.*"
    );
    
    // 中文字符正则表达式
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\\u4e00-\\u9fa5]");
    
    // 中文缩写列表
    private static final Set<String> CHINESE_ABBREVIATIONS = new HashSet<String>() {{
        // Entries are compared after lowercasing and trimming, so they must be stored in
        // lowercase. A message made of only one of these, optionally followed by the punctuation
        // accepted in isChineseAbbreviation, is not translated.
        add("gg");
        add("nb");
        add("xswl");
        add("nmsl");
        add("sb");
        add("lz");
        add("fvv");
        add("fw");
        add("233");
        add("666");
    }};
    
    // 定时器线程池
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    
    // API请求限流控制
    private static final long API_RATE_LIMIT_MS = 1300; // 1.3秒
    /**
     * Zero means no call has been made yet. translateMessage treats that as needing no wait, so
     * the first translation goes out at once.
     */
    private final AtomicLong lastApiCallTime = new AtomicLong(0);
    
    // 记录正在翻译的消息内容，防止重复翻译
    private final Set<String> pendingTranslations = ConcurrentHashMap.newKeySet();
    
    // 缓存消息内容到发送者的映射
    private final Map<String, String> messageSenders = new ConcurrentHashMap<>();
    
    public ChatMessageProcessor() {
        ChatTranslatorMod.LOGGER.info("聊天消息处理器已初始化");
    }

    /**
     * 处理接收到的消息
     * 
     * @param content 消息内容
     * @param originalMessage 原始消息对象
     */
    public void processMessage(String content, class_2561 originalMessage) {
        try {
            ChatTranslatorMod.LOGGER.info("处理消息: '{}'", content);
            
            // 1. 检查是否启用了翻译功能
            if (!ModConfig.isTranslationEnabled()) {
                ChatTranslatorMod.LOGGER.info("翻译功能已禁用，跳过处理");
                return;
            }
            
            // 2. 检查是否是系统消息
            if (isSystemMessage(content)) {
                ChatTranslatorMod.LOGGER.info("检测到系统消息，跳过处理: '{}'", content);
                return;
            }
            
            // 3. 检查是否是自己发送的译文消息
            if (isOwnTranslatedMessage(content)) {
                ChatTranslatorMod.LOGGER.info("检测到已翻译消息，跳过处理: '{}'", content);
                return;
            }
            
            // 4. 尝试提取玩家消息
            String[] extracted = extractPlayerMessage(content);
            // Null means none of the three extraction strategies found a "<name>" pair. Such lines
            // still enter history, but they are translated only through the style-preserving path,
            // and only when tellraw translation is on.
            if (extracted == null) {
                // 不是标准玩家消息格式，可能是其他类型消息
                ChatTranslatorMod.LOGGER.info("检测到其他消息格式: '{}'", content);
                // 仍然加入历史记录，但不作为玩家消息翻译
                ModConfig.addToChatHistory(content);
                // 开启Tellraw翻译时，保留样式翻译服务器发送的其他消息
                if (ModConfig.isTranslateTellrawEnabled() && !shouldSkipTranslation(content)) {
                    // The skip check here looks at the whole line, not an extracted body, so any
                    // Chinese character anywhere in it blocks translation.
                    translateTellrawMessage(content, originalMessage);
                }
                return;
            }
            
            // History is written before the self and command checks, so the player's own lines and
            // commands are still recorded in "<name> text" form.
            String playerName = extracted[0];
            String messageContent = extracted[1];
            
            // 5. 将消息添加到历史记录
            ModConfig.addToChatHistory(String.format("<%s> %s", playerName, messageContent));
            
            // 6. 跳过当前玩家自己发送的消息
            if (isCurrentPlayer(playerName)) {
                // The name comparison ignores case. When the client has no field_1724 object,
                // isCurrentPlayer returns false and the message continues.
                ChatTranslatorMod.LOGGER.info("[处理器] 跳过当前玩家消息: '{}'", messageContent);
                return;
            }
            
            // 7. 跳过所有命令，不翻译
            if (isCommand(messageContent)) {
                ChatTranslatorMod.LOGGER.info("[处理器] 跳过命令: '{}'", messageContent);
                return;
            }
            
            // 8. 跳过中文内容和中文缩写
            if (shouldSkipTranslation(messageContent)) {
                ChatTranslatorMod.LOGGER.info("[处理器] 跳过中文内容: '{}'", messageContent);
                return;
            }
            
            // 将消息和发送者存入缓存
            messageSenders.put(messageContent, playerName);
            
            // 9. 开始翻译消息
            ChatTranslatorMod.LOGGER.info("[处理器] 正在翻译: '{}'", messageContent);
            
            // 避免重复翻译相同消息
            if (!pendingTranslations.contains(messageContent)) {
                // The sender map is filled before this dedup check, so a repeated body updates the
                // stored sender even when no new translation starts. The body stays in
                // pendingTranslations until its result or failure arrives, including across
                // rate-limit retries.
                pendingTranslations.add(messageContent);
                translateMessage(messageContent);
            } else {
                ChatTranslatorMod.LOGGER.info("[处理器] 已在翻译队列中: '{}'", messageContent);
            }
        } catch (Exception e) {
            // Any runtime error in the checks is logged here and drops the message instead of
            // reaching the caller. This includes a null content reaching the matcher in
            // isSystemMessage.
            ChatTranslatorMod.LOGGER.error("处理消息时发生错误", e);
        }
    }
    
    /**
     * 从消息中提取玩家名和消息内容
     */
    private String[] extractPlayerMessage(String content) {
        if (content == null || content.isEmpty()) {
            return null;
        }
        
        // 首先尝试匹配带前缀的聊天消息
        Matcher prefixedMatcher = PREFIXED_CHAT_PATTERN.matcher(content);
        // find() lets the bracketed tag appear anywhere, not only at the start. For example,
        // "[Team] <Alex>  hello " yields Alex and "hello"; the trim removes trailing spaces that
        // the group kept.
        if (prefixedMatcher.find() && prefixedMatcher.groupCount() >= 2) {
            String playerName = prefixedMatcher.group(1);
            String messageContent = prefixedMatcher.group(2).trim();
            ChatTranslatorMod.LOGGER.info("[处理器] 从带前缀消息提取: '{}' 说: '{}'", playerName, messageContent);
            return new String[]{playerName, messageContent};
        }
        
        // 然后尝试标准格式
        Matcher standardMatcher = PLAYER_MESSAGE_PATTERN.matcher(content);
        // The leading greedy .* makes this pick the last "<name>" that is followed by whitespace,
        // so "<A> x <B> hi" yields B and "hi".
        if (standardMatcher.find() && standardMatcher.groupCount() >= 2) {
            String playerName = standardMatcher.group(1);
            String messageContent = standardMatcher.group(2).trim();
            ChatTranslatorMod.LOGGER.info("[处理器] 从标准格式提取: '{}' 说: '{}'", playerName, messageContent);
            return new String[]{playerName, messageContent};
        }
        
        // 直接查找尖括号模式
        if (content.contains("<") && content.contains(">")) {
            // Fallback for lines with no space after the closing bracket. It takes the last '<'
            // and the first '>' after it, so "a<b>c<Steve>hi" gives Steve and "hi". If no '>'
            // follows the last '<', endIndex is -1 and the method returns null. A bare "<Steve>"
            // gives an empty body, which shouldSkipTranslation later rejects.
            int startIndex = content.lastIndexOf('<');
            int endIndex = content.indexOf('>', startIndex);
            
            if (startIndex != -1 && endIndex != -1 && endIndex > startIndex) {
                String playerName = content.substring(startIndex + 1, endIndex);
                String messageContent = content.substring(endIndex + 1).trim();
                
                ChatTranslatorMod.LOGGER.info("[处理器] 直接提取消息: '{}' 说: '{}'", playerName, messageContent);
                return new String[]{playerName, messageContent};
            }
        }
        
        return null;
    }

    /**
     * 检查是否为命令消息（以/开头）
     */
    private boolean isCommand(String text) {
        // Checked on the extracted body, so only text starting with "/" counts. Leading spaces
        // were already removed by the trim during extraction.
        return text != null && text.startsWith("/");
    }
    
    /**
     * 检查是否为当前玩家
     */
    private boolean isCurrentPlayer(String playerName) {
        // Reads the local player's name on each call rather than caching it, so a change of that
        // object is picked up.
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && playerName != null) {
            String currentPlayerName = client.field_1724.method_5477().getString();
            return playerName.equalsIgnoreCase(currentPlayerName);
        }
        return false;
    }

    /**
     * 判断是否为系统消息
     */
    private boolean isSystemMessage(String content) {
        // 使用正则表达式匹配系统消息
        boolean isSystem = SYSTEM_MESSAGE_PATTERN.matcher(content).find();
        // Most alternatives are anchored with ^, so the bracketed tags count only at the start of
        // the line. The two alternatives ending in $ must reach the end of it.
        if (isSystem) {
            ChatTranslatorMod.LOGGER.info("匹配到系统消息: '{}'", content);
        }
        return isSystem;
    }

    /**
     * 检查是否是模组自己生成的译文消息
     */
    private boolean isOwnTranslatedMessage(String content) {
        // 检测是否包含译文或原文标记
        boolean isTranslated = content.contains("[译]") || content.contains("[原]") || 
                               content.contains("[译文]") || content.contains("[原文]");
        // Unlike the system check, these tags match anywhere in the line, so a player message
        // quoting one of them is also skipped.
        if (isTranslated) {
            ChatTranslatorMod.LOGGER.info("匹配到已翻译消息: '{}'", content);
        }
        return isTranslated;
    }
    
    /**
     * 检查文本是否包含中文字符
     */
    private boolean containsChineseCharacters(String text) {
        // One ideograph in the range U+4E00 to U+9FA5 is enough. Full-width punctuation on its own
        // falls outside that range and does not count.
        return text != null && !text.isEmpty() && CHINESE_PATTERN.matcher(text).find();
    }
    
    /**
     * 检查文本是否为常见中文缩写
     */
    private boolean isChineseAbbreviation(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        
        // 转换为小写进行比较
        String normalized = text.toLowerCase().trim();
        
        // 直接匹配缩写
        if (CHINESE_ABBREVIATIONS.contains(normalized)) {
            // Example: "GG " normalizes to "gg" and matches here directly.
            return true;
        }
        
        // 检查消息是否仅由缩写及前后的空格、常见标点符号组成
        for (String abbr : CHINESE_ABBREVIATIONS) {
            // 使用正则表达式进行匹配，允许缩写前后有空格和常见标点符号
            if (normalized.matches("\\s*" + Pattern.quote(abbr) + 
                    "\\s*[!?,.。！？，]*\\s*")) {
                // The loop accepts an abbreviation followed by spaces and trailing punctuation
                // from the listed set, such as "666!!" or "gg。". A leading punctuation mark or any
                // extra word, as in "gg wp", fails every pattern.
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 判断是否应该跳过翻译的消息
     */
    private boolean shouldSkipTranslation(String content) {
        // Null or empty text counts as skippable, which covers a "<name>" line with no body.
        if (content == null || content.isEmpty()) {
            return true;
        }
        
        // 跳过包含中文字符的消息
        if (containsChineseCharacters(content)) {
            ChatTranslatorMod.LOGGER.info("[翻译队列] 跳过包含中文的消息: '{}'", content);
            return true;
        }
        
        // 跳过常见中文缩写
        if (isChineseAbbreviation(content)) {
            ChatTranslatorMod.LOGGER.info("[翻译队列] 跳过包含中文或中文缩写的内容: '{}'", content);
            return true;
        }
        
        return false;
    }

    /**
     * 翻译消息
     */
    private synchronized void translateMessage(String content) {
        // Blank text is dropped here, and its pending mark is released so later identical text is
        // not blocked.
        if (content == null || content.trim().isEmpty()) {
            pendingTranslations.remove(content);
            return;
        }
        
        // 实现API限流控制
        long currentTime = System.currentTimeMillis();
        // The method is synchronized, so the timestamp read, the comparison and the update below
        // act as one step for all callers. This includes the scheduler thread running retries.
        long lastCall = lastApiCallTime.get();
        long timeSinceLastCall = currentTime - lastCall;
        
        // 如果距离上次调用时间不足限流间隔，则延迟执行
        if (lastCall > 0 && timeSinceLastCall < API_RATE_LIMIT_MS) {
            // Example: last call at 10,000 ms and now 10,500 ms gives a gap of 500 and a delay of
            // 800. The retry re-enters this method and checks the gap again, so if another message
            // takes the slot first, this one is pushed back again.
            long delay = API_RATE_LIMIT_MS - timeSinceLastCall;
            
            scheduler.schedule(() -> {
                translateMessage(content);
            }, delay, TimeUnit.MILLISECONDS);
            return;
        }
        
        // 更新最后调用时间
        lastApiCallTime.set(currentTime);
        
        // The timestamp is set when the request starts, so spacing is measured between request
        // starts, not completions.
        ChatTranslatorMod.LOGGER.info("[处理器] 正在翻译: '{}'", content);
        // exceptionally is attached to the stage returned by thenAccept. It therefore handles both
        // a failed translation and an exception thrown inside the handler below.
        TranslationService.translateAsync(content).thenAccept(translatedText -> {
            // 清理待翻译标记
            pendingTranslations.remove(content);
            
            // Null, blank or unchanged results post nothing and only drop the cached sender.
            if (translatedText != null && !translatedText.trim().isEmpty() && !translatedText.equals(content)) {
                ChatTranslatorMod.LOGGER.info("[处理器] 翻译结果: '{}' -> '{}'", content, translatedText);
                
                // The sender is looked up by body text, so when identical text came from several
                // players, the sender stored last by processMessage is used. "未知玩家" is the
                // fallback when no entry remains.
                String sender = messageSenders.getOrDefault(content, "未知玩家");
                // 使用后移除
                messageSenders.remove(content);
                
                // 创建翻译后的消息
                class_5250 translatedMessage = createTranslatedMessage(content, translatedText, sender);
                
                // 检查是否需要延迟发送
                int delay = ModConfig.getTranslationDelay();
                // A positive configured delay waits on the scheduler thread and then hands the
                // send to the client executor. Zero or a negative value hands it over at once.
                if (delay > 0) {
                    // 延迟指定毫秒后再发送翻译消息
                    scheduler.schedule(() -> {
                        class_310.method_1551().execute(() -> {
                            sendTranslationToChat(translatedMessage);
                        });
                    }, delay, TimeUnit.MILLISECONDS);
                } else {
                    // 立即在主线程上发送
                    class_310.method_1551().execute(() -> {
                        sendTranslationToChat(translatedMessage);
                    });
                }
            } else {
                ChatTranslatorMod.LOGGER.info("[处理器] 跳过翻译: '{}'", content);
                messageSenders.remove(content);
            }
        }).exceptionally(e -> {
            // 清理待翻译标记
            pendingTranslations.remove(content);
            
            // 检查是否是API频率限制的错误（翻译失败时以异常到达）
            if (String.valueOf(e.getMessage()).contains("免费用户接口访问频率")) {
                // String.valueOf guards against a null message. Only this rate-limit text causes a
                // retry. The content is marked pending again, so duplicates arriving during the
                // 1.3-second wait are still skipped.
                ChatTranslatorMod.LOGGER.info("[处理器] 检测到API频率限制，将消息重新排队: '{}'", content);
                
                // 将消息重新排队，延迟后再试
                pendingTranslations.add(content);
                scheduler.schedule(() -> {
                    translateMessage(content);
                }, API_RATE_LIMIT_MS, TimeUnit.MILLISECONDS);
                
                return null;
            }
            
            // Other failures give up on the message and drop its sender entry. Because its pending
            // mark was removed above, the same text can be translated if it arrives again.
            messageSenders.remove(content);
            ChatTranslatorMod.LOGGER.error("翻译过程中发生错误", e);
            return null;
        });
    }

    /**
     * 翻译服务器发送的格式化消息（Tellraw），保留原有样式
     */
    private void translateTellrawMessage(String content, class_2561 originalMessage) {
        // Translates the styled original object rather than the plain string. The result is
        // compared as plain text with content, so an empty or unchanged result posts nothing.
        TextTranslator.translateText(originalMessage).thenAccept(translated -> {
            String translatedText = translated == null ? "" : translated.getString();
            if (translatedText.trim().isEmpty() || translatedText.equals(content)) {
                ChatTranslatorMod.LOGGER.info("[Tellraw翻译] 跳过翻译: '{}'", content);
                return;
            }
            // The "[译] " label gets its own formatting, and the translated object is appended
            // after it, keeping its styles. Nothing here stores the message in MessageManager, so
            // it has no toggle.
            class_5250 translatedMessage = class_2561.method_43470("[译] ").method_27692(class_124.field_1065)
                    .method_10852(translated);
            // Posting goes through the client executor because this callback can complete on
            // another thread.
            class_310.method_1551().execute(() -> sendTranslationToChat(translatedMessage));
        }).exceptionally(e -> {
            ChatTranslatorMod.LOGGER.error("[Tellraw翻译] 翻译过程中发生错误", e);
            return null;
        });
    }

    /**
     * 创建翻译后的消息
     */
    private class_5250 createTranslatedMessage(String original, String translated, String sender) {
        // 创建消息对象并保存到管理器
        MessageData messageData = MessageManager.addMessage(original, translated, sender);
        // The id from MessageManager is embedded in the click command below, which lets a later
        // toggle find this entry. The MessageData must therefore be stored before the text is
        // built.
        String messageId = messageData.getId();
        
        class_5250 messageText;
        // The display mode is fixed at build time. With originals shown, the two lines are joined
        // by a newline inside one message and carry no click action.
        if (ModConfig.shouldShowOriginalMessage()) {
            // 在聊天栏中同时显示原文和译文
            messageText = class_2561.method_43470("<" + sender + "> ").method_27692(class_124.field_1075)
                    .method_10852(class_2561.method_43470("[原文] ").method_27692(class_124.field_1080))
                    .method_10852(class_2561.method_43470(original).method_27692(class_124.field_1068))
                    .method_10852(class_2561.method_43470("\n<" + sender + "> ").method_27692(class_124.field_1075))
                    .method_10852(class_2561.method_43470("[译文] ").method_27692(class_124.field_1065))
                    .method_10852(class_2561.method_43470(translated).method_27692(class_124.field_1068));
        } else {
            // 创建单条可切换的消息
            class_5250 prefix = class_2561.method_43470("<" + sender + "> ").method_27692(class_124.field_1075);
            
            // 根据当前显示状态设置标签和颜色
            String currentTag = messageData.isShowTranslated() ? "[译] " : "[原] ";
            // Tag, color, text and hover hint all follow isShowTranslated as it stands now; the
            // built message is not updated afterwards.
            class_5250 tagText = class_2561.method_43470(currentTag)
                    .method_27692(messageData.isShowTranslated() ? class_124.field_1065 : class_124.field_1080);
            
            // 创建可点击文本
            String currentText = messageData.getCurrentText();
            String hoverText = messageData.isShowTranslated() ? "点击查看原文" : "点击查看译文";
            
            // Only this segment carries the click event holding "/chattranslator:toggle " plus the
            // id, and the hover hint; the name and tag do not.
            class_5250 clickableText = class_2561.method_43470(currentText)
                    .method_27692(class_124.field_1068)
                    .method_27694(style -> style
                            .method_10958(new class_2558(
                                    class_2558.class_2559.field_11750, 
                                    "/chattranslator:toggle " + messageId))
                            .method_10949(new class_2568(
                                    class_2568.class_5247.field_24342, 
                                    class_2561.method_43470(hoverText))));
            
            // 组合成最终消息
            messageText = prefix.method_10852(tagText).method_10852(clickableText);
        }
        
        return messageText;
    }

    /**
     * 将翻译后的消息发送到聊天框
     */
    private void sendTranslationToChat(class_2561 translatedMessage) {
        class_310 client = class_310.method_1551();
        // Without a field_1724 object the translation is logged and discarded, not queued.
        if (client.field_1724 != null) {
            ChatTranslatorMod.LOGGER.info("[处理器] 发送翻译消息到聊天框: '{}'", translatedMessage.getString());
            client.field_1705.method_1743().method_1812(translatedMessage);
        } else {
            ChatTranslatorMod.LOGGER.warn("[处理器] 无法发送翻译消息：玩家对象为空");
        }
    }

    /**
     * 清理资源
     */
    public void cleanup() {
        // After shutdown the scheduler accepts no new tasks, so a later rate-limit retry or
        // delayed send cannot be scheduled. Clearing the collections resets dedup and sender
        // lookup.
        scheduler.shutdown();
        pendingTranslations.clear();
        messageSenders.clear();
    }
}
