/**
 * Follows the pointer in layout space. A move adds its x distance to GameContext.dragVelocity,
 * the drag that the tile screen reads; a press starts a new drag.
 */
public final class PointerTracker {
  /**
   * The last point given by press, move or release; GameContext.isInsideDragArea reads these.
   */
  static int x;
  static int y;
  private static boolean pressed;
  private static boolean moved;

  public static void press(int px, int py) {
    x = px;
    y = py;
    pressed = true;
    moved = false;
    GameContext.dragVelocity = 0;
  }

  public static void move(int px, int py) {
    // Sums the x steps since the press: from 300, moves to 250 and then 180 leave dragVelocity at
    // -120.
    GameContext.dragVelocity += px - x;
    x = px;
    y = py;
    moved = true;
  }

  public static void release(int px, int py) {
    x = px;
    y = py;
    pressed = false;
  }

  public static boolean isPressed() {
    return pressed;
  }

  // True once the pointer has moved since the last press.
  public static boolean isMoved() {
    return moved;
  }
}
