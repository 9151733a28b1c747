package unnamed;

import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;
import java.util.HashMap;

// BytesReceiver that stores one page read for OutputTestActivity and moves on to the next.
public final class PageReadCallback implements BytesReceiver {
    public final OutputTestActivity activity;
    public final int session;
    public final int index;
    public final ArrayList pages;
    public final int count;

    public PageReadCallback(OutputTestActivity outputTestActivity, int i, int i2, ArrayList arrayList, int i3) {
        this.activity = outputTestActivity;
        this.session = i;
        this.index = i2;
        this.pages = arrayList;
        this.count = i3;
    }
    @Override
    public final void receive(byte[] bArr, boolean z) {
        OutputTestActivity activity = this.activity;
        int i = this.session;
        if (i != activity.cycleCount) {
            return;
        }
        HashMap pageData = activity.pageData;
        // The bytes are kept even when z is false. Only z true marks the page as read.
        pageData.put(this.index, bArr);
        if (z) {
            activity.readPages.add(this.index);
        }
        // The next page is always requested, with the same session, whatever z was.
        activity.testNext(this.pages, this.count + 1, i);
    }
}
