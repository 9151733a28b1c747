/*
 * Decides per device whether the next ECU handshake uses the standard or the MS1 protocol, and
 * adapts after failures. selectProtocol must run before each attempt: it stores the device in the
 * shared EcuLink, picks a mode, and resets the per-attempt flags that onHandshakeFailed reads
 * later. onHandshakeFailed counts consecutive failures per device. Three standard failures
 * schedule a single MS1 try, once per device while the class stays loaded. Three failures of a
 * remembered MS1 choice store standard again. A connection that reports notMs1 forces standard at
 * once.
 */
package unnamed;

import cc.mibevo.dashforge.DashActivity;

import java.util.HashMap;
import java.util.HashSet;

public final class LinkProtocolProbe {

    /**
     * Static, so it is shared by all probes. Once a device is in it, further standard failures
     * never schedule another MS1 try.
     */
    public static final HashSet ms1TriedDevices = new HashSet<>();
    /**
     * One-shot: the next selectProtocol call for this device returns mode 2, and every
     * selectProtocol call clears it.
     */
    public String ms1Candidate;
    /**
     * One-shot: when it matches, the device uses standard mode even if it is a candidate or has
     * MS1 remembered. The forced-MS1 setting still wins.
     */
    public String skipKey;
    /**
     * Maps each device key to its count of consecutive failures in mode 0, stored as an Integer.
     */
    public final HashMap standardFailures = new HashMap<>();
    /**
     * Maps each device key to its count of consecutive failures with a remembered MS1 choice (mode
     * 3).
     */
    public final HashMap ms1Failures = new HashMap<>();

    public final DashActivity activity;

    public final EcuLink state;

    public LinkProtocolProbe(DashActivity activity, EcuLink state) {
        this.activity = activity;
        this.state = state;
    }

    /**
     * Shortens a device key for log lines. For example, "bt:AA:BB:CC:DD:EE" becomes "bt:…DD:EE",
     * and "usb:0403:6001:A1B2C3D4" becomes "usb:0403:6001:…C3D4". Other keys are returned
     * unchanged.
     */
    public static String shortName(String device) {
        if (device == null) {
            return "?";
        }
        if (device.startsWith("bt:")) {
            String address = device.substring(3);
            return "bt:".concat(address.length() >= 5 ? "\u2026".concat(address.substring(address.length() - 5)) : address);
        }
        int colon;
        if (device.startsWith("usb:")) {
            // Looks for the colon at or after index 13, and shortens only when more than five
            // characters follow it.
            colon = device.indexOf(':', 13);
        } else {
            colon = -1;
        }
        if (colon > 0 && device.length() - colon > 5) {
            colon++;
            device = device.substring(0, colon) + "\u2026" + device.substring(device.length() - 4);
        }
        return device;
    }

    public final void onHandshakeFailed(String reason) {
        EcuLink state = this.state;
        String device = state.deviceKey;
        // Acts only for a device chosen by selectProtocol whose current attempt has not been
        // judged yet.
        if (device != null && !state.failureHandled) {
            EcuConnection connection = state.connection;
            // Uses the live connection's flags. Without a connection, the values that
            // selectProtocol set (linkConnected true, noResponse false) stay in force.
            if (connection != null) {
                state.linkConnected = connection.linkConnected;
                EcuLink link = this.state;
                link.noResponse = link.connection.noResponse;
            }
            EcuLink link = this.state;
            // A failure counts only when the transport link was up. Otherwise counters and stored
            // protocols are left alone.
            if (link.linkConnected) {
                int count = 1;
                link.failureHandled = true;
                EcuConnection current = link.connection;
                // The ECU proved not to be an MS1. This turns off the forced-MS1 setting, stores
                // "std", clears both counters and the pending candidate, and marks the device as
                // tried.
                if (current != null && current.notMs1) {
                    if (DashPrefs.isEcuMs1(activity)) {
                        DashPrefs.dashPrefs(activity).edit().putBoolean("ecuMs1", false).apply();
                        DiagnosticLog.log("LINK", "ECU type: Always MS1 \u2192 Auto (the ECU isn't an MS1)");
                    }
                    DashPrefs.setLinkProto(activity, device, "std");
                    ms1Failures.remove(device);
                    standardFailures.remove(device);
                    ms1Candidate = null;
                    LinkProtocolProbe.ms1TriedDevices.add(device);
                    DiagnosticLog.log("LINK", shortName(device).concat(": not an MS1 \u2014 the next attempt is standard"));
                    return;
                }
                EcuLink probed = this.state;
                int mode = probed.protocolMode;
                // A failed single MS1 try is only logged. The candidate was already cleared and
                // the device is in ms1TriedDevices, so no further try is scheduled.
                if (mode == 2) {
                    DiagnosticLog.log("LINK", "MS1 try on " + shortName(device) + " got nothing (" + reason + ")");
                    return;
                }
                if (mode == 3) {
                    // A silent ECU is not counted, so switching the ECU off does not wipe the
                    // remembered MS1 choice.
                    if (probed.noResponse) {
                        DiagnosticLog.log("LINK", shortName(device) + ": remembered MS1 is silent (" + reason + ") \u2014 the ECU may be off");
                        return;
                    }
                    if (ms1Failures.containsKey(device)) {
                        // For example, a stored count of 2 becomes 3 here, which reverts the
                        // device to standard below.
                        count = 1 + ((Integer) ms1Failures.get(device)).intValue();
                    }
                    ms1Failures.put(device, count);
                    Utils.logAppendIntText(new StringBuilder().append(shortName(device)).append(": remembered MS1 didn't answer (").append(reason)
                            .append("), "), count, " in a row", "LINK");
                    if (count >= 3) {
                        DashPrefs.setLinkProto(activity, device, "std");
                        ms1Failures.remove(device);
                        DiagnosticLog.log("LINK", shortName(device).concat(": back to standard"));
                        return;
                    }
                } else if (mode != 1) {
                    if (standardFailures.containsKey(device)) {
                        count = 1 + ((Integer) standardFailures.get(device)).intValue();
                    }
                    standardFailures.put(device, count);
                    Utils.logAppendIntText(new StringBuilder().append(shortName(device)).append(": standard handshake failed (").append(reason).append("), "),
                            count, " in a row", "LINK");
                    // If the device was already tried, nothing is scheduled and its counter keeps
                    // growing.
                    if (count >= 3) {
                        HashSet tried = LinkProtocolProbe.ms1TriedDevices;
                        if (!tried.contains(device)) {
                            tried.add(device);
                            ms1Candidate = device;
                            standardFailures.remove(device);
                            DiagnosticLog.log("LINK", shortName(device).concat(": next attempt is one MS1 try"));
                        }
                    }
                }
            }
        }
    }

    // Modes: 0 = standard, 1 = MS1 forced in settings, 2 = single MS1 try, 3 = remembered MS1
    public final int selectProtocol(String device) {
        EcuLink state = this.state;
        state.deviceKey = device;
        DashActivity activity = this.activity;
        int mode;
        // The forced-MS1 setting takes priority even over skipKey.
        if (DashPrefs.isEcuMs1(activity)) {
            mode = 1;
        } else if (!device.equals(skipKey)) {
            if (device.equals(ms1Candidate)) {
                mode = 2;
            } else if ("ms1".equals(DashPrefs.dashPrefs(activity).getString("linkProto:".concat(device), null))) {
                mode = 3;
            } else {
                mode = 0;
            }
        } else {
            mode = 0;
        }
        // Both one-shot keys are cleared whatever mode was chosen, so each affects at most one
        // attempt.
        ms1Candidate = null;
        skipKey = null;
        state.protocolMode = mode;
        // Resets the flags so that onHandshakeFailed judges this attempt fresh.
        state.failureHandled = false;
        state.linkConnected = true;
        state.noResponse = false;
        return mode;
    }
}
