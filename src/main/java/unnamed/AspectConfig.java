package unnamed;

import java.util.ArrayList;
import java.util.List;

// Aspect ratio (width divided by height, 16:9 when the text gives no positive ratio), a flag,
// and the items it applies to.
public final class AspectConfig {
    public final float aspectRatio;
    public final boolean strict;
    public final List items;

    public AspectConfig(String raw, boolean strict, ArrayList items) {
        float parsed = MediaLayout.parseAspectRatio(raw);
        // A zero or negative parse falls back to 16:9, about 1.778.
        this.aspectRatio = (parsed > 0f) ? parsed : (16f / 9f);
        this.strict = strict;
        this.items = items;
    }
}
