/*
 * Runs the game as a MIDlet. startApp shows a loading gauge and starts a thread that reads
 * data.bin section by section, in the order each loader expects, and fills the gauge as it goes.
 * It then builds the model, the game screen, the transition screen and the controller, shows the
 * main menu, and ticks Screen about every 70 ms until destroyApp clears running. The static fields
 * are shared with the screens and the controller.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: loads the resources, shows the main menu and runs the frame loop.
 */
public final class App extends MIDlet implements CommandListener, Runnable
{
	/**
	 * 0 until the first Play; after that it holds the controller's table state, which survives
	 * trips to the menu.
	 */
	public static int state;
	public static GameController controller;
	public static TransitionScreen levelRunner;
	/**
	 * Set when the gallery is opened from the main menu, so that leaving the gallery returns to
	 * the menu and not to the table.
	 */
	public static boolean fromMainMenu;

	static Display display;
	private static List menu;
	private static Gauge gauge;
	private static boolean running;

	protected final void startApp()
	{
		// startApp can run again after a pause; a set display means loading has already started,
		// so a second load thread is not begun.
		if ( display != null )
			return;
		display = Display.getDisplay( this );
		Form form = new Form( "Loading" );
		// A non-interactive gauge from 0 to 9, moved one notch per loadingStep call.
		form.append( gauge = new Gauge( null, false, 9, 0 ) );
		display.setCurrent( form );
		running = true;
		new Thread( this ).start();
	}

	protected final void pauseApp()
	{
	}

	protected final void destroyApp( boolean unconditional )
	{
		running = false;
	}

	public final void run()
	{
		try
		{
			// Each loader reads its own section from this one stream, so the order of these calls
			// must match the file.
			DataInputStream dis = new DataInputStream( getClass().getResourceAsStream( "/data.bin" ) );
			ImageAssets.loadResources( dis );
			loadingStep();
			GameScreen.loadResources( dis );
			TransitionScreen.loadResources( dis );
			// The same framing as readImage: a signed short length, then the bytes. A length of
			// 32768 or more reads as negative, and the array creation then throws.
			Shared.imageResources[ 3 ] = new byte[ dis.readShort() ];
			dis.readFully( Shared.imageResources[ 3 ] );
			dis.close();
			loadingStep();
		}
		catch ( Exception e )
		{
			// Any failure while loading ends the MIDlet, because the screens cannot run without
			// their resources.
			e.printStackTrace();
			notifyDestroyed();
			return;
		}
		GameModel model = new GameModel();
		new GameScreen( model );
		levelRunner = new TransitionScreen();
		// GameController's field initializers read GameScreen.instance and its model, so the
		// controller must be created after the GameScreen.
		controller = new GameController();
		menu = new List( "Video Poker", List.IMPLICIT, new String[] { "Play", "Gallery", "Exit" }, null );
		menu.setCommandListener( this );
		showMenu();
		while ( running )
		{
			Screen.tick();
			try
			{
				Thread.sleep( 70 );
			}
			catch ( InterruptedException e )
			{
				return;
			}
		}
	}

	public final void commandAction( Command c, Displayable d )
	{
		// Selecting an entry in an IMPLICIT list fires its select command, so the choice comes
		// from the selected index and the command is ignored.
		switch ( menu.getSelectedIndex() )
		{
		case 0:
			fromMainMenu = false;
			// State 0 means no table exists yet. Only then is the table reset and started at state
			// 1; later, Play returns to the table as it was left.
			if ( state == 0 )
			{
				GameScreen.instance.resetMenu();
				controller.setState( 1 );
			}
			GameScreen.instance.begin();
			break;
		case 1:
			fromMainMenu = true;
			GameScreen.instance.openScreen();
			break;
		default:
			destroyApp( true );
			notifyDestroyed();
			break;
		}
	}

	static final void showMenu()
	{
		// Clearing current stops tick from rendering and stops key handling while the list is
		// shown.
		Screen.current = null;
		display.setCurrent( menu );
	}

	public static final void loadingStep()
	{
		gauge.setValue( gauge.getValue() + 1 );
	}

	// 0 win, 1 loss, 2 big win
	public static final void playSound( int sound )
	{
		try
		{
			// Tones are MIDI notes. A loss plays 60 for 200 ms, a win plays 72 for 200 ms, and a
			// big win plays 72 for 600 ms, all at volume 80. Errors are ignored so that missing
			// sound never stops play.
			Manager.playTone( sound == 1 ? 60 : 72, sound == 2 ? 600 : 200, 80 );
		}
		catch ( Exception e )
		{
		}
	}

	public static final void setMode( int mode )
	{
		ImageAssets.activeMode = mode;
	}

	public static final void resetMode()
	{
		ImageAssets.activeMode = 0;
	}
}
