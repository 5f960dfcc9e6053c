/**
 * Holds a fixed 30 image slots that are made up front, so no slot is ever null.
 */
class GameData {
    byte flags;
    short score;
    byte lives;
    int timer;
    int rows;
    byte speed;
    byte level;
    byte mode;
    int posX;
    int posY;
    int count;
    int frame;
    int state;
    int index;
    int energy;
    int health;
    int phase;
    ImageSlot[] slots = new ImageSlot[30];

    GameData() {
        for (int i = 0; i < 30; i++) {
            this.slots[i] = new ImageSlot();
        }
    }
}
