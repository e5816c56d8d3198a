/*
 * Runs the puzzle: start() builds a random tree of links out from the center cell by flood fill,
 * shuffleBoard() spins every cell, and the player rotates cells until countConnected() reaches
 * every cell from the center. update() advances cell animations at most every 100 ms, applies the
 * cell queued by handleKey() and calls rebuildReach(), which relights reachable cells through
 * their shared lit flags. phase drives the flow: 0 after reset, 1 a 3-second intro, 2 play, 3 won.
 * A cell that starts animating joins movingCells and dirtyCells; painting clears its background,
 * draws its frames, then redraws it at rest through effectCells.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameBoard extends GameCanvas {
  AppState appState = App.canvas;
  int cellWidth;
  int cellHeight;
  int boardX;
  int boardY;
  int columns;
  int rows;
  int minColumn;
  int minRow;
  int maxColumn;
  int maxRow;
  int visibleColumns;
  int visibleRows;
  int cellCount;
  /**
   * Cells reached from the center by the last rebuildReach(); the game is won when it equals
   * cellCount.
   */
  int reachableCount;
  Cell[] cells;
  /**
   * Cells per type 0 to 5, counted once in start(); rotation never changes a type, so
   * findCellOfType can rely on these counts.
   */
  int[] typeCounts;
  int cursorColumn;
  int cursorRow;
  /**
   * pendingCell is set by handleKey and taken by update(); selectedCell holds the rotating cell
   * until its animation ends. Both use -1 for none.
   */
  int pendingCell;
  int selectedCell;
  /**
   * True when the queued rotation is a backward step (key 1001).
   */
  boolean reverse;
  Vector dirtyCells;
  Vector effectCells;
  Vector movingCells;
  int moves;
  long startTime;
  int phase;
  long elapsedBase;
  /**
   * True while the shuffle spins run; input other than key 1000 is swallowed until movingCells
   * empties.
   */
  boolean busy;
  /**
   * 0 until the first scheduleEvent(), which then only schedules.
   */
  long nextEventTime;
  int tick;
  /**
   * Time pause() was called, 0 while running; update() does no game work while it is set.
   */
  long pauseTime;
  // the key that HelpScreen.refresh feeds back in after a restart; 0 is no key
  int lastKey;

  public GameBoard() {
    dirtyCells = new Vector();
    effectCells = new Vector();
    movingCells = new Vector();
    typeCounts = new int[6];
    setTitle("");
    setColor(8, colors[8] + 2);
  }

  final void paintLayers(Graphics g, int flags) {
    super.paintLayers(g, flags);

    // 0x40 redraws cells whose animation ended in their resting frame; 0x80 clears each newly
    // animating cell to background sprite 1 so paintSprites can draw its frames over it.
    if ((flags & 0x40) != 0) {
      for (int i = 0; i < effectCells.size(); i++) {
        ((Cell) effectCells.elementAt(i)).paint(g);
      }
      effectCells.removeAllElements();
    }

    if ((flags & 0x80) != 0) {
      for (int i = 0; i < dirtyCells.size(); i++) {
        Cell c = (Cell) dirtyCells.elementAt(i);
        g.setClip(c.x, c.y, cellWidth, cellHeight);
        drawSprite(g, 1, 0, 0, Graphics.LEFT | Graphics.TOP);
      }
      dirtyCells.removeAllElements();
    }
  }

  final void paintSprites(Graphics g) {
    int[] oldClip = saveClip(g);

    for (int i = 0; i < movingCells.size(); i++) {
      ((Cell) movingCells.elementAt(i)).paintAnim(g);
    }

    restoreClip(g, oldClip);
    paintHints(g);
    super.paintSprites(g);
  }

  final void paintBody(Graphics g) {
    // Cancels the current translation so cells draw at the absolute positions place() gave them.
    int tx = -g.getTranslateX();
    int ty = -g.getTranslateY();
    g.translate(tx, ty);
    int[] oldClip = saveClip(g);

    for (int i = 0; i < cells.length; i++) {
      cells[i].paint(g);
    }

    restoreClip(g, oldClip);
    g.translate(-tx, -ty);
  }

  final void paintScrollBar(Graphics g, int x, int y) {
    // Origin goes 2 pixels above and left of the board; the size passed covers the board plus a
    // 2-pixel frame on each side.
    int tx = -g.getTranslateX() + boardX - 2;
    int ty = -g.getTranslateY() + boardY - 2;
    g.translate(tx, ty);
    super.paintScrollBar(g, 4 + columns * cellWidth, 4 + rows * cellHeight);
    g.translate(-tx, -ty);
  }

  private void paintHints(Graphics g) {
    if (phase == 2 && !busy) {
      int[] oldClip = saveClip(g);
      int cx = boardX + cursorColumn * cellWidth - 2;
      int cy = boardY + cursorRow * cellHeight - 2;
      int hw = getSpriteWidth(6);
      int vh = getSpriteHeight(7);
      // The frame marches with tick: vx cycles from 0 to hw - 1 and hy shifts the vertical edges
      // by the same fraction of vh, e.g. hw 8, vh 4, tick 13 gives vx 5 and hy 2.
      int vx = tick % hw;
      int hy = vx * vh / hw;
      g.translate(cx, cy);
      g.setClip(0, 0, 2 + cellWidth + getSpriteWidth(7), 2 + cellHeight + getSpriteHeight(6));
      // Each edge draws its sprite twice, one length apart, so the scrolling strip leaves no gap
      // inside the clip.
      drawSprite(g, 6, 1 + vx - hw, 0, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 6, 1 + vx, 0, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 6, cellWidth + 3 - vx, cellHeight + 2, Graphics.RIGHT | Graphics.TOP);
      drawSprite(g, 6, cellWidth + 3 + hw - vx, cellHeight + 2,
          Graphics.RIGHT | Graphics.TOP);
      drawSprite(g, 7, 0, 1 - hy, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 7, 0, 1 + vh - hy, Graphics.LEFT | Graphics.TOP);
      drawSprite(g, 7, cellWidth + 2, cellHeight + 3 - vh + hy,
          Graphics.LEFT | Graphics.BOTTOM);
      drawSprite(g, 7, cellWidth + 2, cellHeight + 3 + hy,
          Graphics.LEFT | Graphics.BOTTOM);
      g.translate(-cx, -cy);
      restoreClip(g, oldClip);
    }
  }

  final void reset() {
    phase = 0;
    title = "";
    updateMode();
    // Matches the 22 x 18 clip in Cell.drawSprite.
    cellHeight = 18;
    cellWidth = 22;
    visibleColumns = getContentWidth() / cellWidth;
    visibleRows = getBodyHeight() / cellHeight;
  }

  private void updateMode() {
    // Phase 2 while busy falls through to the default footer.
    switch (phase) {
    case 3:
      setFooterByIds(42, -1);
      break;
    case 2:
      if (!busy) {
        setFooterByIds(9, 8);
        break;
      }
    default:
      setFooterByIds(-1, 8);
    }
  }

  final boolean handleKey(int key) {
    if (busy && key != 1000) {
      return true;
    }

    switch (key) {
    case Canvas.UP:
      cursorRow--;
      // Cursor moves wrap around at the board edges.
      if (cursorRow <= minRow - 1) {
        cursorRow = maxRow;
      }
      break;
    case Canvas.LEFT:
      cursorColumn--;
      if (cursorColumn <= minColumn - 1) {
        cursorColumn = maxColumn;
      }
      break;
    case Canvas.RIGHT:
      cursorColumn++;
      if (cursorColumn >= maxColumn + 1) {
        cursorColumn = minColumn;
      }
      break;
    case Canvas.DOWN:
      cursorRow++;
      if (cursorRow >= maxRow + 1) {
        cursorRow = minRow;
      }
      break;
    case Canvas.FIRE:
    case 1001:
      if (phase == 2) {
        // One rotation at a time: a press is dropped while another is queued or still animating.
        if (pendingCell == -1 && selectedCell == -1 && !busy) {
          pendingCell = cellIndex(cursorColumn, cursorRow);
          reverse = key == 1001;
        }
      } else if (phase == 3) {
        phase = 0;
        appState.nextState = 17;
      }
      break;
    case 1000:
      // false leaves key 1000 to the caller.
      return false;
    }

    return true;
  }

  final void addEffect(Cell c) {
    movingCells.addElement(c);
    dirtyCells.addElement(c);
    requestRepaint(0x80);
  }

  final void update() {
    if (pauseTime == 0L) {
      // A cell whose stepAnim() returns false leaves the list, and i steps back so the next cell
      // is not skipped.
      if (App.canvas.now > elapsedBase + 100L) {
        elapsedBase = App.canvas.now;

        if (movingCells.size() > 0) {
          App.canvas.requestRepaint();
          for (int i = 0; i < movingCells.size(); i++) {
            Cell c = (Cell) movingCells.elementAt(i);
            if (!c.stepAnim()) {
              onCellSettled(c);
              movingCells.removeElementAt(i);
              --i;
            }
          }
        }
      }

      switch (phase) {
      case 2:
        if (busy) {
          // Once every spin is done, reach is rebuilt and newly lit cells animate on before input
          // unlocks.
          if (movingCells.size() == 0) {
            rebuildReach();
            for (int i = 0; i < cells.length; i++) {
              cells[i].settle(true);
            }

            busy = false;
            updateMode();
          }
        } else {
          // moves drops by one per update during play and by 100 more per rotation.
          setMoves(moves - 1);

          if (pendingCell >= 0) {
            selectedCell = pendingCell;
            pendingCell = -1;
            cells[selectedCell].rotate(reverse ? -1 : 1);
            // Reach is rebuilt as the rotation starts, so dark cells fade at once; newly lit ones
            // wait for onCellSettled.
            rebuildReach();
            setMoves(moves - 100);

            if (phase != 3) {
              MusicPlayer.playTrack(3);
            }
          }

          // Idle bounces only start while no rotation is in progress.
          if (selectedCell == -1) {
            for (int i = 0; i < cells.length; i++) {
              cells[i].powerUp();
            }
          }

          scheduleEvent();
          tick++;
        }
        break;
      case 1:
        // After 3000 ms of intro, play starts with the board shuffled and moves at half the full
        // value.
        if (App.canvas.now - startTime > 3000L) {
          phase = 2;
          shuffleBoard();
          setMoves(toTicks(cellCount) / 2);
        } else {
          int elapsed = (int) (App.canvas.now - startTime);
          // Division runs first below: 25 cells give 250000 / 2 / 3000 = 41, so moves runs from 41
          // * 6000 = 246000 down to 123000.
          int total = toTicks(cellCount);

          // Counts down from the full value to half of it over the intro
          setMoves(total / 2 / 3000 * (6000 - elapsed));
        }
        break;
      case 3:
        for (int i = 0; i < cells.length; i++) {
          cells[i].powerDown();
        }

        scheduleEvent();
      }
    }

    super.update();
  }

  private int cellIndex(int column, int row) {
    return row * columns + column;
  }

  private int findCellOfType(int type) {
    if (typeCounts[type] > 0) {
      // Returns the pick-th cell of that type in index order, a uniform choice among
      // typeCounts[type] cells, or -1 when there are none.
      int pick = randomInt(typeCounts[type]);
      int n = 0;

      for (int i = 0; i < cells.length; i++) {
        if (cells[i].type == type && n++ == pick) {
          return i;
        }
      }
    }

    return -1;
  }

  final void start() {
    columns = appState.cols;
    rows = appState.rows;
    minColumn = 0;
    minRow = 0;
    maxColumn = columns - 1;
    maxRow = rows - 1;
    cellCount = columns * rows;

    // Cells are reused when the size is unchanged; place() resets every one of them either way.
    if (cells == null || cells.length != cellCount) {
      cells = new Cell[cellCount];
      for (int i = 0; i < cells.length; i++) {
        cells[i] = new Cell(i);
      }
    }

    int center = centerIndex();
    cursorColumn = center % columns;
    cursorRow = center / columns;
    // Centers the grid in the content area, offset by colors[8] and, vertically, by the title
    // height.
    boardX = colors[8] + (getContentWidth() - columns * cellWidth) / 2;
    boardY = colors[8] + titleHeight + (getBodyHeight() - rows * cellHeight) / 2;

    for (int i = 0; i < cells.length; i++) {
      cells[i].place(boardX + i % columns * cellWidth,
          boardY + i / columns * cellHeight);
    }

    // Passing the center as its own parent gives it no link back.
    floodFill(center, center);
    // The center keeps the orientation the fill gave it but becomes type 5.
    cells[center].type = 5;

    for (int i = 0; i < 6; i++) {
      typeCounts[i] = 0;
    }

    for (int i = 0; i < cells.length; i++) {
      typeCounts[cells[i].type]++;
    }

    random.setSeed(App.canvas.now);
    startTime = appState.now;
    busy = false;
    requestRepaint(2);
    movingCells.removeAllElements();
    dirtyCells.removeAllElements();
    effectCells.removeAllElements();
    selectedCell = -1;
    pendingCell = -1;
    pauseTime = 0L;
    setMoves(toTicks(cellCount));

    // With hints on, the solved board stays visible through the phase-1 intro before it is
    // shuffled.
    if (appState.hintsOn) {
      phase = 1;
    } else {
      phase = 2;
      shuffleBoard();
    }

    updateMode();
  }

  final void pause() {
    if (pauseTime == 0L) {
      pauseTime = appState.now;
    }
  }

  final void resume() {
    // Shifting both time bases by the paused span keeps the intro timer and the 100 ms step clock
    // from jumping.
    if (pauseTime > 0L) {
      long delta = appState.now - pauseTime;
      pauseTime = 0L;
      elapsedBase += delta;
      startTime += delta;
    }
  }

  private void setMoves(int value) {
    moves = value;

    if (moves < 0) {
      moves = 0;
    }

    setTitle(App.formatString(23, 1, Integer.toString(moves)));
  }

  final void tick(Arrow sprite) {
    switch (sprite.state) {
    case 0:
      // State-0 sprites inside the screen width restart at a jittered position instead of taking
      // the default handling.
      if (sprite.x > 0 && sprite.x < width) {
        sprite.start(0, jitter(width), jitter(height));
      } else {
        super.tick(sprite);
      }
      break;
    case 2:
    case 5:
      spawnEffect(3, sprite.x, -30);
      break;
    default:
      super.tick(sprite);
    }
  }

  private void onCellSettled(Cell cell) {
    // When the player's rotating cell finishes, newly lit cells animate on, the next press is
    // allowed and the win is checked.
    if (cell.index == selectedCell) {
      for (int i = 0; i < cells.length; i++) {
        cells[i].settle(true);
      }

      selectedCell = -1;
      checkWin();
    }

    // Every finished cell is queued for a resting redraw.
    effectCells.addElement(cell);
    requestRepaint(0x40);
  }

  private void scheduleEvent() {
    // Runs only once nextEventTime has passed; after a win the next event comes 1 s later,
    // otherwise 6 s plus randomInt(60000) ms later.
    if (nextEventTime < App.canvas.now) {
      long next = App.canvas.now + 1000L;

      if (phase != 3) {
        next += 5000 + randomInt(60000);
      }

      // The first call only sets the time.
      if (nextEventTime != 0L) {
        switch (randomInt(3)) {
        case 0:
          if (!effects[0].active) {
            int y = 0;
            int x = 0;
            int w = 0;
            int side = randomInt(3);

            // Side 0 sweeps along a footer label, sides 1 and 2 just below or above the board;
            // effect 0's target is the far end of that strip at y = height.
            switch (side) {
            case 0:
              y = getSpriteY();
              side = randomInt(2);

              // Returning here skips the update of nextEventTime, so another try comes on the next
              // update.
              if (footerLabels[side] == null) {
                return;
              }

              if (side == 0) {
                x = 0;
                w = getFooterWidth(0) + 9 - 4;
              } else {
                w = getFooterWidth(1) + 9;
                x = width - w;
              }
              break;
            case 1:
            case 2:
              x = boardX - 2;
              w = cellWidth * columns + Theme.colors.length + 4;

              if (side == 1) {
                y = boardY + rows * cellHeight - effects[0].h + 2;
              } else {
                y = boardY - Theme.colors.length - effects[0].h - 2;
              }
            }

            spawnEffect(6, x, y);
            effects[0].targetX = x + w;
            effects[0].targetY = height;
          }
          break;
        case 1:
          if (phase == 3) {
            int idx;
            Cell cell;

            if ((idx = findCellOfType(4)) >= 0) {
              cell = cells[idx];

              // After a win, a random type-4 cell that has finished powering down gets effect 100
              // near its center, unless effect slot 2 is already in state 100.
              if (cell.stoppedKind == 4 && effects[2].state != 100) {
                spawnEffect(100, cells[idx].x + cellWidth / 2 - 10, cells[idx].y
                    + cellHeight / 2 - 18);
              }
            }
          } else {
            spawnEffect(0, randomInt(getContentWidth()), randomInt(getBodyHeight()));
          }
          break;
        case 2:
          // Effect 2 or 5 at a random spot in the lower two thirds of the body.
          spawnEffect(chance(70) ? 2 : 5, randomInt(getContentWidth()),
              getBodyHeight() / 3 + randomInt(2 * getBodyHeight() / 3));
        }
      }

      nextEventTime = next;
    }
  }

  /**
   * Moves units: 10000 per cell.
   */
  private static int toTicks(int count) {
    return count * 10000;
  }

  /**
   * Same units for the largest grid that fits on screen.
   */
  final int maxSize() {
    return toTicks(visibleColumns * visibleRows);
  }

  /**
   * Random depth-first fill: each unfilled neighbor is linked to this cell and filled in turn, and
   * a cell left with no free neighbor links only back to its parent.
   */
  private void floodFill(int node, int parent) {
    Cell cell = cells[node];
    int[] neighbors = shuffledNeighbors(node, parent);

    for (int i = 0; i < neighbors.length; i++) {
      int neighbor = neighbors[i];

      // Stopping at three links keeps masks away from 15, which typeOfLinks maps to no piece.
      if (cell.type == 3) {
        return;
      }

      if (neighbor != -1 && cells[neighbor].type == 0) {
        connectCells(node, parent, neighbor);
        floodFill(neighbor, node);
      }
    }

    if (cell.type == 0) {
      connectCells(node, parent, -1);
    }
  }

  private int directionBits(int fromIndex, int toIndex) {
    // Returns fromIndex's link bit toward toIndex in Cell.dirBits order: one index lower gives 8
    // (left), one row up gives 1; a negative or non-adjacent index gives 0.
    if (toIndex >= 0) {
      int d = fromIndex - toIndex;

      if (d == 1) {
        return 8;
      }

      if (d == -1) {
        return 2;
      }

      if (d == columns) {
        return 1;
      }

      if (d == -columns) {
        return 4;
      }
    }

    return 0;
  }

  private void connectCells(int index, int fromIndex, int toIndex) {
    Cell cell;
    // ORs the links toward both neighbors into the existing mask, then setConnections picks the
    // matching type and orientation.
    int bits = (cell = cells[index]).connections();
    bits |= directionBits(index, fromIndex);
    cell.setConnections(bits | directionBits(index, toIndex));
  }

  private int[] neighborsOf(int index) {
    // Above, right, below, left, the same order as Cell.dirBits; indices may lie off the board and
    // callers filter them.
    return new int[] {
      index - columns, index + 1, index + columns, index - 1
    };
  }

  private int[] shuffledNeighbors(int index, int exclude) {
    int[] neighbors = neighborsOf(index);
    int[] result = {
      -1, -1, -1, -1
    };
    // true means the direction is still unused.
    boolean[] used = {
      true, true, true, true
    };
    int picked = 0;
    int row = index / columns;

    while (true) {
      int dir;

      // Draws directions at random until all four are used; each fills the next result slot, or
      // leaves -1 there when rejected, so valid neighbors come in random order with gaps.
      if (used[dir = randomInt(4)]) {
        used[dir] = false;
        int neighbor = neighbors[dir];
        int neighborCol = neighbor % columns;
        int neighborRow = neighbor / columns;

        // Range checks come before cells[neighbor], so negative or oversized indices are never
        // read; the same-row test stops left and right steps from wrapping, e.g. on a 5-wide board
        // index 5's left neighbor 4 is on row 0.
        if ((Cell.dirBits[dir] == 2 || Cell.dirBits[dir] == 8)
            && row != neighborRow || neighborCol < minColumn
            || neighborCol > maxColumn || neighborRow < minRow
            || neighborRow > maxRow || cells[neighbor].type != 0
            || neighbor == exclude) {
          neighbors[dir] = -1;
        } else {
          result[picked] = neighbor;
        }

        if (++picked >= 4) {
          return result;
        }
      }
    }
  }

  private void shuffleBoard() {
    // busy locks input until every spin finishes; all cells but the center start unlit.
    busy = true;
    MusicPlayer.playTrack(1);

    for (int i = 0; i < cells.length; i++) {
      cells[i].lit = false;
    }

    cells[centerIndex()].lit = true;

    int length = Cell.dirBits.length;

    for (int i = 0; i < cells.length; i++) {
      // steps is offset by length so it can be negative; 0 becomes a full turn of length steps, so
      // every cell still spins.
      int steps = randomInt(length * 2 + 1) - length;

      if (steps == 0) {
        steps = length;
      }

      cells[i].rotate(steps);
      // A random start delay staggers the spins.
      cells[i].setDelayTicks(randomInt(length * 2));
    }
  }

  private int centerIndex() {
    // Middle cell, rounding down: a 5 x 4 board gives 2 + 1 * 5 = 7.
    return (maxColumn + minColumn) / 2 + (maxRow + minRow) / 2 * columns;
  }

  private void rebuildReach() {
    // latch() must run first because countConnected uses lit as its visited mark; settle(false)
    // then fades at once cells that lost power, while newly lit ones wait for a later
    // settle(true).
    for (int i = 0; i < cells.length; i++) {
      cells[i].latch();
    }

    int center = centerIndex();
    reachableCount = countConnected(center, center);

    for (int i = 0; i < cells.length; i++) {
      cells[i].settle(false);
    }
  }

  private void checkWin() {
    if (reachableCount == cellCount) {
      phase = 3;
      nextEventTime = App.canvas.now + 1000L;
      updateMode();
      MusicPlayer.playTrack(2);
    }
  }

  private int countConnected(int index, int parent) {
    // Depth-first count from the center; a cell counts only if it links back toward the cell it
    // was entered from.
    int[] neighbors = connectedNeighbors(index, parent);
    int count = 0;

    if (neighbors != null) {
      count++;
      cells[index].lit = true;

      for (int i = 0; i < neighbors.length; i++) {
        if (neighbors[i] >= 0 && !cells[neighbors[i]].lit) {
          count += countConnected(neighbors[i], index);
        }
      }
    }

    return count;
  }

  private int[] connectedNeighbors(int index, int parent) {
    int conn = cells[index].connections();
    int incoming;

    // The root, whose parent is itself, has incoming 0 and always passes.
    if (((incoming = directionBits(index, parent)) & conn) == 0
        && incoming != 0) {
      return null;
    }

    // Dropping the parent link stops the walk going back: with 5 columns, cell 6 entered from 1
    // has incoming 1, so links 5 leave 4, the cell below, index 11.
    conn -= incoming;
    int[] neighbors = neighborsOf(index);
    int y = index / columns;

    for (int i = 0; i < neighbors.length; i++) {
      int x = neighbors[i] % columns;
      int yn = neighbors[i] / columns;

      // Keeps only linked directions that stay on the board and, for left and right, on the same
      // row.
      if ((conn & Cell.dirBits[i]) == 0
          || (Cell.dirBits[i] == 2 || Cell.dirBits[i] == 8) && y != yn
          || x < minColumn || x > maxColumn || yn < minRow || yn > maxRow) {
        neighbors[i] = -1;
      }
    }

    return neighbors;
  }
}
