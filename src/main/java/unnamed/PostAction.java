package unnamed;

import android.app.Activity;

/**
 * What runs once a chain of reads has finished. Kind 1: the settings viewer's pages for the
 * group that was opened under generation have been read; the rows are drawn on the UI thread
 * (TaskRunner2 kind 10) and then next runs.
 */
public final class PostAction implements Runnable {
    public final Object owner;
    public final int generation;
    public final Object page;
    public final Object next;
    public final int kind;

    public PostAction(Object owner, int generation, Object page, Object next, int kind) {
        this.owner = owner;
        this.generation = generation;
        this.page = page;
        this.next = next;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1:
                ((Activity) owner).runOnUiThread(new TaskRunner2(10, this));
                return;
        }
    }
}
