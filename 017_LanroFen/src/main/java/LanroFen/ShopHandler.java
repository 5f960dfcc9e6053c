package LanroFen;

/**
 * Applies a choice of the menu box: the altar on floors 2 and 10 sells life, attack or defence
 * for coins, the old man on floors 4 and 12 trades experience, the merchant sells keys on floor
 * 4 and buys them on floor 11. A choice that cannot be paid changes nothing; the last one leaves.
 */
public class ShopHandler {
	public DemonTower midlet;
	public GameScreen state;

	public ShopHandler(DemonTower midlet, GameScreen state) {
		this.midlet = midlet;
		this.state = state;
	}

	/**
	 * A choice at or past choiceCount is the leave row: it closes the box and returns to the map
	 * without paying or buying.
	 */
	public void choose(int choice) {
		if (choice >= state.choiceCount) {
			state.showMenuBox = false;
			state.showSelection = false;
			state.selectedItem = 0;
			state.mode = 2;
			state.refresh();
			return;
		}
		int floor = state.floor;
		if (state.boxItem == 104) {
			// altar: 25 coins on floor 2, 100 on floor 10
			int cost = floor == 2 ? 25 : 100;
			// The altar is paid from state.hp, which holds coins here. For example, 30 coins buy
			// floor-2 attack for 25 and leave 5; with fewer than the price, nothing changes.
			if (state.hp >= cost) {
				state.hp -= cost;
				if (choice == 0) {
					GameScreen.gold += floor == 2 ? 800 : 4000;
				} else if (choice == 1) {
					GameScreen.attack += floor == 2 ? 4 : 20;
				} else {
					GameScreen.defense += floor == 2 ? 4 : 20;
				}
			}
		} else if (state.boxItem == 101) {
			// old man: a level costs 100 (floor 4) or three levels 270 (floor 12); attack or
			// defence 5 for 30, or 17 for 95
			int[] cost = floor == 4 ? new int[]{100, 30, 30} : new int[]{270, 95, 95};
			int step = floor == 4 ? 1 : 3;
			int gain = floor == 4 ? 5 : 17;
			// Costs are indexed by choice. On floor 12, choice 0 costs 270 and gives three times
			// the floor-4 reward: 3000 gold, 30 attack and 30 defence.
			if (state.exp >= cost[choice]) {
				state.exp -= cost[choice];
				if (choice == 0) {
					GameScreen.gold += 1000 * step;
					GameScreen.attack += 10 * step;
					GameScreen.defense += 10 * step;
				} else if (choice == 1) {
					GameScreen.attack += gain;
				} else {
					GameScreen.defense += gain;
				}
			}
		} else if (state.boxItem == 102) {
			if (floor == 4) {
				int[] price = {10, 50, 100};
				if (state.hp >= price[choice]) {
					state.hp -= price[choice];
					state.itemCounts[choice]++;
				}
			} else if (floor == 11) {
				int[] price = {7, 35, 70};
				// Selling needs at least one key of that kind. The floor-11 prices are 7, 35 and
				// 70, against the 10, 50 and 100 of floor 4.
				if (state.itemCounts[choice] >= 1) {
					state.itemCounts[choice]--;
					state.hp += price[choice];
				}
			}
		}
		// This runs whether or not the choice was paid, so the cursor stays on the row just tried.
		state.selectedItem = choice;
		state.mode = 1;
		state.refresh();
	}
}
