package unnamed;

import java.util.logging.Logger;

/**
 * Looks up the event's named backend and gives the decorated transport to the secondary task for
 * dispatch.
 */
public final class EventScheduler implements Runnable {
   public final e2 event;
   public final TaskDependencies target;
   public final u1 transport;

   public EventScheduler(
      TaskDependencies target,
      e2 event,
      DatabaseMapper unusedParam1,
      u1 transport
   ) {
      this.target = target;
      this.event = event;
      this.transport = transport;
   }

   @Override
   public final void run() {
      e2 context = this.event;
      String backendName = context.a;
      u1 pending = this.transport;
      TaskDependencies scheduler = this.target;
      Logger logger = TaskDependencies.logger;

      try {
         xw backend = scheduler.store.get(backendName);
         // An unknown backend name only logs a warning; nothing is dispatched.
         if (backend != null) {
            BackendFactory factory = (BackendFactory)backend;
            u1 decorated = factory.create(pending);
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
