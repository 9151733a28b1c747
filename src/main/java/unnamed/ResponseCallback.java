/*
 * Callback interface that receives the ApiResult of a request.
 */
package unnamed;

public interface ResponseCallback {
    void onResult(ApiResult result);
}
