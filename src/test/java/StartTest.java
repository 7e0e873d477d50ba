/*
 * Starts the emulator, checks the menu entries, plays into the table with BET and the gallery tab
 * lit, returns with SOFT1 and chooses Exit.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest extends Emulator
{
	static final int ENABLED_TAB = 0xe6c83c;

	@Test
	public void startsOnTheMenuThenPlayShowsTheTableAndExitEnds()
	{
		start();
		List menu = ( List ) App.display.getCurrent();
		assertEquals( "Play", menu.getString( 0 ) );
		assertEquals( "Gallery", menu.getString( 1 ) );
		assertEquals( "Exit", menu.getString( 2 ) );

		choose( "Play" );
		waitFor( () -> App.state == 4 && App.display.getCurrent() == GameScreen.instance );
		// BET and the gallery tab are on
		waitForColour( 20, 114, ENABLED_TAB );
		waitForColour( 98, 114, ENABLED_TAB );

		press( "SOFT1" );
		waitForMenu();
		choose( "Exit" );
		// Exit destroys the MIDlet, after which the emulator's current MIDlet is no longer App.
		waitFor( () -> !( MIDletBridge.getCurrentMIDlet() instanceof App ) );
	}
}
