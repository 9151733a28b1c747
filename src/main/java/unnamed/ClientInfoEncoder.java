/*
 * Serializes a ClientInfo into a ValueWriter by writing its clientType and then its
 * androidClientInfo under the two named field descriptors; the shared INSTANCE holds no state.
 */
package unnamed;

import java.io.IOException;

public final class ClientInfoEncoder implements DataSource {
  public static final ClientInfoEncoder INSTANCE = new ClientInfoEncoder();
  public static final FieldDescriptor2 CLIENT_TYPE = FieldDescriptor2.of("clientType");
  public static final FieldDescriptor2 ANDROID_CLIENT_INFO = FieldDescriptor2.of("androidClientInfo");

  @Override
  public void accept(Object obj, Object obj2) throws IOException {
    // The object must also be a ClientInfoData and the second argument a ValueWriter, or the casts
    // throw ClassCastException.
    ClientInfo clientInfoDto = (ClientInfo) obj;
    ValueWriter dataEncoderContext = (ValueWriter) obj2;
    dataEncoderContext.writeObject(CLIENT_TYPE, ((ClientInfoData) clientInfoDto).clientType);
    dataEncoderContext.writeObject(ANDROID_CLIENT_INFO, ((ClientInfoData) clientInfoDto).androidClientInfo);
  }
}
