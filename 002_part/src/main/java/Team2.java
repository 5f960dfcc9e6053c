import javax.microedition.lcdui.Image;

public class Team2
{
	public Image badge;
	public String name,abbreviation;
	public int strength;
	
	/**
	 * The no-argument form only sets kitStyle; name stays null.
	 */
	public Team2()
	{
		kitStyle=2;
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
		kitStyle=0;
		kitColor=0x555555;
		badgeStyle=0;
	}
	/**
	 * kitStyle is left at 0 by default here.
	 */
	public Team2(String name,String abbreviation,int kitColor,int badgeIndex)
	{
		this.name=name;
		this.abbreviation=abbreviation;
		this.kitColor=kitColor;
		this.badgeStyle=badgeIndex;
	}
		//Internal for generating the team;
		public int kitStyle,kitColor,seed,badgeStyle;
}
