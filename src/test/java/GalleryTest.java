/*
 * Tests the gallery through the emulator. It is reached from the main menu or the table's tab;
 * pictures are bought with credits, the entries are scrolled, the viewer is opened and the eighth
 * picture is unlocked. One emulator and one model are shared by every test in the class, so each
 * test sets credits and unlockedLevels itself. Screen state is read from pixel colours at fixed
 * points.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gallery's jobs, with the phone's keys. Each test starts and ends on the main menu, with
 * the list on its first entry.
 */
public class GalleryTest extends Emulator
{
	/**
	 * PANEL at 2,95 means the list is shown and TABLE means the table is; ICON and DIMMED are an
	 * entry that can be opened and one that cannot.
	 */
	static final int PANEL = 0x281e46, TABLE = 0x145a28, ICON = 0x9696c8, DIMMED = 0x4b4b64, FULL_SCREEN = 0xc878a0;

	@BeforeClass
	public static void startOnTheMenu()
	{
		start();
	}

	static void waitForList()
	{
		waitFor( () -> App.display.getCurrent() == GameScreen.instance );
		waitForColour( 2, 95, PANEL );
	}

	static void openGallery()
	{
		choose( "Gallery" );
		waitForList();
	}

	static int pictureColour( int i )
	{
		// The viewer's colour at 65,72 for picture i. For example, i = 2 gives red 110, green 120
		// and blue 160, which is 0x6e78a0.
		return ( 60 + 25 * i ) << 16 | 120 << 8 | ( 200 - 20 * i );
	}

	// the list comes to rest on an entry (the gap after it under the cursor's right edge) drawn in colour
	static void settleOn( int colour )
	{
		// Scrolling is over once the pixel at x 81 is black and the one at x 80 is not; the colour
		// is checked only after that.
		waitFor( () -> pixel( 81, 45 ) == 0 && pixel( 80, 45 ) != 0 );
		assertEquals( colour, pixel( 60, 45 ) );
	}

	// fire on the entry under the cursor: the viewer opens on that picture
	static void view( int picture )
	{
		press( "SELECT" );
		// The viewer is App.levelRunner in state 1, and model().level names the picture it opened.
		waitFor( () -> App.display.getCurrent() == App.levelRunner && App.levelRunner.state == 1 );
		assertEquals( picture, model().level );
		waitForColour( 65, 72, pictureColour( picture ) );
	}

	static void close( String key )
	{
		press( key );
		waitForList();
	}

	@Test
	public void theTabOrStarOpensTheListAndBackReturnsToTheTable()
	{
		choose( "Play" );
		waitFor( () -> App.state == 4 );
		int credits = model().credits;
		// RIGHT then SELECT picks the gallery tab; DOWN then SELECT, SOFT1 and a second ASTERISK
		// each return to the table, with the state and credits unchanged.
		press( "RIGHT" );
		press( "SELECT" );
		waitForList();
		// the credits are drawn below the list
		waitForColour( 75, 103, 0xf0f0f0 );
		press( "DOWN" );
		press( "SELECT" );
		waitForColour( 2, 95, TABLE );
		press( "ASTERISK" );
		waitForList();
		press( "SOFT1" );
		waitForColour( 2, 95, TABLE );
		press( "ASTERISK" );
		waitForList();
		press( "ASTERISK" );
		waitForColour( 2, 95, TABLE );
		assertEquals( 4, App.state );
		assertEquals( credits, model().credits );
		press( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void leftAndRightMoveOneEntryOrRunToTheEndWhileHeld()
	{
		// 0x7e sets bits 1 to 6, so picture 0 is neither bought nor affordable with 0 credits and
		// is drawn dimmed.
		model().credits = 0;
		model().unlockedLevels = 0x7e;
		openGallery();
		waitForColour( 60, 45, DIMMED );
		press( "RIGHT" );
		settleOn( ICON );
		view( 1 );
		close( "SELECT" );
		// Holding RIGHT runs to the last entry that can be opened. The eighth entry stays closed
		// until all seven pictures are bought, so fire opens picture 6.
		hold( "RIGHT", 4000 );
		view( 6 );
		close( "SELECT" );
		hold( "LEFT", 4000 );
		settleOn( DIMMED );
		press( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void fireBuysAPictureWithCreditsEnoughAndOpensIt()
	{
		// 99 credits is one short of the second price, 100. The first picture costs 50, leaving 49
		// credits and bit 0 set.
		model().credits = 99;
		model().unlockedLevels = 0;
		openGallery();
		press( "RIGHT" );
		// the second picture costs 100: drawn dimmed, and fire does nothing
		settleOn( DIMMED );
		press( "SELECT" );
		sleep( 500 );
		assertEquals( GameScreen.instance, App.display.getCurrent() );
		assertEquals( 99, model().credits );
		assertEquals( 0, model().unlockedLevels );

		press( "LEFT" );
		settleOn( ICON );
		view( 0 );
		assertEquals( 49, model().credits );
		assertEquals( 1, model().unlockedLevels );
		close( "SELECT" );
		press( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void theViewerStepsThroughTheBoughtPicturesAndClosesOnFireOrASoftKey()
	{
		// Bits 0, 2 and 5. The viewer skips pictures not bought and wraps at each end: 0, 2, 5,
		// then back to 0.
		model().unlockedLevels = 1 | 1 << 2 | 1 << 5;
		openGallery();
		view( 0 );
		press( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 2 ) );
		press( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 5 ) );
		press( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 0 ) );
		press( "LEFT" );
		waitForColour( 65, 72, pictureColour( 5 ) );
		close( "SELECT" );
		view( 0 );
		close( "SOFT2" );
		view( 0 );
		close( "SOFT1" );
		press( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void theEighthEntryOpensTheFullScreenPictureOnceAllSevenAreBought()
	{
		// 0x7f marks all seven pictures as bought, which opens the eighth entry as level 7, the
		// full-screen picture.
		model().unlockedLevels = 0x7f;
		openGallery();
		hold( "RIGHT", 4000 );
		press( "SELECT" );
		waitFor( () -> App.display.getCurrent() == App.levelRunner && App.levelRunner.state == 1 );
		assertEquals( 7, model().level );
		waitForColour( 2, 2, FULL_SCREEN );
		close( "UP" );
		hold( "LEFT", 4000 );
		settleOn( ICON );
		press( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void fromTheMainMenuLeavingTheListGoesBackToTheMenu()
	{
		// Because fromMainMenu is set, each way out of the list goes to the menu instead of the
		// table.
		openGallery();
		press( "SOFT1" );
		waitForMenu();
		openGallery();
		press( "DOWN" );
		press( "SELECT" );
		waitForMenu();
		openGallery();
		press( "ASTERISK" );
		waitForMenu();
	}
}
