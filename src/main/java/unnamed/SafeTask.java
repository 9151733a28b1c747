package unnamed;

// Runnable that hands exceptions thrown by execute() to an optional TaskCompleter instead of propagating them.
public abstract class SafeTask implements Runnable {

    public final TaskCompleter completion;

    public SafeTask() {
        this.completion = null;
    }

    public SafeTask(TaskCompleter completion) {
        this.completion = completion;
    }

    public abstract void execute();

    @Override
    public final void run() {
        try {
            execute();
        } catch (Exception e) {
            if (completion != null) {
                completion.setException(e);
            }
        }
    }
}
