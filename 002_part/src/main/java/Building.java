import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A facility with three levels, 0 to 2; all tables give 0 or an empty name outside that range.
 */
public class Building
{
	public int value;
	public int level;

	public Building()
	{
		level = 0; 
		// value holds the capacity: the price of level 0 at construction, the new level's price
		// once a level is bought.
		value=getPrice();
	}

	public String getLevelName()
	{
		return levelName(level);
	}
	public static String levelName(int L)
	{
		switch(L)
		{
			case 0:
				return "小";
			case 1:
				return "中";
			case 2:
				return "大";
			default:
				return "";
		}
	}
	public int getUpkeep()
	{
		return upkeepOf(level);
	}
	public static int upkeepOf(int L)
	{
		switch(L)
		{
			case 0:
				return 3000;
			case 1:
				return 15000;
			case 2:
				return 50000;
			default:
				return 0;
		}
	}
	public static int priceOf(int L)
	{
		switch(L)
		{
			case 0:
				return 1000;
			case 1:
				return 5000;
			case 2:
				return 15000;
			default:
				return 0;
		}
	}
	public int getPrice()
	{
		return priceOf(level);
	}

	/**
	 * Indexed by the current level, so level 0 returns 0 like any unlisted level.
	 */
	public static int upgradeCostOf(int L)
	{
		switch(L)
		{
			case 1:
				return 25000;
			case 2:
				return 100000;
			default:
				return 0;
		}
	}
	public int getUpgradeCost()
	{
		return upgradeCostOf(level);
	}

	/**
	 * Writes value then level; loadState must read in the same order.
	 */
	public void saveState(DataOutputStream out)
	throws IOException
	{
		out.writeInt(value);
		out.writeInt(level);
	}
	public void loadState(DataInputStream in)
	throws IOException
	{
		value=in.readInt();
		level=in.readInt();
	}
}
