/**
 * Holds five skill values plus morale, either for one player or for a summed group. total is the
 * sum of the five skills and leaves out morale. count is how many ratings were combined. add folds
 * another rating in and adds the new total to accumulated, so adding totals 10 and then 20 to an
 * empty Ratings gives total 30 and accumulated 40. average is summed morale divided by count.
 * count starts at 1 in the filled constructors and at 0 in the empty one, so average divides by
 * zero there until something is added.
 */
public class Ratings 
{
	public int shooting;
	public int foul;
	public int positioning;
	public int tactics;
	public int goalkeeping;
	public int morale;
	
	public int total;
	public int accumulated;
	
	public int count;

	
	public Ratings(Ratings r)
	{
		this.shooting = r.shooting;
		this.foul = r.foul;
		this.positioning = r.positioning;
		this.tactics = r.tactics;		
		this.goalkeeping = r.goalkeeping;
		this.morale = r.morale;
		this.count = 1;
		
		computeTotal();
	}	
	
	
	public Ratings(int shooting, int foul, int positioning, int tactics, int goalkeeping, int morale)
	{
		this.shooting = shooting;
		this.foul = foul;
		this.positioning = positioning;
		this.tactics = tactics;		
		this.goalkeeping = goalkeeping;
		this.morale = morale;
		this.count = 1;
		
		computeTotal();
	}	
	
	
	public Ratings()
	{
	}
	
	
	public void add(Ratings r)
	{
		shooting += r.shooting;
		foul += r.foul;
		positioning += r.positioning;
		tactics += r.tactics;
		goalkeeping += r.goalkeeping;
		morale += r.morale;
		count++;
		
		computeTotal();
		accumulated += total;
	}
	
	
	public int average()
	{
		return morale / count;
	}

	
	public void computeTotal()
	{
		total = shooting + foul + positioning + tactics + goalkeeping;
	}
	
	
	public static String getLevelName(int res)
	{
		if(res < 20) return "低";
		if(res < 40) return "一般";
		if(res < 60) return "高";
		if(res < 80) return "很高";
		return "更高";
	}

	
	public int getColor()
	{
		if(morale >= 50) return 0x229922;
		return 0x992222;
	}
	
	
	public String toString()
	{
		StringBuffer b = new StringBuffer();
		b.append("射门:").append(shooting);
		b.append("犯规:").append(foul);
		b.append("定位:").append(positioning);
		b.append("战术:").append(tactics);
		b.append("士气:").append(morale);
		b.append("守门:").append(goalkeeping);
		
		return b.toString();
	}
	
	
}
