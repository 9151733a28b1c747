/*
 * Handles the result of reading one page, the entry at currentIndex of allPages, in a page-by-page
 * burn chain. onResult stores a formatted status in errorMessage, which later log entries include.
 * onFailure records the page as failed, logs it and moves the chain to the next page. onData looks
 * up the page size and then either fails the page the same way or reads the block into a new
 * buffer through ByteCopier and CrcCheckCallback. The failedPages, log and resultList objects are
 * shared across the chain and passed on to each next step. The progress view and sink are passed
 * along too.
 */
package unnamed;

import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import java.util.ArrayList;

public final class PageLoader implements ResultListener {
    public final EcuConfig pageStore;
    public final int pageIndex;
    public final ArrayList failedPages;
    public final StringBuilder log;
    public final Context context;
    public final int requestId;
    public final boolean verbose;
    public final ArrayList allPages;
    public final int currentIndex;
    public final ArrayList resultList;
    public final TextView progressView;
    public final TuneMode sink;
    public final DataUpdateListener nextStep;
    public String errorMessage;

    public PageLoader(EcuConfig pageStore, int pageIndex, ArrayList failedPages, StringBuilder log, Context context, int requestId, boolean verbose, ArrayList allPages, int currentIndex, ArrayList resultList, TextView progressView, TuneMode sink, DataUpdateListener nextStep) {
        this.pageStore = pageStore;
        this.pageIndex = pageIndex;
        this.failedPages = failedPages;
        this.log = log;
        this.context = context;
        this.requestId = requestId;
        this.verbose = verbose;
        this.allPages = allPages;
        this.currentIndex = currentIndex;
        this.resultList = resultList;
        this.progressView = progressView;
        this.sink = sink;
        this.nextStep = nextStep;
        // "none" is what gets logged if onFailure or onData runs before any onResult.
        this.errorMessage = "none";
    }

    @Override
    public final void onResult(int i, String message) {
        this.errorMessage = EcuConnection.statusText(i, message);
    }

    @Override
    public final void onError(String error) {
        this.failedPages.add(Integer.valueOf(this.pageIndex));
        StringBuilder sb = this.log;
        StringBuilder sb2 = new StringBuilder();
        boolean z = this.verbose;
        Context context = this.context;
        Integer valueOf = Integer.valueOf(this.pageIndex);
        // Verbose mode logs the raw error with string 2738. Otherwise string 2739 gets the error
        // as expanded by RamHold.expandHeldMessage. The trailing space separates entries in the
        // shared log.
        sb2.append(z ? TuneUtil.formatText(context, 2738, valueOf, error) : TuneUtil.formatText(context, 2739, valueOf, RamHold.expandHeldMessage(context, error))).append(" ");
        sb.append(sb2.toString());
        // The burn log entry carries -1 for both long values and a "not burned: " prefix on the
        // error.
        BurnHelper.logBurn(this.context, this.pageStore, this.pageIndex, this.requestId, this.errorMessage, -1L, -1L, Utils.concatStrings("not burned: ", error), this.verbose, 0L);
        // The chain continues at currentIndex + 1, so one failed page does not stop the remaining
        // pages.
        BurnHelper.burnPagesFrom(this.context, this.pageStore, this.allPages, this.currentIndex + 1, this.resultList, this.failedPages, this.log, this.verbose, this.progressView, this.sink, this.nextStep);
    }

    @Override
    public final void onData(byte[] data) {
        // The status and start time are captured before the read starts and handed to the CRC
        // callback with this loader.
        String errorSnap = this.errorMessage;
        long before = SystemClock.elapsedRealtime();
        int size = EcuConfig.pageSize(this.pageStore, this.pageIndex);
        ArrayList allPages = this.allPages;
        int currentIndex = this.currentIndex;
        Context context = this.context;
        // A size of zero or less counts the page as failed and logs "page size unknown". The chain
        // then moves on without reading anything.
        if (size <= 0) {
            this.failedPages.add(Integer.valueOf(this.pageIndex));
            String message = TuneUtil.formatText(context, 2731, Integer.valueOf(this.pageIndex));
            StringBuilder sb = this.log;
            sb.append(message);
            sb.append(" ");
            BurnHelper.logBurn(this.context, this.pageStore, this.pageIndex, this.requestId, errorSnap, -1L, -1L, "page size unknown", this.verbose, 0L);
            BurnHelper.burnPagesFrom(this.context, this.pageStore, allPages, currentIndex + 1, this.resultList, this.failedPages, this.log, this.verbose, this.progressView, this.sink, this.nextStep);
            return;
        }
        TextView textView = this.progressView;
        if (textView != null) {
            // The progress is 1-based. Example: currentIndex 2 with 5 pages shows 3 and 5.
            textView.setText(TuneUtil.formatText(context, 2732, Integer.valueOf(currentIndex + 1), Integer.valueOf(allPages.size())));
        }
        // The buffer is sized to the page. It goes to ByteCopier together with the CRC callback
        // that receives the read result.
        byte[] offline = new byte[size];
        CrcCheckCallback inner = new CrcCheckCallback(this, errorSnap, before);
        ByteCopier callback = new ByteCopier(inner, offline);
        // The whole page is read from offset 0 for size bytes under this loader's requestId.
        MemoryBlockReader.readBlock(this.requestId, 0, size, callback);
    }
}
