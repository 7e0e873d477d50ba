import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A full-screen canvas of the game. Each tick renders the shown screen into one offscreen
 * frame that stays from frame to frame; paint only shows that frame.
 */
abstract class Screen extends Canvas
{
	static Screen current;

	static final Image frame = Image.createImage( 130, 130 );

	protected static Graphics graphics;

	protected int state;
	protected int counter;
	protected int step;
	protected int bonusFrames;

	Screen()
	{
		setFullScreenMode( true );
	}

	protected abstract void render();

	protected abstract void handleKey( int key, int action );

	protected void handleKeyRelease( int key, int action )
	{
	}

	public void begin()
	{
		current = this;
		App.display.setCurrent( this );
	}

	static synchronized final void tick()
	{
		if ( current != null )
		{
			// a fresh Graphics each frame, as a paint would get
			graphics = frame.getGraphics();
			current.render();
			current.repaint();
		}
	}

	protected final void paint( Graphics g )
	{
		g.drawImage( frame, 0, 0, 0 );
	}

	protected final void keyPressed( int key )
	{
		synchronized ( Screen.class )
		{
			if ( current != null )
				current.handleKey( key, getGameAction( key ) );
		}
	}

	protected final void keyReleased( int key )
	{
		synchronized ( Screen.class )
		{
			if ( current != null )
				current.handleKeyRelease( key, getGameAction( key ) );
		}
	}
}
