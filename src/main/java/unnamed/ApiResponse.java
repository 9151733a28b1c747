package unnamed;

/**
 * Response code and debug message of a request.
 */
public final class ApiResponse {
    public int responseCode;
    public int secondaryCode;
    public String debugMessage;

    /**
     * Returns a MenuItem2, not an ApiResponse, with code 0 and an empty message.
     */
    public static MenuItem2 createEmpty() {
        MenuItem2 e = new MenuItem2();
        e.code = 0;
        e.message = "";
        return e;
    }

    @Override
    public String toString() {
        return "Response Code: " + BillingCodes.forCode(responseCode).toString() + ", Debug Message: " + debugMessage;
    }
}
