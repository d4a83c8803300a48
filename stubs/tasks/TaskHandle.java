// Stand-in for the engine's task handle: kind 8 makes one, and kind 10 runs its handler on one as a task queue.
package tasks;

import io.flutter.plugin.common.BinaryMessenger;

public final class TaskHandle implements BinaryMessenger.TaskQueue {
    public TaskHandle(int kind) {}
}
