package unnamed;

/**
 * A MenuBuilder action. Kind 1 opens submenu level {@code level} with {@code text} as its
 * breadcrumb title. Kind 0 runs when the tune values for signature {@code text} have loaded, and
 * rebuilds the level if it is still open, so conditions that waited on the values are decided.
 */
public final class LevelAction implements Runnable {
    public final MenuBuilder owner;
    public final String text;
    public final int level;
    public final int kind;

    public LevelAction(MenuBuilder owner, String text, int level, int kind) {
        this.owner = owner;
        this.text = text;
        this.level = level;
        this.kind = kind;
    }

    @Override
    public void run() {
        MenuController mc = owner.session;
        if (kind == 1) {
            mc.levelStack.add(mc.level);
            // Stored like the other crumbs: without the arrow markers, direction-isolated.
            String title = TuneUtil.stripMarkers(text);
            mc.titleStack.add(TuneUtil.wrapBidi(title, title));
            mc.showLevel(level);
            if (mc.scroller != null) mc.scroller.scrollTo(0, 0);
            return;
        }
        // A load that ended without values would rebuild into another load; only ready values do.
        ValueCache values = ValueCache.activeFor(text);
        if (values != null && values.ready) {
            mc.handler.post(() -> {
                if (mc.level == level) mc.rebuildLevel("values loaded");
            });
        }
    }
}
