/*
 * Runnable that does one of four jobs, chosen by taskType, which is fixed by the constructor that
 * built it. Each constructor spreads its arguments over six Object slots in its own order, and run
 * casts the slots back for that job. So a slot's type depends on taskType, and any change to one
 * constructor's assignments must match its case in run. The file scan and the activation request
 * hand their results to the main thread; the page prompt and the channel button list act directly.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

public final class TaskRunner3 implements Runnable {
        public final Object first;
        public final Object second;
        public final int taskType;
        public final Object third;
        public final Object fourth;
        public final Object fifth;
        public final Object sixth;

        /**
         * Activation job (taskType 2): context in second, str and str2 in third and fourth, the
         * label in first, the replace value in fifth and the callback in sixth.
         */
        public TaskRunner3(Context context, String str, String str2, String str3, String str4, DataCallback dataCallback) {
            this.taskType = 2;
            this.second = context;
            this.third = str;
            this.fourth = str2;
            this.first = str3;
            this.fifth = str4;
            this.sixth = dataCallback;
        }

        @Override
        public final void run() {
            // Slots second, fourth and first are read up front, and their types differ by case.
            int i2 = this.taskType;
            Object obj = this.second;
            Object obj2 = this.fourth;
            Object obj3 = this.first;
            switch (i2) {
                case 0: {
                    ArrayList list = (ArrayList) obj;
                    String[] strArr = (String[]) obj2;
                    ArrayList arrayList = new ArrayList();
                    HashSet hashSet = new HashSet();
                    HashSet hashSet2 = new HashSet();
                    // The search strings are lower-cased once with Locale.US before scanning,
                    // rather than once per file.
                    String[] strArr2 = new String[strArr.length];
                    for (int i3 = 0; i3 < strArr.length; i3++) {
                        strArr2[i3] = strArr[i3].toLowerCase(Locale.US);
                    }
                    Iterator it = list.iterator();
                    // Every root File in the list is scanned into the same result list and the two
                    // shared HashSets, so results build up across roots; the combined list is then
                    // handed to the UI thread through TaskRunnable2.
                    while (it.hasNext()) {
                        FileScanHelper.collectFiles((File) it.next(), strArr2, 0, arrayList, hashSet, hashSet2);
                    }
                    ((Activity) obj3).runOnUiThread(new TaskRunnable2(27, this, arrayList, false));
                    return;
                }
                case 1: {
                    Activity activity = (Activity) obj3;
                    // Loads the page map twice from the activity: one copy is passed directly and
                    // the other builds the page ids. BackgroundTask5 wraps this runner as the
                    // follow-up, and the fourth argument is null.
                    RamHold.askBeforeOpen(
                            activity, RamHold.loadPageMap(activity),
                            new BackgroundTask5(16, this),
                            null,
                            RamHold.buildPageIds(RamHold.loadPageMap(activity))
                    );
                    return;
                }
                case 2: {
                    Context context = (Context) obj;
                    String str = (String) this.third;
                    String str2 = (String) obj2;
                    String str3 = (String) obj3;

                    String replace = (String) this.fifth;
                    JSONObject jSONObject = new JSONObject();
                    // Failures from put are swallowed, so the request still goes out with
                    // whichever fields were added before the error.
                    try {
                        jSONObject.put("key", str);
                        jSONObject.put("", str2);
                        jSONObject.put("label", str3);
                        jSONObject.put("plus", true);
                        // replace is sent only when it is non-null and non-empty; plus is always
                        // true.
                        if (replace != null && !replace.isEmpty()) {
                            jSONObject.put("replace", replace);
                        }
                    } catch (Exception ignored) {
                    }

                    // request returns its ApiResult directly, so it runs on the calling thread;
                    // the code is read from the body only on success, and is empty otherwise.
                    ApiResult apiResult = SubscriptionManager.request(context, "POST", "/v1/pro/activate", jSONObject, false);
                    String optString = apiResult.isSuccess() ? apiResult.body.optString("code", "") : "";
                    // The result and code are posted to the main looper through TaskRunnable, so
                    // the follow-up runs on the UI thread whatever thread ran this.
                    new Handler(Looper.getMainLooper()).post(new TaskRunnable(19, this, apiResult, optString, false));
                    return;
                }
                default: {
                    ForgeBaseActivity activity2 = (ForgeBaseActivity) this.sixth;
                    LinearLayout linearLayout = (LinearLayout) obj2;
                    // The button list is rebuilt from scratch on each run, so repeated calls don't
                    // stack old results.
                    linearLayout.removeAllViews();
                    ArrayList list3 = (ArrayList) obj;
                    String obj4 = ((EditText) obj3).getText().toString();
                    FirmwareLoader2 firmwareLoader2 = ChannelRegistry.channelCache;
                    // The query is trimmed and lower-cased, and an empty query matches every
                    // channel.
                    String lowerCase = obj4 == null ? "" : obj4.trim().toLowerCase(Locale.US);
                    ArrayList arrayList2 = new ArrayList();
                    for (Object obj5 : list3) {
                        if (lowerCase.length() <= 0 || ChannelRegistry.getFullLabel((DataChannel) obj5).contains(lowerCase)) {
                            // At most 400 matches are kept; scanning stops at the first match
                            // after that.
                            if (arrayList2.size() < 400) arrayList2.add((DataChannel) obj5);
                            else break;
                        }
                    }
                    for (Object obj6 : arrayList2) {
                        DataChannel dataChannel = (DataChannel) obj6;
                        // Each match gets a button showing its aliased name plus the units suffix,
                        // with margins of activity2.dp(2.0f) above and below; a click passes the
                        // channel and this runner to ClickHandler.
                        Button button = new Button(activity2);
                        button.setText(ChannelRegistry.getAliasedName(dataChannel) + ChannelRegistry.getUnitsSuffix(dataChannel));
                        button.setAllCaps(false);
                        button.setGravity(8388627);
                        button.setTextSize(14.0f);
                        button.setTextColor(0xFFE8EAED);
                        button.setBackgroundColor(0xFF1B2026);
                        button.setOnClickListener(new ClickHandler(9, this, dataChannel));
                        ViewGroup.MarginLayoutParams marginLayoutParams = new LinearLayout.LayoutParams(-1, -2);
                        marginLayoutParams.setMargins(0, activity2.dp(2.0f), 0, activity2.dp(2.0f));
                        linearLayout.addView(button, marginLayoutParams);
                    }
                    return;
                }
            }
        }

        /**
         * Page prompt job (taskType 1): the activity in first, the profile in second, str and str2
         * in third and fourth, baseListener in fifth and runnable in sixth.
         */
        public TaskRunner3(Activity activity, SettingsProfile tuneFile, String str, String str2, ParsedRecord baseListener, Runnable runnable) {
            this.taskType = 1;
            this.first = activity;
            this.second = tuneFile;
            this.third = str;
            this.fourth = str2;
            this.fifth = baseListener;
            this.sixth = runnable;
        }

        /**
         * File scan job (taskType 0): roots in second, search strings in fourth, the activity in
         * first, the toast in fifth, str in third and the callback in sixth.
         */
        public TaskRunner3(ArrayList list, String[] strArr, Activity activity, Toast toast, String str, FileCallback fileCallback) {
            this.taskType = 0;
            this.second = list;
            this.fourth = strArr;
            this.first = activity;
            this.fifth = toast;
            this.third = str;
            this.sixth = fileCallback;
        }

        /**
         * Channel list job (taskType 3): the activity in sixth, the container in fourth, the
         * channels in second, the query field in first, the dialog in fifth and the callback in
         * third.
         */
        public TaskRunner3(ForgeBaseActivity forgeBaseActivity, LinearLayout linearLayout, ArrayList list, EditText editText, AlertDialog alertDialog, ResultCallback5 resultCallback5) {
            this.taskType = 3;
            this.sixth = forgeBaseActivity;
            this.fourth = linearLayout;
            this.second = list;
            this.first = editText;
            this.fifth = alertDialog;
            this.third = resultCallback5;
        }
    }
