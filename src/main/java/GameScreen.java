/*
 * Draws and runs a five-card table game and a scrollable list of levels that can be bought and
 * started. The static offscreen buffers are filled once by loadResources, and each render
 * composites them onto the screen as dirtyFlags select. While the table is active, App.state picks
 * which frame-by-frame animation advances, and the inherited step field counts frames within it.
 * Key handling drives bets, held slots and the tab bar, or scrolls and buys in the list when the
 * table is inactive. Setting transitionPending makes the next render draw into boardImage and then
 * switch to the list.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every instance draws into the same static buffers, and instance always points at the screen
 * constructed last.
 */
public final class GameScreen extends Screen {

	public static GameScreen instance;

	/**
	 * Holds 20 particles of five ints each. handleKey fills one particle per bet unit when a bet
	 * is placed, and playSparks reads them during its 20 spark frames.
	 */
	private int[] particles = new int[ 100 ]; // per particle: delay, startX, endX, startY, endY

	/**
	 * Slot under the cursor, 0 to 4, while phase is 1. In state 8 it runs past 4 to mark the end
	 * of the pass, and startRound sets it to -1 so the first increment lands on slot 0.
	 */
	private int selectedSlot;
	/**
	 * Tab index 0 to 4 while phase is 2. While a bet is being chosen in state 6, it holds the bet
	 * instead, and playSparks seeds it from model.getBet().
	 */
	private int cursor;
	/**
	 * Frames left in the cross-fade from the old tab bar. It is set to 6 whenever the drawn tab
	 * state changes.
	 */
	private int fadeFrames;
	/**
	 * Where the highlight sits: 0 means none, 1 means the slots and 2 means the tab bar.
	 */
	private int phase = 0;
	/**
	 * Frames to wait before the result animation moves on. A key press in state 7 clears it.
	 */
	private int delayFrames;

	private static Image background;
	private static Image sparkImage;
	private static Image digitsImage;

	private int[] slotOffsets = new int[ 10 ]; // 5 x + 5 y
	/**
	 * Card shown once a flip ends: a slot index means that slot's face-up card, and 5 means a
	 * face-down back.
	 */
	private int targetSlot;
	/**
	 * Card shown as a flip starts, using the same coding as targetSlot.
	 */
	private int sourceSlot;

	/**
	 * A 130 by 130 copy of the whole screen, used for the single frame drawn while switching to
	 * the list.
	 */
	public static Image boardImage;
	private static Graphics boardGraphics;

	private static Image slotImage;
	private static Graphics slotGraphics;

	private static Image barImage;
	private static Graphics barGraphics;
	private static int[] barPixels;

	private static Image tinyImage;
	private static Graphics tinyGraphics;

	private static Image buttonImage;
	private static Graphics buttonGraphics;
	private static int[] buttonPixels;

	private static Image keyImage;
	private static Graphics keyGraphics;

	/**
	 * One bit per slot. A set bit is drawn face up with its symbol, and 0x1f means all five are
	 * set.
	 */
	private int lockedMask;
	/**
	 * Lets the Up key move the highlight from the tab bar to the slots. startDeal sets it, and
	 * startDraw and the end of a round clear it.
	 */
	private boolean hasPending;
	/**
	 * Tab state currently drawn, three bits per tab. Bit 0 means visible and bit 1 means enabled;
	 * cursor moves only stop on tabs where both bits are set.
	 */
	private int lastBarState;
	/**
	 * Tab state to show on the next frame, or -1 when none is pending. For example, 0x3003 sets
	 * bits 0, 1, 12 and 13, so only tabs 0 and 4 are visible and enabled.
	 */
	private int barRequest;
	// x positions of the five tabs, then their widths
	private static final byte[] tabBounds = {1,1,35,0,68,24,30,29,0,47};

	/**
	 * Winnings not yet added to the credits. animateFrame moves them over one per frame.
	 */
	private int pendingCount;
	private int countValue;

	/**
	 * Two banners of 114 by 22 pixels: index 0 shows the combo name or the loss text, and index 1
	 * shows the score.
	 */
	private static Image[] resultImages = new Image [ 2 ];
	private static Graphics[] resultGraphics;

	private boolean won;
	/**
	 * Set by a key press after the result delay. The next animateFrame then ends the result
	 * display and pays out at once.
	 */
	private boolean skipRequested = false;

	public GameModel model;

	private int[] tableSparkles = new int[ 15 ];

	/**
	 * Chooses which slots the state 8 pass visits. When true, it visits unlocked slots and locks
	 * them; when false, it visits locked slots and unlocks them.
	 */
	private boolean reversed;
	/**
	 * True while the card table is shown, false while the level list is shown.
	 */
	private boolean active;

	/**
	 * When set, the next render paints into boardImage, copies that to the screen and then calls
	 * showScreen.
	 */
	public static boolean transitionPending = false;

	private int highlightX = 0;
	private int highlightY = 0;
	private int highlightW = 0;
	private int highlightH = 0;

	/**
	 * Horizontal position of the result banner on screen. The banner is clipped to the slot area.
	 */
	private int resultX;
	private int resultIndex;

	// 1 background, 2 slots, 4 tab bar, 8 key panel, 0x10 button panel, 0x40 result banner
	private int dirtyFlags;
	/**
	 * Set by begin. It forces a full repaint and blocks keys until the first render has finished.
	 */
	private boolean firstFrame;
	/**
	 * The real screen graphics for this frame; curGraphics may point to boardGraphics instead.
	 */
	private Graphics targetGraphics;
	private Graphics curGraphics;
	private boolean isListMode;

	/**
	 * X offsets for hudImages 0 and 1, then their y offsets, in that order.
	 */
	private static final int[] labelOffsets = {-31,6,-27,2};

	private static Image panelImage;
	private static Image[] iconImages = new Image [ 2 ];

	private static Image stripImage;
	private static Image[] hudImages = new Image [ 2 ];

	/**
	 * Number of list entries, 7 or 8. It sets how far the list can scroll.
	 */
	private int visibleCount;

	private static Image scrollImage;
	private static Graphics scrollGraphics;
	private static Image markerImage;

	/**
	 * Focus in the list: 1 means the level strip, 2 means the back button, 0 means neither.
	 */
	private int hintMode;
	private int animFrame;

	/**
	 * When set, the next render paints the list into boardImage only and then starts level
	 * chosenIndex.
	 */
	private boolean pendingReturn;

	private int[] listSparkles = new int[ 15 ];
	private int chosenIndex;
	/**
	 * Zero or negative. At rest it is a multiple of 37, so entry i sits at -37 * i.
	 */
	private int scrollY;
	/**
	 * Scroll speed in pixels per frame. Positive moves toward entry 0.
	 */
	private int scrollVelocity;
	/**
	 * Frames a scroll key has been held; 0 once it is released. paintScroll uses it to speed up
	 * and to decide when to snap.
	 */
	private int scrollStall;

	/**
	 * The stream is read in sequence, here and in loadPanels, so reordering these reads changes
	 * which image ends up in which field.
	 */
	public static final void loadResources( DataInputStream dis ) throws Exception
	{
		ImageAssets.input = dis;

		background = ImageAssets.readImage();
		sparkImage = ImageAssets.readImage();
		digitsImage = ImageAssets.readImage();

		loadPanels( dis );

		// Each buffer is pre-filled with the background area it covers on screen. This slot buffer
		// sits at screen 5,35, so the background is drawn at -5,-35.
		slotImage = Image.createImage( 120, 52 );
		slotGraphics = slotImage.getGraphics();
		slotGraphics.drawImage( background, -5, -35, 0 );
		App.loadingStep();

		barImage = Image.createImage( 116, 15 );
		barGraphics = barImage.getGraphics();
		barGraphics.drawImage( background, -7, -106, 0 );
		// 29 * 60 = 1740 = 116 * 15, which is one ARGB int per pixel of the tab bar buffer.
		barPixels = new int[ 29 * 60 ];
		App.loadingStep();

		boardImage = Image.createImage( 130, 130 );
		boardGraphics = boardImage.getGraphics();
		App.loadingStep();

		buttonImage = Image.createImage( 45, 16 );
		buttonGraphics = buttonImage.getGraphics();
		buttonGraphics.drawImage( background, -81, 0, 0 );
		buttonPixels = new int[ 45 * 16 ];
		App.loadingStep();

		keyImage = Image.createImage( 36, 18 );
		keyGraphics = keyImage.getGraphics();
		keyGraphics.drawImage( background, -37, -4, 0 );
		App.loadingStep();

		tinyImage = Image.createImage( 36, 8 );
		tinyGraphics = tinyImage.getGraphics();
		App.loadingStep();

		resultGraphics = new Graphics[ 2 ];
		for ( int i = 0; i < resultGraphics.length; ++i )
		{
			resultImages[ i ] = Image.createImage( 114, 22 );
			resultGraphics[ i ] = resultImages[ i ].getGraphics();
		}
	}

	public GameScreen( GameModel model )
	{
		instance = this;
		this.model = model;
	}

	protected final void render()
	{
		targetGraphics = graphics;
		curGraphics = graphics;

		// The level starts from inside render, after the list has been painted off screen. The
		// early return skips all of the table drawing.
		if ( pendingReturn )
		{
			pendingReturn = false;
			paintScroll( boardGraphics );
			App.levelRunner.start( model.level = chosenIndex, model.unlockedLevels );

			return;
		}

		if ( firstFrame )
			dirtyFlags = 0x1f;

		// Credits go into the small list panel, then drawing is redirected to boardImage. Clearing
		// the flags here is overridden later by the full repaint that is forced while active.
		if ( transitionPending )
		{
			drawDigits( model.credits, 3 );
			curGraphics = boardGraphics;
			curGraphics.setClip( 0, 0, 130, 130 );
			dirtyFlags = 0;
		}
		else if ( active )
		{
			switch ( App.state )
			{
			// Resets the table for a new round: clears the slots, shows the credits, shows only
			// tabs 0 and 4, then advances the controller.
			case 1:
			{
				slotGraphics.drawImage( background, -5, -35, 0 );
				drawDigits( model.credits, 1 );
				clearHud();
				barRequest = 0x3003;
				hasPending = false;

				dirtyFlags |= 0x1f;

				App.controller.advance();
				break;
			}
			case 2:
			{
				animateSlide( true );
				break;
			}
			case 3:
			{
				animateSlide( false );
				break;
			}
			case 4:
			{
				dirtyFlags |= 6;
				break;
			}
			case 5:
			{
				// setSlot starts this at step 1. The flip draws on steps 1 to 4, and when the
				// increment reaches 5 the resting cards are redrawn.
				animateSlot();
				if ( ++step == 5 )
				{
					drawLockStates();
					App.controller.advance();
				}
				break;
			}
			case 7:
			{
				if ( won )
					animateReveal();
				else
					animateTimer();
				break;
			}
			case 8:
			{
				// startRound sets step to 16, so the first frame moves straight onto slot 0. A
				// slot that doesn't match gets step 5, which costs one frame before moving on,
				// while a matching slot runs a four-frame flip through setSlot.
				if ( selectedSlot < 5 )
				{
					if ( ++step >= 5 )
					{
						++selectedSlot;
						phase = 1;
						if ( selectedSlot < 5 && ( ( lockedMask & ( 1 << selectedSlot ) ) == 0 ) == reversed )
						{
							drawLockStates();
							dirtyFlags |= 2;
							setSlot( selectedSlot, reversed );
						}
						else
							step = 5;
					}
					if ( step < 5 && selectedSlot < 5 )
						animateSlot();

				}
				// After the last slot, phase drops from 1 to 0, which hides the highlight.
				if ( selectedSlot >= 5 )
				{
					phase--;
					selectedSlot = 0;
					if ( !reversed )
						cursor = 1;
					drawLockStates();
					App.controller.advance();
				}
				break;
			}
			default:
				break;
			}

			if ( barRequest >= 0 || fadeFrames > 0 )
			{
				// The left operand is read before the assignment inside the right one, so this
				// compares the old state with the new one while also storing it. On a change, the
				// current bar pixels are copied as the image to fade out.
				if ( barRequest >= 0 && lastBarState != ( lastBarState = barRequest ) )
				{
					try
					{
						barImage.getRGB( barPixels, 0, 116, 0, 0, 116, 15 );
					}
					catch ( Throwable e )
					{
						// nothing
					}
					fadeFrames = 6;
				}
				barRequest = -1;
				Graphics g = barGraphics;
				g.setClip( 0, 0, 116, 15 );
				g.setColor( 0 );
				g.fillRect( 0, 0, 116, 15 );
				if ( --fadeFrames >= 0 )
				{ // fade out the previous tabs
					// alpha is 255 * fadeFrames / 6 after the decrement, so the six fade frames
					// use 212, 170, 127, 85, 42 and 0. barPixels is faded in place each frame.
					for ( int i = 1740, alpha = ( 255 * fadeFrames / 6 ) << 24; --i >= 0; )
					{
						barPixels[ i ] = ( barPixels[i] & 0x00ffffff) | alpha;
					}
				}
				try
				{
					g.drawRGB( barPixels, 0, 116, 0, 0, 116, 15, true );
				}
				catch ( Throwable e )
				{
					// nothing
				}
				// The tab images hold the tabs side by side, so sliceX adds up the earlier widths
				// to give each tab's source offset. For example, tab 2 is drawn at 35 - (24 + 30)
				// = -19, which shows image columns 54 onward in its clip at x 35.
				int sliceX = 0;
				int tab = -1;
				while ( ++tab < 5 )
				{
					// three bits per tab: visible, dimmed
					if ( ( lastBarState & ( 1 << ( 3 * tab ) ) ) != 0 )
					{
						g.setClip( tabBounds[ tab ], 2, tabBounds[ tab + 5 ], 12 );
						g.drawImage( ImageAssets.tabImages[ ( ( lastBarState & ( 1 << ( 3 * tab + 1 ) ) ) == 0 ? 1 : 0 ) ], tabBounds[ tab ] - sliceX, 2, 0 );
					}
					sliceX += tabBounds[ 5 + tab ];
				}

				dirtyFlags |= 4;
			}
			if ( App.state == 6 )
			{
				dirtyFlags |= 4;
				playSparks();
			}
		}
		// While the table is active, all five panels are repainted every frame, so the per-panel
		// bits set earlier matter mainly when inactive. Bit 0x40 is never forced.
		if ( active )
			dirtyFlags |= 0x1f;
		if ( !active || firstFrame )
		{
			paintScroll( curGraphics );
		}
		// The background goes first and covers everything, the bar is drawn after the side panels,
		// and the banner is drawn last inside its own clip.
		if ( ( dirtyFlags & 0x01 ) != 0 )
			curGraphics.drawImage( background, 0, 0, 0 );
		if ( ( dirtyFlags & 0x02 ) != 0 )
			curGraphics.drawImage( slotImage, 5, 35, 0 );
		if ( ( dirtyFlags & 0x08 ) != 0 )
			curGraphics.drawImage( keyImage, 37, 4, 0 );
		if ( ( dirtyFlags & 0x10 ) != 0 )
			curGraphics.drawImage( buttonImage, 81, 0, 0 );
		if ( ( dirtyFlags & 0x04 ) != 0 )
			curGraphics.drawImage( barImage, 7, 106, 0 );
		if ( ( dirtyFlags & 0x40 ) != 0 )
		{
			curGraphics.setClip( 5, 50, 120, 22 );
			curGraphics.drawImage( resultImages[ resultIndex ], resultX, 50, 0 );
		}

		if ( active && !transitionPending )
		{
			// The 25 by 14 corner is redrawn from the background each frame so that the sparkles
			// animate over a clean area.
			curGraphics.setClip( 0, 0, 25, 14 );
			curGraphics.drawImage( background, 0, 0, 0 );
			ImageAssets.drawSparkles( curGraphics, tableSparkles, 3, false, 0, 0, 25, 14 );
			switch ( phase )
			{
			case 1: // cursor on the slots
			{
				// Slot i's highlight box starts at 6 + 24 * i, so slot 2 gives x 54.
				highlightX = ( selectedSlot * 24 + 6 );
				highlightY = 43;
				highlightW = 23;
				highlightH = 36;
				break;
			}
			case 2: // cursor on the tab bar
			{
				// Tab positions are relative to the bar buffer, which is drawn at screen x 7 and y
				// 106.
				highlightX = ( tabBounds[ cursor ] + 7 );
				highlightY = 108;
				highlightW = tabBounds[ 5 + cursor ];
				highlightH = 12;
				break;
			}
			default:
				break;
			}
			if ( phase > 0 )
				ImageAssets.drawCursor( curGraphics, highlightX, highlightY, highlightW - 2, highlightH - 2 );
		}
		dirtyFlags = 0;
		if ( transitionPending )
		{
			// The frame built in boardImage is shown in one draw, then the screen switches to the
			// list.
			targetGraphics.drawImage( boardImage, 0, 0, 0 );
			transitionPending = false;
			showScreen();
		}
		firstFrame = false;
	}

	public final void begin()
	{
		dirtyFlags = 0x1f;
		active = true;
		firstFrame = true;
		super.begin();
	}

	/**
	 * Restarts the screen without the full repaint and without the table or list switch that begin
	 * and showScreen perform.
	 */
	public final void restart()
	{
		bonusFrames = 0;
		animFrame = 0;
		super.begin();
	}

	private final void drawLockStates()
	{
		slotGraphics.drawImage( background, -5, -35, 0 );
		int i = 5;
		while ( --i >= 0 )
		{
			boolean faceUp = ( lockedMask & ( 1 << i ) ) != 0;
			// Slot i sits at x 2 + 24 * i in the slot buffer, so slot 3 is at x 74. Face-down
			// slots show only the card back.
			slotGraphics.drawImage( ImageAssets.cardImages[ faceUp ? 0 : 1 ], 2 + 24 * i, 9, 0 );
			if ( faceUp )
				slotGraphics.drawImage( ImageAssets.symbolImages[ i ], 2 + 24 * i + 2, 11, 0 );
		}
	}

	public final void resetMenu()
	{
		scrollVelocity = 0;
		scrollY = 0;
		cursor = 0;
		phase = 2;
	}

	protected final void handleKey( int key, int action )
	{
		if ( !transitionPending && !firstFrame && !pendingReturn )
		{
			// The action values are MIDP Canvas game actions: 1 is up, 2 left, 5 right, 6 down and
			// 8 fire.
			if ( active )
			{
				if ( key == -1 )
				{
					App.controller.exit();
				}
				else if ( key == Canvas.KEY_STAR )
				{
					transitionPending = true;
				}
				else
				{
					switch ( App.state )
					{
                    	case 4:
                    	{
                    		int tries = 0;
                    		int tabStep = 0;
                    		switch ( action )
                    		{
		                    	case  1:
		                    	{
		                    		if ( phase == 2 && hasPending )
		                    			phase--;
		                    		break;
		                    	}
		                    	case  2:
		                    	{
                    				switch ( phase )
                    				{
		                    			case 1:
		                    			{
		                    				// Adding 5 before the modulo keeps the result from
		                    				// going negative, so slot 0 wraps to slot 4.
		                    				selectedSlot = ( 5 + selectedSlot - 1 ) % 5;
		                    				break;
		                    			}
		                    			case 2:
		                    			{
		                    				// A step of 4 moves one tab left modulo 5.
		                    				tabStep = 4;
		                    				break;
		                    			}
		                    			default:
		                    				break;
		                    		}
		                    		break;
                    			}

		                    	case 5:
		                    	{
		                    		switch ( phase )
                    				{
		                    			case 1:
		                    			{
		                    				selectedSlot = ( selectedSlot + 1 ) % 5;
		                    				break;
		                    			}
		                    			case 2:
		                    			{
		                    				tabStep = 1;
		                    				break;
		                    			}
		                    			default:
		                    				break;
		                    		}
		                    		break;
		                    	}

		                    	case 6:
		                    	{
		                    		if ( phase == 1 )
		                    		{
		                    			++phase;
		                    			// If the current tab is not both visible and enabled, the
		                    			// cursor steps away from it. From tab 2 it moves left;
		                    			// otherwise it moves right.
		                    			if ( ( ( lastBarState >> ( cursor * 3 ) ) & 3 ) != 3 )
		                    				tabStep = ( cursor == 2 ? 4 : 1 );
		                    		}
		                    		break;
		                    	}

		                    	case 8:
		                    	{
		                    		switch ( phase )
		                    		{
		                    			case 1:
		                    			{
		                    				App.controller.selectSlot( selectedSlot );
		                    				break;
		                    			}
		                    			case 2:
		                    			{
		                    				switch ( cursor )
		                    				{
		                    					case 0:
		                    					{
		                    						App.controller.openBet();
		                    						break;
		                    					}
		                    					case 1:
		                    					case 2:
		                    					{
		                    						phase = 0;
		                    						// 0x1249 keeps bit 0 of every tab and drops the
		                    						// enabled bits, so all visible tabs are shown dimmed
		                    						// while the hand plays.
		                    						barRequest = lastBarState & 0x1249;
		                    						if ( lockedMask == 0x1f && cursor == 1 )
		                    							App.controller.playHeld();
		                    						else
		                    							App.controller.play();
		                    						break;
		                    					}
		                    					case 4:
		                    					{
		                    						transitionPending = true;
		                    						break;
		                    					}
		                    					default:
		                    						break;
		                    				}
		                    			}
		                    			default:
		                    				break;
		                    		}
		                    		break;
		                    	}
		                    	default:
		                    		break;
                    		}

		                    // The loop allows at most six moves, so it ends even when no tab is
		                    // enabled, leaving the cursor wherever it stopped.
		                    if (tabStep != 0) {
		                    	// skip tabs that are not fully enabled
		                    	do {
		                    		cursor = (cursor + tabStep) % 5;
		                    	} while (tries++ < 5 && ((lastBarState >> (cursor * 3)) & 3) != 3);
		                    }
		                    break;
                    	}
                    	case 6:
                    	{
                    		// Bets are only taken once playSparks has finished spreading the
                    		// counters and is waiting at step 6.
                    		if (step == 6)
                    		{
                    			switch (action) {
			                    	case  2:
			                    	{
			                    		cursor = (5 + cursor - 1) % 5;
			                    		break;
			                    	}
			                    	case  5:
			                    	{
			                    		cursor = (cursor + 1) % 5;
			                    		break;
			                    	}

			                	    case  8:
			                	    {
			                	    	if (cursor > 0) {
			                	    		// Moving to step 7 starts the spark frames in
			                	    		// playSparks, with one particle for each unit of the
			                	    		// bet times five.
			                	    		step++;
			                	    		model.placeBet(cursor);

		                	    			int x = 0;
		                	    			for (int j = 0; j < cursor * 5; j++) {
		                	    				// The delay is added to the spark frame counter, so
		                	    				// a particle starts moving on frame -delay. For j =
		                	    				// 7, the delay is -3, the end is 95,8 and the start
		                	    				// is 96,-10.
		                	    				particles[x++] = 2 - j % 5 * 2 - j / 5;
		                	    				particles[x++] = 96;
		                	    				particles[x++] = 81 + (j / 5 & 1) * 9 + j / 10 * 4 + 5;
		                	    				particles[x++] = -10;
		                	    				particles[x++] = 18 - (j % 5 << 1) - 6 + j / 10;
		                	    			}

		                	    			// unused particles never start
		                	    			for (; x < 5 * 20; x += 5)
		                	    				particles[x] = -255;

			                	    	} else
			                	    	{
			                	    		// A bet of 0 goes back to state 4, showing only tabs 0
			                	    		// and 4.
			                	    		barRequest = 0x3003;
			                	    		App.controller.setState(4);
			                	    	}
		                	    		break;
			                	    }
			                	    default:
			                	    	break;
                    			}
                    			// This runs after any handled key. Bet 0 puts the highlight on the
                    			// tabs, and any other bet hides it.
                    			phase = cursor == 0 ? 2 : 0;
                    		}
                    		break;
	                	}
	                	case 7:
	                	{
	                		// The first key press only cuts the wait short. A later press ends the
	                		// whole result display.
	                		if ( delayFrames > 0 )
	                			delayFrames = 0;
	                		else
	                			skipRequested = true;
	                		break;
	                	}
	                	default:
	                		break;
					}
				}
			}
			else {
				handleListKey(key, action);
			}
		}
	}

	// redraws the selected card one narrow column at a time so it appears to flip
	private final void animateSlot()
	{
		Graphics slotG = slotGraphics;
		slotG.setClip( 2 + selectedSlot * 24, 9, 21, 34 );
		slotG.drawImage( background, -5, -35, 0 );
		int stride, target, j = 0, clipShift = 0;
		// step must be 1 to 4 here, giving strides of 2, 4, 2 and 1. The source card narrows over
		// steps 1 and 2, then the target card widens over steps 3 and 4.
		if ( step < 3 )
		{
			stride = ( step << 1 );
			target = sourceSlot;
		}
		else
		{
			stride = 5 - step;
			target = targetSlot;
		}

		for ( ; j < 21; j += stride )
		{
			// Each pass draws one screen column taken from every stride-th column of the card, so
			// the card appears 21 / stride columns wide, centred in its cell. For example, a stride
			// of 4 draws six columns starting 8 pixels in.
			int column = 2 + selectedSlot * 24 + ( ( 21 - ( 21 / stride ) ) / 2 ) + ( clipShift++ );
			slotG.setClip( column, 9, 1, 34 );
			if ( target < 5 )
			{
				slotG.drawImage( ImageAssets.cardImages[ 0 ], column - j, 9, 0 );
				slotG.drawImage( ImageAssets.symbolImages[ target ], column - j + 2, 11, 0 );
			}
			else
			{
				slotG.drawImage( ImageAssets.cardImages[ 1 ], column - j, 9, 0 );
			}
		}
		// The clip is restored so that later draws into the slot buffer are not confined to one
		// column.
		slotG.setClip( 0, 0, slotImage.getWidth(), slotImage.getHeight() );
		dirtyFlags |= 2;
	}

	/**
	 * Sliding starts at step 2 * first, where first is the lowest slot that moves: every slot on a
	 * deal, and only unlocked ones otherwise. This spends no frames on cards that stay put, and
	 * with nothing to move the slide starts at 10.
	 */
	private final void setCards( byte[] cards, boolean dealing )
	{
		int first = 5;
		for ( int i = 5; --i >= 0; )
		{
			// drawCardFace gets every slot's symbol image and card, including locked slots that do
			// not move.
			ImageAssets.drawCardFace( ImageAssets.symbolImages[ i ], 0, 0, cards[ i ] );
			if ( dealing || ( lockedMask & ( 1 << i ) ) == 0 )
				first = i;
		}
		step = 2 * first;
	}

	private final void animateSlide( boolean dealing )
	{
		Graphics slideG = slotGraphics;
		slideG.drawImage( background, -5, -35, 0 );
		dirtyFlags |= 2;
		for ( int i = 0; i < 5; ++i )
		{
			int curDelay;
			int y;
			if ( dealing )
			{
				// When dealing, slot i starts moving 2 * i steps after slot 0 and falls from y -34
				// to 9 over six steps. For example, a delay of 3 gives y -34 + 21 = -13.
				if ( ( curDelay = step - 2 * i ) < 0 )
					continue;
				y = -34 + 43 * Math.min( curDelay, 6 ) / 6;
				slideG.drawImage( ImageAssets.cardImages[ 0 ], 2 + 24 * i, y, 0 );
				slideG.drawImage( ImageAssets.symbolImages[ i ], 2 + 24 * i + 2, y + 2, 0 );
			}
			else
			{
				boolean replaced = ( lockedMask & ( 1 << i ) ) == 0;
				// On a draw, an unlocked card drops face down from y 9 to 52, then a face-up card
				// slides in from above from curDelay 6. Locked cards stay where they are.
				if ( ( curDelay = Math.max( step - 2 * i, 0 ) ) >= 6 && replaced )
				{
					// curDelay - 5 runs from 1 to 6, so the new card enters at y -27 and lands at
					// 9 on delay 11. That is step 19 for slot 4.
					y = -34 + 43 * Math.min( curDelay - 5, 6 ) / 6;
					slideG.drawImage( ImageAssets.cardImages[ 0 ], 2 + 24 * i, y, 0 );
					slideG.drawImage( ImageAssets.symbolImages[ i ], 2 + 24 * i + 2, y + 2, 0 );
				}
				else
				{
					if ( replaced )
					{
						y = 9 + 43 * Math.min( curDelay, 6 ) / 6;
						slideG.drawImage( ImageAssets.cardImages[ 1 ], 2 + 24 * i, y, 0 );
					}
					else
					{
						slideG.drawImage( ImageAssets.cardImages[ 0 ], 2 + 24 * i, 9, 0 );
						slideG.drawImage( ImageAssets.symbolImages[ i ], 2 + 24 * i + 2, 11, 0 );
					}
				}
			}
		}
		// The slide ends after step 15 on a deal and after step 20 otherwise. All slots are then
		// locked and the cursor goes to the first slot.
		if ( step++ > ( dealing ? 14 : 19 ) )
		{
			selectedSlot = 0;
			phase = 1;
			cursor = 1;
			lockedMask = 0x1f;
			drawLockStates();
			App.controller.advance();
		}
	}

	private final void drawCounters( int spacing, int bet )
	{
		// bet arrives counting from 1 and is turned into a counter index. A value of -1 becomes
		// -2, which matches no counter, so none are highlighted.
		bet--;
		Graphics barG = barGraphics;
		int i = 4;
		while ( --i >= 0 )
		{
			barG.setClip( 36 + i * spacing, 0, 17, 15 );
			// The counter image holds four rows of 15 pixels. The left 17-pixel column is the
			// highlighted look and the right column the plain look.
			barG.drawImage( ImageAssets.counterImage, 36 + i * spacing - ( bet == i ? 0 : 17 ), -i * 15, 0 );
		}
	}

	private final void playSparks()
	{
		int s;

		// Over steps 0 to 5, the counter spacing is 19 / (6 - step), which gives 3, 3, 4, 6, 9 and
		// 19. The slot row is cleared from the top, 52 * step / 5 pixels deep after the increment.
		if ( step < 6 )
		{
			clearHud();

			dirtyFlags |= 0xa;

			drawCounters( 19 / ( 6 - ( step++ ) ), cursor = model.getBet() );
			slotGraphics.setClip( 0, 0, 120, ( 52 * step / 5 ) );
			slotGraphics.drawImage( background, -5, -35, 0 );
			return;
		}
		else if ( step == 6 )
		{
			drawCounters( 19, cursor );
			return;
		}
		else if ( ( s = step - 7 ) < 20 )
		{
			buttonGraphics.setClip( 0, 0, 30, 18 );
			// Anchor 20 is TOP | LEFT, which places the image the same way as 0.
			buttonGraphics.drawImage( background, -81, 0, 20 );
			int i = 0;
			do
			{
				// Each particle moves in a straight line from its start to its end over 10 frames
				// and then stays put. Subtracting 81 converts screen x into button-buffer x.
				int stepT = ( s + particles[ i++ ] );
				if ( stepT >= 0 )
				{
					if ( stepT > 10 )
						stepT = 10;
					int sx = particles[ i++ ];
					int dx = particles[ i++ ];
					int sy = particles[ i++ ];
					int dy = particles[ i++ ];
					buttonGraphics.drawImage( sparkImage, sx + ( dx - sx ) * stepT / 10 - 81, sy + ( dy - sy ) * stepT / 10, 0 );
				}
				else
					i += 4;
			}
			while ( i < 5 * 20 );
			// For each of the first bet * 5 spark frames, the button panel counts up and one
			// credit is taken, so a bet of 3 costs 15 credits.
			if ( s < cursor * 5 )
			{
				drawDigits( 1 + s, 0 );
				model.addCredits( -1 );
				drawDigits( model.credits, 1 );
			}
			dirtyFlags |= 0x18;
			// step & 2 changes every two frames, so the chosen counter blinks.
			drawCounters( 19, ( ( ( ++step ) & 2 ) == 0 ? cursor : -1 ) );
			return;
		}
		App.controller.advance();
	}

	private final void animateReveal()
	{
		if ( step == 0 )
		{
			// Waits for the delay set by showResult, then sets a fresh delay that animateFrame
			// spends before the banner moves.
			if ( delayFrames-- > 0 )
				return;
			delayFrames = 20;
		}
		if ( step <= 10 )
		{
			slotGraphics.drawImage( background, -5, -35, 0 );
			for ( int i = 0; i < 5; ++i )
			{
				// Cards move in a straight line from their dealt places to the offsets set by
				// showResult over steps 0 to 10. Cards that are not part of the win move by 43
				// pixels up or down, which takes them out of the 52-pixel slot buffer.
				int y = ( slotOffsets[ 5 + i ] * step / 10 );
				int x = ( 24 * i + ( slotOffsets[ i ] - 24 * i ) * step / 10 );

				slotGraphics.drawImage( ImageAssets.cardImages[ 0 ], 2 + x, 9 + y, 0 );
				slotGraphics.drawImage( ImageAssets.symbolImages[ i ], 2 + x + 2, 9 + y + 2, 0 );
			}
			dirtyFlags |= 2;
			++step;
			return;
		}
		// Frame 0 of the banner animation comes right after step 10 of the reveal.
		animateFrame( step - 11 );
	}

	private final void animateTimer()
	{
		animateFrame( step );
	}

	private final void animateFrame( int frame )
	{
		if ( delayFrames > 0 )
		{
			--delayFrames;
			return;
		}
		// Within each 200-frame cycle, frames 101 to 199 show the score banner. That happens only
		// on a win and while the display is not being skipped.
		resultIndex = ( ( ( ( frame % 200 ) > 100 ? 1 : 0 ) == 1 && won && !skipRequested ) ? 1 : 0 );

		// sideways swing of the result banner
		resultX = 3 + 5 + ( skipRequested ? 0 : ( ( ( ( frame % 100 ) < 50 ? 1 : 0 ) ^ ( ( frame % 200 ) > 100 ? 1 : 0 ) ) == 1 ? 1 : -1 ) * ImageAssets.swingOffsets[ ( ( ( frame % 100 ) < 50 ? 1 : 0 ) == 1 ? Math.min( frame % 100, ImageAssets.swingOffsets.length - 1 ) : Math.min( Math.max( 75 - ( frame % 100 ), 0 ), ImageAssets.swingOffsets.length - 1 ) ) ] );
		// Winnings are counted into the credits one per frame, and the rest are paid out together
		// when the display ends.
		if ( pendingCount > 0 )
		{
			--pendingCount;
			model.addCredits( 1 );
		}

		keyGraphics.setClip( 0, 10, 36, 18 );
		keyGraphics.drawImage( background, -37, -4, 0 );

		// frame & 8 switches every eight frames, so the win amount blinks until the display is
		// skipped.
		if ( won && ( ( frame & 8 ) != 0 || skipRequested ) )
			drawDigits( countValue, 2 );
		int fadeTime;
		if ( frame < ( fadeTime = 31 ) )
		{
			dirtyFlags |= 0x10;
			if ( frame == 0 )
			{
				try
				{
					buttonImage.getRGB( buttonPixels, 0, 45, 0, 0, 45, 16 );
				}
				catch ( Throwable e )
				{
					// nothing
				}
			}
			// x is the last pixel of row min(frame, 16) - 1. For example, frame 5 starts at pixel
			// 224, the end of row 4. Rows from there upward get alpha stepping down by 0x11,
			// starting from (31 - frame, capped at 15) * 0x11.
			int x = ( Math.min( frame, 16 ) * 45 - 1 );
			int newAlpha = Math.max( Math.min( fadeTime - frame, 15 ), 0 );
			int alpha = ( ( newAlpha | ( newAlpha << 4 ) ) << 24 );
			// rows fade out one after another, from the bottom up
			while ( x > 0 && ( skipRequested || alpha != 0 ) )
			{
				if ( alpha != 0 )
					alpha -= ( 0x11 << 24 );
				int i = 0;
				while ( i < 45 )
				{
					buttonPixels[ x ] = ( ( buttonPixels[ x ] & 0x00ffffff) | alpha );
					--x;
					++i;
				}
			}
			buttonGraphics.setClip( 0, 0, 45, 16 );
			buttonGraphics.drawImage( background, -81, 0, 0 );
			if ( !skipRequested )
			{
				try
				{
					buttonGraphics.drawRGB( buttonPixels, 0, 45, 0, 0, 45, 16, true );
				}
				catch ( Throwable e )
				{
					// nothing
				}
			}
		}
		dirtyFlags |= 0xa;
		if ( frame >= 1050 || skipRequested )
		{
			// On exit, tabs 0 and 4 are shown and the tab highlight goes back to tab 0. The
			// current banner is stamped into the slot buffer, at screen y 50 minus the buffer's y
			// of 35 and x offset 5, so it stays visible once 0x40 is no longer drawn.
			barRequest = 0x3003;
			hasPending = false;
			model.addCredits( pendingCount );
			pendingCount = 0;
			cursor = 0;
			slotGraphics.drawImage( resultImages[ resultIndex ], ( resultX - 5 ), 15, 0 );
			App.controller.advance();
		}
		else
			dirtyFlags |= 0x40;
		drawDigits( model.credits, 1 );
		++step;
	}

	private final void clearHud()
	{
		// Only rows from y 10 down are wiped in the key panel, so the top row of digits drawn with
		// kind 1 stays.
		keyGraphics.setClip( 0, 10, 36, 18 );
		keyGraphics.drawImage( background, -37, -4, 0 );
		buttonGraphics.setClip( 0, 0, 45, 16 );
		buttonGraphics.drawImage( background, -81, 0, 0 );
	}

	public final void startDeal( byte[] cards )
	{
		// 0x30d8 makes tabs 1, 2 and 4 visible and enabled.
		barRequest = 0x30d8;
		hasPending = true;
		setCards( cards, true );
	}

	public final void startDraw( byte[] cards )
	{
		hasPending = false;
		setCards( cards, false );
	}

	public final void setSlot( int slot, boolean isFull )
	{
		// The mask 0x7e3f clears tab 2's three bits, then tab 2 is set visible (0x40) and also
		// enabled (0xc0) only when all five slots are locked. For example, a mask of 0x0f with
		// slot 4 locked gives 0x1f, which enables tab 2.
		barRequest = ( ( barRequest > 0 ? barRequest : lastBarState ) & 0x7e3f ) | ( ( ( lockedMask = ( lockedMask & ~( 1 << slot ) ) | ( isFull ? ( 1 << slot ) : 0 ) ) == 0x1f ? 0xc0 : 0x40 ) );
		targetSlot = ( isFull ? slot : 5 );
		sourceSlot = ( isFull ? 5 : slot );
		step = 1;
	}

	public final void startRound( boolean reverse )
	{
		this.reversed = reverse;
		phase = 0;
		step = 16;
		selectedSlot = -1;
	}

	public final void wakeUp()
	{
		if ( phase == 0 )
			phase = 2;
	}

	public final void resetRound()
	{
		// 3 means only tab 0 is visible and enabled.
		barRequest = 3;
		phase = 0;
		step = 0;
	}

	public final void showResult( int score, byte[] chainSlots )
	{
		pendingCount = score;
		countValue = score;
		won = ( score > 0 );
		if ( won )
		{
			for ( int i = 0; i < 5; ++i )
			{
				slotOffsets[ i ] = 24 * i;
				// Cards not in the win keep their x offset and get a y offset of +43 for odd slots
				// and -43 for even slots.
				slotOffsets[ i + 5 ] = ( ( i & 1 ) > 0 ? 43 : -43 );
			}
			int totalSpan = 0;
			// chainSlots[0] is a combo number counted from 1. Each later entry is either -1, which
			// adds a 3-pixel gap, or a slot index followed by one byte that is skipped.
			for ( int i = 1, chainLen = chainSlots.length; i < chainLen; )
			{
				byte slotIndex;
				if ( ( slotIndex = chainSlots[ i++ ] ) == -1 )
				{
				    totalSpan += 3;
				}
				else
				{
					slotOffsets[ slotIndex ] = totalSpan;
					slotOffsets[ slotIndex + 5 ] = 0;
					totalSpan += 23;
					++i;
				}
			}
			for ( int i = -1; ++i < 5; )
			{
				// Only winning cards have a y offset of 0, so only they get shifted. For example,
				// two cards span 46 pixels and move right by (119 - 46) / 2 = 36.
				if ( slotOffsets[ i + 5 ] == 0 ) // centre the winning cards
					slotOffsets[ i ] += ( ( 119 - totalSpan ) / 2 );
			}
		}
		String[] strLines = { ( won ? GameModel.comboNames[ chainSlots[ 0 ] - 1 ] : "YOU LOSE" ), String.valueOf( score ) };
		int stringIdx = -1;
		while ( ++stringIdx < 2 )
		{
			resultGraphics[ stringIdx ].setColor( won ? 0xaa000088 : 0xaa000000 );
			resultGraphics[ stringIdx ].fillRect( 0, 0, 114, 22 );
			resultGraphics[ stringIdx ].setColor( won ? 0xffff22ff : 0xff22aa22 );
			resultGraphics[ stringIdx ].drawRect( 0, 0, 113, 21 );
			resultGraphics[ stringIdx ].setColor( won ? 0xffffff00 : 0xffeeeeee );
			int strLen = strLines[ stringIdx ].length();
			// 8x8 bitmap font, glyphs from ' ', drawn with doubled rows
			for ( int i0 = -1; ++i0 < strLen; )
			{
				// Subtraction binds tighter than the shift, so this is (char - 32) * 8.
				int fontIndex = ( strLines[ stringIdx ].charAt( i0 ) - 32 << 3 );
				for ( int i1 = 0; i1 < 8; i1++ )
				{
					// The bits are shifted before testing, so bits 1 to 7 are drawn as columns 7
					// down to 1. Bit 0 is never drawn.
					for ( int bits = ImageAssets.font[ fontIndex++ ], i2 = 7; i2 > 0; i2-- )
					{
						if ( ( ( bits >>= 1 ) & 1 ) != 0 )
						{
                            // Text is 7 pixels per character and centred: "YOU LOSE" starts at
                            // (113 - 56) >> 1 = 28. Each font row is drawn 2 pixels tall, starting
                            // at y 4.
                            resultGraphics[ stringIdx ].drawLine( ( 113 - 7 * strLen >>1 ) + i2 + i0 * 7, 4 + ( i1 << 1 ), ( 113 - 7 * strLen >>1 ) + i2 + i0 * 7, 4 + ( i1 << 1 ) + 1);
						}
					}
				}
			}
		}

		// A win with combo above 7 plays sound 2, any other win plays 0, and a loss plays 1.
		App.playSound( won ? chainSlots[ 0 ] > 7 ? 2 : 0 : 1 );
		delayFrames = 10;
		skipRequested = false;
		step = 0;
		phase = 0;
	}

	private final void drawDigits( int value, int kind )
	{
		// Kind 0 draws in the button panel, 1 in the top row of the key panel, 2 in the lower row
		// of the key panel, and 3 in the small list panel.
		isListMode = ( kind == 3 );
		int minDigits = 0;
		Graphics g;
		int srcX, srcY, right, top;
		if ( kind == 0 )
		{
			g = buttonGraphics;
			srcX = -81;
			srcY = 0;
			right = 46;
			top = 4;
		}
		else
		{
			g = ( isListMode ? tinyGraphics : keyGraphics );
			srcX = ( isListMode ? -43 : -37 );
			srcY = ( isListMode ? -100 : -4 );
			right = 37;
			if ( kind == 2 )
				top = 10;
			else
			{
				top = 0;
				if ( !isListMode )
					minDigits = 5;
			}
		}
		int power = 1;
		int positive = ( value >= 0 ? 1 : 0 );
		// A negative value reserves one extra place for the minus sign.
		int digits = positive != 0 ? 1 : 2;
		int padded = minDigits + digits;
		int rest = Math.abs( value );
		while ( rest / ( power *= 10 ) != 0 )
			digits++;
		// Kind 1 shows at least six characters with leading zeros. For example, 42 is drawn as
		// 000042.
		int count = Math.max( padded, digits );
		int horOffset = 0;
		if ( !isListMode )
		{
			count++;
			int gaps = count / 3 + 1;
			// The clip is widened by one digit plus the 1-pixel gaps before the area is cleared to
			// the background.
			g.setClip( right - count * 5 - gaps, top, count * 5 + gaps, 8 );
			count--;
		}
		g.drawImage( isListMode ? panelImage : background, srcX, srcY, 0 );

		// digits right to left, an extra pixel of space every three digits
		while ( --count >= 0 )
		{
			// Every third digit from the right gets 6 pixels instead of 5, so the first digit ends
			// at right - 6.
			g.setClip( right -= ( horOffset++ % 3 == 0 ? 6 : 5 ), top, 4, 8 );
			g.drawImage( digitsImage, right - ( ( count == 0 && positive == 0 ) ? 40 : rest % 10 * 4 ), top, 0 ); // minus sign at 40
			rest /= 10;
		}
		g.setClip( 0, 0, 130, 130 );
	}

	private static final void loadPanels( DataInputStream dis ) throws Exception
	{
		panelImage = ImageAssets.readImage();

		byte[] bArr = new byte[ dis.readShort() ];
		dis.readFully( bArr );
		iconImages[ 0 ] = Image.createImage( bArr, 0, bArr.length );

		// The second icon comes from the same bytes after ImageAssets.adjustImageData has changed
		// them. drawScrollBar uses it for locked levels that cost more than the current credits.
		ImageAssets.adjustImageData( bArr, 4 );
		iconImages[ 1 ] = Image.createImage( bArr, 0, bArr.length );

		stripImage = ImageAssets.readImage();
		markerImage = ImageAssets.readImage();

		for ( int i = -1; ++i < hudImages.length; )
			hudImages[ i ] = ImageAssets.readImage();

		// 390 pixels fit the strip edge at 10, eight entries of 37 pixels starting at 47, and a
		// closing piece ending at 380.
		scrollImage = Image.createImage( 390, 23 );
		scrollGraphics = scrollImage.getGraphics();

		App.loadingStep();
	}

	private final void drawScrollBar()
	{
		scrollGraphics.setColor( 0 );
		scrollGraphics.fillRect( 0, 0, 390, 23 );
		scrollGraphics.drawImage( stripImage, 10, 0, 0 );
		int entryX = 47;
		// an eighth entry appears once all seven levels are unlocked
		visibleCount = ( ~ model.unlockedLevels & ( 0x7f ) ) == 0 ? 8 : 7;
		for ( int i = -1; ++i < visibleCount; )
		{
			if ( i < 7 )
			{
				int unlocked = ( ( model.unlockedLevels & ( 1 << i ) ) != 0 ? 1 : 0 );
				// The icon images stack one level per 23-pixel row, so level i is drawn at y -23 *
				// i.
				scrollGraphics.drawImage( iconImages[ ( ( unlocked == 0 && GameModel.levelPrices[ i ] > model.credits ) ? ( 1 ) : 0 ) ],
						entryX, i * -23, 0 );
				if ( unlocked != 0 )
				{
					scrollGraphics.drawImage( hudImages[ 1 ], labelOffsets[ 1 ] + entryX, labelOffsets[ 3 ], 0 );
				}
			}
			else
			{
				// The eighth entry, and the closing piece after the loop, both use the strip's
				// second row.
				scrollGraphics.drawImage( stripImage, entryX, -23 * ( i % 7 + 1 ), 0 );
			}
			entryX += 37;
		}
		scrollGraphics.drawImage( stripImage, entryX, -23, 0 );
	}

	public final void showScreen()
	{
		active = false;
		drawScrollBar();
		hintMode = 1;
		bonusFrames = 0;
		animFrame = 0;

		super.begin();
	}

	public final void openScreen()
	{
		// showScreen sets up the list first. The next render then paints it into boardImage and
		// calls showScreen again.
		showScreen();
		transitionPending = true;
	}

	private final void paintScroll( Graphics g )
	{
		g.drawImage( panelImage, 0, 0, 0 );

		g.drawImage( ImageAssets.backButtonImage, 1, 109, 0 );
		if ( scrollStall > 0 && scrollVelocity != 0 )
		{
			// accelerate while a scroll key is held
			scrollVelocity = ( ( scrollVelocity / Math.abs( scrollVelocity ) ) * Math.min( Math.abs( scrollStall++  / 3 ) + 3, 7 ) );
		}
		if ( scrollVelocity != 0 )
		{
			// stop on the next entry once the key is released
			if ( scrollStall == 0 && ( ( scrollY / 37 ) != ( ( scrollY + scrollVelocity ) / 37 ) || ( ( scrollY / 37 ) * 37 == scrollY ) ) )
			{
				scrollY = ( ( scrollY + ( scrollVelocity > 0 ? 0 : scrollVelocity ) ) / 37 * 37 );
				scrollVelocity = 0;
			}
			else
				scrollY += scrollVelocity;
			// keep the list inside its bounds
			if ( scrollY != ( scrollY = Math.max( Math.min( scrollY, 0 ), -37 * ( visibleCount - 1 ) ) ) )
			{
				scrollStall = 0;
				scrollVelocity = 0;
			}
		}
		// Two 8-pixel marker rows, for the current entry and the next, roll through the band from
		// y 80 to 88 as the list scrolls. For example, scrollY -18 gives pos 66, so the rows are
		// at 76 and 86.
		int pos = 70 - ( -scrollY % 37 ) * 10 / 37;  // 37 is the entry width
		int currentIdx = ( scrollY / -37);
		int counter = 2;
		while ( --counter >= 0 )
		{
			pos += 10;

			g.setClip( 44, pos, 41, 8 );
			g.clipRect( 44, 80, 41, 8 );
			if ( g.getClipHeight() != 0 )
			{
				// Anchor 24 is TOP | RIGHT, so the marker's right edge is at x 79. The marker
				// image is stepped in 8-pixel rows.
				g.drawImage( markerImage, 79, pos - ( currentIdx < 7 ? ( model.isAvailable( currentIdx ) ? 64 : (8*currentIdx) ) : 8 * 7 ), 24 );
			}
			++currentIdx;
		}

		g.setClip( 4, 31, 122, 23 );

		g.drawImage( scrollImage, -1 + scrollY, 31, 0 );

		if ( bonusFrames == 0 )
		{
			if (hintMode != 0) {
	        	if (hintMode == 1) {
	        		// The two boxes match the on-screen positions of the entry slot and the back
	        		// button.
	        		ImageAssets.drawCursor(g, 45, 30, 37, 23);
	        	}
	        	else if (hintMode == 2) {
	        		ImageAssets.drawCursor(g, 0, 108, 20, 20);
	        	}
	        }
		}
		else
		{
			// The bought animation draws hudImages 0 on the first frame and hudImages 1 after
			// that. After the second frame the strip and credits are rebuilt and the level starts
			// on the next render.
			int icon = Math.min( animFrame++, 1 );
			g.drawImage( hudImages[ icon ], labelOffsets[ icon ] + 46, labelOffsets[ 2 + icon ] + 31, 0 );
			if ( animFrame >= 2 )
			{
				drawScrollBar();
				drawDigits( model.credits, 1 );
				bonusFrames--;
				pendingReturn = true;
			}
		}

		g.setClip( 0, 0, 130, 130 );
		g.drawImage( tinyImage, 43, 100, 0 );

		ImageAssets.drawSparkles( g, listSparkles, 3, false, 108, 94, 19, 18 );
	}

	protected final void handleKeyRelease( int key, int action )
	{
		// Clearing the hold lets paintScroll snap to the nearest entry.
		scrollStall = 0;
	}

	// keys of the gallery list, passed on from handleKey
	protected final void handleListKey( int key, int action )
	{
		// Only left and right keep acceleration going. Starting at 10 gives the first held frame a
		// speed of 6.
		scrollStall = ( action != 2 && action != 5 ? 0 : Math.max( scrollStall, 10 ) );
		boolean leave = false;
		if ( bonusFrames == 0 )
		{
			switch ( action )
			{
			case 1 :
			{
				hintMode = 1;
				break;
			}
			case 6 :
			{
				hintMode = 2;
				break;
			}
			default :
				break;
			}
			switch ( hintMode )
			{
				case 1 :
				{
					switch ( action )
					{
						case 2 :
						{
							// Positive velocity moves scrollY toward 0, back toward the first
							// entry.
							scrollVelocity = 1;
							break;
						}
						case 5 :
						{
							scrollVelocity = -1;
							break;
						}
						case 8 :
						{
							// Fire is ignored while the list is still moving, so chosenIndex is
							// always read at a whole entry.
							if ( scrollVelocity != 0 ) { }
							else if ( model.isAvailable( chosenIndex = ( -scrollY / 37 ) ) )
							{
								pendingReturn = true;
							}
							else if ( chosenIndex == 7 )
							{
								pendingReturn = true;
							}
							else if ( model.buyLevel( chosenIndex ) )
							{
								drawDigits( model.credits, 3 );
								++bonusFrames;
								animFrame = 0;
							}

							break;
						}
						default :
							break;
					}
					break;
				}
				case 2 :
				{
					if ( action == 8 )
						leave = true;
					break;
				}
				default :
					break;
			}
			// Leaving returns to the table through begin, or exits when the list was entered from
			// the main menu.
			if ( leave || key == -1 || key == Canvas.KEY_STAR )
			{
				hintMode = 0;
                if (App.fromMainMenu)  {
                	App.controller.exit();
                }
                else {
                	begin();
                }
            }
		}
	}
}
