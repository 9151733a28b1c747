/*
 * Checked exception carrying an HTTP status code and response body; a null body is stored as an
 * empty string.
 */
package unnamed;

public final class HttpException extends Exception {
    public final int statusCode;
    public final String body;

    public HttpException(int code, String body) {
        super(Utils.concatIntAndString(code, "HTTP "));
        this.statusCode = code;
        this.body = body == null ? "" : body;
    }
}
