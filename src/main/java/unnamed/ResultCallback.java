/*
 * Single-method callback that is handed a CheckResult through onResult.
 */
package unnamed;

public interface ResultCallback {
    void onResult(CheckResult result);
}
