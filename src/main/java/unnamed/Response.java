package unnamed;

import java.util.List;

/**
 * A billing or upgrade outcome handed to a ResultListener4 and through PlayBilling.deliver.
 * code: 0 done, 1 pending, 2 unreachable, 4 failed, 5 a choice is needed (choices or
 * linkedDevices), 7 restored count, 8 nothing to restore, 9 started.
 */
public final class Response {
    public final int code;
    public final String productId;
    public final String purchaseToken;
    public final String errorMessage;
    public final boolean success;
    public final int count;
    public final List choices;
    public final List linkedDevices;

    public Response(int code, String productId, String purchaseToken, String errorMessage, boolean success, int count, List choices, List linkedDevices) {
        this.code = code;
        this.productId = productId;
        this.purchaseToken = purchaseToken;
        this.errorMessage = errorMessage;
        this.success = success;
        this.count = count;
        this.choices = choices;
        this.linkedDevices = linkedDevices;
    }
}
