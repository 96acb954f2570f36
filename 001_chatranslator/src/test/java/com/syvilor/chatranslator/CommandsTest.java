/*
 * Runs client commands through TestHost's shared dispatcher and checks their effects. Settings
 * changed by commands must survive ModConfig.load until reset. The help, status and stats commands
 * answer in the chat HUD. The toggle command switches a stored message between its original and
 * its translation. clickevent either runs one of the mod's commands or hands the command to the
 * network handler. The Mod Menu config screen edits and saves settings. Each test resets the
 * config and clears the HUD and the sent list, because all of these are static and shared across
 * tests.
 */
package com.syvilor.chatranslator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.data.MessageData;
import com.syvilor.chatranslator.data.MessageManager;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.terraformersmc.modmenu.api.ModMenuApi;
import me.shedaniel.clothconfig2.api.AbstractConfigListEntry;
import me.shedaniel.clothconfig2.gui.ClothConfigScreen;
import net.minecraft.class_124;
import net.minecraft.class_2561;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 命令与配置界面
 */
class CommandsTest {
    @BeforeAll
    static void start() throws Exception {
        TestHost.start(null);
    }

    @BeforeEach
    void resetSettings() {
        ModConfig.resetToDefault();
        // 命令反馈中的分隔线不要触发Tellraw翻译
        ModConfig.setTranslateTellraw(false);
        // Several tests compare the whole chat or the whole sent list, so both must start empty.
        TestHost.hud().messages.clear();
        TestHost.network().sent.clear();
    }

    @Test
    void configCommandsChangeSettingsThatSurviveReloadUntilReset() throws Exception {
        // The DeepL key is given in quotes and is stored without them, as k:fx.
        for (String command : List.of("chattranslator disable", "chattranslator source en-US", "chattranslator target ja-JP",
                "chattranslator delay 10000", "chattranslator showOriginal true", "chattranslator api baidu",
                "chattranslator baidu appid 2015", "chattranslator baidu secret s3cret", "chattranslator deepl key \"k:fx\"")) {
            TestHost.command(command);
        }

        // Every value is checked after ModConfig.load, so each one must survive a reload of the
        // config and not only sit in memory.
        ModConfig.load();
        assertFalse(ModConfig.isTranslationEnabled());
        assertEquals("en-US", ModConfig.getSourceLanguage());
        assertEquals("ja-JP", ModConfig.getTargetLanguage());
        assertEquals(10000, ModConfig.getTranslationDelay());
        assertTrue(ModConfig.shouldShowOriginalMessage());
        assertEquals("baidu", ModConfig.getTranslationAPI());
        assertEquals("2015", ModConfig.getBaiduAppId());
        assertEquals("s3cret", ModConfig.getBaiduSecretKey());
        assertEquals("k:fx", ModConfig.getDeeplApiKey());

        TestHost.command("chattranslator enable");
        assertTrue(ModConfig.isTranslationEnabled());
        // A delay of 10000 is accepted and 10001 throws a syntax exception, so the upper bound is
        // 10000 inclusive. The rejected command leaves the previous value in place.
        assertThrows(CommandSyntaxException.class, () -> TestHost.command("chattranslator delay 10001"));
        assertEquals(10000, ModConfig.getTranslationDelay());

        // reset restores the defaults, including the default API name and an empty DeepL key, and
        // these also survive load.
        TestHost.command("chattranslator reset");
        ModConfig.load();
        assertEquals("zh-CN", ModConfig.getTargetLanguage());
        assertEquals("default", ModConfig.getTranslationAPI());
        assertEquals("", ModConfig.getDeeplApiKey());
    }

    @Test
    void helpStatusAndStatsCommandsAnswerInChat() throws Exception {
        TestHost.command("chattranslator target en-US");
        // The bare command and the translator alias both print help together with the current
        // settings. The target line shows the change made just before.
        TestHost.command("chattranslator");
        assertTrue(TestHost.chat().containsAll(List.of("/chattranslator reset - 重置所有配置为默认值", "目标语言: en-US")));

        TestHost.hud().messages.clear();
        TestHost.command("translator");
        assertTrue(TestHost.chat().containsAll(List.of("===== 聊天翻译命令帮助 =====", "当前API: default")));

        TestHost.hud().messages.clear();
        TestHost.command("chattranslator status");
        // status writes its header as the first chat line.
        assertEquals("===== 当前配置 =====", TestHost.chat().get(0));
        assertTrue(TestHost.chat().contains("启用状态: 启用"));

        TestHost.command("chattranslator resetStats");
        TestHost.command("chattranslator stats");
        // Only the last two lines are compared: resetStats answers first, then stats shows zero
        // for both counts.
        assertEquals(List.of("已重置API调用统计", "API调用统计: 总调用次数 0, 节省请求次数 0"),
                TestHost.chat().subList(TestHost.chat().size() - 2, TestHost.chat().size()));
    }

    @Test
    void toggleShowsTheOtherTextAndAnswersUnknownIdInRed() throws Exception {
        // The message returned here carries the id that the toggle command looks up.
        MessageData message = MessageManager.addMessage("hello", "你好", "Bob");

        TestHost.command("chattranslator:toggle " + message.getId());
        TestHost.command("chattranslator:toggle " + message.getId());
        TestHost.command("chattranslator:toggle no-such-id");

        // Toggling starts from the translation. The first toggle shows the original marked [原],
        // the second shows the translation marked [译] again, and an unknown id writes a single
        // error line.
        assertEquals(List.of("<Bob> [原] hello", "<Bob> [译] 你好", "无法切换消息显示：未找到指定消息"), TestHost.chat());
        class_2561 error = TestHost.hud().messages.get(2);
        // The third line, the error, carries the color field_1061.
        assertEquals(class_124.field_1061, error.method_10866().getColor());
    }

    @Test
    void clickeventRunsItsCommandAsAClickWould() throws Exception {
        // A command whose first word is registered with the dispatcher is run locally. "/spawn
        // here" is not the mod's command, so it ends up in the network handler's sent list
        // instead.
        TestHost.command("clickevent /chattranslator status");
        TestHost.command("clickevent /spawn here");

        assertEquals("===== 当前配置 =====", TestHost.chat().get(0));
        assertEquals(List.of("/spawn here"), TestHost.network().sent);
    }

    @Test
    void configScreenShowsSettingsAndSavesChanges() throws Exception {
        // The modmenu entrypoint class is read from fabric.mod.json and created with its
        // no-argument constructor. Its screen factory is called with a null parent.
        ModMenuApi modMenu = (ModMenuApi) TestHost.entrypoint("modmenu");
        ClothConfigScreen screen = (ClothConfigScreen) modMenu.getModConfigScreenFactory().create(null);
        Map<String, AbstractConfigListEntry<?>> entries = new LinkedHashMap<>();
        // Entries are keyed by their displayed field name, so two entries with the same name would
        // collapse into one. Sixteen distinct names are expected.
        screen.getCategories().forEach(category -> category.getEntries()
                .forEach(entry -> entries.put(entry.getFieldName().getString(), entry)));
        assertEquals(16, entries.size());
        assertEquals("zh-CN", entries.get("目标语言").getValue());

        // Values are given as strings. saveAll writes them, and load reads them back below.
        entries.get("启用翻译").setValue("false");
        entries.get("翻译延迟(毫秒)").setValue("500");
        entries.get("批量翻译分隔符").setValue("|");
        entries.get("目标语言").setValue("ja-JP");
        entries.get("翻译API").setValue("ollama");
        screen.saveAll();

        ModConfig.load();
        assertFalse(ModConfig.isTranslationEnabled());
        assertEquals(500, ModConfig.getTranslationDelay());
        assertEquals("|", ModConfig.getBatchSeparator());
        assertEquals("ja-JP", ModConfig.getTargetLanguage());
        assertEquals("ollama", ModConfig.getTranslationAPI());
        // Tellraw translation stays off, as resetSettings set it, so saving keeps the current
        // value of every field the test did not touch.
        assertFalse(ModConfig.isTranslateTellrawEnabled());
    }
}
