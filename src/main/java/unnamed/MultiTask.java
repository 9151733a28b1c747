package unnamed;

public final class MultiTask {
    public final int kind;

    public MultiTask(int kind) {
        this.kind = kind;
    }
}
