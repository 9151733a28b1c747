/*
 * Holds one event record in final fields: transport name, optional code, payload, two millisecond
 * timestamps and a string metadata map. toTransport turns it into a Bibliography builder and
 * copies the metadata. Equality and hashing cover all six fields. Only code is compared
 * null-safely; the other references must be non-null or equals and hashCode throw.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public final class EventInternal
{
  public final String transportName;
  public final Integer code;
  public final EncodedPayload encodedPayload;
  public final long eventMillis;
  public final long uptimeMillis;
  public final Map autoMetadata;

  public EventInternal(String transportName, Integer code, EncodedPayload encodedPayload, long eventMillis, long uptimeMillis, HashMap autoMetadata)
  {
    this.transportName = transportName;
    this.code = code;
    this.encodedPayload = encodedPayload;
    this.eventMillis = eventMillis;
    this.uptimeMillis = uptimeMillis;
    this.autoMetadata = autoMetadata;
  }

  /**
   * An absent key gives an empty string. A stored value that is not a String makes the cast throw
   * ClassCastException.
   */
  public final String getMetadata(String key)
  {
    String value = (String)autoMetadata.get(key);
    return value == null ? "" : value;
  }

  /**
   * An absent key gives 0. Otherwise the value is parsed as a decimal int, for example "12" gives
   * 12, while "1.5" makes Integer.valueOf throw NumberFormatException.
   */
  public final int getMetadataInt(String key)
  {
    String value = (String)autoMetadata.get(key);
    return value == null ? 0 : Integer.valueOf(value).intValue();
  }

  public final Bibliography toTransport()
  {
    Bibliography builder = new Bibliography(0);
    // transportName and encodedPayload are checked before being copied. If throwNullPointer
    // returns instead of throwing, this method returns null.
    if (transportName == null) {
      DatabaseMapper.throwNullPointer("Null transportName");return null;
    }
    builder.transportName = transportName;
    builder.code = code;
    if (encodedPayload == null) {
      DatabaseMapper.throwNullPointer("Null encodedPayload");return null;
    }
    builder.encodedPayload = encodedPayload;
    builder.eventMillis = eventMillis;
    builder.uptimeMillis = uptimeMillis;
    // A fresh HashMap, so later changes to the builder's map do not touch this event.
    builder.autoMetadata = new HashMap(autoMetadata);
    return builder;
  }

  @Override
  public final boolean equals(Object o) {
    if (o == this)
    {
      return true;
    }
    if (!(o instanceof EventInternal)) {
      return false;
    }
    EventInternal that = (EventInternal)o;
    return (transportName.equals(that.transportName)) && (code == null ? that.code == null : code.equals(that.code)) && (encodedPayload.equals(that.encodedPayload)) && (eventMillis == that.eventMillis) && (uptimeMillis == that.uptimeMillis) && (autoMetadata.equals(that.autoMetadata));
  }

  @Override
  public final int hashCode()
  {
    // Folds each field in as h = (h * 1000003) ^ fieldHash. A long is reduced to an int by xoring
    // its high and low halves, for example eventMillis 0x100000002 gives 1 ^ 2 = 3.
    int h = 1;
    h *= 1000003;
    h ^= transportName.hashCode();
    h *= 1000003;
    h ^= (code == null ? 0 : code.hashCode());
    h *= 1000003;
    h ^= encodedPayload.hashCode();
    h *= 1000003;
    h ^= (int)(eventMillis ^ eventMillis >>> 32);
    h *= 1000003;
    h ^= (int)(uptimeMillis ^ uptimeMillis >>> 32);
    h *= 1000003;
    h ^= autoMetadata.hashCode();
    return h;
  }

  @Override
  public final String toString()
  {
    return "EventInternal{transportName=" + transportName + ", code=" + code + ", encodedPayload=" + encodedPayload + ", eventMillis=" + eventMillis + ", uptimeMillis=" + uptimeMillis + ", autoMetadata=" + autoMetadata + "}";
  }
}
