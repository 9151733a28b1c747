/*
 * Immutable set of exactly one element. Membership and hashing delegate to that element, so it
 * must be non-null.
 */
package unnamed;

import java.util.Iterator;

public final class SingletonImmutableSet extends ImmutableSetBase {
    public final transient Object value;

    public SingletonImmutableSet(Object value) {
        this.value = value;
    }

    /**
     * Writes into slot 0 only and returns a count of 1, so `array` needs at least one slot.
     */
    public final int copyInto(Object[] array) {
        array[0] = this.value;
        return 1;
    }

    public final boolean contains(Object o) {
        return this.value.equals(o);
    }

    /**
     * Builds a one-element `ImmutableList` after checking for null; a null value fails with the
     * message "at index 0".
     */
    public final ImmutableList elementIterator() {
        Object[] objArr = new Object[1];
        objArr[0] = this.value;
        int i = 0;
        while (i < 1) {
            ReadOnlyListIterator readOnlyListIterator = ImmutableList.EMPTY;
            if (objArr[i] == null) {
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("at index ");
                stringBuilder.append(i);
                DatabaseMapper.throwNullPointer(stringBuilder.toString());
                return null;
            }
            i++;
        }
        return ImmutableList.construct(1, objArr);
    }

    /**
     * Equals the element's own hash, which is what a set of one element must return.
     */
    public final int hashCode() {
        return this.value.hashCode();
    }

    public final Iterator iterator() {
        return new SingletonIterator(this.value);
    }

    public final int size() {
        return 1;
    }

    /**
     * Renders as the element in brackets, e.g. "[x]".
     */
    public final String toString() {
        String obj = this.value.toString();
        return Utils.concat3Strings("[", obj, "]");
    }
}
