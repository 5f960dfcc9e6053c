/*
 * Holds one node of a grid path search and scores it as F = G + H. G is 0 on the (destX, destY)
 * cell and otherwise the parent's G plus 10, so parent must be set before scoring any other cell.
 * H is the Manhattan distance to (currentX, currentY) times 10. getF returns the F cached by the
 * last computeF.
 */
package unnamed;

public final class PathNode {
	private short posX, posY;
	private short gCost;
	private short hCost;
	private short fCost;
	private final short goalX;
	private final short goalY;
	private final short targetX;
	private final short targetY;
	public PathNode parent;

	public PathNode(short x, short y, short destX, short destY, short currentX, short currentY) {
		this.goalX = destX;
		this.goalY = destY;
		this.targetX = currentX;
		this.targetY = currentY;
		this.posX = x;
		this.posY = y;
	}

	public final short computeG() {
		if (this.posX == this.goalX && this.posY == this.goalY) {
			this.gCost = 0;
		} else {
			this.gCost = (short) (this.parent.gCost + 10);
		}
		return this.gCost;
	}

	// 曼哈顿距离，每格代价 10
	private short computeH() {
		// E.g. a node at (3, 4) scored toward (1, 1) gets 20 + 30 = 50.
		this.hCost = (short) (Math.abs(this.targetX - this.posX) * 10 + Math.abs(this.targetY - this.posY) * 10);
		return this.hCost;
	}

	public final short computeF() {
		this.fCost = (short) (this.computeG() + this.computeH());
		return this.fCost;
	}

	public static short getPosX(PathNode node) {
		return node.posX;
	}

	public static short getPosY(PathNode node) {
		return node.posY;
	}

	public static PathNode getParent(PathNode node) {
		return node.parent;
	}

	public static short getF(PathNode node) {
		return node.fCost;
	}
}
