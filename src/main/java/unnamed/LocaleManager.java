/*
 * Holds process-wide language state: the current Locale, a right-to-left flag, and a cache of
 * translated strings taken from a signed language pack on disk. applySavedLocale reads the saved
 * "lang" tag and sets the locale and rtl. setLanguage saves a new tag, deletes the other pack
 * files, clears the cache and applies the locale again. loadStrings parses the pack again only
 * when the saved tag differs from loadedTag, and it does this under lock. parseLanguageFile
 * accepts a pack only if verifySignature passes and the pack carries the expected tag; otherwise
 * it returns null.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public abstract class LocaleManager {
    public static final Object lock = new Object();
    /**
     * Starts as Locale.US from the static block; numberingLocale and compareLocalized read it.
     */
    public static volatile Locale currentLocale;
    public static volatile boolean rtl;
    public static volatile boolean busy;
    // Set while voice guidance speaks English: spoken and routing texts then use English.
    public static volatile boolean ready;
    public static final Handler handler;
    /**
     * Each value is either a String or a HashMap<String,String>, as built by parseLanguageFile;
     * null means no pack is loaded.
     */
    public static HashMap<String, Object> strings;
    /**
     * Tag whose strings are cached. Null forces the next loadStrings to reload; an empty tag
     * leaves strings null.
     */
    public static String loadedTag;
    /**
     * Rebuilt when currentLocale changes and guarded by the class monitor rather than lock.
     */
    public static Collator collator;
    public static Locale collatorLocale;
    // Where language packs are fetched; the "langUrl" setting points it elsewhere, such as a
    // stand-in on this machine.
    public static volatile String baseUrl = "https://lang.example/i18n/v1/";

    public static void applySavedLocale(Context ctx) {
        String lang = LocaleManager.getSavedLanguage(ctx);
        // baseUrl is read from preferences again on each call, so a changed "langUrl" takes effect
        // here.
        LocaleManager.baseUrl = ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getString("langUrl", "https://lang.example/i18n/v1/");
        // An empty saved tag selects Locale.US.
        LocaleManager.currentLocale = lang.isEmpty() ? Locale.US : Locale.forLanguageTag(lang);
        LocaleManager.rtl = LocaleManager.isRtlLanguage(LocaleManager.normalizeLanguage(LocaleManager.currentLocale));
    }

    /**
     * The tag is not checked here, so callers must pass the same tag used when the pack was saved.
     */
    public static File languageFile(Context ctx, String str) {
        File dir = new File(ctx.getFilesDir(), "lang");
        return new File(dir, str + ".dfl");
    }

    public static String getSavedLanguage(Context ctx) {
        return DashPrefs.dashPrefs(ctx).getString("lang", "");
    }

    /**
     * Forces Latin digits through the "nu" Unicode extension, for example ar becomes ar-u-nu-latn.
     * If the builder rejects the locale, the current locale is returned unchanged.
     */
    public static Locale numberingLocale() {
        try {
            return new Locale.Builder().setLocale(LocaleManager.currentLocale).setUnicodeLocaleKeyword("nu", "latn").build();
        } catch (RuntimeException unused) {
            return LocaleManager.currentLocale;
        }
    }

    public static void setLanguage(Context ctx, String lang) {
        DashPrefs.dashPrefs(ctx).edit().putString("lang", lang).apply();
        boolean isEmpty = lang.isEmpty();
        // Clearing the language also removes the pack's name, revision and check keys from the
        // "dashforge" preferences.
        if (isEmpty) {
            ctx.getSharedPreferences("dashforge", Context.MODE_PRIVATE).edit().remove("langName").remove("langRev").remove("langChecked").apply();
        }
        File dir = new File(ctx.getFilesDir(), "lang");
        File[] files = dir.listFiles();
        if (files != null) {
            int length = files.length;
            int i = 0;
            while (i < length) {
                File f = files[i];
                // Keeps only the file named for the new tag and deletes everything else in the
                // folder.
                if (!f.getName().equals(lang + ".dfl")) {
                    f.delete();
                }
                i++;
            }
        }
        // Clearing loadedTag under lock makes the next loadStrings parse the pack again even if
        // the tag is unchanged.
        synchronized (LocaleManager.lock) {
            LocaleManager.loadedTag = null;
            LocaleManager.strings = null;
        }
        LocaleManager.applySavedLocale(ctx);
    }

    public static String fetchLanguageFile(String arg) {
        HttpURLConnection connection = null;
        try {
            // arg is appended as is, so baseUrl must end with '/' as the default does.
            URL url = new URL(LocaleManager.baseUrl.concat(arg));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(20000);
            // A non-200 status returns null without logging; only thrown failures are logged, by
            // exception class.
            if (connection.getResponseCode() != 200) {
                return null;
            }
            InputStream in = connection.getInputStream();
            try {
                // The body is capped at 2097152 bytes (2 MiB) by readAllLimited and decoded as
                // UTF-8.
                return new String(SyncUtil.readAllLimited(in, 2097152L), "UTF-8");
            } finally {
                in.close();
            }
        } catch (Throwable t) {
            DiagnosticLog.log("LANG", "fetch " + arg + " failed: " + t.getClass().getSimpleName());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public static ArrayList<LabelInfo> parseLanguageList(String str) {
        ArrayList<LabelInfo> list = new ArrayList<>();
        // On malformed JSON the loop stops at the failing entry and returns the entries collected
        // before it.
        try {
            JSONArray languages = new JSONObject(str).getJSONArray("languages");
            for (int i = 0; i < languages.length(); i++) {
                JSONObject entry = languages.getJSONObject(i);
                LabelInfo info = new LabelInfo();
                // A tag must be a 2–3 letter language plus optional 2–8 character subtags, such as
                // "pt-BR"; other entries are skipped. A missing name falls back to the tag, and a
                // missing rev to 0.
                if ((info.title = entry.getString("tag")).matches("[A-Za-z]{2,3}(-[A-Za-z0-9]{2,8})*")) {
                    info.subtitle = entry.optString("name", info.title);
                    info.rank = entry.optInt("rev", 0);
                    list.add(info);
                }
            }
        } catch (Throwable t) {
        }
        return list;
    }

    /**
     * A pack is three dot-separated parts: "DFL1", a base64 payload and a signature. Its "lang"
     * must equal expectedLang, so a file saved under another tag is rejected.
     */
    public static LangPack parseLanguageFile(String str, String expectedLang) {
        try {
            if (LocaleManager.verifySignature(str)) {
                String payload = new String(InstallIds.decodeBase64(str.trim().split("\\.")[1], true), "UTF-8");
                JSONObject root = new JSONObject(payload);
                LangPack pack = new LangPack();
                String lang = root.getString("lang");
                pack.lang = lang;
                if (lang.equals(expectedLang)) {
                    pack.name = root.optString("name", (String) pack.lang);
                    pack.revision = root.optInt("rev", 0);
                    JSONObject table = root.getJSONObject("strings");
                    pack.strings = new HashMap<>();
                    Iterator<String> iterator = table.keys();
                    while (iterator.hasNext()) {
                        String next = iterator.next();
                        Object objItem = table.get(next);
                        // String values are stored directly. Object values become maps through
                        // optString, so numeric leaves turn into text; other types, such as
                        // arrays, are dropped.
                        if (objItem instanceof String) {
                            ((HashMap<String, Object>) pack.strings).put(next, objItem);
                        } else if (objItem instanceof JSONObject) {
                            JSONObject copy = (JSONObject) objItem;
                            HashMap<String, String> hash = new HashMap<>();
                            Iterator<String> nested = copy.keys();
                            while (nested.hasNext()) {
                                String next2 = nested.next();
                                hash.put(next2, copy.optString(next2, ""));
                            }
                            ((HashMap<String, Object>) pack.strings).put(next, hash);
                        }
                    }
                    return pack;
                }
            }
        } catch (Throwable t) {
        }
        return null;
    }

    public static boolean verifySignature(String msg) {
        try {
            String[] parts = msg.trim().split("\\.");
            if (parts.length == 3 && "DFL1".equals(parts[0])) {
                // The signature covers "DFL1.<payload>" as UTF-8 bytes and is checked with SHA-256
                // ECDSA against the embedded X.509 public key. Any parse or crypto failure returns
                // false.
                PublicKey pub = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(InstallIds.decodeBase64("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEmDYwAoLwptLE89UHhumIFh1jjpsdAVY9o78hz1UCtvafKfs673eW8yIDMJkOvy+/X3Iu9ufRv6ov4CqtVajxjg==", false)));
                Signature sig = Signature.getInstance("SHA256withECDSA");
                sig.initVerify(pub);
                sig.update((parts[0] + "." + parts[1]).getBytes("UTF-8"));
                return sig.verify(InstallIds.decodeBase64(parts[2], true));
            }
        } catch (Throwable t) {
        }
        return false;
    }

    public static Map<String, Object> loadStrings(Context ctx) {
        String sv = LocaleManager.getSavedLanguage(ctx);
        HashMap<String, Object> current;
        synchronized (LocaleManager.lock) {
            // Fast path: a tag equal to loadedTag returns the cached map. On a change, the cache
            // is cleared and rtl is set before any parsing; an empty tag returns null.
            if (!sv.equals(LocaleManager.loadedTag)) {
                LocaleManager.loadedTag = sv;
                LangPack pack = null;
                LocaleManager.strings = null;
                LocaleManager.rtl = !sv.isEmpty() && LocaleManager.isRtlLanguage(LocaleManager.normalizeLanguage(Locale.forLanguageTag(sv)));
                if (sv.isEmpty()) {
                    return null;
                }
                File file = LocaleManager.languageFile(ctx, sv);
                // A missing file, a bad signature or a tag mismatch each leave pack null, so
                // strings stays null and the failure is only logged.
                byte[] content = TileCache.readFileOrNull(file);
                if (content != null) {
                    pack = LocaleManager.parseLanguageFile(new String(content, Charset.forName("UTF-8")), sv);
                }
                if (pack == null) {
                    StringBuilder sb = new StringBuilder("no usable file for ");
                    sb.append(sv);
                    sb.append(": English");
                    DiagnosticLog.log("LANG", sb.toString());
                } else {
                    LocaleManager.strings = (HashMap<String, Object>) pack.strings;
                }
                return LocaleManager.strings;
            }
            current = LocaleManager.strings;
        }
        return current;
    }

    public static void showAlert(Activity act, String msg) {
        new AlertDialog.Builder(act).setTitle(TuneUtil.getStringOrFallback(act, 1)).setMessage(msg).setPositiveButton(TuneUtil.getStringOrFallback(act, 10), null).show();
    }

    /**
     * Expects the lowercase code from normalizeLanguage, so legacy codes such as "iw" must already
     * be mapped.
     */
    public static boolean isRtlLanguage(String language) {
        return Arrays.asList(new String[]{"ar", "he", "fa", "ur", "yi", "ps", "ckb", "sd", "ug", "dv", "syr"}).contains(language);
    }

    public static int compareLocalized(String s1, String s2) {
        Locale locale = LocaleManager.currentLocale;
        // English compares case-insensitively by character. Other languages use a Collator at
        // strength 1 (Collator.SECONDARY), which ignores case but not accents.
        if ("en".equals(locale.getLanguage())) {
            return s1.compareToIgnoreCase(s2);
        }
        int result;
        synchronized (LocaleManager.class) {
            if (LocaleManager.collator == null || !locale.equals(LocaleManager.collatorLocale)) {
                LocaleManager.collator = Collator.getInstance(locale);
                LocaleManager.collator.setStrength(1);
                LocaleManager.collatorLocale = locale;
            }
            result = LocaleManager.collator.compare(s1, s2);
        }
        return result;
    }

    public static String normalizeLanguage(Locale locale) {
        String tag = locale.toLanguageTag();
        // 45 is '-'; the language is the text before the first dash, so "pt-BR" gives "pt".
        int dash = tag.indexOf(45);
        String language = (dash >= 0 ? tag.substring(0, dash) : tag).toLowerCase(Locale.US);
        // Legacy codes map to current ones: in→id, iw→he, ji→yi, no→nb, tl→fil.
        if (language.equals("in")) {
            return "id";
        } else if (language.equals("iw")) {
            return "he";
        } else if (language.equals("ji")) {
            return "yi";
        } else if (language.equals("no")) {
            return "nb";
        }
        return language.equals("tl") ? "fil" : language;
    }

    static {
        // Bound to the main looper, so work posted to it runs on the UI thread.
        handler = new Handler(Looper.getMainLooper());
        LocaleManager.currentLocale = Locale.US;
    }
}
