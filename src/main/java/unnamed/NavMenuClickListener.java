/*
 * Handles taps on the navigation screen, where each instance serves one button chosen by its mode.
 * Most modes flip a boolean in the "dashforge" preferences, push the new value into the map view
 * or its layers, then relabel the button and redraw. The default mode builds a full-screen
 * settings and search sheet. All of that sheet's listeners share one Owner object, which carries
 * the activity, handler, voice guidance, a gesture listener and the Dialog itself. The preference
 * values are written before the map is refreshed or the label is re-read.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.NavActivity;

/**
 * Click handlers for the navigation screen's buttons; the mode selects which
 * button this instance serves.
 */
public final class NavMenuClickListener implements View.OnClickListener {
    public final NavActivity activity;
    public final int mode;

    public NavMenuClickListener(NavActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public final void onClick(View v) {
        NavActivity a = activity;
        // Modes 0 to 9 each have their own case; any other mode opens the settings sheet.
        switch (mode) {
        case 0: {
            // Step to the next of the seven map styles, skipping styles that
            // are not allowed while only vector styles may be used.
            int next = (NavActivity.getNavStyleIndex(a) + 1) % 7;
            // Example: from style 6, next starts at (6 + 1) % 7 = 0; while the track map source is
            // active and 0 is not a vector style, it moves on to 1, then 2, and so on.
            while (DashForgeUtils.isTrackMapSource(a) && !NavActivity.isVectorStyle(next)) {
                next = (next + 1) % 7;
            }
            // The new index is stored first, then the style is reloaded, the accent color
            // reapplied and the map redrawn. The toast names the style through
            // styleLabelIds[next].
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                    .putInt("navStyleIdx", next).apply();
            a.reloadMapStyle();
            a.applyAccentColor();
            a.mapView.invalidate();
            Toast.makeText(a, TuneUtil.formatText(a, 720,
                    TuneUtil.getStringOrFallback(a, NavActivity.styleLabelIds[next])),
                    Toast.LENGTH_SHORT).show();
            break;
        }
        case 1: a.showAccessDialog(); break;
        case 2:
            // With a route loaded and no HUD showing, go to the dashboard;
            // otherwise just close the map.
            if (a.route != null && !a.hudActive) {
                a.startActivity(new Intent(a, DashActivity.class));
            } else {
                a.finish();
            }
            break;
        case 3: {
            // Recenter: resume following the location, hide the recenter
            // button, and redraw.
            MapView mv = a.mapView;
            // Does nothing when the map is already following the location, so a repeated tap
            // causes no redraw.
            if (!mv.followLocation) {
                mv.followLocation = true;
                NavGestureListener dl = mv.dragListener;
                if (dl != null) {
                    NavActivity dla = dl.activity;
                    if (dla.recenterButton != null) {
                        // The button shows only while that activity's controls are visible and its
                        // map is not following the location.
                        dla.recenterButton.setVisibility(
                                dla.controlsVisible && !dla.mapView.followLocation
                                ? View.VISIBLE : View.GONE);
                    }
                }
                mv.invalidate();
            }
            break;
        }
        // Acts only when the status label currently shows the text of string 1344; only then is
        // local network access requested.
        case 4: if (TuneUtil.getStringOrFallback(a, 1344)
                    .contentEquals(a.statusLabel.getText())) {
            PermissionHelper.ensureLocalNetwork(a);
        } break;
        case 5: a.finishWithTransition(); break;
        case 6: {
            // Flips the stored "hud" flag. The mirror is applied again only when a map container
            // exists, and then status and theme are refreshed so they match the new flag.
            boolean nv = !DashPrefs.dashPrefs(a).getBoolean("hud", false);
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit()
                    .putBoolean("hud", nv).apply();
            if (a.mapContainer != null) {
                DashPrefs.applyHudMirror(a.mapContainer, a);
            }
            a.updateStatus();
            a.applyTheme();
            break;
        }
        case 7:
            // Toggle the breadcrumb trail; turning it off clears the collected samples.
            boolean nv1 = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navTrail", false);
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("navTrail", nv1).apply();
            a.mapView.trailEnabled = nv1;
            if (nv1 == false) {
                a.mapView.trailSampleCount = 0;
            }
            a.mapView.invalidate();
            // The label comes from the value read back after the write: string 714 when the trail
            // is on, 715 when it is off.
            a.trailButton.setText(TuneUtil.getStringOrFallback(a, DashPrefs.dashPrefs(a)
                    .getBoolean("navTrail", false) ? 714 : 715));
            break;
        case 8:
            // Toggle offline mode on both map layers, then refresh the
            // button label, the attribution text and the map.
            boolean nv2 = !DashPrefs.dashPrefs(a).getBoolean("navOffline", false);
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("navOffline", nv2).apply();
            // Each layer is updated only if it exists, so a screen with one layer type still
            // toggles.
            if (a.rasterLayer != null) a.rasterLayer.setOffline(nv2);
            if (a.vectorLayer != null) a.vectorLayer.setOffline(nv2);
            a.offlineButton.setText(TuneUtil.getStringOrFallback(a, DashPrefs.dashPrefs(a)
                    .getBoolean("navOffline", false) ? 719 : 718));
            // The attribution is rebuilt because it may change with offline mode.
            if (a.attributionText != null) a.attributionText.setText(a.buildAttribution());
            a.mapView.invalidate();
            break;
        case 9:
            // Toggle heading-up rotation of the map.
            boolean nv3 = !a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navHeadingUp", false);
            a.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putBoolean("navHeadingUp", nv3).apply();
            // Redraws only when the stored value differs from the map's current flag.
            if (nv3 != a.mapView.headingUp) {
                a.mapView.headingUp = nv3;
                a.mapView.invalidate();
            }
            // String 716 labels the on state and 717 the off state.
            a.headingButton.setText(TuneUtil.getStringOrFallback(a, DashPrefs.dashPrefs(a)
                    .getBoolean("navHeadingUp", false) ? 716 : 717));
            break;
        default:
            // A locked device gets toast 731. When the HUD is active and a route is running, the
            // longer toast 732 is shown. Only in the remaining case is the sheet built.
            if (ForgeBaseActivity.isDeviceLocked(a)) {
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 731), Toast.LENGTH_SHORT).show();
            } else if (a.hudActive && a.routeController.isActive()) {
                Toast.makeText(a, TuneUtil.getStringOrFallback(a, 732),
                        Toast.LENGTH_LONG).show();
            } else {
                // Full-screen navigation settings sheet: search and voice
                // controls on the left, search results on the right.
                Handler h = a.handler;
                VoiceGuidance voice = a.voiceGuide;
                NavGestureListener recenter = new NavGestureListener(a, 5);
                // Owner holds the sheet's shared state. Every listener below receives
                // it, including the mode 5 gesture listener.
                Owner dialog = new Owner();
                dialog.activity = a;
                dialog.handler = h;
                dialog.voice = voice;
                dialog.gesture = recenter;
                // A full-screen Material theme without an action bar, so the sheet covers the
                // whole screen.
                dialog.dialog = new Dialog(a,
                        android.R.style.Theme_Material_NoActionBar);

                LinearLayout body = new LinearLayout(a);
                body.setOrientation(LinearLayout.VERTICAL);
                body.setBackgroundColor(0xf0121417);
                // 12 dp sides, 8 dp top, 4 dp bottom.
                int gap = dialog.dp(12);
                body.setPadding(gap, dialog.dp(8), gap, dialog.dp(4));

                LinearLayout header = new LinearLayout(a);
                header.setOrientation(LinearLayout.HORIZONTAL);
                header.setGravity(Gravity.CENTER_VERTICAL);
                TextView title = new TextView(a);
                title.setText(TuneUtil.getStringOrFallback(a, 766));
                title.setTextColor(0xffeceff3);
                title.setTextSize(18);
                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                // Width 0 with weight 1 lets the title take all leftover width, which pushes the
                // buttons to the right edge.
                header.addView(title, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                // The mode 0 header button appears only when a route is loaded.
                if (a.route != null) {
                    header.addView(dialog.makeButton(TuneUtil.getStringOrFallback(a, 767), new NavClickListener(dialog, 0)));
                }
                // The close button uses mode 1. Its content description, string 608, gives the
                // glyph-only button a spoken label.
                Button close = dialog.makeButton("\u2715", new NavClickListener(dialog, 1));
                close.setContentDescription(
                        TuneUtil.getStringOrFallback(a, 608));
                header.addView(close);
                body.addView(header);

                LinearLayout columns = new LinearLayout(a);
                columns.setOrientation(LinearLayout.HORIZONTAL);
                // Height 0 with weight 1 lets the two columns fill all the vertical space below
                // the header.
                body.addView(columns, new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

                LinearLayout controls = new LinearLayout(a);
                controls.setOrientation(LinearLayout.VERTICAL);

                EditText searchInput = new EditText(a);
                searchInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                searchInput.setSingleLine(true);
                searchInput.setTextColor(0xffeceff3);
                searchInput.setHintTextColor(0xff7a828c);
                // The keyboard offers a search action and is kept from switching to its
                // full-screen extract editor.
                searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
                searchInput.setHint(TuneUtil.getStringOrFallback(a, 768));
                controls.addView(searchInput);
                LinearLayout destinationSearch = new LinearLayout(a);
                destinationSearch.setOrientation(LinearLayout.HORIZONTAL);
                // Both search buttons read the same input and split the row equally; they differ
                // only in mode, 0 or 1.
                destinationSearch.addView(dialog.makeButton(TuneUtil.getStringOrFallback(a, 769),
                        new PlaceSearchClickListener(dialog, searchInput, 0)),
                        new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                destinationSearch.addView(dialog.makeButton(TuneUtil.getStringOrFallback(a, 770), new PlaceSearchClickListener(dialog, searchInput, 1)),
                        new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                controls.addView(destinationSearch);

                LinearLayout voiceRow = new LinearLayout(a);
                voiceRow.setOrientation(LinearLayout.HORIZONTAL);
                voiceRow.setGravity(Gravity.CENTER_VERTICAL);
                String voiceLabel = TuneUtil.getStringOrFallback(a, 771);
                // Voice guidance counts as on when the preference has never been set.
                boolean voiceOn = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .getBoolean("navVoice", true);
                CheckBox voiceCheckbox = new CheckBox(a);
                voiceCheckbox.setText(voiceLabel);
                voiceCheckbox.setTextColor(0xffcad0d7);
                voiceCheckbox.setChecked(voiceOn);
                // Mode 0 of CheckedChangeListener handles the voice box; mode 1 handles the radio
                // box below.
                voiceCheckbox.setOnCheckedChangeListener(new CheckedChangeListener(dialog, 0));
                voiceRow.addView(voiceCheckbox, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                voiceRow.addView(dialog.makeButton(TuneUtil.getStringOrFallback(a, 773), new NavClickListener(dialog, 2)));
                controls.addView(voiceRow);

                LinearLayout radioRow = new LinearLayout(a);
                radioRow.setOrientation(LinearLayout.HORIZONTAL);
                radioRow.setGravity(Gravity.CENTER_VERTICAL);
                String radioLabel = TuneUtil.getStringOrFallback(a, 774);
                // Radio muting also defaults to on.
                boolean radioMuted = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .getBoolean("navMuteRadio", true);
                CheckBox radioCheckbox = new CheckBox(a);
                radioCheckbox.setText(radioLabel);
                radioCheckbox.setTextColor(0xffcad0d7);
                radioCheckbox.setChecked(radioMuted);
                radioCheckbox.setOnCheckedChangeListener(new CheckedChangeListener(dialog, 1));
                radioRow.addView(radioCheckbox, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                controls.addView(radioRow);

                /* Which audio stream the voice prompts use; tapping the
                   button cycles through the choices. */
                int initialVoiceStream = a.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .getInt("navVoiceStream", 1);
                // Example labels: stored stream 0 gives string 2494, 2 gives 2495, and any other
                // value, including the default 1, gives 2496. The button is made without a
                // listener because its listener needs the button itself.
                Button voiceStream = dialog.makeButton(TuneUtil.getStringOrFallback(a, initialVoiceStream
                        == 0 ? 2494
                        : initialVoiceStream == 2 ? 2495 : 2496),
                        null);
                voiceStream.setOnClickListener(new SettingsButtonListener(dialog, voiceStream, 0));
                // Added to the radio row, which is already part of controls, so it sits beside the
                // radio checkbox.
                radioRow.addView(voiceStream);

                /* Ducking strength toggle. */
                Context duckOwner = voice.navActivity;
                // Reads from the voice guidance's activity context. A stored true gives string
                // 2497, false or unset gives 2498.
                Button duckStrength = dialog.makeButton(TuneUtil.getStringOrFallback(duckOwner, duckOwner.getSharedPreferences("dashforge", Context.MODE_PRIVATE)
                        .getBoolean("navDuckStrong", false)
                        ? 2497 : 2498), null);
                duckStrength.setOnClickListener(new SettingsButtonListener(dialog, duckStrength, 1));
                controls.addView(duckStrength);

                ScrollView controlScroller = new ScrollView(a);
                controlScroller.addView(controls);
                // With weights 1 and 1.25, the controls get about 44% of the row and the results
                // about 56%, after the results' 8 dp left margin.
                columns.addView(controlScroller, new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1));

                LinearLayout resultsBody = new LinearLayout(a);
                resultsBody.setOrientation(LinearLayout.VERTICAL);
                // The results container is handed to the shared Owner before it is wrapped in its
                // scroller.
                dialog.addContent(resultsBody);
                ScrollView resultsScroller = new ScrollView(a);
                resultsScroller.addView(resultsBody);
                LinearLayout.LayoutParams resultsParams = new LinearLayout.LayoutParams(0,
                        ViewGroup.LayoutParams.MATCH_PARENT, 1.25f);
                resultsParams.leftMargin = dialog.dp(8);
                columns.addView(resultsScroller, resultsParams);

                // Pressing the keyboard's search action and typing both start searches. The typing
                // watcher is given the results container to fill.
                searchInput.setOnEditorActionListener(new EditorActionHandler(dialog, searchInput));
                searchInput.addTextChangedListener(new DebouncedSearchWatcher(dialog, resultsBody, searchInput));
                ((Dialog) dialog.dialog).setOnDismissListener(new DismissHandler(2, dialog));
                ((Dialog) dialog.dialog).setContentView(body);
                // Pads the body by the window insets so content clears the system bars.
                PermissionHelper.applyInsetPadding(body, true);
                // The window can be null, so full-screen size and keyboard behaviour are set only
                // when it exists. Adjust-resize shrinks the sheet above the keyboard, and
                // state-visible opens the keyboard.
                if (((Dialog) dialog.dialog).getWindow() != null) {
                    ((Dialog) dialog.dialog).getWindow().setLayout(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT);
                    ((Dialog) dialog.dialog).getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                // Focus is set before show so the keyboard opens on the search box.
                searchInput.requestFocus();
                ((Dialog) dialog.dialog).show();
            }
            break;
        }
    }
}
