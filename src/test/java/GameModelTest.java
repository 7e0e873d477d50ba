/*
 * Unit tests of GameModel's scoring, pay and draw, run on plain model objects without the
 * emulator.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * Jacks or Better scoring: the combo, its pay, and the winning cards handed to the screen.
 */
public class GameModelTest
{
	// "AS KH ..." as card bytes: rank 2 to A, suit S, H, C, D
	static byte[] hand( String cards )
	{
		String[] names = cards.split( " " );
		byte[] hand = new byte[ names.length ];
		for ( int i = 0; i < names.length; ++i )
			hand[ i ] = ( byte ) ( "SHCD".indexOf( names[ i ].charAt( 1 ) ) * 13 + "23456789TJQKA".indexOf( names[ i ].charAt( 0 ) ) );
		return hand;
	}

	static byte[] score( String cards )
	{
		GameModel model = new GameModel();
		model.hand = hand( cards );
		return model.score();
	}

	@Test
	public void eachComboIsFoundAndPaysFiveTimesItsPayABetUnit()
	{
		// The first two hands lose: high card only, and a pair of threes, which is below jacks.
		// "AS 2H 3C 4D 5S" checks the ace-low straight.
		String[] hands = { "7S 2H 9C JD 4S", "3S 3H 9C JD 4S", "QS 9H QC 2D 7S", "KS 4H KC 4D 7S", "5S 9H 5C 2D 5H",
				"9S TH JC QD KS", "AS 2H 3C 4D 5S", "2H 7H 9H JH KH", "6S 6H 6C QD QS", "8S 8H 8C 8D 2S",
				"5C 6C 7C 8C 9C", "TD JD QD KD AD" };
		int[] combos = { 0, 0, 1, 2, 3, 4, 4, 5, 6, 7, 8, 9 };
		// With the default bet of 1, the payout is 5 times the combo's pay; for example, a full
		// house (combo 6) pays 5*9 = 45.
		int[] pays = { 0, 0, 5, 10, 15, 20, 20, 30, 45, 125, 250, 1250 };
		for ( int i = 0; i < hands.length; ++i )
		{
			GameModel model = new GameModel();
			model.hand = hand( hands[ i ] );
			int combo = model.score()[ 0 ];
			assertEquals( hands[ i ], combos[ i ], combo );
			assertEquals( hands[ i ], pays[ i ], model.payout( combo ) );
		}
		GameModel model = new GameModel();
		model.placeBet( 4 );
		// A bet of 4 on a royal flush pays 5*4*250 = 5000.
		assertEquals( 5 * 4 * 250, model.payout( 9 ) );
	}

	@Test
	public void resultBytesGiveSlotAndCardOfEachWinningCardWithGroupsParted()
	{
		byte[] h = hand( "KS 5H KH 5C 9D" );
		// Groups are listed from the larger count down, and by rank from high to low within a
		// count. Two pair gives the kings, then -1, then the fives; a full house gives the three
		// fives before the pair of kings.
		assertArrayEquals( new byte[] { 2, 0, h[ 0 ], 2, h[ 2 ], -1, 1, h[ 1 ], 3, h[ 3 ] }, score( "KS 5H KH 5C 9D" ) );
		h = hand( "5S KH 5H KC 5D" );
		assertArrayEquals( new byte[] { 6, 0, h[ 0 ], 2, h[ 2 ], 4, h[ 4 ], -1, 1, h[ 1 ], 3, h[ 3 ] }, score( "5S KH 5H KC 5D" ) );
		h = hand( "2H 7H 9H JH KH" );
		assertArrayEquals( new byte[] { 5, 0, h[ 0 ], 1, h[ 1 ], 2, h[ 2 ], 3, h[ 3 ], 4, h[ 4 ] }, score( "2H 7H 9H JH KH" ) );
		h = hand( "4S JH 9C JD 2S" );
		// A losing hand lists no cards, only the combo byte 0.
		assertArrayEquals( new byte[] { 1, 1, h[ 1 ], 3, h[ 3 ] }, score( "4S JH 9C JD 2S" ) );
		assertArrayEquals( new byte[] { 0 }, score( "3S 3H 9C JD 4S" ) );
	}

	@Test
	public void drawKeepsTheFaceUpCardsAndTakesTheOthersFromTheSameDeck()
	{
		GameModel model = new GameModel();
		model.deal();
		byte[] dealt = model.hand.clone();
		// 0x05 keeps slots 0 and 2. The other three cards come from deck positions 5 to 7, so
		// eight distinct cards are seen in all.
		model.draw( 0x05 );
		assertEquals( dealt[ 0 ], model.hand[ 0 ] );
		assertEquals( dealt[ 2 ], model.hand[ 2 ] );
		Set<Byte> seen = new HashSet<Byte>();
		for ( int i = 0; i < 5; ++i )
		{
			seen.add( dealt[ i ] );
			seen.add( model.hand[ i ] );
		}
		assertEquals( 8, seen.size() );
	}
}
