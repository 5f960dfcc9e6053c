/*
 * Holds one squad member's name, position code, ratings, training count and wage, and hands out
 * that member's portraits from two shared sprite sheets. Each new hero takes the next value of a
 * class-wide counter as its portrait index, and its wage is priced from the ratings total. The
 * portrait arrays are static and must be filled, by loadPortraits or a first portrait request,
 * before any hero is constructed, because the constructor reads portraits.length.
 */
import javax.microedition.lcdui.Image;

public class Hero {
    public String name;
    public int position;
    public int trainings;
    public Ratings stats;
    public int wage;
    public int paidWage;
    public int index;
    public static int nextIndex = 0;

    private static Image[] portraits;
    private static Image[] portraitsTiny;

    public Hero(String name, int position, Ratings r) {
        this.name = name;
        this.position = position;
        this.stats = new Ratings(r);
        this.index = nextIndex;
        nextIndex++;

        // Wraps the shared counter so portrait indices cycle through 0 .. portraits.length - 1;
        // with N portraits, the hero after the one given index N - 1 gets index 0 again.
        if(nextIndex > portraits.length - 1) {
            nextIndex = 0;
        }
        // Has to run after stats is assigned, since marketWage reads stats.total.
        this.wage = marketWage();
    }

    public static void loadPortraits() {
        portraits = GameUtils.splitImage(GameUtils.loadImage("/portraits.png", 0, 0),
                                               0,
                                               0,
                                               5,
                                               3,
                                               26,
                                               27);
        portraitsTiny = GameUtils.splitImage(GameUtils.loadImage("/portraits-tiny.png", 0, 0),
                                               0,
                                               0,
                                               5,
                                               3,
                                               10,
                                               10);
    }


    public Image getPortrait() {
        if (portraits == null) {
            portraits = GameUtils.splitImage(GameUtils.loadImage("/portraits.png", 0, 0),
                                                   0,
                                                   0,
                                                   5,
                                                   3,
                                                   26,
                                                   27);
        }
        // An out-of-range index is clamped to the last portrait and written back into index, so
        // later calls, including getPortraitTiny, use the clamped value.
        if (index >= portraits.length || index < 0) {
            index = portraits.length - 1;
            return portraits[portraits.length - 1];
        }
        return portraits[index];
    }

    public Image getPortraitTiny() {
        if (portraitsTiny == null) {
            portraitsTiny = GameUtils.splitImage(GameUtils.loadImage("/portraits-tiny.png",
                                                                   0,
                                                                   0),
                                               0,
                                               0,
                                               5,
                                               3,
                                               10,
                                               10);
        }
        if (index >= portraitsTiny.length || index < 0) {
            index = portraitsTiny.length - 1;
            return portraitsTiny[portraitsTiny.length - 1];
        }

        return portraitsTiny[index];
    }

    /**
     * Grows with the square of the rating total; for a total of 50 it gives 150 * 150 / 250 = 90,
     * and integer division drops any remainder.
     */
    public int marketWage() {
        return (stats.total * 3 * (stats.total * 3) / 250);
    }

    public int getPrice() {
        // Eleven times the market wage, so a total of 50 prices the hero at 990.
        return marketWage() * 11;
    }

    public String getTitle() {
        return Team.getPositionName(position);
    }

    public int getRemaining() {
        // Training sessions left out of five: with trainings at 2 this returns 3, and more than
        // five trainings gives a negative number.
        return 5 - trainings;
    }
}
