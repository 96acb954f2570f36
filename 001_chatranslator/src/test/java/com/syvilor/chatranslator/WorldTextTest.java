/*
 * Tests sign text and floating entity names. Sign text is read through SignTextMixin's
 * translateSignText, which shows the original until the translation arrives and the cached
 * translation after that. The checkhover command batch-translates visible names near the player.
 * The startup check must read and rename entities on the client thread. A watched armor stand,
 * placed before start, records the names of the threads that touch its name.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilor.chatranslator.mixin.SignTextMixin;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_638;
import net.minecraft.class_8113;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 告示牌与悬浮文本
 */
class WorldTextTest {
    /** 启动前就在玩家附近的盔甲架，记下读写它名字的线程 */
    private static final Set<String> NAME_THREADS = ConcurrentHashMap.newKeySet();
    /**
     * A copy taken right after the startup rename, so later tests that touch WATCHED cannot change
     * it.
     */
    private static Set<String> startupNameThreads;
    /**
     * Placed at 1, 64, 1, inside the loaded chunks near the player.
     */
    private static final class_1531 WATCHED = new class_1531(new class_2338(1, 64, 1)) {
        @Override
        public class_2561 method_5797() {
            NAME_THREADS.add(Thread.currentThread().getName());
            return super.method_5797();
        }

        @Override
        public void method_5665(class_2561 name) {
            NAME_THREADS.add(Thread.currentThread().getName());
            super.method_5665(name);
        }
    };

    @BeforeAll
    static void start() throws Exception {
        // The name is set before the set of threads is cleared, so only name accesses from start
        // onward are recorded.
        WATCHED.method_5665(class_2561.method_43470("come here"));
        WATCHED.method_5880(true);
        TestHost.CLIENT.field_1687.addEntity(WATCHED);
        NAME_THREADS.clear();
        TestHost.start(null);
        // Waits until the startup check has renamed the stand.
        TestHost.await(() -> WATCHED.method_5477().getString().equals("来 这里"));
        startupNameThreads = Set.copyOf(NAME_THREADS);
    }

    @BeforeEach
    void resetStats() {
        // Only the statistics are reset. Config and world entities stay as earlier tests left
        // them.
        TranslationService.resetApiStats();
    }

    private static String readSign(String text) {
        // The callback is cancellable and starts with the sign's own text as its return value.
        // Whatever value it holds after the mixin runs is what this method returns.
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("getText", true, class_2561.method_43470(text));
        TestHost.invoke(new SignTextMixin(), "translateSignText", cir);
        return cir.getReturnValue().getString();
    }

    @Test
    void signTextIsTranslatedOnceThenCached() {
        // 不等待翻译：译文到达前显示原文
        assertEquals("hello world", readSign("hello world"));
        // Polls until a read returns the cached translation. A total of one API call shows that
        // repeated reads sent no new requests.
        TestHost.await(() -> readSign("hello world").equals("你好 世界"));
        assertEquals("API调用统计: 总调用次数 1, 节省请求次数 0", TranslationService.getApiStats());
    }

    @Test
    void failedSignTranslationKeepsTheOriginalText() throws Exception {
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.defaultApiUrl", 200,
                "{\"code\":500,\"msg\":\"服务器错误\"}")) {
            // The code 500 answer makes this sign's translation fail.
            readSign("good night");
            // 翻译服务单线程按序执行：下一个请求结束时，告示牌的翻译已处理完
            TranslationService.translateAsync("x").exceptionally(e -> null).get();
        }
        // After the failed request, reading the sign again still returns the original text.
        assertEquals("good night", readSign("good night"));
    }

    @Test
    void periodicCheckReadsAndRenamesOnTheClientThread() {
        // Reading and renaming during the startup check both happened only on the thread named
        // "Render thread".
        assertEquals(Set.of("Render thread"), startupNameThreads);
    }

    @Test
    void checkhoverBatchTranslatesNamesNearThePlayer() throws Exception {
        // The stands at 3 and 20 are expected to be translated, while the one at 200 keeps its
        // name.
        class_1531 first = TestHost.armorStand("hello world", 3);
        class_1531 second = TestHost.armorStand("good night", 20);
        class_1531 farAway = TestHost.armorStand("welcome", 200);
        // textDisplay is not an armor stand, but its name joins the same batch.
        class_8113.class_8123 textDisplay = new class_8113.class_8123(new class_2338(4, 64, 4), class_2561.method_43470("good game"));
        TestHost.CLIENT.field_1687.addEntity(textDisplay);

        TestHost.command("checkhover");

        TestHost.await(() -> first.method_5797().getString().equals("你好 世界")
                && second.method_5797().getString().equals("好 晚上")
                && textDisplay.method_5797() != null && textDisplay.method_5797().getString().equals("好 游戏"));
        assertEquals("welcome", farAway.method_5797().getString());
        // All the names were translated with a single API call.
        assertTrue(TranslationService.getApiStats().startsWith("API调用统计: 总调用次数 1,"));
    }

    @Test
    void answerWithTooFewPartsLeavesNamesUnchanged() throws Exception {
        class_1531 armorStand = TestHost.armorStand("good morning", 5);
        try (TestHost.FakeApi api = new TestHost.FakeApi("chatranslator.defaultApiUrl", 200,
                "{\"code\":200,\"msg\":\"success\",\"data\":\"早上好\"}")) {
            TestHost.command("checkhover");
            // 翻译服务单线程按序执行：下一个请求完成时，上一批结果已处理完
            TranslationService.translateAsync("x").get();
        }
        assertEquals("good morning", armorStand.method_5797().getString());
    }

    @Test
    void knownNamesUseTheCacheAndANewWorldIsCheckedAgain() throws Exception {
        class_1531 armorStand = TestHost.armorStand("my house", 6);
        TestHost.command("checkhover");
        TestHost.await(() -> armorStand.method_5797().getString().equals("我的 房子"));

        // 另一个实体显示同样的名字：直接用缓存的译文
        class_1297 villager = new class_1297("村民", new class_2338(7, 64, 7));
        villager.method_5665(class_2561.method_43470("my house"));
        villager.method_5880(true);
        TestHost.CLIENT.field_1687.addEntity(villager);
        TestHost.command("checkhover");
        TestHost.await(() -> villager.method_5797().getString().equals("我的 房子"));

        // 换到另一个世界：实体ID会重新使用
        class_638 previous = TestHost.CLIENT.field_1687;
        TestHost.CLIENT.field_1687 = new class_638();
        try {
            // This stand reports the same id as the earlier one. If handled ids were remembered
            // across worlds, it would be skipped and the wait below would time out.
            class_1531 sameId = new class_1531(new class_2338(1, 64, 1)) {
                @Override
                public int method_5628() {
                    return armorStand.method_5628();
                }
            };
            sameId.method_5665(class_2561.method_43470("go home"));
            sameId.method_5880(true);
            TestHost.CLIENT.field_1687.addEntity(sameId);
            TestHost.command("checkhover");
            TestHost.await(() -> sameId.method_5797().getString().equals("去 家"));
        } finally {
            // The original world is put back even if the wait fails, because CLIENT is shared by
            // every later test.
            TestHost.CLIENT.field_1687 = previous;
        }
    }
}
