/*
 * Holds one board cell: a piece type and orientation that select a 4-bit link mask, plus a small
 * animation state machine. GameBoard sets link masks while building the board, reads connections()
 * to trace power, rotates cells and calls stepAnim() on a timer while a cell is in its moving
 * list. startAnim() puts an idle cell on that list; once stepAnim() returns false the board drops
 * it, and paint() draws the resting frame.
 */
import javax.microedition.lcdui.Graphics;

public final class Cell {
  /**
   * Link bit per direction index, in the same order as GameBoard.neighborsOf: 1 above, 2 right, 4
   * below, 8 left.
   */
  static final int[] dirBits = {
          1, 2, 4, 8
  };

  /**
   * Link mask for types 1 to 5 (row type - 1) at each orientation; type 2 alternates 10 and 5, two
   * opposite links, so every second orientation looks the same.
   */
  static final int[][] typeLinks = {
          { 9, 3, 6, 12 }, { 10, 5, 10, 5 }, { 11, 7, 14, 13 }, { 1, 2, 4, 8 },
          { 1, 2, 4, 8 }
  };

  // Piece type and orientation for each connection bitmask
  static final int[][] typeOfLinks = {
          { -1, -1 }, { 4, 0 }, { 4, 1 }, { 1, 1 }, { 4, 2 }, { 2, 1 }, { 1, 2 },
          { 3, 1 }, { 4, 3 }, { 1, 0 }, { 2, 0 }, { 3, 0 }, { 1, 3 }, { 3, 3 },
          { 3, 2 }, { -1, -1 }
  };

  public int type;
  public int orientation;
  public int index;
  public int x;
  public int y;
  public boolean lit;
  public boolean wasLit;

  /**
   * Index into animTable, or -1 when idle and off the board's moving list.
   */
  int animKind;
  /**
   * animStep counts up from 0, or down from |animSteps| - 1 when animSteps is negative (a backward
   * run).
   */
  int animStep;
  int animBase;
  int animStartOrientation;
  int animSteps;
  int delay;
  /**
   * Kind 3 or 4 whose last frame paint() keeps showing after it finishes; once set, powerDown()
   * does nothing.
   */
  int stoppedKind;

  // Base sprite row for each piece type
  static final int[] kindOffsets = {
          -1, 13, 28, 23, 5, 8
  };

  // Per animation kind: sprite base, row offset, frame count, frame step, frames per orientation
  static final int[][] animTable = {
          { 121, 0, 4, 1, 3 }, { 121, 0, 3, -1, 65535 }, { 121, -2, 3, -1, 65535 },
          { 121, -5, 2, -1, 65535 }, { 12, -kindOffsets[4], 16, 1, 65535 }
  };

  public Cell(int index) {
    this.index = index;
  }

  final void place(int x, int y) {
    setState(0, 0);
    this.x = x;
    this.y = y;
    lit = true;
    animKind = -1;
    stoppedKind = -1;
  }

  final void rotate(int steps) {
    if (type != 0) {
      // For negative steps the orientation turns before startAnim, so the frames play backward
      // from the old orientation to the new one; for positive steps it turns after. Four steps
      // give mod 0: a full animated turn that keeps the orientation.
      int mod = steps % dirBits.length;

      if (steps < 0) {
        orientation = (orientation + mod + dirBits.length) % dirBits.length;
      }

      startAnim(0, steps);

      if (steps > 0) {
        orientation = (orientation + mod) % dirBits.length;
      }
    }
  }

  private void setState(int type, int orientation) {
    this.type = type;
    this.orientation = orientation;
  }

  final int connections() {
    if (type >= 1 && type <= 5) {
      return typeLinks[type - 1][orientation];
    }
    return 0;
  }

  final void setConnections(int bits) {
    setState(typeOfLinks[bits][0], typeOfLinks[bits][1]);
  }

  /**
   * Saving lit and clearing it lets GameBoard reuse lit as its visited mark, while settle()
   * compares against the saved value.
   */
  final void latch() {
    wasLit = lit;
    lit = false;
  }

  private void startAnim(int kind, int steps) {
    int[] entry = animTable[kind];

    // An idle cell joins the board's moving list; if a lower-numbered kind is running, the new
    // request is dropped.
    if (animKind == -1) {
      App.canvas.board.addEffect(this);
    } else if (animKind < kind) {
      return;
    }

    // One full run of frames plus a further orientation's worth per extra step: kind 0 with 3
    // steps gives 4 + 2 * 3 = 10.
    animSteps = entry[2] + (Math.abs(steps) - 1) * entry[4];

    // Restarting the same kind keeps animStep, so a reversal continues from the current frame.
    if (animKind != kind) {
      animStep = steps > 0 ? 0 : animSteps - 1;
    }

    animKind = kind;

    if (steps < 0) {
      animSteps *= -1;
    }

    animBase = kindOffsets[type] + entry[1];
    animStartOrientation = orientation;
    delay = 0;
  }

  public final boolean stepAnim() {
    if (delay-- > 0) {
      return true;
    }

    if (animKind != -1 && animSteps != 0) {
      boolean forward = animSteps > 0;
      animStep += forward ? 1 : -1;

      if (animKind == 4) {
        delay = 2;
      }

      if (forward && animStep < animSteps || !forward && animStep >= 0) {
        return true;
      }

      if (animKind == 4 || animKind == 3) {
        stoppedKind = animKind;
      }

      // Kind 2 bounces: a finished forward run steps back onto its last frame and replays the same
      // kind backward down to frame 0.
      if (animKind == 2 && forward) {
        animStep--;
        startAnim(2, -1);
        return true;
      }
    }

    animKind = -1;
    return false;
  }

  public final void settle(boolean on) {
    // GameBoard passes false to fade newly dark cells at once, and true later for newly lit ones.
    if (lit != wasLit && lit == on) {
      startAnim(1, lit ? 1 : -1);
      delay = 0;
    }
  }

  public final void powerUp() {
    if (lit && animKind == -1 && (type == 3 || type == 4)) {
      startAnim(2, 1);
      setDelay(50, 20);
    }
  }

  public final void powerDown() {
    if (animKind == -1 && stoppedKind == -1) {
      if (type == 3) {
        startAnim(3, 1);
        setDelay(10, 10);
      }

      if (type == 4) {
        startAnim(4, 1);
        setDelay(10, 50);
      }
    }
  }

  private void setDelay(int base, int range) {
    delay = base + GameCanvas.randomInt(range);
  }

  public final void setDelayTicks(int ticks) {
    this.delay = ticks;
  }

  public final void paint(Graphics g) {
    if (stoppedKind != -1) {
      int[] entry = animTable[stoppedKind];
      // Last frame of the stopped kind: kind 3 on type 3 gives 23 - 5 + (-1) * (2 - 1) = 17.
      int offset = kindOffsets[type] + entry[1] + entry[3] * (entry[2] - 1);

      drawSprite(g, entry[0], offset, orientation);
    } else if (type != 0 && animKind == -1) {
      drawSprite(g, 121, kindOffsets[type]
          + (lit && type != 5 ? -2 : 0), orientation);
    }
  }

  public final void paintAnim(Graphics g) {
    // The frame offset is split by frames per orientation: kind 0 at animStep 3 shows row animBase
    // one orientation past the start; kinds with 65535 keep their start orientation.
    int[] entry = animTable[animKind];
    int offset = animStep * entry[3];

    drawSprite(g, entry[0], animBase + offset % entry[4],
      (animStartOrientation + offset / entry[4]) % dirBits.length);
  }

  private void drawSprite(Graphics g, int sprite, int index, int frame) {
    // Each sprite row holds four frames, one per orientation.
    g.setClip(x, y, 22, 18);
    GameCanvas.drawSprite(g, sprite + 4 * index + frame, x, y,
      Graphics.LEFT | Graphics.TOP);
  }
}
