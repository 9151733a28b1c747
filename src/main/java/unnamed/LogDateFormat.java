/*
 * Gives each thread its own US-locale month-day time-with-milliseconds formatter, because
 * SimpleDateFormat is not thread-safe.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Locale;

public final class LogDateFormat extends ThreadLocal {

    @Override
    public final Object initialValue() {
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS", Locale.US);
    }

}
