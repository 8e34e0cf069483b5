/*
 * Runs the game host. It loads resources, gets the TouchScreenController for a new Main, then
 * reads standard input and runs each line as a command. run dispatches on the first word: touch
 * commands go to the controller at device coordinates, tick repeats controller.tick, and set, get
 * and frame reach GameContext through reflection in field. Bad numbers, missing values and unknown
 * names print a message, and the loop moves to the next line. Any other exception ends main.
 * keyPressed and keyReleased print each code before passing it on, which is how key events appear
 * in the output.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The start. There is no phone here: lines on standard input stand in for its touch screen
 * (press, move, release at device coordinates, the phone held upright), its frame clock (tick) and
 * the rest of the game (set and get of GameContext fields, frame to print a frame-table row).
 * This class is the host and prints every key event it receives before passing it on.
 */
public final class Main extends KeyInputHandler {

  public static void main(String[] args) throws Exception {
    GameContext.loadResources();
    TouchScreenController controller = TouchScreenController.getInstance(new Main());
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) {
        continue;
      }
      try {
        run(controller, line.split("\\s+"));
      } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
        System.out.println("bad number or missing value: " + line);
      } catch (IllegalArgumentException e) {
        System.out.println(e.getMessage());
      }
    }
  }

  private static void run(TouchScreenController controller, String[] w) throws Exception {
    switch (w[0]) {
      case "press":
        controller.onPressAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        break;
      case "move":
        controller.onMoveAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        break;
      case "release":
        controller.onReleaseAt(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
        break;
      case "tick":
        // A bare tick runs once, and "tick 3" runs three times; 0 or a negative count runs none.
        for (int n = w.length > 1 ? Integer.parseInt(w[1]) : 1; n > 0; n--) {
          controller.tick();
        }
        break;
      case "set":
        set(w[1], w[2]);
        break;
      case "get":
        System.out.println(w[1] + " = " + show(field(w[1]).get(null)));
        break;
      case "frame":
        // A table number outside 0 to 30 throws ArrayIndexOutOfBoundsException, which main reports
        // as a missing value.
        short[][] table = (short[][]) GameContext.frameTables[Integer.parseInt(w[1])];
        if (table == null) {
          throw new IllegalArgumentException("no frame table " + w[1]);
        }
        System.out.println("frame " + w[1] + " " + w[2] + " = "
            + Arrays.toString(table[Integer.parseInt(w[2])]));
        break;
      default:
        System.out.println("unknown command: " + w[0]);
    }
  }

  private static Field field(String name) {
    try {
      // getField finds only public fields, so the private PAGE_COUNT is reported as unknown.
      return GameContext.class.getField(name);
    } catch (NoSuchFieldException e) {
      throw new IllegalArgumentException("unknown field: " + name);
    }
  }

  // A number, true or false, or an int array as a comma list with rows separated by ';'.
  private static void set(String name, String value) throws Exception {
    Field f = field(name);
    Class<?> type = f.getType();
    if (type == int.class) {
      f.setInt(null, Integer.parseInt(value));
    } else if (type == boolean.class) {
      // Any word other than true, in any case, sets false.
      f.setBoolean(null, Boolean.parseBoolean(value));
    } else if (type == int[][].class) {
      // Splitting "1,2;3" gives {{1, 2}, {3}}.
      String[] rows = value.split(";");
      int[][] v = new int[rows.length][];
      for (int i = 0; i < rows.length; i++) {
        v[i] = ints(rows[i]);
      }
      f.set(null, v);
    } else if (type == int[].class || type == Object.class) {
      f.set(null, ints(value));
    } else {
      throw new IllegalArgumentException("cannot set " + name);
    }
  }

  private static int[] ints(String list) {
    // An empty row, as in "1;;2", becomes an empty array rather than failing in parseInt.
    return list.isEmpty() ? new int[0]
        : Arrays.stream(list.split(",")).mapToInt(Integer::parseInt).toArray();
  }

  private static String show(Object v) {
    if (v instanceof int[]) {
      return Arrays.toString((int[]) v);
    }
    if (v instanceof int[][]) {
      return Arrays.deepToString((int[][]) v);
    }
    // Prints the menu's action rather than the object's identity.
    if (v instanceof MenuScreen) {
      return "menu with action " + ((MenuScreen) v).action;
    }
    return String.valueOf(v);
  }

  @Override
  public void keyPressed(int code) {
    System.out.println("keyPressed " + code);
    super.keyPressed(code);
  }

  @Override
  public void keyReleased(int code) {
    System.out.println("keyReleased " + code);
    super.keyReleased(code);
  }
}
