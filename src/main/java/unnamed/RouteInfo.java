/*
 * Holds one route's title, summary, mode, duration in milliseconds and a step list that starts
 * empty and is never replaced.
 */
package unnamed;

import java.util.ArrayList;

public final class RouteInfo {
    public String title;
    public String summary;
    public String mode;
    public long durationMs;
    public final ArrayList steps = new ArrayList<>();
}
