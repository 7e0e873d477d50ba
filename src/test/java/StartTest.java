import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	static final int ENABLED_TAB = 0xe6c83c;

	@Test
	public void startsOnTheMenuThenPlayShowsTheTable()
	{
		Emulator.start();
		List menu = ( List ) App.display.getCurrent();
		assertEquals( "Play", menu.getString( 0 ) );
		assertEquals( "Gallery", menu.getString( 1 ) );
		assertEquals( "Exit", menu.getString( 2 ) );

		Emulator.choose( "Play" );
		Emulator.waitFor( () -> App.state == 4 && App.display.getCurrent() == GameScreen.instance );
		// BET and the gallery tab are on
		Emulator.waitFor( () -> Emulator.pixel( 20, 114 ) == ENABLED_TAB && Emulator.pixel( 98, 114 ) == ENABLED_TAB );

		Emulator.press( "SOFT1" );
		Emulator.waitFor( () -> App.display.getCurrent() == menu );
		Emulator.choose( "Exit" );
		Emulator.waitFor( () -> !( MIDletBridge.getCurrentMIDlet() instanceof App ) );
	}
}
