import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

final class TransitionScreen extends Screen
{

	public TransitionScreen()
	{
	}

	public static final void loadResources(DataInputStream datainputstream)
		throws Exception
	{
		leftImage = ImageAssets.readImage();
		middleImage = ImageAssets.readImage();
		rightImage = ImageAssets.readImage();
		int i = -1;
		// Seven images, each stored as a short length followed by that many bytes.
		while(++i < 7)
		{
			short word0 = datainputstream.readShort();
			imageData[i] = new byte[word0];
			datainputstream.readFully(imageData[i]);
		}
		// 550 pixels cover both shadow strips: 4×111=444 and 110×5=550.
		overlayPixels = new int[Math.max(444, 550)];
		int j = overlayPixels.length;
		do
		{
			if(--j < 0)
				return;
			overlayPixels[j] = 0x55000000;
		} while(true);
	}

	protected final void render()
	{
		switch(state)
		{
		case 0:
			// opening frame grows from the centre; falls through to draw the content
			int j = -64 * counter / 12 + 64;
			int k = 66 * counter / 12 + 64;
			int l = -42 * counter / 12 + 42;
			int i1 = 88 * counter / 12 + 42;
			graphics.setColor(0x660066);
			graphics.drawRect(j - 1, l - 1, k - j + 1, i1 - l + 1);
			graphics.setClip(j, l, k - j, i1 - l);
			if(counter++ >= 12)
			{
				state = 1;
				counter = 0;
			}

		case 1:
			App.setMode(3);

		case 3:
			if(state != 0)
				graphics.setClip(0, 0, 130, 130);
			if(state == 3)
			{
				graphics.setColor(0);
				graphics.fillRect(10, 14, 110, 116);
			}
			if(!fullScreen)
			{
				graphics.drawImage(leftImage, 0, 0, 0);
				graphics.drawImage(middleImage, 0, 14, 0);
				graphics.drawImage(rightImage, 120, 14, 0);
			}
			if(image != null)
			{
				int i = 0;
				if(state == 3)
					i = direction * (ImageAssets.slideOffsets[2 - ((counter > 1 ? 2 - counter : counter) << 1)] << 1);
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
					graphics.drawImage(image, 10 + i, 14, 0);
					try
					{
						// Translucent shadow strips along the left and top edges of the picture
						// area.
						graphics.drawRGB(overlayPixels, 0, 4, 10, 19, 4, 111, true);
						graphics.drawRGB(overlayPixels, 0, 110, 10, 14, 110, 5, true);
					}
					catch(Throwable throwable) { }
				}
				if(state == 1)
					graphics.setClip(0, 0, 130, 130);
			}
			break;

		case 2:
			if(counter < 12)
			{
				int j1 = 12 - counter;
				int i2 = -64 * j1 / 12 + 64;
				int l2 = 66 * j1 / 12 + 64;
				int j3 = -42 * j1 / 12 + 42;
				int l3 = 88 * j1 / 12 + 42;
				graphics.setColor(0x660066);
				graphics.drawRect(i2 - 1, j3 - 1, l2 - i2 + 1, l3 - j3 + 1);
				graphics.setClip(0, 0, 130, j3 - 1);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(0, j3 - 1, i2 - 1, l3 - j3 + 2);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(l2 + 1, j3 - 1, 130 - l2 + 1, l3 - j3 + 2);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				graphics.setClip(0, l3 + 1, 130, 130 - l3 - 1);
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
				if(fullScreen)
				{
					graphics.setClip(i2, j3, (l2 - i2) + 1, (l3 - j3) + 1);
					graphics.drawImage(image, 0, 0, 0);
					ImageAssets.drawText(graphics, Shared.textBuffer, 16, true, 0, 0, 130, 130);
				}
			} else
			{
				graphics.drawImage(GameScreen.boardImage, 0, 0, 0);
			}
			// Closing ends once the counter passes 13, then restores the saved mode and restarts
			// the game screen.
			if(++counter > 13)
			{
				image = null;
				ImageAssets.activeMode = savedState;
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
			// The image is swapped at counter 1, mid-slide; after counter 2 browsing resumes.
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

	protected final void handleKey(int i, int j)
	{
		if(state == 1)
		{
			int k = 0;
			if(fullScreen || i == -4 || i == -1 || j == 8)
			{
				finish();
				return;
			}
			if((k = j == 2 ? 1 : 0) != 0 || j == 5)
			{
				direction = k != 0 ? -1 : 1;
				int l = imageIndex;
				int i1 = k != 0 ? 6 : 1;
				// step to the next image whose bit is set in the mask
				do
					if((imageIndex = (imageIndex + i1) % 7) == l || (unlockedMask & 1 << imageIndex) != 0)
						break;
				while(true);
				if(imageIndex != l)
				{
					state = 3;
					counter = 0;
				}
			}
		} else
		if(state != 3)
			counter = 12;
	}

	public final void start(int i, int j)
	{
		savedState = ImageAssets.activeMode;
		imageIndex = i;
		// Index 7 selects the full-screen picture from Shared.imageResources[3] instead of the
		// seven loaded images.
		fullScreen = i == 7;
		int k = 80;
		while(--k >= 0) 
			Shared.textBuffer[k] = 0;
		unlockedMask = j;
		state = 0;
		counter = 1;
		loadImage();
		super.begin();
	}

	private final void loadImage()
	{
		try
		{
			image = null;
			System.gc();
			byte abyte0[] = null;
			if(fullScreen)
				abyte0 = Shared.imageResources[3];
			else
				abyte0 = imageData[imageIndex];
			image = Image.createImage(abyte0, 0, abyte0.length);
		}
		catch(Exception exception)
		{
			// A blank image keeps render drawable while the screen closes.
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

	private int direction;
	private int savedState;
	private boolean fullScreen;
	private static int overlayPixels[];
	private Image image;
	private int imageIndex;
	private int unlockedMask;
	private static Image leftImage;
	private static Image middleImage;
	private static Image rightImage;
	private static byte imageData[][] = new byte[7][];

}
