package tasks;

public abstract class TaskBase {
    /**
     * The int argument is never read; AlarmScheduleTask passes 1.
     */
    public TaskBase(int ignored) {}
}
