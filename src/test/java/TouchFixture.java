/*
 * Shares one controller and one Recorder host across the tests: start loads resources and gets the
 * controller once, and the static helpers enter screens, send touches and ticks, and read back
 * keys and frame-table rows. press, move and release send layout points as device points (480 - y,
 * x), the inverse of the rotation JobsTest checks, so layout (400, 300) goes out as (180, 400).
 */
import java.util.ArrayList;
import java.util.List;
import org.junit.BeforeClass;

/**
 * Joins the real classes as the start does. The host is a KeyInputHandler that only records the
 * key events it receives. Touches are given at layout points and sent as the upright phone
 * gives them.
 */
public abstract class TouchFixture {
  static class Recorder extends KeyInputHandler {
    final List<String> keys = new ArrayList<>();

    @Override
    public void keyPressed(int code) {
      keys.add("p" + code);
      // Passing the code on keeps keyStates in step with what is recorded.
      super.keyPressed(code);
    }

    @Override
    public void keyReleased(int code) {
      keys.add("r" + code);
      super.keyReleased(code);
    }
  }

  /**
   * Static, so every test shares it; enter clears its keys.
   */
  static final Recorder host = new Recorder();
  static TouchScreenController controller;

  @BeforeClass
  public static void start() throws Exception {
    GameContext.loadResources();
    controller = TouchScreenController.getInstance(host);
  }

  // Leaves through screen 0, which has no layout, so the screen is built anew even when the test
  // before ended on it.
  static void enter(int screen) {
    GameContext.screenId = 0;
    controller.tick();
    GameContext.screenId = screen;
    controller.tick();
    // Clearing after both ticks drops any key events caused by the screen change.
    host.keys.clear();
  }

  static void press(int x, int y) {
    controller.onPressAt(480 - y, x);
  }

  static void move(int x, int y) {
    controller.onMoveAt(480 - y, x);
  }

  static void release(int x, int y) {
    controller.onReleaseAt(480 - y, x);
  }

  static void tick(int n) {
    for (int i = 0; i < n; i++) {
      controller.tick();
    }
  }

  // A press that one tick sees, a lift, and two ticks: long enough for the key to go down and up.
  static void tap(int x, int y) {
    press(x, y);
    tick(1);
    release(x, y);
    tick(2);
  }

  static String keys() {
    return String.join(" ", host.keys);
  }

  static short[] row(int table, int entry) {
    return ((short[][]) GameContext.frameTables[table])[entry];
  }
}
