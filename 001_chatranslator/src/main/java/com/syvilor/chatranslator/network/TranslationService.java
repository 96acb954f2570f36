/*
 * Runs every translation on one background thread, spacing requests at least two seconds apart and
 * choosing the backend from config on each call. It counts calls and the calls saved by batched
 * text. The async entry point wraps the private translate dispatcher. Calls share the last-request
 * timestamp, the in-flight key set and two counters, which getApiStats reports and resetApiStats
 * clears. A failure surfaces as an exceptionally completed future, never as a string result.
 */
package com.syvilor.chatranslator.network;

import com.google.gson.Gson;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.api.BaiduTranslator;
import com.syvilor.chatranslator.network.api.DeepLTranslator;
import com.syvilor.chatranslator.network.api.DefaultTranslator;
import com.syvilor.chatranslator.network.api.OllamaTranslator;
import com.syvilor.chatranslator.network.api.TranslationAPI;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 翻译服务，用于调用翻译API
 */
public class TranslationService {
    private static final Gson GSON = new Gson();
    /**
     * A single worker thread runs tasks one at a time in submission order. As a result,
     * lastRequestTime is only touched from that thread, and the sleep below also delays every task
     * queued behind it.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    // 添加时间戳用于API限制（2秒一次）
    private static long lastRequestTime = 0;
    /**
     * Milliseconds, measured from the end of the previous successful request.
     */
    private static final long MIN_REQUEST_INTERVAL = 2000; // 2秒
    
    // 添加API调用统计变量
    private static final AtomicInteger totalApiCalls = new AtomicInteger(0);
    private static final AtomicInteger savedApiCalls = new AtomicInteger(0);
    
    // 创建API实例
    private static final TranslationAPI DEFAULT_API = new DefaultTranslator();
    private static final TranslationAPI BAIDU_API = new BaiduTranslator();
    private static final TranslationAPI DEEPL_API = new DeepLTranslator();
    private static final TranslationAPI OLLAMA_API = new OllamaTranslator();
    
    // 维护正在翻译的消息集合，防止重复翻译
    private static final Set<String> activeTranslations = ConcurrentHashMap.newKeySet();
    
    /**
     * 异步翻译文本
     * @param text 要翻译的文本
     * @return 翻译后的文本
     */
    public static CompletableFuture<String> translateAsync(String text) {
        // Uses the configured source and target languages, read at the moment of this call.
        return translateAsync(text, ModConfig.getSourceLanguage(), ModConfig.getTargetLanguage());
    }
    
    /**
     * 异步翻译文本
     * @param text 要翻译的文本
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @return 翻译后的文本
     */
    public static CompletableFuture<String> translateAsync(String text, String sourceLanguage, String targetLanguage) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                if (text == null || text.trim().isEmpty()) {
                    return text;
                }
                
                // 创建唯一的翻译请求标识符防止重复翻译
                String translationKey = text + "|" + targetLanguage;
                
                // 检查是否有相同的翻译正在进行
                if (activeTranslations.contains(translationKey)) {
                    ChatTranslatorMod.LOGGER.info("[API] 已有相同内容正在翻译中，跳过: {}", text);
                    // This placeholder completes the future normally, so the caller receives it as
                    // if it were the translation.
                    return "【正在翻译中】"; // 返回临时占位符
                }
                
                // 标记为正在翻译
                activeTranslations.add(translationKey);
                
                // 检查API限制（2秒一次）
                long currentTime = System.currentTimeMillis();
                // lastRequestTime starts at 0, so the first call never waits. Example: the
                // previous request finished at 10000 ms and this task starts at 10500; the
                // difference of 500 is below 2000, so the task sleeps 1500 ms.
                long timeSinceLastRequest = currentTime - lastRequestTime;
                if (timeSinceLastRequest < MIN_REQUEST_INTERVAL) {
                    long sleepTime = MIN_REQUEST_INTERVAL - timeSinceLastRequest;
                    ChatTranslatorMod.LOGGER.info("[API限制] 等待 {} 毫秒以符合API频率限制", sleepTime);
                    // An interrupt here throws into the catch below, which clears the key and
                    // fails the future.
                    Thread.sleep(sleepTime);
                }
                
                // 增加总API调用计数
                int callCount = totalApiCalls.incrementAndGet();
                
                String result = translate(text, sourceLanguage, targetLanguage);
                
                // 更新最后请求时间
                lastRequestTime = System.currentTimeMillis();
                
                // 如果是Ollama，添加到聊天记录中
                if (ModConfig.getTranslationAPI().equals("ollama")) {
                    // Only the source text is stored, and only after a successful translation.
                    // OllamaTranslator reads these entries back as context on later requests.
                    ModConfig.addToChatHistory(text);
                }
                
                // 检查是否是批量翻译，如果是，计算节省的API调用次数
                if (text.contains("[#SPLIT#]")) {
                    // 对于批量消息，计算实际节省的调用次数
                    int messageCount = text.split("\\[#SPLIT#\\]").length;
                    if (messageCount > 1) {
                        int saved = messageCount - 1; // 一次批量调用替代了多次单独调用
                        savedApiCalls.addAndGet(saved);
                        
                        ChatTranslatorMod.LOGGER.info("[批量翻译] 一次请求翻译了 {} 条消息，节省 {} 次API调用", messageCount, saved);
                        ChatTranslatorMod.LOGGER.info("[批量翻译] 总计: API调用 {} 次，节省 {} 次", callCount, savedApiCalls.get());
                    }
                }
                
                ChatTranslatorMod.LOGGER.info("[API] 翻译结果: [{}] -> [{}]", text, result);
                
                // 移除正在翻译的标记
                activeTranslations.remove(translationKey);
                
                return result;
            } catch (Exception e) {
                // 发生错误时也要移除正在翻译的标记
                if (text != null) {
                    String translationKey = text + "|" + targetLanguage;
                    activeTranslations.remove(translationKey);
                }
                
                ChatTranslatorMod.LOGGER.error("[API] 翻译过程中发生错误", e);
                // 以异常结束，调用方按翻译失败处理，错误信息不会被当作译文
                throw new CompletionException(e);
            }
        }, EXECUTOR);
    }
    
    /**
     * 获取API调用统计信息
     * @return 格式为"API调用统计: 总调用次数 X, 节省请求次数 Y"的字符串
     */
    public static String getApiStats() {
        return String.format("API调用统计: 总调用次数 %d, 节省请求次数 %d", totalApiCalls.get(), savedApiCalls.get());
    }
    
    /**
     * 重置API调用统计
     */
    public static void resetApiStats() {
        totalApiCalls.set(0);
        savedApiCalls.set(0);
        ChatTranslatorMod.LOGGER.info("[API] API调用统计已重置");
    }
    
    /**
     * 翻译文本
     * @param text 要翻译的文本
     * @return 翻译后的文本
     */
    private static String translate(String text) throws Exception {
        return translate(text, ModConfig.getSourceLanguage(), ModConfig.getTargetLanguage());
    }
    
    /**
     * 翻译文本
     * @param text 要翻译的文本
     * @param sourceLanguage 源语言
     * @param targetLanguage 目标语言
     * @return 翻译后的文本
     */
    private static String translate(String text, String sourceLanguage, String targetLanguage) throws Exception {
        if (text == null || text.trim().isEmpty()) {
            return text;
        }
        
        // 获取当前API类型
        String apiType = ModConfig.getTranslationAPI();
        
        // 根据API类型选择相应的翻译器
        TranslationAPI api;
        // The setting is read on every call, so a config change applies to the next request. Any
        // value other than baidu, deepl or ollama falls through to the default translator.
        switch (apiType) {
            case "baidu":
                api = BAIDU_API;
                break;
            case "deepl":
                api = DEEPL_API;
                break;
            case "ollama":
                api = OLLAMA_API;
                break;
            case "default":
            default:
                api = DEFAULT_API;
                break;
        }
        
        return api.translate(text, sourceLanguage, targetLanguage);
    }
}
