/*
 * Keeps the mod's settings in one static Settings object that Gson reads from and writes to
 * config/chatranslator.json, a path resolved against the working directory. It also keeps a
 * bounded chat log in memory that is never written out. Every setter changes a field and then
 * rewrites the whole file through save; a failed write is only logged, so the new value still
 * holds in memory. load replaces the settings object outright and falls back to defaults when the
 * file is missing, empty or unreadable. translateSigns and hoverTextCheckInterval have only
 * getters here, so they change only by editing the file.
 */
package com.syvilor.chatranslator.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.syvilor.chatranslator.ChatTranslatorMod;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * 模组配置
 * 以JSON保存在游戏目录的 config/chatranslator.json，每次修改后保存
 */
public class ModConfig {
    /**
     * Pretty printing writes one field per line, so the saved file stays readable and editable by
     * hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path CONFIG_FILE = Paths.get("config", "chatranslator.json");

    // 内存中保留的聊天记录条数（不少于Ollama上下文滑条的最大值10）
    private static final int MAX_CHAT_HISTORY = 50;
    /**
     * Oldest entry at the head, newest at the tail; every access locks on the deque itself, not on
     * the class lock used by load and save.
     */
    private static final Deque<String> chatHistory = new ArrayDeque<>();

    /**
     * Swapped for a fresh instance by load and resetToDefault; setters change fields of whichever
     * instance is current at the time.
     */
    private static Settings settings = new Settings();

    /**
     * 保存到文件的设置项及其默认值
     */
    private static class Settings {
        boolean translationEnabled = true;
        boolean showOriginalMessage = false;
        int translationDelay = 0;
        boolean translateOutgoingMessages = false;
        boolean translateTellraw = true;
        boolean translateSigns = true;
        int hoverTextCheckInterval = 1; // 分钟
        String batchSeparator = "[#SPLIT#]";
        String sourceLanguage = "auto";
        String targetLanguage = "zh-CN";
        String outgoingTargetLanguage = "en-US";
        String translationAPI = "default";
        String baiduAppId = "";
        String baiduSecretKey = "";
        String deeplApiKey = "";
        String ollamaApiUrl = "http://localhost:11434";
        String ollamaModel = "llama3";
        int ollamaContextLines = 3;
    }

    /**
     * 从文件加载配置，文件不存在或损坏时使用默认值
     */
    public static synchronized void load() {
        // Reset first so that a missing file or a failed parse leaves defaults rather than values
        // from an earlier load.
        settings = new Settings();
        if (!Files.exists(CONFIG_FILE)) {
            ChatTranslatorMod.LOGGER.info("[配置] 配置文件不存在，使用默认配置");
            return;
        }
        try (Reader reader = Files.newBufferedReader(CONFIG_FILE, StandardCharsets.UTF_8)) {
            // Gson returns null for an empty file, in which case the defaults assigned above stay.
            Settings loaded = GSON.fromJson(reader, Settings.class);
            if (loaded != null) {
                settings = loaded;
            }
            ChatTranslatorMod.LOGGER.info("[配置] 已加载配置文件: {}", CONFIG_FILE.toAbsolutePath());
        } catch (Exception e) {
            ChatTranslatorMod.LOGGER.error("[配置] 配置文件损坏，使用默认配置", e);
        }
    }

    /**
     * 保存配置到文件
     */
    private static synchronized void save() {
        try {
            // The config directory may not exist yet; createDirectories does nothing when it
            // already does.
            Files.createDirectories(CONFIG_FILE.getParent());
            // The writer truncates the existing file, so each save replaces its whole content with
            // the current settings.
            try (Writer writer = Files.newBufferedWriter(CONFIG_FILE, StandardCharsets.UTF_8)) {
                GSON.toJson(settings, writer);
            }
        } catch (Exception e) {
            // Only logged: the caller is not told, and the value set before save stays in effect
            // in memory.
            ChatTranslatorMod.LOGGER.error("[配置] 保存配置失败", e);
        }
    }

    /**
     * 重置所有配置为默认值
     */
    public static synchronized void resetToDefault() {
        // Unlike load, this writes the defaults to disk right away, overwriting any saved file.
        settings = new Settings();
        save();
        ChatTranslatorMod.LOGGER.info("[配置] 已重置为默认配置");
    }

    public static boolean isTranslationEnabled() {
        return settings.translationEnabled;
    }

    public static void setTranslationEnabled(boolean enabled) {
        settings.translationEnabled = enabled;
        save();
    }

    public static boolean shouldShowOriginalMessage() {
        return settings.showOriginalMessage;
    }

    public static void setShowOriginalMessage(boolean show) {
        settings.showOriginalMessage = show;
        save();
    }

    public static int getTranslationDelay() {
        return settings.translationDelay;
    }

    public static void setTranslationDelay(int delay) {
        settings.translationDelay = delay;
        save();
    }

    public static boolean isTranslateOutgoingMessagesEnabled() {
        return settings.translateOutgoingMessages;
    }

    public static void setTranslateOutgoingMessages(boolean enabled) {
        settings.translateOutgoingMessages = enabled;
        save();
    }

    public static boolean isTranslateTellrawEnabled() {
        return settings.translateTellraw;
    }

    public static void setTranslateTellraw(boolean enabled) {
        settings.translateTellraw = enabled;
        save();
    }

    public static boolean isTranslateSignsEnabled() {
        return settings.translateSigns;
    }

    public static int getHoverTextCheckInterval() {
        return settings.hoverTextCheckInterval;
    }

    public static String getBatchSeparator() {
        return settings.batchSeparator;
    }

    public static void setBatchSeparator(String separator) {
        settings.batchSeparator = separator;
        save();
    }

    public static String getSourceLanguage() {
        return settings.sourceLanguage;
    }

    public static void setSourceLanguage(String language) {
        settings.sourceLanguage = language;
        save();
    }

    public static String getTargetLanguage() {
        return settings.targetLanguage;
    }

    public static void setTargetLanguage(String language) {
        settings.targetLanguage = language;
        save();
    }

    public static String getOutgoingTargetLanguage() {
        return settings.outgoingTargetLanguage;
    }

    public static void setOutgoingTargetLanguage(String language) {
        settings.outgoingTargetLanguage = language;
        save();
    }

    public static String getTranslationAPI() {
        return settings.translationAPI;
    }

    public static void setTranslationAPI(String api) {
        settings.translationAPI = api;
        save();
    }

    public static String getBaiduAppId() {
        return settings.baiduAppId;
    }

    public static void setBaiduAppId(String appId) {
        settings.baiduAppId = appId;
        save();
    }

    public static String getBaiduSecretKey() {
        return settings.baiduSecretKey;
    }

    public static void setBaiduSecretKey(String secretKey) {
        settings.baiduSecretKey = secretKey;
        save();
    }

    public static String getDeeplApiKey() {
        return settings.deeplApiKey;
    }

    public static void setDeeplApiKey(String apiKey) {
        settings.deeplApiKey = apiKey;
        save();
    }

    public static String getOllamaApiUrl() {
        return settings.ollamaApiUrl;
    }

    public static void setOllamaApiUrl(String url) {
        settings.ollamaApiUrl = url;
        save();
    }

    public static String getOllamaModel() {
        return settings.ollamaModel;
    }

    public static void setOllamaModel(String model) {
        settings.ollamaModel = model;
        save();
    }

    public static int getOllamaContextLines() {
        return settings.ollamaContextLines;
    }

    public static void setOllamaContextLines(int lines) {
        settings.ollamaContextLines = lines;
        save();
    }

    /**
     * 添加一条聊天记录（只保存在内存中）
     */
    public static void addToChatHistory(String line) {
        synchronized (chatHistory) {
            chatHistory.addLast(line);
            // Trims from the oldest end: with 50 entries, adding a 51st drops the first one and
            // the size stays 50.
            while (chatHistory.size() > MAX_CHAT_HISTORY) {
                chatHistory.removeFirst();
            }
        }
    }

    /**
     * 获取最近的 n 条聊天记录，按时间从旧到新
     */
    public static String[] getRecentChatHistory(int n) {
        synchronized (chatHistory) {
            // Skips all but the last n: with 50 entries and n = 3 it skips 47 and returns the
            // three newest, oldest first. An n larger than the size returns everything, and n of
            // zero or below returns an empty array.
            return chatHistory.stream().skip(Math.max(0, chatHistory.size() - n)).toArray(String[]::new);
        }
    }
}
