package unnamed;

/**
 * Immutable: value is final and set once in the constructor.
 */
public final class UpdateResultHolder {
    public final TaskCompleter value;

    // the first argument is not kept
    public UpdateResultHolder(MultiTask iMyUpdateProvider, TaskCompleter value) {
        this.value = value;
    }
}
