/*
 * Translates text through the Baidu general translation HTTP API. It reads the app id and secret
 * key from ModConfig, signs each request with an MD5 hash over app id, text, salt and key, posts a
 * UTF-8 form, and joins the returned result lines with newlines. The endpoint can be redirected
 * through the chatranslator.baiduApiUrl system property, which TestHost points at a local server.
 * Config language codes are mapped to Baidu's own codes before sending, and unknown codes pass
 * through unchanged.
 */
package com.syvilor.chatranslator.network.api;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * 百度翻译API翻译器
 */
public class BaiduTranslator implements TranslationAPI {
    /**
     * Gson instances are thread-safe, so one parser is shared by every call.
     */
    private static final Gson GSON = new Gson();
    /**
     * Default endpoint. translate reads the chatranslator.baiduApiUrl system property first and
     * falls back to this value.
     */
    private static final String API_URL = "https://fanyi-api.baidu.com/api/trans/vip/translate";

    @Override
    public String translate(String text, String sourceLanguage, String targetLanguage) throws Exception {
        // Null or empty input is returned as is, before the config check, so an empty string never
        // fails even when no keys are set.
        if (text == null || text.isEmpty()) {
            return text;
        }

        String appId = ModConfig.getBaiduAppId();
        String secretKey = ModConfig.getBaiduSecretKey();

        // Whitespace-only values count as unset. The check runs before signing, so a request
        // without credentials never reaches the network.
        if (appId == null || appId.trim().isEmpty() || secretKey == null || secretKey.trim().isEmpty()) {
            ChatTranslatorMod.LOGGER.error("[百度] AppID或密钥未配置");
            throw new Exception("百度翻译AppID或密钥未配置");
        }

        // 签名 = MD5(appid + 原文 + 随机数 + 密钥)
        String salt = String.valueOf(System.currentTimeMillis());
        // The server checks the hash against the same four parts, so the text hashed here must be
        // exactly the q value sent below, as UTF-8 bytes before form encoding. HexFormat gives
        // lowercase hex, which is 32 characters for the 16-byte digest.
        String sign = HexFormat.of().formatHex(MessageDigest.getInstance("MD5")
                .digest((appId + text + salt + secretKey).getBytes(StandardCharsets.UTF_8)));

        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("q", text));
        // Both codes go through toBaiduLanguage. For example, zh-CN is sent as zh, while auto is
        // not in the switch and is sent as auto.
        params.add(new BasicNameValuePair("from", toBaiduLanguage(sourceLanguage)));
        params.add(new BasicNameValuePair("to", toBaiduLanguage(targetLanguage)));
        params.add(new BasicNameValuePair("appid", appId));
        params.add(new BasicNameValuePair("salt", salt));
        params.add(new BasicNameValuePair("sign", sign));

        // A new client is made for each call and closed by try-with-resources once the body has
        // been read and parsed.
        try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
            HttpPost request = new HttpPost(System.getProperty("chatranslator.baiduApiUrl", API_URL));
            request.setEntity(new UrlEncodedFormEntity(params, StandardCharsets.UTF_8));

            ChatTranslatorMod.LOGGER.info("[百度] 发送翻译请求: {}", text);
            HttpResponse response = httpClient.execute(request);
            // The HTTP status is never checked here. Errors are detected only by an error_code
            // field in the JSON body.
            String responseContent = EntityUtils.toString(response.getEntity(), "UTF-8");

            ChatTranslatorMod.LOGGER.info("[百度] 收到响应: {}", responseContent);

            JsonObject jsonResponse = GSON.fromJson(responseContent, JsonObject.class);
            // An error answer's code and message both go into the exception text that the caller
            // receives.
            if (jsonResponse.has("error_code")) {
                throw new Exception("百度翻译错误 " + jsonResponse.get("error_code").getAsString() + ": "
                        + jsonResponse.get("error_msg").getAsString());
            }

            // 每行原文对应一条结果，按顺序用换行连接
            List<String> lines = new ArrayList<>();
            for (JsonElement result : jsonResponse.getAsJsonArray("trans_result")) {
                lines.add(result.getAsJsonObject().get("dst").getAsString());
            }
            // With an empty trans_result array the result is an empty string. With two elements
            // whose dst values are a and b, the result is "a\nb".
            return String.join("\n", lines);
        }
    }

    /**
     * 将配置中的语言代码转换为百度翻译的语言代码
     */
    private static String toBaiduLanguage(String language) {
        // A switch on a String throws NullPointerException for null, so callers must pass a
        // non-null code. The mapping is not just the part before the dash: ja-JP becomes jp, ko-KR
        // becomes kor and es-ES becomes spa. Any other value, such as auto or zh-TW, is returned
        // unchanged.
        switch (language) {
            case "zh-CN":
                return "zh";
            case "en-US":
                return "en";
            case "ja-JP":
                return "jp";
            case "ko-KR":
                return "kor";
            case "fr-FR":
                return "fra";
            case "de-DE":
                return "de";
            case "es-ES":
                return "spa";
            case "ru-RU":
                return "ru";
            default:
                return language;
        }
    }

    @Override
    public String getName() {
        return "Baidu";
    }
}
