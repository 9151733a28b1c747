package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the generated lite messages. Each message class registers its default instance, and
 * answers the runtime through j(int): 1 gives the memoized initialized state (as a Byte), 3 the
 * field layout, 4 a new mutable instance, 5 a new builder and 6 the default instance. The codec
 * for the class (MessageInfoCache) does the field work.
 */
public abstract class k70 implements w60 {
    public static final ConcurrentHashMap<Class, k70> defaults = new ConcurrentHashMap<>();

    /** The fields read that this message's layout doesn't name. */
    public UnknownFieldSetLite zzc = UnknownFieldSetLite.DEFAULT_INSTANCE;
    public boolean mutable = true;
    public int memoizedHashCode;

    /** Registers the default instance of a message class; it can't be changed afterwards. */
    public static void f(Class messageClass, k70 defaultInstance) {
        defaultInstance.e();
        defaults.put(messageClass, defaultInstance);
    }

    /** The default instance of a message class, initializing the class when needed. */
    public static k70 findByClass(Class messageClass) {
        k70 instance = defaults.get(messageClass);
        if (instance == null) {
            try {
                Class.forName(messageClass.getName(), true, messageClass.getClassLoader());
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Class initialization cannot fail.", e);
            }
            instance = defaults.get(messageClass);
        }
        if (instance == null) {
            throw new IllegalStateException("No default instance for " + messageClass.getName());
        }
        return instance;
    }

    /** Whether the message has all its required fields. */
    public static boolean i(k70 message, boolean memoize) {
        byte memoized = ((Byte) message.j(1)).byteValue();
        if (memoized == 1) {
            return true;
        }
        if (memoized == 0) {
            return false;
        }
        return MessageInfoCache.INSTANCE.infoFor(message.getClass()).isInitialized(message);
    }

    public abstract Object j(int method);

    /** A new builder of this message class. */
    public final GeneratedMessageBuilder k() {
        return (GeneratedMessageBuilder) j(5);
    }

    /** A builder that starts from this message's fields. */
    public final GeneratedMessageBuilder toBuilder() {
        GeneratedMessageBuilder builder = (GeneratedMessageBuilder) j(5);
        MessageInfoCache.INSTANCE.infoFor(getClass()).mergeFrom(builder.instance, this);
        return builder;
    }

    /** The encoded size of this message, as the codec counts it. */
    public final int serializedSize(FieldCodec codec) {
        return codec.sizeOf(this);
    }

    /** The message encoded in the protocol buffer wire format. */
    public final byte[] bytes() {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        try {
            MessageInfoCache.INSTANCE.infoFor(getClass()).writeTo(this, new MultiCallback2(new CodedOutputStream(out)));
        } catch (ProtoWriteException e) {
            throw new IllegalStateException("Writing to a byte array failed", e);
        }
        return out.toByteArray();
    }

    /** Whether the message may still be changed. */
    public final boolean h() {
        return mutable;
    }

    /** Marks the message as built; only a builder's copy may change from now on. */
    public final void e() {
        mutable = false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }
        return MessageInfoCache.INSTANCE.infoFor(getClass()).isSameMessage(this, (k70) other);
    }

    @Override
    public int hashCode() {
        if (mutable) {
            return MessageInfoCache.INSTANCE.infoFor(getClass()).hashCode(this);
        }
        if (memoizedHashCode == 0) {
            memoizedHashCode = MessageInfoCache.INSTANCE.infoFor(getClass()).hashCode(this);
        }
        return memoizedHashCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this));
    }
}
