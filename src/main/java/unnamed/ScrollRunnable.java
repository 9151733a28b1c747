/*
 * Runnable that scrolls the controller's scroller to x 0 and y scrollY; every kind value makes the
 * same call, so only the stored position matters.
 */
package unnamed;

public final class ScrollRunnable implements Runnable {
    public final int kind;
    public final MenuController view;
    public final int scrollY;

    public ScrollRunnable(MenuController view, int scrollY, int loopindex) {
        this.kind = loopindex;
        this.view = view;
        this.scrollY = scrollY;
    }

    @Override
    public final void run() {
        int k = kind;
        int y = scrollY;
        MenuController v = view;
        switch (k) {
            case 0 -> v.scroller.scrollTo(0, y);
            default -> v.scroller.scrollTo(0, y);
        }
    }
}
