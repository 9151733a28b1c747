/*
 * Extends Future with a method that runs a Runnable listener on a given Executor.
 */
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public interface ExecutableFuture extends Future {

   void execute(Runnable listener, Executor executor);
}
