/*
 * Checks one job of the touch layer per test. Each test drives TouchScreenController through
 * TouchFixture's layout-point helpers and reads the outcome from GameContext fields,
 * PointerTracker, frame-table rows and the recorded key events.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * One test a job of the touch layer. The start has its own, in MainTest.
 */
public class JobsTest extends TouchFixture {

  @Test
  public void touchIsRotatedIntoLayoutAndFollowed() {
    enter(12);
    // Device point (100, 50) becomes layout (50, 380): x takes the device y, and y is 480 minus
    // the device x.
    controller.onPressAt(100, 50);
    assertEquals(50, PointerTracker.x);
    assertEquals(380, PointerTracker.y);
    assertTrue(PointerTracker.isPressed());
    controller.onMoveAt(100, 80);
    // Layout x goes from 50 to 80, so the drag adds 30.
    assertEquals(30, GameContext.dragVelocity);
    assertTrue(PointerTracker.isMoved());
    controller.onReleaseAt(100, 80);
    assertFalse(PointerTracker.isPressed());
    GameContext.screenId = 23;
    // On screen 23 the press is not rotated: x stays 100, and y comes out one more than the device
    // y.
    controller.onPressAt(100, 50);
    assertEquals(100, PointerTracker.x);
    assertEquals(51, PointerTracker.y);
  }

  @Test
  public void tapAnywhereSendsFiveUnlessLocked() {
    enter(64);
    tap(700, 50);
    assertEquals("p53 r53", keys());
    // Setting lockFlag before entering screen 63 silences the tap; clearing it brings code 53 back
    // without entering the screen again.
    GameContext.lockFlag = true;
    enter(63);
    tap(700, 50);
    assertEquals("", keys());
    GameContext.lockFlag = false;
    tap(700, 50);
    assertEquals("p53 r53", keys());
  }

  @Test
  public void softKeysSendTheirCodes() {
    // Screen 31 takes entry 12 from frame table 11, whose area reaches above sheet 8's soft key;
    // the full-screen 5 stays quiet while the soft key is held.
    enter(31);
    tap(130, 410);
    assertEquals("p-6 r-6", keys());
    GameContext.subMode = 0;
    enter(30);
    tap(740, 450);
    assertEquals("p-7 r-7", keys());
  }

  @Test
  public void optionRegionsSelectAndFireOnLift() {
    enter(7);
    // y 300 lies in option 1 and y 240 in option 0, by the bounds RulesTest gives; the lift
    // happens on option 0 after the move, so it fires.
    press(400, 300);
    tick(1);
    assertEquals(1, GameContext.selectedIndex);
    move(400, 240);
    tick(1);
    assertEquals(0, GameContext.selectedIndex);
    release(400, 240);
    tick(2);
    assertEquals("p53 r53", keys());
    enter(11);
    // 144 + 5 * 64 + 30 = 494 and 120 + 64 + 30 = 214, the centre of column 5, row 1 in 64-pixel
    // cells that start at (144, 120).
    press(144 + 5 * 64 + 30, 120 + 64 + 30);
    tick(1);
    assertEquals(5, GameContext.cursorCol);
    assertEquals(1, GameContext.cursorRow);
  }

  @Test
  public void arrowKeyShowsItsPressedFrameWhileHeld() {
    enter(56);
    press(100, 240);
    tick(1);
    // Column 7 is the frame: 9 while the key is held, and back to 8 after key 52 goes up.
    assertEquals(9, row(0, 30)[7]);
    release(100, 240);
    tick(2);
    assertEquals("p52 r52", keys());
    assertEquals(8, row(0, 30)[7]);
  }

  @Test
  public void mapKeysAreHeldWhileTheFingerIsInside() {
    enter(35);
    press(400, 200);
    tick(1);
    // y 250 stays inside the map key area, so the key stays down; y 290 leaves it, which releases
    // 42, and the second press and lift give the second pair.
    move(400, 250);
    tick(1);
    move(400, 290);
    tick(1);
    press(400, 200);
    tick(1);
    release(400, 200);
    tick(1);
    assertEquals("p42 r42 p42 r42", keys());
  }

  @Test
  public void slantedButtonsRunTheHudActionAndPickTheStoreSlot() {
    // menu starts null, yet the assertion after the press reads menu.action, so the press has to
    // leave a menu in place.
    GameContext.menu = null;
    enter(15);
    press(380, 140);
    tick(1);
    assertEquals(0, GameContext.menu.action);
    assertEquals(-1, GameContext.pendingAction);
    release(380, 140);
    tick(2);
    assertEquals("p53 r53", keys());
    // Base 4 accepts slot 2 at (410, 245), whereas RulesTest shows base 2 refusing it.
    GameContext.stateBase = 4;
    enter(57);
    press(410, 245);
    tick(1);
    assertEquals(2, GameContext.stateIndex);
  }

  @Test
  public void battleChoiceMovesTheCursorAndHeldFiveAimsAtAnAllowedTarget() {
    GameContext.phase = 0;
    GameContext.targetId = 0;
    enter(48);
    press(440, 265);
    tick(1);
    assertEquals(1, GameContext.choiceIndex);
    // Choice 1 writes x 443 into column 2 of table 9, entry 59.
    assertEquals(443, row(9, 59)[2]);
    // In phase 3 with the allowed target 0, holding at (400, 400) sets flagB and frame 1; setting
    // targetId to -1 clears flagB on the next tick.
    GameContext.phase = 3;
    tick(1);
    press(400, 400);
    tick(1);
    assertTrue(GameContext.flagB);
    assertEquals(1, row(8, 3)[7]);
    GameContext.targetId = -1;
    tick(1);
    assertFalse(GameContext.flagB);
  }

  @Test
  public void swipeTurnsOnePageAndPageSixSelectsASlot() {
    GameContext.hasOverlay = false;
    GameContext.dragEnabled = true;
    GameContext.currentPage = 0;
    GameContext.slotArrays = new int[][] {{5, 5, 5}};
    GameContext.curSlotId = 0;
    enter(59);
    press(300, 270);
    // Dragging from x 300 to 180 turns one page back, and prevOf wraps page 0 to 6.
    tick(1);
    move(180, 270);
    tick(1);
    assertEquals(6, GameContext.currentPage);
    // Column 0 of this row is the shown flag; page 6 turns it on.
    assertEquals(1, row(19, 29)[0]);
    press(230, 280);
    tick(1);
    assertEquals(2, GameContext.sel);
    assertTrue(GameContext.slotChanged);
    // A tile's code -1 queues no release, yet its lift fires once, not on every tick.
    release(230, 280);
    tick(3);
    assertEquals("p-1", keys());
  }

  @Test
  public void screenOrSubStateChangeRebuildsTheLayout() {
    enter(35);
    press(400, 200);
    tick(1);
    // The screen change clears keyStates directly, so the recorded keys show p42 with no r42.
    assertTrue(KeyInputHandler.keyStates[42]);
    GameContext.screenId = 12;
    tick(1);
    assertFalse(KeyInputHandler.keyStates[42]);
    assertFalse(TouchScreenController.isKeyDown(11));
    tap(400, 200);
    assertEquals("p42 p53 r53", keys());
    GameContext.extraFlag = false;
    enter(19);
    press(400, 353);
    tick(1);
    // With extraFlag false the press at (400, 353) leaves slotIndex alone; after setting it and
    // one tick, the same press picks slot 6.
    assertEquals(-1, GameContext.slotIndex);
    GameContext.extraFlag = true;
    tick(1);
    press(400, 353);
    tick(1);
    assertEquals(6, GameContext.slotIndex);
  }

  @Test
  public void theGameCanSetAndReadKeyEntries() {
    enter(12);
    TouchScreenController.resetKeyEntry(5);
    Recorder other = new Recorder();
    // A later host gets the same controller, and key events keep going to the first host, as the
    // empty other.keys shows.
    assertSame(controller, TouchScreenController.getInstance(other));
    controller.addSpriteEntry(7, GameContext.sheets[8], 8, 400, 240, 0);
    press(400, 240);
    tick(1);
    assertTrue(TouchScreenController.isKeyDown(7));
    assertFalse(TouchScreenController.isKeyDown(5));
    // Entry 7 was added with frame 8; the alternate frame 9 is written to column 7 of table 0,
    // entry 30.
    TouchScreenController.setKeyAlternate(7, 0, 30, 8, 9);
    assertEquals(9, row(0, 30)[7]);
    assertEquals("p55", keys());
    assertTrue(other.keys.isEmpty());
  }
}
