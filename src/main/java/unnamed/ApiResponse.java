package unnamed;

/**
 * Response code and debug message of a request.
 */
public final class ApiResponse {
    public int responseCode;
    public int secondaryCode;
    public String debugMessage;

    /**
     * Returns a Builder, not an ApiResponse, with code 0 and an empty message.
     */
    public static Builder createEmpty() {
        Builder e = new Builder();
        e.code = 0;
        e.message = "";
        return e;
    }

    @Override
    public String toString() {
        return "Response Code: " + BillingCodes.forCode(responseCode).toString() + ", Debug Message: " + debugMessage;
    }

    /** The code and message that a response is made from. */
    public static final class Builder {
        public int code;
        public String message;
    }
}
