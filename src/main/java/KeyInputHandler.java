/**
 * The game's key handler: keeps which key codes are down. Codes are kept by their low byte, so
 * the soft keys -6 and -7 and the digit keys each have a slot of their own.
 */
public class KeyInputHandler extends GameContext {
  /**
   * One slot per low byte: -6 lands at 250 and -7 at 249, while codes 256 apart share a slot.
   */
  static boolean[] keyStates = new boolean[256];

  public void keyPressed(int code) {
    keyStates[code & 0xFF] = true;
  }

  public void keyReleased(int code) {
    keyStates[code & 0xFF] = false;
  }

  // A screen change drops every held key, so nothing stays down on the new screen.
  public static void clearKeyStates() {
    java.util.Arrays.fill(keyStates, false);
  }
}
