/**
 * Sets up the player actor's stats and nothing else: initProperties copies props into a 46-slot
 * stats array and clears flag 16, while the frame, drawing and level hooks do nothing.
 */
public final class Player extends Actor
{
	public Player() 
	{
		
	}
	
	public final void initProperties()
	{
		stats = new short[46];

		stats[23] = props[15];
		stats[24] = props[16];
		stats[25] = props[17];
		stats[26] = props[18];
		stats[27] = 0;
		stats[28] = props[19];
		// Treats props[20] as minutes and converts to ticks: 2 with tickMillis 50 gives 2 * 60000
		// / 50 = 2400.
		stats[29] = (short)(props[20] * 60000 / GameWorld.tickMillis);
		stats[30] = props[21];
		stats[31] = props[22];
		stats[32] = props[23];
		stats[33] = props[24];
		stats[34] = props[25];
		stats[35] = props[26];

		stats[36] = 0;
		stats[37] = props[27];
		stats[38] = (short)(props[28] * 60000 / GameWorld.tickMillis);
		stats[39] = props[29];
		stats[40] = props[30];
		stats[41] = props[31];
		stats[42] = props[32];
		stats[43] = props[33];
		stats[44] = props[34];


		clearFlag(16);
	}

	public final void applyFrame()
	{
		
	}

	public final byte updateFrame()
	{
		return 0;
	}

	public final byte[][] getFrames()
	{
		return null;
	}

	public final void setLevel(int level, boolean recalcBase)
	{
	}
}
