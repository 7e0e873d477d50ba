import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.List;

import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts App in the headless emulator, as its start command does, and presses the device's
 * buttons (UP, DOWN, LEFT, RIGHT, SELECT, SOFT1, SOFT2, ASTERISK). Tests extend it for its helpers.
 */
class Emulator
{
	static void start()
	{
		Headless.main( new String[] { "--appclassloader", "system", "--device", "stubs/device.xml", "App" } );
		waitFor( () -> App.display != null );
		waitForMenu();
	}

	static void waitForMenu()
	{
		waitFor( () -> App.display.getCurrent() instanceof List );
	}

	// a short press: held over a frame, as a finger would
	static void press( String name )
	{
		hold( name, 100 );
	}

	static void hold( String name, long millis )
	{
		J2SEInputMethod input = ( J2SEInputMethod ) DeviceFactory.getDevice().getInputMethod();
		for ( Object o : DeviceFactory.getDevice().getButtons() )
		{
			J2SEButton button = ( J2SEButton ) o;
			if ( button.getName().equals( name ) )
			{
				input.buttonPressed( button, '\0' );
				sleep( millis );
				input.buttonReleased( button, '\0' );
				// the release reaches the game 50 ms later; let a frame or two pass
				sleep( 200 );
				return;
			}
		}
		throw new IllegalArgumentException( name );
	}

	// the main menu's entry, chosen with the arrows and fire
	static void choose( String entry )
	{
		List menu = ( List ) App.display.getCurrent();
		while ( !menu.getString( menu.getSelectedIndex() ).equals( entry ) )
			press( "DOWN" );
		press( "SELECT" );
	}

	static void waitFor( BooleanSupplier condition )
	{
		waitFor( condition, 30000 );
	}

	static void waitFor( BooleanSupplier condition, long millis )
	{
		long end = System.currentTimeMillis() + millis;
		while ( !condition.getAsBoolean() )
		{
			assertTrue( "timed out", System.currentTimeMillis() < end );
			sleep( 20 );
		}
	}

	static GameModel model()
	{
		return GameScreen.instance.model;
	}

	static void waitForColour( int x, int y, int colour )
	{
		waitFor( () -> pixel( x, y ) == colour );
	}

	// the colour now on screen at x, y
	static int pixel( int x, int y )
	{
		int[] rgb = new int[ 1 ];
		Screen.frame.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[ 0 ] & 0xffffff;
	}

	static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch ( InterruptedException e )
		{
			throw new RuntimeException( e );
		}
	}
}
