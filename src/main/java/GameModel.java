import java.util.Random;

/**
 * Credits, bet, bought pictures and the Jacks or Better hand. A card byte is suit * 13 + rank,
 * rank 0 for a two up to 12 for an ace.
 */
public final class GameModel
{
	public static final int[] levelPrices = { 50, 100, 150, 200, 300, 400, 500 };

	public static final String[] comboNames = { "JACKS OR BETTER", "TWO PAIR", "THREE OF A KIND", "STRAIGHT", "FLUSH",
			"FULL HOUSE", "FOUR OF A KIND", "STRAIGHT FLUSH", "ROYAL FLUSH" };

	private static final int[] pays = { 1, 2, 3, 4, 6, 9, 25, 50, 250 };

	public int credits = 100;
	public int level;
	public int unlockedLevels;

	public byte[] hand = new byte[ 5 ];
	public byte[] deck = new byte[ 52 ];
	public int dealt;

	private int bet = 1;
	private Random random = new Random();

	public GameModel()
	{
		for ( int i = 0; i < 52; ++i )
			deck[ i ] = ( byte ) i;
	}

	public final void addCredits( int n )
	{
		credits += n;
	}

	public final int getBet()
	{
		return bet;
	}

	public final void placeBet( int n )
	{
		bet = n;
	}

	public final boolean isAvailable( int i )
	{
		return ( unlockedLevels & ( 1 << i ) ) != 0;
	}

	public final boolean buyLevel( int i )
	{
		if ( credits < levelPrices[ i ] )
			return false;
		credits -= levelPrices[ i ];
		unlockedLevels |= 1 << i;
		return true;
	}

	// shuffles the deck and deals five
	public final void deal()
	{
		for ( int i = 52; --i > 0; )
		{
			int j = random.nextInt( i + 1 );
			byte card = deck[ i ];
			deck[ i ] = deck[ j ];
			deck[ j ] = card;
		}
		dealt = 0;
		draw( 0 );
	}

	// replaces the cards whose bit is clear in faceUp
	public final void draw( int faceUp )
	{
		for ( int i = 0; i < 5; ++i )
			if ( ( faceUp & ( 1 << i ) ) == 0 )
				hand[ i ] = deck[ dealt++ ];
	}

	public final int payout( int combo )
	{
		return combo == 0 ? 0 : 5 * bet * pays[ combo - 1 ];
	}

	/**
	 * The combo (1-based, 0 for none), then each winning card as its slot and its card byte:
	 * groups of a kind are parted by -1, straights and flushes give all five.
	 */
	public final byte[] score()
	{
		int[] count = new int[ 13 ];
		int ranks = 0;
		boolean flush = true;
		for ( int i = 0; i < 5; ++i )
		{
			count[ hand[ i ] % 13 ]++;
			ranks |= 1 << ( hand[ i ] % 13 );
			flush &= hand[ i ] / 13 == hand[ 0 ] / 13;
		}
		int low = 0;
		while ( ( ranks & ( 1 << low ) ) == 0 )
			++low;
		// five ranks in a row, or A-2-3-4-5
		boolean straight = ranks == 0x1f << low || ranks == 0x100f;
		int pairs = 0, most = 0, highPair = 0;
		for ( int r = 0; r < 13; ++r )
		{
			if ( count[ r ] == 2 )
			{
				++pairs;
				highPair = r;
			}
			most = Math.max( most, count[ r ] );
		}
		int combo = straight && flush ? ( low == 8 ? 9 : 8 )
				: most == 4 ? 7
				: most == 3 && pairs == 1 ? 6
				: flush ? 5
				: straight ? 4
				: most == 3 ? 3
				: pairs == 2 ? 2
				: pairs == 1 && highPair >= 9 ? 1 : 0;

		byte[] chain = new byte[ 12 ];
		chain[ 0 ] = ( byte ) combo;
		int n = 1;
		// a straight or a flush has five ranks: no group of a kind
		for ( int i = 0; i < 5 && ( straight || flush ); ++i )
		{
			chain[ n++ ] = ( byte ) i;
			chain[ n++ ] = hand[ i ];
		}
		for ( int c = 4; c >= 2 && combo > 0; --c )
			for ( int r = 12; r >= 0; --r )
				if ( count[ r ] == c )
				{
					if ( n > 1 )
						chain[ n++ ] = -1;
					for ( int i = 0; i < 5; ++i )
						if ( hand[ i ] % 13 == r )
						{
							chain[ n++ ] = ( byte ) i;
							chain[ n++ ] = hand[ i ];
						}
				}
		byte[] result = new byte[ n ];
		System.arraycopy( chain, 0, result, 0, n );
		return result;
	}
}
