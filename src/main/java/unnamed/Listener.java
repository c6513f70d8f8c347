/*
 * Callbacks for item events and screen-show requests, with optional animation.
 */
package unnamed;

public interface Listener {
   void onItemEvent(BaseScreen screen, AttachedActor item);

   void onShowScreen(BaseScreen screen, boolean animate);
}
