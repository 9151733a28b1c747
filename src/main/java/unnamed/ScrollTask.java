/*
 * Runs on GradientTableView's handler and reads and writes the view's touch state, selection
 * bounds and scroll offsets directly. The mode 0 branch promotes touchState 1 to 3, and only state
 * 3 lets the edge branch scroll. The edge branch reposts itself only while it moves. Scrolling
 * therefore stops once the touch leaves the edge zones or the offsets reach their limits.
 */
package unnamed;

// Mode 0 starts a selection at the touch-down cell; otherwise auto-scrolls while the touch is near an edge, every 40 ms.
public final class ScrollTask implements Runnable {
    public final int mode;
    public final GradientTableView owner;

    public ScrollTask(GradientTableView owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                GradientTableView self = owner;
                if (self.touchState == 1) {
                    self.touchState = 3;
                    int[] cell = self.cellAt(self.downX, self.downY);
                    if (cell != null) {
                        // Start and end are set to the same cell, so the selection begins as a
                        // single cell.
                        self.selectionRowStart = (self.selectionRowEnd = cell[0]);
                        self.selectionColStart = (self.selectionColEnd = cell[1]);
                        self.invalidate();
                        TableViewerUpdater updater = self.resetListener;
                        if (updater != null)
                            updater.activity.updateStatusText();
                    }
                }
                break;
            default:
                GradientTableView s = owner;
                if (s.touchState == 3) {
                    // The edge zone is 28 dp and each tick steps 14 dp; at density 2 that is 56 px
                    // and 28 px, so holding near the top scrolls 700 px per second.
                    float edge = s.dp(28F);
                    float step = s.dp(14F);
                    boolean moved = false;
                    if (s.touchY < edge && s.scrollY > 0) {
                        s.scrollY -= step;
                        moved = true;
                    } else if (s.touchY > s.contentHeight() - edge && s.scrollY < s.maxScrollY()) {
                        s.scrollY += step;
                        moved = true;
                    }
                    // The left zone reaches 42 dp past the usual edge width, so it covers x below
                    // 70 dp.
                    if (s.touchX < s.dp(42F) + edge && s.scrollX > 0) {
                        s.scrollX -= step;
                        moved = true;
                    } else if (s.touchX > s.getWidth() - edge && s.scrollX < s.maxScrollX()) {
                        s.scrollX += step;
                        moved = true;
                    }
                    if (moved) {
                        // Clamping stops a step from overshooting 0 or the maximum offset;
                        // selectAt then extends the selection to the cell under the finger at the
                        // new scroll.
                        s.clampScroll();
                        s.selectAt(s.touchX, s.touchY);
                        s.invalidate();
                        TableViewerUpdater u = s.resetListener;
                        if (u != null)
                            u.activity.updateStatusText();
                        // Reposting only after a move ends the loop on the first tick where no
                        // edge applies.
                        s.handler.postDelayed(this, 40L);
                    }
                }
                break;
        }
    }
}
