/*
 * Starts the client with a config file that turns on showOriginalMessage. It then checks that the
 * entrypoint loaded that setting, created the chat processor, registered the five listed commands,
 * and ran the floating-text translator once at startup.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syvilor.chatranslator.config.ModConfig;

import java.util.List;

import net.minecraft.class_1531;

import org.junit.jupiter.api.Test;

class StartTest {
    @Test
    void entrypointLoadsSettingsRegistersCommandsAndStartsFloatingTextTranslator() throws Exception {
        // The armor stand is placed before start, so its rename can only come from the startup
        // check and not from a later checkhover command.
        class_1531 armorStand = TestHost.armorStand("hello world", 3);

        TestHost.start("{\"showOriginalMessage\": true}");

        assertTrue(ModConfig.shouldShowOriginalMessage());
        assertNotNull(ChatTranslatorMod.getChatProcessor());
        for (String command : List.of("chattranslator", "translator", "chattranslator:toggle", "checkhover", "clickevent")) {
            assertNotNull(TestHost.DISPATCHER.getRoot().getChild(command), command);
        }
        // 悬浮文本翻译器一启动就检查一次玩家周围
        TestHost.await(() -> armorStand.method_5797().getString().equals("你好 世界"));
    }
}
