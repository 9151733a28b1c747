/*
 * Stand-in for Play Core's handle on a registered listener (the library is not on Maven Central):
 * unregisterListener removes the listener again.
 */
package unnamed;

public interface ListenerHandle {
    void unregisterListener();
}
