package unnamed;

import android.view.View;

/**
 * actionId 0 hides the menu panel directly. Any other id calls hidePanel.
 */
public final class RunnableTask implements Runnable
{
     public final int actionId;
    public final MenuController owner;
  public RunnableTask(MenuController owner,int actionId){this.actionId=actionId;this.owner=owner;}
    @Override
   public final void run(){switch(this.actionId){
    case 0:
        // The translation is reset, so the panel reappears at its resting
        // position.
        this.owner.menuPanel.setVisibility(View.GONE);
                this.owner.menuPanel.setTranslationX(0.0F);
              return;
    default:
           this.owner.hidePanel();return;
     }}
}
