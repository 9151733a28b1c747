/*
 * State tied to a LinkSettings owner: active and paused flags, a label and its text, a playback
 * channel, and two timestamps.
 */
package unnamed;

import android.widget.TextView;

public final class ViewState {
    public final LinkSettings owner;
    public boolean active;
    public TextView label;
    public long lastTime;
    public DataChannel playback;
    public boolean paused;
    public String text;
    public long startTime;

    public ViewState(LinkSettings linkSettings) {
        this.owner = linkSettings;
    }
}
