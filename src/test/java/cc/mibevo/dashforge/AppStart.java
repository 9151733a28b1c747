package cc.mibevo.dashforge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric, its host here (not a test: the README's start command runs
 * it by name). -Dstart=ActivityName (default: the launcher activity) and -Dextras=key=value,...
 * (a value int:N, long:N, bool:B or text) open that activity with those extras; the main looper
 * runs for -Dseconds (default 2); the texts its window shows are printed and a PNG of it is saved
 * under target/start/. Before the launch the stand-ins of stubs/run plug in where the app meets
 * the outside (the ECU behind the Bluetooth adapter, the licence, cloud, update and language servers on loopback),
 * and the HUD sender's target is this machine. -Dlog=true prints the app's log as it runs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("log")) org.robolectric.shadows.ShadowLog.stream = System.out;
        plugInStandIns();
        String name = System.getProperty("start", "");
        Intent intent;
        if (name.isEmpty()) {
            intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            if (intent == null) fail("no launcher activity in the manifest");
            name = intent.getComponent().getClassName();
        } else {
            if (!name.contains(".")) name = "cc.mibevo.dashforge." + name;
            intent = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            fail(name + " is not in the build yet");
            return;
        }
        for (String pair : System.getProperty("extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            String key = pair.substring(0, eq), v = pair.substring(eq + 1);
            if (v.startsWith("int:")) intent.putExtra(key, Integer.parseInt(v.substring(4)));
            else if (v.startsWith("long:")) intent.putExtra(key, Long.parseLong(v.substring(5)));
            else if (v.startsWith("bool:")) intent.putExtra(key, Boolean.parseBoolean(v.substring(5)));
            else intent.putExtra(key, v);
        }
        // Frames come at the display's pace as the looper's clock moves, not ahead of it: else a
        // callback that re-posts itself each frame (a frame-rate meter) runs the clock on forever.
        org.robolectric.shadows.ShadowChoreographer.setPaused(true);
        org.robolectric.shadows.ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        if (!System.getProperty("start", "").isEmpty()) {
            // A named screen is reached as a user reaches it: from the dashboard, once it has
            // linked to the ECU (up to 15 s), in the dashboard's task.
            Activity dash = Robolectric.buildActivity(DashActivity.class).setup().get();
            for (int i = 0; i < 150 && !(unnamed.EcuConnection.isLinkUp() && !unnamed.TuneUtil.signature.isEmpty()); i++) runFor(100);
            System.out.println("== dashboard " + (unnamed.EcuConnection.isLinkUp() ? "linked to " + unnamed.TuneUtil.signature : "not linked"));
            shadowOf(dash).getNextStartedActivity();
        }
        // As on a device, an activity that finishes in onCreate is neither started nor resumed.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(cls, intent).create();
        Activity activity = (controller.get().isFinishing() ? controller
                : controller.start().postCreate(null).resume().visible()).get();
        // Real time passes between the looper's turns, so the link's thread keeps up with it.
        for (long t = 0; t < Long.getLong("seconds", 2) * 1000; t += 100) runFor(100);
        if (Boolean.getBoolean("log")) printDiagnosticLog();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + " shows:");
        printTexts(root);
        if (!root.isAttachedToWindow()) {
            // Finished in onCreate: its window never showed, so there is nothing to draw.
            System.out.println("== " + name + " finished at once; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast()
                    + "; it started: " + shadowOf(activity).getNextStartedActivity());
            return;
        }
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + cls.getSimpleName() + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
    }

    private static void runFor(long ms) throws InterruptedException {
        Thread.sleep(ms);
        // The clock moves a frame at a time, so each frame comes in its turn.
        for (long t = 0; t < ms; t += 16) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms - t)));
    }

    /** Each stand-in that is in the build plugs in; one still out of the build is named. */
    static void plugInStandIns() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The host's shared storage is mounted, as on a phone.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        org.robolectric.shadows.ShadowEnvironment.addExternalDir("shared");
        app.getSharedPreferences("dashforge", 0).edit().putString("hudTarget", "127.0.0.1").commit();
        Object[][] standIns = {
            // -Dusb=true: the ECU sits behind a USB serial adapter instead of the Bluetooth one.
            {"EcuStandIn", Boolean.getBoolean("usb") ? "installUsb" : "install", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
            {"LicenceServerStub", "start", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
            {"CloudFilesStub", "start", new Class<?>[] {android.content.Context.class, File.class},
                    new Object[] {app, new File(app.getFilesDir(), "cloud-standin")}},
            {"UpdateServerStub", "start", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
            {"LanguageServerStub", "start", new Class<?>[] {android.content.Context.class, File.class},
                    new Object[] {app, new File(app.getFilesDir(), "lang-standin")}},
            {"MapServicesStub", "start", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
            {"WeatherServerStub", "start", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
            {"UploadServerStub", "start", new Class<?>[] {android.content.Context.class}, new Object[] {app}},
        };
        for (Object[] s : standIns) {
            try {
                Class<?> c = Class.forName("cc.mibevo.dashforge.stubs." + s[0]);
                c.getMethod((String) s[1], (Class<?>[]) s[2]).invoke(null, (Object[]) s[3]);
                System.out.println("== stand-in " + s[0] + " plugged in");
            } catch (ClassNotFoundException e) {
                System.out.println("== stand-in " + s[0] + " is not in the build yet");
            }
        }
    }

    /** The app's own diagnostic log file, once its writer thread has caught up. */
    private static void printDiagnosticLog() throws Exception {
        Thread.sleep(500);
        Object file = Class.forName("unnamed.DiagnosticLog").getField("logFile").get(null);
        if (file instanceof File && ((File) file).isFile()) {
            System.out.println("== diagnostic log " + file + ":");
            System.out.print(new String(java.nio.file.Files.readAllBytes(((File) file).toPath()), "UTF-8"));
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) System.out.println(t);
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) printTexts(g.getChildAt(i));
        }
    }
}
