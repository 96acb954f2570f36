/*
 * Translates a styled text tree while keeping each node's style and sibling structure. Unstyled
 * text with no siblings is sent as one plain string. Otherwise the nodes' string contents are
 * collected depth-first, joined into a single batch request, split back apart, and matched to the
 * original fragments by their exact content. A new tree is then built node by node from those
 * translations. Static helpers also detect click events, rebuild a tree as literal components, and
 * reinsert newlines into translated strings by proportional position.
 */
package com.syvilor.chatranslator.util;

import com.syvilor.chatranslator.ChatTranslatorMod;
import com.syvilor.chatranslator.config.ModConfig;
import com.syvilor.chatranslator.network.TranslationService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.minecraft.class_2561;
import net.minecraft.class_5250;
import net.minecraft.class_7417;

public class TextTranslator {

    /**
     * A null input completes at once with null rather than failing.
     */
    public static CompletableFuture<class_2561> translateText(class_2561 text) {
        if (text == null) {
            return CompletableFuture.completedFuture(null);
        }

        String plainText = text.getString();

        // Plain text with no style and no siblings skips batching, and its translation is wrapped
        // in a new node.
        if (!hasStyledContent(text)) {
            ChatTranslatorMod.LOGGER.info("[Tellraw翻译] 检测到纯文本内容，直接翻译: '{}'", plainText);
            return TranslationService.translateAsync(plainText)
                    .thenApply(translatedText -> {
                        ChatTranslatorMod.LOGGER.info("[Tellraw翻译] 纯文本翻译完成: '{}' -> '{}'", plainText, translatedText);
                        return class_2561.method_43470(translatedText);
                    });
        }

        ChatTranslatorMod.LOGGER.info("[Tellraw翻译] 开始处理复杂格式化文本: '{}'", plainText);

        List<TextNodeInfo> textNodes = new ArrayList<>();
        collectTextNodes(text, textNodes);

        // If no node carries non-empty content, nothing is sent and the original instance is
        // returned as it is.
        if (textNodes.isEmpty()) {
            return CompletableFuture.completedFuture(text);
        }

        return batchTranslateNodes(textNodes)
                .thenApply(translatedMap -> applyTranslationsToText(text, translatedMap));
    }

    /**
     * Pre-order walk: a node's own content is added before its siblings', so list order matches
     * the tree's reading order. Empty contents are skipped.
     */
    private static void collectTextNodes(class_2561 text, List<TextNodeInfo> textNodes) {
        String content = getTextContent(text);
        if (content != null && !content.isEmpty()) {
            textNodes.add(new TextNodeInfo(text, content));
        }

        for (class_2561 sibling : text.method_10855()) {
            collectTextNodes(sibling, textNodes);
        }
    }

    private static CompletableFuture<Map<String, String>> batchTranslateNodes(List<TextNodeInfo> textNodes) {
        List<String> textsToTranslate = new ArrayList<>();

        for (TextNodeInfo nodeInfo : textNodes) {
            textsToTranslate.add(nodeInfo.content);
        }

        // All fragments are joined with the configured separator and sent as one request
        String batchSeparator = ModConfig.getBatchSeparator();
        // Newlines around the separator keep it apart from the fragment text. For example, "Hi"
        // and "Bye" with separator "|||" become "Hi\n|||\nBye".
        String combinedText = String.join("\n" + batchSeparator + "\n", textsToTranslate);

        ChatTranslatorMod.LOGGER.info("[Tellraw批量] 合并 {} 个文本片段为一次翻译", textsToTranslate.size());

        return TranslationService.translateAsync(combinedText)
                .thenApply(translatedText -> {
                    // The split pieces still carry the surrounding newlines, such as "Salut\n" and
                    // "\nAu revoir", which trim() below removes.
                    String[] translatedParts = translatedText.split(Pattern.quote(batchSeparator));
                    Map<String, String> translationMap = new HashMap<>();

                    // If the service returns fewer pieces than were sent, the later fragments get
                    // no entry and keep their original text. Extra pieces are ignored.
                    int resultCount = Math.min(textsToTranslate.size(), translatedParts.length);
                    for (int i = 0; i < resultCount; i++) {
                        String original = textsToTranslate.get(i);
                        String translated = translatedParts[i].trim();
                        // The map is keyed by original content, so identical fragments share one
                        // entry, and the later piece overwrites the earlier.
                        translationMap.put(original, translated);
                        ChatTranslatorMod.LOGGER.info("[Tellraw批量] 文本片段翻译: '{}' -> '{}'", original, translated);
                    }

                    return translationMap;
                });
    }

    /**
     * Every node in the result is rebuilt as a new node with the original's style. Siblings are
     * rebuilt recursively in the same order, so the output tree mirrors the input's shape.
     */
    private static class_2561 applyTranslationsToText(class_2561 originalText, Map<String, String> translationMap) {
        class_5250 result;

        String content = getTextContent(originalText);
        if (content != null && !content.isEmpty() && translationMap.containsKey(content)) {
            result = class_2561.method_43470(translationMap.get(content)).method_10862(originalText.method_10866());
        } else {
            // 没有对应译文时保留原文
            result = class_2561.method_43470(content).method_10862(originalText.method_10866());
        }

        for (class_2561 sibling : originalText.method_10855()) {
            result.method_10852(applyTranslationsToText(sibling, translationMap));
        }

        return result;
    }

    private static boolean hasStyledContent(class_2561 text) {
        if (text == null) {
            return false;
        }

        // The style counts as present only when it does not report itself empty.
        boolean hasStyle = !text.method_10866().method_10967();
        boolean hasSiblings = !text.method_10855().isEmpty();

        return hasStyle || hasSiblings;
    }

    /**
     * The content is flattened by gathering every piece handed to the callback into one string. A
     * node without content yields "".
     */
    private static String getTextContent(class_2561 text) {
        class_7417 content = text.method_10851();
        if (content != null) {
            StringBuilder sb = new StringBuilder();
            content.method_27659(s -> {
                sb.append(s);
                return Optional.empty();
            });
            return sb.toString();
        }
        return "";
    }

    private static class TextNodeInfo {
        final class_2561 node;
        final String content;

        TextNodeInfo(class_2561 node, String content) {
            this.node = node;
            this.content = content;
        }
    }

    /**
     * The combined future holds results in the input list's order. It fails if any input fails.
     * join() does not block here, because allOf has already completed.
     */
    private static class CompletableFutures {
        public static <T> CompletableFuture<List<T>> allOf(List<CompletableFuture<T>> futures) {
            return CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]))
                    .thenApply(v -> futures.stream()
                            .map(CompletableFuture::join)
                            .collect(Collectors.toList()));
        }
    }

    // Method to check if text or any of its siblings has a click event
    public static boolean hasClickEvent(class_2561 text) {
        if (text == null) {
            return false;
        }

        // Check if this text has a click event
        if (text.method_10866().method_10970() != null) {
            return true;
        }

        // Check if any of the siblings have click events
        for (class_2561 sibling : text.method_10855()) {
            if (hasClickEvent(sibling)) {
                return true;
            }
        }

        return false;
    }

    // Method to rebuild the text tree as literal components, keeping each node's style
    public static class_2561 processClickEvents(class_2561 text) {
        if (text == null) {
            return null;
        }

        // Create a new empty literal component with the same style
        class_5250 result = class_2561.method_43470("").method_10862(text.method_10866());

        // Get and set the raw content
        String content = getTextContent(text);
        // Nodes with empty content keep the "" component created above, so their style and
        // position among siblings are still preserved.
        if (!content.isEmpty()) {
            result = class_2561.method_43470(content).method_10862(text.method_10866());
        }

        // Process all siblings recursively
        for (class_2561 sibling : text.method_10855()) {
            result.method_10852(processClickEvents(sibling));
        }

        return result;
    }

    // Method to restore newlines from original to translated text based on position
    public static String restoreNewlines(String original, String translated) {
        if (original == null || translated == null) {
            return translated;
        }

        // Find all positions of newlines in the original text
        List<Integer> newlinePositions = new ArrayList<>();
        for (int i = 0; i < original.length(); i++) {
            if (original.charAt(i) == '\n') {
                newlinePositions.add(i);
            }
        }

        // Returning here also covers an empty original, so the ratio below never divides by zero.
        if (newlinePositions.isEmpty()) {
            return translated;
        }

        // Map newline positions proportionally onto the translated text
        StringBuilder result = new StringBuilder(translated);

        // Example: "ab\ncd" (length 5, newline at 2) against an 8-character translation gives a
        // ratio of 1.6. The position becomes round(3.2) = 3, so "wxyzuvst" turns into
        // "wxy\nzuvst".
        double ratio = (double) translated.length() / original.length();

        // Working from the last newline back keeps earlier target positions from being shifted by
        // insertions already made.
        for (int i = newlinePositions.size() - 1; i >= 0; i--) {
            int originalPos = newlinePositions.get(i);

            // Estimate the position in the translated text
            int translatedPos = (int) Math.round(originalPos * ratio);
            translatedPos = Math.min(translatedPos, result.length()); // Ensure it's within bounds

            // Only insert a newline if it's not already there
            if (translatedPos < result.length() && result.charAt(translatedPos) != '\n') {
                result.insert(translatedPos, '\n');
            }
        }

        return result.toString();
    }
}
