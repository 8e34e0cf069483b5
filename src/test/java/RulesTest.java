/*
 * Each test enters a screen, presses or moves at layout points on either side of the bounds given
 * in the comment above it, and reads the outcome from GameContext or from the recorded key codes.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The rules the jobs rest on: hit tests, their edges, lifts and misses, and the timing of a tap.
 */
public class RulesTest extends TouchFixture {

  // On screen 7, option 0 covers x 250 to 550 and y 219 to 269, option 1 y 279 to 329.
  @Test
  public void regionsTakeLeftAndTopEdgesAndLiftsOnlyOnThePressedRegion() {
    enter(7);
    press(400, 240);
    tick(1);
    // Pressed on option 0 and lifted on option 1, so no key is sent.
    release(400, 300);
    tick(2);
    assertEquals("", keys());
    // x 550 and y 269 are the exclusive right and bottom edges, so they miss; y 268 and the corner
    // (250, 219) hit.
    press(550, 240);
    tick(1);
    assertEquals(-1, GameContext.selectedIndex);
    press(400, 268);
    tick(1);
    assertEquals(0, GameContext.selectedIndex);
    press(400, 269);
    tick(1);
    assertEquals(-1, GameContext.selectedIndex);
    press(250, 219);
    tick(1);
    assertEquals(0, GameContext.selectedIndex);
    release(250, 219);
    tick(2);
    assertEquals("p53 r53", keys());
  }

  // The HUD's first button has corners (304, 120), (504, 120), (450, 180) and (250, 180).
  @Test
  public void slantedButtonTakesItsInsideAndDiagonalButNotBeyondItsSlant() {
    GameContext.menu = new MenuScreen();
    enter(15);
    assertEquals(0, hudAction(380, 140));
    assertEquals(0, hudAction(377, 150));
    // The left slant runs from (250, 180) to (304, 120), so at y 125 it is at x 299.5; x 290 lies
    // inside the bounding box but beyond the slant.
    assertEquals(-1, hudAction(290, 125));
  }

  private static int hudAction(int x, int y) {
    GameContext.menu.action = -1;
    press(x, y);
    tick(1);
    return GameContext.menu.action;
  }

  // Map entry 11 holds key 42 over x 280 to 520 and y 114 to 278, both edges inside.
  @Test
  public void keyEntriesTakeAllFourEdgesAndHoldUntilTheFingerLeaves() {
    enter(35);
    // x 279 is one left of the area, so nothing is held until the move to 280; (520, 278) is still
    // inside, and 521 leaves and releases.
    press(279, 114);
    tick(1);
    move(280, 114);
    tick(1);
    move(520, 278);
    tick(1);
    assertEquals("p42", keys());
    move(521, 278);
    tick(1);
    assertEquals("p42 r42", keys());
  }

  @Test
  public void aTapLastsExactlyOneTick() {
    enter(12);
    // Press and lift before any tick still give the key down on the first tick and up on the
    // second, with nothing after.
    press(400, 240);
    release(400, 240);
    tick(1);
    assertEquals("p53", keys());
    tick(1);
    assertEquals("p53 r53", keys());
    tick(3);
    assertEquals("p53 r53", keys());
  }

  // Five list items: the last is centred at (400, 311); the visible part starts at item 3.
  @Test
  public void listSelectionCountsFromTheVisibleOffset() {
    GameContext.listMode = 0;
    GameContext.listKind = 0;
    GameContext.listItemsA = new int[5];
    GameContext.offset = 3;
    enter(24);
    // The item at (400, 311) is index 4 of the visible items, and offset 3 makes it 7.
    press(400, 311);
    tick(1);
    assertEquals(7, GameContext.selectedIndex);
  }

  // Store slots below 4 become the state index when the base takes them; slot 4 sets stateFlag 2.
  @Test
  public void storeRejectsAStateIndexBeyondItsBase() {
    GameContext.stateBase = 2;
    enter(57);
    press(410, 245);
    tick(1);
    // Base 2 refuses slot 2, so stateIndex keeps -1.
    assertEquals(-1, GameContext.stateIndex);
    press(400, 370);
    tick(1);
    assertEquals(2, GameContext.stateFlag);
  }
}
