/*
 * Message with one repeated items field that starts as ProtoEmptyList.EMPTY. addAllItems first
 * makes the list mutable, pre-sizes it for the new elements, then appends them one by one and
 * rolls back if it meets a null. j answers the same method codes as ProtoEntry, with
 * ConfigMessage.class in its RawMessageInfo.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RepeatedMessage extends k70 {
    private static final RepeatedMessage DEFAULT_INSTANCE = new RepeatedMessage();

    static {
        k70.f(RepeatedMessage.class, DEFAULT_INSTANCE);
    }

    private TailableList items = ProtoEmptyList.EMPTY;

    public RepeatedMessage() {
    }

    // Appends all values; a null element rolls back the partial append.
    public static void addAllItems(RepeatedMessage message, ArrayList values) {
        TailableList current = message.items;
        // A list that is not mutable, such as the shared EMPTY, is replaced by current.tail(2 *
        // size) before anything is added; a list of 4 becomes tail(8).
        if (!((ModifiableAbstractList) current).mutable) {
            int size = current.size();
            message.items = current.tail(size + size);
        }

        Object target = message.items;
        int added = values.size();
        // Capacity is reserved up front so the appends below do not grow the backing storage again
        // and again.
        if (target instanceof ArrayList) {
            ((ArrayList) target).ensureCapacity(((List) target).size() + added);
        } else if (target instanceof ProtoEmptyList) {
            ProtoEmptyList arrayList = (ProtoEmptyList) target;
            int required = arrayList.size + added;
            int capacity = arrayList.array.length;
            if (required > capacity) {
                if (capacity != 0) {
                    while (capacity < required) {
                        // Growth is 1.5x plus one, but never below 10: capacity 4 with 12 required
                        // goes 4 -> 10 -> 16.
                        capacity = Math.max(capacity * 3 / 2 + 1, 10);
                    }

                    arrayList.array = Arrays.copyOf(arrayList.array, capacity);
                } else {
                    // An empty array gets the required size, but at least 10 slots.
                    arrayList.array = new Object[Math.max(required, 10)];
                }
            }
        }

        // The size before appending marks where this call's elements begin, so a rollback removes
        // only them.
        int start = ((List) target).size();
        int count = values.size();

        for (int i = 0; i < count; ++i) {
            Object value = values.get(i);
            if (value == null) {
                // All earlier values were appended, so size minus start is the null's position in
                // values: [a, b, null] reports index 2.
                String error = Utils.concatIntStrStr(((List) target).size() - start, "Element at index ", " is null.");

                // Removes from the end back down to start, leaving the list as it was before this
                // call.
                for (int j = ((List) target).size(); --j >= start; ) {
                    ((List) target).remove(j);
                }

                DatabaseMapper.throwNullPointer(error);
                // Reached only if throwNullPointer returns; the partial append has already been
                // undone.
                return;
            } else {
                ((List) target).add(value);
            }
        }

    }

    public static WrappedList newBuilder() {
        return (WrappedList) DEFAULT_INSTANCE.k();
    }

    @Override
    public final Object j(int method) {
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 1:
            default:
                throw null;
            case 2:
                Object[] objects = new Object[]{"", ConfigMessage.class};
                return new RawMessageInfo(DEFAULT_INSTANCE, "", objects);
            case 3:
                return new RepeatedMessage();
            case 4:
                return new WrappedList(DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
        }
    }
}
