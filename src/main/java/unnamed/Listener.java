package unnamed;

public interface Listener {
   void onItemEvent(BaseScreen screen, AttachedActor item);

   void onToggleEvent(BaseScreen screen, boolean state);
}
