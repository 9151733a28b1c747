package unnamed;

import java.net.HttpURLConnection;

import sun.misc.Unsafe;

public abstract class UnsafeAccessor {
    public Object unsafe;

    public UnsafeAccessor(Unsafe unsafe) {
        this.unsafe = unsafe;
    }

    public abstract boolean isDebug();
    public abstract String getPreference(String name, String defaultValue);
    public abstract void applyHeaders(HttpURLConnection connection);
    public abstract String getUserAgent();
    public abstract boolean isConnected();
    public abstract String encodeUrl(String url);
    public abstract void logMessage(String message);
    public abstract String formatDate(String pattern, int year, int month, int day);
    public abstract String formatTime(int hour, int minute, int second);

    public abstract boolean getBoolean(long offset, Object object);
    public abstract float  getFloat  (long offset, Object object);
    public abstract double getDouble (long offset, Object object);
    public abstract void   putBoolean(Object target, long offset, boolean value);
    public abstract void   putFloat  (Object target, long offset, float value);
    public abstract void   putDouble (Object target, long offset, double value);

    public UnsafeAccessor() {}
}
