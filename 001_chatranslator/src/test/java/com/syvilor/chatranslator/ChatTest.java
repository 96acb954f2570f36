/*
 * Feeds received chat lines and styled server messages through TestHost's chat HUD, which runs
 * ChatHudMixin, and checks what then appears in chat and in the recent chat history. Each test
 * starts from the default config, zeroed API statistics and an empty HUD, because all three are
 * static and shared between test classes. Translations arrive asynchronously, so results are
 * polled with awaitChat. The expected translated texts are the ones returned by the local
 * translation server that TestHost starts.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 收到的聊天消息与服务器消息（Tellraw）经聊天框Mixin进入处理器
 */
class ChatTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @BeforeEach
    void resetSettings() {
        // The stats assertions below compare exact counts, so the statistics must start from zero
        // in every test.
        ModConfig.resetToDefault();
        TranslationService.resetApiStats();
        TestHost.hud().messages.clear();
    }

    @Test
    void playerMessageIsShownTranslatedAndClickable() {
        TestHost.recv("<Bob> hello world");

        class_2561 shown = TestHost.awaitChat("<Bob> [译] 你好 世界");
        // The second sibling of the shown text carries the click event. Its first 23 characters
        // are the toggle command plus one trailing space ("/chattranslator:toggle" is 22
        // characters), and the rest identifies the message.
        String command = shown.method_10855().get(1).method_10866().method_10970().getValue();
        assertEquals("/chattranslator:toggle ", command.substring(0, 23));
    }

    @Test
    void showOriginalShowsBothLines() {
        ModConfig.setShowOriginalMessage(true);

        TestHost.recv("<Bob> good morning");

        TestHost.awaitChat("<Bob> [原文] good morning\n<Bob> [译文] 好 早上");
    }

    @Test
    void messagesThatNeedNoTranslationAreSkipped() {
        // None of these six lines may reach the API. The later hello line is translated, and the
        // stats must then show one call in total, which is the call for that line.
        for (String message : List.of("[系统] good game", "<Bob> [译] good game", "<Steve> good night",
                "<Bob> /home spawn", "<Bob> 你好 world", "<Bob> gg!")) {
            TestHost.recv(message);
        }
        TestHost.recv("<Bob> hello");

        TestHost.awaitChat("<Bob> [译] 你好");
        assertEquals("API调用统计: 总调用次数 1, 节省请求次数 0", TranslationService.getApiStats());
        // 系统消息和自己的译文在进入聊天记录之前就被跳过
        List<String> history = List.of(ModConfig.getRecentChatHistory(10));
        assertFalse(history.contains("[系统] good game") || history.contains("<Bob> [译] good game"), history.toString());
    }

    @Test
    void senderIsExtractedFromPrefixedStandardAndBareForms() {
        TestHost.recv("[VIP] <Alice> 你好");
        TestHost.recv("<Bob> 你好");
        TestHost.recv("<Carol>你好");

        // All three forms are stored in the history as "<name> text" with one space, so a leading
        // tag is dropped and a missing space is added.
        assertArrayEquals(new String[]{"<Alice> 你好", "<Bob> 你好", "<Carol> 你好"}, ModConfig.getRecentChatHistory(3));
    }

    @Test
    void rateLimitAnswerQueuesTheMessageAgain() throws Exception {
        // The first answer carries code 429 inside an HTTP 200 response. The message is queued
        // again and gets the second answer, so two requests arrive, and request index 1 holds the
        // same text and target as the first.
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.defaultApiUrl", 200,
                "{\"code\":429,\"msg\":\"免费用户接口访问频率为1次/秒!\"}",
                "{\"code\":200,\"msg\":\"success\",\"data\":\"晚上好\"}")) {
            TestHost.recv("<Bob> good evening");

            TestHost.awaitChat("<Bob> [译] 晚上好");
            assertEquals(2, api.requests.size());
            assertEquals("good evening", api.params(1).get("text"));
            assertEquals("zh-CN", api.params(1).get("to"));
        }
    }

    @Test
    void serverMessageIsTranslatedOnceKeepingStyles() {
        // The message goes straight to the HUD rather than through recv. It has two styled parts
        // and no sender.
        TestHost.hud().method_1812(class_2561.method_43470("Welcome").method_27692(class_124.field_1065)
                .method_10852(class_2561.method_43470(" to the server").method_27692(class_124.field_1075)));

        class_2561 shown = TestHost.awaitChat("[译] 欢迎到 这个 服务器");
        // Styles are kept per fragment: the translated root keeps field_1065 and its child keeps
        // field_1075.
        class_2561 translated = shown.method_10855().get(0);
        assertEquals(class_124.field_1065, translated.method_10866().getColor());
        assertEquals(class_124.field_1075, translated.method_10855().get(0).method_10866().getColor());

        // 译文回到聊天框时不再翻译，关掉Tellraw翻译后服务器消息也不翻译：
        // 之后的玩家消息翻译完成时只多了它自己的一次调用（批量的一次调用节省了一次）
        ModConfig.setTranslateTellraw(false);
        TestHost.recv("Welcome home");
        TestHost.recv("<Bob> hello");
        TestHost.awaitChat("<Bob> [译] 你好");
        assertEquals(1, TestHost.chat().stream().filter(line -> line.startsWith("[译] 欢迎")).count());
        assertEquals("API调用统计: 总调用次数 2, 节省请求次数 1", TranslationService.getApiStats());
    }

    @Test
    void serverMessageKeepsTheFragmentsAnAnswerLacks() throws Exception {
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.defaultApiUrl", 200,
                "{\"code\":200,\"msg\":\"success\",\"data\":\"欢迎\"}")) {
            TestHost.hud().method_1812(class_2561.method_43470("Welcome").method_27692(class_124.field_1065)
                    .method_10852(class_2561.method_43470(" to the server")));

            // The answer covers only the first fragment. The fragment with no translated part
            // keeps its original text, which gives "欢迎 to the server".
            TestHost.awaitChat("[译] 欢迎 to the server");
        }
    }
}
