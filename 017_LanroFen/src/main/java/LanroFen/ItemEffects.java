/*
 * Turns a picked-up item index into stat changes on the game screen and returns the message to
 * show. Indices outside the handled set change nothing and return an empty string. Most branches
 * write the static fields GameScreen.gold, attack and defense, but index 21 writes the hp field of
 * the gameState instance given to the constructor. Nothing here records which item was used, so
 * calling applyItemEffect twice applies the effect twice.
 */
package LanroFen;

public class ItemEffects {
    public DemonTower midlet;
    public GameScreen gameState;

    public ItemEffects(DemonTower midlet, GameScreen gameState) {
        this.midlet = midlet;
        this.gameState = gameState;
    }

    /**
     * Flat if/else chain on exact indices; the gaps (0-5, 10, 11, 16, 22, 23, 26 and anything
     * above 30) fall through to the empty message.
     */
    public String applyItemEffect(int itemIndex) {
        String message = "";
        // Indices 6 to 9 pick entries 0 to 3 of keyColors; only the message is built, and no
        // counter is changed in this method.
        if (itemIndex >= 6 && itemIndex <= 9) { // Key (6-9)
            String[] keyColors = { "\u9ec4", "\u84dd", "\u7ea2", "\u7eff"};
            message = "得到" + keyColors[itemIndex - 6] + "钥匙一把！";
        } else if (itemIndex == 12) { // Red Gem (12)
            GameScreen.attack += 3;
            message = "红宝石，攻击力长3！";
        } else if (itemIndex == 13) { // Blue Gem (13)
            GameScreen.defense += 3;
            message = "蓝宝石，防御力长3！";
        } else if (itemIndex == 14) { // Small HP (14)
            GameScreen.gold += 200;
            message = "小滴血，生命值长200！";
        } else if (itemIndex == 15) { // Large HP (15)
            GameScreen.gold += 500;
            message = "大滴血，生命值长500！";
        } else if (itemIndex == 17) { // Iron Sword (17)
            GameScreen.attack += 10;
            message = "铁剑，攻击力长10！";
        } else if (itemIndex == 18) { // Iron Shield (18)
            GameScreen.defense += 10;
            message = "铁盾，防御力长10!";
        } else if (itemIndex == 19) { // Small Bag (19)
            GameScreen.gold += 1000;
            GameScreen.attack += 10;
            GameScreen.defense += 10;
            message = "小锦囊，实力长一级！";
        } else if (itemIndex == 20) { // Large Bag (20)
            GameScreen.gold += 3000;
            GameScreen.attack += 30;
            GameScreen.defense += 30;
            message = "大锦囊，实力长三级！";
        } else if (itemIndex == 21) { // Gold (21)
            // The only branch that changes the instance field hp instead of a static GameScreen
            // field.
            gameState.hp += 300;
            message = "金饼，金币加300!";
        } else if (itemIndex == 24) { // Cross (24)
            // Each value is multiplied before it is divided, so the fraction is dropped only once
            // at the end: 90 becomes 120, and 10 becomes 13.
            GameScreen.gold = GameScreen.gold * 4 / 3;
            GameScreen.attack = GameScreen.attack * 4 / 3;
            GameScreen.defense = GameScreen.defense * 4 / 3;
            message = "十字架，实力大增！";
        } else if (itemIndex == 25) { // Holy Water (25)
            // Plain int doubling: 250 becomes 500, and a value above Integer.MAX_VALUE / 2 wraps
            // to a negative number.
            GameScreen.gold = 2 * GameScreen.gold;
            message = "圣水瓶，生命加倍！";
        } else if (itemIndex == 27) { // Steel Sword (27)
            GameScreen.attack += 40;
            message = "钢剑，攻击力长40！";
        } else if (itemIndex == 28) { // Steel Shield (28)
            GameScreen.defense += 30;
            message = "钢盾，防御力长30！";
        } else if (itemIndex == 29) { // Light Sword (29)
            GameScreen.attack += 150;
            message = "神光剑，攻击力长150！";
        } else if (itemIndex == 30) { // Radiant Shield (30)
            GameScreen.defense += 190;
            message = "光芒盾，防御力长190！";
        }
        return message;
    }
}
