/*
 * Holds a route as parallel per-leg arrays of lengths, times, instruction texts, codes and flags,
 * with running totals, and maps turn labels to numeric codes from 0 to 10. classifyTurn works in
 * two passes: a lowercase contraction label is matched by exact word or prefix first, and only
 * when it is empty or matches none of those rules are the label and the maneuver text searched
 * together for keywords.
 */
package unnamed;

import java.util.Locale;

/**
 * Route data held as per-leg arrays, plus classification of turn instructions.
 */
public final class NavStep {
  /**
   * The totals are public and mutable and are not set by the constructor, which fills only the
   * arrays.
   */
  public double totalDuration;
  public double totalDistance;
  public final double[] times;
  public final double[] lengths;
  public final String[] texts;
  public final int[] codes;
  public final int[] flags;

  public NavStep(double[] lengths,
      double[] times,
      int[] navStepFlags,
      String[] texts,
      int[] codes) {
    this.lengths = lengths;
    this.times = times;
    this.codes = navStepFlags;
    this.texts = texts;
    this.flags = codes;
  }

  /** Maps a contraction label + maneuver to an internal turn code. */
  public static int classifyTurn(String contraction, String maneuver) {
    // A null contraction is treated as empty, which sends the call straight to the keyword search
    // below.
    String ct = (contraction != null ? contraction : "").toLowerCase(Locale.US);
    if (ct.length() > 0) {
      if (ct.startsWith("destination") || ct.startsWith("stopover") || ct.startsWith("waypoint"))
        return 10;
      if (ct.startsWith("startat") || ct.equals("straight") || ct.equals("staystraight") ||
          ct.equals("rampstraight") || ct.startsWith("continue") || ct.startsWith("ferry") ||
          ct.startsWith("transit") || ct.startsWith("posttransit")) {
        return 0;
      }
      if (ct.startsWith("roundabout") || ct.contains("rotary")) return 8;
      if (ct.startsWith("uturn")) return 7;
      if (ct.startsWith("merge")) return 9;
      final boolean endsL = ct.endsWith("left");
      final boolean endsR = ct.endsWith("right");
      // The left or right suffix picks the side, a sharp prefix gives 5 or 6, a slight-style
      // prefix gives 3 or 4, and anything else gives 1 or 2; for example, "rampright" gives 4 and
      // "sharpleft" gives 5.
      if (endsL || endsR) {
        final boolean sharp = ct.startsWith("sharp");
        final boolean slight = ct.startsWith("slight") || ct.startsWith("stay")
            || ct.startsWith("ramp") || ct.startsWith("exit");
        return endsL
            ? (sharp
                ? 5
                : slight
                    ? 3
                    : 1)
            : (sharp
                ? 6
                : slight
                    ? 4
                    : 2);
      }
    }
    // This is reached for an empty or unmatched label; for example, label "" and maneuver "Keep
    // left" yield " keep left", and slight plus left gives 3.
    String d = (ct + " " + maneuver).toLowerCase(Locale.US);
    if (d.contains("arrive") || d.contains("destination") || d.contains("stopover") ||
        d.contains("waypoint")) {
      return 10;
    }
    if (d.contains("roundabout") || d.contains("rotary")) return 8;
    if (d.contains("uturn") || d.contains("u-turn")) return 7;
    if (d.contains("merge")) return 9;
    // Left is tested before right, so text naming both sides yields a left code, and text naming
    // neither yields 0.
    final boolean l = d.contains("left"), r = d.contains("right");
    final boolean slight = d.contains("slight") || d.contains("keep");
    final boolean sharp = d.contains("sharp");
    return l
        ? (sharp
            ? 5
            : slight
                ? 3
                : 1)
        : r
            ? (sharp
                ? 6
                : slight
                    ? 4
                    : 2)
            : 0;
  }
}
