package unnamed;

public final class WaitNode {
   /**
    * Built with the no-op constructor, so no thread is recorded.
    */
   public static final WaitNode NONE = new WaitNode(0);
   public volatile WaitNode next;
   public volatile Thread owner;

   // Registers the current thread as this node's owner.
   public WaitNode() {
      this.owner = Thread.currentThread();
   }

   public WaitNode(int dummy) {
   }
}
