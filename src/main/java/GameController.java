/**
 * Drives the table through App.state: 1 table reset, 2 deal slide, 3 draw slide, 4 the player's
 * turn, 5 one card flips, 6 bet chosen and paid, 7 result shown, 8 a pass over the five cards.
 */
final class GameController
{
	private GameScreen screen = GameScreen.instance;
	private GameModel model = screen.model;

	// bit i: card i face up, in step with the screen
	private int faceUp;
	private boolean held;

	public final void setState( int s )
	{
		App.state = s;
	}

	public final void openBet()
	{
		screen.resetRound();
		setState( 6 );
	}

	public final void selectSlot( int i )
	{
		faceUp ^= 1 << i;
		screen.setSlot( i, ( faceUp & ( 1 << i ) ) != 0 );
		setState( 5 );
	}

	public final void play()
	{
		model.draw( faceUp );
		faceUp = 0x1f;
		screen.startDraw( model.hand );
		setState( 3 );
	}

	public final void playHeld()
	{
		held = true;
		faceUp = 0x1f;
		screen.startRound( true );
		setState( 8 );
	}

	// called by the screen when the state's animation ends
	public final void advance()
	{
		switch ( App.state )
		{
		case 1:
		case 7:
			setState( 4 );
			screen.wakeUp();
			break;
		case 6:
			held = false;
			faceUp = 0;
			screen.startRound( false );
			setState( 8 );
			break;
		case 8:
			if ( held )
			{
				score();
				break;
			}
			model.deal();
			faceUp = 0x1f;
			screen.startDeal( model.hand );
			setState( 2 );
			break;
		case 2:
		case 5:
			setState( 4 );
			break;
		case 3:
			score();
			break;
		default:
			break;
		}
	}

	public final void exit()
	{
		App.showMenu();
	}

	private final void score()
	{
		byte[] chain = model.score();
		screen.showResult( model.payout( chain[ 0 ] ), chain );
		setState( 7 );
	}
}
