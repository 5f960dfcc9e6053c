/*
 * Five parallel static int arrays of 40 entries, one row per index; initItemTable fills rows 0 to
 * 33 and leaves rows 34 to 39 at zero. ItemListScreen reads them at tile value minus 50, and on
 * floors 17 and 19 it uses rows 32 and 33 in place of 30 and 31. Because the arrays are static,
 * calling initItemTable on any instance fills the one shared table. If the screen reads the arrays
 * before that call, every value reads 0.
 */
package LanroFen;

public class ItemTable {
  
    /**
     * The pool that each simulated round in ItemListScreen reduces, also shown as the first stat;
     * rows 14, 17, 18 and 26 are shown as "?".
     */
    public static int[] goldPrice = new int[40];
    /**
     * Compared with the player's defense; the excess is added to the cost once per round.
     */
    public static int[] attackValue = new int[40];
    /**
     * Subtracted from the player's attack to give the per-round reduction; an attack at or below
     * this value shows ???.
     */
    public static int[] attackRequirement = new int[40];
    /**
     * Only displayed by ItemListScreen, in the third column of the first line.
     */
    public static int[] levelRequirement = new int[40];
    /**
     * Only displayed by ItemListScreen, in the third column of the second line.
     */
    public static int[] sellPrice = new int[40];
    
    /**
     * Plain assignments with no checks; calling this again rewrites the same values.
     */
    public void initItemTable() {
        // Worked example for row 0 with attack 21 and defense 10: 20 per round takes 50 to 30
        // (cost 10), then to 10 (cost 20), then to -10, which stops the loop, so the cost shown is
        // 20.
        goldPrice[0] = 50;
        attackValue[0] = 20;
        attackRequirement[0] = 1;
        levelRequirement[0] = 1;
        sellPrice[0] = 1;

        goldPrice[1] = 70;
        attackValue[1] = 15;
        attackRequirement[1] = 2;
        levelRequirement[1] = 2;
        sellPrice[1] = 1;

        goldPrice[2] = 100;
        attackValue[2] = 20;
        attackRequirement[2] = 5;
        levelRequirement[2] = 3;
        sellPrice[2] = 2;

        goldPrice[3] = 110;
        attackValue[3] = 25;
        attackRequirement[3] = 5;
        levelRequirement[3] = 5;
        sellPrice[3] = 3;

        goldPrice[4] = 200;
        attackValue[4] = 35;
        attackRequirement[4] = 10;
        levelRequirement[4] = 5;
        sellPrice[4] = 3;

        goldPrice[5] = 150;
        attackValue[5] = 40;
        attackRequirement[5] = 20;
        levelRequirement[5] = 8;
        sellPrice[5] = 5;

        goldPrice[6] = 125;
        attackValue[6] = 50;
        attackRequirement[6] = 25;
        levelRequirement[6] = 10;
        sellPrice[6] = 7;

        goldPrice[7] = 150;
        attackValue[7] = 65;
        attackRequirement[7] = 30;
        levelRequirement[7] = 10;
        sellPrice[7] = 8;

        goldPrice[8] = 300;
        attackValue[8] = 75;
        attackRequirement[8] = 45;
        levelRequirement[8] = 13;
        sellPrice[8] = 10;

        goldPrice[9] = 400;
        attackValue[9] = 90;
        attackRequirement[9] = 50;
        levelRequirement[9] = 15;
        sellPrice[9] = 12;

        goldPrice[10] = 500;
        attackValue[10] = 115;
        attackRequirement[10] = 65;
        levelRequirement[10] = 15;
        sellPrice[10] = 15;

        goldPrice[11] = 450;
        attackValue[11] = 150;
        attackRequirement[11] = 90;
        levelRequirement[11] = 22;
        sellPrice[11] = 19;

        goldPrice[12] = 550;
        attackValue[12] = 170;
        attackRequirement[12] = 100;
        levelRequirement[12] = 25;
        sellPrice[12] = 20;

        goldPrice[13] = 100;
        attackValue[13] = 200;
        attackRequirement[13] = 110;
        levelRequirement[13] = 30;
        sellPrice[13] = 25;

        goldPrice[14] = 250;
        attackValue[14] = 120;
        attackRequirement[14] = 70;
        levelRequirement[14] = 20;
        sellPrice[14] = 15;

        goldPrice[15] = 700;
        attackValue[15] = 250;
        attackRequirement[15] = 125;
        levelRequirement[15] = 32;
        sellPrice[15] = 25;

        goldPrice[16] = 900;
        attackValue[16] = 450;
        attackRequirement[16] = 330;
        levelRequirement[16] = 50;
        sellPrice[16] = 40;

        goldPrice[17] = 1300;
        attackValue[17] = 300;
        attackRequirement[17] = 150;
        levelRequirement[17] = 40;
        sellPrice[17] = 30;

        goldPrice[18] = 500;
        attackValue[18] = 400;
        attackRequirement[18] = 260;
        levelRequirement[18] = 47;
        sellPrice[18] = 35;

        goldPrice[19] = 1250;
        attackValue[19] = 500;
        attackRequirement[19] = 400;
        levelRequirement[19] = 55;
        sellPrice[19] = 45;
        
        goldPrice[20] = 1200;
        attackValue[20] = 620;
        attackRequirement[20] = 520;
        levelRequirement[20] = 65;
        sellPrice[20] = 50;

        goldPrice[21] = 1500;
        attackValue[21] = 560;
        attackRequirement[21] = 460;
        levelRequirement[21] = 60;
        sellPrice[21] = 50;

        goldPrice[22] = 850;
        attackValue[22] = 350;
        attackRequirement[22] = 200;
        levelRequirement[22] = 45;
        sellPrice[22] = 35;

        goldPrice[23] = 900;
        attackValue[23] = 750;
        attackRequirement[23] = 650;
        levelRequirement[23] = 77;
        sellPrice[23] = 60;

        goldPrice[24] = 2000;
        attackValue[24] = 680;
        attackRequirement[24] = 590;
        levelRequirement[24] = 70;
        sellPrice[24] = 55;
        
        goldPrice[25] = 1200;
        attackValue[25] = 980;
        attackRequirement[25] = 900;
        levelRequirement[25] = 88;
        sellPrice[25] = 75;
        
        goldPrice[26] = 2000;
        attackValue[26] = 830;
        attackRequirement[26] = 730;
        levelRequirement[26] = 80;
        sellPrice[26] = 65;
        
        goldPrice[27] = 1500;
        attackValue[27] = 560;
        attackRequirement[27] = 460;
        levelRequirement[27] = 60;
        sellPrice[27] = 50;
        
        goldPrice[28] = 2500;
        attackValue[28] = 900;
        attackRequirement[28] = 850;
        levelRequirement[28] = 84;
        sellPrice[28] = 70;
        
        goldPrice[29] = 3100;
        attackValue[29] = 1050;
        attackRequirement[29] = 950;
        levelRequirement[29] = 92;
        sellPrice[29] = 80;
        
        // On floor 17 the list shows row 32 in place of this row.
        goldPrice[30] = 15000;
        attackValue[30] = 1000;
        attackRequirement[30] = 1000;
        levelRequirement[30] = 100;
        sellPrice[30] = 100;
        
        // On floor 19 the list shows row 33 in place of this row.
        goldPrice[31] = 25000;
        attackValue[31] = 1500;
        attackRequirement[31] = 1200;
        levelRequirement[31] = 150;
        sellPrice[31] = 120;
        
        // Reached through the floor substitution for rows 30 and 31, or directly by tile values 82
        // and 83.
        goldPrice[32] = 20000;
        attackValue[32] = 1333;
        attackRequirement[32] = 1333;
        levelRequirement[32] = 100;
        sellPrice[32] = 100;
        
        goldPrice[33] = 37500;
        attackValue[33] = 2250;
        attackRequirement[33] = 1850;
        levelRequirement[33] = 150;
        sellPrice[33] = 120;
    }
}
