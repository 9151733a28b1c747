/*
 * Debounces search input. Each edit first cancels the search task still waiting on the owner's
 * handler. A query shorter than three characters after trimming then shows the empty search view;
 * a longer one schedules a new task 300 ms later. The owner holds both the handler and the pending
 * task, so each edit replaces the one before it.
 */
package unnamed;

import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;

public final class DebouncedSearchWatcher implements TextWatcher {

    public final Owner owner;
    public final LinearLayout container;
    public final EditText field;

    public DebouncedSearchWatcher(Owner owner, LinearLayout container, EditText field) {
        this.owner = owner;
        this.container = container;
        this.field = field;
    }

    @Override
    public void afterTextChanged(Editable s) {
        String query = s.toString().trim();
        Handler handler = (Handler) owner.handler;
        BackgroundTask7 pending = (BackgroundTask7) owner.pendingSearch;
        // Cancelling first means that four keystrokes within 300 ms leave a single scheduled
        // search instead of four.
        if (pending != null) {
            handler.removeCallbacks(pending);
        }
        LinearLayout container =
                this.container;
        if (query.length() < 3) {
            owner.showEmptySearch(container);
        } else {
            BackgroundTask7 task =
                    new BackgroundTask7(
                            16,
                            this, query);
            owner.pendingSearch = task;
            handler.postDelayed(task, 300L);
        }
    }

    @Override
    public void beforeTextChanged(
            CharSequence s,
            int start, int count, int after) {
    }

    @Override
    public void onTextChanged(
            CharSequence s,
            int start, int before, int count) {
    }

}
