/*
 * Wraps a list of log requests as one LogRequest, delegating equality, hashing and text form to
 * that list, so two batches are equal exactly when their lists are equal.
 */
package unnamed;

import java.util.ArrayList;

public final class BatchedLogRequest extends LogRequest {
    public final ArrayList logRequests;

    public BatchedLogRequest(ArrayList data) {
        // The list is kept as given, so later changes to it also change equality and hash.
        logRequests = data;
    }

    @Override
    public final boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other instanceof BatchedLogRequest) {
            BatchedLogRequest request = (BatchedLogRequest) other;
            return logRequests.equals(request.logRequests);
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return logRequests.hashCode() ^ 1000003;
    }

    @Override
    public final String toString() {
        return "BatchedLogRequest{logRequests=" + logRequests + "}";
    }

}
