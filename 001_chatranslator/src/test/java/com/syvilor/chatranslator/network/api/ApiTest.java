/*
 * Tests the four translation backends against fake endpoints from TestHost, checking both the text
 * each returns and the request it sends. Settings live in the static ModConfig, so each test
 * starts from defaults and sets only the keys it needs. Each protocol test opens a
 * TestHost.FakeApi in try-with-resources, calls the translator, then inspects the recorded
 * requests through requests and params(i): Baidu's signed form fields, DeepL's auth header and
 * language codes, and Ollama's chat message list with recent chat lines as context.
 */
package com.syvilor.chatranslator.network.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvilor.chatranslator.TestHost;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 四个翻译API各自的协议
 */
class ApiTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    /**
     * Runs before each test because ModConfig is static, so keys and the chosen API set by one
     * test would otherwise carry into the next; the not-configured checks rely on starting without
     * keys.
     */
    @BeforeEach
    void resetSettings() {
        ModConfig.resetToDefault();
    }

    @Test
    void eachApiTranslatesThroughItsOwnProtocol() throws Exception {
        ModConfig.setBaiduAppId("2015");
        ModConfig.setBaiduSecretKey("key");
        ModConfig.setDeeplApiKey("k:fx");
        ModConfig.setOllamaApiUrl(TestHost.translationServerUrl);
        // Same input goes through the shared TranslationService for each backend, and the api name
        // is the failure message, so a mismatch names the backend.
        for (String api : List.of("default", "baidu", "deepl", "ollama")) {
            ModConfig.setTranslationAPI(api);
            assertEquals("你好 世界", TranslationService.translateAsync("hello world").get(), api);
        }
    }

    @Test
    void baiduSignsTheRequestMapsLanguageCodesAndJoinsLines() throws Exception {
        // The test expects the first body for the first request and the error body for the next
        // one.
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.baiduApiUrl", 200,
                "{\"from\":\"en\",\"to\":\"jp\",\"trans_result\":[{\"src\":\"a\",\"dst\":\"x\"},{\"src\":\"b\",\"dst\":\"y\"}]}",
                "{\"error_code\":\"54001\",\"error_msg\":\"Invalid Sign\"}")) {
            BaiduTranslator baidu = new BaiduTranslator();
            // With no AppID or key the translator must fail before sending anything, which the
            // empty request list confirms.
            assertEquals("百度翻译AppID或密钥未配置", assertThrows(Exception.class, () -> baidu.translate("a", "auto", "zh-CN")).getMessage());
            assertTrue(api.requests.isEmpty());

            ModConfig.setBaiduAppId("2015");
            ModConfig.setBaiduSecretKey("key");
            // Two lines go out as one q, and the two dst values come back joined by a newline;
            // ko-KR maps to kor and ja-JP to jp.
            assertEquals("x\ny", baidu.translate("a\nb", "ko-KR", "ja-JP"));
            Map<String, String> params = api.params(0);
            assertEquals("a\nb", params.get("q"));
            assertEquals("kor", params.get("from"));
            assertEquals("jp", params.get("to"));
            // The sign is the lowercase hex MD5 of appid + q + salt + secret key, here "2015" +
            // "a\nb" + salt + "key"; the salt is read back from the request rather than predicted.
            String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                    .digest(("2015" + "a\nb" + params.get("salt") + "key").getBytes(StandardCharsets.UTF_8)));
            assertEquals(sign, params.get("sign"));

            // This error body comes with status 200, so the message must be built from error_code
            // and error_msg in the body.
            Exception error = assertThrows(Exception.class, () -> baidu.translate("a", "auto", "zh-CN"));
            assertEquals("百度翻译错误 54001: Invalid Sign", error.getMessage());
        }
    }

    @Test
    void deeplChoosesItsEndpointByKeyAndSendsMappedLanguages() throws Exception {
        // Clears the URL override so getApiUrl picks its endpoint from the key: a key ending in
        // :fx gets api-free.deepl.com, any other api.deepl.com. The finally block puts the
        // override back for the fake servers below.
        String standIn = System.clearProperty("chatranslator.deeplApiUrl");
        try {
            assertEquals("https://api-free.deepl.com/v2/translate", DeepLTranslator.getApiUrl("k:fx"));
            assertEquals("https://api.deepl.com/v2/translate", DeepLTranslator.getApiUrl("k"));
        } finally {
            System.setProperty("chatranslator.deeplApiUrl", standIn);
        }

        DeepLTranslator deepl = new DeepLTranslator();
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.deeplApiUrl", 200,
                "{\"translations\":[{\"detected_source_language\":\"EN\",\"text\":\"你好\"}]}")) {
            assertEquals("DeepL API密钥未配置", assertThrows(Exception.class, () -> deepl.translate("hello", "auto", "zh-CN")).getMessage());
            assertTrue(api.requests.isEmpty());

            ModConfig.setDeeplApiKey("k");
            assertEquals("你好", deepl.translate("hello", "auto", "zh-CN"));
            assertEquals("DeepL-Auth-Key k", api.requests.get(0).authorization());
            assertEquals("ZH", api.params(0).get("target_lang"));
            // An auto source sends no source_lang.
            assertFalse(api.params(0).containsKey("source_lang"));

            // zh-CN becomes ZH, while en-US keeps its region as EN-US.
            deepl.translate("你好", "zh-CN", "en-US");
            assertEquals("EN-US", api.params(1).get("target_lang"));
            assertEquals("ZH", api.params(1).get("source_lang"));
        }
        // The 403 reply must turn into an error that names the status code.
        try (TestHost.FakeApi forbidden = new TestHost.FakeApi("chatranslator.deeplApiUrl", 403, "{\"message\":\"Forbidden\"}")) {
            Exception error = assertThrows(Exception.class, () -> deepl.translate("hello", "auto", "zh-CN"));
            assertEquals("DeepL请求失败，状态码: 403", error.getMessage());
        }
    }

    @Test
    void ollamaSendsTheRecentChatLinesAsContext() throws Exception {
        // No property is overridden here; the fake's own URL goes straight into the Ollama
        // setting.
        try (TestHost.FakeApi api = new TestHost.FakeApi(null, 200,
                "{\"message\":{\"role\":\"assistant\",\"content\":\" 你好 \"},\"done\":true}")) {
            ModConfig.setOllamaApiUrl(api.url());
            // Three chat lines with a limit of two, so only "<Bob> two" and "<Bob> three" should
            // be sent.
            ModConfig.setOllamaContextLines(2);
            for (String line : List.of("<Bob> one", "<Bob> two", "<Bob> three")) {
                ModConfig.addToChatHistory(line);
            }

            // The spaces around the reply content must be trimmed.
            assertEquals("你好", new OllamaTranslator().translate("hello", "auto", "zh-CN"));

            JsonObject request = JsonParser.parseString(api.requests.get(0).body()).getAsJsonObject();
            // llama3 is not set here, so it comes from the defaults restored before each test.
            assertEquals("llama3", request.get("model").getAsString());
            JsonArray messages = request.getAsJsonArray("messages");
            // Four messages: one ahead of the history (not checked here), the two latest chat
            // lines, then the prompt naming the target language and the text.
            assertEquals(4, messages.size());
            assertEquals("<Bob> two", messages.get(1).getAsJsonObject().get("content").getAsString());
            assertEquals("<Bob> three", messages.get(2).getAsJsonObject().get("content").getAsString());
            assertEquals("翻译这段文本(如果是zh-CN就直接返回原文): hello", messages.get(3).getAsJsonObject().get("content").getAsString());
        }
    }
}
