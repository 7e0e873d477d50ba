import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's jobs, played from the main menu's Play with the phone's keys. Each test starts and
 * ends on BET.
 */
public class TableTest
{
	static final int FACE = 0xffffff, BACK = 0x283ca0, ENABLED = 0xe6c83c, DIMMED = 0x6e643c;

	@BeforeClass
	public static void play()
	{
		Emulator.start();
		Emulator.choose( "Play" );
		Emulator.waitFor( () -> App.state == 4 );
	}

	static GameModel model()
	{
		return GameScreen.instance.model;
	}

	static byte card( int rank, int suit )
	{
		return ( byte ) ( suit * 13 + rank );
	}

	static void key( String name )
	{
		Emulator.press( name );
	}

	static void waitForColour( int x, int y, int colour )
	{
		Emulator.waitFor( () -> Emulator.pixel( x, y ) == colour );
	}

	static int cardColour( int slot )
	{
		return Emulator.pixel( 16 + 24 * slot, 60 );
	}

	// on BET: fire opens the counters
	static void openBet()
	{
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 6 && GameScreen.instance.step == 6 );
	}

	static void chooseBet( int units )
	{
		for ( int c = model().getBet(); c < units; ++c )
			key( "RIGHT" );
		for ( int c = model().getBet(); c > units; --c )
			key( "LEFT" );
	}

	// on BET: pays the bet and waits for the five new cards
	static void deal( int units )
	{
		openBet();
		chooseBet( units );
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 2 );
		Emulator.waitFor( () -> App.state == 4 );
	}

	static void turn()
	{
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 4 );
	}

	// the result: any key cuts it short, and the table is back on BET
	static void endResult()
	{
		Emulator.waitFor( () -> App.state == 7 );
		while ( App.state != 4 )
			key( "UP" );
	}

	// after the deal: DOWN to DRAW, fire, and the result skipped
	static void draw()
	{
		key( "DOWN" );
		key( "SELECT" );
		endResult();
	}

	@Test
	public void betPaysFiveCreditsAUnitOneAFrameOrCancels()
	{
		model().credits = 2;
		openBet();
		chooseBet( 0 );
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 4 );
		assertEquals( 2, model().credits );

		openBet();
		chooseBet( 3 );
		key( "SELECT" );
		Emulator.waitFor( () -> model().credits < 2 && model().credits > -13 );
		Emulator.waitFor( () -> App.state == 2 );
		// credits may go below zero
		assertEquals( -13, model().credits );
		assertEquals( 3, model().getBet() );
		Emulator.waitFor( () -> App.state == 4 );
		draw();
	}

	@Test
	public void dealTurnsTheOldCardsDownThenSlidesFiveNewOnesIn()
	{
		deal( 1 );
		draw();
		byte[] old = model().hand.clone();
		openBet();
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 8 );
		boolean oneAfterAnother = false;
		while ( App.state == 8 )
			oneAfterAnother |= cardColour( 0 ) == BACK && cardColour( 4 ) == FACE;
		assertTrue( oneAfterAnother );
		Emulator.waitFor( () -> App.state == 4 );

		assertFalse( Arrays.equals( old, model().hand ) );
		for ( int i = 0; i < 5; ++i )
			assertEquals( FACE, cardColour( i ) );
		// the cursor is on the first card; DRAW, tab 2 and the gallery tab are on
		waitForColour( 6, 60, 0xffff00 );
		waitForColour( 20, 114, ENABLED );
		waitForColour( 56, 114, ENABLED );
		waitForColour( 98, 114, ENABLED );
		draw();
	}

	@Test
	public void fireTurnsTheCardUnderTheCursorOverAndBack()
	{
		deal( 1 );
		byte[] dealt = model().hand.clone();
		key( "RIGHT" );
		turn();
		waitForColour( 16 + 24, 60, BACK );
		waitForColour( 56, 114, DIMMED );
		key( "LEFT" );
		turn();
		assertEquals( BACK, cardColour( 0 ) );
		turn();
		key( "RIGHT" );
		turn();
		for ( int i = 0; i < 5; ++i )
			assertEquals( FACE, cardColour( i ) );
		waitForColour( 56, 114, ENABLED );
		assertArrayEquals( dealt, model().hand );
		draw();
	}

	@Test
	public void drawReplacesTheFaceDownCardsAndCountsTheWinningsIn()
	{
		deal( 1 );
		int credits = model().credits;
		model().hand = new byte[] { card( 12, 0 ), card( 12, 1 ), card( 0, 2 ), card( 5, 3 ), card( 7, 0 ) };
		model().deck[ model().dealt ] = card( 12, 3 );
		model().deck[ model().dealt + 1 ] = card( 11, 2 );
		model().deck[ model().dealt + 2 ] = card( 11, 3 );
		key( "RIGHT" );
		key( "RIGHT" );
		turn();
		key( "RIGHT" );
		turn();
		key( "RIGHT" );
		turn();
		key( "DOWN" );
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 7 );
		assertArrayEquals( new byte[] { card( 12, 0 ), card( 12, 1 ), card( 12, 3 ), card( 11, 2 ), card( 11, 3 ) }, model().hand );
		// a full house pays 9 a unit: counted in one credit a frame
		Emulator.waitFor( () -> model().credits > credits );
		endResult();
		assertEquals( credits + 45, model().credits );
		waitForColour( 20, 114, ENABLED );
	}

	@Test
	public void drawWithAllFaceUpOrTabTwoScoresTheHandAsDealt()
	{
		deal( 2 );
		int credits = model().credits;
		byte[] flush = { card( 1, 2 ), card( 4, 2 ), card( 6, 2 ), card( 9, 2 ), card( 11, 2 ) };
		model().hand = flush.clone();
		draw();
		assertArrayEquals( flush, model().hand );
		assertEquals( credits + 60, model().credits );

		deal( 1 );
		byte[] nothing = { card( 1, 2 ), card( 4, 1 ), card( 6, 2 ), card( 9, 0 ), card( 11, 2 ) };
		model().hand = nothing.clone();
		key( "DOWN" );
		key( "RIGHT" );
		key( "SELECT" );
		endResult();
		assertArrayEquals( nothing, model().hand );
		assertEquals( credits + 60 - 5, model().credits );
	}

	@Test
	public void aKeyCutsThePauseAndASecondAddsTheRestAtOnce()
	{
		deal( 1 );
		int credits = model().credits;
		model().hand = new byte[] { card( 3, 0 ), card( 3, 1 ), card( 3, 2 ), card( 3, 3 ), card( 7, 0 ) };
		key( "DOWN" );
		key( "SELECT" );
		Emulator.waitFor( () -> App.state == 7 );
		key( "UP" );
		assertEquals( 7, App.state );
		Emulator.waitFor( () -> model().credits > credits );
		key( "UP" );
		// four of a kind pays 125: far more frames than the wait
		Emulator.waitFor( () -> App.state == 4 && model().credits == credits + 125, 1000 );
	}

	@Test
	public void theLeftSoftKeyLeavesAndPlayComesBackToTheSameTable()
	{
		deal( 1 );
		int credits = model().credits;
		byte[] hand = model().hand.clone();
		key( "SOFT1" );
		Emulator.waitFor( () -> App.display.getCurrent() instanceof List );
		Emulator.choose( "Play" );
		Emulator.waitFor( () -> App.display.getCurrent() == GameScreen.instance );
		assertEquals( 4, App.state );
		assertEquals( credits, model().credits );
		assertArrayEquals( hand, model().hand );
		for ( int i = 0; i < 5; ++i )
			waitForColour( 16 + 24 * i, 60, FACE );
		draw();
	}
}
