/*
 * Gives a pending future its string form from the owner in completer's ownerRef. If garbage
 * collection has cleared that reference, it returns a fixed warning instead of the tag.
 */
package unnamed;

public final class CompleterStringAdapter extends FutureState {
    public final FutureWrapper completer;

    public CompleterStringAdapter(FutureWrapper fwk) {
        this.completer = fwk;
    }

    @Override
    public final String pendingToString() {
        FutureOwner future2 = (FutureOwner) completer.ownerRef.get();
        if (future2 != null) {
            return Utils.concat3Strings("tag=[", String.valueOf(future2.tag), "]");
        }
        return "Completer object has been garbage collected, future will fail soon";
    }
}
