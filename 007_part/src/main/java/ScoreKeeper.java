/**
 * Maintains game score.
 *
 */
public class ScoreKeeper {
	
	private int par;
	private int strokes;
	
	private int totalScore;
	private int holeCount;
	
	public int getPar() {
		return par;
	}
	
	public int getStrokes() {
		return strokes;
	}
	
	public void reset() {
		totalScore = 0;
		holeCount = 0;
		strokes = 0;
		// Par starts at 2 until the first startHole call.
		par = 2;
	}
	
	public void startHole(int par) {
		// Counts holes started, so isGameOver turns true as the 18th hole begins.
		holeCount++;
		
		this.par = par;
		strokes = 0;
	}
	
	public void finishHole() {
		// Adds once per call, so finishing a hole twice counts its strokes twice.
		totalScore += strokes;
	}
	
	public int getHoleCount() {
		return holeCount;
	}
	
	public boolean isThreeStrokes() {
		return strokes == 3;
	}
	
	public void onHoleEnd() {
		
	}
	
	public boolean isWithinPar() {
		// Equal counts as within par, e.g. par 3 with 3 strokes.
		return (par >= strokes);
	}
	
	public void addStroke() {
		strokes++;
	}
	
	public int getTotalScore() {
		return totalScore;
	}
	
	public boolean isGameOver() {
		return (holeCount >= 18);
	}
}
