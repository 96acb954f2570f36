/*
 * Translates one text per call with a single HTTP GET that carries the text and both language
 * codes as query parameters. A JSON reply with code 200 and a data field yields the translation.
 * Any other reply is logged and thrown as an Exception carrying the reply's msg, or the raw body
 * when msg is absent. The chatranslator.defaultApiUrl system property, read on every call,
 * replaces the built-in endpoint.
 */
package com.syvilor.chatranslator.network.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvilor.chatranslator.ChatTranslatorMod;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * 默认翻译器，使用免费的 AppWorlds 翻译API
 */
public class DefaultTranslator implements TranslationAPI {
    private static final Gson GSON = new Gson();
    private static final String API_URL = "https://translate.appworlds.cn";

    @Override
    public String translate(String text, String sourceLanguage, String targetLanguage) throws Exception {
        // Null or empty text comes back unchanged and no request is sent.
        if (text == null || text.isEmpty()) {
            return text;
        }

        String apiUrl = System.getProperty("chatranslator.defaultApiUrl", API_URL);

        // A new client for each call, closed by try-with-resources whether the method returns or
        // throws, so no connection is reused between translations.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // URIBuilder percent-encodes each parameter, so spaces, ampersands and non-ASCII chat
            // text arrive intact.
            HttpGet request = new HttpGet(new URIBuilder(apiUrl)
                    .addParameter("text", text)
                    .addParameter("from", sourceLanguage)
                    .addParameter("to", targetLanguage)
                    .build());

            ChatTranslatorMod.LOGGER.info("[默认API] 发送翻译请求: {}", text);
            HttpResponse response = httpClient.execute(request);
            String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");

            ChatTranslatorMod.LOGGER.info("[默认API] 收到响应: {}", responseContent);

            // 解析JSON响应：code为200时data是译文，否则msg说明原因
            JsonObject jsonResponse = GSON.fromJson(responseContent, JsonObject.class);
            // A body that is not a JSON object throws here or earlier and never reaches the msg
            // fallback below.
            if (jsonResponse.has("code") && jsonResponse.get("code").getAsInt() == 200 && jsonResponse.has("data")) {
                return jsonResponse.get("data").getAsString();
            }

            String message = jsonResponse.has("msg") ? jsonResponse.get("msg").getAsString() : responseContent;
            ChatTranslatorMod.LOGGER.error("[默认API] 翻译失败: {}", message);
            throw new Exception(message);
        }
    }

    @Override
    public String getName() {
        return "Default";
    }
}
