// 替身：代替 AppWorlds、百度翻译、DeepL 与 Ollama 四个翻译服务的本机HTTP服务器（只监听回环地址）。
// 按各自的协议与路径应答，用一个小小的英汉词表逐词翻译；不认识的词、标点、批量分隔符和换行原样保留。
package stubs.translation;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves four translation protocols from one loopback HttpServer. A shared handler merges query
 * and form-body parameters, calls the protocol, turns a RuntimeException into a generic 400, and
 * writes JSON. Every protocol uses the same small glossary instead of real translation. Toward
 * Chinese, each English letter run is replaced, ignoring case. Otherwise up to three Chinese
 * characters are matched greedily, with a space added after a letter. Only the AppWorlds path
 * enforces one call per second, through a shared timestamp.
 */
public final class TranslationServer {
    private static final Gson GSON = new Gson();
    private static final Map<String, String> EN_ZH = new HashMap<>();
    private static final Map<String, String> ZH_EN = new HashMap<>();
    private static final Pattern ENGLISH_WORD = Pattern.compile("[A-Za-z]+");
    private static final Pattern CHINESE = Pattern.compile("[\\u4e00-\\u9fa5]");
    private static long lastAppWorldsCall;

    static {
        String[] glossary = {
            "hello", "你好", "world", "世界", "welcome", "欢迎", "to", "到", "the", "这个", "server", "服务器",
            "good", "好", "morning", "早上", "night", "晚上", "thanks", "谢谢", "you", "你", "i", "我",
            "is", "是", "we", "我们", "play", "玩", "game", "游戏", "friend", "朋友", "diamond", "钻石",
            "shop", "商店", "buy", "买", "sell", "卖", "here", "这里", "come", "来", "go", "去", "home", "家",
            "my", "我的", "your", "你的", "and", "和", "help", "帮助", "house", "房子", "where", "哪里",
        };
        for (int i = 0; i < glossary.length; i += 2) {
            EN_ZH.put(glossary[i], glossary[i + 1]);
            ZH_EN.putIfAbsent(glossary[i + 1], glossary[i]);
        }
    }

    private TranslationServer() {
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]));
        System.out.println("翻译服务替身已启动: http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** 在回环地址的 port 端口启动（0 为任意空闲端口） */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler(TranslationServer::appWorlds));
        server.createContext("/api/trans/vip/translate", handler(TranslationServer::baidu));
        server.createContext("/v2/translate", handler(TranslationServer::deepl));
        server.createContext("/api/chat", handler(TranslationServer::ollama));
        server.start();
        return server;
    }

    /** 逐词翻译：目标语言为中文时英译中，否则中译英 */
    static String translate(String text, String targetLanguage) {
        if (targetLanguage.toLowerCase(Locale.ROOT).startsWith("zh")) {
            Matcher matcher = ENGLISH_WORD.matcher(text);
            StringBuilder result = new StringBuilder();
            while (matcher.find()) {
                String word = EN_ZH.getOrDefault(matcher.group().toLowerCase(Locale.ROOT), matcher.group());
                matcher.appendReplacement(result, Matcher.quoteReplacement(word));
            }
            return matcher.appendTail(result).toString();
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length(); ) {
            String match = null;
            for (int length = Math.min(3, text.length() - i); length > 0 && match == null; length--) {
                match = ZH_EN.get(text.substring(i, i + length));
                if (match != null) {
                    if (result.length() > 0 && Character.isLetter(result.charAt(result.length() - 1))) {
                        result.append(' ');
                    }
                    result.append(match);
                    i += length;
                }
            }
            if (match == null) {
                result.append(text.charAt(i++));
            }
        }
        return result.toString();
    }

    /** AppWorlds：GET ?text=&from=&to=，每秒最多一次 */
    private static Reply appWorlds(HttpExchange exchange, Map<String, String> params, String body) {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            return new Reply(404, "{\"code\":404,\"msg\":\"not found\"}");
        }
        JsonObject answer = new JsonObject();
        synchronized (TranslationServer.class) {
            long now = System.currentTimeMillis();
            boolean tooFast = now - lastAppWorldsCall < 1000;
            lastAppWorldsCall = now;
            if (tooFast) {
                answer.addProperty("code", 429);
                answer.addProperty("msg", "免费用户接口访问频率为1次/秒!");
                return new Reply(200, answer.toString());
            }
        }
        if (!params.containsKey("text") || !params.containsKey("to")) {
            answer.addProperty("code", 400);
            answer.addProperty("msg", "缺少参数text或to");
        } else {
            answer.addProperty("code", 200);
            answer.addProperty("msg", "success");
            answer.addProperty("data", translate(params.get("text"), params.get("to")));
        }
        return new Reply(200, answer.toString());
    }

    /** 百度翻译：q、from、to、appid、salt、sign；每行原文一条结果 */
    private static Reply baidu(HttpExchange exchange, Map<String, String> params, String body) {
        JsonObject answer = new JsonObject();
        if (!params.containsKey("appid")) {
            answer.addProperty("error_code", "52003");
            answer.addProperty("error_msg", "UNAUTHORIZED USER");
        } else if (!params.containsKey("salt") || !params.containsKey("sign")) {
            answer.addProperty("error_code", "54001");
            answer.addProperty("error_msg", "Invalid Sign");
        } else if (!params.containsKey("q") || !params.containsKey("to")) {
            answer.addProperty("error_code", "54000");
            answer.addProperty("error_msg", "PARAM_FROM_TO_OR_Q_EMPTY");
        } else {
            answer.addProperty("from", params.getOrDefault("from", "auto"));
            answer.addProperty("to", params.get("to"));
            JsonArray results = new JsonArray();
            for (String line : params.get("q").split("\n", -1)) {
                JsonObject result = new JsonObject();
                result.addProperty("src", line);
                result.addProperty("dst", translate(line, params.get("to")));
                results.add(result);
            }
            answer.add("trans_result", results);
        }
        return new Reply(200, answer.toString());
    }

    /** DeepL：POST 表单 text、target_lang、source_lang，头 Authorization: DeepL-Auth-Key 密钥 */
    private static Reply deepl(HttpExchange exchange, Map<String, String> params, String body) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        // Any key after the prefix is accepted, whereas DeepL rejects unknown keys with 403. A
        // repeated text parameter keeps only its last value, where DeepL translates each one.
        if (authorization == null || !authorization.startsWith("DeepL-Auth-Key ")) {
            return new Reply(403, "{\"message\":\"Forbidden\"}");
        }
        if (!params.containsKey("text") || !params.containsKey("target_lang")) {
            // Only checks that target_lang is present, so an unsupported language code is never
            // rejected.
            return new Reply(400, "{\"message\":\"Value for 'target_lang' not supported.\"}");
        }
        String text = params.get("text");
        JsonObject translation = new JsonObject();
        translation.addProperty("detected_source_language", CHINESE.matcher(text).find() ? "ZH" : "EN");
        translation.addProperty("text", translate(text, params.get("target_lang")));
        JsonArray translations = new JsonArray();
        translations.add(translation);
        JsonObject answer = new JsonObject();
        answer.add("translations", translations);
        return new Reply(200, answer.toString());
    }

    /** Ollama：翻译最后一条用户消息中第一个 ": " 之后的文字，目标语言从其前面的提示中读出 */
    private static Reply ollama(HttpExchange exchange, Map<String, String> params, String body) {
        // Ollama streams chunks unless stream is false, but this always sends one finished reply.
        // It echoes the model name without running any model.
        JsonObject request = GSON.fromJson(body, JsonObject.class);
        String prompt = "";
        for (JsonElement message : request.getAsJsonArray("messages")) {
            if (message.getAsJsonObject().get("role").getAsString().equals("user")) {
                prompt = message.getAsJsonObject().get("content").getAsString();
            }
        }
        int split = prompt.indexOf(": ");
        String instruction = split < 0 ? "" : prompt.substring(0, split);
        String text = prompt.substring(split < 0 ? 0 : split + 2);
        JsonObject message = new JsonObject();
        message.addProperty("role", "assistant");
        message.addProperty("content", translate(text, instruction.contains("zh") ? "zh" : "en"));
        JsonObject answer = new JsonObject();
        answer.addProperty("model", request.has("model") ? request.get("model").getAsString() : "");
        answer.add("message", message);
        answer.addProperty("done", true);
        return new Reply(200, answer.toString());
    }

    private record Reply(int status, String json) {
    }

    private interface Protocol {
        Reply answer(HttpExchange exchange, Map<String, String> params, String body);
    }

    /** 读出查询参数与表单参数，交给协议处理，写回JSON */
    private static HttpHandler handler(Protocol protocol) {
        return exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
            if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
                parseForm(body, params);
            }
            Reply reply;
            try {
                reply = protocol.answer(exchange, params, body);
            } catch (RuntimeException e) {
                reply = new Reply(400, "{\"error\":\"bad request\"}");
            }
            byte[] bytes = reply.json().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(reply.status(), bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        };
    }

    private static void parseForm(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            params.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
    }
}
