/*
 * Chooses a target cell for a computer bubble shot on an int grid whose low four bits hold a
 * colour, 0 meaning empty and -1 marking the unused last cell of a row shifted half a bubble
 * right. chooseMove spends a millisecond budget and returns -1 until it runs out, then calls
 * findBestPos. At difficulty 1 to 5 that walks reachable empty cells, drops those whose straight
 * path crosses lower bubbles, and scores the rest by the same-coloured group a placement would
 * join. Difficulty 0 takes the free supported cell with the smallest row index over all columns.
 */
package unnamed;

public final class BobbleAi
{
	private static byte difficulty;
	public static int timeLimit;
	public static int veryEasyTime;
	public static int easyTime;
	public static int mediumTime;
	public static int hardTime;
	public static int veryHardTime;
	public static int expertTime;
	
	private static int timeRemaining;
	private static long lastTickMillis;
	private static int skippedCount;
	
	static
	{
		BobbleAi.difficulty = 1;
		BobbleAi.timeLimit = 500;
		BobbleAi.veryEasyTime = 4000;
		BobbleAi.easyTime = 3000;
		BobbleAi.mediumTime = 2500;
		BobbleAi.hardTime = 2000;
		BobbleAi.veryHardTime = 1500;
		BobbleAi.expertTime = 1000;
		BobbleAi.timeRemaining = BobbleAi.timeLimit;
		BobbleAi.lastTickMillis = System.currentTimeMillis();
		BobbleAi.skippedCount = 0;
	}
	
	/**
	 * Returns a cell index once the budget is spent and -1 otherwise; the real time between calls
	 * is subtracted, so the delay does not depend on call frequency. Example with timeLimit 3000
	 * and calls 100 ms apart: after the 31st call the remaining time is -100, so the 32nd call
	 * computes a move and resets the budget.
	 */
	public static int chooseMove(final int bubbleColor, final int[] grid)
	{
		final int position;
		if(BobbleAi.timeRemaining < 0)
		{
			position = findBestPos(bubbleColor, grid);
			BobbleAi.timeRemaining = timeLimit;
			BobbleAi.lastTickMillis = System.currentTimeMillis();
			BobbleAi.skippedCount = 0;
			return position;
		}
		++BobbleAi.skippedCount;
		BobbleAi.timeRemaining += BobbleAi.lastTickMillis - System.currentTimeMillis();
		BobbleAi.lastTickMillis = System.currentTimeMillis();
		return -1;
	}
	
	private static int findBestPos(final int color, final int[] gridCopy)
	{
		new StringBuffer().append("BobbleAI->findBestPos: Color ").append(color).toString();
		int chosenPos = -1;
		final int maxDist = 0;
		switch(BobbleAi.difficulty)
		{
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			{
				// Starting below any real score lets the first safe candidate win even with a
				// score of 0; the strict comparison keeps the lowest index on ties.
				int bestJoins = -1;
				int bestDist = maxDist;
				for(int pos = 0; pos < PuzzleGame.cellCount; ++pos)
				{
					if(pos == -1)
					{
						continue;
					}
					// The loop variable jumps to the next reachable empty cell at or after pos,
					// and the increment then moves past it; -1 means none remains and ends the
					// scan.
					if((pos = firstReachablePos(pos, gridCopy)) == -1)
					{
						break;
					}
					new StringBuffer().append("Checking position: ").append(pos).toString();
					// Skips cells whose straight line from the bottom centre hits a bubble in a
					// lower row.
					if(isSafeColumn(pos % PuzzleGame.columnCount, pos / PuzzleGame.columnCount, gridCopy))
					{
						final int joins = connectionsAfterPlace(pos, color, gridCopy);
						new StringBuffer().append("Colors conn for: ").append(pos).append(" - ")
								.append(joins).toString();
						if(pos != -1 && joins > bestJoins)
						{
							bestJoins = joins;
							chosenPos = pos;
						}
					}
				}
				if(chosenPos != -1)
				{
					new StringBuffer().append("Best connections on: ").append(chosenPos).
							append(" count: ").append(bestJoins).toString();
					return chosenPos;
				}
				break;
			}
			case 0:
			{
				// Starting at the bottom row and accepting equal rows means the smallest row index
				// wins and, among equal rows, the later column; e.g. candidates in row 2 of
				// columns 0 and 3 give column 3's cell.
				int minRow = PuzzleGame.rowCount - 1;
				for(int col = 0; col < PuzzleGame.columnCount; ++col)
				{
					final int topPos;
					if((topPos = lastFreeInColumn(col, gridCopy)) != -1 &&
							topPos / PuzzleGame.columnCount <= minRow)
					{
						minRow = topPos / PuzzleGame.columnCount;
						chosenPos = topPos;
					}
				}
				if(chosenPos != -1)
				{
					new StringBuffer().append("BobbleAI->findBestPos(VERY_EASY): Best free place on ")
							.append(chosenPos).toString();
					return chosenPos;
				}
				break;
			}
		}
		return chosenPos;
	}
	
	/**
	 * Scans the column from the bottom row upward and returns the first empty cell touching a
	 * bubble of colour 1 to 14 through the two cells above or the two beside it. Cells marked -1
	 * are passed over, and any other occupied cell stops the scan with -1.
	 */
	private static int lastFreeInColumn(final int column, final int[] gridCopy)
	{
		final int maxDist = 0;
		for(int row = PuzzleGame.rowCount - 1, topPos = row * PuzzleGame.columnCount + column;
				topPos >= column; topPos -= PuzzleGame.columnCount)
		{
			if((gridCopy[topPos] & 0xF) == 0)
			{
				new StringBuffer().append("BobbleAI->lastFreeInColumn: Checking place in ")
						.append(column).append("column :").append(topPos).toString();
				final int highest = topPos;
				final int[] neighbours = neighbours(topPos, gridCopy);
				for(int i = 0; i < 4; ++i)
				{
					if(neighbours[i] >= 0 && neighbours[i] < PuzzleGame.cellCount &&
							(gridCopy[neighbours[i]] & 0xF) > 0 && (gridCopy[neighbours[i]] & 0xF) !=
							15)
					{
						new StringBuffer().append("BobbleAI->lastFreeInColumn: Highest place in ")
								.append(column).append("column :").append(highest).toString();
						return topPos;
					}
				}
			}
			else if(gridCopy[topPos] != -1)
			{
				break;
			}
		}
		new StringBuffer().append("BobbleAI->lastFreeInColumn: Couldn't find space for ")
				.append(column).append(" column").toString();
		return -1;
	}
	
	/**
	 * Returns the first index at or after pos whose value is exactly 0 and that has a
	 * positive-valued neighbour among the two above and two beside, or -1 once the scan passes
	 * cellCount.
	 */
	private static int firstReachablePos(int pos, final int[] gridCopy)
	{
		int reachablePosition = -1;
		while(pos < PuzzleGame.cellCount && reachablePosition == -1)
		{
			if(gridCopy[pos] == 0)
			{
				final int[] neighbours = neighbours(pos, gridCopy);
				for(int i = 0; i < 4; ++i)
				{
					if(neighbours[i] >= 0 && neighbours[i] < PuzzleGame.cellCount && gridCopy[
							neighbours[i]] > 0)
					{
						reachablePosition = pos;
						break;
					}
				}
			}
			++pos;
		}
		return reachablePosition;
	}
	
	/**
	 * Values outside 0 to 5 are stored but leave timeLimit unchanged; the new limit is used only
	 * when chooseMove next resets its budget.
	 */
	public static void setDifficulty(final byte diff)
	{
		BobbleAi.difficulty = diff;
		switch(diff)
		{
			case 1:
				BobbleAi.timeLimit = BobbleAi.easyTime;
				break;
			case 2:
				BobbleAi.timeLimit = BobbleAi.mediumTime;
				break;
			case 3:
				BobbleAi.timeLimit = BobbleAi.hardTime;
				break;
			case 4:
				BobbleAi.timeLimit = BobbleAi.veryHardTime;
				break;
			case 5:
				BobbleAi.timeLimit = BobbleAi.expertTime;
				break;
			case 0:
				BobbleAi.timeLimit = BobbleAi.veryEasyTime;
				break;
		}
	}
	
	/**
	 * Returns six candidate indices: up-left, up-right, right, left, down-right, down-left. When
	 * this row's last cell is -1 the row is shifted half a bubble right, so the diagonals sit one
	 * index further right. Only left and right edges are cleared to -1; indices above row 0 or
	 * past the last row are not, so callers range-check them.
	 */
	private static int[] neighbours(final int pos, final int[] gridCopy)
	{
		int indexShift = 0;
		final int rowStart = pos / PuzzleGame.columnCount * PuzzleGame.columnCount;
		if(gridCopy[rowStart + PuzzleGame.columnCount - 1] == -1)
		{
			indexShift = 1;
		}
		final int[] neighbours;
		neighbours = (new int[] { pos - (PuzzleGame.columnCount + 1) + indexShift, pos - PuzzleGame.
				columnCount + indexShift, pos + 1, pos - 1, pos + PuzzleGame.columnCount +
				indexShift, pos + (PuzzleGame.columnCount - 1) + indexShift, });
		if(pos == 0)
		{
			neighbours[5] = -1;
		}
		if(pos % PuzzleGame.columnCount == 0)
		{
			neighbours[3] = -1;
			if(indexShift == 0)
			{
				neighbours[0] = -1;
			}
		}
		else if((pos + 1) % PuzzleGame.columnCount == 0)
		{
			neighbours[2] = -1;
		}
		return neighbours;
	}
	
	// Flags occupied neighbours (0x10000..0x200000) and same-coloured neighbours (0x100..0x2000) of every bubble
	private static void markConnections(final int[] gridCopy)
	{
		int indexShift = 0;
		for(int r = 0; r < PuzzleGame.rowCount; ++r)
		{
			indexShift = 0;
			if(gridCopy[PuzzleGame.columnCount - 1 + PuzzleGame.columnCount * r] == -1)
			{
				indexShift = 1;
			}
			for(int c = 0; c < PuzzleGame.columnCount; ++c)
			{
				final int pos = c + PuzzleGame.columnCount * r;
				final int bubbleColor = gridCopy[pos] & 0xF;
				if(gridCopy[pos] > 0 && bubbleColor > 0)
				{
					// First column: no left neighbour, and the left diagonals exist only in a
					// shifted row, where they are the cells directly above and below.
					if(c == 0)
					{
						int rColor;
						if((rColor = (gridCopy[pos + 1] & 0xF)) > 0)
						{
							gridCopy[pos] |= 0x40000;
						}
						if(rColor == bubbleColor)
						{
							gridCopy[pos] |= 0x400;
						}
						if(r != PuzzleGame.rowCount - 1)
						{
							final int drColor;
							if((drColor = (gridCopy[pos + PuzzleGame.columnCount + indexShift] & 0xF))
									> 0)
							{
								gridCopy[pos] |= 0x80000;
							}
							if(drColor == bubbleColor)
							{
								gridCopy[pos] |= 0x800;
							}
							if(indexShift > 0)
							{
								final int dlColor;
								if((dlColor = (gridCopy[pos + PuzzleGame.columnCount] & 0xF)) > 0)
								{
									gridCopy[pos] |= 0x100000;
								}
								if(dlColor == bubbleColor)
								{
									gridCopy[pos] |= 0x1000;
								}
							}
						}
						if(r > 0)
						{
							final int urColor;
							if((urColor = (gridCopy[pos - PuzzleGame.columnCount + indexShift] & 0xF))
									> 0)
							{
								gridCopy[pos] |= 0x20000;
							}
							if(urColor == bubbleColor)
							{
								gridCopy[pos] |= 0x200;
							}
							if(indexShift > 0)
							{
								final int ulColor;
								if((ulColor = (gridCopy[pos - PuzzleGame.columnCount] & 0xF)) > 0)
								{
									gridCopy[pos] |= 0x10000;
								}
								if(ulColor == bubbleColor)
								{
									gridCopy[pos] |= 0x100;
								}
							}
						}
						continue;
					}
					// Last real cell of the row, which is columnCount - 2 when a shifted row ends
					// in -1: no right neighbour, and the right diagonals exist only in a shifted
					// row.
					if(indexShift > 0 && c == PuzzleGame.columnCount - 2 || indexShift == 0 && c ==
							PuzzleGame.columnCount - 1)
					{
						final int lColor;
						if((lColor = (gridCopy[pos - 1] & 0xF)) > 0)
						{
							gridCopy[pos] |= 0x200000;
						}
						if(lColor == bubbleColor)
						{
							gridCopy[pos] |= 0x2000;
						}
						if(r != PuzzleGame.rowCount - 1)
						{
							final int dlColor;
							if((dlColor = (gridCopy[pos + (PuzzleGame.columnCount - 1) + indexShift]
									& 0xF)) > 0)
							{
								gridCopy[pos] |= 0x100000;
							}
							if(dlColor == bubbleColor)
							{
								gridCopy[pos] |= 0x1000;
							}
							if(indexShift > 0)
							{
								final int drColor;
								if((drColor = (gridCopy[pos + PuzzleGame.columnCount + indexShift] &
										0xF)) > 0)
								{
									gridCopy[pos] |= 0x80000;
								}
								if(drColor == bubbleColor)
								{
									gridCopy[pos] |= 0x800;
								}
							}
						}
						if(r > 0)
						{
							final int ulColor;
							if((ulColor = (gridCopy[pos - (PuzzleGame.columnCount + 1) + indexShift] &
									0xF)) > 0)
							{
								gridCopy[pos] |= 0x10000;
							}
							if(ulColor == bubbleColor)
							{
								gridCopy[pos] |= 0x100;
							}
							if(indexShift > 0)
							{
								final int urColor;
								if((urColor = (gridCopy[pos - PuzzleGame.columnCount + indexShift] &
										0xF)) > 0)
								{
									gridCopy[pos] |= 0x20000;
								}
								if(urColor == bubbleColor)
								{
									gridCopy[pos] |= 0x200;
								}
							}
						}
					}
					else
					{
						final int rColor;
						if((rColor = (gridCopy[pos + 1] & 0xF)) > 0)
						{
							gridCopy[pos] |= 0x40000;
						}
						if(rColor == bubbleColor)
						{
							gridCopy[pos] |= 0x400;
						}
						final int lColor;
						if((lColor = (gridCopy[pos - 1] & 0xF)) > 0)
						{
							gridCopy[pos] |= 0x200000;
						}
						if(lColor == bubbleColor)
						{
							gridCopy[pos] |= 0x2000;
						}
						if(r != PuzzleGame.rowCount - 1)
						{
							final int drColor;
							if((drColor = (gridCopy[pos + PuzzleGame.columnCount + indexShift] & 0xF))
									> 0)
							{
								gridCopy[pos] |= 0x80000;
							}
							if(drColor == bubbleColor)
							{
								gridCopy[pos] |= 0x800;
							}
							final int dlColor;
							if((dlColor = (gridCopy[pos + (PuzzleGame.columnCount - 1) + indexShift] &
									0xF)) > 0)
							{
								gridCopy[pos] |= 0x100000;
							}
							if(dlColor == bubbleColor)
							{
								gridCopy[pos] |= 0x1000;
							}
						}
						if(r > 0)
						{
							final int urColor;
							if((urColor = (gridCopy[pos - PuzzleGame.columnCount + indexShift] &
									0xF)) > 0)
							{
								gridCopy[pos] |= 0x20000;
							}
							if(urColor == bubbleColor)
							{
								gridCopy[pos] |= 0x200;
							}
							final int ulColor;
							if((ulColor = (gridCopy[pos - (PuzzleGame.columnCount + 1) + indexShift] & 0xF))
									> 0)
							{
								gridCopy[pos] |= 0x10000;
							}
							if(ulColor == bubbleColor)
							{
								gridCopy[pos] |= 0x100;
							}
						}
					}
				}
			}
		}
	}
	
	private static int connectionsAfterPlace(final int newPos, final int color, final int[] gridCopy)
	{
		// Works on a copy so the flags and visited marks written below never reach the grid
		// findBestPos keeps scanning.
		final int[] copy = new int[gridCopy.length];
		System.arraycopy(gridCopy, 0, copy, 0, gridCopy.length);
		copy[newPos] = color;
		markConnections(copy);
		return explodeChain(newPos, copy);
	}
	
	// Counts the same-coloured bubbles connected to pos, marking visited ones with 0x10
	private static int explodeChain(final int pos, final int[] gridCopy)
	{
		int joins = 0;
		int indexShift = 0;
		final int rowStart = pos / PuzzleGame.columnCount * PuzzleGame.columnCount;
		if(gridCopy[rowStart + PuzzleGame.columnCount - 1] == -1)
		{
			indexShift = 1;
		}
		// Only a cell with a same-colour bit counts, so a placement with no same-coloured
		// neighbour scores 0 and a pair scores 2.
		if((gridCopy[pos] & 0xFF00) >= 256)
		{
			if((gridCopy[pos] & 0x10) != 0x10)
			{
				gridCopy[pos] |= 0x10;
				joins = 1;
			}
			// Walks the six same-colour bits 0x100 to 0x2000; each bit is cleared before its
			// neighbour is visited, so every link is followed once and the recursion ends even
			// though the neighbour's bit points back here.
			for(int i = 256; i < 16384; i <<= 1)
			{
				final int joinIndex = gridCopy[pos] & 0xFF00 & i;
				gridCopy[pos] &= ~joinIndex;
				int neighbour = -1;
				if(joinIndex == 256)
				{
					neighbour = pos - (PuzzleGame.columnCount + 1) + indexShift;
				}
				else if(joinIndex == 512)
				{
					neighbour = pos - PuzzleGame.columnCount + indexShift;
				}
				else if(joinIndex == 1024)
				{
					neighbour = pos + 1;
				}
				else if(joinIndex == 2048)
				{
					neighbour = pos + PuzzleGame.columnCount + indexShift;
				}
				else if(joinIndex == 4096)
				{
					neighbour = pos + PuzzleGame.columnCount - 1 + indexShift;
				}
				else if(joinIndex == 8192)
				{
					neighbour = pos - 1;
				}
				else if(joinIndex == 64)
				{
					neighbour = pos;
				}
				else
				{
					continue;
				}
				joins += explodeChain(neighbour, gridCopy);
			}
			return joins;
		}
		return joins;
	}
	
	/**
	 * Returns false when any coloured bubble from the row below down to the second-to-last row
	 * lies within collision distance of the line from this cell's centre toward the point halfway
	 * across at the bottom row's height, measured with 7-pixel bubbles.
	 */
	private static boolean isSafeColumn(final int column, final int row, final int[] gridCopy)
	{
		final int[] bubbleCenter = gridToPixel(column, row, gridCopy, 7);
		final int[] shootingDir = { 7 * (PuzzleGame.columnCount >> 1) - bubbleCenter[0],
		7 * (PuzzleGame.rowCount - 1) - bubbleCenter[1], };
		final int maxDist = 0;
		for(int r = row + 1; r < PuzzleGame.rowCount - 1; ++r)
		{
			for(int c = 0; c < PuzzleGame.columnCount; ++c)
			{
				final int bubbleIndex = c + r * PuzzleGame.columnCount;
				if((gridCopy[bubbleIndex] & 0xF) > 0 && gridCopy[bubbleIndex] !=
						-1)
				{
					final int[] otherBubble = gridToPixel(c, r, gridCopy, 7);
					if(isCollision(bubbleCenter, otherBubble, shootingDir))
					{
						return false;
					}
				}
			}
		}
		return true;
	}
	
	/**
	 * Returns a cell centre for bubbles bubbleR pixels wide, shifted rows adding half a bubble;
	 * with bubbleR 7, column 2 of row 3 gives (17, 24) unshifted and (20, 24) shifted.
	 */
	public static int[] gridToPixel(int col, final int row, final int[] gridCopy, final int bubbleR)
	{
		int offset = 0;
		if(gridCopy[PuzzleGame.columnCount - 1 + PuzzleGame.columnCount * row] == -1)
		{
			offset = bubbleR >> 1;
		}
		col *= bubbleR;
		final int[] pixelPoint = { col + (bubbleR >> 1) + offset, row * bubbleR + (bubbleR >> 1)
		};
		return pixelPoint;
	}
	
	/**
	 * Measures the horizontal offset between parallel shooting lines through the two points and
	 * reports a hit when its square plus 6 is below 49, so offsets up to 6 hit and 7 does not.
	 */
	private static boolean isCollision(final int[] firstPoint, final int[] secondPoint,
			final int[] shootingDir)
	{
		final int dist;
		if(shootingDir[0] != 0)
		{
			// tangent of the shooting line in fixed point with 6 fraction bits
			final int shootingTangens = (shootingDir[1] << 6) / shootingDir[0];
			// Difference of the two lines' y-intercepts in 64ths; dividing by the slope turns it
			// into a horizontal offset. Example: direction (14, 28) gives slope 128, and points
			// (10, 20) and (12, 20) give 256 / 128 = 2.
			final int diff = Math.abs(-shootingTangens * firstPoint[0] + (firstPoint[1] << 6) - (
					-shootingTangens * secondPoint[0] + (secondPoint[1] << 6)));
			dist = diff / shootingTangens;
		}
		else
		{
			dist = firstPoint[0] - secondPoint[0];
		}
		if(dist * dist + 6 < 49)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the index whose offsetY/offsetX ratio, scaled by 1000 with integer division, is
	 * closest to angleTangens; e.g. 3 over 2 gives 1500, so 1400 differs by 100. Entries with
	 * offsetX 0 are skipped, ties keep the earlier index, and 0 is returned if none qualifies.
	 */
	public static int closestAngleIndex(final int angleTangens)
	{
		int minDifference = 1000000;
		int chosenIndex = 0;
		for(int i = 0; i < PuzzleGame.offsetY.length; ++i)
		{
			if(PuzzleGame.offsetX[i] != 0)
			{
				final int precision = 1000;
				final int diff;
				if((diff = Math.abs(precision * PuzzleGame.offsetY[i] / PuzzleGame
						.offsetX[i] - angleTangens)) < minDifference)
				{
					minDifference = diff;
					chosenIndex = i;
				}
			}
		}
		new StringBuffer().append("Tangens: ").append(angleTangens).append(" index: ").append(
				chosenIndex).append(" for diff ").append(minDifference).toString();
		return chosenIndex;
	}
}
