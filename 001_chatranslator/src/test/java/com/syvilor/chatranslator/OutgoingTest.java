/*
 * Checks that chat sent through the network handler is translated by ClientPlayNetworkHandlerMixin
 * before it goes out. Translated messages must leave in the order they were sent, and a failed
 * translation must send the original text. Commands, and text already in the outgoing target
 * language, must go out without waiting. Each test resets the config, enables outgoing translation
 * and clears the sent list.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syvilor.chatranslator.config.ModConfig;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 玩家发出的消息经网络处理器Mixin先翻译再发送
 */
class OutgoingTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @BeforeEach
    void turnOnOutgoingTranslation() {
        ModConfig.resetToDefault();
        ModConfig.setTranslateOutgoingMessages(true);
        TestHost.network().sent.clear();
    }

    @Test
    void chatIsTranslatedToTheOutgoingLanguageBeforeItIsSent() {
        // 连续发出的消息按顺序发送
        for (String message : List.of("你好 世界", "朋友", "谢谢")) {
            // Each message is held back until its translation returns. The three must still arrive
            // in the order they were sent.
            TestHost.network().method_45729(message);
        }

        TestHost.await(() -> TestHost.network().sent.size() == 3);
        assertEquals(List.of("hello world", "friend", "thanks"), TestHost.network().sent);
    }

    @Test
    void failedTranslationSendsTheOriginalMessage() throws Exception {
        // A null property leaves every endpoint property untouched, so this server is reached only
        // through the Ollama URL set below. Its 404 answer makes the translation fail.
        try (TestHost.FakeApi api = new TestHost.FakeApi(null, 404, "{\"error\":\"model 'llama3' not found\"}")) {
            ModConfig.setOllamaApiUrl(api.url());
            ModConfig.setTranslationAPI("ollama");
            TestHost.network().method_45729("你好");

            TestHost.await(() -> !TestHost.network().sent.isEmpty());
            assertEquals(List.of("你好"), TestHost.network().sent);
        }
    }

    @Test
    void commandsAndEnglishForAnEnglishTargetGoOutUnchanged() {
        TestHost.network().method_45729("/home");
        TestHost.network().method_45729("good game, everyone!");
        // These are checked right after the calls, with no await, so both must have been sent at
        // once and unchanged.
        assertEquals(List.of("/home", "good game, everyone!"), TestHost.network().sent);

        ModConfig.setOutgoingTargetLanguage("zh-CN");
        TestHost.network().method_45729("good night");
        TestHost.await(() -> TestHost.network().sent.size() == 3);
        // With the outgoing target switched to zh-CN, English text is now translated, so the third
        // sent entry is the translation.
        assertEquals("好 晚上", TestHost.network().sent.get(2));
    }
}
