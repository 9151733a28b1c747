package unnamed;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.widget.FrameLayout;

import cc.mibevo.dashforge.DashActivity;

/**
 * Keeps the dashboard's day/night mode, brightness and battery indicator current. The mode follows
 * ThemeColors.isNightMode (theme setting, system car mode, UI night mode): the one-second tick and
 * the car-mode observer apply it when it changes. powerReceiver wakes the HUD when power is
 * connected and HUD auto-start is on; batteryReceiver feeds the level indicator and the devbatt
 * readout.
 */
public final class Reloader {
    public final DashActivity activity;
    public final Handler handler;
    public final UtilityBroadcastReceiver powerReceiver = new UtilityBroadcastReceiver(this, 0);
    public final UtilityBroadcastReceiver batteryReceiver = new UtilityBroadcastReceiver(this, 1);
    public final SettingsObserver carModeObserver;
    public LevelCheckView levelView;
    /** Set once the lap timer's retry was posted for the current activation. */
    public boolean autoStartHandled;
    /** Whether lastValue holds an applied night mode yet. */
    public boolean initialized;
    public boolean lastValue;
    /** 0..100 from the last battery broadcast, -1 before one, -2 when it carried no level. */
    public int batteryLevel = -1;
    public boolean charging;

    public Reloader(DashActivity activity, Handler handler) {
        this.activity = activity;
        this.handler = handler;
        this.carModeObserver = new SettingsObserver(this, handler, 0);
    }

    /** The night mode that the settings and the system ask for now. */
    public final boolean readState() {
        return ThemeColors.isNightMode(activity);
    }

    /** The night mode in effect: the last one applied, else the one asked for. */
    public final boolean isNight() {
        return initialized ? lastValue : readState();
    }

    /** Applies a night mode to the whole dashboard: colours, readouts, brightness and indicator. */
    public final void apply(boolean night) {
        initialized = true;
        lastValue = night;
        activity.applyTheme();
    }

    /** Applies the night mode asked for when it differs from the one applied. */
    public final void check() {
        boolean night = readState();
        if (!initialized || night != lastValue) apply(night);
    }

    /** Re-applies the screen transform and brightness, and redraws the battery indicator. */
    public final void refresh() {
        FrameLayout container = activity.dashContainer;
        if (container != null) {
            DashPrefs.applyHudMirror(container, activity);
        }
        ThemeColors.applyBrightness(activity, isNight(), DashPrefs.dashPrefs(activity).getBoolean("hud", false));
        updateLevel();
    }

    /** Takes level and plug state from a battery broadcast. */
    public final void onBattery(Intent intent) {
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        batteryLevel = level < 0 || scale <= 0 ? -2 : Math.max(0, Math.min(100, level * 100 / scale));
        charging = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
        updateLevel();
    }

    /**
     * Shows the battery indicator while showBattery is on and a level is known: filled to the
     * level, with a bolt while charging, red at 15% and below when not charging.
     */
    public final void updateLevel() {
        LevelCheckView view = levelView;
        if (view == null) return;
        boolean show = DashPrefs.dashPrefs(activity).getBoolean("showBattery", true) && batteryLevel >= 0;
        view.setVisibility(show ? 0 : 8);
        if (!show) return;
        view.level = batteryLevel;
        view.checked = charging;
        ThemeColors colors = activity.themeColors != null ? activity.themeColors : ThemeColors.load(activity);
        view.color = batteryLevel <= 15 && !charging ? -45720 : colors.getTextColor(isNight());
        view.invalidate();
    }

    /** Power connected with HUD auto-start on: wakes the screen and shows it over the lock screen. */
    public final void startHud() {
        DashPrefs.applyWindowFlags(activity);
        activity.hudAutoStart = true;
    }
}
