/*
 * Holds one boolean whose volatile writes are visible across threads.
 */
package unnamed;

public final class FlagHolder {
   public volatile boolean flag;
}
