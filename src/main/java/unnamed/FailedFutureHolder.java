/*
 * Wraps a Throwable cause; its static initializer builds one instance around a coded failure and
 * discards it.
 */
package unnamed;

public final class FailedFutureHolder    {
	static {
		new FailedFutureHolder(new CodedException(0, "Failure occurred while trying to finish a future."));
	}
	public FailedFutureHolder(Throwable t) {
		boolean enabled = FutureState.skipSharedInstances;
		this.cause = t;
	}
	public final Throwable cause;
}
