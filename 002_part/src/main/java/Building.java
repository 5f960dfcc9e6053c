import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A facility with three levels, 0 to 2; all tables give 0 or an empty name outside that range.
 */
public class Building
{
	public int capacity;
	public int level;

	public Building()
	{
		level = 0; 
		// capacity starts at level 0's start capacity, and at the new level's start capacity
		// once a level is bought.
		capacity=getStartCapacity();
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
	public int getMaxCapacity()
	{
		return maxCapacityOf(level);
	}
	public static int maxCapacityOf(int L)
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
	public static int startCapacityOf(int L)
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
	public int getStartCapacity()
	{
		return startCapacityOf(level);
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
	 * Writes capacity then level; loadState must read in the same order.
	 */
	public void saveState(DataOutputStream out)
	throws IOException
	{
		out.writeInt(capacity);
		out.writeInt(level);
	}
	public void loadState(DataInputStream in)
	throws IOException
	{
		capacity=in.readInt();
		level=in.readInt();
	}
}
