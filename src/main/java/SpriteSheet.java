/*
 * Keeps each sheet's frame geometry as int arrays indexed by frame number, filled by
 * GameContext.loadResources through addFrame. measure turns a frame's box into edges at a drawing
 * point, while partCount and part read the four-int groups after the box.
 */
import java.util.Arrays;

/**
 * Frame geometry of one sprite sheet. Each frame is {left offset, top offset, width, height}
 * from the point it is drawn at, followed by four ints per part: x offset, y offset, width and
 * height, also from the drawing point.
 */
public final class SpriteSheet {
  private int[][] frames = new int[0][];

  void addFrame(int frame, int[] geometry) {
    if (frame >= frames.length) {
      // Grows to exactly frame + 1; frames that are skipped stay null.
      frames = Arrays.copyOf(frames, frame + 1);
    }
    frames[frame] = geometry;
  }

  /**
   * Gives left, top, right and bottom of the frame drawn at (x, y). The layout draws every frame
   * unflipped, so flags change nothing here.
   */
  public void measure(int[] r, int frame, int x, int y, int flags) {
    int[] f = frames[frame];
    r[0] = x + f[0];
    r[1] = y + f[1];
    // A frame {-10, -5, 20, 10} drawn at (100, 50) gives 90, 45, 110, 55.
    r[2] = r[0] + f[2];
    r[3] = r[1] + f[3];
  }

  public int partCount(int frame) {
    return (frames[frame].length - 4) / 4;
  }

  /**
   * Gives x offset, y offset, width and height of part p.
   */
  public void part(int frame, int p, int[] r, int flags) {
    System.arraycopy(frames[frame], 4 + p * 4, r, 0, 4);
  }
}
