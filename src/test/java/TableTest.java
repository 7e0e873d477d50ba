/*
 * Tests the table with the phone's keys through the emulator. The class starts once, chooses Play
 * and waits for the player's turn. The model persists between tests, so each test ends back on BET
 * in state 4 for the next one. Helpers wait on App.state and the screen's step, and read each
 * card's colour at x 16 + 24 * slot, y 60: white for a face, blue for a back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The table's jobs, played from the main menu's Play with the phone's keys. Each test starts and
 * ends on BET.
 */
public class TableTest extends Emulator
{
	static final int FACE = 0xffffff, BACK = 0x283ca0, ENABLED = 0xe6c83c, DIMMED = 0x6e643c;

	@BeforeClass
	public static void play()
	{
		start();
		choose( "Play" );
		waitFor( () -> App.state == 4 );
	}

	static byte card( int rank, int suit )
	{
		return ( byte ) ( suit * 13 + rank );
	}

	static int cardColour( int slot )
	{
		return pixel( 16 + 24 * slot, 60 );
	}

	// on BET: fire opens the counters
	static void openBet()
	{
		press( "SELECT" );
		// The test also waits for the screen's step to reach 6, so that the arrow keys go to the
		// bet counters.
		waitFor( () -> App.state == 6 && GameScreen.instance.step == 6 );
	}

	static void chooseBet( int units )
	{
		// Each RIGHT or LEFT moves the bet one unit from its current value.
		for ( int c = model().getBet(); c < units; ++c )
			press( "RIGHT" );
		for ( int c = model().getBet(); c > units; --c )
			press( "LEFT" );
	}

	// on BET: pays the bet and waits for the five new cards
	static void deal( int units )
	{
		openBet();
		chooseBet( units );
		press( "SELECT" );
		// Waiting for state 2 first ensures the state 4 that follows is the end of the deal, not
		// the turn before it.
		waitFor( () -> App.state == 2 );
		waitFor( () -> App.state == 4 );
	}

	static void turn()
	{
		press( "SELECT" );
		waitFor( () -> App.state == 4 );
	}

	// the result: any key cuts it short, and the table is back on BET
	static void endResult()
	{
		waitFor( () -> App.state == 7 );
		// The first key cuts the result pause short and a later one adds the rest of the winnings,
		// so UP is pressed until state 4.
		while ( App.state != 4 )
			press( "UP" );
	}

	// after the deal: DOWN to DRAW, fire, and the result skipped
	static void draw()
	{
		press( "DOWN" );
		press( "SELECT" );
		endResult();
	}

	@Test
	public void betPaysFiveCreditsAUnitOneAFrameOrCancels()
	{
		// A bet of 0 cancels, leaving the 2 credits untouched. A bet of 3 then costs 15, counted
		// down one credit a frame: a value strictly between 2 and -13 shows the count in progress,
		// and it ends at 2 - 15 = -13.
		model().credits = 2;
		openBet();
		chooseBet( 0 );
		press( "SELECT" );
		waitFor( () -> App.state == 4 );
		assertEquals( 2, model().credits );

		openBet();
		chooseBet( 3 );
		press( "SELECT" );
		waitFor( () -> model().credits < 2 && model().credits > -13 );
		waitFor( () -> App.state == 2 );
		// credits may go below zero
		assertEquals( -13, model().credits );
		assertEquals( 3, model().getBet() );
		waitFor( () -> App.state == 4 );
		draw();
	}

	@Test
	public void dealTurnsTheOldCardsDownThenSlidesFiveNewOnesIn()
	{
		deal( 1 );
		draw();
		byte[] old = model().hand.clone();
		openBet();
		press( "SELECT" );
		waitFor( () -> App.state == 8 );
		boolean oneAfterAnother = false;
		while ( App.state == 8 )
			oneAfterAnother |= cardColour( 0 ) == BACK && cardColour( 4 ) == FACE;
		assertTrue( oneAfterAnother );
		waitFor( () -> App.state == 4 );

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
		press( "RIGHT" );
		turn();
		// Turning a card face down dims the tab at x 56; it lights again once every card is face
		// up.
		waitForColour( 16 + 24, 60, BACK );
		waitForColour( 56, 114, DIMMED );
		press( "LEFT" );
		turn();
		assertEquals( BACK, cardColour( 0 ) );
		turn();
		press( "RIGHT" );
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
		// The hand is AS AH 2C 7D 9S, and the next deck cards are set to AD, KC and KD. Turning
		// slots 2 to 4 face down replaces them in that order, giving AAAKK, a full house that pays
		// 5*1*9 = 45.
		model().hand = new byte[] { card( 12, 0 ), card( 12, 1 ), card( 0, 2 ), card( 5, 3 ), card( 7, 0 ) };
		model().deck[ model().dealt ] = card( 12, 3 );
		model().deck[ model().dealt + 1 ] = card( 11, 2 );
		model().deck[ model().dealt + 2 ] = card( 11, 3 );
		press( "RIGHT" );
		press( "RIGHT" );
		turn();
		press( "RIGHT" );
		turn();
		press( "RIGHT" );
		turn();
		press( "DOWN" );
		press( "SELECT" );
		waitFor( () -> App.state == 7 );
		assertArrayEquals( new byte[] { card( 12, 0 ), card( 12, 1 ), card( 12, 3 ), card( 11, 2 ), card( 11, 3 ) }, model().hand );
		// a full house pays 9 a unit: counted in one credit a frame
		waitFor( () -> model().credits > credits );
		endResult();
		assertEquals( credits + 45, model().credits );
		waitForColour( 20, 114, ENABLED );
	}

	@Test
	public void drawWithAllFaceUpOrTabTwoScoresTheHandAsDealt()
	{
		deal( 2 );
		int credits = model().credits;
		// A club flush at bet 2 pays 5*2*6 = 60. draw with all cards face up replaces nothing.
		byte[] flush = { card( 1, 2 ), card( 4, 2 ), card( 6, 2 ), card( 9, 2 ), card( 11, 2 ) };
		model().hand = flush.clone();
		draw();
		assertArrayEquals( flush, model().hand );
		assertEquals( credits + 60, model().credits );

		deal( 1 );
		byte[] nothing = { card( 1, 2 ), card( 4, 1 ), card( 6, 2 ), card( 9, 0 ), card( 11, 2 ) };
		model().hand = nothing.clone();
		// DOWN then RIGHT selects tab two, which scores the hand as dealt: nothing pays 0, and the
		// bet cost 5.
		press( "DOWN" );
		press( "RIGHT" );
		press( "SELECT" );
		endResult();
		assertArrayEquals( nothing, model().hand );
		assertEquals( credits + 60 - 5, model().credits );
	}

	@Test
	public void aKeyCutsThePauseAndASecondAddsTheRestAtOnce()
	{
		deal( 1 );
		int credits = model().credits;
		// Four fives pay 5*1*25 = 125. The first UP only ends the pause, so the state stays 7; the
		// second UP adds the rest at once, well inside 1 s, where 125 frames of 70 ms would take
		// about 8.75 s.
		model().hand = new byte[] { card( 3, 0 ), card( 3, 1 ), card( 3, 2 ), card( 3, 3 ), card( 7, 0 ) };
		press( "DOWN" );
		press( "SELECT" );
		waitFor( () -> App.state == 7 );
		press( "UP" );
		assertEquals( 7, App.state );
		waitFor( () -> model().credits > credits );
		press( "UP" );
		// four of a kind pays 125: far more frames than the wait
		waitFor( () -> App.state == 4 && model().credits == credits + 125, 1000 );
	}

	@Test
	public void theLeftSoftKeyLeavesAndPlayComesBackToTheSameTable()
	{
		deal( 1 );
		int credits = model().credits;
		byte[] hand = model().hand.clone();
		// SOFT1 goes to the menu. Because App.state is 4 and not 0, Play returns to the same table
		// without a reset.
		press( "SOFT1" );
		waitForMenu();
		choose( "Play" );
		waitFor( () -> App.display.getCurrent() == GameScreen.instance );
		assertEquals( 4, App.state );
		assertEquals( credits, model().credits );
		assertArrayEquals( hand, model().hand );
		for ( int i = 0; i < 5; ++i )
			waitForColour( 16 + 24 * i, 60, FACE );
		draw();
	}
}
