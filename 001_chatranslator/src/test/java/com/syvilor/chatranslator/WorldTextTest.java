package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilor.chatranslator.mixin.SignTextMixin;
import com.syvilor.chatranslator.network.TranslationService;

import net.minecraft.class_1531;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 告示牌与悬浮文本
 */
class WorldTextTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @BeforeEach
    void resetStats() {
        TranslationService.resetApiStats();
    }

    private static String readSign(String text) {
        CallbackInfoReturnable<class_2561> cir = new CallbackInfoReturnable<>("getText", true, class_2561.method_43470(text));
        TestHost.invoke(new SignTextMixin(), "translateSignText", cir);
        return cir.getReturnValue().getString();
    }

    @Test
    void signTextIsTranslatedOnceThenCached() {
        assertEquals("你好 世界", readSign("hello world"));
        assertEquals("你好 世界", readSign("hello world"));
        assertEquals("API调用统计: 总调用次数 1, 节省请求次数 0", TranslationService.getApiStats());
    }

    @Test
    void checkhoverBatchTranslatesNamesNearThePlayer() throws Exception {
        class_1531 first = TestHost.armorStand("hello world", 3);
        class_1531 second = TestHost.armorStand("good night", 20);
        class_1531 farAway = TestHost.armorStand("welcome", 200);

        TestHost.command("checkhover");

        TestHost.await(() -> first.method_5797().getString().equals("你好 世界")
                && second.method_5797().getString().equals("好 晚上"));
        assertEquals("welcome", farAway.method_5797().getString());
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
}
