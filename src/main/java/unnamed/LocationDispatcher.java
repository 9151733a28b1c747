/*
 * Routes each location callback to one screen object, chosen by kind when the listener is built,
 * and writes the fix into that object's fields. Most branches first hand the fix to
 * LocationState.onLocation, then store speed, bearing, accuracy or timing on the target. The
 * navigation branch also moves the map, starts throttled background queries on new threads and
 * passes the position to the route controller. The performance branch integrates distance between
 * fixes and times speed, distance and braking runs. The provider callbacks set or clear
 * availability flags or status on three of the target types.
 */
package unnamed;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.SystemClock;

import cc.mibevo.dashforge.DashActivity;
import cc.mibevo.dashforge.InstallIds;
import cc.mibevo.dashforge.LapTimerActivity;
import cc.mibevo.dashforge.NavActivity;
import cc.mibevo.dashforge.PerfActivity;
import cc.mibevo.dashforge.ProbeActivity;
import cc.mibevo.dashforge.TripActivity;

/**
 * One listener for several screens. kind selects the target type: 0 GpsSpeedReader, 1 FreshValue,
 * 2 LapTimer2, 3 LapTimerActivity, 4 NavActivity, 5 PerfActivity, 6 ProbeActivity, and any
 * other value TripActivity. A target of the wrong type fails with ClassCastException on the first
 * callback.
 */
public final class LocationDispatcher extends AbstractLocationListener {

    /**
     * Picks the branch in all three callbacks; it is final, so one listener always serves the same
     * kind of target.
     */
    public final int kind;
    /**
     * Cast to the type that kind names on every callback and never replaced, so state written here
     * accumulates on one object.
     */
    public final Object target;

    public LocationDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Each case ends in return, so exactly one branch handles a fix.
     */
    @Override
    public final void onLocationChanged(Location location) {
        switch (kind) {
            // Dashboard speed reader: feeds LocationState, may advance the shared stored clock,
            // then records speed, timing and bearing, moves the map and samples fuel.
            case 0: {
                LocationState.onLocation(((GpsSpeedReader) target).activity, location);
                // only real (non-mock) GPS fixes may move the stored clock
                if ("gps".equals(location.getProvider())
                        && (Build.VERSION.SDK_INT >= 31 ? !location.isMock() : !location.isFromMockProvider())) {
                    DashActivity ctx = ((GpsSpeedReader) target).activity;
                    // getTime is wall-clock milliseconds from the fix; fixes earlier than the
                    // fixed cutoff below leave the stored clock untouched.
                    long fixTime = location.getTime();
                    if (fixTime >= 1794115811000L) {
                        InstallIds.checkSignature(ctx);
                        // Locking on InstallIds.class makes the load, the comparison and the
                        // writes of the shared static fields one step with respect to other code
                        // that locks the same class.
                        synchronized (InstallIds.class) {
                            InstallIds.loadState();
                            long previous = InstallIds.lastTime;
                            // lastTime only moves forward, except that a fix more than 48 hours
                            // (172,800,000 ms) behind it replaces it. Example: with lastTime
                            // 1,000,000,000, a fix at 999,000,000 is kept out, while one at
                            // 800,000,000 is stored.
                            if (fixTime > previous || fixTime < previous - 172800000L) {
                                InstallIds.lastTime = fixTime;
                            }
                            // Written for every qualifying fix, even when lastTime is unchanged,
                            // so the latest GPS time stays paired with the monotonic clock
                            // reading.
                            InstallIds.lastElapsed = SystemClock.elapsedRealtime();
                            InstallIds.lastGpsTime = fixTime;
                            // When lastTime did not change the difference is 0; a change of 60 s
                            // or less, such as a 30 s forward step, updates silently without
                            // calling onGpsTimeJump.
                            if (Math.abs(InstallIds.lastTime - previous) > 60000L) {
                                InstallIds.onGpsTimeJump(ctx);
                            }
                        }
                    }
                }
                ((GpsSpeedReader) target).lastSpeed = location.hasSpeed() ? location.getSpeed() : Double.NaN;
                ((GpsSpeedReader) target).lastSpeedTime = SystemClock.elapsedRealtime();
                ((GpsSpeedReader) target).lastFixElapsedNanos = location.getElapsedRealtimeNanos();
                // A NaN bearing keeps the previous pendingSpeed, so the map heading holds the last
                // known bearing while the fix carries none.
                double bearing = LocationState.bearingOf(location);
                if (!Double.isNaN(bearing)) {
                    ((GpsSpeedReader) target).pendingSpeed = bearing;
                }
                // The home fields and the overlay are updated only while the dashboard view and
                // its map element both exist; fixes arriving earlier are not replayed.
                Dashboard dash = ((GpsSpeedReader) target).activity.dashView;
                if (dash != null && dash.mapElement != null) {
                    double latitude = location.getLatitude();
                    double longitude = location.getLongitude();
                    double heading = ((GpsSpeedReader) target).pendingSpeed;
                    double speed = LocationState.speedOf(location);
                    dash.homeLat = latitude;
                    dash.homeLon = longitude;
                    dash.homeBearing = heading;
                    // homeZoom receives the value from LocationState.speedOf.
                    dash.homeZoom = speed;
                    NavMapController overlay = dash.navController;
                    if (overlay != null) {
                        overlay.mapView.updatePosition(latitude, longitude, heading, speed);
                    }
                }
                // Fuel samples use uptimeMillis, which pauses in deep sleep, unlike the
                // elapsedRealtime stamps stored above.
                if (location.hasSpeed()) {
                    TripFuelTracker.getInstance(((GpsSpeedReader) target).activity).onSpeedSample(location.getSpeed(), SystemClock.uptimeMillis());
                }
            } return;

            // Fixes without speed change nothing here, so value and timestamp keep the last sample
            // that had one.
            case 1: {
                FreshValue freshValue = (FreshValue) target;
                if (location.hasSpeed()) {
                    freshValue.value = location.getSpeed();
                    freshValue.timestamp = SystemClock.elapsedRealtime();
                    // The fuel tracker is fed only when a source context is set; the listener
                    // below is notified either way.
                    if (freshValue.source != null) {
                        TripFuelTracker.getInstance(freshValue.source).onSpeedSample(freshValue.value, SystemClock.uptimeMillis());
                    }
                    // The listener is read once into a local, so the null check and the call use
                    // the same reference.
                    SpeedCallback cb = freshValue.listener;
                    if (cb != null) cb.onSpeed();
                }
            } return;

            // Fixes are dropped while appContext is null.
            case 2: {
                Context ctx = ((LapTimer2) target).appContext;
                if (ctx != null) LocationState.onLocation(ctx, location);
            } return;

            case 3:
                LocationState.onLocation(((LapTimerActivity) target), location);
                return;

            // Navigation screen: heading and temperature location always follow the fix; the rest
            // runs only when this device's own GPS drives the map.
            case 4: {
                NavActivity nav = (NavActivity) target;
                // A null fix is ignored entirely.
                if (location != null) {
                    LocationState.onLocation(nav, location);
                    double bearing = LocationState.bearingOf(location);
                    if (!Double.isNaN(bearing)) {
                        nav.heading = bearing;
                    }
                    if (nav.hudActive) {
                        OutsideTemperature.updateLocation(nav, location.getLatitude(), location.getLongitude());
                    }
                    // The local fix drives the map when there is no HUD, or when a HUD is active
                    // but the route controller is not active; otherwise the map is left to the
                    // relay.
                    if (!nav.hudActive || !nav.routeController.isActive()) {
                        if (nav.hudActive) {
                            long now = SystemClock.elapsedRealtime();
                            // The diagnostic line is written at most once per 5,000 ms however
                            // often fixes arrive.
                            if (now - nav.lastStaleLog > 5000L) {
                                nav.lastStaleLog = now;
                                DiagnosticLog.log("NAV", "client OWN-GPS (relay stale) \u2014 head-on won't follow");
                            }
                        }
                        if (location.hasSpeed()) {
                            nav.speed = location.getSpeed();
                        }
                        // Fuel is sampled from this device's fixes only when no HUD is active.
                        if (!nav.hudActive && location.hasSpeed()) {
                            TripFuelTracker.getInstance(nav).onSpeedSample(location.getSpeed(), SystemClock.uptimeMillis());
                        }
                        nav.mapView.updatePosition(location.getLatitude(), location.getLongitude(), nav.heading, LocationState.speedOf(location));
                        nav.lastGpsTime = SystemClock.elapsedRealtime();
                        // Clearing statusText before updateStatus removes a provider-disabled
                        // message as soon as a fix arrives.
                        nav.statusText = null;
                        nav.updateStatus();
                        // break roadQuery skips only the road query; the info panel, progress and
                        // temperature steps after the block still run.
                        roadQuery:
                        {
                            // A query needs a non-vector style, online mode, a connected client
                            // and either a route or a routeController source.
                            if (!NavActivity.isVectorStyle(NavActivity.getNavStyleIndex(nav))) {
                                double latitude = location.getLatitude();
                                double longitude = location.getLongitude();
                                if (!nav.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navOffline", false)) {
                                    RequestHook client = DashForgeUtils.createMapProvider(nav);
                                    if (client.isConnected()) {
                                        long now = SystemClock.elapsedRealtime();
                                        if (nav.route != null || nav.routeController.source != null) {
                                            // throttle queries by distance moved and time since the last one
                                            if (!Double.isNaN(nav.lastQueryLat)) {
                                                double moved = LapTracker.haversineDistance(nav.lastQueryLat, nav.lastQueryLon, latitude, longitude);
                                                if (moved < 50.0) {
                                                    break roadQuery;
                                                }
                                                long since = now - nav.lastQueryTime;
                                                // After moving at least 50 m, a query also needs 5 s
                                                // since the last one, and, unless the route changed,
                                                // both 150 m and 15 s. Example: 100 m after 20 s
                                                // with no route change is skipped; with routeChanged
                                                // set it is sent.
                                                if (since < 5000L || !nav.routeChanged && (moved < 150.0 || since < 15000L)) {
                                                    break roadQuery;
                                                }
                                            }
                                            // Position, time and the route flag are recorded
                                            // before the thread starts, so fixes arriving
                                            // meanwhile are throttled against this query.
                                            nav.routeChanged = false;
                                            double queryLat = nav.lastQueryLat = latitude;
                                            double queryLon = nav.lastQueryLon = longitude;
                                            nav.lastQueryTime = now;
                                            NavGestureListener callback = new NavGestureListener(nav, 4);
                                            // Each query runs on its own new thread; the throttle
                                            // above bounds how many start.
                                            new Thread(new NavGeoTask(client, queryLat, queryLon, callback, 1)).start();
                                        }
                                    }
                                }
                            }
                        }
                        // These run for every local fix, whether or not a query was started.
                        nav.updateInfoPanel();
                        nav.updateProgress(location.getLatitude(), location.getLongitude());
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        // Without a HUD, this device fetches temperature itself unless it is a
                        // head unit, which instead shows the relayed value.
                        if (!nav.hudActive) {
                            if (!FileUtil2.isHeadUnitPreferred(nav)) {
                                if (!nav.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navOffline", false)
                                        && nav.getSharedPreferences("dashforge", Context.MODE_PRIVATE).getBoolean("navTemp", true)) {
                                    String key = DashPrefs.getGoogleKey(nav);
                                    if (!key.isEmpty()) {
                                        long now = SystemClock.elapsedRealtime();
                                        double tempLat = nav.tempLat;
                                        double tempLon = nav.tempLon;
                                        long tempTime = nav.tempTime;
                                        // A fetch needs no earlier fetch, more than 10 minutes
                                        // (600,000 ms) since the last, or a move of over 5 km.
                                        // Example: a fetch 8 minutes ago 6 km away passes on
                                        // distance alone.
                                        if (Double.isNaN(tempLat) || now - tempTime > 600000L
                                                || LapTracker.haversineDistance(tempLat, tempLon, latitude, longitude) > 5000.0) {
                                            // The position and time are stored before the fetch
                                            // starts, so a failed fetch is not retried until one
                                            // of the conditions holds again.
                                            nav.tempLat = latitude;
                                            nav.tempLon = longitude;
                                            nav.tempTime = now;
                                            NavGestureListener callback = new NavGestureListener(nav, 3);
                                            if (!FileUtil2.isHeadUnitPreferred(nav)) {
                                                new Thread(new NavGeoTask(key, latitude, longitude, callback, 2)).start();
                                            } else if (!RoutingApi.debugEnabled) {
                                                // debugEnabled serves as a once-only flag, so this
                                                // message is logged at most once while it stays set.
                                                RoutingApi.debugEnabled = true;
                                                DiagnosticLog.log("NAV",
                                                        "outside temperature: not fetched here \u2014 this device is a head unit (Google's terms don't allow its services in a car's own screen); a phone connected as the HUD device sends it instead");
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (!RoutingApi.debugEnabled) {
                                    RoutingApi.debugEnabled = true;
                                    DiagnosticLog.log("NAV",
                                            "outside temperature: not fetched here \u2014 this device is a head unit (Google's terms don't allow its services in a car's own screen); a phone connected as the HUD device sends it instead");
                                }
                                // head unit: use the temperature relayed by the HUD phone while it is recent
                                double relayed = SpeedReading.temperature;
                                // The relayed temperature is shown only when it is not NaN and at
                                // most 30 minutes (1,800,000 ms) old; otherwise NaN is passed.
                                nav.setTemperature(!Double.isNaN(relayed) && SystemClock.elapsedRealtime() - SpeedReading.temperatureTime <= 1800000L ? relayed
                                        : Double.NaN);
                            }
                        }
                        nav.userLat = location.getLatitude();
                        nav.userLon = location.getLongitude();
                        // The relay is told about the local fix only after userLat and userLon
                        // hold it.
                        nav.routeController.sendNavPacket();
                    }
                }
            } return;

            // Performance screen: counts fixes, then uses speed fixes to integrate distance and
            // time the configured measurements in perf.state.
            case 5: {
                final PerfActivity perf = ((PerfActivity) target);
                LocationState.onLocation(perf, location);
                long realtime = SystemClock.elapsedRealtime();
                long fixTime;
                // fixTime is the fix's elapsed-realtime in milliseconds, falling back to now when
                // the fix has no such stamp.
                if (location.getElapsedRealtimeNanos() > 0L) {
                    fixTime = location.getElapsedRealtimeNanos() / 1000000L;
                } else {
                    fixTime = realtime;
                }
                // A stamp more than 5 s from now is replaced. Example: a stamp of 10,000 ms with
                // now at 16,000 ms differs by 6,000, so 16,000 is used.
                if (Math.abs(fixTime - realtime) > 5000L) {
                    fixTime = realtime;
                }
                // startTime counts fixes here; the first fix, with count 0, also sets
                // firstFixTime.
                long count = perf.startTime;
                if (count == 0L) {
                    perf.firstFixTime = realtime;
                }
                perf.lastFixTime = realtime;
                perf.startTime = count + 1L;
                // lastAltitude receives the horizontal accuracy, or NaN when the fix has none.
                perf.lastAltitude = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
                if (location.hasSpeed()) {
                    // In st, reactionTime holds the previous fix's speed in m/s and startTime its
                    // time in ms, as read and written below.
                    PerfTracker st = perf.state;
                    double speed = location.getSpeed();
                    Sample[] metrics = st.targets;
                    st.currentSpeed = speed;
                    // The first speed fix only seeds the previous sample; nothing can be measured
                    // from one point.
                    if (Double.isNaN(st.reactionTime)) {
                        st.reactionTime = speed;
                        st.startTime = fixTime;
                    } else {
                        long prevTime = st.startTime;
                        double dt = (fixTime - prevTime) / 1000.0;
                        // A fix at the same or an earlier time is dropped and leaves the previous
                        // sample as it was.
                        if (!(dt <= 0.0)) {
                            // Over 2 s between fixes, interpolation is no longer trusted: the run
                            // is cancelled and the sample is taken as a new seed.
                            if (dt > 2.0) {
                                // gap between fixes: abort the run and any pending range or brake measurement
                                if (st.autoAlign) {
                                    st.autoAlign = false;
                                    st.hasGravity = false;
                                    st.aligned = false;
                                }
                                for (Sample metric : metrics) {
                                    int type = metric.kind;
                                    if (type == 3 || type == 2) {
                                        metric.active = false;
                                    }
                                }
                                st.reactionTime = speed;
                                st.startTime = fixTime;
                            } else {
                                double prevSpeed = st.reactionTime;
                                // trapezoidal distance covered since the previous fix
                                double step = (speed + prevSpeed) * 0.5 * dt;
                                st.totalDistance += step;
                                // autoAlign marks a run in progress and hasGravity the first fix
                                // after launch.
                                if (st.autoAlign) {
                                    if (st.hasGravity) {
                                        // first fix after launch: estimate the real start time from the acceleration
                                        st.hasGravity = false;
                                        double accel = (speed - st.launchSpeed) / dt;
                                        long stillTime = st.lastSampleTime;
                                        // When a slow sample was recorded before launch, its time
                                        // replaces prevTime as the base for the start estimate.
                                        if (stillTime > 0L) {
                                            prevTime = stillTime;
                                        }
                                        long earliest;
                                        if (accel > 0.2) {
                                            // Steps back from the last slow sample by the time
                                            // needed to shed its speed at this acceleration,
                                            // giving the earliest allowed start.
                                            earliest = prevTime - (long) (Math.max(0.0, st.lastSpeed) / accel * 1000.0);
                                        } else {
                                            earliest = prevTime;
                                        }
                                        long launchTime = st.launchTime;
                                        // Clamps the estimate between earliest and launchTime.
                                        // Example: launch at 10,000 ms at 2 m/s, 4 m/s at 10,500
                                        // gives 4 m/s²; the estimate 10,000 − 500 = 9,500 lies
                                        // within earliest 9,000 and launch 10,000, so the run
                                        // starts at 9,500.
                                        long runStart = st.runStartTime = Math.max(earliest,
                                                Math.min(launchTime,
                                                accel > 0.2 ? launchTime - (long) (st.launchSpeed / accel * 1000.0) : (prevTime + launchTime) / 2L));
                                        // Distance covered accelerating evenly from rest to
                                        // launch; in the example, 2 × 0.5 × 500 / 1000 = 0.5 m.
                                        st.runDistance = st.launchSpeed * 0.5 * (st.launchTime - runStart) / 1000.0;
                                    }
                                    double prevRunDistance = st.runDistance;
                                    st.runDistance = prevRunDistance + step;
                                    // aligned stays set from launch until 3 m/s; only then are the
                                    // old speed and distance results cleared and the loop below
                                    // allowed to run.
                                    if (st.aligned && speed >= 3.0) {
                                        for (Sample metric : metrics) {
                                            int type = metric.kind;
                                            if (type == 0 || type == 1) {
                                                metric.resultTime = Double.NaN;
                                                metric.trap = Double.NaN;
                                            }
                                        }
                                        st.aligned = false;
                                    }
                                    // The loop exits at once while aligned is set, so no result is
                                    // taken below 3 m/s.
                                    for (Sample metric : metrics) {
                                        if (st.aligned) {
                                            break;
                                        }
                                        int type = metric.kind;
                                        double threshold = metric.threshold;
                                        double fromSpeed;
                                        // Interpolates the time the speed crossed the threshold.
                                        // Example: 20 to 30 m/s between 5,000 and 5,500 ms with
                                        // threshold 26.8 gives 5,340 ms; with run start 1,000 the
                                        // result is 4.34 s.
                                        if (type == 0 && Double.isNaN(metric.resultTime) && (fromSpeed = st.reactionTime) < threshold && speed >= threshold) {
                                            long lastTime = st.startTime;
                                            metric.resultTime = ((fixTime - lastTime) * ((threshold - fromSpeed) / (speed - fromSpeed)) + lastTime - st.runStartTime) / 1000.0;
                                            st.complete(metric);
                                        } else if (metric.kind == 1 && Double.isNaN(metric.resultTime) && prevRunDistance < threshold) {
                                            double runDistance = st.runDistance;
                                            if (runDistance >= threshold) {
                                                double fraction = (threshold - prevRunDistance) / (runDistance - prevRunDistance);
                                                long lastTime = st.startTime;
                                                metric.resultTime = ((fixTime - lastTime) * fraction + lastTime - st.runStartTime) / 1000.0;
                                                double startSpeed;
                                                metric.trap = Utils.lerp(speed, startSpeed = st.reactionTime, fraction, startSpeed);
                                                st.complete(metric);
                                            }
                                        }
                                    }
                                    // Dropping below 0.5 m/s ends the run.
                                    if (speed < 0.5) {
                                        st.autoAlign = false;
                                        st.aligned = false;
                                    }
                                } else {
                                    // While no run is in progress, each slow previous sample is
                                    // remembered for the next start estimate.
                                    if (prevSpeed < 0.5) {
                                        st.lastSampleTime = prevTime;
                                        st.lastSpeed = prevSpeed;
                                    }
                                    // A launch is a step from below 0.5 m/s to 0.5 m/s or more;
                                    // the previous fix time is the provisional run start.
                                    if (prevSpeed < 0.5 && speed >= 0.5) {
                                        // launch detected
                                        st.autoAlign = true;
                                        st.hasGravity = true;
                                        st.launchTime = fixTime;
                                        st.launchSpeed = speed;
                                        st.runStartTime = prevTime;
                                        st.runDistance = 0.0;
                                        st.aligned = true;
                                    }
                                }
                                // Kinds 2 and 3 are checked on every fix with a short gap, whether
                                // or not a run is in progress.
                                for (Sample metric : metrics) {
                                    int type = metric.kind;
                                    double threshold = metric.threshold;
                                    if (type == 2) {
                                        boolean active = metric.active;
                                        double fromSpeed;
                                        // Kind 2 starts when speed rises through threshold, at an
                                        // interpolated time; falling more than 1 m/s below
                                        // threshold cancels it, and rising through endSpeed
                                        // completes it.
                                        if (!active && (fromSpeed = st.reactionTime) < threshold && speed >= threshold) {
                                            metric.active = true;
                                            long lastTime = st.startTime;
                                            metric.startMillis = lastTime + (long) ((threshold - fromSpeed) / (speed - fromSpeed) * (fixTime - lastTime));
                                        } else if (active && speed < threshold - 1.0) {
                                            metric.active = false;
                                        } else if (active) {
                                            double previous = st.reactionTime;
                                            double endSpeed = metric.endSpeed;
                                            if (previous < endSpeed && speed >= endSpeed) {
                                                long lastTime = st.startTime;
                                                metric.resultTime = ((endSpeed - previous) / (speed - previous) * (fixTime - lastTime) + lastTime - metric.startMillis) / 1000.0;
                                                metric.active = false;
                                                st.complete(metric);
                                            }
                                        }
                                    } else if (type == 3) {
                                        boolean active = metric.active;
                                        if (!active) {
                                            double previous = st.reactionTime;
                                            // Kind 3 starts when speed falls through threshold;
                                            // continue skips the end checks on this same fix.
                                            if (previous > threshold && speed <= threshold) {
                                                metric.active = true;
                                                // Moves back from totalDistance by the part of this
                                                // step after the crossing, at the mean of threshold
                                                // and current speed.
                                                metric.startDistance = st.totalDistance - (1.0 - (previous - threshold) / (previous - speed)) * ((threshold + speed) * 0.5) * dt;
                                                continue;
                                            }
                                        }
                                        // Rising more than 1 m/s above threshold cancels the stop;
                                        // reaching 0.5 m/s or less completes it.
                                        if (active && speed > threshold + 1.0) {
                                            metric.active = false;
                                        } else if (active && speed <= 0.5) {
                                            metric.brakeDistance = st.totalDistance - metric.startDistance;
                                            metric.active = false;
                                            PerfTracker.recordRun(metric);
                                            // peak keeps the shortest braking distance and is
                                            // stored in preferences when a context is available.
                                            if (!Double.isNaN(metric.brakeDistance) && (Double.isNaN(metric.peak) || metric.brakeDistance < metric.peak)) {
                                                double best = metric.peak = metric.brakeDistance;
                                                Context context = st.context;
                                                if (context != null) {
                                                    DashPrefs.setPerf(context, metric.name, best);
                                                }
                                            }
                                        }
                                    }
                                }
                                // The current fix becomes the previous sample only on this path
                                // and the two seeding paths above.
                                st.reactionTime = speed;
                                st.startTime = fixTime;
                            }
                        }
                    }
                }
            } return;

            // Probe screen: lastFixTime counts fixes, gpsActive tells whether the fix had speed,
            // and the two position fields hold speed and accuracy, or NaN.
            case 6: {
                long realtime = SystemClock.elapsedRealtime();
                ProbeActivity st = (ProbeActivity) target;
                if (st.lastFixTime == 0) st.firstFixTime = realtime;
                st.fixStartTime = realtime;
                st.lastFixTime++;
                st.lastLatitude = (st.gpsActive = location.hasSpeed()) ? location.getSpeed() : Double.NaN;
                st.lastLongitude = location.hasAccuracy() ? location.getAccuracy() : Double.NaN;
            } return;

            default:
                LocationState.onLocation(((TripActivity) target), location);
                return;
        }
    }

    /**
     * Only kinds 3, 4 and 5 react; other targets are left unchanged.
     */
    @Override
    public void onProviderDisabled(String provider) {
        switch (kind) {
            case 3:
                ((LapTimerActivity) target).locationUnavailable = true;
                return;
            case 4: {
                NavActivity nav = (NavActivity) target;
                // The status text is replaced through TuneUtil.getStringOrFallback; the next local
                // fix in the navigation branch clears it again.
                nav.statusText = TuneUtil.getStringOrFallback(nav, 706);
                nav.updateStatus();
            }
            return;
            case 5:
                ((PerfActivity) target).gpsUnavailable = true;
                return;
            default:
                return;
        }
    }

    /**
     * Undoes what onProviderDisabled set, for the same three kinds.
     */
    @Override
    public void onProviderEnabled(String provider) {
        switch (kind) {
            case 3:
                ((LapTimerActivity) target).locationUnavailable = false;
                return;
            case 4: {
                NavActivity nav = (NavActivity) target;
                nav.statusText = null;
                nav.updateStatus();
            }
            return;
            case 5:
                ((PerfActivity) target).gpsUnavailable = false;
                return;
            default:
                return;
        }
    }
}
