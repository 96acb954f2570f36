// 替身：Cloth Config 的 ConfigEntryBuilder：开关、整数滑条、文本框、选择器。
package me.shedaniel.clothconfig2.api;

import java.util.Arrays;

import me.shedaniel.clothconfig2.impl.builders.FieldBuilder;
import net.minecraft.class_2561;

public class ConfigEntryBuilder {
    /**
     * Cloth Config returns a dedicated builder per kind, such as BooleanToggleBuilder; here each
     * is a FieldBuilder with a text parser.
     */
    public FieldBuilder<Boolean> startBooleanToggle(class_2561 fieldName, boolean value) {
        return new FieldBuilder<>(fieldName, value, text -> {
            if (!text.equals("true") && !text.equals("false")) {
                throw new IllegalArgumentException("只能是 true 或 false: " + text);
            }
            return Boolean.parseBoolean(text);
        });
    }

    public FieldBuilder<Integer> startIntSlider(class_2561 fieldName, int value, int min, int max) {
        return new FieldBuilder<>(fieldName, value, text -> {
            int parsed = Integer.parseInt(text);
            if (parsed < min || parsed > max) {
                throw new IllegalArgumentException("超出范围 " + min + "~" + max + ": " + text);
            }
            return parsed;
        });
    }

    public FieldBuilder<String> startStrField(class_2561 fieldName, String value) {
        return new FieldBuilder<>(fieldName, value, text -> text);
    }

    public <T> FieldBuilder<T> startSelector(class_2561 fieldName, T[] selections, T value) {
        return new FieldBuilder<>(fieldName, value, text -> Arrays.stream(selections)
                .filter(selection -> selection.toString().equals(text)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("可选值为 " + Arrays.toString(selections) + ": " + text)));
    }
}
