/*
 * Background task that asks a routing service for a driving route between two coordinates and
 * reports back on the main thread. It builds the query, has the holder encode it into a URL,
 * fetches and parses the JSON, and posts a DispatchTask2. Success posts code 0 with this task and
 * the route. Failure posts code 3 with the callback and a message. Every path, including thrown
 * errors, posts a result, so the callback is always answered.
 */
package unnamed;

import android.content.Context;

import org.json.JSONObject;

public final class RouteFetchTask implements Runnable {
    public final RequestHook holder;
    public final double originLat, originLng, destLat, destLng;
    public final ResultHandler callback;

    public RouteFetchTask(RequestHook holder, double originLat, double originLng,
                   double destLat, double destLng, ResultHandler callback) {
        this.holder = holder;
        this.originLat = originLat;
        this.originLng = originLng;
        this.destLat = destLat;
        this.destLng = destLng;
        this.callback = callback;
    }

    @Override
    public final void run() {
        try {
            StringBuilder params = new StringBuilder();
            // The query looks like "waypoints=1.5,2.5|3.0,4.0&mode=drive&lang=en", with origin
            // then destination.
            params.append("waypoints=").append(originLat).append(",").append(originLng)
                  .append("|").append(destLat).append(",").append(destLng)
                  .append("&mode=drive&lang=")
                  .append(LocaleManager.ready ? "en" : LocaleManager.normalizeLanguage(LocaleManager.currentLocale));

            String url = holder.encodeUrl(params.toString());
            JSONObject json = RoutingApi.fetchJson(url, holder);
            NavStep route = RoutingApi.parseRoute(json);
            // A missing route, or one with fewer than two lengths, is reported as failure with
            // string 2571.
            if (route == null || route.lengths.length < 2) {
                String msg = TuneUtil.getStringOrFallback((Context) holder.unsafe, 2571);
                RoutingApi.mainHandler.post(new DispatchTask2(3, callback, msg, false));
                return;
            }
            route.totalDistance = destLat;
            route.totalDuration = destLng;
            RoutingApi.mainHandler.post(new DispatchTask2(0, this, route));
        } catch (Throwable t) {
            Context context = (Context) holder.unsafe;
            String msg = TuneUtil.formatText(context, 2572, RoutingApi.errorMessage(context, t));
            RoutingApi.mainHandler.post(new DispatchTask2(3, callback, msg, false));
        }
    }
}
