// 替身：Minecraft 的 ChunkStatus（class_2806），只有 FULL。
package net.minecraft;

public class class_2806 {
    /** FULL */
    public static final class_2806 field_12803 = new class_2806();
}
