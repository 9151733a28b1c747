package unnamed;

/** One priced offer of a Play product: the product, its plan ("buy", "yearly", "monthly"), the formatted price and the offer token. */
public final class ProductOffer {
    public final String productId;
    public final String plan;
    public final String price;
    public final String code;

    public ProductOffer(String productId, String plan, String price, String code) {
        this.productId = productId;
        this.plan = plan;
        this.price = price;
        this.code = code;
    }
}
