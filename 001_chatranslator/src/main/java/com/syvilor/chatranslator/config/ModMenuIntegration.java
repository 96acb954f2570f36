/*
 * Supplies the mod's settings screen to ModMenu, built with Cloth Config. The returned factory
 * builds a fresh screen each time it is invoked. Every entry is seeded from a ModConfig getter,
 * and its save consumer is wired back to the matching ModConfig setter, so ModConfig is the shared
 * state read when the screen opens and written when it is saved. Entries fall into three
 * categories: general toggles and batching options, languages for incoming and outgoing messages,
 * and API choice, credentials and Ollama settings. The values given to setDefaultValue drive only
 * each entry's reset in the screen, not what ModConfig starts with.
 */
package com.syvilor.chatranslator.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;
import com.syvilor.chatranslator.ChatTranslatorMod;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.class_2561;

/**
 * ModMenu集成类
 */
public class ModMenuIntegration implements ModMenuApi {
    /**
     * ModMenu calls this to obtain a factory rather than a finished screen, so nothing is built
     * until the factory is applied to a parent screen.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // All ModConfig getters run inside this lambda, so each opening reads the current settings
        // afresh. Values changed since the last opening appear instead of stale ones captured when
        // the factory was created.
        return parent -> {
            // Passing the parent lets the built screen return to whichever screen opened it when
            // it is closed.
            ConfigBuilder builder = ConfigBuilder.create()
                .setParentScreen(parent)
                .setTitle(class_2561.method_43470("聊天翻译配置"));

            // One entry builder serves all three categories; entries show up within their category
            // in the order they are added below.
            ConfigEntryBuilder entryBuilder = builder.entryBuilder();

            // 基础设置分类
            ConfigCategory generalCategory = builder.getOrCreateCategory(class_2561.method_43470("基础设置"));

            // 翻译开关
            generalCategory.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("启用翻译"), 
                    ModConfig.isTranslationEnabled())
                .setDefaultValue(true)
                .setSaveConsumer(ModConfig::setTranslationEnabled)
                .build());

            // 显示原文
            generalCategory.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("同时显示原文"), 
                    ModConfig.shouldShowOriginalMessage())
                .setDefaultValue(false)
                .setSaveConsumer(ModConfig::setShowOriginalMessage)
                .build());
                
            // 翻译延迟设置（整合批量翻译功能）
            generalCategory.addEntry(entryBuilder.startIntSlider(class_2561.method_43470("翻译延迟(毫秒)"), 
                    ModConfig.getTranslationDelay(), 0, 5000)
                .setDefaultValue(0)
                .setTooltip(new class_2561[]{class_2561.method_43470("设置大于0的值可以启用批量翻译，将在指定时间内收集消息并一次性翻译")})
                .setSaveConsumer(value -> {
                    // This is the only save consumer that wraps its setter in a lambda, and it
                    // does so to log each saved delay. The slider keeps the value within 0 to 5000
                    // ms. Per its tooltip, any value above 0 enables batch translation, which
                    // collects messages over that many milliseconds and translates them together.
                    ChatTranslatorMod.LOGGER.info("[配置] 设置翻译延迟: {}ms", value);
                    ModConfig.setTranslationDelay(value);
                })
                .build());

            // 发送消息翻译开关
            generalCategory.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("发送前翻译消息"), 
                    ModConfig.isTranslateOutgoingMessagesEnabled())
                .setDefaultValue(false)
                .setTooltip(new class_2561[]{class_2561.method_43470("开启后，你发送的消息将先被翻译后再发送")})
                .setSaveConsumer(ModConfig::setTranslateOutgoingMessages)
                .build());

            // Tellraw消息翻译开关
            generalCategory.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("翻译Tellraw消息"),
                 ModConfig.isTranslateTellrawEnabled())
                .setDefaultValue(true)
                .setTooltip(new class_2561[]{class_2561.method_43470("开启后，将翻译服务器发送的格式化文本消息(保留原样式)")})
                .setSaveConsumer(ModConfig::setTranslateTellraw)
                .build());
                
            // 批量翻译分隔符设置
            generalCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("批量翻译分隔符"), 
                    ModConfig.getBatchSeparator())
                .setDefaultValue("[#SPLIT#]")
                .setTooltip(new class_2561[]{class_2561.method_43470("用于批量翻译时合并和拆分消息的分隔符，通常不需要修改。")})
                .setSaveConsumer(ModConfig::setBatchSeparator)
                .build());

            // 语言设置分类
            ConfigCategory languageCategory = builder.getOrCreateCategory(class_2561.method_43470("语言设置"));

            // 源语言
            languageCategory.addEntry(entryBuilder.startSelector(class_2561.method_43470("源语言"),
                        new String[]{"auto", "en-US", "zh-CN", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"}, 
                        ModConfig.getSourceLanguage())
                .setDefaultValue("auto")
                .setSaveConsumer(ModConfig::setSourceLanguage)
                .build());

            // 目标语言（接收消息）
            languageCategory.addEntry(entryBuilder.startSelector(class_2561.method_43470("目标语言"), 
                    new String[]{"zh-CN", "en-US", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"}, 
                    ModConfig.getTargetLanguage())
                .setDefaultValue("zh-CN")
                .setSaveConsumer(ModConfig::setTargetLanguage)
                .build());
                
            // 发送消息目标语言
            languageCategory.addEntry(entryBuilder.startSelector(class_2561.method_43470("发送消息目标语言"), 
                    new String[]{"en-US", "zh-CN", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"}, 
                    ModConfig.getOutgoingTargetLanguage())
                .setDefaultValue("en-US")
                .setTooltip(new class_2561[]{class_2561.method_43470("发送消息时翻译成的目标语言")})
                .setSaveConsumer(ModConfig::setOutgoingTargetLanguage)
                .build());

            // API设置分类
            ConfigCategory apiCategory = builder.getOrCreateCategory(class_2561.method_43470("API设置"));

            // API选择
            apiCategory.addEntry(entryBuilder.startSelector(class_2561.method_43470("翻译API"),
                        new String[]{"default", "baidu", "deepl", "ollama"}, 
                        ModConfig.getTranslationAPI())
                .setDefaultValue("default")
                .setTooltip(new class_2561[]{class_2561.method_43470("选择要使用的翻译API")})
                .setSaveConsumer(ModConfig::setTranslationAPI)
                .build());

            // 百度API设置
            // AppID
            apiCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("百度翻译AppID"), ModConfig.getBaiduAppId())
                .setDefaultValue("")
                .setTooltip(new class_2561[]{class_2561.method_43470("设置百度翻译API的AppID")})
                .setSaveConsumer(ModConfig::setBaiduAppId)
                .build());

            // 密钥
            apiCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("百度翻译密钥"), ModConfig.getBaiduSecretKey())
                .setDefaultValue("")
                .setTooltip(new class_2561[]{class_2561.method_43470("设置百度翻译API的密钥")})
                .setSaveConsumer(ModConfig::setBaiduSecretKey)
                .build());
                
            // DeepL API设置
            apiCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("DeepL API密钥"), ModConfig.getDeeplApiKey())
                .setDefaultValue("")
                .setTooltip(new class_2561[]{class_2561.method_43470("设置DeepL翻译API的密钥")})
                .setSaveConsumer(ModConfig::setDeeplApiKey)
                .build());
                
            // Ollama API设置
            apiCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("Ollama API地址"), ModConfig.getOllamaApiUrl())
                .setDefaultValue("http://localhost:11434")
                .setTooltip(new class_2561[]{class_2561.method_43470("设置Ollama API的地址，默认为本地11434端口")})
                .setSaveConsumer(ModConfig::setOllamaApiUrl)
                .build());
                
            // Ollama 模型设置
            apiCategory.addEntry(entryBuilder.startStrField(class_2561.method_43470("Ollama 模型名称"), ModConfig.getOllamaModel())
                .setDefaultValue("llama3")
                .setTooltip(new class_2561[]{class_2561.method_43470("设置要使用的Ollama模型名称")})
                .setSaveConsumer(ModConfig::setOllamaModel)
                .build());
                
            // Ollama 上下文行数 (从0开始)
            apiCategory.addEntry(entryBuilder.startIntSlider(class_2561.method_43470("Ollama 上下文行数"), 
                    ModConfig.getOllamaContextLines(), 0, 10) // 最小值设为0
                .setDefaultValue(3)
                .setTooltip(new class_2561[]{class_2561.method_43470("设置传递给Ollama的聊天记录上下文行数，0表示不使用上下文")})
                .setSaveConsumer(ModConfig::setOllamaContextLines)
                .build());

            // The save consumers registered above are applied only when the user saves this
            // screen, so leaving without saving leaves ModConfig as it was. The Ollama context
            // slider likewise bounds its value to 0 through 10, with 0 meaning no chat history is
            // sent.
            return builder.build();
        };
    }
}
