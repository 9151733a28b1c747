/*
 * Runs one background job chosen by the action code given at construction: codes 0 through 11 each
 * pick a job, and any other code runs the update check. Jobs read and write static state held in
 * other classes (LocaleManager, OutsideTemperature, PlayBilling, PlusUpgrade) and
 * SharedPreferences, so their effects outlast the task. Several jobs catch and log their own
 * failures, and anything that escapes is rethrown unchanged from run. The update check and the
 * position request hand their results to main-thread handlers rather than returning them.
 */
package unnamed;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public final class BackgroundTask8 implements Runnable {
   /**
    * Selects the branch taken in run; a value outside 0 to 11, negatives included, falls to the
    * update check.
    */
   public final int action;
   /**
    * Context each job works from; only the toast job allows it to be null, falling back to
    * RamHold.appContext.
    */
   public final Context context;

   public BackgroundTask8(Context context, int action) {
      this.action = action;
      this.context = context;
   }

   @Override
   public final void run() {
      try {
         switch (this.action) {
         case 0: {
            // Logs every process exit recorded since the last one already reported.
            Context context = this.context;
            // ApplicationExitInfo exists only from API level 30, so on older devices this job does
            // nothing.
            if (Build.VERSION.SDK_INT >= 30) {
               try {
                  SharedPreferences prefs = context.getSharedPreferences("app_health", Context.MODE_PRIVATE);
                  // lastExit is a watermark holding the timestamp of the newest exit already
                  // logged; it is 0 before the first run, so every reported exit is logged then.
                  long lastExit = prefs.getLong("lastExit", 0L);
                  List exits = ProcessExitReasons.getExitReasons((ActivityManager) context.getSystemService("activity"), context.getPackageName());
                  // A null list ends the job without touching the watermark.
                  if (exits == null) {
                     return;
                  }

                  Iterator iterator = exits.iterator();
                  long newestExit = lastExit;

                  while (iterator.hasNext()) {
                     ApplicationExitInfo info = (ApplicationExitInfo) iterator.next();
                     long timestamp = info.getTimestamp();
                     // Exits at or before the watermark were logged on an earlier run. Example:
                     // with lastExit 1000 and exits at 900, 1200 and 1500, only 1200 and 1500 are
                     // logged and 1500 becomes the new watermark.
                     if (timestamp <= lastExit) {
                        continue;
                     }

                     newestExit = Math.max(newestExit, timestamp);
                     int reason = info.getReason();
                     // String.valueOf turns a null description into the text "null", which the
                     // check below maps to an empty description part.
                     String description = String.valueOf(info.getDescription());
                     long pss = info.getPss();
                     String time = (new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)).format(new Date(timestamp));
                     StringBuilder builder = (new StringBuilder("last exit ")).append(time).append(": ").append(AppHealthLog.exitReasonName(reason));
                     String descriptionPart;
                     if (description.equals("null")) {
                        descriptionPart = "";
                     } else {
                        descriptionPart = " — " + description;
                     }

                     String summary = builder.append(descriptionPart).toString();
                     if (pss > 0L) {
                        // getPss is in kilobytes, so shifting right by 10 divides by 1024: 204800
                        // kB prints as 200 MB. A zero or negative value is left out.
                        summary = summary + " · pss " + (pss >> 10) + " MB";
                     }

                     String message = summary;
                     // An ANR carries a trace; the first 6000 bytes are attached.
                     if (reason == 6) {
                        try {
                           InputStream trace = info.getTraceInputStream();
                           if (trace != null) {
                              byte[] buffer = new byte[6000];

                              int length;
                              int read;
                              // read may return fewer bytes than asked for, so the loop keeps
                              // filling from the current offset until the buffer is full or read
                              // returns 0 or -1.
                              for (length = 0; length < 6000; length += read) {
                                 read = trace.read(buffer, length, 6000 - length);
                                 if (read <= 0) {
                                    break;
                                 }
                              }

                              trace.close();
                              // A completely filled buffer is treated as a cut-off trace and gets
                              // the truncation note.
                              message = summary + "\n" + new String(buffer, 0, length, "UTF-8") + (length == 6000 ? "\n… (trace truncated)" : "");
                           }
                        } catch (Throwable e) {
                           // If the trace can't be read, only the summary is logged.
                           message = summary;
                        }
                     }

                     String tag;
                     // Codes 4, 5 and 6 are ApplicationExitInfo's crash, native crash and ANR
                     // reasons; every other reason is filed under MEM.
                     if (reason != 4 && reason != 5 && reason != 6) {
                        tag = "MEM";
                     } else {
                        tag = "CRASH";
                     }

                     AppHealthLog.logMessage(tag, message);
                  }

                  // The watermark is saved only when a newer exit was seen, so an empty or
                  // already-logged list writes nothing.
                  if (newestExit > lastExit) {
                     prefs.edit().putLong("lastExit", newestExit).apply();
                  }
               } catch (Throwable e) {
                  // The watermark is saved only after the loop, so if a failure is caught here,
                  // exits already logged in this run are logged again next time.
                  Utils.logWithError("exit reasons unavailable: ", "MEM", e);
               }
            }

            return;
         }
         case 1: {
            // Downloads a newer revision of the selected language file, if there is one.
            Context context = this.context;
            String language = LocaleManager.getSavedLanguage(context);
            String index = LocaleManager.fetchLanguageFile("index.json");
            // A null index ends the job without stamping langChecked.
            if (index != null) {
               // langChecked is stamped as soon as the index arrives, even when no update follows.
               context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putLong("langChecked", System.currentTimeMillis()).apply();
               Iterator iterator = LocaleManager.parseLanguageList(index).iterator();

               while (iterator.hasNext()) {
                  LabelInfo entry = (LabelInfo) iterator.next();
                  // Only the entry for the saved language whose rank is above the stored langRev
                  // is fetched. Example: with langRev 3, rank 4 is downloaded and rank 3 is
                  // skipped. Because langRev is re-read on each pass, an entry installed earlier
                  // in this loop raises the bar for later entries.
                  if (!entry.title.equals(language) || entry.rank <= context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getInt("langRev", 0)) {
                     continue;
                  }

                  String text = LocaleManager.fetchLanguageFile(entry.title + ".dfl");
                  if (text != null) {
                     LangPack parsed = LocaleManager.parseLanguageFile(text, entry.title);
                     if (parsed == null) {
                        // A file that fails parseLanguageFile is logged and not saved, so the
                        // stored revision stays and the file is tried again on the next check.
                        Utils.logAppendTwo(new StringBuilder(), entry.title, ".dfl failed its check", "LANG");
                     } else {
                        try {
                           File langDir = new File(context.getFilesDir(), "lang");
                           // If the lang folder can't be created, this entry is skipped without a
                           // log line.
                           if (!langDir.isDirectory() && !langDir.mkdirs()) {
                              continue;
                           }
                           TuneUtils.writeFileAtomically(LocaleManager.languageFile(context, entry.title), text.getBytes("UTF-8"));
                        } catch (Throwable e) {
                           DiagnosticLog.log("LANG", "save failed: " + e.getClass().getSimpleName());
                           continue;
                        }

                        // Preferences change only after the file write succeeds, so a failed save
                        // never records the new revision. The stored revision is parsed.revision
                        // from the file itself, not the index rank.
                        context.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().putString("langName", (String) parsed.name).putInt("langRev", parsed.revision).putLong("langChecked", System.currentTimeMillis()).apply();
                        // Both cached values are cleared together under LocaleManager.lock, so
                        // code holding that lock sees both or neither cleared.
                        synchronized (LocaleManager.lock) {
                           LocaleManager.loadedTag = null;
                           LocaleManager.strings = null;
                        }

                        DiagnosticLog.log("LANG", Utils.newBuilderPair(language, " updated to rev ").append(entry.rank).toString());
                     }
                  }
               }
            }

            return;
         }
         case 2:
            Flags.pruneStale(this.context);
            return;
         case 3:
            OutputTestController.reconnectIfLeftOn(this.context);
            return;
         case 4: {
            Context appContext = this.context.getApplicationContext();
            // When no fetch is wanted, the reading is reset to NaN and nothing else runs.
            if (!OutsideTemperature.shouldFetchTemp(appContext)) {
               OutsideTemperature.sensorTemp = Double.NaN;
               return;
            }

            long now = SystemClock.elapsedRealtime();
            // A position younger than five minutes is used as it is.
            boolean haveFix;
            if (!Double.isNaN(OutsideTemperature.sensorLat) && now - OutsideTemperature.locationTime <= 300000L) {
               haveFix = true;
            } else {
               haveFix = false;
            }

            // Without a fresh position, a non-NaN lastLat together with a tempTime under ten
            // minutes (600000 ms) old ends the job.
            if (!Double.isNaN(OutsideTemperature.lastLat) && now - OutsideTemperature.tempTime <= 600000L && !haveFix) {
               return;
            }

            if (!haveFix) {
               Location lastKnown;

               try {
                  LocationManager locationManager = (LocationManager) appContext.getSystemService("location");
                  if (locationManager != null) {
                     // Only the GPS provider's cached fix is tried here; a missing service or any
                     // exception, such as a SecurityException without permission, counts as no
                     // fix.
                     lastKnown = locationManager.getLastKnownLocation("gps");
                  } else {
                     lastKnown = null;
                  }
               } catch (Throwable e) {
                  lastKnown = null;
               }

               if (lastKnown != null) {
                  // The age is the difference of elapsed-realtime nanoseconds divided by 1000000.
                  // Example: a fix taken 120 s ago gives ageMs 120000 and is accepted, and
                  // locationTime becomes now minus 120000, so the five-minute window is measured
                  // from the fix, not from this run.
                  long ageMs = (SystemClock.elapsedRealtimeNanos() - lastKnown.getElapsedRealtimeNanos()) / 1000000L;
                  // A negative age, meaning a fix timestamp ahead of the clock, is rejected.
                  if (ageMs >= 0L && ageMs <= 300000L) {
                     OutsideTemperature.sensorLat = lastKnown.getLatitude();
                     OutsideTemperature.sensorLon = lastKnown.getLongitude();
                     OutsideTemperature.locationTime = now - ageMs;
                     haveFix = true;
                  }
               }
            }

            if (haveFix) {
               OutsideTemperature.fetchForHeadUnit(appContext, OutsideTemperature.sensorLat, OutsideTemperature.sensorLon);
               return;
            }

            // Otherwise ask for a single fresh position, at most every two minutes.
            long requestTime = SystemClock.elapsedRealtime();
            if (requestTime - OutsideTemperature.tempTime < 120000L) {
               return;
            }

            // tempTime is stamped before the permission and provider checks, so a run that stops
            // there still waits two minutes before the next attempt.
            OutsideTemperature.tempTime = requestTime;
            boolean hasPermission;
            // Either fine location (checked through PermissionHelper) or coarse location (0 is
            // PERMISSION_GRANTED) is enough.
            if (!PermissionHelper.isGranted(appContext, "android.permission.ACCESS_FINE_LOCATION") && appContext.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != 0) {
               hasPermission = false;
            } else {
               hasPermission = true;
            }

            if (!hasPermission) {
               // Each of these messages is logged only while hasLocation is false, and setting it
               // stops either one from repeating on later runs.
               if (!OutsideTemperature.hasLocation) {
                  OutsideTemperature.hasLocation = true;
                  DiagnosticLog.log("NAV", "outside temperature: no location permission on this phone");
               }
               return;
            }

            OutsideTemperature.appContext = appContext;

            try {
               LocationManager locationManager = (LocationManager) appContext.getSystemService("location");
               if (locationManager == null) {
                  return;
               }

               List<String> providers = locationManager.getAllProviders();
               String[] candidates;
               // With fine permission only GPS is asked for; with coarse permission only, fused,
               // network and gps are tried in that order, and the first one the device lists is
               // used.
               if (appContext.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0) {
                  candidates = new String[]{"gps"};
               } else {
                  candidates = new String[]{"fused", "network", "gps"};
               }

               String provider = null;
               for (int i = 0; i < candidates.length; ++i) {
                  String candidate = candidates[i];
                  if (providers.contains(candidate)) {
                     provider = candidate;
                     break;
                  }
               }

               if (provider == null) {
                  if (!OutsideTemperature.hasLocation) {
                     OutsideTemperature.hasLocation = true;
                     DiagnosticLog.log("NAV", "outside temperature: no location provider for this permission");
                  }
                  return;
               }

               // The single update goes to OutsideTemperature.fetchLock on the main looper, and
               // BackgroundTask6 with code 5 is posted to run 90 seconds later.
               locationManager.requestSingleUpdate(provider, OutsideTemperature.fetchLock, Looper.getMainLooper());
               OutsideTemperature.mainHandler.postDelayed(new BackgroundTask6(5), 90000L);
               return;
            } catch (Throwable e) {
               Utils.logThrowable(e, new StringBuilder("outside temperature: can't get a position: "), "NAV");
            }

            return;
         }
         case 5:
            // The stored connection is dropped and lastCheckTime is set 15 minutes (900000 ms)
            // ahead of the current elapsed time before restore runs.
            PlayBilling.connection = null;
            PlayBilling.lastCheckTime = SystemClock.elapsedRealtime() + 900000L;

            try {
               PlayBilling.restore(0, 0, this.context, null);
            } catch (Throwable e) {
               DiagnosticLog.log("BILLING", "Play: sync failed (" + e.getClass().getSimpleName() + ")");
            }
            return;
         case 6:
            try {
               Context toastContext = this.context;
               // If both contexts are null no toast is shown, and any failure while showing it is
               // swallowed.
               if (toastContext == null) {
                  toastContext = RamHold.appContext;
               }

               if (toastContext != null) {
                  Toast.makeText(toastContext, TuneUtil.getStringOrFallback(toastContext, 1623), Toast.LENGTH_LONG).show();
               }
            } catch (Throwable e) {
            }

            return;
         case 7:
            PlusUpgrade.getRevokedIds(this.context);
            return;
         case 8:
            try {
               PlusUpgrade.getRevokedIds(this.context);
               // status is a one-element array that fetchRevocationList fills in as an out-value.
               int[] status = new int[]{0};
               String revocationList = PlusUpgrade.fetchRevocationList(status);
               // Only a status of 0 pushes nextFetchAt 15 minutes ahead; any other status leaves
               // it unchanged.
               if (status[0] == 0) {
                  PlusUpgrade.nextFetchAt = SystemClock.elapsedRealtime() + 900000L;
               }

               if (revocationList != null) {
                  String error = PlusUpgrade.applyRevocationList(this.context, revocationList);
                  // A non-null result from applyRevocationList is the reason the list wasn't
                  // taken, and it is only logged.
                  if (error != null) {
                     DiagnosticLog.log("ENT", "revocation list not taken: " + error);
                  }
               }
               return;
            } finally {
               // fetchInFlight is cleared on every way out, exceptions included, so a failure
               // never leaves it set.
               PlusUpgrade.fetchInFlight = false;
            }
         case 9:
            try {
               TuneStore.adoptNewTunes(this.context);
            } catch (Throwable e) {
               DiagnosticLog.log("TUNE", "granted folder: " + e.getClass().getSimpleName());
            }

            return;
         case 10: {
            int removed = 0;
            try {
               File externalDir = this.context.getExternalFilesDir((String) null);
               if (externalDir != null) {
                  // Without external storage (a null directory) nothing is removed; otherwise
                  // deleteStaleFiles gets the support folder and the current wall-clock time and
                  // returns how many files it deleted.
                  removed = SupportBundle.deleteStaleFiles(new File(externalDir, "support"), System.currentTimeMillis());
               }

               if (removed > 0) {
                  DiagnosticLog.log("SUPPORT", "removed " + removed + " support file(s) older than a day");
               }
            } catch (Throwable e) {
               Utils.logWithError("clean-up failed: ", "SUPPORT", e);
            }
            return;
         }
         case 11:
            try {
               TuneStore.adoptNewTunes(this.context);
            } catch (Throwable e) {
               DiagnosticLog.log("TUNE", "own-tune list: " + e.getClass().getSimpleName());
            }
            return;
         default: {
            // Fetches the update manifest and hands status and body to the main thread.
            // The "updateUrl" setting points the check elsewhere, such as a stand-in on this machine.
            int[] status = new int[]{0};
            int[][] table = UpdateManager.WHATS_NEW_RES;
            HttpURLConnection connection = null;
            String body = null;

            try {
               connection = (HttpURLConnection) (new URL(DashPrefs.dashPrefs(this.context).getString("updateUrl", "https://updates.example/app/latest.json"))).openConnection();
               connection.setConnectTimeout(8000);
               connection.setReadTimeout(8000);
               // Redirects are not followed, so a 3xx response arrives as its status code with no
               // body.
               connection.setInstanceFollowRedirects(false);
               connection.setUseCaches(false);
               connection.setRequestProperty("Accept", "application/json");
               connection.setRequestProperty("User-Agent", "DashForge");
               // status stays 0 if the request fails before any response, becomes -1 on a timeout,
               // and otherwise holds the HTTP code; body is set only for 200.
               status[0] = connection.getResponseCode();
               if (status[0] == 200) {
                  InputStream input = connection.getInputStream();
                  String text;

                  try {
                     // At most 65536 bytes are read, and the stream is closed even if reading
                     // fails.
                     text = new String(SyncUtil.readAllLimited(input, 65536L), "UTF-8");
                  } finally {
                     input.close();
                  }
                  body = text;
               }
            } catch (SocketTimeoutException e) {
               status[0] = -1;
               DiagnosticLog.log("UPDATE", "check timed out");
            } catch (Throwable e) {
               DiagnosticLog.log("UPDATE", "check failed: " + e.getClass().getSimpleName());
            } finally {
               if (connection != null) {
                  // The connection is released on every path, the failing ones included.
                  connection.disconnect();
               }
            }

            // Status and body, which may be null, are posted together to UpdateManager.mainHandler
            // in a BackgroundTask with code 6.
            UpdateManager.mainHandler.post(new BackgroundTask(this, status, body, 6));
            return;
         }
         }
      } catch (Throwable t) {
         // Anything not caught inside a job, checked or unchecked, is rethrown as it is and
         // reaches the thread running this task.
         throw rethrowUnchecked(t);
      }
   }

   // Rethrows any throwable, checked ones included, without wrapping it.
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
      // The cast is unchecked and erased, so the original throwable is thrown. The
      // RuntimeException return type only lets callers write throw, and nothing is ever returned.
      throw (T) thrown;
   }
}
