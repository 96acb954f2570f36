/*
 * Builds the mod's settings screen for Mod Menu using Cloth Config. When Mod Menu asks for a
 * screen, a factory lambda creates a builder tied to the calling screen and fills three categories
 * with toggles, a delay slider, language and API selectors, and text fields. It then returns the
 * built screen. Each entry starts from the current value of a ModConfig getter and passes the
 * edited value to the matching ModConfig setter when the user saves.
 */
package com.syvilor.chatranslator.config;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import me.shedaniel.clothconfig2.api.ConfigBuilder;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.api.ConfigEntryBuilder;

import net.minecraft.class_2561;

/**
 * Hooks into Mod Menu through ModMenuApi and overrides only the config screen factory.
 */
public class ModMenuIntegration implements ModMenuApi {
    /**
     * Returns a factory rather than a screen, so a new builder is created each time the screen
     * opens, and its entries read the ModConfig values current at that moment.
     */
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        // The parent is the screen that opened this one, and passing it to setParentScreen lets
        // Cloth Config go back to it when this screen closes.
        return parent -> {
            // 创建主配置构建器
            ConfigBuilder builder = ConfigBuilder.create()
                    .setParentScreen(parent)
                    .setTitle(class_2561.method_43470("聊天翻译配置"));

            // 创建配置条目构建器
            ConfigEntryBuilder entryBuilder = builder.entryBuilder();

            // 基础设置类别
            ConfigCategory general = builder.getOrCreateCategory(class_2561.method_43470("基础设置"));

            // 启用翻译开关
            general.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("启用翻译"), ModConfig.isTranslationEnabled())
                    .setDefaultValue(true)
                    .setSaveConsumer(ModConfig::setTranslationEnabled)
                    .build());

            // 显示原文开关
            general.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("同时显示原文"), ModConfig.shouldShowOriginalMessage())
                    .setDefaultValue(false)
                    .setSaveConsumer(ModConfig::setShowOriginalMessage)
                    .build());

            // 翻译延迟设置
            general.addEntry(entryBuilder.startIntSlider(class_2561.method_43470("翻译延迟(毫秒)"), ModConfig.getTranslationDelay(), 0, 5000)
                    .setDefaultValue(0)
                    .setSaveConsumer(ModConfig::setTranslationDelay)
                    .build());
            
            // 发送前翻译消息开关
            general.addEntry(entryBuilder.startBooleanToggle(class_2561.method_43470("发送前翻译消息"), ModConfig.isTranslateOutgoingMessagesEnabled())
                    .setDefaultValue(false)
                    .setTooltip(class_2561.method_43470("开启后，你发送的消息将先被翻译后再发送"))
                    .setSaveConsumer(ModConfig::setTranslateOutgoingMessages)
                    .build());

            // 语言设置类别
            ConfigCategory language = builder.getOrCreateCategory(class_2561.method_43470("语言设置"));

            // 源语言选择
            String[] languages = {"auto", "en-US", "zh-CN", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"};
            // The value "auto" is offered only in this source list; the two target lists below
            // hold concrete language codes only, so a target language can never be set to "auto"
            // from this screen.
            language.addEntry(entryBuilder.startSelector(class_2561.method_43470("源语言"), languages, ModConfig.getSourceLanguage())
                    .setDefaultValue("auto")
                    .setSaveConsumer(ModConfig::setSourceLanguage)
                    .build());

            // 目标语言选择
            String[] targetLanguages = {"zh-CN", "en-US", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"};
            // Incoming and outgoing translation each have their own target list and default, zh-CN
            // here and en-US below, so the two directions can be set independently.
            language.addEntry(entryBuilder.startSelector(class_2561.method_43470("目标语言"), targetLanguages, ModConfig.getTargetLanguage())
                    .setDefaultValue("zh-CN")
                    .setSaveConsumer(ModConfig::setTargetLanguage)
                    .build());
                    
            // 发送消息目标语言选择
            String[] outgoingTargetLanguages = {"en-US", "zh-CN", "ja-JP", "ko-KR", "fr-FR", "de-DE", "es-ES", "ru-RU"};
            language.addEntry(entryBuilder.startSelector(class_2561.method_43470("发送消息目标语言"), outgoingTargetLanguages, ModConfig.getOutgoingTargetLanguage())
                    .setDefaultValue("en-US")
                    .setTooltip(class_2561.method_43470("发送消息时翻译成的目标语言"))
                    .setSaveConsumer(ModConfig::setOutgoingTargetLanguage)
                    .build());

            // API设置类别
            ConfigCategory api = builder.getOrCreateCategory(class_2561.method_43470("API设置"));

            // 翻译API选择
            String[] apis = {"default", "baidu", "deepl"};
            // The API choice does not hide or disable the credential fields below; all three
            // fields are always shown and saved, whatever API is selected.
            api.addEntry(entryBuilder.startSelector(class_2561.method_43470("翻译API"), apis, ModConfig.getTranslationAPI())
                    .setDefaultValue("default")
                    .setTooltip(class_2561.method_43470("选择要使用的翻译API"))
                    .setSaveConsumer(ModConfig::setTranslationAPI)
                    .build());

            // 百度翻译配置
            api.addEntry(entryBuilder.startStrField(class_2561.method_43470("百度翻译AppID"), ModConfig.getBaiduAppId())
                    .setDefaultValue("")
                    .setTooltip(class_2561.method_43470("设置百度翻译API的AppID"))
                    .setSaveConsumer(ModConfig::setBaiduAppId)
                    .build());

            // Uses the same plain string field as the AppID, so the key is shown as typed, and
            // resetting the field restores an empty value.
            api.addEntry(entryBuilder.startStrField(class_2561.method_43470("百度翻译密钥"), ModConfig.getBaiduSecretKey())
                    .setDefaultValue("")
                    .setTooltip(class_2561.method_43470("设置百度翻译API的密钥"))
                    .setSaveConsumer(ModConfig::setBaiduSecretKey)
                    .build());

            // DeepL翻译配置
            api.addEntry(entryBuilder.startStrField(class_2561.method_43470("DeepL API密钥"), ModConfig.getDeeplApiKey())
                    .setDefaultValue("")
                    .setTooltip(class_2561.method_43470("设置DeepL翻译API的密钥"))
                    .setSaveConsumer(ModConfig::setDeeplApiKey)
                    .build());

            // Built only after every category and entry above has been added, so the returned
            // screen contains all of them.
            return builder.build();
        };
    }
}
