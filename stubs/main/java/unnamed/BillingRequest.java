/*
 * Stand-in for the Play Billing library's purchase flow parameters (the library is not on Maven
 * Central): the products, the account, and the purchase being replaced. The stand-in client k2
 * starts no purchase flow with them.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class BillingRequest {
    public boolean hasPackageName;
    public String accountId;
    public ExpressionParser oldPurchase;
    public ArrayList extras;
    public List productList;

    public BillingRequest(int flags) {
    }
}
