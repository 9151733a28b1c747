/*
 * Single-method callback receiving a token, success flag, int codes, pid and stop flag.
 */
package unnamed;

public interface ResultListener3 { void onResult(String token, boolean success, int[] codes, int pid, boolean stop); }
