/*
 * Runs one queued job chosen by kind, and target, payload and flag mean different things for each
 * kind. For kind 0, target is a TaskRunnable whose owner is a MenuBuilder, and payload is a list
 * of file Uris. For kind 1, target is a MenuBuilder and payload is a Runnable. For any other kind,
 * target is an OutputTestActivity and payload is a list of page numbers. The three-argument
 * constructor always sets kind 0, while the four-argument one accepts any kind.
 */
package unnamed;

import android.net.Uri;
import android.widget.Toast;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.OutputTestActivity;

import java.util.ArrayList;

/**
 * Runnable for three deferred jobs: sharing diagnostics files (kind 0), running
 * a task and optionally refreshing the session (kind 1), and reporting output
 * test results (other kinds).
 */
 public final class DeferredTask implements Runnable {
     public final int kind;
     public final Object target;
     public final Object payload;
     public final boolean flag;

     public DeferredTask(TaskRunnable source, boolean guest, ArrayList delayedQueue) {
         this.kind = 0;
         this.target = source;
         this.flag = guest;
         this.payload = delayedQueue;
     }

     public DeferredTask(int mode, Object src, Object tasks, boolean token) {
         this.kind = mode;
         this.target = src;
         this.payload = tasks;
         this.flag = token;
     }

     @Override
     public void run() {
         switch (kind) {
             case 0:
                 MenuBuilder session = (MenuBuilder) ((TaskRunnable) target).owner;
                 // Returns early when the activity is finishing or destroyed, because both the
                 // share below and the toast use it.
                 if (session.activity.isFinishing() || session.activity.isDestroyed()) return;
                 boolean shared = false;
                 if (flag) {
                     try {
                         DashActivity dashActivity = session.activity;
                         EmailDraft draft = new EmailDraft("text/plain", TuneUtil.getStringOrFallback(dashActivity, 812));
                         draft.subject = "DashForge diagnostics " + DashForgeUtils.getAppVersionName(session.activity);
                         for (Object uri : (ArrayList) payload) draft.addAttachment((Uri) uri);
                         // Sharing counts as done only when shareFiles returns true; an exception
                         // or a false result leaves shared false, so the toast below is shown.
                         shared = AtomicHelper.shareFiles(dashActivity, draft);
                     } catch (Throwable ignored) {
                     }
                 }
                 if (!shared)
                     Toast.makeText(session.activity, TuneUtil.formatText(session.activity,
                             813, session.activity.getPackageName()), Toast.LENGTH_LONG).show();
                 break;
             case 1:
                 ((Runnable) payload).run();
                 // The Runnable always runs first, and the session row refresh follows only when
                 // flag is set.
                 if (flag) ((MenuBuilder) target).session.onRowTapped();
                 break;
             default:
                 OutputTestActivity activity = (OutputTestActivity) target;
                 ArrayList<Integer> receivedPages = (ArrayList<Integer>) payload;
                 boolean pageNotExpected = false;
                 // Any received page that is not in readPages marks the result as unexpected; an
                 // empty list leaves it false.
                 for (Integer page : receivedPages)
                     if (!activity.readPages.contains(page)) pageNotExpected = true;
                 String[] testOutputNames = OutputTestActivity.testOutputNames;
                 activity.reportResults(flag, pageNotExpected);
         }
     }
 }
