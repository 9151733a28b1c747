/*
 * Callback that receives a text result together with its segment index.
 */
package unnamed;

public interface ResultListener extends BaseListener2 {
    void onResult(int segIndex, final String text);
}
