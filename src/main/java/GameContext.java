/*
 * Holds the game's shared state in static fields and loads sprite geometry and frame tables from
 * two class-path text files. loadResources must run before anything reads sheets or frameTables.
 * It reads each file through readLines into rows of ints, adds frames to sheets by sheet and frame
 * number, and uses grow so every listed table row exists. The small helpers read or write these
 * fields for the touch layer: page turns wrap over seven pages, commitSelection moves sel into
 * prevSel, and runPendingAction hands pendingAction to menu once.
 */
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The game state that the touch layer reads and writes. Everything is static, so the controller
 * and the game share one copy. Selections start at -1, which means nothing is selected.
 */
public class GameContext {
  // Tile pages 0 to 6; page 6 holds the slot selection.
  private static final int PAGE_COUNT = 7;

  public static int screenId;
  public static int subMode;
  public static int phase;
  public static boolean hasOverlay;
  public static boolean extraFlag;
  public static int targetId = -1;
  public static int listMode;
  public static int listKind;
  public static boolean useAltList;
  public static int[] listItemsA = new int[0];
  public static int[] listItemsB = new int[0];
  public static int[] listItemsC = new int[0];
  /**
   * Starts as an int array; Main's set command can replace it only with another int array.
   */
  public static Object itemArray = new int[0];
  public static int itemCount;
  public static int offset;
  public static int selectedIndex = -1;
  public static int slotIndex = -1;
  public static int slotValue = -1;
  public static int stateFlag;
  public static int stateIndex = -1;
  public static int stateBase;
  public static int pageIndex = -1;
  public static int cursorCol;
  public static int cursorRow;
  public static boolean cursorDirty;
  public static int tabSelection = -1;
  public static int variant = -1;
  public static int choiceIndex = -1;
  public static int prevChoice = -1;
  public static boolean choiceChanged;
  public static boolean flagA;
  public static boolean flagB;
  public static boolean lockFlag;
  public static boolean touchActive;
  public static int pendingAction = -1;
  public static MenuScreen menu;
  public static int dragX;
  public static int dragVelocity;
  public static boolean dragEnabled;
  public static boolean swipeLeft;
  public static boolean swipeRight;
  public static int curPage;
  public static int currentPage;
  /**
   * One empty row, so curSlotId 0 is valid, but resetSlot throws for every slot until a real array
   * is put here.
   */
  public static int[][] slotArrays = new int[1][0];
  public static int curSlotId;
  public static int sel = -1;
  public static int prevSel = -1;
  public static boolean slotChanged;
  /**
   * Indexed by sheet number from sheets.txt; sheets that no line names stay null.
   */
  public static SpriteSheet[] sheets = new SpriteSheet[123];
  // Each entry is a short[][]: one row per entry, columns 0 = shown flag, 2 = x, 3 = y, 7 = frame.
  public static Object[] frameTables = new Object[31];

  /**
   * Fills sheets and frameTables from sheets.txt and frames.txt on the class path.
   */
  public static void loadResources() throws IOException {
    // Each line is sheet, frame, then geometry, so "8 2 -10 -5 20 10" makes {-10, -5, 20, 10}
    // frame 2 of sheet 8.
    for (int[] v : readLines("/sheets.txt")) {
      // The first line for a sheet creates it; later lines only add frames to the same object.
      if (sheets[v[0]] == null) {
        sheets[v[0]] = new SpriteSheet();
      }
      sheets[v[0]].addFrame(v[1], Arrays.copyOfRange(v, 2, v.length));
    }
    // Each line is table, row, then column values written from column 0 onward.
    for (int[] v : readLines("/frames.txt")) {
      short[][] table = (short[][]) frameTables[v[0]];
      // Grows to exactly v[1] + 1 rows: a 3-row table given row 5 becomes 6 rows, and rows 3 and 4
      // stay all zero.
      if (table == null || table.length <= v[1]) {
        table = grow(table, v[1] + 1);
        frameTables[v[0]] = table;
      }
      // Rows have 8 columns, so a line with more than ten numbers throws
      // ArrayIndexOutOfBoundsException here.
      for (int c = 2; c < v.length; c++) {
        table[v[1]][c - 2] = (short) v[c];
      }
    }
  }

  // Each line of numbers becomes one int array; blank lines and lines starting with # are skipped.
  private static List<int[]> readLines(String name) throws IOException {
    List<int[]> lines = new ArrayList<>();
    try (BufferedReader in = new BufferedReader(new InputStreamReader(
        GameContext.class.getResourceAsStream(name), StandardCharsets.UTF_8))) {
      // try-with-resources closes the stream even when a parse fails part way.
      for (String line = in.readLine(); line != null; line = in.readLine()) {
        line = line.trim();
        if (line.isEmpty() || line.startsWith("#")) {
          continue;
        }
        // The line was trimmed first, so the split never yields an empty first word; a word that
        // is not an int throws NumberFormatException to the caller.
        String[] words = line.split("\\s+");
        int[] v = new int[words.length];
        for (int i = 0; i < words.length; i++) {
          v[i] = Integer.parseInt(words[i]);
        }
        lines.add(v);
      }
    }
    return lines;
  }

  // Rows that the data does not list stay as zeroed rows of 8 columns.
  private static short[][] grow(short[][] table, int rows) {
    short[][] bigger = new short[rows][8];
    if (table != null) {
      // Copies row references, so existing rows are the same arrays in the bigger table.
      System.arraycopy(table, 0, bigger, 0, table.length);
    }
    return bigger;
  }

  /**
   * Hands the pending action to the menu once, then clears it so the same touch does not run it
   * again.
   */
  public static void runPendingAction() {
    // menu must already be set, because its field is written without a check.
    menu.action = pendingAction;
    pendingAction = -1;
  }

  /**
   * True for 0 through base - 1; a base of 0 or less accepts nothing.
   */
  public static boolean isValidChoice(int base, int index) {
    return index >= 0 && index < base;
  }

  // -1 means nothing is targeted.
  public static boolean isAllowedTarget(int target) {
    return target >= 0;
  }

  /**
   * Column 2 is the x of the entry; the table must already be loaded.
   */
  public static void setFrameEntry(int table, int entry, int x) {
    ((short[][]) frameTables[table])[entry][2] = (short) x;
  }

  /**
   * Column 0 holds 1 for shown and 0 for hidden.
   */
  public static void setFlag(int table, int entry, boolean on) {
    ((short[][]) frameTables[table])[entry][0] = (short) (on ? 1 : 0);
  }

  /**
   * Left and top are inclusive, right and bottom exclusive, as for touch regions.
   */
  public static boolean isInsideDragArea(int x, int y, int w, int h) {
    // With x 10 and w 20, pointer x 10 through 29 is inside, and 30 is not.
    return PointerTracker.x >= x && PointerTracker.y >= y
        && PointerTracker.x < x + w && PointerTracker.y < y + h;
  }

  // Pages wrap around, so a swipe always turns exactly one page.
  public static int prevOf(int page) {
    // Adding PAGE_COUNT before subtracting keeps the result non-negative: page 0 gives (0 + 7 - 1)
    // % 7 = 6.
    return (page + PAGE_COUNT - 1) % PAGE_COUNT;
  }

  public static int nextOf(int page) {
    // Page 6 gives 7 % 7 = 0.
    return (page + 1) % PAGE_COUNT;
  }

  /**
   * Turns one page: dir 0 goes back, 1 goes forward.
   */
  public static void setPage(int dir) {
    // Any dir other than 0 goes forward.
    currentPage = dir == 0 ? prevOf(currentPage) : nextOf(currentPage);
  }

  /**
   * Keeps the selection of the page that was left as the previous one; the new page starts with
   * none.
   */
  public static void commitSelection() {
    prevSel = sel;
    sel = -1;
  }

  /**
   * Puts cell slot of the current slot array back to value; flag says whether that counts as a
   * change of the slot.
   */
  public static void resetSlot(int slot, int value, boolean flag) {
    // curSlotId chooses which array in slotArrays is written.
    slotArrays[curSlotId][slot] = value;
    slotChanged = flag;
  }

  public static void resetSelection() {
    selectedIndex = -1;
  }

  // The ending screen takes its tap to continue only while taps are not locked.
  public static boolean canContinue() {
    return !lockFlag;
  }
}
