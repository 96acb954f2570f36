/*
 * Sends one non-streaming chat request to a configured Ollama server and returns the reply text as
 * the translation. The message list is built in this order: a system instruction naming the target
 * language, then the configured number of recent chat lines as user turns, then the text to
 * translate. The URL and model are read from ModConfig on every call. Any failure is logged and
 * rethrown to the caller.
 */
package com.syvilor.chatranslator.network.api;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Ollama API翻译器
 */
public class OllamaTranslator implements TranslationAPI {
    private static final Gson GSON = new Gson();
    
    @Override
    public String translate(String text, String sourceLanguage, String targetLanguage) throws Exception {
        // Unlike TranslationService, this check does not return whitespace-only text early.
        if (text == null || text.isEmpty()) {
            return text;
        }
        
        String ollamaAPIUrl = ModConfig.getOllamaApiUrl();
        String ollamaModel = ModConfig.getOllamaModel();
        int contextLines = ModConfig.getOllamaContextLines();
        
        // Checked before any network work. The thrown exception reaches TranslationService, which
        // fails the future.
        if (ollamaAPIUrl == null || ollamaAPIUrl.trim().isEmpty()) {
            ChatTranslatorMod.LOGGER.error("[Ollama] API URL未配置");
            throw new Exception("Ollama API URL未配置");
        }
        
        if (ollamaModel == null || ollamaModel.trim().isEmpty()) {
            ChatTranslatorMod.LOGGER.error("[Ollama] 模型名称未配置");
            throw new Exception("Ollama模型未配置");
        }
        
        // 构建完整的Ollama API URL
        String apiUrl = ollamaAPIUrl;
        // Normalises the base URL. ".../ollama" becomes ".../ollama/api/chat", ".../ollama/" only
        // gets "api/chat" appended, and a URL already ending in "/api/chat" is used as is.
        if (!apiUrl.endsWith("/api/chat")) {
            if (!apiUrl.endsWith("/")) {
                apiUrl += "/";
            }
            apiUrl += "api/chat";
        }
        
        ChatTranslatorMod.LOGGER.info("[Ollama] 使用API: {}, 模型: {}", apiUrl, ollamaModel);
        
        // A new client is created for each call and closed by try-with-resources when the method
        // returns or throws.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(apiUrl);
            request.setHeader("Content-Type", "application/json");
            
            // 构建请求体
            JsonObject requestBody = new JsonObject();
            requestBody.addProperty("model", ollamaModel);
            // With streaming off, the server answers with a single JSON object, which the parsing
            // below relies on.
            requestBody.addProperty("stream", false);
            
            // 构建消息数组
            JsonArray messages = new JsonArray();
            
            // 系统提示
            JsonObject systemMessage = new JsonObject();
            systemMessage.addProperty("role", "system");
            // sourceLanguage is never used; only the target language appears in the prompts.
            systemMessage.addProperty("content", "你是一个聊天翻译助手。你的任务是将玩家聊天内容翻译成" + targetLanguage + 
                    "语言。请直接返回翻译后的文本，不要添加任何解释或额外信息。");
            messages.add(systemMessage);
            
            // 添加历史聊天记录上下文
            if (contextLines > 0) {
                // History lines are sent as user turns with no assistant replies between them.
                // Null or empty entries are skipped.
                String[] chatHistory = ModConfig.getRecentChatHistory(contextLines);
                for (String historyLine : chatHistory) {
                    if (historyLine != null && !historyLine.isEmpty()) {
                        JsonObject historyMessage = new JsonObject();
                        historyMessage.addProperty("role", "user");
                        historyMessage.addProperty("content", historyLine);
                        messages.add(historyMessage);
                    }
                }
            }
            
            // 添加当前需要翻译的文本
            JsonObject userMessage = new JsonObject();
            userMessage.addProperty("role", "user");
            // The instruction asks the model to return text that is already in the target language
            // unchanged.
            userMessage.addProperty("content", "翻译这段文本(如果是" + targetLanguage + "就直接返回原文): " + text);
            messages.add(userMessage);
            
            requestBody.add("messages", messages);
            
            request.setEntity(new StringEntity(GSON.toJson(requestBody), "UTF-8"));
            
            ChatTranslatorMod.LOGGER.info("[Ollama] 发送翻译请求: {}", text);
            HttpResponse response = httpClient.execute(request);
            // The body is read whatever the HTTP status. A body without message.content ends in
            // the exception thrown below.
            String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");
            
            ChatTranslatorMod.LOGGER.info("[Ollama] 收到响应: {}", responseContent);
            
            // 解析JSON响应
            JsonObject jsonResponse = GSON.fromJson(responseContent, JsonObject.class);
            if (jsonResponse.has("message") && jsonResponse.getAsJsonObject("message").has("content")) {
                String translatedText = jsonResponse.getAsJsonObject("message").get("content").getAsString();
                
                // 提取翻译结果
                return translatedText.trim();
            } else {
                ChatTranslatorMod.LOGGER.error("[Ollama] 无法解析翻译响应");
                throw new Exception("无法解析翻译响应");
            }
        } catch (Exception e) {
            // Rethrown after logging, so TranslationService logs the same failure a second time.
            ChatTranslatorMod.LOGGER.error("[Ollama] 翻译请求失败", e);
            throw e;
        }
    }
    
    @Override
    public String getName() {
        return "Ollama";
    }
}
