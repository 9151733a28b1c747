/*
 * Runnable that, when run, calls PeriodicTask.deliverResult with its stored target and index; both
 * kinds do the same thing.
 */
package unnamed;

public final class TargetRunnable implements Runnable
{
	public final PeriodicTask target;

	public final int kind;
	
	public final int index;

	/**
	 * The constructor takes index before kind, so a caller that swaps the two arguments still
	 * compiles.
	 */
	public TargetRunnable(PeriodicTask target, int index, int kind) {
		this.kind = kind;
		this.target = target;
		this.index = index;
	}

	
	@Override
	public final void run()
	{
		int kind = this.kind;
		int index = this.index;
		PeriodicTask target = this.target;
		switch (kind) {
		case 0: {
			PeriodicTask.deliverResult(target, index);
			return;
		}
		default: {
			PeriodicTask.deliverResult(target, index);
			return;
		}
		}
	}
}
