// 示例宿主：扮演 Fabric 加载器、Minecraft 客户端与 Mixin 的角色，启动模组并从标准输入读取玩家的操作。
// 聊天框的消息打印到标准输出，日志写到标准错误。
package example;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.brigadier.CommandDispatcher;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.api.ConfigCategory;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2338;
import net.minecraft.class_2558;
import net.minecraft.class_2561;
import net.minecraft.class_2625;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_338;
import net.minecraft.class_634;
import net.minecraft.class_638;
import net.minecraft.class_7157;
import net.minecraft.class_746;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class ExampleHost {
    /**
     * Client-side command tree, empty until the registration event fires in main; NetworkHandler
     * checks it to decide between running a command locally and sending it to the server.
     */
    private static final CommandDispatcher<FabricClientCommandSource> DISPATCHER = new CommandDispatcher<>();
    /**
     * One source shared by every local command, so command output and the errors reported by
     * NetworkHandler go through the same object.
     */
    private static final FabricClientCommandSource SOURCE = new FabricClientCommandSource();
    /**
     * Filled once by loadMixins before the client exists; inject scans it in the order the
     * handlers were registered.
     */
    private static final List<Injection> INJECTIONS = new ArrayList<>();
    /**
     * Written on the client thread after each task and read by the main thread in the exit loop,
     * hence volatile.
     */
    private static volatile long lastActivity = System.currentTimeMillis();
    private static class_310 client;
    private static ModMenuApi modMenu;

    /** 一个 @Inject 处理方法：目标方法名、注入点与混入类实例 */
    private record Injection(String method, String at, Object mixin, Method handler) {
    }

    /**
     * Mixin handlers are registered before the client is built, so the first message already
     * passes through them, and the player and loaded chunks exist before any entry point runs.
     */
    public static void main(String[] args) throws Exception {
        JsonObject mod = readJson("fabric.mod.json");
        for (JsonElement mixinConfig : mod.getAsJsonArray("mixins")) {
            loadMixins(readJson(mixinConfig.getAsString()));
        }

        // 客户端：玩家 Steve 站在视距内区块都已加载的世界里；客户端线程上的任务都算作活动
        client = new class_310() {
            @Override
            public void execute(Runnable task) {
                super.execute(() -> {
                    task.run();
                    // Stamped after the task finishes, so a slow task counts as activity until it
                    // ends, and tasks queued later by background work keep the exit loop waiting
                    // too.
                    lastActivity = System.currentTimeMillis();
                });
            }
        };
        client.field_1705 = new class_329(new ChatHud());
        client.field_1724 = new class_746("Steve", new class_2338(0, 64, 0), new NetworkHandler());
        client.field_1687 = new class_638();
        // Loads a square of chunks around the origin: a view distance of 2 loads x and z from -2
        // to 2, which is 25 chunks.
        int viewDistance = client.field_1690.method_42503().method_41753();
        for (int x = -viewDistance; x <= viewDistance; x++) {
            for (int z = -viewDistance; z <= viewDistance; z++) {
                client.field_1687.loadChunk(x, z);
            }
        }

        // Fabric：调用入口，再用客户端命令分发器触发命令注册事件
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        for (JsonElement entrypoint : entrypoints.getAsJsonArray("client")) {
            ((ClientModInitializer) create(entrypoint.getAsString())).onInitializeClient();
        }
        // Only the first modmenu entry point is used; the config action opens its screen.
        modMenu = (ModMenuApi) create(entrypoints.getAsJsonArray("modmenu").get(0).getAsString());
        // Fired after the entry points because the mod registers its command callback inside
        // onInitializeClient; if fired earlier, that callback would not exist yet and its command
        // would be missing.
        ClientCommandRegistrationCallback.EVENT.invoker().register(DISPATCHER, new class_7157());
        System.out.println("[宿主] 已进入游戏，玩家 Steve。输入 /命令、say、recv、click、sign、entity、entities、config、wait");

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Lines are handled one at a time: each waits for its task on the client thread before the
        // next line is read.
        for (String line; (line = in.readLine()) != null; ) {
            String input = line.strip();
            if (input.startsWith("wait ")) {
                // For example, wait 1.5 sleeps the main thread for 1500 ms while the client thread
                // keeps running queued work.
                Thread.sleep((long) (Double.parseDouble(input.substring(5)) * 1000));
            } else if (!input.isEmpty()) {
                // Runs the line on the client thread; get blocks until it is done, and a failure
                // is printed instead of ending the input loop.
                FutureTask<Void> task = new FutureTask<>(() -> handle(input), null);
                client.execute(task);
                try {
                    task.get();
                } catch (ExecutionException e) {
                    System.out.println("[宿主] 无法执行 '" + input + "': " + e.getCause());
                }
            }
        }

        // 输入结束：等待进行中的翻译，客户端安静5秒（最多2分钟）后退出
        long deadline = System.currentTimeMillis() + 120_000;
        // Polls every 200 ms until 5 s pass with no client task, or 120 s in all; if the last task
        // ended at time t, the exit comes between t+5 and about t+5.2 s.
        while (System.currentTimeMillis() - lastActivity < 5000 && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        System.exit(0);
    }

    /** 在客户端线程上执行一行玩家操作 */
    private static void handle(String input) {
        // Splits off the first word: say hello world gives the action say with the argument hello
        // world.
        String[] parts = input.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        class_634 networkHandler = client.field_1724.field_3944;
        // Any input starting with a slash takes the command branch, so /say x is a command, not
        // the say action.
        switch (input.startsWith("/") ? "/" : parts[0]) {
            case "/" -> networkHandler.method_45731(input.substring(1));
            case "say" -> networkHandler.method_45729(argument);
            // Feeds text into the chat hud as if it came from the server; ChatHud below runs the
            // addMessage injections first.
            case "recv" -> client.field_1705.method_1743().method_1812(class_2561.method_43470(argument));
            case "click" -> click(networkHandler);
            case "sign" -> readSign(argument);
            case "entity" -> {
                class_1531 armorStand = new class_1531(new class_2338(2, 64, 2));
                armorStand.method_5665(class_2561.method_43470(argument));
                armorStand.method_5880(true);
                client.field_1687.addEntity(armorStand);
                System.out.println("[宿主] 盔甲架 #" + armorStand.method_5628() + " 出现在玩家附近: " + argument);
            }
            case "entities" -> {
                for (class_1297 entity : client.field_1687.getEntities()) {
                    System.out.println("[宿主] 实体 #" + entity.method_5628() + ": " + entity.method_5477().getString());
                }
            }
            case "config" -> config(argument);
            default -> System.out.println("[宿主] 未知的输入: " + input);
        }
    }

    /** 点击最新一条带点击事件的聊天消息，像游戏一样执行其中的命令 */
    private static void click(class_634 networkHandler) {
        // Walks from the newest message back and clicks only the first one whose text tree holds a
        // click event.
        List<class_2561> messages = client.field_1705.method_1743().messages;
        for (int i = messages.size() - 1; i >= 0; i--) {
            class_2558 clickEvent = findClickEvent(messages.get(i));
            if (clickEvent != null) {
                System.out.println("[宿主] 点击: " + messages.get(i).getString());
                String command = clickEvent.getValue();
                // A value starting with a slash runs as a command; any other value is sent as chat
                // and so passes the sendChatMessage injections.
                if (command.startsWith("/")) {
                    networkHandler.method_45731(command.substring(1));
                } else {
                    networkHandler.method_45729(command);
                }
                return;
            }
        }
        System.out.println("[宿主] 聊天框中没有可点击的消息");
    }

    private static class_2558 findClickEvent(class_2561 text) {
        // Depth-first: the text's own style wins, then each sibling in order together with its
        // descendants; the loop stops at the first event found.
        class_2558 clickEvent = text.method_10866().method_10970();
        for (int i = 0; clickEvent == null && i < text.method_10855().size(); i++) {
            clickEvent = findClickEvent(text.method_10855().get(i));
        }
        return clickEvent;
    }

    /** 渲染并读取一块告示牌的文字：告示牌Mixin的RETURN处理方法依次改写返回值 */
    private static void readSign(String text) {
        // The render HEAD handlers run first on a new sign block entity; then the getText RETURN
        // handlers may replace the value held in cir.
        inject("render", "HEAD", new class_2625(new class_2338(1, 64, 0)), new CallbackInfo("render", false));
        // Cancellable and seeded with the original text, so a handler can swap the return value,
        // and the printout shows whatever value the handlers left.
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("getText", true, class_2561.method_43470(text));
        inject("getText", "RETURN", cir);
        System.out.println("[宿主] 告示牌: " + cir.getReturnValue().getString());
    }

    /** Mod Menu：打开配置界面，列出配置项；给出“序号 值”时修改该项并保存 */
    private static void config(String argument) {
        ClothConfigScreen screen = (ClothConfigScreen) modMenu.getModConfigScreenFactory().create(null);
        // Flattened across categories in listing order, so the 1-based number printed below
        // indexes this list.
        List<AbstractConfigListEntry<?>> entries = new ArrayList<>();
        screen.getCategories().forEach(category -> entries.addAll(category.getEntries()));
        if (!argument.isEmpty()) {
            String[] change = argument.split(" ", 2);
            // config 3 en-US sets the third entry to en-US, and config 3 alone sets it to an empty
            // string; a bad or out-of-range number throws, and main prints the failure.
            AbstractConfigListEntry<?> entry = entries.get(Integer.parseInt(change[0]) - 1);
            entry.setValue(change.length > 1 ? change[1] : "");
            screen.saveAll();
            System.out.println("[配置界面] 已保存 " + entry.getFieldName().getString() + " = " + entry.getValue());
            return;
        }
        System.out.println("[配置界面] " + screen.getTitle().getString());
        // Numbering runs on across categories so that it matches the flattened list above.
        int number = 0;
        for (ConfigCategory category : screen.getCategories()) {
            System.out.println("[配置界面] " + category.getName().getString());
            for (AbstractConfigListEntry<?> entry : category.getEntries()) {
                System.out.println("[配置界面]   " + (++number) + ". " + entry.getFieldName().getString() + " = "
                        + entry.getValue() + "（默认 " + entry.getDefaultValue() + "）");
            }
        }
    }

    /** 聊天框：每条消息加入前运行注入 addMessage 头部的处理方法 */
    private static class ChatHud extends class_338 {
        @Override
        public void method_1812(class_2561 message) {
            // Handlers see the message before it is stored; this CallbackInfo is made
            // non-cancellable, and super always runs.
            inject("addMessage", "HEAD", message, new CallbackInfo("addMessage", false));
            super.method_1812(message);
        }
    }

    /** 网络处理器：聊天消息先经过 sendChatMessage 头部的注入，被取消就不发送；命令由 Fabric 拦截 */
    private static class NetworkHandler extends class_634 {
        @Override
        public void method_45729(String message) {
            // Cancellable: a handler that cancels keeps the message from reaching the server and
            // from being printed.
            CallbackInfo ci = new CallbackInfo("sendChatMessage", true);
            inject("sendChatMessage", "HEAD", message, ci);
            if (!ci.isCancelled()) {
                super.method_45729(message);
                System.out.println("[宿主] 发送到服务器: " + message);
            }
        }

        /** 客户端分发器认识的命令在本地执行，出错时以红字显示；其他命令发给服务器 */
        @Override
        public void method_45731(String command) {
            // Only the first word is looked up among the root's literal children; anything the
            // client tree does not know goes to the server unchanged.
            if (DISPATCHER.getRoot().getChild(command.split(" ", 2)[0]) == null) {
                super.method_45731(command);
                System.out.println("[宿主] 发送到服务器: /" + command);
                return;
            }
            try {
                // Parse errors and exceptions thrown by a command body both end up as error text
                // through the shared source.
                DISPATCHER.execute(command, SOURCE);
            } catch (Exception e) {
                SOURCE.sendError(class_2561.method_43470(e.getMessage()));
            }
        }
    }

    /** Mixin：读取混入配置，登记每个 @Inject 处理方法（私有，经反射调用） */
    private static void loadMixins(JsonObject config) throws ReflectiveOperationException {
        for (JsonElement name : config.getAsJsonArray("client")) {
            Class<?> mixinClass = Class.forName(config.get("package").getAsString() + "." + name.getAsString());
            // One instance per mixin class, shared by all its handlers; the class needs a
            // no-argument constructor.
            Object mixin = mixinClass.getDeclaredConstructor().newInstance();
            for (Method handler : mixinClass.getDeclaredMethods()) {
                Inject inject = handler.getAnnotation(Inject.class);
                if (inject != null) {
                    // Handlers are private, so reflective access is opened before they are
                    // invoked.
                    handler.setAccessible(true);
                    for (String method : inject.method()) {
                        for (At at : inject.at()) {
                            // Strips a descriptor or wildcard so that lookups use the bare name:
                            // sendChatMessage(Ljava/lang/String;)V and render* become
                            // sendChatMessage and render.
                            INJECTIONS.add(new Injection(method.replaceAll("[*(].*", ""), at.value(), mixin, handler));
                        }
                    }
                }
            }
        }
    }

    /** 运行注入在 method 的 at 处的所有处理方法 */
    private static void inject(String method, String at, Object... args) {
        // Every match runs, in registration order; args pass through as given, so each handler for
        // that method and point must accept exactly this argument list.
        for (Injection injection : INJECTIONS) {
            if (injection.method().equals(method) && injection.at().equals(at)) {
                try {
                    injection.handler().invoke(injection.mixin(), args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection layer so main reports the handler's own exception.
                    throw new RuntimeException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private static Object create(String className) throws ReflectiveOperationException {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }

    private static JsonObject readJson(String resource) throws Exception {
        // A missing resource gives a null stream, and InputStreamReader then throws
        // NullPointerException.
        try (InputStreamReader reader = new InputStreamReader(
                ExampleHost.class.getClassLoader().getResourceAsStream(resource), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, JsonObject.class);
        }
    }
}
