// 替身：Minecraft 的 MinecraftClient（class_310）。宿主填入玩家、世界、选项与HUD；execute 在单一“客户端线程”上按序执行任务。
package net.minecraft;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class class_310 {
    private static class_310 instance;

    /** player */
    public class_746 field_1724;
    /** world */
    public class_638 field_1687;
    /** options */
    public class_315 field_1690 = new class_315();
    /** inGameHud */
    public class_329 field_1705 = new class_329(new class_338());

    private final ExecutorService thread = Executors.newSingleThreadExecutor(runnable -> {
        Thread clientThread = new Thread(runnable, "Render thread");
        clientThread.setDaemon(true);
        return clientThread;
    });

    public class_310() {
        instance = this;
    }

    /** getInstance */
    public static class_310 method_1551() {
        return instance;
    }

    public void execute(Runnable task) {
        // Always queues, even from the client thread, where Minecraft's execute may run the task
        // at once.
        thread.execute(() -> {
            try {
                task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
    }
}
