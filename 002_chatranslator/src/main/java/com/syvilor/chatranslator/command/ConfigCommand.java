/*
 * Builds one client-side command tree rooted at /chattranslator whose subcommands write
 * translation settings through ModConfig setters and echo a confirmation line to the player.
 * register() only hooks the client command registration event; the tree is assembled and added to
 * the dispatcher when that event fires, so register() must run before commands are registered for
 * the subcommands to exist. Each leaf handler calls one setter and returns 1. Running the bare
 * root prints usage plus the current values read back through the ModConfig getters.
 */
package com.syvilor.chatranslator.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_2561;

/**
 * Handles the registration and implementation of configuration commands for the ChatTranslator mod
 */
public class ConfigCommand {

    /**
     * Registers all client-side configuration commands
     */
    public static void register() {
        // The lambda ignores registryAccess; registerCommands runs once per firing of the event,
        // and calling register() more than once would add the callback again.
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) -> registerCommands(dispatcher));
    }

    /**
     * Registers all commands for configuration
     *
     * @param dispatcher The command dispatcher to register commands with
     */
    private static void registerCommands(CommandDispatcher<FabricClientCommandSource> dispatcher) {
        // Every literal and argument below hangs off this single root, so a full path such as
        // /chattranslator delay 500 must match before a handler runs; each handler's return of 1
        // is the result count Brigadier reports.
        LiteralArgumentBuilder<FabricClientCommandSource> translatorCommand = ClientCommandManager.literal("chattranslator")
                .then(ClientCommandManager.literal("enable")
                        .executes(context -> {
                            // Enable and disable are separate literals rather than a boolean
                            // argument, so each handler writes a fixed value.
                            ModConfig.setTranslationEnabled(true);
                            context.getSource().sendFeedback(class_2561.method_43470("已启用聊天翻译"));
                            return 1;
                        })
                )
                .then(ClientCommandManager.literal("disable")
                        .executes(context -> {
                            ModConfig.setTranslationEnabled(false);
                            context.getSource().sendFeedback(class_2561.method_43470("已禁用聊天翻译"));
                            return 1;
                        })
                )
                .then(ClientCommandManager.literal("source")
                        .then(ClientCommandManager.argument("language", StringArgumentType.string())
                                .executes(context -> {
                                    // StringArgumentType.string() accepts one unquoted word or a
                                    // quoted string, and the value reaches setSourceLanguage
                                    // unchecked, so any code, known or not, is stored and echoed
                                    // back.
                                    String language = StringArgumentType.getString(context, "language");
                                    ModConfig.setSourceLanguage(language);
                                    context.getSource().sendFeedback(class_2561.method_43470("已设置源语言为: " + language));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommandManager.literal("target")
                        .then(ClientCommandManager.argument("language", StringArgumentType.string())
                                .executes(context -> {
                                    // Same parsing as the source branch; the target code is not
                                    // compared with the source, so both may be set to the same
                                    // value.
                                    String language = StringArgumentType.getString(context, "language");
                                    ModConfig.setTargetLanguage(language);
                                    context.getSource().sendFeedback(class_2561.method_43470("已设置目标语言为: " + language));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommandManager.literal("delay")
                        .then(ClientCommandManager.argument("milliseconds", IntegerArgumentType.integer(0, 10000))
                                .executes(context -> {
                                    // The integer(0, 10000) bound is enforced by Brigadier during
                                    // parsing, so this handler only sees values in that range:
                                    // delay 250 stores 250, while delay 20000 or delay -1 fails
                                    // with a parse error and setTranslationDelay is never called.
                                    // Zero is accepted.
                                    int delay = IntegerArgumentType.getInteger(context, "milliseconds");
                                    ModConfig.setTranslationDelay(delay);
                                    context.getSource().sendFeedback(class_2561.method_43470("已设置翻译延迟为: " + delay + "毫秒"));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommandManager.literal("showOriginal")
                        .then(ClientCommandManager.literal("true")
                                .executes(context -> {
                                    // Only the exact literals true and false parse here;
                                    // showOriginal on its own has no executes and so is an
                                    // incomplete command.
                                    ModConfig.setShowOriginalMessage(true);
                                    context.getSource().sendFeedback(class_2561.method_43470("已设置同时显示原文"));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("false")
                                .executes(context -> {
                                    ModConfig.setShowOriginalMessage(false);
                                    context.getSource().sendFeedback(class_2561.method_43470("已设置仅显示译文"));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommandManager.literal("api")
                        .then(ClientCommandManager.literal("default")
                                .executes(context -> {
                                    // The API is stored as one of three fixed strings, default,
                                    // baidu or deepl; code that reads getTranslationAPI must
                                    // compare against these exact spellings.
                                    ModConfig.setTranslationAPI("default");
                                    context.getSource().sendFeedback(class_2561.method_43470("已切换为默认翻译API"));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("baidu")
                                .executes(context -> {
                                    ModConfig.setTranslationAPI("baidu");
                                    context.getSource().sendFeedback(class_2561.method_43470("已切换为百度翻译API"));
                                    return 1;
                                })
                        )
                        .then(ClientCommandManager.literal("deepl")
                                .executes(context -> {
                                    ModConfig.setTranslationAPI("deepl");
                                    context.getSource().sendFeedback(class_2561.method_43470("已切换为DeepL翻译API"));
                                    return 1;
                                })
                        )
                )
                .then(ClientCommandManager.literal("baidu")
                        .then(ClientCommandManager.literal("appid")
                                .then(ClientCommandManager.argument("id", StringArgumentType.string())
                                        .executes(context -> {
                                            // This baidu literal is a direct child of the root and
                                            // separate from api baidu, so setting credentials does
                                            // not switch the active API. Unlike the language
                                            // handlers, the credential handlers do not echo the
                                            // value they store.
                                            String appId = StringArgumentType.getString(context, "id");
                                            ModConfig.setBaiduAppId(appId);
                                            context.getSource().sendFeedback(class_2561.method_43470("已设置百度翻译AppID"));
                                            return 1;
                                        })
                                )
                        )
                        .then(ClientCommandManager.literal("secret")
                                .then(ClientCommandManager.argument("key", StringArgumentType.string())
                                        .executes(context -> {
                                            String secretKey = StringArgumentType.getString(context, "key");
                                            ModConfig.setBaiduSecretKey(secretKey);
                                            context.getSource().sendFeedback(class_2561.method_43470("已设置百度翻译密钥"));
                                            return 1;
                                        })
                                )
                        )
                )
                .then(ClientCommandManager.literal("deepl")
                        .then(ClientCommandManager.literal("key")
                                .then(ClientCommandManager.argument("apikey", StringArgumentType.string())
                                        .executes(context -> {
                                            // A key with characters beyond letters, digits and _ -
                                            // . + must be wrapped in double quotes to parse as one
                                            // string argument.
                                            String apiKey = StringArgumentType.getString(context, "apikey");
                                            ModConfig.setDeeplApiKey(apiKey);
                                            context.getSource().sendFeedback(class_2561.method_43470("已设置DeepL API密钥"));
                                            return 1;
                                        })
                                )
                        )
                );

        // The root's own executes is attached after the subcommand chain but before
        // dispatcher.register builds the node tree, so bare /chattranslator shows help; setting it
        // after registration would not affect the registered node.
        translatorCommand.executes(context -> {
            showHelp(context.getSource());
            return 1;
        });

        // 注册命令
        dispatcher.register(translatorCommand);
        // Logged each time the registration event delivers a dispatcher.
        com.syvilor.chatranslator.ChatTranslatorMod.LOGGER.info("已注册聊天翻译命令");
    }

    /**
     * 显示帮助信息
     */
    private static void showHelp(FabricClientCommandSource source) {
        // Usage lines come first, then the current settings, each fetched from ModConfig at the
        // moment help is shown, so the output reflects the latest setter calls. Every line is a
        // separate feedback message.
        source.sendFeedback(class_2561.method_43470("===== 聊天翻译命令帮助 ====="));
        source.sendFeedback(class_2561.method_43470("/chattranslator enable - 启用翻译"));
        source.sendFeedback(class_2561.method_43470("/chattranslator disable - 禁用翻译"));
        source.sendFeedback(class_2561.method_43470("/chattranslator source <语言代码> - 设置源语言"));
        source.sendFeedback(class_2561.method_43470("/chattranslator target <语言代码> - 设置目标语言"));
        source.sendFeedback(class_2561.method_43470("/chattranslator delay <毫秒> - 设置翻译延迟"));
        source.sendFeedback(class_2561.method_43470("/chattranslator showOriginal <true|false> - 是否显示原文"));
        source.sendFeedback(class_2561.method_43470("/chattranslator api <default|baidu|deepl> - 切换翻译API"));
        source.sendFeedback(class_2561.method_43470("/chattranslator baidu appid <ID> - 设置百度AppID"));
        source.sendFeedback(class_2561.method_43470("/chattranslator baidu secret <密钥> - 设置百度密钥"));
        source.sendFeedback(class_2561.method_43470("/chattranslator deepl key <密钥> - 设置DeepL密钥"));
        source.sendFeedback(class_2561.method_43470("==========================="));
        source.sendFeedback(class_2561.method_43470("当前配置:"));
        // The enabled flag is mapped to a word, while showOriginal is printed as the raw true or
        // false.
        source.sendFeedback(class_2561.method_43470("启用状态: " + (ModConfig.isTranslationEnabled() ? "启用" : "禁用")));
        source.sendFeedback(class_2561.method_43470("源语言: " + ModConfig.getSourceLanguage()));
        source.sendFeedback(class_2561.method_43470("目标语言: " + ModConfig.getTargetLanguage()));
        source.sendFeedback(class_2561.method_43470("显示原文: " + ModConfig.shouldShowOriginalMessage()));
        source.sendFeedback(class_2561.method_43470("翻译延迟: " + ModConfig.getTranslationDelay() + "毫秒"));
        // Prints the stored API string as is, for example deepl after api deepl.
        source.sendFeedback(class_2561.method_43470("当前API: " + ModConfig.getTranslationAPI()));
    }
}
