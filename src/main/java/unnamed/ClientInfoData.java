package unnamed;

import java.util.Objects;

/**
 * A client's kind (an enum, written as its number) and its Android details.
 */
public final class ClientInfoData extends ClientInfo {
    public final Object clientType;
    public final BaseInfo androidClientInfo;

    public ClientInfoData(Object clientType, BaseInfo androidClientInfo) {
        this.clientType = clientType;
        this.androidClientInfo = androidClientInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ClientInfoData)) {
            return false;
        }
        ClientInfoData that = (ClientInfoData) o;
        return Objects.equals(clientType, that.clientType) && Objects.equals(androidClientInfo, that.androidClientInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(clientType, androidClientInfo);
    }
}
