package unnamed;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** AdapterRegistry's JSON encoder for a Date: an RFC 3339 time in UTC, such as 2024-05-01T12:00:00.000Z. */
public final class DateAdapter implements Transport {
    @Override
    public void accept(Object value, Object writer) throws IOException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        ((PrimitiveWriter) writer).addString(format.format((Date) value));
    }
}
