/*
 * Saves a finished lap session in the background. It writes a gzipped JSON record of the track,
 * the start time and every lap with a positive lastTime to sessions/<id>.json.gz. It then writes a
 * small summary of the track id and name, the start time and the lap times to summaries/<id>.json.
 * If no lap qualifies, neither file is written. Any failure is only logged.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;

import org.json.JSONObject;

import cc.mibevo.dashforge.InstallIds;

public final class SessionSaver implements Runnable {
    public final Context context;
    public final String sessionId;
    public final Track track;
    public final long startTime;
    public final ArrayList laps;

    public SessionSaver(Context context, String sessionId, Track track,
                        long startTime, ArrayList laps) {
        this.context = context;
        this.sessionId = sessionId;
        this.track = track;
        this.startTime = startTime;
        this.laps = laps;
    }

    @Override
    public void run() {
        final Context c = context;
        final String id = sessionId;
        final Track track = this.track;
        final long startWall = this.startTime;
        final ArrayList laps = this.laps;
        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
            // The archive is built in memory, so the session file is written in one call only
            // after compression has finished.
            java.io.OutputStream gz = new java.util.zip.GZIPOutputStream(bos);
            int saved = 0;
            try {
                // The JSON is assembled by hand; JSONObject.quote escapes the id so that quotes or
                // backslashes in it keep the record valid.
                String header = "" + JSONObject.quote(id)
                        + ",\"track\":" + track.toJson()
                        + ",\"startWall\":" + startWall
                        + ",\"laps\":[";
                gz.write(header.getBytes("UTF-8"));
                for (Object o : laps) {
                    SampleBuffer lap = (SampleBuffer) o;
                    // Laps with lastTime of zero or less are left out.
                    if (lap.lastTime <= 0) continue;
                    // A comma goes before every written lap except the first, and saved counts the
                    // laps written.
                    if (saved++ > 0) gz.write(',');
                    gz.write(LapStorage.toJsonBytes(lap));
                }
                gz.write("]}".getBytes("UTF-8"));
            } finally {
                // Closing in finally writes the gzip trailer, which must happen before toByteArray
                // reads the bytes.
                gz.close();
            }
            if (saved == 0) return;
            java.io.File raw = new java.io.File(LapStorage.getSubDir(c, "sessions"), id + ".json.gz");
            InstallIds.writeBytes(raw, bos.toByteArray());

            org.json.JSONArray lapTimes = new org.json.JSONArray();
            for (Object o : laps) {
                SampleBuffer lap = (SampleBuffer) o;
                // This uses the same filter, so the summary's lap times match the archive's laps
                // in order.
                if (lap.lastTime > 0) lapTimes.put(lap.lastTime);
            }
            JSONObject summary = new JSONObject()
                    .put("", id)
                    .put("trackId", track.id)
                    .put("trackName", track.name)
                    .put("startWall", startWall)
                    .put("laps", lapTimes);
            java.io.File summaryFile = new java.io.File(LapStorage.getSubDir(c, "summaries"), id + ".json");
            InstallIds.writeBytes(summaryFile, summary.toString().getBytes("UTF-8"));
        } catch (Throwable ex) {
            // Nothing is rethrown, so a failure after the session file is written leaves it
            // without a summary.
            Utils.logThrowable(ex, new StringBuilder("session save failed: "), "");
        }
    }

}
