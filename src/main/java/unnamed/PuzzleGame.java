/*
 * Runs the board of a piece-shooting puzzle on an 11-by-8 cell array in which every second row is
 * offset by half a cell and holds seven pieces, so each cell has six neighbours. startGame builds
 * the board, its link bits and the shared generator, and must run before the other board methods.
 * advanceTurn or setupLevel places a shot, and nextStep moves it through simulateStep until it
 * attaches, leaving its column and row in cursorX and cursorY. clearCursorGroup and markFloating
 * flag matched and unsupported pieces and add them to pendingPoints, which advanceCounter spends
 * 47 at a time. shuffleRows pushes the board down a row.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;

// Cell layout: low nibble = piece kind (-1 marks the unused slot of an offset row),
// 0x10 = marked for removal, 0x40 = visited, 0xff00 = links to neighbours of the same kind,
// 0xff0000 = links to occupied neighbours.
public final class PuzzleGame implements Fonts {
    /**
     * Shot position in whole pixels, copied in and out of the state array by advance; scaledShotX
     * and scaledShotY hold the same point times 1000.
     */
    public int shotX;
    /**
     * Kind of the piece in flight; advanceTurn and setupLevel move nextPiece into it before
     * drawing a new nextPiece.
     */
    public int lastPiece;
    /**
     * Running count of occupied cells, kept by hand: each placement adds one, startGame and
     * shuffleRows subtract pieces overwritten by -1, and clearGroup and markFloating subtract what
     * they flag.
     */
    public int pieceCount = 0;
    public int shotY;
    /**
     * Index 0..42 into offsetX and offsetY; 21 is straight up, lower values travel left and higher
     * values travel right.
     */
    public int shotAngle;
    /**
     * The three sizes must agree, cellCount being rowCount times columnCount (11 * 8 = 88),
     * because every index formula below assumes it; they are static and shared by all instances.
     */
    public static int cellCount = 88;
    public static int rowCount = 11;
    public static int columnCount = 8;
    /**
     * Kinds used for the starting rows in startGame: 1..6.
     */
    public static int pieceKinds = 6;
    /**
     * Shot position in thousandths of a pixel, so that direction steps smaller than one pixel add
     * up over several calls of nextStep.
     */
    private int scaledShotX;
    private int scaledShotY;
    /**
     * Set by computeBonuses to 3 plus the number of distinct kinds on the board.
     */
    public byte score = 0;
    /**
     * Column and row where the last shot attached, taken from state[2] and state[3];
     * clearCursorGroup starts its search there.
     */
    public int cursorX;
    /**
     * One flag per column for pickFreeColumn: a column flagged 1 is avoided until every column is
     * flagged and the array is reset.
     */
    public static byte[] occupied;
    public int cursorY;
    /**
     * Bit k-1 set means kind k was met by scanPlacements; drawPiece only returns kinds whose bit
     * is set.
     */
    private int mask;
    /**
     * Heading of the outline walk shared by scanPlacements and nextCell, 0..5 in the order
     * upper-left, upper-right, right, lower-right, lower-left, left.
     */
    private int direction;
    /**
     * Shared generator, replaced on each startGame; nextInt() >>> 1 drops the sign bit so the
     * following % always yields a value of zero or more.
     */
    public static Random random;
    /**
     * Cell size in pixels as handed to simulateStep, and the spacing used to place new shots.
     */
    private int level = 12;
    public int nextPiece;
    /**
     * Per-angle x step scaled by 1000: entry 21 is 0 and entries a and 42 - a are negatives of
     * each other, which is what the wall bounce in simulateStep relies on.
     */
    public static final int[] offsetX = {
            -994, -984, -970, -951, -927, -898, -866, -829, -788, -743, -694, -642,
            -587, -529, -469, -406, -342, -275, -207, -139, -69, 0, 69, 139, 207,
            275, 342, 406, 469, 529, 587, 642, 694, 743, 788, 829, 866, 898, 927,
            951, 970, 984, 994
    };
    /**
     * Per-angle y step scaled by 1000; every entry is negative, so a shot only moves upward, and
     * entries a and 42 - a are equal, with -1000 at entry 21.
     */
    public static final int[] offsetY = {
            -104, -173, -241, -309, -374, -438, -499, -559, -615, -669, -719, -766,
            -809, -848, -882, -913, -939, -961, -978, -990, -997, -1000, -997, -990,
            -978, -961, -939, -913, -882, -848, -809, -766, -719, -669, -615, -559,
            -499, -438, -374, -309, -241, -173, -104
    };
    /**
     * First row still in play: shuffleRows with clearTop moves it down, scanPlacements starts its
     * walks from it and simulateStep snaps shots into it.
     */
    private static int topRow = 0;
    /**
     * Static, so shared by all instances; only mode 0 recomputes score through computeBonuses.
     */
    private static int mode = 0;
    private static byte bonusCount;
    public int turns;
    /**
     * Holds int[9] spawn states from createPieceState, in the layout simulateStep uses.
     */
    public Vector history = new Vector();
    /**
     * startGame sets this to startOffset and penalty to its negative.
     */
    public int offset = 12;
    public int moves = 0;
    /**
     * Sum of pieces flagged by clearGroup and markFloating; advanceCounter takes 47 at a time from
     * it.
     */
    public int pendingPoints;
    /**
     * While nonzero, advanceCounter leaves every counter unchanged.
     */
    public int lockFlag;
    public int pointer;
    /**
     * Board in row-major order, index = column + columnCount * row, with the bit layout described
     * above.
     */
    public int[] cells;
    public int penalty;
    public int shotsCount;
    public int fallTotal;

    /**
     * Only stores the cell size; cells and random do not exist until startGame runs.
     */
    public PuzzleGame(int level) {
        this.level = level;
    }

    /**
     * Picks the next kind at random from those scanPlacements recorded in mask, falling back to
     * kind 1 when the mask is empty. Each draw covers 1..8 and repeats until the kind's bit is
     * set; with mask 0b100101, for example, only kinds 1, 3 and 6 can come out.
     */
    private int drawPiece() {
        scanPlacements();
        if (mask == 0) {
            mask = 1;
        }
        int piece;
        do {
            piece = (random.nextInt() >>> 1) % 8 + 1;
        } while ((mask & 1 << piece - 1) == 0);
        return piece;
    }

    /**
     * Sets score to 3 plus the number of distinct kinds 1..8 on the board. Each kind owns one hex
     * digit of kindBits, so a board holding kinds 1, 2 and 5 gives kindBits 0x10011, bonusCount 3
     * and score 6.
     */
    private void computeBonuses() {
        int kindBits = 0;
        int kind5Bit = 0x10000;
        int kind6Bit = 0x100000;
        int kind7Bit = 0x1000000;
        int kind8Bit = 0x10000000;
        bonusCount = 0;
        score = 3;
        byte index = 0;
        do {
            if (index >= cellCount) {
                break;
            }
            int kind = cells[index] & 0xf;
            // Skips empty cells and -1 slots; a flagged cell keeps its kind in the low nibble and
            // still counts.
            if (cells[index] > 0 && kind > 0) {
                if (kind == 1) {
                    kindBits |= 1;
                } else if (kind == 2) {
                    kindBits |= 16;
                } else if (kind == 3) {
                    kindBits |= 256;
                } else if (kind == 4) {
                    kindBits |= 0x1000;
                } else if (kind == 5) {
                    kindBits |= kind5Bit;
                } else if (kind == 6) {
                    kindBits |= kind6Bit;
                } else if (kind == 7) {
                    kindBits |= kind7Bit;
                } else if (kind == 8) {
                    kindBits |= kind8Bit;
                }
            }
            index++;
        } while (true);
        if (kindBits > 0) {
            if ((kindBits & 1) == 1) {
                bonusCount++;
            }
            if ((kindBits & 16) == 16) {
                bonusCount++;
            }
            if ((kindBits & 256) == 256) {
                bonusCount++;
            }
            if ((kindBits & 0x1000) == 0x1000) {
                bonusCount++;
            }
            if ((kindBits & kind5Bit) == kind5Bit) {
                bonusCount++;
            }
            if ((kindBits & kind6Bit) == kind6Bit) {
                bonusCount++;
            }
            if ((kindBits & kind7Bit) == kind7Bit) {
                bonusCount++;
            }
            if ((kindBits & kind8Bit) == kind8Bit) {
                bonusCount++;
            }
        }
        score += bonusCount;
    }

    /**
     * Adds link bits to every occupied cell for each occupied neighbour, in 0xff0000, and for each
     * neighbour of the same kind, in 0xff00. Bits are only ORed in and never cleared here, so a
     * second call after a placement just adds the new links; clearFlags and markFloating are what
     * take links away.
     */
    public final void updateNeighbors() {
        for (int row = 0; row < rowCount; row++) {
            // a row whose last cell is -1 is offset by half a cell
            boolean shifted = false;
            if (cells[(columnCount - 1) + columnCount * row] == -1) {
                shifted = true;
            }
            for (int col = 0; col < columnCount; col++) {
                // In a shifted row the cells above and below sit at columns col and col + 1 of
                // those rows, hence the (shifted ? 1 : 0) added to index ± columnCount; an
                // unshifted row uses columns col - 1 and col.
                int index = col + columnCount * row;
                int neighbor;
                int kind;
                if (cells[index] > 0 && (kind = cells[index] & 0xf) > 0) {
                    // Column 0 has no left neighbour; in an unshifted row its lower-left and
                    // upper-left cells would fall at the far end of another row, so those are
                    // tested only when the row is shifted.
                    if (col == 0) {
                        if ((neighbor = cells[index + 1] & 0xf) > 0) {
                            cells[index] |= 0x40000;
                        }
                        // neighbor still holds the kind read just above, so an empty or -1
                        // neighbour never matches a real kind.
                        if (neighbor == kind) {
                            cells[index] |= 0x400;
                        }
                        if (row != rowCount - 1) {
                            if ((neighbor = cells[(index + columnCount) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x80000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x800;
                            }
                            if (shifted) {
                                if ((neighbor = cells[index + columnCount] & 0xf) > 0) {
                                    cells[index] |= 0x100000;
                                }
                                if (neighbor == kind) {
                                    cells[index] |= 0x1000;
                                }
                            }
                        }
                        if (row > 0) {
                            if ((neighbor = cells[(index - columnCount) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x20000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x200;
                            }
                            if (shifted) {
                                if ((neighbor = cells[index - columnCount] & 0xf) > 0) {
                                    cells[index] |= 0x10000;
                                }
                                if (neighbor == kind) {
                                    cells[index] |= 0x100;
                                }
                            }
                        }
                    } else
                    if ((shifted && col == columnCount - 2) || (!shifted && col == columnCount - 1)) {
                        if ((neighbor = cells[index - 1] & 0xf) > 0) {
                            cells[index] |= 0x200000;
                        }
                        if (neighbor == kind) {
                            cells[index] |= 0x2000;
                        }
                        if (row != rowCount - 1) {
                            if ((neighbor = cells[(index + columnCount) - 1 + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x100000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x1000;
                            }
                            if (shifted) {
                                if ((neighbor = cells[index + columnCount + (shifted ? 1 : 0)] & 0xf) > 0) {
                                    cells[index] |= 0x80000;
                                }
                                if (neighbor == kind) {
                                    cells[index] |= 0x800;
                                }
                            }
                        }
                        if (row > 0) {
                            if ((neighbor = cells[(index - (columnCount + 1)) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x10000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x100;
                            }
                            if (shifted) {
                                if ((neighbor = cells[(index - columnCount) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                    cells[index] |= 0x20000;
                                }
                                if (neighbor == kind) {
                                    cells[index] |= 0x200;
                                }
                            }
                        }
                    } else {
                        if ((neighbor = cells[index + 1] & 0xf) > 0) {
                            cells[index] |= 0x40000;
                        }
                        if (neighbor == kind) {
                            cells[index] |= 0x400;
                        }
                        if ((neighbor = cells[index - 1] & 0xf) > 0) {
                            cells[index] |= 0x200000;
                        }
                        if (neighbor == kind) {
                            cells[index] |= 0x2000;
                        }
                        if (row != rowCount - 1) {
                            if ((neighbor = cells[(index + columnCount) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x80000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x800;
                            }
                            if ((neighbor = cells[(index + columnCount) - 1 + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x100000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x1000;
                            }
                        }
                        if (row > 0) {
                            if ((neighbor = cells[(index - columnCount) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x20000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x200;
                            }
                            if ((neighbor = cells[(index - (columnCount + 1)) + (shifted ? 1 : 0)] & 0xf) > 0) {
                                cells[index] |= 0x10000;
                            }
                            if (neighbor == kind) {
                                cells[index] |= 0x100;
                            }
                        }
                    }
                }
            }

        }

    }

    /**
     * Resets every counter, creates a new generator and board, fills the first three rows (24
     * cells) with random kinds 1..pieceKinds and turns the last slot of rows 1, 3, 5, 7 and 9 into
     * -1. Cell 15 lies in the filled area, so pieceCount ends at 23. Link bits are built before
     * nextPiece is drawn because the draw walks the board through those cells.
     */
    public final void startGame(byte startMode, int startOffset) {
        pendingPoints = 0;
        mode = startMode;
        mask = 0;
        direction = 0;
        // penalty starts as the negative of startOffset; startOffset 12 gives -12.
        penalty = -1 * startOffset;
        offset = startOffset;
        random = new Random();
        for (int column = columnCount - 1; column >= 0; column--) {
            occupied[column] = 0;
        }

        cells = new int[cellCount];
        history.removeAllElements();
        moves = 0;
        shotsCount = 0;
        turns = 0;
        pieceCount = 0;
        topRow = 0;
        // every second row ends with an unused slot
        int blockedIndex = columnCount * 2 - 1;
        lockFlag = 0;
        score = 0;
        pointer = 0;
        if (mode != 0) {
            for (byte cell = 0; cell < columnCount * 3; cell++) {
                cells[cell] = (random.nextInt() >>> 1) % pieceKinds + 1;
                pieceCount++;
            }

        } else {
            for (byte cell = 0; cell < columnCount * 3; cell++) {
                cells[cell] = (random.nextInt() >>> 1) % pieceKinds + 1;
                pieceCount++;
            }
        }
        byte cell = 0;
        do {
            if (cell >= cellCount) {
                break;
            }
            // blockedIndex runs 15, 31, 47, 63, 79 and then 95, which is past the board, so five
            // rows become shifted.
            if (cell == blockedIndex) {
                // Overwriting a filled slot removes one piece from the count.
                if (cells[cell] != 0) {
                    pieceCount--;
                }
                cells[cell] = -1;
                blockedIndex += columnCount * 2;
            }
            cell++;
        } while (true);
        if (mode == 0) {
            computeBonuses();
        }
        updateNeighbors();
        nextPiece = drawPiece();
    }

    /**
     * Puts a new shot at the bottom centre, x = level * 4 and y = level * rowCount; level 12 gives
     * (48, 132) and scaled (48000, 132000). The waiting nextPiece becomes lastPiece and a new one
     * is drawn from the current board, while shotAngle keeps its value.
     */
    public final void advanceTurn() {
        shotX = level * (columnCount / 2);
        shotY = level * rowCount;
        scaledShotX = shotX * 1000;
        scaledShotY = shotY * 1000;
        lastPiece = nextPiece;
        nextPiece = drawPiece();
    }

    /**
     * Same as advanceTurn but with a caller-given scale for the position, and the angle reset to
     * 22, one step right of straight up.
     */
    public final void setupLevel(int scale) {
        shotX = scale * (columnCount / 2);
        shotY = scale * rowCount;
        scaledShotX = shotX * 1000;
        scaledShotY = shotY * 1000;
        lastPiece = nextPiece;
        nextPiece = drawPiece();
        shotAngle = 22;
    }

    /**
     * Builds a spawn state in simulateStep's layout: [0] x, [1] y, [2] column, [3] row, [4] and
     * [5] scaled position, [6] angle, [7] kind, [8] result. It starts at a column from
     * pickFreeColumn at bottom-row height, heading straight up (21), with a random kind 1..6.
     */
    private int[] createPieceState() {
        int[] state = new int[9];
        int column = pickFreeColumn();
        state[0] = level * column;
        state[1] = level * rowCount;
        state[2] = 0;
        state[3] = 0;
        state[4] = state[0] * 1000;
        state[5] = state[1] * 1000;
        state[6] = 21;
        state[7] = (random.nextInt() >>> 1) % 6 + 1;
        state[8] = 0;
        return state;
    }

    /**
     * Returns a column not yet handed out and flags it: first a random one, then the lowest free
     * one. Once every column is flagged it clears all flags and picks (column + r % 7) % 8 from
     * the random start; start 5 with r % 7 = 4 gives 1. Reads random, so startGame must have run.
     */
    private static int pickFreeColumn() {
        int column = (random.nextInt() >>> 1) % columnCount;
        if (occupied[column] == 0) {
            occupied[column] = 1;
            return column;
        }
        for (int free = 0; free < columnCount; free++) {
            if (occupied[free] == 0) {
                occupied[free] = 1;
                return free;
            }
        }

        for (int k = columnCount - 1; k >= 0; k--) {
            occupied[k] = 0;
        }

        column = (column + (random.nextInt() >>> 1) % (columnCount - 1)) % columnCount;
        occupied[column] = 1;
        return column;
    }

    /**
     * Moves the current shot one step with the instance's cell size over the horizontal range
     * 0..96; advance explains the return value.
     */
    public final int nextStep() {
        return advance(level, 0, 96);
    }

    /**
     * Packs the shot fields into a state array, runs one simulateStep with apply set so a landing
     * writes to the board, and copies every slot back. Returns state[8]: 0 when the step ended the
     * flight, 1 when it bounced off a side wall, 2 while the piece is still flying.
     */
    private int advance(int cellSize, int minX, int maxX) {
        int[] state;
        (state = new int[9])[0] = shotX;
        state[1] = shotY;
        state[2] = cursorX;
        state[3] = cursorY;
        state[4] = scaledShotX;
        state[5] = scaledShotY;
        state[6] = shotAngle;
        state[7] = lastPiece;
        state[8] = 0;
        state = simulateStep(state, cellSize, minX, maxX, true);
        shotX = state[0];
        shotY = state[1];
        cursorX = state[2];
        cursorY = state[3];
        scaledShotX = state[4];
        scaledShotY = state[5];
        shotAngle = state[6];
        lastPiece = state[7];
        return state[8];
    }

    /**
     * Advances a state by one direction step and decides whether the piece attaches. The scaled x
     * and y grow by offsetX[angle] and offsetY[angle]; dividing by 1000 gives the pixel, and from
     * it row and column. Tests run in order and the first that places the piece returns with
     * state[8] = 0. With apply false neither the board nor pieceCount changes, yet the returned
     * state still tells where the piece would stop. The given array is filled in and returned.
     */
    public final int[] simulateStep(int[] state, int cellSize, int minX, int maxX, boolean apply) {
        int scaledX = state[4];
        int scaledY = state[5];
        int angle = state[6];
        int piece = state[7];
        // Quarter and half of a cell: with cellSize 12 these are 3 and 6.
        int quarter = cellSize >> 2;
        int result = 2;
        int stepX = offsetX[angle];
        int stepY = offsetY[angle];
        int nextX = scaledX + 1 * stepX;
        int nextY = scaledY + 1 * stepY;
        int posX = nextX / 1000;
        int posY = nextY / 1000;
        // First estimate of the cell under the piece; in a shifted row half a cell is taken off x
        // first. With cellSize 12 at (50, 20), row 1 is shifted, so x becomes 44, the column 3 and
        // the index 11.
        int row = posY / cellSize;
        int shift;
        int adjustedX;
        if (cells[(columnCount - 1) + columnCount * row] == -1) {
            shift = 1;
            adjustedX = posX - (cellSize >> 1);
        } else {
            shift = 0;
            adjustedX = posX;
        }
        int col = adjustedX / cellSize;
        int index = col + columnCount * row;
        // For slanted shots the cell is estimated again a quarter cell up and left, and the piece
        // attaches at once if it sits between two occupied side neighbours, or beside an occupied
        // inner neighbour in column 0 or 7 of an unshifted row.
        if (angle != 21) {
            row = (posY - quarter) / cellSize;
            int base;
            int inset;
            if (cells[(columnCount - 1) + columnCount * row] == -1) {
                shift = 1;
                base = posX - quarter;
                inset = cellSize >> 1;
            } else {
                shift = 0;
                base = posX;
                inset = quarter;
            }
            col = (base - inset) / cellSize;
            index = col + columnCount * row;
            if ((col > 0 && col < columnCount - 1 - shift && cells[index - 1] > 0 && cells[index + 1] > 0) || (shift == 0 && col == 0 && cells[index + 1] > 0) || (shift == 0 && col == columnCount - 1 && cells[index - 1] > 0)) {
                if (apply) {
                    cells[index] = piece;
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
        }
        // Wall bounce: the pixel x is clamped to minX or maxX - 7 and the angle mirrored, which
        // flips the x step and keeps the y step; angle 25 becomes 17. result 1 reports the bounce
        // unless a later test attaches the piece.
        int right = posX + 1;
        int left = posX - 1;
        int rightLimit = maxX - 7;
        int leftLimit = minX;
        if (right > rightLimit || left < leftLimit) {
            if (right > rightLimit) {
                posX = rightLimit;
            }
            if (left < leftLimit) {
                posX = leftLimit;
            }
            // bounce off the side wall
            angle = 42 - angle;
            stepX = offsetX[angle];
            stepY = offsetY[angle];
            result = 1;
        }
        // Reaching the top: once y is under 12 pixels per row down to topRow, the piece snaps into
        // row topRow at the column under it. With cellSize 12 and topRow 0, snapY is 6 + 3 = 9 and
        // the row is (9 - 3) / 12 = 0.
        if (posY < 12 * (topRow + 1)) {
            int snapY = (topRow == 0 ? cellSize >> 1 : cellSize * topRow) + quarter;
            int snapRow = (snapY - quarter) / cellSize;
            int base;
            int inset;
            if (cells[(columnCount - 1) + columnCount * snapRow] == -1) {
                base = posX - quarter;
                inset = cellSize >> 1;
            } else {
                base = posX;
                inset = quarter;
            }
            int snapCol = (base - inset) / cellSize;
            int snapIndex = snapCol + columnCount * snapRow;
            if (apply) {
                cells[snapIndex] = piece;
                updateNeighbors();
                pieceCount++;
            }
            state[0] = posX;
            state[1] = snapY;
            state[2] = snapCol;
            state[3] = snapRow;
            state[4] = nextX;
            state[5] = nextY;
            state[6] = angle;
            state[7] = piece;
            state[8] = 0;
            return state;
        }
        // Looks one step further along the same direction for the cell the piece would enter next,
        // estimated the same way as above.
        int aheadRow;
        int aheadCol;
        if (angle == 21) {
            aheadRow = (nextY + 1 * stepY) / 1000 / cellSize;
            aheadCol = (cells[(columnCount - 1) + columnCount * aheadRow] == -1 ? (nextX + 1 * stepX) / 1000 - (cellSize >> 1) : (nextX + 1 * stepX) / 1000) / cellSize;
        } else {
            aheadRow = ((nextY + 1 * stepY) / 1000 - quarter) / cellSize;
            int base;
            int inset;
            if (cells[(columnCount - 1) + columnCount * aheadRow] == -1) {
                base = (nextX + 1 * stepX) / 1000 - quarter;
                inset = cellSize >> 1;
            } else {
                base = (nextX + 1 * stepX) / 1000;
                inset = quarter;
            }
            aheadCol = (base - inset) / cellSize;
        }
        int aheadIndex = aheadCol + columnCount * aheadRow;
        // The next cell is occupied, so the piece stops: on a -1 slot it moves to the same column
        // of the row below when its left neighbour is occupied, or one column left when its right
        // neighbour is occupied; on an empty cell it stays where it is.
        if (cells[aheadIndex] > 0) {
            if (cells[index] == -1) {
                if (cells[index - 1] > 0) {
                    row++;
                    if (apply) {
                        cells[index + columnCount] = piece;
                    }
                } else if (cells[index + 1] > 0) {
                    col--;
                    if (apply) {
                        cells[index - 1] = piece;
                    }
                }
                if (apply) {
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
            if (cells[index] == 0) {
                if (apply) {
                    cells[index] = piece;
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
        }
        // Only for a next cell strictly inside the board; the piece attaches when the next cell is
        // the upper neighbour it is heading for and the occupied cells around it fit one of the
        // cases below.
        if (aheadIndex > 0 && aheadIndex < cellCount - 1) {
            // Column 7 or column 0: the piece keeps flying and the step's result is returned.
            if ((index + 1) % columnCount == 0 || index % columnCount == 0) {
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = result;
                return state;
            }
            // Straight up: attach if the next cell is the upper-right neighbour, index - 7 in a
            // shifted row and index - 8 otherwise, and it or the cell left of it is occupied.
            if (angle == 21 && (cells[aheadIndex - 1] > 0 || cells[aheadIndex] > 0)) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == (index - columnCount) + 1) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == index - columnCount)) {
                    if (apply) {
                        cells[index] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = col;
                    state[3] = row;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle > 21 && cells[aheadIndex] > 0) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == (index - columnCount) + 1) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == index - columnCount)) {
                    if (apply) {
                        cells[index] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = col;
                    state[3] = row;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle > 21 && cells[aheadIndex - 1] > 0 && cells[index + 1] > 0) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == index - columnCount + 1) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == index - columnCount)) {
                    if (apply) {
                        cells[index] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = col;
                    state[3] = row;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle > 21 && cells[aheadIndex - 1] > 0 && cells[aheadIndex + 1] > 0) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == index - columnCount + 1) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == index - columnCount)) {
                    if (apply) {
                        cells[aheadIndex] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = aheadCol;
                    state[3] = aheadRow;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle < 21 && cells[aheadIndex] > 0) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == index - columnCount) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == (index - columnCount) - 1)) {
                    if (apply) {
                        cells[index] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = col;
                    state[3] = row;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle < 21 && cells[aheadIndex + 1] > 0 && cells[index - 1] > 0) {
                if ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == index - columnCount) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == (index - columnCount) - 1)) {
                    if (apply) {
                        cells[index] = piece;
                        updateNeighbors();
                        pieceCount++;
                    }
                    state[0] = posX;
                    state[1] = posY;
                    state[2] = col;
                    state[3] = row;
                    state[4] = nextX;
                    state[5] = nextY;
                    state[6] = angle;
                    state[7] = piece;
                    state[8] = 0;
                    return state;
                }
            } else if (angle < 21 && cells[aheadIndex + 1] > 0 && cells[aheadIndex - 1] > 0 && ((cells[(columnCount - 1) + columnCount * row] == -1 && aheadIndex == index - columnCount) || (cells[(columnCount - 1) + columnCount * row] != -1 && aheadIndex == (index - columnCount) - 1))) {
                if (apply) {
                    cells[aheadIndex] = piece;
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = aheadCol;
                state[3] = aheadRow;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
        }
        // Nothing ahead: in an inner column a piece moving right still attaches when it is within
        // 3 pixels of the cell's right edge and its right neighbour is occupied; with cellSize 12
        // an in-cell offset of 9..11 qualifies.
        if (col > 0 && col < columnCount - 1 - shift && angle > 21) {
            int base;
            int inset;
            if (cells[(columnCount - 1) + columnCount * row] == -1) {
                base = posX - quarter;
                inset = cellSize >> 1;
            } else {
                base = posX;
                inset = quarter;
            }
            int offsetInCell;
            if (((offsetInCell = base - inset) % cellSize >= cellSize - 3 && offsetInCell % cellSize <= cellSize) && cells[index + 1] > 0) {
                if (apply) {
                    cells[index] = piece;
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
        } else if (col > 0 && col < columnCount - 1 - shift && angle < 21) {
            int base;
            int inset;
            if (cells[(columnCount - 1) + columnCount * row] == -1) {
                base = posX - quarter;
                inset = cellSize >> 1;
            } else {
                base = posX;
                inset = quarter;
            }
            int offsetInCell;
            if (((offsetInCell = base - inset) % cellSize >= 0 && offsetInCell % cellSize <= 2) && cells[index - 1] > 0) {
                if (apply) {
                    cells[index] = piece;
                    updateNeighbors();
                    pieceCount++;
                }
                state[0] = posX;
                state[1] = posY;
                state[2] = col;
                state[3] = row;
                state[4] = nextX;
                state[5] = nextY;
                state[6] = angle;
                state[7] = piece;
                state[8] = 0;
                return state;
            }
        }
        // No attachment: store the moved position and report 2, or 1 after a bounce.
        state[0] = posX;
        state[1] = posY;
        state[2] = col;
        state[3] = row;
        state[4] = nextX;
        state[5] = nextY;
        state[6] = angle;
        state[7] = piece;
        state[8] = result;
        return state;
    }

    /**
     * Pushes the board down one row and fills row 0 with new kinds; the old bottom row drops off.
     * Kinds are drawn from 1..kindLimit with kindLimit = difficulty / 2 + 3 capped at 7, so
     * difficulty 4 gives 1..5. Each draw repeats until it differs from the kind placed just before
     * it.
     */
    public final void shuffleRows(int difficulty, boolean clearTop) {
        int[] snapshot = new int[cellCount];
        System.arraycopy(cells, 0, snapshot, 0, cells.length);
        int kindLimit;
        if ((kindLimit = difficulty / 2 + 3) > 7) {
            kindLimit = 7;
        }
        int previous = 0;
        for (int column = 0; column < columnCount; column++) {
            // With clearTop row 0 ends up all -1 slots, and topRow moves down one row further
            // below.
            if (clearTop) {
                for (column = 0; column < columnCount; column++) {
                    previous = -1;
                    cells[column] = -1;
                }

            }
            int kind;
            while ((kind = (random.nextInt() >>> 1) % kindLimit + 1) == previous) {
            }
            // A kind 7 that matches a cell below it, read from the old top row that becomes row 1,
            // is drawn again over 1..columnCount without the repeat check.
            if (kind == 7 && (snapshot[column] & 0xf) == kind) {
                kind = (random.nextInt() >>> 1) % columnCount + 1;
            }
            // Which old cells lie below depends on the old top row's shape: if it is shifted the
            // new row is not, and the cells below are columns column - 1 and column; otherwise
            // column and column + 1.
            if (kind == 7 && snapshot[columnCount - 1] == -1 && column > 0 && (snapshot[column - 1] & 0xf) == kind) {
                kind = (random.nextInt() >>> 1) % columnCount + 1;
            }
            if (kind == 7 && snapshot[columnCount - 1] != -1 && (snapshot[column + 1] & 0xf) == kind) {
                kind = (random.nextInt() >>> 1) % columnCount + 1;
            }
            previous = kind;
            cells[column] = kind;
            pieceCount++;
        }

        // Shifts the old board down by one row; the snapshot's last row is not copied.
        System.arraycopy(snapshot, 0, cells, columnCount, snapshot.length - columnCount);
        // Keeps rows alternating: if the new row 1 is unshifted, row 0 becomes shifted by turning
        // its last slot into -1, uncounting any piece that was there.
        if (cells[columnCount - 1 + columnCount] != -1) {
            if (cells[columnCount - 1] != -1) {
                pieceCount--;
            }
            cells[columnCount - 1] = -1;
        }
        if (clearTop) {
            topRow++;
        }
        if (mode == 0) {
            computeBonuses();
        }
        updateNeighbors();
    }

    /**
     * Tries to clear the same-kind group around the cell where the last shot attached, so cursorX
     * and cursorY must come from the last nextStep.
     */
    public final int clearCursorGroup() {
        return clearGroup(cursorX + cursorY * columnCount);
    }

    /**
     * Flags the same-kind group reached from index and keeps the result only at three pieces or
     * more, subtracting them from pieceCount and adding them to pendingPoints. Smaller groups are
     * undone by restoring the snapshot, which also brings back the link bits countCleared
     * consumed. Flagged cells keep their kind and only gain 0x10. Returns the group size or 0.
     */
    public final int clearGroup(int index) {
        int[] snapshot = new int[cells.length];
        System.arraycopy(cells, 0, snapshot, 0, cells.length);
        int cleared;
        if ((cleared = countCleared(index)) >= 3) {
            pieceCount -= cleared;
        } else {
            // too small a group: restore the board
            System.arraycopy(snapshot, 0, cells, 0, snapshot.length);
            cleared = 0;
        }
        if (cleared >= 3) {
            pendingPoints += cleared;
        }
        return cleared;
    }

    /**
     * Depth-first walk over same-kind links that sets 0x10 on each cell and counts it once. Each
     * link bit is cleared just before it is followed, so every link is used at most once and the
     * recursion ends although links exist in both directions. A cell with no same-kind link left
     * is neither flagged nor counted, so a lone piece gives 0. For three kind-2 cells in a row,
     * left, middle and right each count 1 as the right links are followed, and the way back finds
     * no links left: total 3.
     */
    private int countCleared(int index) {
        int count = 0;
        int shift = 0;
        if (cells[index / columnCount * columnCount + columnCount - 1] == -1) {
            shift = 1;
        }
        if ((cells[index] & 0xff00) >= 256) {
            if ((cells[index] & 0x10) != 16) {
                cells[index] |= 0x10;
                count = 1;
            }
            // Goes through the six same-kind bits in the order upper-left, upper-right, right,
            // lower-right, lower-left, left, using the same shifted-row offsets as
            // updateNeighbors.
            for (int link = 256; link < 16384; link <<= 1) {
                int bit = cells[index] & 0xff00 & link;
                cells[index] &= ~bit;
                int target;
                if (bit == 256) {
                    target = index - (columnCount + 1) + shift;
                } else if (bit == 512) {
                    target = index - columnCount + shift;
                } else if (bit == 1024) {
                    target = index + 1;
                } else if (bit == 2048) {
                    target = index + columnCount + shift;
                } else if (bit == 4096) {
                    target = index + (columnCount - 1) + shift;
                } else if (bit == 8192) {
                    target = index - 1;
                } else {
                    if (bit != 64) {
                        continue;
                    }
                    target = index;
                }
                count += countCleared(target);
            }

        }
        return count;
    }

    /**
     * Flags pieces with no chain of occupied links up to row 0, then releases flagged pieces that
     * still rest on a kept piece below. Returns how many stay flagged, taking them off pieceCount
     * and adding them to pendingPoints.
     */
    public final int markFloating() {
        int count = 0;
        for (int index = 0; index < cellCount; index++) {
            // Cells marked visited were reached by an earlier successful hasPath and are known to
            // hang from the top.
            if (cells[index] > 0 && (cells[index] & 0x40) != 64 && !hasPath(index)) {
                cells[index] |= 0x10;
                // Keeps kind, flags and same-kind links plus the two downward occupied-links,
                // 0x80000 and 0x100000, and drops the upward and sideways ones.
                cells[index] &= 0x18ffff;
                count++;
            }
        }
        // hasPath leaves the downward links it followed cleared: set the links again for the check below
        updateNeighbors();
        // Bottom to top, so a piece released lower down can hold the one above it in turn; the
        // same pass clears hasPath's visited marks so the next call starts fresh.
        for (int index = cellCount - 1; index >= 0; index--) {
            if (cells[index] > 0) {
                if ((cells[index] & 0x40) == 64) {
                    cells[index] &= ~0x40;
                }
                if ((cells[index] & 0x10) == 16) {
                    int shift = 0;
                    if (cells[index / columnCount * columnCount + columnCount - 1] == -1) {
                        shift = 1;
                    }
                    // still resting on a cell below that stays
                    if ((cells[index] & 0x80000) > 0 ? cells[index + columnCount + shift] > 0 && (cells[index + columnCount + shift] & 0x10) == 0
                            : (cells[index] & 0x100000) > 0 && cells[index + (columnCount - 1) + shift] > 0
                            && (cells[index + (columnCount - 1) + shift] & 0x10) == 0) {
                        cells[index] &= ~0x10;
                        count--;
                    }
                }
            }
        }
        pieceCount -= count;
        if (count > 0) {
            pendingPoints += count;
        }
        return count;
    }

    /**
     * Depth-first search over occupied-links for a route to row 0. -1 slots, empty cells, row 0
     * and cells marked visited count as success, and a successful cell is marked visited so later
     * searches stop there. Each link bit is cleared while it is followed, which keeps the search
     * from walking straight back along it; upward and sideways bits are set again afterwards, the
     * two downward ones stay cleared.
     */
    private boolean hasPath(int index) {
        if (cells[index] == -1) {
            return true;
        }
        if (cells[index] == 0) {
            return true;
        }
        if (index >= 0 && index < columnCount) {
            return true;
        }
        if ((cells[index] & 0x40) == 64) {
            return true;
        }
        int bit = 0;
        boolean found = false;
        boolean shifted = false;
        if (cells[index / columnCount * columnCount + columnCount - 1] == -1) {
            shifted = true;
        }
        // Tries upper-left, upper-right, right, lower-right, lower-left and left in that order,
        // stopping at the first link that leads to success.
        for (int link = 0x10000; link < 0x400000; link <<= 1) {
            if ((bit = cells[index] & 0xff0000 & link) == 0x10000) {
                cells[index] &= ~bit;
                found = hasPath((index - (columnCount + 1)) + (shifted ? 1 : 0));
                cells[index] |= bit;
            } else if (bit == 0x20000) {
                cells[index] &= ~bit;
                found = hasPath((index - columnCount) + (shifted ? 1 : 0));
                cells[index] |= bit;
            } else if (bit == 0x40000) {
                cells[index] &= ~bit;
                found = hasPath(index + 1);
                cells[index] |= bit;
            } else if (bit == 0x200000) {
                cells[index] &= ~bit;
                found = hasPath(index - 1);
                cells[index] |= bit;
            } else if (bit == 0x100000) {
                cells[index] &= ~bit;
                found = hasPath((index + (columnCount - 1)) + (shifted ? 1 : 0));
            } else if (bit == 0x80000) {
                cells[index] &= ~bit;
                found = hasPath((index + columnCount) + (shifted ? 1 : 0));
            }
            if (found) {
                break;
            }
        }

        if (found) {
            cells[index] |= 0x40;
        }
        return found;
    }

    /**
     * Empties the cell and removes from each neighbour it links to the link pointing back:
     * upper-left pairs with the neighbour's lower-right bit, upper-right with lower-left, right
     * with left, and the reverse. Offsets use this cell's row shape, as in updateNeighbors.
     * Same-kind links on the neighbours are left as they are.
     */
    public final void clearFlags(int index) {
        int shift = 0;
        if (cells[index / columnCount * columnCount + columnCount - 1] == -1) {
            shift = 1;
        }
        if ((cells[index] & 0x10000) == 0x10000) {
            int neighbor = index - (columnCount + 1) + shift;
            cells[neighbor] &= ~0x80000;
        }
        if ((cells[index] & 0x20000) == 0x20000) {
            int neighbor = index - columnCount + shift;
            cells[neighbor] &= ~0x100000;
        }
        if ((cells[index] & 0x40000) == 0x40000) {
            cells[index + 1] &= ~0x200000;
        }
        if ((cells[index] & 0x80000) == 0x80000) {
            int neighbor = index + columnCount + shift;
            cells[neighbor] &= ~0x10000;
        }
        if ((cells[index] & 0x100000) == 0x100000) {
            int neighbor = index + (columnCount - 1) + shift;
            cells[neighbor] &= ~0x20000;
        }
        if ((cells[index] & 0x200000) == 0x200000) {
            cells[index - 1] &= ~0x40000;
        }
        cells[index] = 0;
    }

    /**
     * Fills mask with the kinds met while walking the outline of the pieces through nextCell. It
     * looks from the second-to-last row up to topRow for a row whose first cell holds a piece and
     * walks from there; the method returns as soon as a walk gets -1. Otherwise it walks again
     * from the occupied cells of row topRow.
     */
    private void scanPlacements() {
        mask = 0;
        for (int row = rowCount - 1 - 1; row >= topRow; row--) {
            int cell = row * columnCount;
            if ((cells[cell] & 0xf) > 0) {
                // The start heading depends on the row's shape: nextCell reverses it to 3 in an
                // unshifted row or 4 in a shifted one and turns from there.
                direction = 0;
                if (cells[cell + (columnCount - 1)] == -1) {
                    direction = 1;
                }
                // At most cellCount - topRow * columnCount steps per walk, 88 with topRow 0.
                for (int step = topRow * columnCount; step < cellCount; step++) {
                    if ((cell = nextCell(cell)) < 0) {
                        return;
                    }
                }
            }
        }

        // Second pass over row topRow, ending at its -1 slot when the row is shifted; an empty
        // cell is stepped over before the occupied test.
        for (int cell = topRow * columnCount; cell < topRow * columnCount + columnCount && cells[cell] != -1; cell++) {
            if ((cells[cell] & 0xf) == 0) {
                cell++;
            }
            if ((cells[cell] & 0xf) > 0) {
                direction = 2;
                for (int step = topRow * columnCount; step < cellCount; step++) {
                    cell = nextCell(cell);
                    if (cell < 0) {
                        return;
                    }
                }

            }
        }

        // Reached only when no walk ended on -1: unless kind 5 has been recorded, mask is reduced
        // to kind 1 alone.
        if ((mask & 0x10) == 0) {
            mask = 1;
        }
    }

    /**
     * One step of the outline walk: records the kind at index in mask, reverses direction, then
     * lowers it one step at a time, wrapping 0 to 5, for at most six tries, returning the first
     * neighbour in that direction that holds a piece. Reversal turns 1 into 4, so 3 is tried
     * first. Returns -1 when index is a row's -1 slot, when a neighbour would lie past the last
     * cell, or when no occupied neighbour turns up.
     */
    private int nextCell(int index) {
        int target = index;
        direction -= 3;
        if (direction < 0) {
            direction += 6;
        }
        if (cells[target] >= 0) {
            // cells >= 0 excludes -1 slots; kind k sets bit k-1.
            mask |= 1 << (cells[target] & 0xf) - 1;
        }
        for (int tries = 5; tries-- >= 0; ) {
            direction--;
            if (direction < 0) {
                direction += 6;
            }
            int shift = 0;
            if (cells[index / columnCount * columnCount + columnCount - 1] == -1) {
                shift = 1;
            }
            if (direction == 0) {
                target = index - (columnCount + 1) + shift;
            } else if (direction == 1) {
                target = index - columnCount + shift;
            } else if (direction == 2) {
                target = index + 1;
            } else if (direction == 3) {
                target = index + columnCount + shift;
            } else if (direction == 4) {
                target = index + (columnCount - 1) + shift;
            } else if (direction == 5) {
                target = index - 1;
            }
            if (shift == 1 ? index > index / columnCount * columnCount + columnCount - 2 : index > index / columnCount * columnCount + columnCount - 1) {
                break;
            }
            // A neighbour above row 0: instead scan row 0 rightward from two columns past index
            // for the next occupied cell and continue heading right, or give up at the row's end.
            if (target < 0) {
                int scan = index;
                scan++;
                do {
                    scan++;
                    if (scan > columnCount - 1) {
                        return -1;
                    }
                } while ((cells[scan] & 0xf) <= 0);
                direction = 2;
                return scan;
            }
            if (target >= cellCount) {
                return -1;
            }
            if ((cells[target] & 0xf) > 0) {
                return target;
            }
        }

        return -1;
    }

    /**
     * Appends count fresh spawn states to history, first freeing every column so the first
     * columnCount states get distinct columns. Below 1 it returns without even the reset.
     */
    public final void prefillHistory(int count) {
        if (count < 1) {
            return;
        }
        for (int k = occupied.length - 1; k >= 0; k--) {
            occupied[k] = 0;
        }

        for (int k = 0; k < count; k++) {
            history.addElement(createPieceState());
        }

    }

    /**
     * Turns 47 pending points into one turn per call unless lockFlag is set; pendingPoints 100 is
     * left at 53. pointer steps up and, past rowCount - 1, restarts at turns % rowCount: turns 11
     * and pointer 10 become turns 12 and pointer 11, which is past 10, so pointer becomes 12 % 11
     * = 1.
     */
    public final void advanceCounter() {
        if (pendingPoints >= 47 && lockFlag == 0) {
            turns++;
            pointer++;
            if (pointer > rowCount - 1) {
                pointer = turns - turns / rowCount * rowCount;
            }
            pendingPoints -= 47;
        }
    }

    static {
        // Runs once when the class loads, so occupied keeps the columnCount of that moment.
        occupied = new byte[PuzzleGame.columnCount];
    }
}
