/*
 * Manages two 12-symbol codes: a pairing code that is set from outside, and a source code
 * generated for this device on first use. Both are stored in DashPrefs.securePrefs and cached in
 * volatile statics, with a check before and after taking a lock. getKeyFor turns the selected code
 * into a PacketSigner and caches it. deriveKey runs PBKDF2 over a code and memoises the bytes that
 * createMac uses as an HmacSHA256 key. writeInt and readInt move big-endian ints in and out of
 * byte arrays.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.HashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class HudPairing {
    private static final String PREF_HUD_PAIR_CODE = "hudPairCode";
    private static final String PREF_HUD_SOURCE_CODE = "hudSourceCode";
    
    private static final String BASE32 = "23456789ABCDEFGHJKMNPQRSTUVWXYZ";
    private static final int CODE_LENGTH = 12;
    
    // Key type that uses this device's own source code instead of the paired code
    private static final byte TYPE_SOURCE = 1;
    
    public static final SecureRandom sharedRandom = new SecureRandom();
    
    public static final HashMap keyCache = new HashMap();
    
    public static final Object pairLock = new Object();
    
    public static volatile String hudPairCode;
    public static volatile String hudSourceCode;
    public static volatile PacketSigner pairKey;
    public static volatile PacketSigner sourceKey;
    public static final Object sourceLock = new Object();
    
    public static String getPairCode(Context ctx) {
        String current = hudPairCode;
        if (current != null) {
            return current;
        }
        
        synchronized (pairLock) {
            if (hudPairCode != null) {
                return hudPairCode;
            }
            
            SharedPreferences prefs = DashPrefs.securePrefs(ctx);
            // A missing or invalid stored value becomes "" and stays cached, so getKeyFor returns
            // null until setPairCode stores a valid code.
            String normalized = normalizeCode(prefs.getString(PREF_HUD_PAIR_CODE, ""));
            
            String code = normalized != null ? normalized : "";
            hudPairCode = code;
            return code;
        }
    }
    
    public static boolean setPairCode(Context ctx, String code) {
        // Null clears the pairing by storing "". Other input must normalise, so "abcd-efgh-jkmn"
        // is stored as "ABCDEFGHJKMN", while a wrong length returns false and stores nothing.
        String normalized = (code == null) ? "" : normalizeCode(code);
        
        if (normalized == null) {
            return false;
        }
        
        synchronized (pairLock) {
            DashPrefs.securePrefs(ctx).edit().putString(PREF_HUD_PAIR_CODE, normalized).apply();
            hudPairCode = normalized;
        }
        
        return true;
    }
    
    public static String getSourceCode(Context ctx) {
        String current = hudSourceCode;
        if (current != null) {
            return current;
        }
        
        synchronized (sourceLock) {
            if (hudSourceCode == null) {
                SharedPreferences prefs = DashPrefs.securePrefs(ctx);
                String normalized = normalizeCode(prefs.getString(PREF_HUD_SOURCE_CODE, ""));
                
                // A missing or invalid stored source code is replaced by a freshly generated one,
                // which is saved before caching, so this method never returns "".
                if (normalized == null) {
                    normalized = generateCode();
                    DashPrefs.securePrefs(ctx).edit().putString(PREF_HUD_SOURCE_CODE, normalized).apply();
                }
                
                hudSourceCode = normalized;
            }
            return hudSourceCode;
        }
    }
    
    public static PacketSigner getKeyFor(Context ctx, byte type) {
        String code = (type == TYPE_SOURCE) ? getSourceCode(ctx) : getPairCode(ctx);
        
        if (code.isEmpty()) {
            return null;
        }
        
        PacketSigner cached = (type == TYPE_SOURCE) ? sourceKey : pairKey;
        
        // The cached signer is reused only while its macAlgorithm field equals the current code; a
        // changed code builds a new signer on the next call.
        if (cached != null && cached.macAlgorithm.equals(code)) {
            return cached;
        }
        
        // Both key types share pairLock here, not sourceLock, and the second check stops two
        // threads from each building a signer for the same code.
        synchronized (pairLock) {
            PacketSigner existing = (type == TYPE_SOURCE) ? sourceKey : pairKey;
            
            if (existing == null || !existing.macAlgorithm.equals(code)) {
                existing = new PacketSigner(code, type);
                
                if (type == TYPE_SOURCE) {
                    sourceKey = existing;
                } else {
                    pairKey = existing;
                }
            }
            
            return existing;
        }
    }
    
    public static Mac createMac(String code) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(deriveKey(code), "HmacSHA256"));
            return mac;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
    
    public static String generateCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        // Each round draws 24 bytes and keeps only those below 248, refilling until 12 symbols
        // exist; for example, byte 5 gives 5 % 31 = 5, which is '7', and byte 250 is skipped.
        byte[] bytes = new byte[24];
        
        while (sb.length() < CODE_LENGTH) {
            sharedRandom.nextBytes(bytes);
            
            for (int i = 0; i < bytes.length && sb.length() < CODE_LENGTH; i++) {
                int value = bytes[i] & 0xFF;
                // 248 is a multiple of 31, so rejecting larger values keeps every symbol equally likely
                if (value < 248) {
                    sb.append(BASE32.charAt(value % BASE32.length()));
                }
            }
        }
        
        return sb.toString();
    }
    
    public static String normalizeCode(String raw) {
        if (raw == null) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (int i = 0; i < raw.length(); i++) {
            // Case is folded and separators such as spaces and dashes are dropped. Characters
            // absent from the alphabet, such as 0, 1, I, L and O, or non-ASCII letters, then fail
            // the check below.
            char c = Character.toUpperCase(raw.charAt(i));
            if (Character.isLetterOrDigit(c)) {
                sb.append(c);
            }
        }
        
        if (sb.length() != CODE_LENGTH) {
            return null;
        }
        
        for (int i = 0; i < sb.length(); i++) {
            if (BASE32.indexOf(sb.charAt(i)) < 0) {
                return null;
            }
        }
        
        return sb.toString();
    }
    
    public static byte[] deriveKey(String code) {
        // The whole derivation runs under the cache lock, so concurrent callers wait, and each
        // distinct code is derived once and kept for the life of the process.
        synchronized (keyCache) {
            byte[] derived = (byte[]) keyCache.get(code);
            
            if (derived == null) {
                try {
                    String salt = "dashforge-hud-pair-1";
                    PBEKeySpec keySpec = new PBEKeySpec(code.toCharArray(), salt.getBytes("UTF-8"), 20000, 256);
                    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                    derived = factory.generateSecret(keySpec).getEncoded();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                
                keyCache.put(code, derived);
            }
            
            return derived;
        }
    }
    
    public static void writeInt(byte[] buf, int offset, int val) {
        // Big-endian: 0x01020304 becomes the bytes 01 02 03 04 starting at offset.
        buf[offset] = (byte) (val >>> 24);
        buf[offset + 1] = (byte) (val >>> 16);
        buf[offset + 2] = (byte) (val >>> 8);
        buf[offset + 3] = (byte) val;
    }
    
    /**
     * The arguments run offset first, the reverse of writeInt. Masking with 0xFF stops a byte such
     * as 0x80 from sign-extending into the higher bits.
     */
    public static int readInt(int offset, byte[] buf) {
        return ((buf[offset] & 0xFF) << 24) | ((buf[offset + 1] & 0xFF) << 16) |
                ((buf[offset + 2] & 0xFF) << 8) | (buf[offset + 3] & 0xFF);
    }
}
