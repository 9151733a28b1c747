/*
 * Value record for one log request: two timestamps, client info, an optional numeric source and
 * source name, the event list and an optional QoS tier. equals, hashCode and toString are all
 * field-based, and every field is final.
 */
package unnamed;

import java.util.ArrayList;

public final class LogRequest2 extends LogRequestBase {
    public final long requestTimeMs;
    public final long requestUptimeMs;
    public final ClientInfo clientInfo;
    public final Integer logSource;
    public final String logSourceName;
    public final ArrayList logEvents;
    public final QosTier qosTier;

    public LogRequest2(long requestTimeMs, long requestUptimeMs, ClientInfo clientInfo, Integer logSource, String logSourceName, ArrayList logEvents, QosTier qosTier) {
        this.requestTimeMs = requestTimeMs;
        this.requestUptimeMs = requestUptimeMs;
        this.clientInfo = clientInfo;
        this.logSource = logSource;
        this.logSourceName = logSourceName;
        this.logEvents = logEvents;
        this.qosTier = qosTier;
    }

    /**
     * Compares every field. logSource, logSourceName and qosTier may be null and then match only
     * another null; clientInfo and logEvents are dereferenced on this side, so they must be
     * non-null.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LogRequestBase) {
            LogRequest2 logRequest2 = (LogRequest2) ((LogRequestBase) obj);
            Integer source = this.logSource;
            String sourceName = this.logSourceName;
            if (this.requestTimeMs == logRequest2.requestTimeMs && this.requestUptimeMs == logRequest2.requestUptimeMs && this.clientInfo.equals(logRequest2.clientInfo) && (source != null ? source.equals(logRequest2.logSource) : logRequest2.logSource == null) && (sourceName != null ? sourceName.equals(logRequest2.logSourceName) : logRequest2.logSourceName == null) && this.logEvents.equals(logRequest2.logEvents)) {
                QosTier tier = this.qosTier;
                QosTier otherTier = logRequest2.qosTier;
                if (tier == null) {
                    if (otherTier == null) {
                        return true;
                    }
                } else if (tier.equals(otherTier)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Folds each long into an int by xoring its high and low halves, then mixes the fields in the
     * order equals compares them, xoring and multiplying by 1000003. A null optional field
     * contributes 0, so objects that are equal under equals get the same hash.
     */
    @Override
    public final int hashCode() {
        long timeMs = this.requestTimeMs;
        long uptimeMs = this.requestUptimeMs;
        int hashCode = (((((int) (timeMs ^ (timeMs >>> 32))) ^ 1000003) * 1000003) ^ ((int) (uptimeMs ^ (uptimeMs >>> 32)))) * 1000003;
        int hashCode2 = this.clientInfo.hashCode();
        Integer source = this.logSource;
        int hashCode3 = (((hashCode ^ hashCode2) * 1000003) ^ (source == null ? 0 : source.hashCode())) * 1000003;
        String sourceName = this.logSourceName;
        int hashCode4 = ((hashCode3 ^ (sourceName == null ? 0 : sourceName.hashCode())) * 1000003 ^ this.logEvents.hashCode()) * 1000003;
        QosTier tier = this.qosTier;
        return hashCode4 ^ (tier != null ? tier.hashCode() : 0);
    }

    /**
     * Lists every field in declaration order, with nulls shown as "null".
     */
    @Override
    public final String toString() {
        return "LogRequest{requestTimeMs=" + this.requestTimeMs + ", requestUptimeMs=" + this.requestUptimeMs + ", clientInfo=" + this.clientInfo + ", logSource=" + this.logSource + ", logSourceName=" + this.logSourceName + ", logEvents=" + this.logEvents + ", qosTier=" + this.qosTier + "}";
    }
}
