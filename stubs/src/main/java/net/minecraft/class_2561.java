// 替身：Minecraft 的 Text（class_2561），只含模组调用的成员，文本可真实构建、拼接、带样式。
package net.minecraft;

import java.util.List;

public interface class_2561 {
    /** Text.literal */
    static class_5250 method_43470(String string) {
        return new class_5250(new class_7417(string));
    }

    /** getContent */
    class_7417 method_10851();

    /** getStyle */
    class_2583 method_10866();

    /** getSiblings */
    List<class_2561> method_10855();

    /** copy */
    default class_5250 method_27661() {
        class_5250 copy = new class_5250(method_10851()).method_10862(method_10866());
        method_10855().forEach(copy::method_10852);
        return copy;
    }

    /** 内容加上所有子文本的纯文字 */
    default String getString() {
        StringBuilder builder = new StringBuilder(method_10851().text);
        method_10855().forEach(sibling -> builder.append(sibling.getString()));
        return builder.toString();
    }
}
