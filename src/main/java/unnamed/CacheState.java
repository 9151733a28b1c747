/*
 * Holds static state shared across the dashboard: a per-folder cache of captured cranking runs,
 * the quick-tune busy flag and signatures, and the Pro trial status kept in pro_trial.json.
 * Captured runs flow from loadRuns through parseRun into uniqueRpmBins, fitCurve and
 * describeCorrection, which turn crank times into a suggested table change. pruneRepeatStarts
 * deletes redundant captures and invalidates in-flight loads through cacheGeneration. Quick-tune
 * requests pass through requestQuickTune and startTuneRequest, which allow one request at a time
 * using qtBusy and a sequence number that clearIfCurrent checks. Trial methods read entitlements
 * from InstallIds, map them to status codes and notices, and call loadTrialState before changing
 * trial fields so saveTrialState never writes over values that were never read.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.widget.Toast;

import cc.mibevo.dashforge.DashFeature;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.UpsellActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

public abstract class CacheState {
   /**
    * Host screen for trial notices; when set and its activity is still alive, showTrialMessage
    * toasts on that activity and rebuilds it instead of using the caller's context.
    */
   public static UpsellCallback2 activeHost;
   /**
    * Monitor guarding cachedRuns, cachedPath and cacheGeneration; loadRuns holds it only to check
    * and store the cache, while the folder scan runs outside it.
    */
   public static final Object cacheLock = new Object();
   /**
    * Bumped by pruneRepeatStarts after it deletes files; loadRuns stores its scan only if this
    * value is unchanged since the scan began, so a scan that raced a prune is not cached.
    */
   public static int cacheGeneration = 0;
   /**
    * Runs of the folder at cachedPath; loadRuns and cachedRunsFor hand out copies, so callers
    * cannot alter the cached list.
    */
   public static ArrayList cachedRuns = null;
   public static String cachedPath = null;
   public static volatile int pendingTicks = 0;
   public static volatile boolean signalPending;
   public static volatile long lastRefreshMs;
   /**
    * Ordering pruneRepeatStarts applies before it compares each run with the last run that had the
    * same key.
    */
   public static final EntryComparator byRowOrder = new EntryComparator( 5 );
   /**
    * Signature a quick tune was last accepted for; when an incoming signature matches it,
    * requestQuickTune skips both the feature check and the RAM signature confirmation.
    */
   public static String qtSignature = null;
   public static int activeRunId = -1;
   /**
    * Compared by isQuickTuneActive against the trimmed live ECU signature.
    */
   public static String savedSignature = null;
   /**
    * Set while a quick-tune request is in flight; both request methods treat it as stale and clear
    * it once more than 120000 ms have passed since busyStartedMs.
    */
   public static boolean qtBusy = false;
   public static long busyStartedMs = 0L;
   /**
    * Sequence of the newest request; clearIfCurrent clears qtBusy only for this value, so a late
    * callback from an older, timed-out request leaves a newer one marked busy.
    */
   public static int lastRunSeq = 0;
 
   public static volatile int lastStatusCode = -1;
   public static volatile String lastSignature = null;
   public static volatile boolean flagReady = false;
   /**
    * Labelled fault definitions; most name a status field that supportedStatusFields also lists,
    * and the last four name engine-protect fields instead.
    */
   public static final FaultDef[] faultDefs = new FaultDef[]{new FaultDef("EGT warn", 2122, "status6", 1, 1, (String)null, 2, (String)null, 0), new FaultDef("EGT shutdown", 2123, "status6", 2, 1, (String)null, 1, (String)null, 0), new FaultDef("AFR warn", 2124, "status6", 4, 1, (String)null, 2, (String)null, 0), new FaultDef("AFR shutdown", 2125, "status6", 8, 1, (String)null, 1, (String)null, 0), new FaultDef("Limp mode", 2126, "status7", 128, 1, (String)null, 1, (String)null, 0), new FaultDef("VVT1 err", 2127, "status7", 1, 1, (String)null, 2, (String)null, 0), new FaultDef("VVT2 err", 2128, "status7", 2, 1, (String)null, 2, (String)null, 0), new FaultDef("VVT3 err", 2129, "status7", 4, 1, (String)null, 2, (String)null, 0), new FaultDef("VVT4 err", 2130, "status7", 8, 1, (String)null, 2, (String)null, 0), new FaultDef("DBW fault", 2131, "status8", 128, 1, "throttle_targ", 1, (String)null, 0), new FaultDef("Oil shutdown", 2132, "status9", 1, 1, (String)null, 1, (String)null, 0), new FaultDef("Fuel press shutdown", 2133, "status9", 2, 1, (String)null, 1, (String)null, 0), new FaultDef("Over boost", 2134, "status2", 64, 1, (String)null, 1, (String)null, 0), new FaultDef("Over boost", 2134, "status2", 64, 2, (String)null, 1, (String)null, 0), new FaultDef("Boost Limit", 2135, "engineProtectMAP", 0, 3, (String)null, 1, "Engine Prot. MAP", 2), new FaultDef("Oil Pres. Protect", 2136, "engineProtectOil", 0, 3, (String)null, 1, "Engine Prot. Oil Pressure", 4), new FaultDef("AFR Protect", 2137, "engineProtectAFR", 0, 3, (String)null, 1, "Engine Prot. AFR", 8), new FaultDef("Coolant Protect", 2138, "engineProtectCoolant", 0, 3, (String)null, 1, "Engine Prot. CLT", 16)};
   /**
    * Not part of faultDefs, so a loop over that array does not reach it.
    */
   public static final FaultDef rpmLimiterDef = new FaultDef("Rev limiter", 2139, "engineProtectRPM", 0, 3, (String)null, 1, "Engine Prot. RPM", 1);
   public static OfflineResult cachedTable = null;
   /**
    * End of the used trial in epoch milliseconds as recorded locally; recordTrialEnd clamps it to
    * the current time, and trialNotice falls back to it for status 4.
    */
   public static long trialEnds = 0L;
   /**
    * End time as reported to recordTrialEnd, stored without clamping.
    */
   public static long trialSaid = 0L;
   /**
    * Whether the trial counts as consumed; proStatusCode returns 1 only while this is false and no
    * unexpired trial entitlement exists.
    */
   public static boolean trialUsed = false;
   /**
    * Set on the first loadTrialState call even if the read fails, so the file is read at most once
    * per process.
    */
   public static boolean trialLoaded = false;
   public static boolean trialNoticeShowing = false;
   // the startTime of the trial whose end was last told, kept in pro_trial.json
   public static long noticedTrial = 0L;

   /**
    * Maps the licence state to a code: 0 when a purchase exists, 2 or 3 for an active trial that
    * is or isn't ending soon, 1 when no trial was ever had, 4 for a trial that is used or over.
    * trialNotice turns codes 2 to 4 into text.
    */
   public static int proStatusCode(UpsellActivity activity) {
      if(InstallIds.hasPurchase(activity)) {
         return 0;
      } else {
         Entitlement active = activeEntitlement(activity);
         if(active != null) {
            // Ending-soon is measured from the later of the current time and the trial's start
            // time.
            return InstallIds.isEndingSoon(active, Math.max(InstallIds.currentTime(), active.startTime))?2:3;
         } else {
            // The trial fields must be loaded before trialUsed is read below.
            loadTrialState(activity);
            return latestEntitlement(activity) == null && !trialUsed?1:4;
         }
      }
   }

   /**
    * Entry point for a quick-tune request: it checks the connection and busy flag, then either
    * asks for RAM signature confirmation, shows a confirmation dialog, or starts the request
    * straight away through startTuneRequest.
    */
   public static void requestQuickTune(final Activity a, final String s, final ResultHandler payload, final Runnable r) {
      String target = (String)payload.target;
      if(!EcuConnection.isConnected()) {
         toast(a, TuneUtil.get(a, 3513));
      } else {
         // A busy flag older than 120 s is treated as left over from a request that never
         // finished, so it does not block new requests forever.
         if(qtBusy && SystemClock.elapsedRealtime() - busyStartedMs > 120000L) {
            qtBusy = false;
         }

         if(qtBusy) {
            toast(a, TuneUtil.get(a, 3514));
         } else {
            // A repeat of the signature already tuned skips the QUICK_TUNE feature check through
            // short-circuiting, and also skips the RAM signature confirmation below.
            final boolean sameIdentity = s.equals(qtSignature);
            if(sameIdentity || InstallIds.checkFeature(a, DashFeature.QUICK_TUNE)) {
               // When the ECU RAM may already hold a tune, the user must confirm first;
               // ActionTask2 carries the same arguments so the request can resume afterwards.
               if(!sameIdentity && signatureMismatch(a)) {
                  confirmAction(a, new ActionTask2(a, s, payload, r));
               } else if(sameIdentity || target != null && !target.isEmpty()) {
                  // When payload.quiet is set, a confirmation dialog comes first, and its positive
                  // button leads to startTuneRequest through ConfirmClickListener2; otherwise the
                  // request starts directly.
                  boolean bypass = payload.quiet;
                  String payloadtarget = (String)payload.payload;
                  if(bypass) {
                     String display;
                     String message;
                     if(sameIdentity) {
                        message = TuneUtil.get(a, 3516);
                     } else {
                        if(payloadtarget == null) {
                           display = "";
                        } else {
                           display = payloadtarget.replace('\n', ' ').replace('\r', ' ').trim();
                        }
                        // Long names are cut to 24 characters plus an ellipsis; for example, a
                        // 30-character name keeps its first 24 characters.
                        if(display.length() > 24) {
                           display = display.substring(0, 24) + "\u2026";
                        }
                        if(target == null) {
                           target = "";
                        }
                        // The payload text is shown beside the target only when it adds something;
                        // an empty text, or one equal to the target ignoring case, gives the
                        // target-only wording.
                        if(!display.isEmpty() && !display.equalsIgnoreCase(target)) {
                           display = TuneUtil.format(a, 3523, target, display);
                        } else {
                           display = TuneUtil.format(a, 3522, target);
                        }
                        message = TuneUtil.format(a, 3517, display);
                     }
                     (new AlertDialog.Builder(a)).setTitle(sameIdentity?TuneUtil.get(a, 3518):TuneUtil.format(a, 3519, payloadtarget)).setMessage(message).setNegativeButton(TuneUtil.get(a, 11), (DialogInterface.OnClickListener)null).setPositiveButton(TuneUtil.get(a, sameIdentity?3520:3521), new ConfirmClickListener2(a, s, payload, sameIdentity, r)).show();
                  } else {
                     // Non-quiet payloads skip the dialog.
                     startTuneRequest(a, s, payload, sameIdentity, r);
                  }
               } else {
                  // Reached for a new signature with no target, so nothing is sent.
                  toast(a, TuneUtil.get(a, 3515));
               }
            }
         }

      }
   }

   /**
    * Duration 0 is Toast.LENGTH_SHORT.
    */
   public static void toast(Activity a, String text) {
      Toast.makeText(a, text, 0).show();
   }

   /**
    * A run counts for a table only if its bin, its value for that table (crankValue for table 0,
    * aseValue otherwise) and its crank time are all numbers, and the crank time is above zero.
    */
   public static boolean isUsable(RunRecord run, int table) {
      double value = table == 0?run.crankValue:run.aseValue;
      return !Double.isNaN(run.binFor(table)) && !Double.isNaN(value) && !Double.isNaN(run.crankTime) && run.crankTime > 0.0D;
   }

   /**
    * Returns 1 or 2 for case-sensitive prefixes, 3 when the lower-cased signature starts with
    * speeduino (so "SPEEDUINO x" gives 3), and 0 for null or anything else.
    */
   public static int detectEcuType(String signature) {
      if(signature == null) {
         return 0;
      } else if(signature.startsWith("MS3")) {
         return 1;
      } else if(signature.startsWith("MS2Extra_comms342")) {
         return 2;
      } else {
         signature = signature.toLowerCase(Locale.US);
         return signature.startsWith("speeduino")?3:0;
      }
   }

   /**
    * Null-safe equality: two nulls are equal, and a null never equals a non-null value.
    */
   public static boolean formattedTextEquals(Object a, Object b) {
      if(a == null) {
         return b == null;
      } else {
         return a.equals(b);
      }
   }

   /**
    * Keeps the candidate status field names for the detected ECU type that the given map contains,
    * in candidate order; a null map or unknown type gives an empty set.
    */
   public static LinkedHashSet supportedStatusFields(String signature, Map fields) {
      LinkedHashSet result = new LinkedHashSet();
      int ecuType = detectEcuType(signature);
      String[] names;
      if(fields != null) {
         if(ecuType == 1) {
            names = new String[]{"status2", "status6", "status7", "status8", "status9", "cel_status", "cel_status2"};
         } else if(ecuType == 2) {
            names = new String[]{"status2"};
         } else if(ecuType == 3) {
            names = new String[]{"engineProtectStatus"};
         } else {
            names = new String[0];
         }

         int count = names.length;

         for(int i = 0; i < count; ++i) {
            String name = names[i];
            if(fields.containsKey(name)) {
               result.add(name);
            }
         }
      }

      return result;
   }

   /**
    * Does nothing for a non-null entry; a null entry is reported through
    * DatabaseMapper.throwNullPointer with the key in the message.
    */
   public static void requireEntry(String key, ConfigEntry entry) {
      if(entry == null) {
         key = Utils.concat3Strings("null value in entry: ", key.toString(), "=null");
         DatabaseMapper.throwNullPointer(key);
      }
   }

   // UTF-8 byte length of the text; falls back to a real encode when a surrogate is unpaired.
   public static int utf8Length(String text) {
      int length = text.length();
      int extra = 0;

      int index;
      // Skips the leading ASCII run; those characters are already counted as one byte each because
      // total starts at the string length.
      for(index = 0; index < length && text.charAt(index) < 128; ++index) {
      }

      int total = length;

      while(index < length) {
         char ch = text.charAt(index);
         if(ch < 2048) {
            // (127 - ch) >>> 31 is 1 exactly when ch is above 127, adding the second byte for
            // characters 128 to 2047.
            total += 127 - ch >>> 31;
            ++index;
            continue;
         }
         // From the first character at or above 2048, the rest of the string is counted in this
         // one pass. A three-byte character adds 2; a valid surrogate pair adds 2 and skips its
         // low half, giving 4 bytes over two chars. For example, "é€" gives 2 + 1 + 2 = 5.
         try {
            int codecState = Utf8Codec.DEFAULT_VALUE;
            int fullLength = text.length();
            for(; index < fullLength; ++index) {
               char current = text.charAt(index);
               if(current < 2048) {
                  extra += 127 - current >>> 31;
               } else {
                  extra += 2;
                  if(current >= '\ud800' && current <= '\udfff') {
                     // codePointAt returns the lone surrogate itself, below 65536, when there is
                     // no matching half, which marks it unpaired.
                     if(Character.codePointAt(text, index) < 65536) {
                        String message = "Unpaired surrogate at index " + index + " of " + fullLength;
                        throw new Utf8SurrogateException(message);
                     }
                     ++index;
                  }
               }
            }
         } catch (Utf8SurrogateException ex) {
            // Unpaired surrogates leave the count to the platform encoder, which replaces them
            // instead of throwing.
            return text.getBytes(StandardCharsets.UTF_8).length;
         }
         total += extra;
         break;
      }

      // A sum past Integer.MAX_VALUE wraps negative and so drops below the character count; the
      // message adds 2^32 to show the real size.
      if(total < length) {
         String message = "UTF-8 length does not fit in int: " + (total + 4294967296L);
         throw new IllegalArgumentException(message);
      } else {
         return total;
      }
   }

   /**
    * Builds a table holding only the source pages that are new or changed against other, with the
    * source's signature and failed pages copied as they are.
    */
   public static OfflineResult diffTables(OfflineResult source, OfflineResult other, String label) {
      OfflineResult result = new OfflineResult();
      result.signature = source.signature;
      result.label = label;
      result.failedPages.addAll(source.failedPages);
      Iterator iterator = source.pages.iterator();

      while(iterator.hasNext()) {
         UsbPacket page = (UsbPacket)iterator.next();
         UsbPacket otherPage = other.findPage(page.type);
         boolean unchanged;
         // A page counts as unchanged only when other has a page of the same type with an equal
         // timestamp; pages found only in other are ignored.
         if(otherPage != null && otherPage.timestamp == page.timestamp) {
            unchanged = true;
         } else {
            unchanged = false;
         }

         if(!unchanged) {
            result.pages.add(page);
         }
      }

      return result;
   }

   /**
    * Collects the distinct bins of the usable runs for a table, rounded to whole numbers and
    * sorted ascending; bins 1499.6, 1500.2 and 800 give [800.0, 1500.0].
    */
   public static ArrayList uniqueRpmBins(int table, List runs) {
      LinkedHashMap bins = new LinkedHashMap();
      Iterator iterator = runs.iterator();

      while(iterator.hasNext()) {
         RunRecord run = (RunRecord)iterator.next();
         if(isUsable(run, table)) {
            // The map keys serve as a set; the Boolean value is never read.
            bins.put(Long.valueOf(Math.round(run.binFor(table))), Boolean.TRUE);
         }
      }

      ArrayList sorted = new ArrayList(bins.keySet());
      Collections.sort(sorted);
      ArrayList result = new ArrayList();
      iterator = sorted.iterator();

      while(iterator.hasNext()) {
         Long bin = (Long)iterator.next();
         result.add(Double.valueOf((double)bin.longValue()));
      }

      return result;
   }

   /**
    * Returns a copy of the cached runs only when they belong to this folder, or null, without
    * scanning files.
    */
   public static ArrayList cachedRunsFor(File dir) {
      ArrayList runs;
      synchronized(cacheLock) {
         runs = cachedRuns != null && dir.getAbsolutePath().equals(cachedPath) ? new ArrayList(cachedRuns) : null;
      }
      return runs;
   }

   /**
    * Runs onAllowed at once when both the dashboard and secure preference flags allow high-RPM
    * swaps. Otherwise the check is handed to TuneTransfer.requestChecksum with the callbacks
    * packed in a HighRpmCheck.
    */
   public static void runIfHighRpmUnlocked(Activity activity, int mode, Runnable fallback, Runnable onAllowed) {
      SharedPreferences prefs = DashPrefs.dashPrefs(activity);
      boolean streaming = false;
      if(prefs.getBoolean("allowHighRpmSwap", false) && DashPrefs.securePrefs(activity).getBoolean("experimentalUnlocked", false)) {
         onAllowed.run();
      } else {
         // Tells requestChecksum whether the connection is currently streaming.
         if(EcuConnection.current != null && EcuConnection.current.isStreaming()) {
            streaming = true;
         }

         HighRpmCheck info = new HighRpmCheck();
         info.mode = mode;
         info.activity = activity;
         info.fallback = fallback;
         info.onAllowed = onAllowed;
         TuneTransfer.requestChecksum(streaming, info);
      }
   }

   /**
    * True only when a quick-tune signature exists and savedSignature equals the non-empty, trimmed
    * live ECU signature.
    */
   public static boolean isQuickTuneActive() {
      String signature = qtSignature;
      if(signature != null && savedSignature != null) {
         String current;
         if(TuneUtil.signature == null) {
            current = "";
         } else {
            current = TuneUtil.signature.trim();
         }

         if(!current.isEmpty() && current.equals(savedSignature)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Joins with ", " after the first item: appending "a" then "b" yields "a, b".
    */
   public static void appendSeparated(StringBuilder builder, String text) {
      if(builder.length() > 0) {
         builder.append(", ");
      }

      builder.append(text);
   }

   /**
    * Turns a fitted curve into advice text for one temperature bin, or returns null when there is
    * no curve or no samples. current and the curve values are raw table values; formatChannelValue
    * decodes them for display.
    */
   public static String describeCorrection(Context context, CurveSettings curve, int table, double current, boolean fahrenheit, CrankingSettingsHolder settings) {
      if(curve != null) {
         String temperature = formatRounded(curve.binValue, fahrenheit);
         String tableName;
         if(settings != null) {
            tableName = settings.selectTable(table).label;
         } else if(table == 0) {
            tableName = "Cranking PW %";
         } else {
            tableName = "Afterstart %";
         }

         boolean noCurrent = Double.isNaN(current);
         String units = settings != null ? settings.selectTable(table).units : "%";
         // The step is 0.5 ms or 5 % expressed in raw units. At scale 0.1 with units ms, round(0.5
         // / 0.1) = 5; a non-positive or NaN scale counts as 1, and the step never falls below 1.
         int step;
         if(settings != null) {
            double scale = Math.abs(settings.selectTable(table).setting.setting.scale);
            step = Math.max(1, (int)Math.round(("ms".equals(settings.selectTable(table).units) ? 0.5D : 5.0D) / (!(scale > 0.0D) ? 1.0D : scale)));
         } else {
            step = 5;
         }

         // Same scaling for the "already at optimum" band: ms at scale 0.1 gives max(1, 0.3 / 0.1)
         // = 3 raw units. Without settings the step is 5 and the band is 3.
         double tolerance;
         if(settings != null) {
            double scale = Math.abs(settings.selectTable(table).setting.setting.scale);
            tolerance = Math.max(1.0D, ("ms".equals(settings.selectTable(table).units) ? 0.3D : 3.0D) / (!(scale > 0.0D) ? 1.0D : scale));
         } else {
            tolerance = 3.0D;
         }

         // stepText only describes the step to the user; the arithmetic uses step.
         String stepText;
         if("ms".equals(units)) {
            stepText = "~0.5 ms";
         } else {
            stepText = "~5%";
         }

         if(curve.quadratic) {
            double optimum = curve.optimum;
            if(!noCurrent) {
               double diff = optimum - current;
               // A current value within the tolerance of the vertex is reported as already at the
               // optimum, with no direction given.
               if(Math.abs(diff) < tolerance) {
                  return TuneUtil.format(context, 3250, tableName, temperature, formatChannelValue(settings, table, optimum), curve.optimumTime);
               }
               return TuneUtil.format(context, 3251, TuneUtil.get(context, diff > 0.0D ? 3257 : 3258), TuneUtil.get(context, diff > 0.0D ? 3259 : 3260), tableName, temperature, formatChannelValue(settings, table, current), formatChannelValue(settings, table, optimum), curve.optimumTime);
            }
            return TuneUtil.format(context, 3252, tableName, temperature, formatChannelValue(settings, table, optimum), curve.optimumTime, curve.extrapolated ? TuneUtil.get(context, 3253) : "");
         }

         if(curve.fitted) {
            String direction = TuneUtil.get(context, curve.shouldIncrease ? 3257 : 3258);
            String action = TuneUtil.get(context, curve.shouldIncrease ? 3259 : 3260);
            if(!noCurrent) {
               double suggested;
               if(curve.shouldIncrease) {
                  suggested = (double)step + current;
               } else {
                  suggested = current - (double)step;
               }
               // A decrease is never suggested below zero; with current 3 and step 5, the
               // suggestion becomes 0.
               double clamped = suggested < 0.0D ? 0.0D : suggested;
               return TuneUtil.format(context, 3254, direction, action, tableName, temperature, stepText, formatChannelValue(settings, table, current), formatChannelValue(settings, table, clamped));
            }
            return TuneUtil.format(context, 3255, direction, action, tableName, temperature, stepText);
         }

         // Without a fit, a single sample is enough to report the best crank time seen.
         if(curve.sampleCount >= 1) {
            return TuneUtil.format(context, 3256, tableName, temperature, curve.bestTime);
         }
      }

      return null;
   }

   /**
    * Shows a trial message as a long toast. A null msg uses the status-2 notice, and on a live
    * host that notice is wrapped in message 90 and the screen is rebuilt. Without a host, nothing
    * is shown if no notice exists.
    */
   public static void showTrialMessage(Context a, String msg) {
      UpsellCallback2 host = activeHost;
      if(host != null) {
         UpsellActivity activity = host.activity;
         // A finishing or destroyed host gets nothing, and the caller's context is not used as a
         // fallback.
         if(!activity.isFinishing() && !activity.isDestroyed()) {
            String notice;
            if(msg == null) {
               notice = trialNotice(activity, 2);
            } else {
               notice = null;
            }

            // Duration 1 is Toast.LENGTH_LONG.
            Toast.makeText(activity, msg == null?TuneUtil.format(activity, 90, notice == null?"":notice):msg, 1).show();
            int state = UpsellActivity.NONE;
            activity.rebuild();
         }
      } else {
         if(msg == null) {
            msg = trialNotice(a, 2);
         }

         if(msg != null) {
            Toast.makeText(a, msg, 1).show();
         }
      }

   }

   /**
    * Starts the checksum step of a quick tune if no request is in flight, marking qtBusy and
    * handing the sequence number to QuickTuneCallback, which is expected to release the flag
    * through clearIfCurrent.
    */
   public static void startTuneRequest(Activity activity, String signature, ResultHandler payload, boolean sameIdentity, Runnable r) {
      if(qtBusy && SystemClock.elapsedRealtime() - busyStartedMs > 120000L) {
         qtBusy = false;
      }

      if(qtBusy) {
         toast(activity, TuneUtil.get(activity, 3514));
      } else {
         qtBusy = true;
         busyStartedMs = SystemClock.elapsedRealtime();
         // Example: request 4 times out and request 5 starts; when request 4 finishes,
         // clearIfCurrent(4) leaves qtBusy set because lastRunSeq is 5.
         int seq = ++lastRunSeq;
         boolean streaming = EcuConnection.current != null && EcuConnection.current.isStreaming();
         TuneTransfer.requestChecksum(streaming, new QuickTuneCallback(activity, seq, r, sameIdentity, signature, payload));
      }

   }

   /**
    * Marks the trial as used and stores its end. Loading first keeps the other fields, such as
    * noticedTrial, in the rewritten file; the class monitor is the one the static synchronized
    * load and save methods use.
    */
   public static void recordTrialEnd(Context context, long said) {
      synchronized(CacheState.class) {
         loadTrialState(context);
         trialUsed = true;
         long now = InstallIds.currentTime();
         if(now > 0L) {
            // An end later than now is clamped to now: with now 1000 and said 5000, trialEnds
            // becomes 1000 while trialSaid keeps 5000. An unknown clock (0 or less) stores said as
            // given.
            trialEnds = Math.min(now, said);
         } else {
            trialEnds = said;
         }

         trialSaid = said;
         saveTrialState(context);
      }

   }

   /**
    * Builds a run from a capture file's header values only when "caught" equals "1"; otherwise, or
    * for null values, returns null, and loadRuns skips the file.
    */
   public static RunRecord parseRun(LinkedHashMap values, String fileName) {
      if(values != null && "1".equals(TableFiles.getValue("caught", values))) {
         RunRecord run = new RunRecord();
         run.aseBin = Double.NaN;
         run.crankTime = TableFiles.parseDoubleValue("crank", values);
         run.binTemp = TableFiles.parseDoubleValue("binTemp", values);
         run.aseBin = TableFiles.parseDoubleValue("aseBin", values);
         run.crankValue = TableFiles.parseDoubleValue("crankVal", values);
         run.aseValue = TableFiles.parseDoubleValue("aseVal", values);
         run.stumbles = TableFiles.parseDoubleValue("stumbles", values);
         run.died = TableFiles.parseDoubleValue("died", values);
         run.flare = TableFiles.parseDoubleValue("flare", values);
         TableFiles.parseDoubleValue("mapCrank", values);
         run.iat = TableFiles.parseDoubleValue("iat", values);
         double epoch = TableFiles.parseDoubleValue("epoch", values);
         long epochValue;
         // A missing or NaN epoch becomes 0 rather than an undefined long cast.
         if(Double.isNaN(epoch)) {
            epochValue = 0L;
         } else {
            epochValue = (long)epoch;
         }

         run.epoch = epochValue;
         // runIndex comes from the file name, and fileName is kept so pruneRepeatStarts can delete
         // the file later.
         run.runIndex = CaptureRecorder.parseRunIndex(fileName);
         run.fileName = fileName;
         return run;
      } else {
         return null;
      }
   }

   /**
    * Shows the RAM-signature confirmation; a null or finishing activity shows nothing, and action
    * runs only through the positive button's DialogAction.
    */
   public static void confirmAction(Activity activity, Runnable action) {
      if(activity != null) {
         if(!activity.isFinishing()) {
            (new AlertDialog.Builder(activity)).setTitle(TuneUtil.get(activity, 3509)).setMessage(TuneUtil.get(activity, 3510)).setNegativeButton(TuneUtil.get(activity, 3511), (DialogInterface.OnClickListener)null).setPositiveButton(TuneUtil.get(activity, 3512), new DialogAction(18, activity, action, false)).show();
         }
      }
   }

   /**
    * Releases qtBusy only for the newest request, then always runs next, if given, whatever the
    * sequence.
    */
   public static void clearIfCurrent(int seq, Runnable next) {
      if(seq == lastRunSeq) {
         qtBusy = false;
      }

      if(next != null) {
         next.run();
      }

   }

   /**
    * With settings, a rounded raw value is decoded by the table's setting and shown with one
    * decimal for ms or none for percent, for example "12.5 ms" or "40%". Without settings the
    * value is printed as a whole percent.
    */
   public static String formatChannelValue(CrankingSettingsHolder settings, int table, double value) {
      String text;
      if(settings != null) {
         if(!Double.isNaN(value)) {
            value = settings.selectTable(table).setting.setting.decode(Math.round(value));
         }
         String str = "ms".equals(settings.selectTable(table).units) ? "%.1f" : "%.0f";
         Object[] args = new Object[]{Double.valueOf(value)};
         text = String.format(Locale.US, str, args);
         str = "ms".equals(settings.selectTable(table).units) ? " ms" : "%";
         text = text + str;
      } else {
         String str = "%.0f%%";
         if (table == 0)
            value += 1.0D;

         Object[] args = new Object[]{Double.valueOf(value) };
         text = String.format(Locale.US, str, args);
      }

      return text;
   }

   /**
    * Picks the unexpired trial with the largest remainingMillis, ignoring the disabled and device
    * checks that activeEntitlement applies.
    */
   public static Entitlement latestEntitlement(Context context) {
      Entitlement best = null;
      Iterator iterator = InstallIds.loadEntitlements(context).iterator();

      while(iterator.hasNext()) {
         Entitlement candidate = (Entitlement)iterator.next();
         if(candidate.isTrial() && !candidate.isExpired() && (best == null || candidate.remainingMillis > best.remainingMillis)) {
            best = candidate;
         }
      }

      return best;
   }

   // True when the ECU RAM may hold a quick tune for the same signature, or the signature can't be compared.
   public static boolean signatureMismatch(Context context) {
      // Returns false when a quick-tune signature is already known, when there is no context, or
      // when no RAM signature was stored. The live signature falls back to the stored
      // lastSignature when it is missing.
      if(qtSignature == null && context != null) {
         String ramSignature = DashPrefs.dashPrefs(context).getString("qtRamSig", (String)null);
         if(ramSignature == null) {
            return false;
         }

         String current = TuneUtil.signature;
         if(current == null || current.isEmpty()) {
            current = DashPrefs.dashPrefs(context).getString("lastSignature", (String)null);
         }

         // An unknown or blank live signature, or an empty stored RAM signature, also gives true,
         // so the user is asked rather than the request going ahead unchecked.
         return current == null || current.trim().isEmpty() || ramSignature.isEmpty() || ramSignature.equals(current.trim());
      } else {
         return false;
      }
   }

   /**
    * Loads the captured runs from the .csv files in a folder, cached per folder.
    */
   public static ArrayList loadRuns(File dir) {
      // A cache hit returns a copy right away. Otherwise the folder is scanned outside the lock,
      // and the result is cached only if no prune ran meanwhile.
      String path = dir.getAbsolutePath();
      int generation;
      synchronized(cacheLock) {
         if(cachedRuns != null && path.equals(cachedPath)) {
            return new ArrayList(cachedRuns);
         }

         // Snapshot of the generation taken before the scan; compared again after the scan.
         generation = cacheGeneration;
      }

      ArrayList runs = new ArrayList();
      // listFiles gives null when the path can't be listed; that yields an empty list, which is
      // cached like any other result.
      File[] files = dir.listFiles();
      if(files != null) {
         int i = 0;

         for(int count = files.length; i < count; ++i) {
            File file = files[i];
            if(file.getName().endsWith(".csv")) {
               RunRecord run = parseRun(TableFiles.readHeaderMap(file), file.getName());
               if(run != null) {
                  runs.add(run);
               }
            }
         }
      }

      synchronized(cacheLock) {
         // A prune during the scan bumps the generation, so the possibly stale list is returned
         // but not cached.
         if(generation == cacheGeneration) {
            cachedRuns = new ArrayList(runs);
            cachedPath = path;
         }
      }

      return runs;
   }

   /**
    * Reads pro_trial.json into the trial fields once; a missing, oversized or unreadable file
    * leaves them at their defaults. Callers that change the fields call this first, so
    * saveTrialState never writes defaults over stored values.
    */
   public static synchronized void loadTrialState(Context context) {
      if(trialLoaded) {
         return;
      }

      trialLoaded = true;

      try {
         File file = new File(InstallIds.stateDir(context), "pro_trial.json");
         // Files over 4096 bytes are not parsed.
         if(!file.isFile() || file.length() > 4096L) {
            return;
         }

         JSONObject state = new JSONObject(FileUtil2.readFileText(file));
         trialUsed = state.optBoolean("used", false);
         trialEnds = state.optLong("ends", 0L);
         trialSaid = state.optLong("said", 0L);
         noticedTrial = state.optLong("noticed", 0L);
      } catch (Throwable ex) {
         DiagnosticLog.log("ENT", "Pro trial state unreadable: " + ex.getMessage());
      }

   }

   /**
    * Deletes repeat captures of the same bins and values, keeping the last three repeats of each,
    * and drops them from the cache.
    */
   public static void pruneRepeatStarts(File dir) {
      // Groups runs by rounded temperature bin and afterstart bin in byRowOrder order. A run joins
      // its key's group when its cranking and afterstart values match those of the previous run
      // with that key.
      ArrayList runs = loadRuns(dir);
      ArrayList sorted = new ArrayList(runs);
      Collections.sort(sorted, byRowOrder);
      HashMap repeats = new HashMap();
      HashMap lastByKey = new HashMap();
      Iterator iterator = sorted.iterator();

      while(iterator.hasNext()) {
         RunRecord run = (RunRecord)iterator.next();
         if(!Double.isNaN(run.binTemp)) {
            // Key example: binTemp 20.4 and bin 35.6 give "20/36"; runs with a NaN binTemp are
            // skipped entirely.
            String key = Math.round(run.binTemp) + "/" + Math.round(run.binFor(1));
            RunRecord previous = (RunRecord)lastByKey.get(key);
            if(previous != null) {
               double previousCrank = previous.crankValue;
               double crank = run.crankValue;
               // Values match when both are NaN or differ by less than 0.05; a NaN paired with a
               // number never matches.
               if(Double.isNaN(previousCrank) && Double.isNaN(crank) || Math.abs(previousCrank - crank) < 0.05D) {
                  double previousAse = previous.aseValue;
                  double ase = run.aseValue;
                  if(Double.isNaN(previousAse) && Double.isNaN(ase) || Math.abs(previousAse - ase) < 0.05D) {
                     List group = (List)repeats.get(key);
                     if(group == null) {
                        group = new ArrayList();
                        repeats.put(key, group);
                     }

                     group.add(run);
                  }
               }
            }

            // The last run is updated for every keyed run, so each run is compared with its
            // immediate predecessor, and the first run of a key never enters a group.
            lastByKey.put(key, run);
         }
      }

      ArrayList toDelete = new ArrayList();
      for(List group : (Collection<List>)repeats.values()) {
         // All but the last three group members are candidates: a group of 5 offers indexes 0 and
         // 1.
         for(int i = 0; i < group.size() - 3; ++i) {
            RunRecord run = (RunRecord)group.get(i);
            // Runs with a crank time above 2.0 are kept; a NaN crank time fails the comparison and
            // so can be deleted.
            if(run.fileName != null && !(run.crankTime > 2.0D)) {
               toDelete.add(run);
            }
         }
      }

      HashSet deletedNames = new HashSet();
      int deleted = 0;
      iterator = toDelete.iterator();

      while(iterator.hasNext()) {
         RunRecord run = (RunRecord)iterator.next();
         File file = new File(dir, run.fileName);
         // Only files actually deleted are counted, evicted from TableFiles and removed from the
         // cache.
         if(file.delete()) {
            ++deleted;
            deletedNames.add(run.fileName);
            TableFiles.evictFile(file);
         }
      }

      if(!deletedNames.isEmpty()) {
         synchronized(cacheLock) {
            // Bumping the generation stops a concurrent loadRuns from caching a list that still
            // holds deleted runs; the cached list itself is then trimmed in place.
            ++cacheGeneration;
            if(cachedRuns != null && dir.getAbsolutePath().equals(cachedPath)) {
               Iterator cached = cachedRuns.iterator();

               while(cached.hasNext()) {
                  if(deletedNames.contains(((RunRecord)cached.next()).fileName)) {
                     cached.remove();
                  }
               }
            }
         }
      }

      if(deleted > 0) {
         DiagnosticLog.log("CAP", "pruned " + deleted + " repeat start(s)");
      }

   }

   /**
    * Like latestEntitlement, but also requires the trial to be enabled and valid for this device;
    * proStatusCode and trialNotice treat the result as the running trial.
    */
   public static Entitlement activeEntitlement(Context context) {
      Entitlement best = null;
      Iterator iterator = InstallIds.loadEntitlements(context).iterator();

      while(iterator.hasNext()) {
         Entitlement candidate = (Entitlement)iterator.next();
         if(candidate.isTrial() && !candidate.isExpired() && !candidate.disabled && InstallIds.isValidForDevice(candidate) && (best == null || candidate.remainingMillis > best.remainingMillis)) {
            best = candidate;
         }
      }

      return best;
   }

   /**
    * Builds the notice for a proStatusCode result. Status 2 gives the days left or the end time, 3
    * gives a fixed text, and 4 gives the end date if known. Any other status, or status 2 without
    * an active trial, gives null.
    */
   public static String trialNotice(Context context, int status) {
      long ends;
      if(status == 2) {
         Entitlement active = activeEntitlement(context);
         if(active != null) {
            ends = active.remainingMillis;
            long start = Math.max(InstallIds.currentTime(), active.startTime);
            TimeZone zone = TimeZone.getDefault();
            int days;
            // Less than 24 h left shows the end as date and time instead of a day count.
            if(ends - start < 86400000L) {
               days = 0;
            } else {
               // Days are counted between local calendar days: start on local day 100 and end on
               // day 103 gives 3. Because at least 24 h remain here, the count is forced to at
               // least 1.
               long startDay = (start + (long)zone.getOffset(start)) / 86400000L;
               days = (int)Math.max(1L, ((long)zone.getOffset(ends) + ends) / 86400000L - startDay);
            }

            if(days <= 0) {
               // Flags 17 are DateUtils.FORMAT_SHOW_TIME plus FORMAT_SHOW_DATE; 16 alone shows
               // only the date.
               return TuneUtil.format(context, 92, DateUtils.formatDateTime(context, ends, 17));
            }

            return TuneUtil.plural(context, 91, days, days, DateUtils.formatDateTime(context, ends, 16));
         }
      } else {
         if(status == 3) {
            return TuneUtil.get(context, 93);
         }

         if(status == 4) {
            Entitlement latest = latestEntitlement(context);
            if(latest != null) {
               // The latest unexpired trial's end wins over the locally stored trialEnds; an end
               // of 0 gives the wording without a date.
               ends = latest.remainingMillis;
            } else {
               loadTrialState(context);
               ends = trialEnds;
            }

            return ends > 0L?TuneUtil.format(context, 94, DateUtils.formatDateTime(context, ends, 16)):TuneUtil.get(context, 95);
         }
      }

      return null;
   }

   /**
    * Fits a parabola, or else a straight line, of crank time against the table value for one bin.
    */
   public static CurveSettings fitCurve(List runs, int table, double bin) {
      // Always returns a curve with its samples and best time filled in. fitted and quadratic are
      // set only when a usable parabola or line is found, which needs at least two distinct
      // values.
      CurveSettings curve = new CurveSettings();
      curve.binValue = Math.round(bin);
      ArrayList points = new ArrayList();

      Iterator iterator = runs.iterator();
      while(iterator.hasNext()) {
         RunRecord run = (RunRecord)iterator.next();
         // Only runs whose rounded bin equals this curve's rounded bin are used, so 1499.6 and
         // 1500.2 fall in the same bin.
         if(isUsable(run, table) && Math.round(run.binFor(table)) == curve.binValue) {
            points.add(new double[]{table == 0 ? run.crankValue : run.aseValue, run.crankTime});
         }
      }

      Collections.sort(points, new EntryComparator(6));
      curve.sampleCount = points.size();
      curve.values = new float[points.size()];
      curve.times = new float[points.size()];
      // The lowest crank time wins; on a tie, the earlier point in sorted order keeps it.
      double bestTime = Double.MAX_VALUE;

      for(int i = 0; i < points.size(); ++i) {
         double[] point = (double[])points.get(i);
         curve.values[i] = (float)point[0];
         curve.times[i] = (float)point[1];
         if(point[1] < bestTime) {
            bestTime = point[1];
            curve.bestValue = point[0];
            curve.bestTime = point[1];
         }
      }

      HashSet distinct = new HashSet();
      iterator = points.iterator();

      while(iterator.hasNext()) {
         // Values are counted as distinct at 0.1 resolution: 10.02 and 10.04 both round to 100 and
         // count once.
         distinct.add(Math.round(((double[])iterator.next())[0] * 10.0D));
      }

      int distinctCount = distinct.size();
      curve.distinctValues = distinctCount;
      if(distinctCount >= 2) {
         // A parabola is tried only with three or more distinct values; if it is rejected, the
         // code falls through to the straight line.
         if(distinctCount >= 3) {
            // Least-squares parabola via the normal equations.
            double n = points.size();
            double sumX4 = 0.0D;
            double sumX3 = 0.0D;
            double sumX2 = 0.0D;
            double sumX2Y = 0.0D;
            double sumX = 0.0D;
            double sumXY = 0.0D;
            double sumY = 0.0D;
            iterator = points.iterator();

            while(iterator.hasNext()) {
               double[] point = (double[])iterator.next();
               double x = point[0];
               double y = point[1];
               double x2 = x * x;
               sumX += x;
               sumX2 += x2;
               sumX3 = x2 * x + sumX3;
               sumX4 = x2 * x2 + sumX4;
               sumY += y;
               sumXY = x * y + sumXY;
               sumX2Y = x2 * y + sumX2Y;
            }

            // Augmented 3x4 matrix of the normal equations for time = a·x² + b·x + c, with the
            // unknowns in the order a, b, c.
            double[][] matrix = new double[][]{{sumX4, sumX3, sumX2, sumX2Y}, {sumX3, sumX2, sumX, sumXY}, {sumX2, sumX, n, sumY}};
            boolean singular = false;

            // Gauss-Jordan elimination with partial pivoting: each column's largest remaining
            // entry is swapped in as pivot and cleared from the other two rows, leaving a diagonal
            // matrix.
            for(int col = 0; col < 3; ++col) {
               int pivot = col;
               for(int row = col + 1; row < 3; ++row) {
                  if(Math.abs(matrix[row][col]) > Math.abs(matrix[pivot][col])) {
                     pivot = row;
                  }
               }

               // A pivot below 1e-12 means the system can't be solved reliably, so the line fit is
               // used instead.
               if(Math.abs(matrix[pivot][col]) < 1.0E-12D) {
                  singular = true;
                  break;
               }

               double[] swap = matrix[col];
               matrix[col] = matrix[pivot];
               matrix[pivot] = swap;

               for(int row = 0; row < 3; ++row) {
                  if(row != col) {
                     double factor = matrix[row][col] / matrix[col][col];
                     for(int k = col; k < 4; ++k) {
                        matrix[row][k] -= matrix[col][k] * factor;
                     }
                  }
               }
            }

            double[] coefficients = null;
            if(!singular) {
               // After elimination only the diagonal is left, so each coefficient is its
               // right-hand side divided by its diagonal entry.
               coefficients = new double[]{matrix[0][3] / matrix[0][0], matrix[1][3] / matrix[1][1], matrix[2][3] / matrix[2][2]};
            }

            if(coefficients != null) {
               double quad = coefficients[0];
               // Only an upward-opening parabola has a minimum crank time, so a flat or downward
               // curve falls back to the line.
               if(quad > 1.0E-6D) {
                  double linear = coefficients[1];
                  double vertex = -linear / (quad * 2.0D);
                  double minTime = coefficients[2] - linear * linear / (quad * 4.0D);
                  double first = ((double[])points.get(0))[0];
                  double last = ((double[])points.get(points.size() - 1))[0];
                  // The vertex may lie outside the sampled values by up to their span, or at least
                  // 1: with first 10 and last 20, vertices from 0 to 30 are accepted. A negative
                  // minimum time is rejected.
                  double margin = Math.max(last - first, 1.0D);
                  if(vertex >= first - margin && vertex <= last + margin && minTime >= 0.0D) {
                     curve.fitted = true;
                     curve.quadratic = true;
                     curve.quadTerm = coefficients[0];
                     curve.linearTerm = coefficients[1];
                     curve.constTerm = coefficients[2];
                     curve.optimum = vertex;
                     curve.optimumTime = minTime;
                     // extrapolated marks a vertex outside the sampled values, which
                     // describeCorrection mentions in its message.
                     curve.extrapolated = vertex < first - 1.0E-6D || vertex > last + 1.0E-6D;
                     // The slope 2a·x + b at the middle of the range is negative when crank time
                     // still falls as the value rises, so the value should go up.
                     curve.shouldIncrease = (first + last) / 2.0D * (quad * 2.0D) + linear < 0.0D;
                     return curve;
                  }
               }
            }
         }

         // Straight-line least-squares fallback.
         double n = points.size();
         double sumX2 = 0.0D;
         double sumX = 0.0D;
         double sumY = 0.0D;
         double sumXY = 0.0D;
         iterator = points.iterator();

         while(iterator.hasNext()) {
            double[] point = (double[])iterator.next();
            double x = point[0];
            sumX += x;
            double y = point[1];
            sumY += y;
            sumX2 = x * x + sumX2;
            sumXY = x * y + sumXY;
         }

         // The denominator is n times the variance of x; a value near zero means all x are alike
         // and no line is fitted.
         double denominator = sumX2 * n - sumX * sumX;
         double[] line;
         if(Math.abs(denominator) < 1.0E-9D) {
            line = null;
         } else {
            double slope = (sumXY * n - sumX * sumY) / denominator;
            line = new double[]{slope, (sumY - sumX * slope) / n};
         }

         if(line != null) {
            curve.fitted = true;
            curve.quadratic = false;
            curve.quadTerm = 0.0D;
            curve.linearTerm = line[0];
            curve.constTerm = line[1];
            // A falling line means more of the table value shortens cranking.
            curve.shouldIncrease = line[0] < 0.0D;
         }
      }

      return curve;
   }

   /**
    * Converts the temperature through UnitConverter, rounds it to a whole number and appends the
    * label for the chosen scale.
    */
   public static String formatRounded(double value, boolean fahrenheit) {
      return Math.round(UnitConverter.convertUnit(1, fahrenheit, UnitConverter.fahrenheitToCelsius(value, false))) + UnitConverter.unitLabel(1, fahrenheit);
   }

   /**
    * Handles the server's answer to a trial request and returns the text to show, or null when a
    * trial was kept. Error codes and types map to fixed messages.
    */
   public static String handleTrialReply(Context context, ApiResult result) {
      long serverTime = result.timestamp;
      // Any positive server time is passed on, even on failure.
      if(serverTime > 0L) {
         InstallIds.noteServerTime(context, serverTime);
      }

      if(result.isSuccess()) {
         String code = result.body.optString("code", "");
         Entitlement entitlement = InstallIds.decodeEntitlement(code);
         // The returned code must decode to an unexpired trial before it is stored; a success
         // carrying anything else is reported as an error.
         if(entitlement != null && entitlement.isTrial() && !entitlement.isExpired()) {
            String error = InstallIds.saveEntitlementCode(context, code, true);
            if(error == null) {
               synchronized(CacheState.class) {
                  loadTrialState(context);
                  // A newly granted trial clears a stored "used" flag, but only when the code was
                  // saved without error.
                  if(trialUsed) {
                     trialUsed = false;
                     saveTrialState(context);
                  }
               }
            }

            DiagnosticLog.log("ENT", "Pro trial: ".concat(error == null ? "on until " + entitlement.remainingMillis : "code not kept"));
            return error;
         } else {
            DiagnosticLog.log("ENT", "Pro trial: the answer\'s code didn\'t check out");
            return TuneUtil.get(context, 104);
         }
      } else if(result.code == 409 && "trial_used".equals(result.errorType)) {
         JSONObject body = result.body;
         long ends;
         if(body != null) {
            ends = body.optLong("ends", 0L);
         } else {
            ends = 0L;
         }

         synchronized(CacheState.class) {
            loadTrialState(context);
            trialUsed = true;
            if(ends > 0L) {
               trialEnds = ends;
            }

            saveTrialState(context);
         }

         DiagnosticLog.log("ENT", "Pro trial: refused, used up (ended " + ends + ")");
         return ends > 0L?TuneUtil.format(context, 94, DateUtils.formatDateTime(context, ends, 16)):TuneUtil.get(context, 95);
      } else {
         Utils.logAppendTwo(new StringBuilder("Pro trial: refused (").append(result.code).append(" "), result.errorType, ")", "ENT");
         int code = result.code;
         String errorType = result.errorType;
         String message = result.message;
         // Code 0 and the HTTP statuses 400, 429 and 503, or their matching error types, get fixed
         // messages; any other refusal shows the server's message.
         if(code == 0) {
            return TuneUtil.get(context, 98);
         } else if(code != 400 && !"bad_request".equals(errorType)) {
            if(code != 429 && !"rate_limited".equals(errorType)) {
               return code != 503 && !"server_config".equals(errorType)?TuneUtil.format(context, 105, message == null?"":message):TuneUtil.get(context, 103);
            } else {
               return TuneUtil.get(context, 102);
            }
         } else {
            return TuneUtil.get(context, 101);
         }
      }
   }

   // The newest trial once it has ended; null while it runs or when there was none.
   public static Entitlement trial(Context context) {
      Entitlement last = null;
      for (Entitlement e : InstallIds.loadEntitlements(context)) {
         if (e.isTrial() && (last == null || e.remainingMillis > last.remainingMillis)) last = e;
      }
      // A trial still active yields null, so only a finished trial is returned.
      return last == null || InstallIds.isActiveEntitlement(last) ? null : last;
   }

   // A bought licence that is active now.
   public static Entitlement license(Context context) { return InstallIds.activeOfPlan(context, null); }

   /**
    * Alias for loadTrialState, so it reads the file only on its first call.
    */
   public static void load(Context context) { loadTrialState(context); }

   /**
    * Alias for saveTrialState.
    */
   public static void save(Context context) { saveTrialState(context); }

   /**
    * Writes all four trial fields back to pro_trial.json; failures are logged and not thrown, so
    * the in-memory values can differ from the file afterwards.
    */
   public static synchronized void saveTrialState(Context context) {
      try {
         JSONObject state = new JSONObject();
         state.put("used", trialUsed);
         state.put("ends", trialEnds);
         state.put("said", trialSaid);
         state.put("noticed", noticedTrial);
         InstallIds.writeFile(new File(InstallIds.stateDir(context), "pro_trial.json"), state.toString().getBytes("UTF-8"));
      } catch (Throwable ex) {
         DiagnosticLog.log("ENT", "Pro trial state not saved: " + ex.getMessage());
      }

   }
}
