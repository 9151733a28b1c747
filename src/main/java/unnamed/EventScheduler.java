/*
 * Runnable that looks up the transport backend registered under the event's backend name, lets
 * that backend decorate the pending event, and submits the decorated event to the scheduler's
 * secondary task wrapped in an EventDispatcher. When no backend is registered, or any exception
 * occurs, only a warning is logged and nothing is submitted.
 */
package unnamed;

import java.util.logging.Logger;

public final class EventScheduler implements Runnable {
   public final TransportContext event;
   public final TaskDependencies target;
   public final EventInternal transport;

   public EventScheduler(
      TaskDependencies target,
      TransportContext event,
      DatabaseMapper unusedParam1,
      EventInternal transport
   ) {
      this.target = target;
      this.event = event;
      this.transport = transport;
   }

   @Override
   public final void run() {
      TransportContext context = this.event;
      String backendName = context.backendName;
      EventInternal pending = this.transport;
      TaskDependencies scheduler = this.target;
      Logger logger = TaskDependencies.logger;

      // Catching Exception here ends the run with a log line instead of letting the failure escape
      // run().
      try {
         TransportBackend backend = scheduler.store.getBackend(backendName);
         if (backend != null) {
            TransportBackend factory = backend;
            EventInternal decorated = factory.decorate(pending);
            scheduler.secondaryTask.submit(new EventDispatcher(scheduler, context, decorated, 0));
         } else {
            String message = "Transport backend '" + backendName + "' is not registered";
            logger.warning(message);
            new IllegalArgumentException(message);
         }
      } catch (Exception e) {
         logger.warning("Error scheduling event " + e.getMessage());
      }
   }
}
