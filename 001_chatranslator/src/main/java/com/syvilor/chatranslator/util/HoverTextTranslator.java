/*
 * Translates floating entity text around the player in the client world: armor stand names, text
 * display contents and visible custom names. start schedules a repeating task, at an interval in
 * minutes, that hands checkAndTranslateHoverTexts to client.execute. That method walks loaded
 * chunks within render distance, and processChunkEntities sends each entity to the process
 * methods, which gather EntityTextPair items. batchTranslateTexts joins all gathered strings with
 * the configured separator into one request, splits the reply back by position, and calls
 * applyTranslationToEntity, which renames entities on the client thread. Two shared sets keep work
 * from repeating: translationCache maps an original string to its translation for reuse without a
 * request, and translatedEntityIds holds entities already renamed.
 */
package com.syvilor.chatranslator.util;

import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import net.minecraft.class_1297;
import net.minecraft.class_1531;
import net.minecraft.class_1923;
import net.minecraft.class_238;
import net.minecraft.class_2561;
import net.minecraft.class_2791;
import net.minecraft.class_2806;
import net.minecraft.class_310;
import net.minecraft.class_5250;
import net.minecraft.class_638;
import net.minecraft.class_8113;

/**
 * 悬浮文本翻译工具类
 * 用于检测和翻译客户端内所有的悬浮文本（盔甲架名称、实体名称、显示实体等）
 */
public class HoverTextTranslator {
    /**
     * Created lazily by getInstance; there is no locking here.
     */
    private static HoverTextTranslator INSTANCE;
    /**
     * Not final, because start replaces it after stop has shut it down.
     */
    private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Keyed by the original text's getString value. Entries are cleared on stop and are not
     * cleared when the world changes.
     */
    private final Map<String, String> translationCache = new ConcurrentHashMap<>();
    /**
     * Ids of entities already given a translated name. Entries are cleared on stop and whenever a
     * different world object is seen.
     */
    private final Set<Integer> translatedEntityIds = ConcurrentHashMap.newKeySet();
    /**
     * Makes start and stop no-ops when called twice in a row.
     */
    private boolean running = false;
    // 上次检查的世界：切换世界后实体ID会被重新使用
    private class_638 lastCheckedWorld;

    private HoverTextTranslator() {
        // 私有构造函数，防止外部实例化
    }

    public static HoverTextTranslator getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HoverTextTranslator();
        }
        return INSTANCE;
    }

    /**
     * 启动悬浮文本翻译器
     */
    public void start() {
        if (running) {
            return;
        }

        running = true;
        // The value is in minutes. Zero or a negative value makes scheduleAtFixedRate throw
        // IllegalArgumentException.
        int checkIntervalMinutes = ModConfig.getHoverTextCheckInterval();

        // 停止后重新启动时需要新的线程池
        if (scheduler.isShutdown()) {
            // A shut-down executor rejects new tasks, so a restart needs a fresh one.
            scheduler = Executors.newSingleThreadScheduledExecutor();
        }

        // 按配置的间隔在客户端主线程上检查周围的悬浮文本，不与世界更新同时访问，出错也不会终止定时任务
        scheduler.scheduleAtFixedRate(() -> class_310.method_1551().execute(this::checkAndTranslateHoverTexts),
                0, checkIntervalMinutes, TimeUnit.MINUTES);

        ChatTranslatorMod.LOGGER.info("[悬浮文本] 翻译器已启动，检查间隔: {} 分钟", checkIntervalMinutes);
    }

    /**
     * 停止悬浮文本翻译器
     */
    public void stop() {
        if (!running) {
            return;
        }

        // Clears both caches, so everything is translated again after a restart. Names already
        // written onto entities are left as they are.
        running = false;
        scheduler.shutdown();
        translationCache.clear();
        translatedEntityIds.clear();

        ChatTranslatorMod.LOGGER.info("[悬浮文本] 翻译器已停止");
    }

    /**
     * 重新加载配置
     */
    public void reload() {
        // Restarts only when running, so a new interval from ModConfig takes effect. The first
        // check runs at once because the initial delay is 0.
        if (running) {
            stop();
            start();
        }
    }

    /**
     * 检查并翻译玩家周围的悬浮文本
     */
    public void checkAndTranslateHoverTexts() {
        class_310 client = class_310.method_1551();
        if (client == null || client.field_1687 == null || client.field_1724 == null) {
            ChatTranslatorMod.LOGGER.info("[悬浮文本] 客户端或世界未加载，跳过检查");
            return;
        }

        class_638 world = client.field_1687;
        // This compares references. Any new world object resets the handled ids, because the same
        // ids can refer to other entities there.
        if (world != lastCheckedWorld) {
            // 进入新的世界、维度或服务器：之前的实体ID不再有效
            translatedEntityIds.clear();
            lastCheckedWorld = world;
        }
        List<EntityTextPair> textsToTranslate = new ArrayList<>();
        // With render distance r the loops visit (2r+1)² chunk positions; for example, r = 12
        // gives 25 × 25 = 625 positions, and only loaded ones are read.
        int renderDistance = client.field_1690.method_42503().method_41753();
        class_1923 playerChunkPos = new class_1923(client.field_1724.method_24515());

        ChatTranslatorMod.LOGGER.info("[悬浮文本] 开始检查玩家周围 {} 区块范围内的悬浮文本", renderDistance);

        // 遍历玩家周围的区块
        for (int x = -renderDistance; x <= renderDistance; x++) {
            for (int z = -renderDistance; z <= renderDistance; z++) {
                class_1923 chunkPos = new class_1923(
                        playerChunkPos.field_9181 + x,
                        playerChunkPos.field_9180 + z
                );

                // 检查区块是否加载
                if (!world.method_8393(chunkPos.field_9181, chunkPos.field_9180)) {
                    continue;
                }

                // 获取区块
                class_2791 chunk = world.method_8402(chunkPos.field_9181, chunkPos.field_9180, class_2806.field_12803, false);
                if (chunk == null) {
                    continue;
                }

                // 处理区块中的实体
                processChunkEntities(world, chunk, textsToTranslate);
            }
        }

        // Nothing is sent to the translation service when the scan found no text.
        if (textsToTranslate.isEmpty()) {
            ChatTranslatorMod.LOGGER.info("[悬浮文本] 未发现需要翻译的悬浮文本");
            return;
        }

        ChatTranslatorMod.LOGGER.info("[悬浮文本] 发现 {} 个需要翻译的文本", textsToTranslate.size());
        for (EntityTextPair pair : textsToTranslate) {
            ChatTranslatorMod.LOGGER.info("[悬浮文本] 待翻译文本: {} (实体ID: {})", 
                    pair.text.getString(), pair.entity.method_5628());
        }

        // 批量翻译
        batchTranslateTexts(textsToTranslate);
    }

    /**
     * 处理区块中的实体
     * @param world 世界
     * @param chunk 区块
     * @param textsToTranslate 待翻译的文本列表
     */
    private void processChunkEntities(class_638 world, class_2791 chunk, List<EntityTextPair> textsToTranslate) {
        // The box covers the chunk's columns from startX to endX + 1 on X, and likewise on Z, so
        // the last column is included. For example, startX 16 and endX 31 give a box from 16 to
        // 32. On Y the box runs from 0 to world.method_31605().
        class_1923 chunkPos = chunk.method_12004();
        int startX = chunkPos.method_8326();
        int startZ = chunkPos.method_8328();
        int endX = chunkPos.method_8327();
        int endZ = chunkPos.method_8329();

        class_238 chunkBox = new class_238(startX, 0, startZ, endX + 1, world.method_31605(), endZ + 1);
        int entityCount = 0;

        // 获取区块中的所有实体
        for (class_1297 entity : world.method_8390(class_1297.class, chunkBox, e -> true)) {
            entityCount++;

            // 跳过已翻译的实体
            if (translatedEntityIds.contains(entity.method_5628())) {
                continue;
            }

            // 处理盔甲架
            if (entity instanceof class_1531) {
                // The checks below do not exclude one another. An armor stand is also passed to
                // processEntityCustomName, and the same entity can be gathered once by each
                // method.
                processArmorStandEntity((class_1531) entity, textsToTranslate);
            }

            // 处理显示实体
            if (entity instanceof class_8113) {
                processDisplayEntity((class_8113) entity, textsToTranslate);
            }

            // 处理实体自定义名称
            processEntityCustomName(entity, textsToTranslate);
        }
        
        if (entityCount > 0) {
            ChatTranslatorMod.LOGGER.debug("[悬浮文本] 在区块 [{}, {}] 中找到 {} 个实体", 
                chunkPos.field_9181, chunkPos.field_9180, entityCount);
        }
    }

    /**
     * 处理盔甲架实体
     */
    private void processArmorStandEntity(class_1531 entity, List<EntityTextPair> textsToTranslate) {
        class_2561 customName = entity.method_5797();
        if (customName == null) {
            return;
        }

        String textContent = customName.getString();
        // shouldTranslateText rejects empty text, ids already handled, and text with a character
        // in U+4E00–U+9FA5.
        if (shouldTranslateText(textContent, entity.method_5628())) {
            // 检查是否包含ClickEvent
            boolean hasClickEvent = TextTranslator.hasClickEvent(customName);
            
            // A flagged pair makes applyTranslationToEntity translate the whole component again
            // through TextTranslator, instead of using the plain batch string.
            if (hasClickEvent) {
                ChatTranslatorMod.LOGGER.info("[悬浮文本] 检测到带点击事件的盔甲架: {}", textContent);
                TextTranslator.processClickEvents(customName);
                
                textsToTranslate.add(new EntityTextPair(entity, customName, true));
            } else {
                textsToTranslate.add(new EntityTextPair(entity, customName));
            }
        }
    }

    /**
     * 应用翻译到实体
     */
    private void applyTranslationToEntity(class_1297 entity, class_2561 originalText, String translatedText, boolean hasClickEvent) {
        class_310 client = class_310.method_1551();
        client.execute(() -> {
            try {
                // In this branch translatedText is not used. A second request goes through
                // TextTranslator.translateText, and its result is applied through client::execute,
                // so it also lands on the client thread.
                if (hasClickEvent) {
                    // 处理带点击事件的文本
                    class_2561 processedOriginal = TextTranslator.processClickEvents(originalText);
                    TextTranslator.translateText(processedOriginal).thenAcceptAsync(result -> {
                        if (result != null) {
                            entity.method_5665(result);
                            entity.method_5880(true);
                            translatedEntityIds.add(entity.method_5628());
                            ChatTranslatorMod.LOGGER.info("[悬浮文本] 已应用复杂文本翻译到实体 {}: '{}'", 
                                entity.method_5628(), result.getString());
                        }
                    }, client::execute);
                } else {
                    // 创建一个新文本，保留原始文本的所有样式
                    class_5250 translatedTextObj = class_2561.method_43470(translatedText);
                    
                    // 复制原始文本的样式和颜色
                    if (originalText != null) {
                        // Only the style of originalText is carried over to the new text built
                        // from the translated string.
                        translatedTextObj.method_10862(originalText.method_10866());
                    }
                    
                    // 更新实体名称
                    entity.method_5665(translatedTextObj);
                    entity.method_5880(true);
                    // batchTranslateTexts also adds this id, and the set ignores the duplicate.
                    translatedEntityIds.add(entity.method_5628());
                    ChatTranslatorMod.LOGGER.info("[悬浮文本] 已应用翻译到实体 {}: '{}' -> '{}'",
                            entity.method_5628(), originalText.getString(), translatedText);
                }
            } catch (Exception e) {
                ChatTranslatorMod.LOGGER.error("[悬浮文本] 应用翻译时出错", e);
            }
        });
    }

    /**
     * 处理显示实体
     */
    private void processDisplayEntity(class_8113 display, List<EntityTextPair> textsToTranslate) {
        // Only the text display subtype is handled, and other display entities are ignored. This
        // path does not call shouldTranslateText, so neither the id check nor the Chinese check
        // applies here.
        if (display instanceof class_8113.class_8123) {
            class_8113.class_8123 textDisplay = (class_8113.class_8123) display;

            // 获取文本内容
            class_2561 text = textDisplay.method_48915();
            if (text != null && !text.getString().isEmpty()) {
                // 检查是否已经翻译过
                String originalText = text.getString();
                // On a cache hit the stored translation is applied with no request, and applying
                // it records the id, so later scans skip the entity.
                if (!translationCache.containsKey(originalText)) {
                    textsToTranslate.add(new EntityTextPair(textDisplay, text));
                } else {
                    // 已有译文，直接应用
                    applyTranslationToEntity(textDisplay, text, translationCache.get(originalText), false);
                }
            }
        }
    }

    /**
     * 处理实体自定义名称
     */
    private void processEntityCustomName(class_1297 entity, List<EntityTextPair> textsToTranslate) {
        class_2561 customName = entity.method_5797();
        // The name must also pass entity.method_5807() before it is gathered. Like
        // processDisplayEntity, this path skips shouldTranslateText.
        if (customName != null && !customName.getString().isEmpty() && entity.method_5807()) {
            // 检查是否已经翻译过
            String originalText = customName.getString();
            if (!translationCache.containsKey(originalText)) {
                textsToTranslate.add(new EntityTextPair(entity, customName));
            } else {
                // 已有译文，直接应用
                applyTranslationToEntity(entity, customName, translationCache.get(originalText), false);
            }
        }
    }

    /**
     * 批量翻译文本列表
     * @param textsToTranslate 待翻译的文本列表
     */
    private void batchTranslateTexts(List<EntityTextPair> textsToTranslate) {
        if (textsToTranslate.isEmpty()) {
            return;
        }

        // 准备批量翻译的文本
        List<String> originalTexts = new ArrayList<>();
        // originalTexts keeps one entry per pair, while the map groups pairs by text. For example,
        // two entities both named "Shop" are sent as "Shop" twice, and each pass of the loop below
        // applies the result to both entities.
        Map<String, List<EntityTextPair>> textToEntitiesMap = new HashMap<>();

        for (EntityTextPair pair : textsToTranslate) {
            String originalText = pair.text.getString();
            originalTexts.add(originalText);

            // 记录文本与实体的映射关系
            textToEntitiesMap.computeIfAbsent(originalText, k -> new ArrayList<>()).add(pair);
        }

        // 将所有文本用分隔符连接起来
        String batchSeparator = ModConfig.getBatchSeparator();
        // For example, with separator "|||" the texts "Shop" and "Exit" become "Shop|||Exit".
        // Results are matched back by position.
        String combinedText = String.join(batchSeparator, originalTexts);

        ChatTranslatorMod.LOGGER.info("[悬浮文本] 开始批量翻译 {} 个文本", originalTexts.size());

        // 调用翻译服务
        TranslationService.translateAsync(combinedText).thenAccept(translatedText -> {
            // 记录接收到的翻译结果
            ChatTranslatorMod.LOGGER.info("[悬浮文本] 收到翻译结果: {}", translatedText);

            // 分割批量翻译结果
            String[] translatedParts = translatedText.split(Pattern.quote(batchSeparator));

            // 确保翻译结果数量与原始文本数量匹配
            if (translatedParts.length != originalTexts.size()) {
                // If the service drops, adds or alters a separator, the whole batch is discarded.
                // Nothing is cached and no id is recorded, so the next scan gathers the same texts
                // again. String.split also drops trailing empty parts, which lowers the count.
                ChatTranslatorMod.LOGGER.error("[悬浮文本] 翻译结果数量不匹配: 原始 {}, 翻译 {}",
                        originalTexts.size(), translatedParts.length);
                return;
            }

            // 将翻译结果应用到实体
            for (int i = 0; i < originalTexts.size(); i++) {
                String original = originalTexts.get(i);
                // The part at index i is assumed to translate originalTexts[i], which holds only
                // if the service keeps the separators in order.
                String translated = translatedParts[i];

                // 记录翻译结果
                ChatTranslatorMod.LOGGER.info("[悬浮文本] 翻译: {} -> {}", original, translated);

                // 检查是否包含换行符，确保翻译后保留换行格式
                if (original.contains("\n") && !translated.contains("\n")) {
                    // 如果原文包含换行但翻译结果不包含，尝试恢复换行
                    translated = TextTranslator.restoreNewlines(original, translated);
                }

                // 缓存翻译结果
                translationCache.put(original, translated);

                // 应用到所有相关实体
                List<EntityTextPair> entities = textToEntitiesMap.get(original);
                // This callback runs on the thread that completes the future, not the client
                // thread. The shared sets are concurrent, and the entity changes are posted
                // through applyTranslationToEntity.
                if (entities != null) {
                    for (EntityTextPair pair : entities) {
                        // 在客户端主线程上应用翻译，保留收集时文本的样式
                        applyTranslationToEntity(pair.entity, pair.text, translated, pair.hasClickEvent);

                        // 记录已翻译的实体，避免重复翻译
                        translatedEntityIds.add(pair.entity.method_5628());

                        ChatTranslatorMod.LOGGER.info("[悬浮文本] 已应用翻译到实体 ID: {}", pair.entity.method_5628());
                    }
                }
            }

            ChatTranslatorMod.LOGGER.info("[悬浮文本] 已翻译 {} 个文本", originalTexts.size());
        }).exceptionally(e -> {
            // Failures are only logged. No id is recorded, so the next scheduled check retries the
            // same texts.
            ChatTranslatorMod.LOGGER.error("[悬浮文本] 翻译过程中发生错误", e);
            return null;
        });
    }

    /**
     * 检查文本是否应该翻译
     *
     * @param text     文本内容
     * @param entityId 实体ID
     * @return 是否应该翻译
     */
    private boolean shouldTranslateText(String text, int entityId) {
        // 空文本不处理
        if (text == null || text.isEmpty()) {
            return false;
        }

        // 已经翻译过的实体不再处理
        if (translatedEntityIds.contains(entityId)) {
            return false;
        }

        // 包含中文的文本不再处理
        if (containsChineseCharacters(text)) {
            // Text that already contains such a character is treated as needing no translation.
            ChatTranslatorMod.LOGGER.info("[悬浮文本] 跳过包含中文的文本: '{}'", text);
            return false;
        }

        return true;
    }

    /**
     * 检查文本是否包含中文字符
     *
     * @param text 文本内容
     * @return 是否包含中文
     */
    private boolean containsChineseCharacters(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }

        // 中文字符的Unicode范围
        Pattern pattern = Pattern.compile("[\\u4e00-\\u9fa5]");
        // One character in U+4E00–U+9FA5 anywhere in the text is enough. A new Pattern is compiled
        // on every call.
        return pattern.matcher(text).find();
    }

    /**
     * 实体和文本的配对类
     */
    private static class EntityTextPair {
        /**
         * The text is the component as it was when gathered; its style is copied onto the
         * translation when the result is applied.
         */
        final class_1297 entity;
        final class_2561 text;
        final boolean hasClickEvent;

        /**
         * Used for text without click events, so hasClickEvent defaults to false.
         */
        EntityTextPair(class_1297 entity, class_2561 text) {
            this.entity = entity;
            this.text = text;
            this.hasClickEvent = false;
        }
        
        EntityTextPair(class_1297 entity, class_2561 text, boolean hasClickEvent) {
            this.entity = entity;
            this.text = text;
            this.hasClickEvent = hasClickEvent;
        }
    }
}
