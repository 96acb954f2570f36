/*
 * Builds a small client for tests in static fields. The chat HUD's add method runs ChatHudMixin's
 * onAddMessage. The player's network handler runs ClientPlayNetworkHandlerMixin's
 * onSendChatMessage and sends registered commands to the shared dispatcher. The world has a 5 by 5
 * block of chunks loaded. start writes or deletes the config file, starts the local translation
 * server, points the default, Baidu and DeepL endpoint properties at it, then runs the client
 * entrypoint and registers commands. Tests feed input through recv, command and the network
 * handler, and poll for asynchronous results with await and awaitChat.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.sun.net.httpserver.HttpServer;
import com.syvilor.chatranslator.mixin.ChatHudMixin;
import com.syvilor.chatranslator.mixin.ClientPlayNetworkHandlerMixin;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1531;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_338;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import stubs.translation.TranslationServer;

/**
 * 测试用宿主：像示例宿主一样搭好客户端（玩家 Steve，周围区块已加载的世界），
 * 聊天框和网络处理器经反射运行混入类的处理方法，翻译API指向本机的翻译服务替身。
 */
public final class TestHost {
    /**
     * One dispatcher for all tests. start registers commands into it, and the network handler
     * below uses it to decide whether a command belongs to the mod.
     */
    public static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    public static final class_310 CLIENT = new class_310();
    /**
     * Base URL of the server started by the most recent start call.
     */
    public static String translationServerUrl;

    static {
        // The static block runs once per JVM, so every test class shares this client, HUD, player
        // and world.
        CLIENT.field_1705 = new class_329(new class_338() {
            @Override
            public void method_1812(class_2561 message) {
                // The mixin handler runs before the message is stored. Its CallbackInfo is created
                // as not cancellable, and super is called unconditionally, so the message is
                // always added afterwards.
                invoke(new ChatHudMixin(), "onAddMessage", message, new CallbackInfo("addMessage", false));
                super.method_1812(message);
            }
        });
        CLIENT.field_1724 = new class_746("Steve", new class_2338(0, 64, 0), new class_634() {
            @Override
            public void method_45729(String message) {
                // This CallbackInfo is cancellable, so the mixin can hold a message back. Only a
                // message that was not cancelled is passed on to super.
                CallbackInfo ci = new CallbackInfo("sendChatMessage", true);
                invoke(new ClientPlayNetworkHandlerMixin(), "onSendChatMessage", message, ci);
                if (!ci.isCancelled()) {
                    super.method_45729(message);
                }
            }

            @Override
            public void method_45731(String command) {
                // A command is looked up by its first word. If that word is not registered, the
                // command goes to super unchanged; for example, "spawn here" looks up spawn, finds
                // nothing, and is passed on.
                if (DISPATCHER.getRoot().getChild(command.split(" ")[0]) == null) {
                    super.method_45731(command);
                    return;
                }
                try {
                    command(command);
                } catch (CommandSyntaxException e) {
                    // A syntax error in one of the mod's own commands fails the test immediately.
                    throw new AssertionError(e);
                }
            }
        });
        CLIENT.field_1687 = new class_638();
        // Chunks from -2 to 2 on both axes, 25 in all, around the player at block 0, 64, 0.
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                CLIENT.field_1687.loadChunk(x, z);
            }
        }
    }

    private TestHost() {
    }

    /** 写入（configJson 为 null 时删除）配置文件，启动翻译服务替身，再像 Fabric 一样调用入口并注册命令 */
    public static void start(String configJson) throws Exception {
        // The file is always deleted first, so a start never picks up settings left by an earlier
        // one. With null, the mod starts with no config file.
        Path config = Paths.get("config", "chatranslator.json");
        Files.deleteIfExists(config);
        if (configJson != null) {
            Files.createDirectories(config.getParent());
            Files.writeString(config, configJson);
        }
        // Port 0 lets the system pick a free port, which is then read back to build the URLs.
        HttpServer server = TranslationServer.start(0);
        translationServerUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        // All three endpoint properties are set before the entrypoint runs. Each start call
        // overwrites them with the new server's address.
        System.setProperty("chatranslator.defaultApiUrl", translationServerUrl + "/");
        System.setProperty("chatranslator.baiduApiUrl", translationServerUrl + "/api/trans/vip/translate");
        System.setProperty("chatranslator.deeplApiUrl", translationServerUrl + "/v2/translate");
        ((ClientModInitializer) entrypoint("client")).onInitializeClient();
        // Commands are registered after initialization, so the entrypoint must already have added
        // its callback to EVENT.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new class_7157());
    }

    /** 按 fabric.mod.json 创建入口对象 */
    public static Object entrypoint(String name) throws Exception {
        try (Reader reader = new InputStreamReader(TestHost.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            // Takes the first class name listed under entrypoints.<name> and creates it with its
            // no-argument constructor. A missing key or an empty list throws.
            String className = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonObject("entrypoints")
                    .getAsJsonArray(name).get(0).getAsString();
            return Class.forName(className).getDeclaredConstructor().newInstance();
        }
    }

    /** 像织入后的代码一样调用混入类的私有处理方法 */
    public static void invoke(Object mixin, String handler, Object... args) {
        try {
            // Every declared method with this name is invoked with the same arguments, so
            // overloads sharing the name would all be called. An exception thrown by the handler
            // arrives wrapped and is rethrown as an AssertionError.
            for (Method method : mixin.getClass().getDeclaredMethods()) {
                if (method.getName().equals(handler)) {
                    method.setAccessible(true);
                    method.invoke(mixin, args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static class_338 hud() {
        return CLIENT.field_1705.method_1743();
    }

    public static class_634 network() {
        return CLIENT.field_1724.field_3944;
    }

    /** 服务器发来一条消息 */
    public static void recv(String message) {
        // Plain text with no style and no siblings, the same form in which received chat reaches
        // the HUD.
        hud().method_1812(class_2561.method_43470(message));
    }

    public static void command(String command) throws CommandSyntaxException {
        // A new source is made for each call, and a syntax error propagates to the caller.
        DISPATCHER.execute(command, new FabricClientCommandSource());
    }

    public static List<String> chat() {
        // Returns a snapshot of the plain string of every HUD line, in order.
        return hud().messages.stream().map(class_2561::getString).toList();
    }

    public static class_2561 awaitChat(String text) {
        await(() -> chat().contains(text));
        // After the wait, the first message whose whole string equals text is returned, so its
        // styles and click events can be inspected.
        return hud().messages.stream().filter(message -> message.getString().equals(text)).findFirst().orElseThrow();
    }

    public static void await(BooleanSupplier condition) {
        // Polls every 50 ms for up to 20 seconds, and on timeout the failure message includes the
        // current chat lines. The condition is checked before the deadline, so a condition that is
        // already true returns at once.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("等待超时，聊天框: " + chat());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** 在 (x, 64, x) 放一个名字可见的盔甲架 */
    public static class_1531 armorStand(String name, int x) {
        // x is used for both horizontal coordinates, so armorStand(name, 3) stands at 3, 64, 3. A
        // larger x moves it farther from the player.
        class_1531 armorStand = new class_1531(new class_2338(x, 64, x));
        armorStand.method_5665(class_2561.method_43470(name));
        armorStand.method_5880(true);
        CLIENT.field_1687.addEntity(armorStand);
        return armorStand;
    }

    /** 测试自己的翻译API：记下每个请求，依次给出 answers 中的回答（最后一个重复），可把一个端点属性暂时指向自己 */
    public static final class FakeApi implements AutoCloseable {
        /**
         * query is the raw URL query, body is the raw request body, and authorization is the first
         * Authorization header, or null if there is none.
         */
        public record Request(String query, String body, String authorization) {
        }

        /**
         * The server's handler thread adds entries while the test thread reads them, so the list
         * must allow concurrent access.
         */
        public final List<Request> requests = new CopyOnWriteArrayList<>();
        private final HttpServer server;
        private final String property;
        private final String previous;

        public FakeApi(String property, int status, String... answers) throws IOException {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", exchange -> {
                requests.add(new Request(exchange.getRequestURI().getRawQuery(),
                        new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8),
                        exchange.getRequestHeaders().getFirst("Authorization")));
                // The size is read after this request was added, so the n-th request gets
                // answers[n-1], and every request past the last answer gets the last one. With two
                // answers, the first request gets answers[0] and every later request gets
                // answers[1].
                byte[] answer = answers[Math.min(requests.size(), answers.length) - 1].getBytes(StandardCharsets.UTF_8);
                // Every answer uses the same status code.
                exchange.sendResponseHeaders(status, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            server.start();
            this.property = property;
            // The prior value is kept so that close can put it back.
            this.previous = property == null ? null : System.setProperty(property, url());
        }

        public String url() {
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        /** 第 index 个请求的表单或查询参数 */
        public Map<String, String> params(int index) {
            Request request = requests.get(index);
            Map<String, String> params = new HashMap<>();
            // A form body takes priority, and the URL query is used only when the body is empty.
            // Each pair must contain "=" and is split at the first one, so a value may itself
            // contain "=". For example, "text=good+evening&to=zh-CN" gives text "good evening". A
            // repeated key keeps its last value.
            for (String pair : (request.body().isEmpty() ? request.query() : request.body()).split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(keyValue[0], URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
            return params;
        }

        @Override
        public void close() {
            // Stops the server immediately, then restores the endpoint property if one was
            // redirected.
            server.stop(0);
            if (property != null) {
                System.setProperty(property, previous);
            }
        }
    }
}
