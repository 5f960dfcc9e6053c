import javax.microedition.lcdui.Image;

public class Team2
{
	public Image badge;
	public String name,abbreviation;
	public int strength;
	
	/**
	 * The no-argument form only sets rowStyle; name stays null.
	 */
	public Team2()
	{
		rowStyle=2;
	}

	public Team2(String name,String abbreviation,Image badge)
	{
		this(name,abbreviation);
		this.badge=badge;
	}
	public Team2(String name,String abbreviation)
	{
		this.name=name;
		this.abbreviation=abbreviation;
		rowStyle=0;
		nameColor=0x555555;
		valueColor=0;
	}
	/**
	 * rowStyle is left at 0 by default here.
	 */
	public Team2(String name,String abbreviation,int nameColor,int valueColor)
	{
		this.name=name;
		this.abbreviation=abbreviation;
		this.nameColor=nameColor;
		this.valueColor=valueColor;
	}
		//Internal for generating the team;
		public int rowStyle,nameColor,seed,valueColor;
}
