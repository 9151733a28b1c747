/*
 * Looks up the FieldCodec for a message class, building it on the first request and caching it by
 * class in a ConcurrentHashMap reached through INSTANCE. Only subclasses of k70 are handled. Their
 * prototype's j(3) gives a RawMessageInfo, and the 2 bit of its d field picks between an
 * UnknownFieldsCodec around the default message and a codec from ProtoSchema.u. Any other class is
 * passed to DatabaseMapper.throwIllegalArgument.
 */
package unnamed;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches the codec built for each message class.
 */
public final class MessageInfoCache {
   public static final MessageInfoCache INSTANCE = new MessageInfoCache();
   public final ConcurrentHashMap cache = new ConcurrentHashMap();

   public final FieldCodec infoFor(Class messageClass) {
      ConcurrentHashMap cache = this.cache;
      Object existing = cache.get(messageClass);
      if (existing != null) {
         return (FieldCodec)existing;
      }
      MultiTask defaultTag = null;
      MultiTask mapFieldRegistry = null;

      if (!k70.class.isAssignableFrom(messageClass)) {
         int unusedMemoryFlag = MemoryConstants.NONE;
      }

      int memoryFlag = MemoryConstants.NONE;

      if (k70.class.isAssignableFrom(messageClass)) {
         RawMessageInfo info;
         try {
            k70 prototype =
               k70.findByClass(messageClass.asSubclass(k70.class));
            // Any failure finding the prototype or reading its info is rethrown as a
            // RuntimeException that names the class.
            info = (RawMessageInfo)prototype.j(3);
         } catch (Exception e) {
            throw new RuntimeException(
               "Unable to get message info for " + messageClass.getName(), e
            );
         }

         boolean hasFlag = (info.d & 2) == 2;

         FieldCodec codec;
         if (hasFlag) {
            MultiTask registry = null;
            w60 defaultInstance = info.message;
            codec = new UnknownFieldsCodec(registry, defaultInstance);
         } else {
            MultiTask extRegistry;
            if (info.a() - 1 == 1) {
               extRegistry = null;
            } else {
               extRegistry = defaultTag;
            }
            codec = ProtoSchema.u(info, mapFieldRegistry, extRegistry);
         }

         // putIfAbsent lets two callers build codecs at the same time, while both return whichever
         // codec was stored first.
         Object prev = cache.putIfAbsent(messageClass, codec);
         if (prev != null) {
            return (FieldCodec)prev;
         } else {
            return codec;
         }
      }

      DatabaseMapper.throwIllegalArgument(
         "Unsupported message type: " + messageClass.getName()
      );

      return null;
   }
}
