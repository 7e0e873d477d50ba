/*
 * Shows a gallery of seven images inside a bordered 130x130 area, or one full-screen image with
 * text, opened and closed by an animated rectangle. loadResources must run first to fill the
 * shared static images and byte blocks. start records the caller's mode and index and loads the
 * image, and render then steps a state machine driven by counter: state 0 grows the box, 1 shows
 * the image and waits for keys, 3 slides to another image, and 2 shrinks the box over the board
 * image before restarting the game screen. handleKey chooses images or calls finish, which enters
 * state 2.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class TransitionScreen extends Screen
{

	public TransitionScreen()
	{
	}

	/**
	 * Each of the seven blocks is a short length followed by that many bytes, kept raw until
	 * loadImage decodes it; the overlay gets 550 entries, enough for both the 4x111 and 110x5
	 * strips.
	 */
	public static final void loadResources(DataInputStream dis)
		throws Exception
	{
		topImage = ImageAssets.readImage();
		leftImage = ImageAssets.readImage();
		rightImage = ImageAssets.readImage();
		int i = -1;
		while(++i < 7)
		{
			imageData[i] = new byte[dis.readShort()];
			dis.readFully(imageData[i]);
		}
		overlayPixels = new int[Math.max(444, 550)];
		for(int j = overlayPixels.length; --j >= 0;)
			overlayPixels[j] = 0x55000000;
	}

	protected final void render()
	{
		switch(state)
		{
		case 0:
			// opening frame grows from the centre; falls through to draw the content
			int left = -64 * counter / 12 + 64;
			// At counter 1 the box spans 59..69 by 39..49 (Java division truncates toward zero);
			// at counter 12 it covers 0..130 both ways.
			int right = 66 * counter / 12 + 64;
			int top = -42 * counter / 12 + 42;
			int bottom = 88 * counter / 12 + 42;
			graphics.setColor(0x660066);
			graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
			graphics.setClip(left, top, right - left, bottom - top);
			// The full-size box at counter 12 is still drawn before switching to state 1.
			if(counter++ >= 12)
			{
				state = 1;
				counter = 0;
			}

		case 1:
			// State 0 falls through here, so the content is drawn inside the growing clip.
			App.setMode(3);

		case 3:
			// Only state 0 keeps the box clip; other states draw over the whole area.
			if(state != 0)
				graphics.setClip(0, 0, 130, 130);
			if(state == 3)
			{
				graphics.setColor(0);
				graphics.fillRect(10, 14, 110, 116);
			}
			if(!fullScreen)
			{
				graphics.drawImage(topImage, 0, 0, 0);
				graphics.drawImage(leftImage, 0, 14, 0);
				graphics.drawImage(rightImage, 120, 14, 0);
			}
			if(image != null)
			{
				int slide = 0;
				// Counter 1 picks slideOffsets[0], counters 0 and 2 pick slideOffsets[2], doubled
				// and signed by direction.
				if(state == 3)
					slide = direction * (ImageAssets.slideOffsets[2 - ((counter > 1 ? 2 - counter : counter) << 1)] << 1);
				if(fullScreen)
				{
					graphics.drawImage(image, 0, 0, 0);
					ImageAssets.drawText(graphics, Shared.textBuffer, 16, true, 0, 0, 130, 130);
				} else
				{
					if(state != 0)
						graphics.setClip(10, 14, 110, 116);
					else
						graphics.clipRect(10, 14, 110, 116);
					graphics.drawImage(image, 10 + slide, 14, 0);
					try
					{
						// Failures here are swallowed so the rest of the frame is still drawn.
						graphics.drawRGB(overlayPixels, 0, 4, 10, 19, 4, 111, true);
						graphics.drawRGB(overlayPixels, 0, 110, 10, 14, 110, 5, true);
					}
					catch(Throwable e) { }
				}
				if(state == 1)
					graphics.setClip(0, 0, 130, 130);
			}
			break;

		case 2:
			if(counter < 12)
			{
				// Counting down from 12 makes the box shrink along the same path it grew.
				int remaining = 12 - counter;
				left = -64 * remaining / 12 + 64;
				right = 66 * remaining / 12 + 64;
				top = -42 * remaining / 12 + 42;
				bottom = 88 * remaining / 12 + 42;
				graphics.setColor(0x660066);
				graphics.drawRect(left - 1, top - 1, right - left + 1, bottom - top + 1);
				graphics.setClip(0, 0, 130, top - 1);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(0, top - 1, left - 1, bottom - top + 2);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(right + 1, top - 1, 130 - right + 1, bottom - top + 2);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(0, bottom + 1, 130, 130 - bottom - 1);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				if(fullScreen)
				{
					graphics.setClip(left, top, right - left + 1, bottom - top + 1);
					graphics.drawImage(image, 0, 0, 0);
					ImageAssets.drawText(graphics, Shared.textBuffer, 16, true, 0, 0, 130, 130);
				}
			} else
			{
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
			}
			// Counters 12 and 13 draw the bare board; after 13 the screen hands back to the game.
			if(++counter > 13)
			{
				image = null;
				ImageAssets.activeMode = savedMode;
				GameScreen.instance.restart();
			}
			break;
		}
		if(!fullScreen)
		{
			graphics.setClip(0, 0, 130, 130);
			graphics.drawImage(ImageAssets.backButtonImage, 1, 109, 0);
		}
		if(state == 1 && !fullScreen)
		{
			ImageAssets.drawFrame(graphics, 0, 108, 20, 20);
			return;
		}
		if(state == 3)
		{
			// From counter 0, the second frame swaps in the new image and the third returns to
			// state 1.
			if(counter++ == 1)
			{
				image = null;
				loadImage();
				return;
			}
			if(counter > 2)
			{
				state = 1;
				counter = 0;
			}
		}
	}

	protected final void handleKey(int key, int action)
	{
		if(state == 1)
		{
			// Any key closes the full-screen view.
			if(fullScreen || key == -4 || key == -1 || action == 8)
			{
				finish();
				return;
			}
			boolean back = action == 2;
			if(back || action == 5)
			{
				direction = back ? -1 : 1;
				int start = imageIndex;
				// 6 steps back by one, modulo 7
				int stride = back ? 6 : 1;
				// step to the next image whose bit is set in the mask
				while((imageIndex = (imageIndex + stride) % 7) != start && (unlockedMask & 1 << imageIndex) == 0);
				// The search stops at start when no other bit is set, leaving the image unchanged.
				if(imageIndex != start)
				{
					state = 3;
					counter = 0;
				}
			}
		} else
		if(state != 3)
			counter = 12;
	}

	public final void start(int index, int mask)
	{
		savedMode = ImageAssets.activeMode;
		imageIndex = index;
		// Index 7 selects Shared.imageResources[3] instead of imageData.
		fullScreen = index == 7;
		int k = 80;
		while(--k >= 0) 
			Shared.textBuffer[k] = 0;
		unlockedMask = mask;
		state = 0;
		// Starting at 1 makes the first frame the small centre box.
		counter = 1;
		loadImage();
		super.begin();
	}

	private final void loadImage()
	{
		try
		{
			image = null;
			// The old image is dropped before decoding so its memory can be reclaimed.
			System.gc();
			byte data[] = null;
			if(fullScreen)
				data = Shared.imageResources[3];
			else
				data = imageData[imageIndex];
			image = Image.createImage(data, 0, data.length);
		}
		catch(Exception e)
		{
			// A blank 110x116 image keeps render drawable while finish starts closing.
			image = Image.createImage(110, 116);
			finish();
		}
	}

	private final void finish()
	{
		App.resetMode();
		state = 2;
		counter = 0;
	}

	/**
	 * Either -1 or 1, setting the slide sign.
	 */
	private int direction;
	/**
	 * Restored into ImageAssets.activeMode when the closing animation ends.
	 */
	private int savedMode;
	private boolean fullScreen;
	private static int overlayPixels[];
	private Image image;
	private int imageIndex;
	/**
	 * Bit i set means image i can be reached by stepping.
	 */
	private int unlockedMask;
	private static Image topImage;
	private static Image leftImage;
	private static Image rightImage;
	private static byte imageData[][] = new byte[7][];

}
