import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The gallery's jobs, with the phone's keys. Each test starts and ends on the main menu, with
 * the list on its first entry.
 */
public class GalleryTest
{
	static final int PANEL = 0x281e46, TABLE = 0x145a28, ICON = 0x9696c8, DIMMED = 0x4b4b64, FULL_SCREEN = 0xc878a0;

	@BeforeClass
	public static void start()
	{
		Emulator.start();
	}

	static GameModel model()
	{
		return GameScreen.instance.model;
	}

	static void key( String name )
	{
		Emulator.press( name );
	}

	static void waitForColour( int x, int y, int colour )
	{
		Emulator.waitFor( () -> Emulator.pixel( x, y ) == colour );
	}

	static void waitForList()
	{
		Emulator.waitFor( () -> App.display.getCurrent() == GameScreen.instance );
		waitForColour( 2, 95, PANEL );
	}

	static void waitForMenu()
	{
		Emulator.waitFor( () -> App.display.getCurrent() instanceof List );
	}

	static void openGallery()
	{
		Emulator.choose( "Gallery" );
		waitForList();
	}

	static int pictureColour( int i )
	{
		return ( 60 + 25 * i ) << 16 | 120 << 8 | ( 200 - 20 * i );
	}

	// the list at rest on an entry: the gap after it under the cursor's right edge
	static void settle()
	{
		Emulator.waitFor( () -> Emulator.pixel( 81, 45 ) == 0 && Emulator.pixel( 80, 45 ) != 0 );
	}

	// fire on the entry under the cursor: the viewer opens on that picture
	static void view( int picture )
	{
		key( "SELECT" );
		Emulator.waitFor( () -> App.display.getCurrent() == App.levelRunner && App.levelRunner.state == 1 );
		assertEquals( picture, model().level );
		waitForColour( 65, 72, pictureColour( picture ) );
	}

	static void close( String key )
	{
		key( key );
		waitForList();
	}

	@Test
	public void theTabOrStarOpensTheListAndBackReturnsToTheTable()
	{
		Emulator.choose( "Play" );
		Emulator.waitFor( () -> App.state == 4 );
		int credits = model().credits;
		key( "RIGHT" );
		key( "SELECT" );
		waitForList();
		// the credits are drawn below the list
		waitForColour( 75, 103, 0xf0f0f0 );
		key( "DOWN" );
		key( "SELECT" );
		waitForColour( 2, 95, TABLE );
		key( "ASTERISK" );
		waitForList();
		key( "SOFT1" );
		waitForColour( 2, 95, TABLE );
		key( "ASTERISK" );
		waitForList();
		key( "ASTERISK" );
		waitForColour( 2, 95, TABLE );
		assertEquals( 4, App.state );
		assertEquals( credits, model().credits );
		key( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void leftAndRightMoveOneEntryOrRunToTheEndWhileHeld()
	{
		model().credits = 0;
		model().unlockedLevels = 0x7e;
		openGallery();
		waitForColour( 60, 45, DIMMED );
		key( "RIGHT" );
		settle();
		assertEquals( ICON, Emulator.pixel( 60, 45 ) );
		view( 1 );
		close( "SELECT" );
		Emulator.hold( "RIGHT", 4000 );
		view( 6 );
		close( "SELECT" );
		Emulator.hold( "LEFT", 4000 );
		waitForColour( 60, 45, DIMMED );
		key( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void fireBuysAPictureWithCreditsEnoughAndOpensIt()
	{
		model().credits = 99;
		model().unlockedLevels = 0;
		openGallery();
		key( "RIGHT" );
		settle();
		// the second picture costs 100: drawn dimmed, and fire does nothing
		assertEquals( DIMMED, Emulator.pixel( 60, 45 ) );
		key( "SELECT" );
		Emulator.sleep( 500 );
		assertEquals( GameScreen.instance, App.display.getCurrent() );
		assertEquals( 99, model().credits );
		assertEquals( 0, model().unlockedLevels );

		key( "LEFT" );
		settle();
		assertEquals( ICON, Emulator.pixel( 60, 45 ) );
		view( 0 );
		assertEquals( 49, model().credits );
		assertEquals( 1, model().unlockedLevels );
		close( "SELECT" );
		key( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void theViewerStepsThroughTheBoughtPicturesAndClosesOnFireOrASoftKey()
	{
		model().unlockedLevels = 1 | 1 << 2 | 1 << 5;
		openGallery();
		view( 0 );
		key( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 2 ) );
		key( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 5 ) );
		key( "RIGHT" );
		waitForColour( 65, 72, pictureColour( 0 ) );
		key( "LEFT" );
		waitForColour( 65, 72, pictureColour( 5 ) );
		close( "SELECT" );
		view( 0 );
		close( "SOFT2" );
		view( 0 );
		close( "SOFT1" );
		key( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void theEighthEntryOpensTheFullScreenPictureOnceAllSevenAreBought()
	{
		model().unlockedLevels = 0x7f;
		openGallery();
		Emulator.hold( "RIGHT", 4000 );
		key( "SELECT" );
		Emulator.waitFor( () -> App.display.getCurrent() == App.levelRunner && App.levelRunner.state == 1 );
		assertEquals( 7, model().level );
		waitForColour( 2, 2, FULL_SCREEN );
		close( "UP" );
		Emulator.hold( "LEFT", 4000 );
		key( "SOFT1" );
		waitForMenu();
	}

	@Test
	public void fromTheMainMenuLeavingTheListGoesBackToTheMenu()
	{
		openGallery();
		key( "SOFT1" );
		waitForMenu();
		openGallery();
		key( "DOWN" );
		key( "SELECT" );
		waitForMenu();
		openGallery();
		key( "ASTERISK" );
		waitForMenu();
	}
}
