/*
 * Callback contract with a single completion hook, `onDone()`, and nothing else.
 */
package unnamed;

public interface ActionCallback {
	 public void onDone();
 }
