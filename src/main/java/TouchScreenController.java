/**
 * Turns stored touch points into key presses and selection changes for a game that is otherwise
 * driven by key codes. The onPressAt, onReleaseAt and onMoveAt callbacks rotate each point into
 * the 800 by 480 layout space and record it with a touch mode. tick runs once per frame and first
 * sends releases queued on the previous tick. When the screen id or its sub-state has changed,
 * tick wipes every key entry, touch region and button and runs that screen's layout method; after
 * that, the screen's refresh method hit-tests the stored point. Hits become keyPressed and
 * keyReleased calls on the host, or selection fields written into GameContext. Refresh methods
 * call handleTouchButtons before the region and button handlers, so a key entry that consumes a
 * touch hides it from them.
 */
public final class TouchScreenController {
  /**
   * Screen id whose layout is currently built. Starting at -1 makes the first tick with any real
   * screen id count as a change, and tick switches on this copy rather than on
   * GameContext.screenId.
   */
  private int prevScreenId = -1;
  /**
   * Last per-screen sub-state seen by detectStateChange; a change here rebuilds the layout even
   * when the screen id stays the same.
   */
  private int prevSubState = -1;
  /**
   * Any value other than -1 forces one rebuild on the next tick, after which detectStateChange
   * puts it back to -1.
   */
  private int pendingIndex = -1;
  /**
   * Result of detectStateChange for the current tick; the switch in tick reads it to decide
   * whether to run the layout method.
   */
  private boolean stateChanged = true;
  /**
   * One flag per keyTable entry, set by queueRelease and turned into a keyReleased at the start
   * of the next tick.
   */
  private boolean pendingReleases[] = new boolean[keyTable.length];
  /**
   * Deferred press: while pressDeferred is set, tick counts deferCountdown down. Then deferMode 1
   * sends the key at pressedKeyIndex and deferMode 2 sends pendingKeyCode.
   */
  private boolean pressDeferred = false;
  private int deferCountdown = -1;
  private int deferMode = 0;
  /**
   * Set to -1 by resetTouch and lowered by one on each tick without a state change, and refresh
   * methods run only while it is negative. It starts at 0 and is only ever set to -1 or
   * decremented, so it turns negative on the first tick.
   */
  private int frameCounter = 0;
  /**
   * Cleared each time tick builds a layout.
   */
  private boolean transitionStarted = false;
  //                                     x, y, width, height, code, state, mode, delay
  private static int[][] keyTable = {{-1, -1, -1, -1, 48, 0, 0, 0}, // '0'
                                     {-1, -1, -1, -1, 49, 0, 0, 0}, // '1'
                                     {-1, -1, -1, -1, 50, 0, 0, 0}, // '2'
                                     {-1, -1, -1, -1, 51, 0, 0, 0}, // '3'
                                     {-1, -1, -1, -1, 52, 0, 0, 0}, // '4'
                                     {-1, -1, -1, -1, 53, 0, 0, 0}, // '5'
                                     {-1, -1, -1, -1, 54, 0, 0, 0}, // '6'
                                     {-1, -1, -1, -1, 55, 0, 0, 0}, // '7'
                                     {-1, -1, -1, -1, 56, 0, 0, 0}, // '8'
                                     {-1, -1, -1, -1, 57, 0, 0, 0}, // '9'
                                     {-1, -1, -1, -1, 35, 0, 0, 0}, // '#'
                                     {-1, -1, -1, -1, 42, 0, 0, 0}, // '*'
                                     {-1, -1, -1, -1, -6, 0, 0, 0},
                                     {-1, -1, -1, -1, -7, 0, 0, 0}
                                     };
  /**
   * Row of keyTable whose key code sendDeferredPress sends once the countdown ends.
   */
  private int pressedKeyIndex = -1;
  /**
   * State that sendDeferredPress writes into column 5 of the pressed entry when bit 2 of
   * keyHoldFlags is set.
   */
  private int keyHoldValue = -1;
  /**
   * Bit set read by sendDeferredPress: 1 clears the touch, 2 writes keyHoldValue as the entry
   * state, and 4 queues the key's release.
   */
  private int keyHoldFlags = 0;
  /**
   * Number of region records in use; resetTouchRegions sets it to 0 and the hit test reads only
   * this many records.
   */
  private int touchRegionCount;
  //                                       x, y, width, height, key code
  private int touchRegions[] = new int[200];
  /**
   * Region under the last press or move. A lift fires a region's key only when it lands on this
   * same region, and -1 matches no region.
   */
  private static int activeRegion;
  private int regionState = 0;
  /**
   * Key code that sendDeferredCode sends when deferMode is 2.
   */
  private int pendingKeyCode = 0;
  /**
   * Number of nine-int button records in use in buttons.
   */
  private int buttonCount;
  // four corner points and a key code per button
  private int buttons[] = new int[180];
  /**
   * Button under the last press or move; it plays the same role for handleButtons that
   * activeRegion plays for regions.
   */
  private static int activeButton;
  private int buttonState = 0;
  private int spriteCount;
  private Widget[] sprites = new Widget[20];
  /**
   * Set by setDrawFlags and read by drawOverlays: the background flag controls key entry 12 and
   * the overlay flag controls key entry 13.
   */
  private boolean drawBackground = false;
  private boolean drawOverlay = false;
  /**
   * When set, drawOverlays takes its other branch: entry 12 becomes a zero-size entry at the
   * origin if drawBackground is set; otherwise entry 12 is disabled and this flag is cleared.
   */
  private boolean clearPending = false;
  /**
   * Host given to the constructor. Key presses and releases are delivered by casting it to
   * KeyInputHandler.
   */
  private static GameContext gameHost;
  /**
   * -1 means no pending touch, 0 a move, 1 a lift and 2 a press. A press or move is not cleared
   * once handled, so the hit tests see it again on every tick until another event or a reset
   * replaces it.
   */
  private int touchMode = -1;
  private static TouchScreenController instance;
  /**
   * Last touch point in layout space; -9999 puts it outside every hit area.
   */
  private int touchX;
  private int touchY;

  /**
   * On screen 23 the point is first swapped to (479 - y, x), and rotateCoords then maps it back,
   * so the net effect there is (x, y + 1). For (100, 50) the swap gives (429, 100) and the
   * rotation gives (100, 51). Other screens get the plain rotation.
   */
  final void onPressAt(int x, int y) {
    int tmp;
    if (GameContext.screenId == 23) {
      tmp = x;
      x = 480 - (y + 1);
      y = tmp;
    }

    int pt[] = rotateCoords(x, y);
    touchX = pt[0];
    touchY = pt[1];
    touchMode = 2;

    // PointerTracker receives the rotated point, the same one the hit tests use.
    PointerTracker.press(touchX, touchY);
  }

  /**
   * Same transform as onPressAt. Mode 1 marks a lift, which is when mode-1 key entries, regions
   * and buttons fire their key.
   */
  final void onReleaseAt(int x, int y) {
    int tmp;
    if (GameContext.screenId == 23) {
      tmp = x;
      x = 480 - (y + 1);
      y = tmp;
    }

    int pt[] = rotateCoords(x, y);
    touchX = pt[0];
    touchY = pt[1];
    touchMode = 1;

    PointerTracker.release(touchX, touchY);
  }

  /**
   * Same transform again. The hit tests treat mode 0 like a press, so dragging a finger onto a key
   * entry, region or button selects it as a press would.
   */
  final void onMoveAt(int x, int y) {
    int tmp;
    if (GameContext.screenId == 23) {
      tmp = x;
      x = 480 - (y + 1);
      y = tmp;
    }

    int pt[] = rotateCoords(x, y);
    touchX = pt[0];
    touchY = pt[1];
    touchMode = 0;

    PointerTracker.move(touchX, touchY);
  }

  /**
   * Screen 30 has no layout method, so its draw flags are chosen here on every refresh. subMode 13
   * shows the background entry and any other value shows the overlay entry. drawOverlays then
   * re-registers entries 12 and 13 before the touch is tested.
   */
  private void refreshMenuA() {
    if (GameContext.subMode == 13) {
      setDrawFlags(true, false);
    } else {
      setDrawFlags(false, true);
    }

    drawOverlays();
    handleTouchButtons();
  }

  /**
   * Two choice regions side by side at x 200 and 600 and y 248. Their indexes, 0 for the left one
   * and 1 for the right, are what applySelection and applyRelease receive.
   */
  private void layoutMenuB() {
    setDrawFlags(false, false);
    drawOverlays();
    addRegionSprite(GameContext.sheets[23], 95, 200, 248);
    addRegionSprite(GameContext.sheets[23], 95, 600, 248);
  }

  private void refreshMenuB() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * Two stacked choice regions centred at x 400, with index 0 above at y 244 and index 1 below at
   * y 304. The same pair appears in layoutDialog, layoutConfirm, layoutPrompt and
   * layoutLeaderboard.
   */
  private void layoutPauseMenu() {
    setDrawFlags(false, false);
    drawOverlays();
    addRegionSprite(GameContext.sheets[23], 95, 400, 244);
    addRegionSprite(GameContext.sheets[23], 95, 400, 304);
  }

  private void refreshPauseMenu() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * Each keyTable row sends its own digit, so the row index here is the digit sent. Entries 11, 2,
   * 0, 6, 4 and 8 use mode 0 and act as held keys that press on contact and release on lift or
   * when the finger leaves. Entries 1, 3, 7 and 9 go through setKeyEntryDefault as mode-1 tap keys
   * in a row of 100 by 96 cells at x 0, 110, 220 and 330.
   */
  private void layoutMapScreen() {
    short[][] ft = (short[][]) GameContext.frameTables[11];

    setDrawFlags(true, false);
    drawOverlays();
    setKeyEntry(11, 280, 114, 240, 164, 0);
    setKeyEntry(2,  600, 390, 180, 180, 0);
    addSpriteEntry(6, GameContext.sheets[20], 120, ft[45][2], ft[45][3], 0);
    addSpriteEntry(4, GameContext.sheets[20], 118, ft[44][2], ft[44][3], 0);
    addSpriteEntry(8, GameContext.sheets[20], 116, ft[46][2], ft[46][3], 0);
    setKeyEntry(0,  280, 300, 240, 280, 0);
    setKeyEntryDefault(1, 0, 0, 100, 96);
    setKeyEntryDefault(3, 110, 0, 100, 96);
    setKeyEntryDefault(7, 220, 0, 100, 96);
    setKeyEntryDefault(9, 330, 0, 100, 96);
  }

  private void refreshMapScreen() {
    handleTouchButtons();
  }

  private void layoutOptionsScreen() {
    setDrawFlags(true, false);
    drawOverlays();
    resetTouch();
  }

  /**
   * Entry 5 covers the whole 800 by 480 layout as a mode-1 tap key. While entry 12, the background
   * entry from drawOverlays, is held, entry 5 is disabled so the same touch cannot also fire key
   * 5. Otherwise it is re-registered every tick, which also puts its state back to 1 before the
   * hit test.
   */
  private void refreshOptionsScreen() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
  }

  private void layoutOptionsScreenB() {
    setDrawFlags(true, false);
    drawOverlays();
    resetTouch();
  }

  /**
   * Same gating of the full-screen entry 5 on entry 12 as refreshOptionsScreen.
   */
  private void refreshOptionsScreenB() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
  }

  private void layoutLoading() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
    setDrawFlags(true, false);
    drawOverlays();
  }

  /**
   * Same gating of entry 5 on entry 12 as the options screens.
   */
  private void refreshLoading() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
  }

  /**
   * Four mode-1 entries, 4, 6, 2 and 8, take their rectangles from sheet 8 frame 8 positioned by
   * columns 2 and 3 of rows 30, 31, 37 and 38 of frame table 0. refreshStatusPanel swaps the drawn
   * frame on those same rows.
   */
  private void layoutStatusPanel() {
    short[][] ft = (short[][]) GameContext.frameTables[0];

    addSpriteEntry(4, GameContext.sheets[8], 8, ft[30][2], ft[30][3], 1);
    addSpriteEntry(6, GameContext.sheets[8], 8, ft[31][2], ft[31][3], 1);
    addSpriteEntry(2, GameContext.sheets[8], 8, ft[37][2], ft[37][3], 1);
    addSpriteEntry(8, GameContext.sheets[8], 8, ft[38][2], ft[38][3], 1);
    setDrawFlags(true, true);
    drawOverlays();
  }

  /**
   * handleTouchButtons runs first, so setKeyAlternate sees this tick's held state. Rows 30 and 37
   * get frame 9 while their key is held and 8 otherwise; rows 31 and 38 get 11 and 10.
   */
  private void refreshStatusPanel() {
    handleTouchButtons();
    setKeyAlternate(4, 0, 30, 8, 9);
    setKeyAlternate(6, 0, 31, 10, 11);
    setKeyAlternate(2, 0, 37, 8, 9);
    setKeyAlternate(8, 0, 38, 10, 11);
  }

  private void layoutDialog() {
    setDrawFlags(true, false);
    drawOverlays();
    addRegionSprite(GameContext.sheets[23], 95, 400, 244);
    addRegionSprite(GameContext.sheets[23], 95, 400, 304);
  }

  private void refreshDialog() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * Only the full-screen tap entry is registered. The draw flags stay false from tick's reset, so
   * the drawOverlays call in tick disables entries 12 and 13. The same holds for layoutResult,
   * layoutIntro, layoutEnding, layoutEndingB and layoutTutorial.
   */
  private void layoutFullscreen() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshFullscreen() {
    handleTouchButtons();
  }

  private void layoutSplash() {
    setDrawFlags(true, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  /**
   * Same entry-5 gating on entry 12 as the options screens.
   */
  private void refreshSplash() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
  }

  private void layoutCredits() {
    setDrawFlags(true, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  /**
   * Same entry-5 gating on entry 12 as the options screens.
   */
  private void refreshCredits() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
  }

  /**
   * drawOverlays runs before setDrawFlags here. On a rebuild, tick has already set both flags to
   * false, and tick calls drawOverlays again after this method.
   */
  private void layoutListScreen() {
    drawOverlays();
    setDrawFlags(false, false);

    int count;

    // The item count comes from listItemsA unless listMode is nonzero or listKind is 3; in that
    // case useAltList picks listItemsB over listItemsC.
    if (GameContext.listMode != 0 || GameContext.listKind == 3) {
      if (GameContext.useAltList) {
        count = GameContext.listItemsB.length;
      } else {
        count = GameContext.listItemsC.length;
      }
    } else {
      count = GameContext.listItemsA.length;
    }

    // Items fill two columns at x 200 and 600, rows 60 apart from y 191, and with an odd count the
    // last item is centred at 400. Five items land at (200,191), (600,191), (200,251), (600,251)
    // and (400,311). The even case and the not-last odd case share one formula.
    for (int i = 0; i < count; i++) {
      if ((count % 2) == 0) {
        addRegionSprite(GameContext.sheets[23], 95, 400 + ((i % 2 == 1) ? 200 : -200), 191 + 60 * (i / 2));
      } else if (i < count - 1) {
        addRegionSprite(GameContext.sheets[23], 95, 400 + ((i % 2 == 1) ? 200 : -200), 191 + 60 * (i / 2));
      } else {
        addRegionSprite(GameContext.sheets[23], 95, 400, 191 + 60 * (i / 2));
      }
    }
  }

  private void refreshListScreen() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutShop() {
    setDrawFlags(true, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshShop() {
    if (isKeyDown(12)) {
      resetKeyEntry(5);
    } else {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }

    handleTouchButtons();
  }

  /**
   * One region only, from sheet 16 frame 2 at the position in row 2 of frame table 16.
   */
  private void layoutInventory() {
    short ft[][];
    ft = (short[][])GameContext.frameTables[16];
    addRegionSprite(GameContext.sheets[16], 2, ft[2][2], ft[2][3]);
    setDrawFlags(true, true);
    drawOverlays();
  }

  private void refreshInventory() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * Builds buttons, not regions. Buttons 0 and 2 send code 53 through addSpriteDefault, and button
   * 0's top edge is shifted by 54. Button 1 sends 53 only if PointerTracker reported a press when
   * the layout was built, and -1 otherwise, a code queueRelease cannot match. Button 3 exists only
   * if movement was reported at that moment. Key entries 1 and 3 sit in the top corners as 100 by
   * 96 tap keys.
   */
  private void layoutHud() {
    short ft[][];
    ft = (short[][])GameContext.frameTables[15];
    addSpriteDefault(GameContext.sheets[15], 8, ft[1][2], ft[1][3], 54);
    if (PointerTracker.isPressed()) {
      addSpriteDefault(GameContext.sheets[122], 4, ft[30][2], ft[30][3], 0);
    } else {
      addSpriteWithOffset(GameContext.sheets[122], 4, ft[30][2], ft[30][3], 0, -1);
    }
    addSpriteDefault(GameContext.sheets[53], 0, ft[2][2], ft[2][3], 0);
    if (PointerTracker.isMoved()) {
      addSpriteDefault(GameContext.sheets[122], 3, ft[29][2], ft[29][3], 0);
    }
    setDrawFlags(false, true);
    drawOverlays();
    setKeyEntryDefault(1, 0, 0, 100, 96);
    setKeyEntryDefault(3, 700, 0, 100, 96);
  }

  /**
   * On screen 15, applySelection stores the hit button's index in pendingAction and
   * clearPressState puts it back to -1. This runs a pending action and creates the MenuScreen
   * first if none exists.
   */
  private void refreshHud() {
    handleTouchButtons();
    handleButtons();
    if (GameContext.pendingAction != -1) {
      if (GameContext.menu == null) {
        GameContext.menu = new MenuScreen();
      }
      GameContext.runPendingAction();
    }
  }

  /**
   * Registers entries 4 and 6 from rows 67 and 68 of table 5 and entry 11 from row 55. It also
   * adds five parallelogram buttons: four from sheet 28 frame 85, with a 27-pixel top shift, at
   * rows 20 to 23, whose indexes 0 to 3 become slotValue on screen 57, and a fifth at row 54.
   */
  private void layoutStore() {
    setDrawFlags(false, true);
    drawOverlays();
    short[][] ft = (short[][]) GameContext.frameTables[5];
    addSpriteEntry(4, GameContext.sheets[8], 8, ft[67][2], ft[67][3], 1);
    addSpriteEntry(6, GameContext.sheets[8], 8, ft[68][2], ft[68][3], 1);
    addSpriteEntry(11, GameContext.sheets[23], 140, ft[55][2], ft[55][3], 1);
    addSpriteDefault(GameContext.sheets[28], 85, ft[20][2], ft[20][3], 27);
    addSpriteDefault(GameContext.sheets[28], 85, ft[21][2], ft[21][3], 27);
    addSpriteDefault(GameContext.sheets[28], 85, ft[22][2], ft[22][3], 27);
    addSpriteDefault(GameContext.sheets[28], 85, ft[23][2], ft[23][3], 27);
    addSpriteDefault(GameContext.sheets[53], 0, ft[54][2], ft[54][3], 0);
  }

  private void refreshStore() {
    handleTouchButtons();
    handleTouchRegions();
    handleButtons();
    setKeyAlternate(4,  5, 67, 8, 9);
    setKeyAlternate(6,  5, 68, 10, 11);
    setKeyAlternate(11, 5, 55, 45, 44);
    // A slotValue of 0 to 3, or -1 after clearPressState, becomes stateIndex and drops a stateFlag
    // of 2 back to 0. A slotValue of 4 or more, such as from a hit on the fifth button, sets
    // stateFlag to 2 and leaves stateIndex unchanged.
    if (GameContext.slotValue < 4) {
      if (GameContext.stateFlag == 2) GameContext.stateFlag = 0;
      GameContext.stateIndex = GameContext.slotValue;
    } else {
      GameContext.stateFlag = 2;
    }
    // An index that isValidChoice rejects for stateBase is replaced by -1.
    if (!GameContext.isValidChoice(GameContext.stateBase, GameContext.stateIndex)) {
      GameContext.stateIndex = -1;
    }
  }

  /**
   * In phase 3 only entry 5 is registered, and the method returns before setting draw flags, so
   * tick's following drawOverlays disables entries 12 and 13. detectStateChange reports screen
   * 48's phase as its sub-state, so a phase change rebuilds this layout.
   */
  private void layoutBattle() {
    if (GameContext.phase == 3) {
      short[][] ft = (short[][]) GameContext.frameTables[8];
      addSpriteEntry(5, GameContext.sheets[25], 9, ft[3][2], ft[3][3], 1);
      return;
    }

    short[][] ft = (short[][]) GameContext.frameTables[9];
    setDrawFlags(false, true);
    drawOverlays();
    addSpriteWithOffset(GameContext.sheets[122], 1, ft[4][2], ft[4][3], 13, -1);
    setKeyEntry(4, 70, 114, 216, 100, 1);
    setKeyEntry(6, 500, 114, 216, 100, 1);
  }

  /**
   * updateKeyLayout comes after the hit tests, so it reads this tick's held states and the
   * choiceIndex they may have just set.
   */
  private void refreshBattle() {
    handleTouchButtons();
    handleTouchRegions();
    handleButtons();
    updateKeyLayout();
  }

  private void layoutEquip() {
    short[][] ft = (short[][]) GameContext.frameTables[10];
    setDrawFlags(false, true);
    drawOverlays();
    addSpriteEntry(4, GameContext.sheets[8], 8, ft[6][2], ft[6][3], 1);
    addSpriteEntry(6, GameContext.sheets[8], 8, ft[7][2], ft[7][3], 1);
  }

  /**
   * Rows 6 and 7 of table 10 show frames 9 and 11 while keys 4 and 6 are held, and 8 and 10
   * otherwise.
   */
  private void refreshEquip() {
    handleTouchButtons();
    setKeyAlternate(4, 10, 6, 8, 9);
    setKeyAlternate(6, 10, 7, 10, 11);
  }

  private void layoutRank() {
    addRegionSprite(GameContext.sheets[23], 95, 400, 236);
    addRegionSprite(GameContext.sheets[23], 95, 400, 299);
    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshRank() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutSkills() {
    short[][] ft = (short[][]) GameContext.frameTables[12];
    addSpriteEntry(4, GameContext.sheets[8], 8, ft[8][2], ft[8][3], 1);
    addSpriteEntry(6, GameContext.sheets[8], 8, ft[9][2], ft[9][3], 1);
    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshSkills() {
    handleTouchButtons();
  }

  private void layoutItemList() {
    int[] itemArray = (int[]) GameContext.itemArray;
    // Shift binds looser than subtraction, so this is 230 + ((134 - 60n) >> 2) - 14. Two items
    // give 230 + 3 - 14 = 219. Three give 230 + (-46 >> 2) - 14 = 230 - 12 - 14 = 204, because the
    // arithmetic shift rounds the negative value down.
    int startY = 230 + (134 - 60 * itemArray.length >> 2) - 14;

    for (int i = 0; i < itemArray.length; i++) {
      addRegionSprite(GameContext.sheets[23], 95, 400, startY + i * 60);
    }

    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshItemList() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * One button from sheet 16 frame 18 with its top edge shifted by 58 and code 53.
   */
  private void layoutQuest() {
    short ft[][];
    ft = (short[][])GameContext.frameTables[1];
    addSpriteDefault(GameContext.sheets[16], 18, ft[16][2], ft[16][3], 58);
    setDrawFlags(false, true);
    drawOverlays();
  }

  /**
   * On screen 16 a hit stores its index in pageIndex, a lift on the same button also sets
   * cursorDirty, and a miss flags that page's rows through clearPressState.
   */
  private void refreshQuest() {
    handleTouchButtons();
    handleButtons();
  }

  /**
   * Writes GameContext.itemCount, 6 or 7 with extraFlag, and lays out that many regions in two
   * columns from y 173; with 7, the last region is centred at (400, 353). extraFlag is screen 19's
   * sub-state in detectStateChange, so toggling it rebuilds this layout with the new count.
   */
  private void layoutTrack() {
    setDrawFlags(false, true);
    drawOverlays();
    resetTouchRegions();
    if (!GameContext.extraFlag) {
      GameContext.itemCount = 6;
    } else {
      GameContext.itemCount = 7;
    }

    for (int i = 0; i < GameContext.itemCount; i++) {
      if ((GameContext.itemCount % 2) == 0) {
        addRegionSprite(GameContext.sheets[23], 95, 400 + ((i % 2 == 1) ? 200 : -200), 173 + 60 * (i / 2));
      } else if (i < GameContext.itemCount - 1) {
        addRegionSprite(GameContext.sheets[23], 95, 400 + ((i % 2 == 1) ? 200 : -200), 173 + 60 * (i / 2));
      } else {
        addRegionSprite(GameContext.sheets[23], 95, 400, 173 + 60 * (i / 2));
      }
    }
  }

  /**
   * Rows 10 and 11 of table 17 show frames 13 and 15 while keys 2 and 8 are held, and 12 and 14
   * otherwise.
   */
  private void refreshTrack() {
    handleTouchButtons();
    handleTouchRegions();
    setKeyAlternate(2, 17, 10, 12, 13);
    setKeyAlternate(8, 17, 11, 14, 15);
  }

  private void layoutLobby() {
    addRegionSprite(GameContext.sheets[23], 95, 400, 287);
    addRegionSprite(GameContext.sheets[23], 95, 400, 347);
    setDrawFlags(false, false);
    drawOverlays();
  }

  private void refreshLobby() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutResult() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshResult() {
    handleTouchButtons();
  }

  /**
   * Screen 68's sub-state is hasOverlay inverted, so flipping hasOverlay rebuilds into the other
   * branch. With hasOverlay set only entry 5 exists; without it there are two regions, index 0
   * from sheet 8 frame 6 at table 30 row 5 and index 1 from sheet 53 frame 0 at row 9.
   */
  private void layoutMap2() {
    if (GameContext.hasOverlay) {
      short ft[][];
      ft = (short[][])GameContext.frameTables[8];
      addSpriteEntry(5, GameContext.sheets[25], 9, ft[3][2], ft[3][3], 1);
    } else {
      setDrawFlags(false, true);
      drawOverlays();
      short ft[][];
      ft = (short[][])GameContext.frameTables[30];
      addRegionSprite(GameContext.sheets[8], 6, ft[5][2], ft[5][3]);
      addRegionSprite(GameContext.sheets[53], 0, ft[9][2], ft[9][3]);
    }
  }

  private void refreshMap2() {
    handleTouchButtons();
    handleTouchRegions();
    short ft[][];
    ft = (short[][])GameContext.frameTables[30];
    // variant is set to the hit region index by applySelection on screen 68 and back to -1 by
    // clearPressState. Only variant 1 sets flagB. Variant 0 writes 7 into column 7 of table 30 row
    // 5, and any other value, including -1, writes 6.
    if (GameContext.variant == 0) {
      GameContext.flagB = false;
      ft[5][7] = 7;
    } else if (GameContext.variant == 1) {
      GameContext.flagB = true;
      ft[5][7] = 6;
    } else {
      GameContext.flagB = false;
      ft[5][7] = 6;
    }
    if (GameContext.hasOverlay) {
      setKeyAlternate(5, 8, 3, 2, 1);
    }
  }

  /**
   * With hasOverlay set only entry 5 is registered. Otherwise entries 4, 5 and 6 come first,
   * followed by tile regions with code -1, so a lift on a tile presses -1, which queueRelease
   * cannot match and instead clears the touch.
   */
  private void layoutTiles() {
    if (GameContext.hasOverlay) {
      short ft[][];
      ft = (short[][])GameContext.frameTables[8];
      addSpriteEntry(5, GameContext.sheets[25], 9, ft[3][2], ft[3][3], 1);
    } else {
      setDrawFlags(false, true);
      drawOverlays();
      short ft[][];
      ft = (short[][])GameContext.frameTables[19];
      addSpriteEntry(5, GameContext.sheets[58], 0, ft[17][2], ft[17][3], 1);
      setKeyEntry(4, 70, 50, 216, 100, 1);
      setKeyEntry(6, 500, 50, 216, 100, 1);
      // rowY rises by 55 before tiles 0 and 4, giving rows at 260 and 315, and x is 40, 120, 200
      // and 280 by column. Each part of frame 123 becomes its own region, so region indexes count
      // parts, not tiles.
      int rowY = 205;

      for (int i = 0; i < 8; i++) {
        if (i % 4 == 0) {
          rowY += 55;
        }

        int imageIndex = i % 4;
        SpriteSheet sheet = GameContext.sheets[58];
        int tx = 40 + imageIndex * 80;
        int ty = rowY;
        int frame = 123;
        int[] r1 = new int[4];
        // measure fills r1 as two corners, and the else branch turns the far corner into width and
        // height. In the part loop, each part instead gives an offset from (tx, ty) plus a size.
        sheet.measure(r1, frame, tx, ty, 0);
        if (sheet.partCount(frame) > 0) {
          for (int p = 0; p < sheet.partCount(frame); p++) {
            int[] part = new int[4];
            sheet.part(frame, p, part, 0);
            r1[0] = tx + part[0];
            r1[1] = ty + part[1];
            r1[2] = part[2];
            r1[3] = part[3];
            addTouchRegion(r1[0], r1[1], r1[2], r1[3], -1);
          }
        } else {
          r1[2] = r1[2] - r1[0];
          r1[3] = r1[3] - r1[1];
          addTouchRegion(r1[0], r1[1], r1[2], r1[3], -1);
        }
      }
    }
  }

  private void refreshTiles() {
    handleTouchButtons();
    handleTouchRegions();

    short ft[][];

    ft = (short[][])GameContext.frameTables[19];
    SpriteSheet sheet = GameContext.sheets[58];
    int[] r = new int[4];
    // Frame 2 of sheet 58, placed at the table 19 row 17 position, bounds the swipe area; its
    // right and bottom corner become width and height.
    sheet.measure(r, 2, ft[17][2], ft[17][3], 0);
    r[2] = r[2] - r[0];
    r[3] = r[3] - r[1];
    GameContext.dragX = GameContext.dragVelocity;
    if (GameContext.isInsideDragArea(r[0], r[1], r[2], r[3]) && GameContext.dragEnabled) {
      // A drag past a quarter of the area width flips the page, and only while the drag is inside
      // the area and dragEnabled is set. With width 400 the threshold is 100, so dragX -150 sets
      // swipeLeft and +150 sets swipeRight.
      if (GameContext.dragX < -r[2] / 4) {
        GameContext.swipeLeft = true;
      } else if (GameContext.dragX > r[2] / 4) {
        GameContext.swipeRight = true;
      }
    }

    // A swipe is consumed at once: its flag, dragX and dragVelocity are cleared. curPage takes
    // prevOf(currentPage) with setPage(0) for a left swipe, or nextOf with setPage(1) for a right
    // one, and commitSelection follows either way.
    if (GameContext.swipeLeft) {
      GameContext.swipeLeft = false;
      GameContext.dragX = 0;
      GameContext.dragVelocity = 0;
      GameContext.curPage = GameContext.prevOf(GameContext.currentPage);
      GameContext.setPage(0);
      GameContext.commitSelection();
    } else if (GameContext.swipeRight) {
      GameContext.swipeRight = false;
      GameContext.dragX = 0;
      GameContext.dragVelocity = 0;
      GameContext.curPage = GameContext.nextOf(GameContext.currentPage);
      GameContext.setPage(1);
      GameContext.commitSelection();
    }

    // Rows 29 and 45 of table 19 are flagged only on page 6. That is the page where applySelection
    // accepts tile selections and where keys 2 and 8 get their held-frame swaps below.
    if (GameContext.currentPage == 6) {
      GameContext.setFlag(19, 29, true);
      GameContext.setFlag(19, 45, true);
    } else {
      GameContext.setFlag(19, 29, false);
      GameContext.setFlag(19, 45, false);
    }

    setKeyAlternate(4, 19, 27, 8, 9);
    setKeyAlternate(6, 19, 28, 10, 11);

    if (GameContext.currentPage == 6) {
      setKeyAlternate(2, 19, 29, 12, 13);
      setKeyAlternate(8, 19, 45, 14, 15);
    }

    if (GameContext.hasOverlay) {
      setKeyAlternate(5, 8, 3, 2, 1);
    }
  }

  private void layoutConfirm() {
    setDrawFlags(false, false);
    drawOverlays();
    addRegionSprite(GameContext.sheets[23], 95, 400, 244);
    addRegionSprite(GameContext.sheets[23], 95, 400, 304);
  }

  private void refreshConfirm() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutPrompt() {
    setDrawFlags(false, false);
    drawOverlays();
    addRegionSprite(GameContext.sheets[23], 95, 400, 244);
    addRegionSprite(GameContext.sheets[23], 95, 400, 304);
  }

  private void refreshPrompt() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * The two regions are stacked with index 0 lower, at y 295, and index 1 upper, at y 242. On
   * screen 3, applySelection sets flagA true for index 0 and false for index 1.
   */
  private void layoutWarning() {
    addRegionSprite(GameContext.sheets[23], 95, 396, 295);
    addRegionSprite(GameContext.sheets[23], 95, 396, 242);
  }

  private void refreshWarning() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutIntro() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshIntro() {
    handleTouchButtons();
  }

  private void layoutEnding() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshEnding() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutEndingB() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  /**
   * Entry 5 is re-registered only while canContinue() holds; otherwise it keeps whatever state it
   * had.
   */
  private void refreshEndingB() {
    if (GameContext.canContinue()) {
      setKeyEntry(5, 0, 0, 800, 480, 1);
    }
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutRoster() {
    short[][] ft = (short[][]) GameContext.frameTables[22];
    addSpriteEntry(2, GameContext.sheets[8], 8, ft[10][2], ft[10][3], 1);
    addSpriteEntry(8, GameContext.sheets[8], 8, ft[11][2], ft[11][3], 1);
    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshRoster() {
    handleTouchButtons();
    handleTouchRegions();
  }

  /**
   * Entry 5 is a fixed sprite at (540, 340). The rest matches the non-phase-3 branch of
   * layoutBattle.
   */
  private void layoutForge() {
    short ft[][];
    ft = (short[][])GameContext.frameTables[9];
    setDrawFlags(false, true);
    addSpriteEntry(5, GameContext.sheets[53], 0, 540, 340, 1);
    drawOverlays();
    addSpriteWithOffset(GameContext.sheets[122], 1, ft[4][2], ft[4][3], 13, -1);
    setKeyEntry(4, 70, 114, 216, 100, 1);
    setKeyEntry(6, 500, 114, 216, 100, 1);
  }

  private void refreshForge() {
    handleTouchButtons();
    handleTouchRegions();
    handleButtons();
    updateKeyLayout();
  }

  private void layoutPractice() {
    setDrawFlags(false, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshPractice() {
    handleTouchButtons();
  }

  private void layoutReward() {
    setDrawFlags(false, true);
    setKeyEntry(5, 0, 0, 800, 480, 1);
    drawOverlays();
  }

  private void refreshReward() {
    // While lockFlag is clear, entry 5 is gated on key 13, the overlay entry, the way other
    // screens gate it on entry 12. While lockFlag is set, every tick switches to background-only,
    // re-registers entries 12 and 13, and keeps entry 5 disabled.
    if (GameContext.lockFlag == false) {
      if (isKeyDown(13)) {
        resetKeyEntry(5);
      } else {
        setKeyEntry(5, 0, 0, 800, 480, 1);
      }
    } else {
      setDrawFlags(true, false);
      drawOverlays();
      resetKeyEntry(5);
    }
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutRecords() {
    setDrawFlags(false, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshRecords() {
    handleTouchButtons();
  }

  private void layoutAchievements() {
    short[][] ft = (short[][]) GameContext.frameTables[28];
    addRegionSprite(GameContext.sheets[23], 95, ft[21][2], ft[21][3]);
    addRegionSprite(GameContext.sheets[23], 95, ft[22][2], ft[22][3]);
    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshAchievements() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutFriends() {
    short[][] ft = (short[][]) GameContext.frameTables[29];
    addSpriteEntry(4, GameContext.sheets[8], 8, ft[17][2], ft[17][3], 1);
    addSpriteEntry(6, GameContext.sheets[8], 8, ft[18][2], ft[18][3], 1);
    setDrawFlags(false, true);
    drawOverlays();
  }

  private void refreshFriends() {
    handleTouchButtons();
    handleTouchRegions();
  }

  private void layoutProfile() {
    setDrawFlags(false, false);
    drawOverlays();
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshProfile() {
    handleTouchButtons();
  }

  private void layoutTutorial() {
    setKeyEntry(5, 0, 0, 800, 480, 1);
  }

  private void refreshTutorial() {
    handleTouchButtons();
  }

  private void layoutLeaderboard() {
    addRegionSprite(GameContext.sheets[23], 95, 400, 244);
    addRegionSprite(GameContext.sheets[23], 95, 400, 304);
    setDrawFlags(false, false);
    drawOverlays();
  }

  private void refreshLeaderboard() {
    handleTouchButtons();
    handleTouchRegions();
  }

  // Rotates a point by 90 degrees into the 480-high layout space.
  private static int[] rotateCoords(int x, int y) {
    int[] result = { x, y };
    // For (100, 50) the result is (50, 380): the old y becomes x, and the old x is measured back
    // from 480.
    result[0] = y;
    result[1] = 480 - x;
    return result;
  }

  private static void flushInput() {
    KeyInputHandler.clearKeyStates();
  }

  private static void releaseKey(int code) {
    ((KeyInputHandler)gameHost).keyReleased(code);
  }

  /**
   * Called with the hit's index when a press or move lands on a region or button. Each screen id
   * maps that index to its own GameContext field, and screens not listed only get touchActive set.
   * A finger resting on a target calls this again on every tick.
   */
  private static void applySelection(int index) {
    GameContext.touchActive = true;

    if (GameContext.screenId == 3) {
      if (index == 0) {
        GameContext.flagA = true;
      } else if (index == 1) {
        GameContext.flagA = false;
      }
      return;
    }

    if (GameContext.screenId == 22 || GameContext.screenId == 15) {
      GameContext.pendingAction = index;
      return;
    }

    if (GameContext.screenId == 16) {
      GameContext.pageIndex = index;
      return;
    }

    // Screen 11 indexes a grid eight wide, so index 13 gives column 5, row 1. cursorDirty is
    // cleared here and set again by applyRelease on the lift.
    if (GameContext.screenId == 11) {
      GameContext.cursorCol = index % 8;
      GameContext.cursorRow = index / 8;
      GameContext.cursorDirty = false;
      return;
    }

    if (GameContext.screenId == 37 || GameContext.screenId == 6
     || GameContext.screenId == 7 || GameContext.screenId == 8
     || GameContext.screenId == 25 || GameContext.screenId == 5
     || GameContext.screenId == 20 || GameContext.screenId == 4) {
      GameContext.selectedIndex = index;
      return;
    }

    if (GameContext.screenId == 57) {
      GameContext.slotValue = index;
      return;
    }

    // Indexes below 8 are always taken; higher ones only when extraFlag is set.
    if (GameContext.screenId == 19) {
      if (index < 8) {
        GameContext.slotIndex = index;
        return;
      }
      if (GameContext.extraFlag) {
        GameContext.slotIndex = index;
        return;
      }
      return;
    }

    // offset shifts a visible index to a list position: with offset 10, index 2 selects 12.
    if (GameContext.screenId == 24) {
      if (GameContext.offset == 0) {
        GameContext.selectedIndex = index;
        return;
      }
      GameContext.selectedIndex = index + GameContext.offset;
      return;
    }

    if (GameContext.screenId == 17) {
      GameContext.tabSelection = index;
      return;
    }

    if (GameContext.screenId == 68) {
      GameContext.variant = index;
      return;
    }

    // choiceChanged is true only on the call that picks a new index. The next tick with the finger
    // still there sees the same index and sets it back to false.
    if (GameContext.screenId == 48 || GameContext.screenId == 67) {
      GameContext.choiceIndex = index;
      if (index != GameContext.prevChoice) {
        GameContext.prevChoice = GameContext.choiceIndex;
        GameContext.choiceChanged = true;
      } else {
        GameContext.choiceChanged = false;
      }
      return;
    }

    // On page 6 the index must fall inside the current slot array. A different index from the last
    // calls resetSlot and sets slotChanged; the same index only refreshes prevSel.
    if (GameContext.screenId == 59 && GameContext.currentPage == 6) {
      if (index < (GameContext.slotArrays[GameContext.curSlotId]).length) {
        GameContext.prevSel = GameContext.sel;
        GameContext.sel = index;
        if (GameContext.prevSel != GameContext.sel) {
          GameContext.resetSlot(0, 17, false);
          GameContext.slotChanged = true;
          return;
        }
      }
    }
  }

  /**
   * Called on a lift that ends on the same region or button where the touch began, just before
   * that element's key is pressed and queued for release.
   */
  private static void applyRelease(int index) {
    if (GameContext.screenId == 3) {
      if (index == 0) {
        GameContext.flagA = true;
      } else if (index == 1) {
        GameContext.flagA = false;
      }
      return;
    }

    if (GameContext.screenId == 22 || GameContext.screenId == 15) {
      GameContext.pendingAction = index;
      return;
    }

    if (GameContext.screenId == 16) {
      GameContext.pageIndex = index;
      GameContext.cursorDirty = true;
      return;
    }

    if (GameContext.screenId == 11) {
      GameContext.cursorDirty = true;
      return;
    }

    if (GameContext.screenId == 57) {
      GameContext.slotValue = index;
      return;
    }

    if (GameContext.screenId == 48) {
      GameContext.choiceChanged = false;
    }
  }

  /**
   * Called when a press, move or lift misses every region or button; it clears the field
   * applySelection wrote for the current screen. For screen 16 it first sets the page's rows in
   * table 1: pageIndex 2, for example, sets rows 20 and 24.
   */
  private static void clearPressState() {
    GameContext.touchActive = false;

    if (GameContext.screenId == 37 || GameContext.screenId == 6
     || GameContext.screenId == 7 || GameContext.screenId == 8
     || GameContext.screenId == 25 || GameContext.screenId == 5
     || GameContext.screenId == 20 || GameContext.screenId == 4) {
      GameContext.selectedIndex = -1;
      return;
    }

    // pageIndex -1 means no button is marked, so there are no rows to set.
    if (GameContext.screenId == 16) {
      if (GameContext.pageIndex != -1) {
        GameContext.setFlag(1, 18 + GameContext.pageIndex, true);
        GameContext.setFlag(1, 22 + GameContext.pageIndex, true);
      }
      GameContext.pageIndex = -1;
      GameContext.resetSelection();
      return;
    }

    if (GameContext.screenId == 15) {
      GameContext.pendingAction = -1;
      GameContext.flagB = false;
      GameContext.resetSelection();
      return;
    }

    if (GameContext.screenId == 57) {
      GameContext.slotValue = -1;
      return;
    }

    if (GameContext.screenId == 19) {
      GameContext.slotIndex = -1;
      return;
    }

    if (GameContext.screenId == 24) {
      GameContext.selectedIndex = -1;
      return;
    }

    if (GameContext.screenId == 17) {
      GameContext.tabSelection = -1;
      return;
    }

    if (GameContext.screenId == 68) {
      GameContext.variant = -1;
      return;
    }

    if (GameContext.screenId == 48) {
      GameContext.choiceChanged = false;
      return;
    }

    if (GameContext.screenId == 59 && GameContext.currentPage == 6) {
      GameContext.slotChanged = false;
    }
  }

  /**
   * Puts the stored point far outside every hit area and marks no touch pending. Setting
   * frameCounter to -1 lets the refresh check in tick pass.
   */
  private void resetTouch() {
    touchX = -9999;
    touchY = -9999;
    touchMode = -1;
    frameCounter = -1;
  }

  /**
   * Each listed screen exposes a sub-state: 59 reports hasOverlay as 1 or 0, 48 its phase, 68
   * hasOverlay inverted, 19 extraFlag, and 67 targetId; all other screens report -1. All three
   * checks run even after one of them fires, so prevScreenId, prevSubState and pendingIndex are
   * updated together.
   */
  private boolean detectStateChange() {
    boolean changed = false;
    int newState = -1;

    if (GameContext.screenId == 59) {
      newState = GameContext.hasOverlay ? 1 : 0;
    } else if (GameContext.screenId == 48) {
      newState = GameContext.phase;
    } else if (GameContext.screenId == 68) {
      newState = GameContext.hasOverlay ? 0 : 1;
    } else if (GameContext.screenId == 19) {
      newState = GameContext.extraFlag ? 1 : 0;
    } else if (GameContext.screenId == 67) {
      newState = GameContext.targetId;
    }

    if (GameContext.screenId != prevScreenId) {
      prevScreenId = GameContext.screenId;
      changed = true;
    }

    if (newState != prevSubState) {
      prevSubState = newState;
      changed = true;
    }

    if (-1 != pendingIndex) {
      pendingIndex = -1;
      changed = true;
    }

    return changed;
  }

  public final void tick() {
    // While a deferred press counts down, the whole tick is skipped, including releases and
    // refresh. With deferCountdown 3, the next three ticks return here and the fourth sends the
    // press.
    if (pressDeferred) {
      --deferCountdown;
      if (deferCountdown >= 0) {
        return;
      }
      pressDeferred = false;
      if (deferMode == 1) {
        sendDeferredPress();
      } else if (deferMode == 2) {
        sendDeferredCode();
      }
    }

    // Releases queued during the previous tick are sent first, so a tap key stays down from its
    // press in one refresh until the start of the next tick. Clearing touchMode here keeps the
    // lift that caused the press from being handled again.
    for (int i = 0; i < keyTable.length; ++i) {
      if (pendingReleases[i]) {
        releaseKey(keyTable[i][4]);
        touchMode = -1;
        pendingReleases[i] = false;
      }
    }
    stateChanged = detectStateChange();
    if (stateChanged) {
      // A rebuild wipes all regions, buttons, key entry rectangles and states, but clearKeyTable
      // keeps the key codes, so each layout method starts from an empty set. An exception from
      // these resets is swallowed, and the switch below still runs.
      try {
        resetTouch();
        resetTouchRegions();
        resetButtons();
        clearKeyTable();
        resetSpriteCount();
        flushInput();
        setDrawFlags(false, false);
        disableKeyEntries();
      }
      catch (Exception ignored) {}
    } else {
      // frameCounter is already negative here, so the refresh in the switch keeps running on every
      // tick between rebuilds.
      --frameCounter;
    }
    // after a screen change frameCounter is -1, so the refresh runs in the same tick
    switch (prevScreenId) {
      // Each case follows one pattern. On a rebuild, it runs the layout and then drawOverlays,
      // which registers entries 12 and 13 with the flags the layout chose. While frameCounter is
      // negative, it runs the screen's refresh. Screen ids without a case register nothing and run
      // no hit tests.
      case 3: {
        if (stateChanged) {
          transitionStarted = false;
          layoutWarning();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshWarning();
          return;
        }
        break;
      }
      case 4: {
        if (stateChanged) {
          transitionStarted = false;
          layoutLeaderboard();
          drawOverlays();
        }
        // No return after this refresh, but the switch is the last statement, so the break ends
        // the tick the same way.
        if (frameCounter < 0) {
          refreshLeaderboard();
        }
        break;
      }
      case 5: {
        if (stateChanged) {
          transitionStarted = false;
          layoutPrompt();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshPrompt();
          return;
        }
        break;
      }
      case 6: {
        if (stateChanged) {
          transitionStarted = false;
          layoutMenuB();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshMenuB();
          return;
        }
        break;
      }
      case 7: {
        if (stateChanged) {
          transitionStarted = false;
          layoutPauseMenu();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshPauseMenu();
          return;
        }
        break;
      }
      case 8: {
        if (stateChanged) {
          transitionStarted = false;
          layoutConfirm();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshConfirm();
          return;
        }
        break;
      }
      case 9: {
        if (stateChanged) {
          transitionStarted = false;
          layoutEnding();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshEnding();
          return;
        }
        break;
      }
      case 11: {
        if (stateChanged) {
          transitionStarted = false;
          layoutInventory();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshInventory();
          return;
        }
        break;
      }
      case 12: {
        if (stateChanged) {
          transitionStarted = false;
          layoutIntro();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshIntro();
          return;
        }
        break;
      }
      case 15: {
        if (stateChanged) {
          transitionStarted = false;
          layoutHud();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshHud();
          return;
        }
        break;
      }
      case 16: {
        if (stateChanged) {
          transitionStarted = false;
          layoutQuest();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshQuest();
          return;
        }
        break;
      }
      case 17: {
        if (stateChanged) {
          transitionStarted = false;
          layoutAchievements();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshAchievements();
          return;
        }
        break;
      }
      case 18: {
        if (stateChanged) {
          transitionStarted = false;
          layoutFriends();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshFriends();
          return;
        }
        break;
      }
      case 19: {
        if (stateChanged) {
          transitionStarted = false;
          layoutTrack();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshTrack();
          return;
        }
        break;
      }
      case 20: {
        if (stateChanged) {
          transitionStarted = false;
          layoutLobby();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshLobby();
          return;
        }
        break;
      }
      case 21: {
        if (stateChanged) {
          transitionStarted = false;
          layoutEquip();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshEquip();
          return;
        }
        break;
      }
      case 22: {
        if (stateChanged) {
          transitionStarted = false;
          layoutRank();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshRank();
          return;
        }
        break;
      }
      case 24: {
        if (stateChanged) {
          transitionStarted = false;
          layoutListScreen();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshListScreen();
          return;
        }
        break;
      }
      case 25: {
        if (stateChanged) {
          transitionStarted = false;
          layoutItemList();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshItemList();
          return;
        }
        break;
      }
      case 26: {
        if (stateChanged) {
          transitionStarted = false;
          layoutSkills();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshSkills();
          return;
        }
        break;
      }
      case 28: {
        if (stateChanged) {
          transitionStarted = false;
          layoutResult();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshResult();
          return;
        }
        break;
      }
      // The rebuild's drawOverlays runs with both flags still false from the reset. refreshMenuA
      // then chooses the flags and re-registers entries 12 and 13 on every refresh.
      case 30: {
        if (stateChanged) {
          transitionStarted = false;
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshMenuA();
          return;
        }
        break;
      }
      case 31: {
        if (stateChanged) {
          transitionStarted = false;
          layoutOptionsScreenB();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshOptionsScreenB();
          return;
        }
        break;
      }
      case 32: {
        if (stateChanged) {
          transitionStarted = false;
          layoutOptionsScreen();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshOptionsScreen();
          return;
        }
        break;
      }
      case 33: {
        if (stateChanged) {
          transitionStarted = false;
          layoutCredits();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshCredits();
          return;
        }
        break;
      }
      case 34: {
        if (stateChanged) {
          transitionStarted = false;
          layoutSplash();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshSplash();
          return;
        }
        break;
      }
      case 35: {
        if (stateChanged) {
          transitionStarted = false;
          layoutMapScreen();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshMapScreen();
          return;
        }
        break;
      }
      case 36: {
        if (stateChanged) {
          transitionStarted = false;
          layoutFullscreen();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshFullscreen();
          return;
        }
        break;
      }
      case 37: {
        if (stateChanged) {
          transitionStarted = false;
          layoutDialog();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshDialog();
          return;
        }
        break;
      }
      case 39: {
        if (stateChanged) {
          transitionStarted = false;
          layoutLoading();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshLoading();
          return;
        }
        break;
      }
      case 40: {
        if (stateChanged) {
          transitionStarted = false;
          layoutShop();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshShop();
          return;
        }
        break;
      }
      case 48: {
        if (stateChanged) {
          transitionStarted = false;
          layoutBattle();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshBattle();
          return;
        }
        break;
      }
      case 56: {
        if (stateChanged) {
          transitionStarted = false;
          layoutStatusPanel();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshStatusPanel();
          return;
        }
        break;
      }
      case 57: {
        if (stateChanged) {
          transitionStarted = false;
          layoutStore();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshStore();
          return;
        }
        break;
      }
      case 59: {
        if (stateChanged) {
          transitionStarted = false;
          layoutTiles();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshTiles();
          return;
        }
        break;
      }
      case 60: {
        if (stateChanged) {
          transitionStarted = false;
          layoutEndingB();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshEndingB();
          return;
        }
        break;
      }
      case 61: {
        if (stateChanged) {
          transitionStarted = false;
          layoutRoster();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshRoster();
          return;
        }
        break;
      }
      case 62: {
        if (stateChanged) {
          transitionStarted = false;
          layoutPractice();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshPractice();
          return;
        }
        break;
      }
      case 63: {
        if (stateChanged) {
          transitionStarted = false;
          layoutReward();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshReward();
          return;
        }
        break;
      }
      case 64: {
        if (stateChanged) {
          transitionStarted = false;
          layoutTutorial();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshTutorial();
          return;
        }
        break;
      }
      case 65: {
        if (stateChanged) {
          transitionStarted = false;
          layoutProfile();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshProfile();
          return;
        }
        break;
      }
      case 66: {
        if (stateChanged) {
          transitionStarted = false;
          layoutRecords();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshRecords();
          return;
        }
        break;
      }
      case 67: {
        if (stateChanged) {
          transitionStarted = false;
          layoutForge();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshForge();
          return;
        }
        break;
      }
      case 68: {
        if (stateChanged) {
          transitionStarted = false;
          layoutMap2();
          drawOverlays();
        }
        if (frameCounter < 0) {
          refreshMap2();
          return;
        }
        break;
      }
      // Screen 69 only runs drawOverlays on a rebuild, with both draw flags false from the reset,
      // and runs no refresh.
      case 69: {
        if (stateChanged) {
          transitionStarted = false;
          drawOverlays();
        }
        if (frameCounter < 0) {
          return;
        }
        break;
      }
      default:
        break;
    }
  }

  /**
   * Queues a release for the first entry whose key code is code. Region and button code 53 maps to
   * entry 5. A code found in no entry, such as -1, is pressed but never queued for release, so no
   * release clears its touch on the next tick; it is cleared here, or the same lift would fire on
   * every tick.
   */
  private void queueRelease(int code) {
    for (int i = 0; i < keyTable.length; ++i) {
      if (keyTable[i][4] == code) {
        pendingReleases[i] = true;
        return;
      }
    }
    touchMode = -1;
  }

  /**
   * tick calls this just before its queued-release loop, so a release queued through bit 4 goes
   * out in the same tick as the press.
   */
  private void sendDeferredPress() {
    int i = pressedKeyIndex;

    ((KeyInputHandler)gameHost).keyPressed(keyTable[i][4]);

    if ((keyHoldFlags & 1) != 0) {
      resetTouch();
    }

    if ((keyHoldFlags & 2) != 0) {
      keyTable[i][5] = keyHoldValue;
    }

    if ((keyHoldFlags & 4) != 0) {
      queueRelease(keyTable[i][4]);
    }
  }

  /**
   * State 0 disables the entry: handleTouchButtons skips it and isKeyDown reports false. The
   * rectangle and mode stay, and setKeyEntry or addSpriteEntry re-enables the entry with state 1.
   */
  public static void resetKeyEntry(int i) {
    keyTable[i][5] = 0;
  }

  /**
   * A held entry in state 2 drops back to 1 here. Refresh methods that call this every tick rely
   * on the following hit test to restore 2 while the finger stays on the entry. Column 7, the
   * press delay, is left as it is.
   */
  private static void setKeyEntry(int i, int x, int y, int width, int height, int mode) {
    keyTable[i][0] = x;
    keyTable[i][1] = y;
    keyTable[i][2] = width;
    keyTable[i][3] = height;
    keyTable[i][5] = 1;
    keyTable[i][6] = mode;
  }

  /**
   * Always makes a mode-1 tap entry with its top at y 0; every caller passes 0 for y.
   */
  private void setKeyEntryDefault(int i, int x, int y, int width, int height) {
    setKeyEntry(i, x, 0, width, height, 1);
  }

  /**
   * Sizes entry i from a sprite frame drawn at (tx, ty). For a frame made of parts, the loop
   * overwrites r1 on each pass, so only the last part's rectangle reaches setKeyEntry, unlike
   * addRegionSprite, which registers every part.
   */
  public final void addSpriteEntry(int i, SpriteSheet sheet, int frame, int tx, int ty, int mode) {
    int[] r1 = new int[4];
    sheet.measure(r1, frame, tx, ty, 0);
    if (sheet.partCount(frame) > 0) {
      for (int p = 0; p < sheet.partCount(frame); p++) {
        int[] part = new int[4];
        sheet.part(frame, p, part, 0);
        r1[0] = tx + part[0];
        r1[1] = ty + part[1];
        r1[2] = part[2];
        r1[3] = part[3];
      }
    } else {
      r1[2] = r1[2] - r1[0];
      r1[3] = r1[3] - r1[1];
    }
    setKeyEntry(i, r1[0], r1[1], r1[2], r1[3], mode);
  }

  private void disableKeyEntries() {
    for (int i = 0; i < keyTable.length; ++i) {
      resetKeyEntry(i);
    }
  }

  /**
   * Tests enabled entries, those with a state above 0, in table order. The rectangle includes its
   * right and bottom edges: with x 280 and width 240, both 280 and 520 hit. Mode 0 is a hold key,
   * pressed on contact and released on lift or on leaving. Mode 1 fires on a lift inside and shows
   * state 2 while pressed. Mode 2 fires on the press itself.
   */
  private void handleTouchButtons() {
    // x and y are read once, so entries tested after a resetTouch inside the loop still see the
    // original point, but with touchMode -1 they take none of the press or lift branches.
    int x = touchX;
    int y = touchY;

    if (touchMode != -1) {
      for (int i = 0; i < keyTable.length; ++i) {
        int type = keyTable[i][6];
        if (keyTable[i][5] > 0) {
          switch (type) {
            case 0: {
              if ((x < keyTable[i][0] || x > keyTable[i][0] + keyTable[i][2] || y < keyTable[i][1] || y > keyTable[i][1] + keyTable[i][3])) {
                 // Sliding off a held mode-0 key releases it at once.
                 if (keyTable[i][5] == 2) {
                   releaseKey(keyTable[i][4]);
                 }
                 keyTable[i][5] = 1;
                 break;
              }

              // A lift inside releases the key, and resetTouch then stops the regions and buttons
              // tested after this from acting on the same lift.
              if (touchMode == 1) {
                releaseKey(keyTable[i][4]);
                touchMode = -1;
                keyTable[i][5] = 1;
                resetTouch();
                break;
              }

              if (touchMode == 2 || touchMode == 0) {
                // keyPressed goes out only on the change into state 2, so a finger resting on the
                // key sends one press however many ticks it stays.
                if (keyTable[i][5] != 2) {
                  ((KeyInputHandler)gameHost).keyPressed(keyTable[i][4]);
                }
                keyTable[i][5] = 2;
                break;
              }
              break;
            }
            case 1: {
              if ((x < keyTable[i][0] || x > keyTable[i][0] + keyTable[i][2] || y < keyTable[i][1] || y > keyTable[i][1] + keyTable[i][3])) {
                keyTable[i][5] = 1;
                break;
              }

              if (touchMode == 1) {
                // A positive column 7 defers the press. tick counts deferCountdown down, then
                // sendDeferredPress sends the key with keyHoldFlags 7 (1 | 2 | 4). That clears the
                // touch, sets the state to keyHoldValue 1 and queues the release, the same work
                // the else path does at once.
                if (keyTable[i][7] > 0) {
                  pressDeferred = true;
                  deferMode = 1;
                  deferCountdown = keyTable[i][7];
                  pressedKeyIndex = i;
                  keyHoldValue = 1;
                  keyHoldFlags = 7;
                  break;
                } else {
                  ((KeyInputHandler)gameHost).keyPressed(keyTable[i][4]);
                  // resetTouch is what keeps later entries, regions and buttons from also acting
                  // on this lift.
                  resetTouch();
                }
                keyTable[i][5] = 1;
                queueRelease(keyTable[i][4]);
                break;
              }

              // State 2 while pressed lets isKeyDown and setKeyAlternate show the entry as held
              // before it fires on the lift.
              if (touchMode == 2 || touchMode == 0) {
                keyTable[i][5] = 2;
                break;
              }
              break;
            }
            case 2: {
              // The second test excludes any point right of entry 12's left edge and above entry
              // 12's bottom edge, so a press there never fires a mode-2 key.
              if ((x < keyTable[i][0] || x > keyTable[i][0] + keyTable[i][2] || y < keyTable[i][1] || y > keyTable[i][1] + keyTable[i][3]) || (x > keyTable[12][0] && y < keyTable[12][1] + keyTable[12][3])) {
                keyTable[i][5] = 1;
                break;
              }

              if (touchMode == 2) {
                if (keyTable[i][7] > 0) {
                  pressDeferred = true;
                  deferMode = 1;
                  deferCountdown = keyTable[i][7];
                  pressedKeyIndex = i;
                  keyHoldValue = 1;
                  keyHoldFlags = 7;
                } else {
                  ((KeyInputHandler)gameHost).keyPressed(keyTable[i][4]);
                  resetTouch();
                  queueRelease(keyTable[i][4]);
                  keyTable[i][5] = 1;
                }
              }

              // After an immediate press, resetTouch has set touchMode to -1, so this test fails
              // and the entry stays at state 1. On the deferred path touchMode is still 2, and the
              // entry shows as held until the press is sent.
              if (touchMode == 2 || touchMode == 0) {
                keyTable[i][5] = 2;
                break;
              }
              break;
            }
            default:
              break;
          }
        }
      }
    }
  }

  public static boolean isKeyDown(int i) {
    if (keyTable[i][5] == 2) {
      return true;
    }
    return false;
  }

  /**
   * Zeroes every column except the key code, so each entry loses its rectangle, state, mode and
   * delay and is left disabled, while keeping the code it sends.
   */
  private static void clearKeyTable() {
    for (int i = 0; i < keyTable.length; ++i) {
      for (int j = 0; j < (keyTable[i]).length; ++j) {
        if (j != 4) {
          keyTable[i][j] = 0;
        }
      }
    }
  }

  /**
   * Dropping the count hides the old records without clearing them, and activeRegion -1 lets no
   * later lift match an earlier press.
   */
  private void resetTouchRegions() {
    touchRegionCount = 0;
    activeRegion = -1;
    regionState = 0;
  }

  private void addTouchRegion(int x, int y, int w, int h, int code) {
    // Five ints per region; beyond 40 regions the call is ignored, and 40 regions fill the 200-int
    // array exactly.
    if (touchRegionCount < 40) {
      int offset = touchRegionCount * 5;
      touchRegions[offset] = x;
      touchRegions[offset + 1] = y;
      touchRegions[offset + 2] = w;
      touchRegions[offset + 3] = h;
      touchRegions[offset + 4] = code;
      touchRegionCount++;
    }
  }

  /**
   * Registers one region per part of the frame, or one for the whole frame, each sending code 53.
   * Region indexes follow call order, and those indexes are what applySelection and applyRelease
   * receive.
   */
  private void addRegionSprite(SpriteSheet sheet, int frame, int tx, int ty) {
    int[] r1 = new int[4];
    sheet.measure(r1, frame, tx, ty, 0);
    if (sheet.partCount(frame) > 0) {
      for (int p = 0; p < sheet.partCount(frame); p++) {
        int[] part = new int[4];
        sheet.part(frame, p, part, 0);
        r1[0] = tx + part[0];
        r1[1] = ty + part[1];
        r1[2] = part[2];
        r1[3] = part[3];
        addTouchRegion(r1[0], r1[1], r1[2], r1[3], 53);
      }
    } else {
      r1[2] = r1[2] - r1[0];
      r1[3] = r1[3] - r1[1];
      addTouchRegion(r1[0], r1[1], r1[2], r1[3], 53);
    }
  }

  /**
   * Returns the index of the first region holding the point, or -1. Edges are half-open: a region
   * at x 100 with width 50 covers x 100 to 149.
   */
  private int handleTouchRegions() {
    int x = touchX;
    int y = touchY;

    if (touchMode == -1) {
      return -1;
    }

    int foundIndex = -1;
    int offset = 0;

    for (int i = 0; i < touchRegionCount; ++i) {
      int rx = touchRegions[offset];
      int ry = touchRegions[offset + 1];
      int rw = touchRegions[offset + 2];
      int rh = touchRegions[offset + 3];
      offset += 5;

      if (x >= rx && y >= ry && x < rx + rw && y < ry + rh) {
        foundIndex = i;
        break;
      }
    }

    if (foundIndex >= 0) {
      switch (touchMode) {
        // Press and move both select, and the index is remembered so that only a lift on the same
        // region fires its key.
        case 0: {
          activeRegion = foundIndex;
          applySelection(foundIndex);
          break;
        }
        case 2: {
          activeRegion = foundIndex;
          applySelection(foundIndex);
          break;
        }
        case 1: {
          if (activeRegion == foundIndex) {
            int rx = touchRegions[foundIndex * 5];
            int ry = touchRegions[foundIndex * 5 + 1];
            int rw = touchRegions[foundIndex * 5 + 2];
            int rh = touchRegions[foundIndex * 5 + 3];

            // The re-check uses the hit test's own edges, so a lift on the left or top edge fires.
            if (touchX >= rx && touchY >= ry && touchX < rx + rw && touchY < ry + rh) {
              applyRelease(foundIndex);
              ((KeyInputHandler)gameHost).keyPressed(touchRegions[foundIndex * 5 + 4]);
              queueRelease(touchRegions[foundIndex * 5 + 4]);
            }
          } else {
            // A lift on a different region from the one pressed cancels the touch without firing.
            resetTouch();
          }
          break;
        }
      }
    } else {
      // A screen with no regions lands here on every tick with a live touch, so clearPressState
      // also runs on screens that register only buttons, such as 57. handleButtons, called after
      // it there, then writes the selection again.
      clearPressState();
    }

    return foundIndex;
  }

  /**
   * Presses pendingKeyCode. tick's release loop runs right after, so the queued release is sent in
   * the same tick.
   */
  private void sendDeferredCode() {
    ((KeyInputHandler)gameHost).keyPressed(pendingKeyCode);
    queueRelease(pendingKeyCode);
  }

  /**
   * Writes column 7 of a frame-table entry: downFrame while the key is held, upFrame otherwise. For
   * example, setKeyAlternate(4, 0, 30, 8, 9) puts 9 into table 0, entry 30, while key 4 is down,
   * and 8 otherwise.
   */
  public static void setKeyAlternate(int keyIndex, int table, int entry, int upFrame, int downFrame) {
    short[] row = ((short[][]) GameContext.frameTables[table])[entry];

    if (isKeyDown(keyIndex)) {
      row[7] = (short) downFrame;
    } else {
      row[7] = (short) upFrame;
    }
  }

  /**
   * Shared by screens 48 and 67. setFrameEntry for table 9 row 59 gets column 2 of row 60 +
   * choiceIndex, so choiceIndex 2 reads row 62. flagB is true only while key 0 or key 5 is held
   * and isAllowedTarget accepts targetId.
   */
  private void updateKeyLayout() {
    short[][] ft;

    ft = (short[][])GameContext.frameTables[9];

    GameContext.setFrameEntry(9, 59, ft[60 + GameContext.choiceIndex][2]);
    setKeyAlternate(4, 9, 32, 8, 9);
    setKeyAlternate(6, 9, 34, 10, 11);

    if (isKeyDown(0) || isKeyDown(5)) {
      if (GameContext.isAllowedTarget(GameContext.targetId)) {
        GameContext.flagB = true;
      } else {
        GameContext.flagB = false;
      }
    } else {
      GameContext.flagB = false;
    }

    if (GameContext.phase == 3) {
      setKeyAlternate(5, 8, 3, 2, 1);
    }
  }

  /**
   * Dropping the count hides the old button records, and activeButton -1 lets no later lift match
   * an earlier press.
   */
  private void resetButtons() {
    buttonCount = 0;
    activeButton = -1;
    buttonState = 0;
  }

  /**
   * Each button takes nine ints: four corners in clockwise order, then the key code. The corner
   * order must match the triangles that insideButton builds.
   */
  private void addButton(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int code) {
    if (buttonCount < 40) {
      int offset = buttonCount * 9;
      buttons[offset] = x1;
      buttons[offset + 1] = y1;
      buttons[offset + 2] = x2;
      buttons[offset + 3] = y2;
      buttons[offset + 4] = x3;
      buttons[offset + 5] = y3;
      buttons[offset + 6] = x4;
      buttons[offset + 7] = y4;
      buttons[offset + 8] = code;
      buttonCount++;
    }
  }

  /**
   * addSpriteWithOffset with key code 53.
   */
  private void addSpriteDefault(SpriteSheet sheet, int frame, int tx, int ty, int dx) {
    addSpriteWithOffset(sheet, frame, tx, ty, dx, 53);
  }

  // Adds a button shaped as a parallelogram whose top edge is shifted by dx.
  private void addSpriteWithOffset(SpriteSheet sheet, int frame, int tx, int ty, int dx, int code) {
    int[] r1 = new int[4];
    sheet.measure(r1, frame, tx, ty, 0);
    if (sheet.partCount(frame) > 0) {
      for (int p = 0; p < sheet.partCount(frame); p++) {
        int[] part = new int[4];
        sheet.part(frame, p, part, 0);
        r1[0] = tx + part[0];
        r1[1] = ty + part[1];
        r1[2] = part[2];
        r1[3] = part[3];
        int nx1 = r1[0] + dx;
        int ny1 = r1[1];
        int nx2 = r1[0] + r1[2] + dx;
        int ny2 = r1[1];
        int nx3 = r1[0];
        int ny3 = r1[1] + r1[3];
        int nx4 = r1[0] + r1[2];
        int ny4 = r1[1] + r1[3];
        // For a frame at (100, 200) sized 50 by 40 with dx 10, the corners are (110, 200), (160,
        // 200), (150, 240) and (100, 240): the top edge is shifted right, the bottom edge stays in
        // place, and the corners go to addButton in clockwise order.
        addButton(nx1, ny1, nx2, ny2, nx4, ny4, nx3, ny3, code);
      }
    } else {
      r1[2] = r1[2] - r1[0];
      r1[3] = r1[3] - r1[1];
      int nx1 = r1[0] + dx;
      int ny1 = r1[1];
      int nx2 = r1[0] + r1[2] + dx;
      int ny2 = r1[1];
      int nx3 = r1[0];
      int ny3 = r1[1] + r1[3];
      int nx4 = r1[0] + r1[2];
      int ny4 = r1[1] + r1[3];
      addButton(nx1, ny1, nx2, ny2, nx4, ny4, nx3, ny3, code);
    }
  }

  /**
   * Works like handleTouchRegions but tests quadrilaterals with insideButton and tracks
   * activeButton. Where buttons overlap, the first one registered wins.
   */
  private int handleButtons() {
    int x = touchX;
    int y = touchY;

    if (touchMode == -1) {
      return -1;
    }

    int foundIndex = -1;
    int offset = 0;

    for (int i = 0; i < buttonCount; ++i) {
      int x1 = buttons[offset];
      int y1 = buttons[offset + 1];
      int x2 = buttons[offset + 2];
      int y2 = buttons[offset + 3];
      int x3 = buttons[offset + 4];
      int y3 = buttons[offset + 5];
      int x4 = buttons[offset + 6];
      int y4 = buttons[offset + 7];
      offset += 9;

      if (insideButton(x1, y1, x2, y2, x3, y3, x4, y4, x, y)) {
        foundIndex = i;
        break;
      }
    }

    if (foundIndex >= 0) {
      switch (touchMode) {
        case 0: {
          activeButton = foundIndex;
          applySelection(foundIndex);
          break;
        }
        case 2: {
          activeButton = foundIndex;
          applySelection(foundIndex);
          break;
        }
        case 1: {
          if (activeButton == foundIndex) {
            int x1 = buttons[foundIndex * 9];
            int y1 = buttons[foundIndex * 9 + 1];
            int x2 = buttons[foundIndex * 9 + 2];
            int y2 = buttons[foundIndex * 9 + 3];
            int x3 = buttons[foundIndex * 9 + 4];
            int y3 = buttons[foundIndex * 9 + 5];
            int x4 = buttons[foundIndex * 9 + 6];
            int y4 = buttons[foundIndex * 9 + 7];

            if (insideButton(x1, y1, x2, y2, x3, y3, x4, y4, touchX, touchY)) {
              applyRelease(foundIndex);
              ((KeyInputHandler)gameHost).keyPressed(buttons[foundIndex * 9 + 8]);
              queueRelease(buttons[foundIndex * 9 + 8]);
            }
          } else {
            resetTouch();
          }
          break;
        }
      }
    } else {
      clearPressState();
    }

    return foundIndex;
  }

  // Tests the point against the two triangles that make up the quadrilateral.
  private boolean insideButton(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int px, int py) {
    // The triangles are corners (1, 2, 3) and (4, 1, 3), sharing the diagonal from 1 to 3. Each
    // leaves its edges out, so a point strictly between corners 1 and 3 on that diagonal, such as
    // the button's centre, is taken on its own.
    return insideTriangle(x1, y1, x2, y2, x3, y3, px, py) || insideTriangle(x4, y4, x1, y1, x3, y3, px, py)
        || crossProduct(x1, y1, x3, y3, px, py) == 0
        && (long) (px - x1) * (px - x3) + (long) (py - y1) * (py - y3) < 0;
  }

  /**
   * The point is strictly inside when the three edge cross products share a sign, which holds for
   * either winding, and a zero, meaning the point is on an edge line, fails. For triangle (0,0),
   * (10,0), (0,10) and point (2,2), the products are 20, 60 and 20, all positive, so the point is
   * inside.
   */
  private boolean insideTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int px, int py) {
    return crossProduct(x1, y1, x2, y2, px, py) * crossProduct(x2, y2, x3, y3, px, py) > 0
        && crossProduct(x2, y2, x3, y3, px, py) * crossProduct(x3, y3, x1, y1, px, py) > 0;
  }

  private static long crossProduct(int x1, int y1, int x2, int y2, int x3, int y3) {
    // Computed in int and then widened. The long only matters for the products taken in
    // insideTriangle.
    return (y3 - y1) * (x2 - x1) - (x3 - x1) * (y2 - y1);
  }

  private void resetSpriteCount() {
    spriteCount = 0;
  }

  /**
   * Registers or disables the two shared entries, 12 for the background and 13 for the overlay,
   * both as mode-1 tap entries. Seven screen ids size entry 12 from sheet 20 frame 114 at table 11
   * row 43; the others use sheet 8 frame 0 at (0, 480). Entry 12's rectangle also bounds the zone
   * that mode-2 entries ignore.
   */
  private void drawOverlays() {
    if (!clearPending) {
      if (drawBackground) {

      if (GameContext.screenId == 35 || GameContext.screenId == 31
       || GameContext.screenId == 39 || GameContext.screenId == 34
       || GameContext.screenId == 40 || GameContext.screenId == 33
       || GameContext.screenId == 32) {
          short[][] fa = (short[][]) GameContext.frameTables[11];
          addSpriteEntry(12, GameContext.sheets[20], 114, fa[43][2], fa[43][3], 1);
        } else {
          addSpriteEntry(12, GameContext.sheets[8], 0, 0, 480, 1);
        }
      } else {
        resetKeyEntry(12);
      }
    } else if (drawBackground) {
        setKeyEntryDefault(12, 0, 0, 0, 0);
    } else {
      resetKeyEntry(12);
      clearPending = false;
    }

    if (drawOverlay) {
      addSpriteEntry(13, GameContext.sheets[8], 4, 800, 480, 1);
    } else {
      resetKeyEntry(13);
    }
  }

  /**
   * Only records the flags; the entries change when drawOverlays next runs.
   */
  private void setDrawFlags(boolean background, boolean overlay) {
    drawBackground = background;
    drawOverlay = overlay;
  }

  /**
   * Creates the single controller on first use. A host passed on later calls is ignored, because
   * gameHost is set only in the constructor.
   */
  public static TouchScreenController getInstance(GameContext host) {
    if (instance == null) {
      instance = new TouchScreenController(host);
    }

    return instance;
  }

  /**
   * touchMode stays -1 and the point starts far off-screen, so no hit test acts before the first
   * touch event.
   */
  private TouchScreenController(GameContext host) {
    gameHost = host;
    touchX = -9999;
    touchY = -9999;
  }
}
