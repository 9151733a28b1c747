/*
 * A single-method callback through which a Response object is delivered.
 */
package unnamed;

public interface ResultListener4 {

    void onResult(Response response);

}
