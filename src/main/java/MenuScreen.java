/**
 * The menu that takes the HUD's pending action.
 */
public final class MenuScreen {
  // The action last handed over by GameContext.runPendingAction, -1 before the first.
  int action = -1;
}
