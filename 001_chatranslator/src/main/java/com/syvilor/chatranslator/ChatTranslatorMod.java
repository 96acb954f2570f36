/*
 * Client entry point that loads the saved settings first, then builds the shared chat processor
 * and registers the config command. Through Fabric's client command event it also registers the
 * toggle command, and finally starts the hover-text translator singleton. getChatProcessor returns
 * the processor built here and is null until onInitializeClient has run.
 */
package com.syvilor.chatranslator;

import com.syvilor.chatranslator.command.ConfigCommand;
import com.syvilor.chatranslator.command.ToggleTranslationCommand;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.util.HoverTextTranslator;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 聊天翻译模组客户端入口
 * 加载配置、注册命令、创建聊天消息处理器并启动悬浮文本翻译器
 */
public class ChatTranslatorMod implements ClientModInitializer {
    public static final Logger LOGGER = LoggerFactory.getLogger("chatranslator");

    private static ChatMessageProcessor chatProcessor;

    @Override
    public void onInitializeClient() {
        ModConfig.load();
        chatProcessor = new ChatMessageProcessor();

        ConfigCommand.register();
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                ToggleTranslationCommand.register(dispatcher));

        HoverTextTranslator.getInstance().start();
        LOGGER.info("聊天翻译模组已初始化");
    }

    /**
     * 获取聊天消息处理器
     */
    public static ChatMessageProcessor getChatProcessor() {
        return chatProcessor;
    }
}
