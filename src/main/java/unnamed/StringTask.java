/*
 * Runnable that passes its stored text to BaseListener2.onError when run. Both kind branches make
 * the same call, so kind does not change the behaviour.
 */
package unnamed;

// A Runnable that passes a String to BaseListener2.onError.
public final class StringTask implements Runnable {
    public final int kind;
    public final String text;
    public final BaseListener2 owner;
    public StringTask(BaseListener2 baseListener2, String str, int i) {
        this.kind = i;
        this.owner = baseListener2;
        this.text = str;
    }
    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.owner.onError(this.text);
                return;
            default:
                this.owner.onError(this.text);
                return;
        }
    }
}
