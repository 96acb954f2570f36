/*
 * Translates text through the DeepL v2 translate endpoint. The API key from ModConfig goes in an
 * Authorization header, and the text and language codes go in a UTF-8 form. The first entry of the
 * returned translations array is the result. The endpoint is chosen from the key's suffix unless
 * the chatranslator.deeplApiUrl property overrides it. Unlike the Baidu client, a failure is
 * detected by a non-200 status rather than by a field in the body.
 */
package com.syvilor.chatranslator.network.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * DeepL API翻译器
 */
public class DeepLTranslator implements TranslationAPI {
    private static final Gson GSON = new Gson();
    private static final String FREE_API_URL = "https://api-free.deepl.com/v2/translate";
    private static final String PRO_API_URL = "https://api.deepl.com/v2/translate";

    @Override
    public String translate(String text, String sourceLanguage, String targetLanguage) throws Exception {
        // Null or empty input returns at once, without a key check or a request.
        if (text == null || text.isEmpty()) {
            return text;
        }

        String apiKey = ModConfig.getDeeplApiKey();
        if (apiKey == null || apiKey.trim().isEmpty()) {
            ChatTranslatorMod.LOGGER.error("[DeepL] API密钥未配置");
            throw new Exception("DeepL API密钥未配置");
        }

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("text", text));
        // 目标语言：英语需指定地区，其他语言只用语言部分
        params.add(new BasicNameValuePair("target_lang",
                targetLanguage.equals("en-US") ? "EN-US" : targetLanguage.split("-")[0].toUpperCase()));
        // 源语言为auto时交给DeepL自动检测
        if (!"auto".equals(sourceLanguage)) {
            // Source codes lose their region in the same way as non-English targets. A source of
            // zh-CN is sent as ZH. A target of ja-JP goes as JA, while en-US keeps EN-US. A code
            // with no dash, such as ja, is only upper-cased.
            params.add(new BasicNameValuePair("source_lang", sourceLanguage.split("-")[0].toUpperCase()));
        }

        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            // The key both selects the endpoint and is sent in the header. It is never part of the
            // form.
            HttpPost request = new HttpPost(getApiUrl(apiKey));
            request.setHeader("Authorization", "DeepL-Auth-Key " + apiKey);
            request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            ChatTranslatorMod.LOGGER.info("[DeepL] 发送翻译请求: {}", text);
            HttpResponse response = httpClient.execute(request);
            // The body is read before the status is checked. On a non-200 answer only the status
            // code goes into the exception, and the body is neither logged nor returned.
            String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");

            int statusCode = response.getStatusLine().getStatusCode();
            if (statusCode != 200) {
                throw new Exception("DeepL请求失败，状态码: " + statusCode);
            }

            ChatTranslatorMod.LOGGER.info("[DeepL] 收到响应: {}", responseContent);

            JsonObject jsonResponse = GSON.fromJson(responseContent, JsonObject.class);
            // One text field is sent, so only index 0 of translations is read.
            return jsonResponse.getAsJsonArray("translations").get(0).getAsJsonObject().get("text").getAsString();
        }
    }

    /**
     * 免费版密钥以 :fx 结尾，使用免费版地址
     */
    static String getApiUrl(String apiKey) {
        // When the system property is set it wins, even for a free key. A key ending in :fx, such
        // as k:fx, selects the free endpoint, and any other key selects the pro one. translate has
        // already rejected null and blank keys before it calls this.
        return System.getProperty("chatranslator.deeplApiUrl", apiKey.endsWith(":fx") ? FREE_API_URL : PRO_API_URL);
    }

    @Override
    public String getName() {
        return "DeepL";
    }
}
