/**
 * Mutable record with no behaviour of its own; the constructor fills all 30 slots with new
 * ImageSlot objects, so no slot starts null.
 */
class GameData {
    byte flags;
    short options;
    byte nextId;
    int duration;
    int background;
    byte itemCount;
    byte stage;
    byte activated;
    int startTime;
    int lastTime;
    int selected;
    int markerSlot;
    int listRow;
    int listRows;
    int listTop;
    int visibleRows;
    int entryTextId;
    ImageSlot[] slots = new ImageSlot[30];

    GameData() {
        for (int i = 0; i < 30; i++) {
            this.slots[i] = new ImageSlot();
        }
    }
}
