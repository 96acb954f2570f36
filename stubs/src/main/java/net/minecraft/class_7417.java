// 替身：Minecraft 的 TextContent（class_7417），这里只有字面文字一种。
package net.minecraft;

import java.util.Optional;

public class class_7417 {
    final String text;

    public class_7417(String text) {
        this.text = text;
    }

    /** visit：把文字交给访问者 */
    public <T> Optional<T> method_27659(class_5245<T> visitor) {
        return visitor.accept(text);
    }

    /** StringVisitable.Visitor */
    public interface class_5245<T> {
        Optional<T> accept(String asString);
    }
}
