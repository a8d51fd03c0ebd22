/*
 * Animates a sprite whose image is a horizontal strip of equal-width frames, advancing frameIndex
 * on each draw or once frameDelay milliseconds have passed. A base range set by playRange plays
 * for a number of cycles, -1 meaning forever, and when done sets finished and clears ready so draw
 * stops. playRangeRepeated plays a temporary range that, after its cycles, switches back to the
 * base range looping forever.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FrameStrip extends ImageSprite
{
	private int[] originalRange;
	private int[] range;
	private int cycleCount;
	private int holdCount;
	
	public int frameDelay;
	
	private long lastFrameTime;
	public int frameIndex;
	public boolean finished;
	public boolean paused;
	
	public FrameStrip(final Image frameStrip, final int frameCount, final Canvas canvas)
	{
		super(frameStrip, 0, 0, frameCount, canvas);
		this.originalRange = new int[] { 0, frameCount - 1 };
		this.range = new int[] { 0, frameCount - 1 };
		
		this.cycleCount = 1;
		this.holdCount = 0;
		this.frameDelay = 0;
		// A timestamp far in the past, so the first timed draw advances at once.
		this.lastFrameTime = 180;
		
		this.frameIndex = 0;
		this.finished = false;
		this.paused = false;
	}
	
	public final void start(final Image frameStrip, final int frameCount)
	{
		this.x = 0;
		this.y = 0;
		this.frameCount = frameCount;
		this.setImage(this.canvas, frameStrip);
	}

	public final void setImage(final Canvas canvas, final Image image)
	{
		super.setImage(canvas, image);
		// Frame width is strip width over frameCount, which is why start sets frameCount first;
		// halfWidth works out to half of it rounded down, e.g. 7 gives 3.
		this.imageWidth = super.image.getWidth() / this.frameCount;
		this.halfWidth = (this.imageWidth << 8) / 2 >> 8;
		
		this.cycleCount = 1;
		this.holdCount = 0;
	}
	
	public final void playRangeRepeated(final int[] range, final int cycles)
	{
		this.setRangeRepeated(range[0], range[1], cycles);
	}
	
	private void setRangeRepeated(final int startIndex, final int endIndex, final int cycles)
	{
		// An invalid range falls back to the base range.
		if(startIndex >= this.frameCount || endIndex >= this.frameCount || startIndex > endIndex)
		{
			this.setRangeRepeated(this.originalRange[0], this.originalRange[1], cycles);
		}
		else
		{
			this.range[0] = startIndex;
			this.range[1] = endIndex;
			this.frameIndex = this.range[0];
			this.cycleCount = cycles;
			this.holdCount = 0;
			this.finished = false;
		}
	}
	
	public final void playRange(final int[] range, final int cycles)
	{
		this.setRangeOnce(range[0], range[1]);
		// Replaces the single cycle setRangeOnce sets; frameIndex and finished are left as they
		// are.
		this.cycleCount = cycles;
	}
	
	private void setRangeOnce(final int startIndex, final int endIndex)
	{
		if(startIndex >= this.frameCount || endIndex >= this.frameCount || startIndex > endIndex)
		{
			this.setRangeOnce(0, this.frameCount - 1);
		}
		else
		{
			this.originalRange[0] = this.range[0] = startIndex;
			this.originalRange[1] = this.range[1] = endIndex;
			this.cycleCount = 1;
		}
	}

	public final void draw(final Graphics g)
	{
		if(!this.ready)
		{
			return;
		}
		
		final int[] pos = this.currentPosition();
		this.x = pos[0];
		this.y = pos[1];
		
		super.draw(g);
		if(this.frameDelay > 0)
		{
			final long now;
			if((now = System.currentTimeMillis()) - this.lastFrameTime > this.frameDelay)
			{
				this.lastFrameTime = now;
				this.frameIndex = this.nextFrame();
			}
		}
		else
		{
			this.frameIndex = this.nextFrame();
		}
	}
	
	private int nextFrame()
	{
		if(this.paused)
		{
			return this.frameIndex;
		}
		
		if(this.frameIndex < this.range[1] && this.frameIndex < this.frameCount)
		{
			return this.frameIndex + 1;
		}
		
		// Example on base range 2 to 4 with cycleCount 2: frames 2, 3, 4, 2, 3, 4 are shown, then
		// holdCount reaches 2, finished is set and ready turns false.
		if(this.range[0] == this.originalRange[0] && this.range[1] == this.originalRange[1])
		{
			if(this.cycleCount == -1)
			{
				return this.range[0];
			}
			if(++this.holdCount >= this.cycleCount)
			{
				this.finished = true;
				this.ready = false;
				this.holdCount = 0;
			}
			return this.range[0];
		}
		
		// A temporary range reverts to the base range once its cycles are done and then loops it
		// forever.
		if(this.holdCount + 1 >= this.cycleCount)
		{
			this.range[0] = this.originalRange[0];
			this.range[1] = this.originalRange[1];
			this.cycleCount = -1;
			this.finished = true;
			this.holdCount = 0;
			return this.range[0];
		}
		
		this.holdCount++;
		return this.range[0];
	}
	
	public final void drawContent(final Graphics g)
	{
		// Shifts the strip left so the current frame starts at the origin, e.g. frame 2 of
		// 16-pixel frames is drawn at x = -32.
		g.drawImage(super.image, -(this.frameIndex * this.imageWidth), 0, Graphics.TOP | Graphics.LEFT);
	}
	
	private int[] currentPosition()
	{
		return new int[] { this.x, this.y };
	}
	
	public final void restart()
	{
		// Always runs one cycle, replacing any count set by playRange.
		this.startRun(1);
	}
	
	private void startRun(final int cycles)
	{
		this.cycleCount = cycles;
		this.finished = false;
		this.ready = true;
		this.frameIndex = this.range[0];
		this.holdCount = 0;
	}
	
	public final void mirrorImage()
	{
		final int width = super.image.getWidth();
		final int height = super.image.getHeight();
		final int[] rgb = new int[width * height * 3];
		super.image.getRGB(rgb, 0, width, 0, 0, width, height);
		final int fw = this.imageWidth;
		final int[] temp = new int[fw];
		// reverse the pixels of each frame's rows (consecutive chunks of one frame width)
		for(int i = 0; i < width * height; i += fw)
		{
			for(int j = 0; j < fw; ++j)
			{
				temp[fw - 1 - j] = rgb[i + j];
			}
			for(int j = 0; j < fw; ++j)
			{
				rgb[i + j] = temp[j];
			}
		}
		super.image = Image.createRGBImage(rgb, width, height, true);
	}
}
