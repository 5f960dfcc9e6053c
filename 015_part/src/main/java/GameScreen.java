/*
 * Loads sprite frames and terrain blocks from bundled resources, sets up each game mode, and runs
 * the per-frame rules for scrolling, queued input, jumps, collisions, speed and the saved record.
 * Every method except the constructor returns at once when its guard field differs from the
 * matching ChecksumTable entry; methods that return a value give 0 or false in that case. Keys
 * become action codes in the 15-slot noteQueue ring ahead of noteHead. moveScroll pops one slot
 * per column, and startQueuedJump and handleTerrain read the slot after the head. loadFrameOffsets
 * must run before loadImageGroup, and applyZoom must run before updateSpeed or any code that
 * divides by cellSize.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Gameplay state for a game canvas: loads sprite frames and map data, sets zoom and speed, queues
 * player input, runs the side modes and keeps the save record. Almost all state is static on
 * GameCanvas and j, so every method here reads and writes shared globals.
 */
public final class GameScreen {
    /**
     * Each method compares one of these with the ChecksumTable entry of the same index, and a
     * mismatch makes that method do nothing. The fields are public, static and not final, so a
     * change to one affects every method that tests it.
     */
    public static int guard8 = 58602, guard9 = 46000, guard10 = 6924, guard11 = 55542, guard12 = 196, guard13 = 38416;

    /**
     * Holds the instance passed to the constructor. Methods here call its setFrameDelay, playSe,
     * stopSe, setCounter, setStarImages and tempTextBuffer. The frame sets themselves are read
     * through static fields of j.
     */
    public j canvas;
    public GameScreen(j mc) {
        this.canvas = mc;
    }

    /**
     * Places the menu, footer and cursor coordinates. The three menu values are fixed pixels and
     * the rest follow the screen size. For example, a 240x320 screen gives footerY 313, cursorX
     * 114, cursorY 95 and centre (120, 160). stageLength starts at 96, which is the value
     * setStageLength gives in mode 0 for a block count of 3.
     */
    public final void initLayout()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        GameCanvas.menuTop = 113;
        GameCanvas.menuLeft = 85;
        GameCanvas.menuRight = 175;
        GameCanvas.footerY = (short)(GameCanvas.screenHeight - 7);
        GameCanvas.cursorX = (short)(GameCanvas.screenWidth/2 - 6);
        GameCanvas.cursorY = (short)(GameCanvas.screenHeight/2 - 40 - 25);
        GameCanvas.centerX = (short)(GameCanvas.screenWidth/2);
        GameCanvas.centerY = (short)(GameCanvas.screenHeight/2);
        GameCanvas.stageLength = 96;
        GameCanvas.rightMargin = (short)(GameCanvas.screenWidth - 20);
    }

    /**
     * Allocates the image arrays of all eight indices of every frame set, then reads per-frame
     * draw offsets from XY2.dat as big-endian short pairs, x then y, in one fixed order, loading
     * two image groups along the way. The frame objects framesA to framesG[0..7] and the j image
     * records copied after the try block must already exist. A read failure stops the reading, so
     * later offset arrays keep their previous values. The copies after the block run either way.
     */
    public final void loadFrameOffsets()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        // These lengths are the frame counts used everywhere else: A 8, B 5, C 7, D 6, E 10, F 13,
        // G 12. Every later loop over a set must stay within them.
        for(int i = 0; i < 8; i++){
            j.framesA[i].images = new Image[8];
            j.framesB[i].images = new Image[5];
            j.framesC[i].images = new Image[7];
            j.framesE[i].images = new Image[10];
            j.framesF[i].images = new Image[13];
            j.framesD[i].images = new Image[6];
            j.framesG[i].images = new Image[12];
        }

        GameScreen xy2 = this;
        // getResourceAsStream gives null when the resource is absent. The first readShort then
        // throws inside the try, and the whole read section is skipped.
        InputStream is = xy2.getClass().getResourceAsStream("/XY2.dat");
        DataInputStream dis = null;
        try{
            dis = new DataInputStream(is);
            j.framesA[0].offsetsX = new short[8];
            j.framesA[0].offsetsY = new short[8];
            for(int i = 0; i < 8; i++){
                // Index 0 of set A gets its run600 images here as well as in loadImageGroup group
                // 0, with one offset pair read per frame in frame order.
                j.framesA[0].images[i] = GameCanvas.loadImage("/run600[" + i + "].png");
                j.framesA[0].offsetsX[i] = dis.readShort();
                j.framesA[0].offsetsY[i] = dis.readShort();
            }

            j.framesA[2].offsetsX = new short[8];
            j.framesA[2].offsetsY = new short[8];
            int n;
            for(n = 0; n < 8; n++){
                j.framesA[2].offsetsX[n] = dis.readShort();
                j.framesA[2].offsetsY[n] = dis.readShort();
            }
            
            // A second block of eight pairs is read into the same framesA[2] arrays, so its values
            // are the ones kept. Both blocks must stay in the resource, because removing one would
            // shift every later read. The same holds for the repeated blocks of A[4], C[2], C[4],
            // E[4], F[2], G[2] and G[4] below.
            int k;
            for(k = 0; k < 8; k++){
                j.framesA[2].offsetsX[k] = dis.readShort();
                j.framesA[2].offsetsY[k] = dis.readShort();
            }

            j.framesA[4].offsetsX = new short[8];
            j.framesA[4].offsetsY = new short[8];
            for(int i = 0; i < 8; i++){
                j.framesA[4].offsetsX[i] = dis.readShort();
                j.framesA[4].offsetsY[i] = dis.readShort();
            }

            for(int i = 0; i < 8; i++){
                j.framesA[4].offsetsX[i] = dis.readShort();
                j.framesA[4].offsetsY[i] = dis.readShort();
            }

            j.framesA[6].offsetsX = new short[8];
            j.framesA[6].offsetsY = new short[8];
            for(int i = 0; i < 8; i++){
                j.framesA[6].offsetsX[i] = dis.readShort();
                j.framesA[6].offsetsY[i] = dis.readShort();
            }

            j.framesA[7].offsetsX = new short[8];
            j.framesA[7].offsetsY = new short[8];
            for(int i = 0; i < 8; i++){
                j.framesA[7].offsetsX[i] = dis.readShort();
                j.framesA[7].offsetsY[i] = dis.readShort();
            }

            // Set B gets offsets only for indices 2, 6 and 7, the indices that loadImageGroup
            // group 3 loads; indices 3 to 5 are aliases of index 2.
            j.framesB[2].offsetsX = new short[5];
            j.framesB[2].offsetsY = new short[5];
            for(int i = 0; i < 5; i++){
                j.framesB[2].offsetsX[i] = dis.readShort();
                j.framesB[2].offsetsY[i] = dis.readShort();
            }

            j.framesB[6].offsetsX = new short[5];
            j.framesB[6].offsetsY = new short[5];
            for(int i = 0; i < 5; i++){
                j.framesB[6].offsetsX[i] = dis.readShort();
                j.framesB[6].offsetsY[i] = dis.readShort();
            }

            j.framesB[7].offsetsX = new short[5];
            j.framesB[7].offsetsY = new short[5];
            for(int i = 0; i < 5; i++){
                j.framesB[7].offsetsX[i] = dis.readShort();
                j.framesB[7].offsetsY[i] = dis.readShort();
            }

            j.framesC[2].offsetsX = new short[7];
            j.framesC[2].offsetsY = new short[7];
            for(int i = 0; i < 7; i++){
                j.framesC[2].offsetsX[i] = dis.readShort();
                j.framesC[2].offsetsY[i] = dis.readShort();
            }

            for(int i = 0; i < 7; i++){
                j.framesC[2].offsetsX[i] = dis.readShort();
                j.framesC[2].offsetsY[i] = dis.readShort();
            }

            j.framesC[4].offsetsX = new short[7];
            j.framesC[4].offsetsY = new short[7];
            for(int i = 0; i < 7; i++){
                j.framesC[4].offsetsX[i] = dis.readShort();
                j.framesC[4].offsetsY[i] = dis.readShort();
            }

            for(int i = 0; i < 7; i++){
                j.framesC[4].offsetsX[i] = dis.readShort();
                j.framesC[4].offsetsY[i] = dis.readShort();
            }

            j.framesC[6].offsetsX = new short[7];
            j.framesC[6].offsetsY = new short[7];
            for(int i = 0; i < 7; i++){
                j.framesC[6].offsetsX[i] = dis.readShort();
                j.framesC[6].offsetsY[i] = dis.readShort();
            }

            // Set D offsets cover indices 2 and 6 here and index 7 from imgEx80 further down,
            // matching what group 5 loads.
            j.framesD[2].offsetsX = new short[6];
            j.framesD[2].offsetsY = new short[6];
            for(int i = 0; i < 6; i++){
                j.framesD[2].offsetsX[i] = dis.readShort();
                j.framesD[2].offsetsY[i] = dis.readShort();
            }

            j.framesD[6].offsetsX = new short[6];
            j.framesD[6].offsetsY = new short[6];
            for(int i = 0; i < 6; i++){
                j.framesD[6].offsetsX[i] = dis.readShort();
                j.framesD[6].offsetsY[i] = dis.readShort();
            }

            j.framesE[2].offsetsX = new short[10];
            j.framesE[2].offsetsY = new short[10];
            for(int i = 0; i < 10; i++){
                j.framesE[2].offsetsX[i] = dis.readShort();
                j.framesE[2].offsetsY[i] = dis.readShort();
            }
            j.framesE[4].offsetsX = new short[10];
            j.framesE[4].offsetsY = new short[10];
            for (int i = 0; i < 10; i++)
            {
                j.framesE[4].offsetsX[i] = dis.readShort();
                j.framesE[4].offsetsY[i] = dis.readShort();
            }

            for (int i = 0; i < 10; i++)
            {
                // framesE[4] receives the bg_120_b images here and nowhere else. loadImageGroup
                // never loads index 4 of set E, and its unload path leaves that index alone.
                j.framesE[4].images[i] = GameCanvas.loadImage("/bg_120_b[" + i + "].png");
                j.framesE[4].offsetsX[i] = dis.readShort();
                j.framesE[4].offsetsY[i] = dis.readShort();
            }

            // Index 5 of set E becomes the same object as index 4, so the two share images and
            // offsets; a write through either index shows through both.
            j.framesE[5] = j.framesE[4];
            j.framesE[6].offsetsX = new short[10];
            j.framesE[6].offsetsY = new short[10];
            for (int i = 0; i < 10; i++)
            {
                j.framesE[6].offsetsX[i] = dis.readShort();
                j.framesE[6].offsetsY[i] = dis.readShort();
            }

            j.framesE[7].offsetsX = new short[10];
            j.framesE[7].offsetsY = new short[10];
            for (int i = 0; i < 10; i++)
            {
                j.framesE[7].offsetsX[i] = dis.readShort();
                j.framesE[7].offsetsY[i] = dis.readShort();
            }

            j.framesF[2].offsetsX = new short[13];
            j.framesF[2].offsetsY = new short[13];
            for (int i = 0; i < 13; i++)
            {
                j.framesF[2].offsetsX[i] = dis.readShort();
                j.framesF[2].offsetsY[i] = dis.readShort();
            }
            for (int i = 0; i < 13; i++)
            {
                j.framesF[2].offsetsX[i] = dis.readShort();
                j.framesF[2].offsetsY[i] = dis.readShort();
            }

            j.framesF[4].offsetsX = new short[13];
            j.framesF[4].offsetsY = new short[13];
            for (int i = 0; i < 13; i++)
            {
                j.framesF[4].offsetsX[i] = dis.readShort();
                j.framesF[4].offsetsY[i] = dis.readShort();
            }

            j.framesF[6].offsetsX = new short[13];
            j.framesF[6].offsetsY = new short[13];
            for (int i = 0; i < 13; i++)
            {
                j.framesF[6].offsetsX[i] = dis.readShort();
                j.framesF[6].offsetsY[i] = dis.readShort();
            }

            j.framesG[2].offsetsX = new short[12];
            j.framesG[2].offsetsY = new short[12];
            for (int i = 0; i < 12; i++)
            {
                j.framesG[2].offsetsX[i] = dis.readShort();
                j.framesG[2].offsetsY[i] = dis.readShort();
            }
            for (int i = 0; i < 12; i++)
            {
                j.framesG[2].offsetsX[i] = dis.readShort();
                j.framesG[2].offsetsY[i] = dis.readShort();
            }

            j.framesG[4].offsetsX = new short[12];
            j.framesG[4].offsetsY = new short[12];
            for (int i = 0; i < 12; i++)
            {
                j.framesG[4].offsetsX[i] = dis.readShort();
                j.framesG[4].offsetsY[i] = dis.readShort();
            }
            for (int i = 0; i < 12; i++)
            {
                j.framesG[4].offsetsX[i] = dis.readShort();
                j.framesG[4].offsetsY[i] = dis.readShort();
            }

            // G[5] becomes an alias of G[4] in the same way. Group 6 of loadImageGroup sets this
            // link again.
            j.framesG[5] = j.framesG[4];
            j.framesG[6].offsetsX = new short[12];
            j.framesG[6].offsetsY = new short[12];
            for (int i = 0; i < 12; i++)
            {
                j.framesG[6].offsetsX[i] = dis.readShort();
                j.framesG[6].offsetsY[i] = dis.readShort();
            }

            dis.close();
        }
        catch (Exception e)
        {
        }

        // The size-7 (C, D) and size-5/7 (F, G) offsets are copied from preloaded j
        // image records instead of XY2.dat. Those records must already exist before this method
        // runs.
        j.framesC[7].offsetsX = new short[7];
        j.framesC[7].offsetsY = new short[7];
        for (int i = 0; i < 7; i++)
        {
            j.framesC[7].offsetsX[i] = j.imgJump080[i].offsetX;
            j.framesC[7].offsetsY[i] = j.imgJump080[i].offsetY;
        }

        // D[7] takes its offsets from the imgEx80 records. Groups 5 and 7 of loadImageGroup take
        // the matching images from the same records, so images and offsets stay paired frame by
        // frame.
        j.framesD[7].offsetsX = new short[6];
        j.framesD[7].offsetsY = new short[6];
        for (int i = 0; i < 6; i++)
        {
            j.framesD[7].offsetsX[i] = j.imgEx80[i].offsetX;
            j.framesD[7].offsetsY[i] = j.imgEx80[i].offsetY;
        }

        // F[5] and F[7] both copy preloaded offsets. Group 4 of loadImageGroup later makes F[4] an
        // alias of F[5], so index 4 also uses the imgBg120 offsets.
        j.framesF[5].offsetsX = new short[13];
        j.framesF[5].offsetsY = new short[13];
        for (int i = 0; i < 13; i++)
        {
            j.framesF[5].offsetsX[i] = j.imgBg120[i].offsetX;
            j.framesF[5].offsetsY[i] = j.imgBg120[i].offsetY;
        }

        j.framesF[7].offsetsX = new short[13];
        j.framesF[7].offsetsY = new short[13];
        for (int i = 0; i < 13; i++)
        {
            j.framesF[7].offsetsX[i] = j.imgBg80[i].offsetX;
            j.framesF[7].offsetsY[i] = j.imgBg80[i].offsetY;
        }

        // G[7] pairs with imgPen80, which groups 6 and 7 also use for its images.
        j.framesG[7].offsetsX = new short[12];
        j.framesG[7].offsetsY = new short[12];
        for (int i = 0; i < 12; i++)
        {
            j.framesG[7].offsetsX[i] = j.imgPen80[i].offsetX;
            j.framesG[7].offsetsY[i] = j.imgPen80[i].offsetY;
        }
    }

    /**
     * With flag true, loads the PNG frames of group i into the arrays that loadFrameOffsets
     * allocated and links the remaining zoom indices to loaded ones. With flag false, drops the
     * image references so they can be collected. The groups are: 0 run (A), 1 bg_b (E), 2 jump
     * (C), 3 roll (B), 4 bg_a (F), 5 ex (D), 6 pen (G), and 7, which reloads only index 7 of every
     * set. Index 7 of C, D, F and G comes from preloaded j records rather than files. Load
     * failures are swallowed and leave the rest of the group unloaded.
     */
    public final void loadImageGroup(int i, boolean flag)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if (flag)
        {
            try
            {
                switch (i)
                {
                    case 0x00000000:
                        for (int l = 0; l < 8; l++)
                        {
                            j.framesA[0].images[l] = GameCanvas.loadImage("/run600[" + l + "].png");
                            j.framesA[2].images[l] = GameCanvas.loadImage("/run200[" + l + "].png");
                            j.framesA[4].images[l] = GameCanvas.loadImage("/run120[" + l + "].png");
                            j.framesA[6].images[l] = GameCanvas.loadImage("/run100[" + l + "].png");
                            j.framesA[7].images[l] = GameCanvas.loadImage("/run80[" + l + "].png");
                        }

                        // Indices 1, 3 and 5 become the same objects as 0, 2 and 4, so each pair
                        // shares images and offsets. Unloading sets these aliases back to null,
                        // and loading group 0 again restores them.
                        j.framesA[1] = j.framesA[0];
                        j.framesA[3] = j.framesA[2];
                        j.framesA[5] = j.framesA[4];
                        break;

                    case 0x00000001:
                        for (int l = 0; l < 10; l++)
                        {
                            j.framesE[2].images[l] = GameCanvas.loadImage("/bg_200_b[" + l + "].png");
                            j.framesE[6].images[l] = GameCanvas.loadImage("/bg_100_b[" + l + "].png");
                            j.framesE[7].images[l] = GameCanvas.loadImage("/bg_80_b[" + l + "].png");
                        }

                        j.framesE[3] = j.framesE[2];
                        // Group 1 also releases the run600 frames of A[0] and unlinks A[1], so
                        // indices 0 and 1 of set A hold no images until group 0 is loaded again.
                        for (int l = 0; l < 8; l++)
                            j.framesA[0].images[l] = null;

                        j.framesA[1] = null;
                        break;

                    case 0x00000002:
                        for (int l = 0; l < 7; l++)
                        {
                            j.framesC[2].images[l] = GameCanvas.loadImage("/jump_200[" + l + "].png");
                            j.framesC[4].images[l] = GameCanvas.loadImage("/jump_120[" + l + "].png");
                            j.framesC[6].images[l] = GameCanvas.loadImage("/jump_100[" + l + "].png");
                            j.framesC[7].images[l] = j.imgJump080[l].image;
                        }

                        j.framesC[3] = j.framesC[2];
                        j.framesC[5] = j.framesC[4];
                        break;

                    case 0x00000003:
                        for (int l = 0; l < 5; l++)
                        {
                            j.framesB[2].images[l] = GameCanvas.loadImage("/roll_120[" + l + "].png");
                            j.framesB[6].images[l] = GameCanvas.loadImage("/roll_100[" + l + "].png");
                            j.framesB[7].images[l] = GameCanvas.loadImage("/roll_080[" + l + "].png");
                        }

                        // Indices 3, 4 and 5 of set B all point at B[2], which holds the roll_120
                        // frames; set B has no images of its own at those indices.
                        j.framesB[3] = j.framesB[2];
                        j.framesB[4] = j.framesB[2];
                        j.framesB[5] = j.framesB[2];
                        break;

                    case 0x00000004:
                        for (int l = 0; l < 13; l++)
                        {
                            j.framesF[2].images[l] = GameCanvas.loadImage("/bg_200_a[" + l + "].png");
                            j.framesF[6].images[l] = GameCanvas.loadImage("/bg_100_a[" + l + "].png");
                            j.framesF[5].images[l] = j.imgBg120[l].image;
                            j.framesF[7].images[l] = j.imgBg80[l].image;
                        }

                        // F[3] points at F[2]. F[4] points at F[5], the imgBg120 frames, not at
                        // its own array, so anything drawn through index 4 uses index 5's data.
                        j.framesF[3] = j.framesF[2];
                        j.framesF[4] = j.framesF[5];
                        break;

                    case 0x00000005:
                        for (int l = 0; l < 6; l++)
                        {
                            j.framesD[2].images[l] = GameCanvas.loadImage("/ex_120[" + l + "].png");
                            j.framesD[6].images[l] = GameCanvas.loadImage("/ex_100[" + l + "].png");
                            j.framesD[7].images[l] = j.imgEx80[l].image;
                        }

                        j.framesD[3] = j.framesD[2];
                        j.framesD[4] = j.framesD[2];
                        j.framesD[5] = j.framesD[2];
                        break;

                    case 0x00000006:
                        for (int l = 0; l < 12; l++)
                        {
                            j.framesG[2].images[l] = GameCanvas.loadImage("/pen_200[" + l + "].png");
                            j.framesG[4].images[l] = GameCanvas.loadImage("/pen_120[" + l + "].png");
                            j.framesG[6].images[l] = GameCanvas.loadImage("/pen_100[" + l + "].png");
                            j.framesG[7].images[l] = j.imgPen80[l].image;
                        }

                        j.framesG[3] = j.framesG[2];
                        j.framesG[5] = j.framesG[4];
                        break;

                    // Group 7 refreshes index 7 of every set only; all other indices keep whatever
                    // they held.
                    case 0x00000007:
                        for (int l = 0; l < 8; l++)
                            j.framesA[7].images[l] = GameCanvas.loadImage("/run80[" + l + "].png");

                        for (int l = 0; l < 10; l++)
                            j.framesE[7].images[l] = GameCanvas.loadImage("/bg_80_b[" + l + "].png");

                        for (int l = 0; l < 7; l++)
                            j.framesC[7].images[l] = j.imgJump080[l].image;

                        for (int l = 0; l < 5; l++)
                            j.framesB[7].images[l] = GameCanvas.loadImage("/roll_080[" + l + "].png");

                        for (int l = 0; l < 13; l++)
                            j.framesF[7].images[l] = j.imgBg80[l].image;

                        for (int l = 0; l < 6; l++)
                            j.framesD[7].images[l] = j.imgEx80[l].image;

                        for (int l = 0; l < 12; l++)
                            j.framesG[7].images[l] = j.imgPen80[l].image;

                        break;
                }
                // Runs for every group number, including one without a case, which loads nothing.
                System.gc();
            }
            catch (Exception exception)
            {
            }
        }
        else
        {
            // Unloading with 0 clears set A and then every other set. With 3 it clears set A only
            // and returns here, which also skips resetting j.mainStopRequested at the end. Any
            // other value clears every set except A.
            if (i == 0x00000000 || i == 0x00000003)
            {
                for (int l = 0; l < 8; l++)
                {
                    j.framesA[0].images[l] = null;
                    j.framesA[2].images[l] = null;
                    j.framesA[4].images[l] = null;
                    j.framesA[6].images[l] = null;
                    j.framesA[7].images[l] = null;
                }

                j.framesA[1] = null;
                j.framesA[3] = null;
                j.framesA[5] = null;
                if(i == 0x00000003)
                    return;
            }

            // Only the image slots of the loaded indices are nulled and the aliases unlinked.
            // E[4], E[5], the arrays themselves and all offset tables are kept.
            for (int l = 0; l < 10; l++)
            {
                j.framesE[2].images[l] = null;
                j.framesE[6].images[l] = null;
                j.framesE[7].images[l] = null;
            }

            j.framesE[3] = null;
            for (int l = 0; l < 7; l++)
            {
                j.framesC[2].images[l] = null;
                j.framesC[4].images[l] = null;
                j.framesC[6].images[l] = null;
                j.framesC[7].images[l] = null;
            }

            j.framesC[3] = null;
            j.framesC[5] = null;
            for (int l = 0; l < 5; l++)
            {
                j.framesB[2].images[l] = null;
                j.framesB[6].images[l] = null;
                j.framesB[7].images[l] = null;
            }

            j.framesB[3] = null;
            j.framesB[4] = null;
            j.framesB[5] = null;
            for (int l = 0; l < 13; l++)
            {
                j.framesF[2].images[l] = null;
                j.framesF[6].images[l] = null;
                j.framesF[5].images[l] = null;
                j.framesF[7].images[l] = null;
            }

            j.framesF[3] = null;
            j.framesF[4] = null;
            for (int l = 0; l < 6; l++)
            {
                j.framesD[2].images[l] = null;
                j.framesD[6].images[l] = null;
                j.framesD[7].images[l] = null;
            }

            j.framesD[3] = null;
            j.framesD[4] = null;
            j.framesD[5] = null;
            for (int l = 0; l < 12; l++)
            {
                j.framesG[2].images[l] = null;
                j.framesG[4].images[l] = null;
                j.framesG[6].images[l] = null;
                j.framesG[7].images[l] = null;
            }

            j.framesG[3] = null;
            j.framesG[5] = null;
        }
        // Reached after any load and after an unload with any value other than 3.
        j.mainStopRequested = false;
    }

    /**
     * Reads map_S.dat as signed bytes in this order: 94 terrain blocks of 48 bytes, each two rows
     * of 24 columns in the layout that loadLaneData copies, then blocks 100 to 106, then the block
     * order of 24 stages, each prefixed by its length byte. A read error or a negative length ends
     * reading silently, and later blocks and orders keep their earlier contents.
     */
    public final void loadMapData()
        throws ClassNotFoundException
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        GameScreen xy2 = this;
        InputStream is = xy2.getClass().getResourceAsStream("/map_S.dat");
        DataInputStream dis = null;
        try{
            dis = new DataInputStream(is);
            for(int i = 0; i < 94; i++){
                // Inside these loops the local int j hides the class j. Each mapBlocks row must
                // already be allocated with at least 48 entries.
                for(int j = 0; j < 48; j++)
                    GameCanvas.mapBlocks[i][j] = dis.readByte();

            }

            for(int k = 100; k < 107; k++){
                for(int l = 0; l < 48; l++)
                    GameCanvas.mapBlocks[k][l] = dis.readByte();

            }

            // loadLaneData indexes stageBlockOrder with stage - 1, so stages run from 1 to 24. A
            // length byte above 127 reads as negative, and new byte[] then throws; the catch below
            // takes it.
            for(int i = 0; i < 24; i++){
                int length = dis.readByte();
                GameCanvas.stageBlockOrder[i] = new byte[length];
                for(int k = 0; k < length; k++)
                    GameCanvas.stageBlockOrder[i][k] = dis.readByte();

            }

            dis.close();
        }
        catch(Exception exception) { }

        // blocks 94..99 share the data of block 93
        for(int i = 94; i < 100; i++)
            GameCanvas.mapBlocks[i] = GameCanvas.mapBlocks[93];

    }

    /**
     * Sets groundOffset, zoomScale and cellSize from zoomLevel 0 to 7, with cellSize going from
     * 200 down to 27, then derives every value that depends on cellSize. A zoomLevel outside 0 to
     * 7 keeps the previous three values but still recomputes the rest. startStage calls
     * updateSpeed after this, because runSpeed is a fraction of cellSize.
     */
    public final void applyZoom()
    {
        if(guard11 != ChecksumTable.entries[11]) return; //VALIDATION
        switch(GameCanvas.zoomLevel)
        {
        case 0: // '\0'
            GameCanvas.groundOffset = 200;
            GameCanvas.zoomScale = 8;
            GameCanvas.cellSize = 200;
            break;

        case 1: // '\001'
            GameCanvas.groundOffset = 93;
            GameCanvas.zoomScale = 7;
            GameCanvas.cellSize = 133;
            break;

        case 2: // '\002'
            GameCanvas.groundOffset = 45;
            GameCanvas.zoomScale = 6;
            GameCanvas.cellSize = 100;
            break;

        case 3: // '\003'
            GameCanvas.groundOffset = 30;
            GameCanvas.zoomScale = 5;
            GameCanvas.cellSize = 67;
            break;

        case 4: // '\004'
            GameCanvas.groundOffset = 15;
            GameCanvas.zoomScale = 4;
            GameCanvas.cellSize = 50;
            break;

        case 5: // '\005'
            GameCanvas.groundOffset = 10;
            GameCanvas.zoomScale = 3;
            GameCanvas.cellSize = 40;
            break;

        case 6: // '\006'
            GameCanvas.groundOffset = 7;
            GameCanvas.zoomScale = 2;
            GameCanvas.cellSize = 33;
            break;

        case 7: // '\007'
            GameCanvas.groundOffset = 4;
            GameCanvas.zoomScale = 1;
            GameCanvas.cellSize = 27;
            break;
        }
        // halfCell rounds down; for example, 133 gives 66 and 67 gives 33.
        GameCanvas.halfCell = (short)(GameCanvas.cellSize / 2);
        // The two extra cells cover the partial cells at both screen edges. With a 240-pixel
        // width, level 0 gives 240/200 + 2 = 3 and level 7 gives 240/27 + 2 = 10.
        GameCanvas.visibleCells = (short)(GameCanvas.screenWidth / GameCanvas.cellSize + 2);
        GameCanvas.animFrameCount = 1;
        // Finds the first count whose steps of cellSize/10 reach 3*cellSize - 1, then steps back
        // one. For cellSize 200 the step is 20 and the loop stops at 31, since 30*20 = 600 >= 599,
        // giving 30. For cellSize 27 the step is 2 and the result is 40.
        for(; (GameCanvas.animFrameCount - 1) * (GameCanvas.cellSize / 10) < GameCanvas.cellSize * 3 - 1; GameCanvas.animFrameCount++);
        GameCanvas.animFrameCount--;
        // Mode 1 hit box: from two to three cells across, and half a cell above and below the
        // ground line. enterSubGame sets the same box.
        if(GameCanvas.gameMode == 1)
        {
            GameCanvas.hitLeft = (short)(GameCanvas.cellSize * 2);
            GameCanvas.hitRight = (short)(GameCanvas.cellSize * 3);
            GameCanvas.hitTop = (short)(GameCanvas.baseY + GameCanvas.groundOffset - GameCanvas.halfCell);
            GameCanvas.hitBottom = (short)(GameCanvas.baseY + GameCanvas.groundOffset + GameCanvas.halfCell);
        }
        // Mode 2 places the player two cells below the usual ground line.
        if(GameCanvas.gameMode == 2)
            GameCanvas.playerBaseY = (short)(GameCanvas.baseY + GameCanvas.groundOffset + GameCanvas.cellSize * 2);
        else
            GameCanvas.playerBaseY = (short)(GameCanvas.baseY + GameCanvas.groundOffset);
        // For cellSize 200 this is 200 + 100/2 = 250.
        GameCanvas.playerOffsetX = (short)(GameCanvas.cellSize + GameCanvas.halfCell / 2);
    }

    /**
     * Returns all run state to its start values, unloads every sprite group, empties the note
     * queue and sets a frame delay of 100. The label rows sit at a fifth of the screen height plus
     * 0, 10, 20 and 30; a 320-pixel height gives 64, 74, 84 and 94.
     */
    public final void resetGame()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        GameCanvas.labelTopY = (short)(GameCanvas.screenHeight / 5);
        GameCanvas.labelRow3Y = (short)(GameCanvas.screenHeight / 5 + 30);
        GameCanvas.labelRow1Y = (short)(GameCanvas.screenHeight / 5 + 10);
        GameCanvas.labelRow2Y = (short)(GameCanvas.screenHeight / 5 + 20);
        GameCanvas.frameCounter = 0;
        GameCanvas.frozenScroll = 0;
        GameCanvas.newRecordFlag = 0;
        GameCanvas.zoomLevel = 0;
        GameCanvas.facingLeft = 0;
        GameCanvas.playerState = 0;
        GameCanvas.jumpFrame = 0;
        GameCanvas.crashFrame = 0;
        GameCanvas.playerLift = 0;
        GameCanvas.bonusTimer = 0;
        GameCanvas.menuLocked = 0;
        GameCanvas.menuOpen = 0;
        GameCanvas.controlEnabled = 1;
        GameCanvas.feverState = 0;
        GameCanvas.feverTimer = 0;
        GameCanvas.speedEffect = 0;
        GameCanvas.menuOpen = 0;
        GameCanvas.feverEnded = 0;
        GameCanvas.combo = 0;
        // maxCombo survives only while a sub-game is active. This test must come before
        // subGameState is reset further down.
        if(GameCanvas.subGameState == 0)
            GameCanvas.maxCombo = 0;
        GameCanvas.itemCount = 0;
        GameCanvas.laneUpdateFlag = 1;
        GameCanvas.bestSpeedStep = 0;
        GameCanvas.effectType = 0;
        GameCanvas.effectActive = 0;
        GameCanvas.healEffect = 0;
        GameCanvas.healEffectActive = 0;
        GameCanvas.scrollColumn = 0;
        GameCanvas.scrollOffset = 0;
        GameCanvas.itemCursor = 0;

        GameCanvas.distance = 0;

        GameCanvas.bgScrollX = 0;
        GameCanvas.groundLevel = 0;
        GameCanvas.bgScrollY = 0;
        GameCanvas.jumpBaseY = 0;
        GameCanvas.zoomRequest = 0;
        GameCanvas.stageFinished = 0;
        GameCanvas.itemsEnabled = 1;
        // With subGameState now 0, the openIntroDialog call below changes nothing.
        GameCanvas.subGameState = 0;
        GameCanvas.missionLevel = 0;
        // Flag false with group 0 clears every frame set, so sprites must be loaded again through
        // loadImageGroup before they are drawn.
        loadImageGroup(0, false);
        clearNoteQueue();
        openIntroDialog();
        canvas.setFrameDelay(100);
    }

    /**
     * Prepares a stage for the current gameMode. Shared counters are reset first. Values carried
     * into a sub-game (distance, health, maxCombo, bestSpeedStep) come back from their saved
     * copies while subGameState is nonzero. The per-mode block then sets speed, zoom and mode
     * state, always calling applyZoom before updateSpeed. Mode 7 and any other mode without a case
     * keep their previous speed and zoom.
     */
    public final void startStage()
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        // prepareStage runs before the resets below, so any field it sets that is also reset here
        // ends up with this method's value.
        GameCanvas.prepareStage();
        GameCanvas.dialogPage = 0;
        GameCanvas.labelTopY = (short)(GameCanvas.screenHeight / 5);
        GameCanvas.labelRow3Y = (short)(GameCanvas.screenHeight / 5 + 30);
        GameCanvas.labelRow1Y = (short)(GameCanvas.screenHeight / 5 + 10);
        GameCanvas.labelRow2Y = (short)(GameCanvas.screenHeight / 5 + 20);
        GameCanvas.scrollFrozen = 0;
        GameCanvas.frameCounter = 0;
        GameCanvas.frozenScroll = 0;
        GameCanvas.facingLeft = 0;
        GameCanvas.playerState = 0;
        GameCanvas.jumpFrame = 0;
        GameCanvas.crashFrame = 0;
        GameCanvas.playerLift = 0;
        GameCanvas.bonusTimer = 0;
        GameCanvas.menuLocked = 0;
        GameCanvas.menuOpen = 0;
        GameCanvas.controlEnabled = 1;
        GameCanvas.feverState = 0;
        GameCanvas.feverTimer = 0;
        GameCanvas.speedEffect = 0;
        GameCanvas.zoomRequest = 0;
        GameCanvas.menuOpen = 0;
        GameCanvas.feverEnded = 0;
        GameCanvas.combo = 0;
        if(GameCanvas.subGameState == 0)
            GameCanvas.maxCombo = 0;
        GameCanvas.itemCount = 0;
        GameCanvas.jumpCount = 0;
        GameCanvas.dodgeCount = 0;
        GameCanvas.laneUpdateFlag = 1;
        if(GameCanvas.subGameState == 0)
            GameCanvas.bestSpeedStep = 0;
        GameCanvas.effectType = 0;
        GameCanvas.effectActive = 0;
        GameCanvas.healEffect = 0;
        GameCanvas.healEffectActive = 0;
        GameCanvas.subGameStarted = 0;
        GameCanvas.scrollColumn = 0;
        GameCanvas.scrollOffset = 0;
        GameCanvas.itemCursor = 0;
        // Inside a sub-game, the run distance continues from the value that enterSubGame saved.
        if(GameCanvas.subGameState != 0)
            GameCanvas.distance = GameCanvas.savedDistance;
        else
            GameCanvas.distance = 0;
        GameCanvas.bgScrollX = 0;
        GameCanvas.groundLevel = 0;
        GameCanvas.bgScrollY = 0;
        GameCanvas.jumpBaseY = 0;
        GameCanvas.zoomRequest = 0;
        GameCanvas.stageFinished = 0;
        GameCanvas.itemsEnabled = 1;
        GameCanvas.streakDistance = 0;
        GameCanvas.eventFlag = 0;
        GameCanvas.speedPopup = 0;
        clearNoteQueue();
        GameCanvas.effectType = 0;
        GameCanvas.speedPopup = 0;
        GameCanvas.newRecordEffect = 0;
        GameCanvas.healEffect = 0;
        GameCanvas.itemEffect = 0;
        GameCanvas.effectActive = 0;
        GameCanvas.speedPopupTimer = 0;
        GameCanvas.newRecordAnim = 0;
        GameCanvas.healEffectActive = 0;
        GameCanvas.itemEffectActive = 0;
        GameCanvas.healthChangeType = 0;
        GameCanvas.healthChangeTimer = 0;
        GameCanvas.inputLocked = 0;
        GameCanvas.inputCooldown = 0;
        GameCanvas.messageShown = 0;
        GameCanvas.dialogType = 0;
        // openIntroDialog acts only inside a sub-game. There it halts play and overwrites the
        // messageShown and dialogType values cleared just above.
        openIntroDialog();

        switch(GameCanvas.gameMode)
        {
        case 0: // '\0'
        case 1: // '\001'
        case 8:
            GameCanvas.speed = 10;
            GameCanvas.speedStep = 0;
            GameCanvas.zoomLevel = 0;
            applyZoom();
            updateSpeed();
            // Mode 0 health grows with the stage: 240 for stages 1-5, 300 for 6-10, 400 for 11-15
            // and 500 for 16-24. Above 24 setHealth is not called and health keeps its previous
            // value. Inside a sub-game setHealth ignores the number and restores the saved health.
            if(GameCanvas.gameMode == 0)
            {
                if(GameCanvas.stage < 6)
                    setHealth(240);
                else
                if(GameCanvas.stage < 11)
                    setHealth(300);
                else
                if(GameCanvas.stage < 16)
                    setHealth(400);
                else
                if(GameCanvas.stage <= 24)
                    setHealth(500);
            } else
            {
                setHealth(500);
            }
            GameCanvas.feverGauge = 0;
            setStageLength();
            clearItems();
            // Clears both 24-column halves of the terrain ring; in mode 0 this also resets
            // blockIndex to 0.
            loadLaneData(0);
            break;

        case 2: // '\002'
            GameCanvas.speed = 30;
            GameCanvas.speedStep = 40;
            GameCanvas.zoomLevel = 7;
            applyZoom();
            updateSpeed();
            setHealth(500);
            GameCanvas.jumpCount = 0;
            clearGaps();
            break;

        case 3: // '\003'
            GameCanvas.speed = 30;
            GameCanvas.speedStep = 10;
            GameCanvas.dodgeCount = 0;
            GameCanvas.zoomLevel = 7;
            applyZoom();
            updateSpeed();
            setHealth(500);
            GameCanvas.obstacleX = 0;
            GameCanvas.obstacleType = 11;
            GameCanvas.queuedKey = 0;
            GameCanvas.spawnCounter = 0;
            GameCanvas.comboBroken = 0;
            GameCanvas.centerX = (short)(GameCanvas.screenWidth / 2);
            GameCanvas.centerY = (short)(GameCanvas.screenHeight / 2);
            break;					

        case 4: // '\004'
            GameCanvas.speed = 50;
            GameCanvas.speedStep = 80;
            GameCanvas.zoomLevel = 7;
            applyZoom();
            updateSpeed();
            setHealth(500);
            GameCanvas.leftIncoming = 0;
            GameCanvas.rightIncoming = 0;
            // objectSpeed copies the runSpeed that updateSpeed has just derived, so this line must
            // stay after updateSpeed.
            GameCanvas.objectSpeed = GameCanvas.runSpeed;
            GameCanvas.spawnInterval = 20;
            GameCanvas.specialSpawnEvery = 50;
            GameCanvas.centerX = (short)(GameCanvas.screenWidth / 2);
            GameCanvas.centerY = (short)(GameCanvas.screenHeight / 2);
            // The catch window runs from one and a half cells left of playerScreenX to one and a
            // half cells plus 20 pixels right of it.
            GameCanvas.catchLeft = (short)(GameCanvas.playerScreenX - GameCanvas.cellSize - GameCanvas.halfCell);
            GameCanvas.catchY = GameCanvas.baseY;
            GameCanvas.catchRight = (short)(GameCanvas.playerScreenX + GameCanvas.cellSize + GameCanvas.halfCell + 20);
            // resetFlyingObjects sets specialSpawnEvery to 30, replacing the 50 assigned above,
            // and repeats the spawnInterval and objectSpeed assignments.
            resetFlyingObjects();
            break;

        case 5: // '\005'
            GameCanvas.speed = 10;
            GameCanvas.speedStep = 0;
            GameCanvas.zoomLevel = 7;
            applyZoom();
            updateSpeed();
            setHealth(500);
            clearPattern();
            // Mode 5 uses a hit box one cell further right than the mode 1 box.
            GameCanvas.hitLeft = (short)(GameCanvas.cellSize * 3);
            GameCanvas.hitRight = (short)(GameCanvas.cellSize * 4);
            GameCanvas.hitTop = (short)(GameCanvas.baseY + GameCanvas.groundOffset - GameCanvas.halfCell);
            GameCanvas.hitBottom = (short)(GameCanvas.baseY + GameCanvas.groundOffset + GameCanvas.halfCell);
            // A riderHeight of -1 makes collectPatternItem read pattern row 0.
            GameCanvas.riderHeight = -1;
            GameCanvas.laneTimer = 0;
            break;

        case 6: // '\006'
            GameCanvas.speed = 20;
            GameCanvas.speedStep = 40;
            GameCanvas.zoomLevel = 7;
            applyZoom();
            updateSpeed();
            setHealth(500);
            // Hazards start switched off; spawnNote places type 2 items only once hazardsEnabled
            // becomes 1.
            GameCanvas.maxLane = 5;
            GameCanvas.spawnDelay = 8;
            GameCanvas.hazardsEnabled = 0;
            resetLanes();
            GameCanvas.centerX = (short)(GameCanvas.screenWidth / 2);
            GameCanvas.centerY = (short)(GameCanvas.screenHeight / 2);
            break;
        }
        // playSe(1, true) runs for every mode, including modes without a case.
        canvas.playSe(1, true);
    }

    /**
     * Marks all 30 item slots with 1. A slot holding 0 carries an item, which collectItem picks up
     * and turns to 1, so this removes every pending item.
     */
    public final void clearItems()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        for(int i = 0; i < 30; i++)
            GameCanvas.itemSlots[i] = 1;

    }

    /**
     * setTimeLimit(3, 10) gives speed 10 and speedStep 2*10 - 9 = 11 before the state switch.
     * hasContinue becomes 1, so the next saveRecord stores it.
     */
    public final void enterEndingState()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        GameCanvas.frameCounter = 0;
        setTimeLimit(3, 10);
        GameCanvas.menuIndex = 0;
        GameCanvas.gameState = 4;
        GameCanvas.stateTimer = 0;
        GameCanvas.hasContinue = 1;
    }

    /**
     * Sets health and maxHealth to i, cast to short. While subGameState is nonzero, i is ignored
     * and the values saved by enterSubGame are restored instead, so a sub-game continues with the
     * main run's health.
     */
    public final void setHealth(int i)
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        if(GameCanvas.subGameState != 0)
        {
            GameCanvas.health = GameCanvas.savedHealth;
            GameCanvas.maxHealth = GameCanvas.savedMaxHealth;
        } else
        {
            GameCanvas.health = (short)i;
            GameCanvas.maxHealth = (short)i;
        }
    }

    /**
     * Acts only inside a sub-game: it halts play behind a message at step 0 with dialogType 2,
     * which handleDialogKey turns into type 3 after two presses. subGameMode must be 1 or more,
     * because it indexes modeIntroFlags with subGameMode - 1.
     */
    public final void openIntroDialog()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(GameCanvas.subGameState != 0)
        {
            GameCanvas.gameHalted = 1;
            GameCanvas.messageShown = 1;
            GameCanvas.dialogStep = 0;
            GameCanvas.dialogType = 2;
            GameCanvas.modeIntroFlags[GameCanvas.subGameMode - 1] = 0;
        }
    }

    /**
     * Mode 0 takes the block count from stageLengths[stage - 1] and sets the length to (count + 1)
     * * 24 columns; 10 blocks give 264. Mode 1 picks a count by stage band: 14, 19, 24, 29, 39, 39
     * and 41 for stages 1-2, 3-5, 6-8, 9-11, 12-14, 15-17 and 18-20. It leaves stageLength alone,
     * and from stage 21 on the count is unchanged. Other modes change nothing.
     */
    public final void setStageLength()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(GameCanvas.gameMode == 0)
        {
            GameCanvas.stageBlockCount = GameCanvas.stageLengths[GameCanvas.stage - 1];
            GameCanvas.stageLength = (short)((GameCanvas.stageBlockCount + 1) * 24);
        } else
        if(GameCanvas.gameMode == 1)
        {
            if(GameCanvas.stage < 3)
            {
                GameCanvas.stageBlockCount = 14;
                return;
            }
            if(GameCanvas.stage < 6)
            {
                GameCanvas.stageBlockCount = 19;
                return;
            }
            if(GameCanvas.stage < 9)
            {
                GameCanvas.stageBlockCount = 24;
                return;
            }
            if(GameCanvas.stage < 12)
            {
                GameCanvas.stageBlockCount = 29;
                return;
            }
            if(GameCanvas.stage < 15)
            {
                GameCanvas.stageBlockCount = 39;
                return;
            }
            if(GameCanvas.stage < 18)
            {
                GameCanvas.stageBlockCount = 39;
                return;
            }
            if(GameCanvas.stage < 21)
                GameCanvas.stageBlockCount = 41;
        }
    }

    /**
     * Empties the 15-slot action ring and moves its head back to 0; any jumps that onNoteKey
     * queued are lost.
     */
    public final void clearNoteQueue()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        GameCanvas.noteHead = 0;
        for(int i = 0; i < 15; i++)
            GameCanvas.noteQueue[i] = 0;

    }

    /**
     * Turns a key into a queued action while play runs or while the tutorial dialog (type 4)
     * shows, which lets handleDialogKey forward keys here. Each accepting branch sets inputLocked,
     * so later keys are refused until other code clears it; the right keys of mode 4 skip that
     * check. Modes 2 and 5 and the default path write into noteQueue at noteHead plus a look-ahead
     * slot. Modes 3 and 4 use queuedKey and the left and right key fields instead.
     */
    public final void onNoteKey(int keyIndex)
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        if(isRunning() == 1 || GameCanvas.dialogType == 4)
        {
            if(GameCanvas.gameMode == 3)
            {
                // In the test below, && binds tighter than ||. Facing right, the key is refused
                // only while the obstacle lies between playerScreenX and one cell right of it.
                // Facing left, it is refused only while the obstacle lies within one cell left of
                // it.
                if(GameCanvas.inputLocked == 0)
                    if(GameCanvas.facingLeft == 0 && GameCanvas.obstacleX < GameCanvas.playerScreenX || GameCanvas.obstacleX > GameCanvas.playerScreenX + GameCanvas.cellSize || GameCanvas.facingLeft == 1 && GameCanvas.obstacleX > GameCanvas.playerScreenX || GameCanvas.obstacleX < GameCanvas.playerScreenX - GameCanvas.cellSize)
                    {
                        GameCanvas.queuedKey = (short)keyIndex;
                        GameCanvas.inputLocked = 1;
                        GameCanvas.inputTimer = 0;
                    }
            } else
            if(GameCanvas.gameMode == 4)
            {
                if(keyIndex == 1 || keyIndex == 4)
                {
                    if(GameCanvas.inputLocked == 0)
                    {
                        // The timer starts at 1, and tickKeyTimers clears the key when the timer
                        // reaches 5. Keys 4 and 1 are the left values that updateFlyingObjects
                        // acts on.
                        GameCanvas.leftKeyTimer = 1;
                        GameCanvas.lastKeySide = 1;
                        GameCanvas.leftKey = (byte)keyIndex;
                        GameCanvas.rightKey = 0;
                        GameCanvas.inputLocked = 1;
                        GameCanvas.inputTimer = 0;
                    }
                } else
                if(keyIndex == 3 || keyIndex == 6)
                {
                    // Right keys 3 and 6 are taken even while inputLocked is set, and they cancel
                    // any pending left key.
                    GameCanvas.rightKeyTimer = 1;
                    GameCanvas.lastKeySide = 2;
                    GameCanvas.rightKey = (byte)keyIndex;
                    GameCanvas.leftKey = 0;
                    GameCanvas.inputLocked = 1;
                    GameCanvas.inputTimer = 0;
                }
            } else
            {
                if(GameCanvas.gameMode == 2)
                {
                    // findGapSlot gives -1 when no gap lies ahead, and it can give 0. The test
                    // below refuses both, and the byte cast keeps these small values intact.
                    GameCanvas.noteSlot = (byte)findGapSlot();
                    if(GameCanvas.noteSlot > 0 && GameCanvas.inputLocked == 0)
                    {
                        GameCanvas.inputLocked = 1;
                        GameCanvas.noteQueue[(GameCanvas.noteHead + GameCanvas.noteSlot) % 15] = (byte)keyIndex;
                        GameCanvas.inputScroll = GameCanvas.scrollOffset;
                        GameCanvas.inputTimer = 0;
                    }
                    return;
                }
                if(GameCanvas.gameMode == 5)
                {
                    // Mode 5 always queues four slots ahead. After moveScroll has popped the head
                    // twice, that is the head + 2 slot that startQueuedJump reads in this mode.
                    GameCanvas.noteSlot = 4;
                    if(GameCanvas.inputLocked == 0)
                    {
                        GameCanvas.inputLocked = 1;
                        GameCanvas.noteQueue[(GameCanvas.noteHead + GameCanvas.noteSlot) % 15] = (byte)keyIndex;
                        GameCanvas.inputScroll = GameCanvas.scrollOffset;
                        GameCanvas.inputTimer = 0;
                    }
                    return;
                }
                // findNoteSlot gives -1 when no jump point lies ahead and 0 for a point at the
                // current column or on a guard mismatch; only slots from 1 up take a key.
                GameCanvas.noteSlot = (byte)findNoteSlot();
                if(GameCanvas.noteSlot >= 1)
                {
                    int k = 0;
                    if(GameCanvas.gameMode == 8 || GameCanvas.gameMode == 0 || GameCanvas.gameMode == 7)
                    {
                        if(GameCanvas.facingLeft == 0)
                        {
                            k = keyIndex;
                        } else
                        {
                            // Facing left swaps the two side keys, 1 and 3, so each keeps its
                            // screen direction; other keys pass unchanged.
                            if(keyIndex == 1)
                                keyIndex = 3;
                            else
                            if(keyIndex == 3)
                                keyIndex = 1;
                            k = keyIndex;
                        }
                    } else
                    if(GameCanvas.gameMode == 1)
                        k = pickAutoAction();
                    // Mode 1 ignores which key was pressed and queues the action that
                    // pickAutoAction derives from the terrain. A result of 0 or -1 queues nothing,
                    // and so does any mode without a branch above, because k stays 0.
                    if(k > 0)
                    {
                        GameCanvas.inputLocked = 1;
                        // The action lands noteSlot slots after the head. moveScroll pops one slot
                        // per column, so the action reaches head + 1, where startQueuedJump and
                        // handleTerrain read it, just as the target column comes up.
                        GameCanvas.noteQueue[(GameCanvas.noteHead + GameCanvas.noteSlot) % 15] = (byte)k;
                        GameCanvas.inputScroll = GameCanvas.scrollOffset;
                        GameCanvas.inputTimer = 0;
                    }
                } else
                if(GameCanvas.gameMode == 1 && GameCanvas.zoomLevel >= 1)
                {
                    // In mode 1 at zoomLevel 1 or above, a press with no target ahead costs 20
                    // health and shows the damage effect.
                    adjustHealth(0, 20);
                    GameCanvas.effectType = 1;
                    GameCanvas.effectActive = 1;
                }
            }
        }
    }

    /**
     * i == 0 subtracts j and clamps at 0; any other i heals. A heal that would pass 500 is dropped
     * entirely rather than cut, so 450 + 100 leaves 450. maxHealth is then capped at 500 and
     * health at maxHealth. The amount and the change type (1 damage, 2 heal) are stored and
     * healthChangeTimer restarts. The parameter j hides the class j inside this method.
     */
    public final void adjustHealth(int i, int j)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(i == 0)
        {
            GameCanvas.health -= j;
            if(GameCanvas.health < 0)
                GameCanvas.health = 0;
            GameCanvas.healthChangeType = 1;
        } else
        {
            if(GameCanvas.health + j <= 500)
                GameCanvas.health += j;
            if(GameCanvas.maxHealth > 500)
                GameCanvas.maxHealth = 500;
            if(GameCanvas.health > GameCanvas.maxHealth)
                GameCanvas.health = GameCanvas.maxHealth;
            GameCanvas.healthChangeType = 2;
        }
        GameCanvas.healthChangeAmount = (short)j;
        GameCanvas.healthChangeTimer = 0;
    }

    /**
     * Empties the 10 object slots, where kind 0 means unused, and clears mode 4's key, counter and
     * spawn fields. Spawning restarts at slot 0 with an interval of 20 and a special spawn every
     * 30.
     */
    public final void resetFlyingObjects()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        for(int i = 0; i < 10; i++)
            GameCanvas.objectKinds[i] = 0;

        GameCanvas.leftKey = 0;
        GameCanvas.rightKey = 0;
        GameCanvas.lastKeySide = 0;
        GameCanvas.nextObjectSlot = 0;
        GameCanvas.leftKeyTimer = 0;
        GameCanvas.rightKeyTimer = 0;
        GameCanvas.hitByObject = 0;
        GameCanvas.leftIncoming = 0;
        GameCanvas.rightIncoming = 0;
        GameCanvas.specialSpawnEvery = 30;
        GameCanvas.objectSpeed = GameCanvas.runSpeed;
        GameCanvas.spawnInterval = 20;
        GameCanvas.objectTimer = 0;
    }

    /**
     * Scans the columns ahead for the nearest point where a queued action fits and returns its
     * offset from the current column. Modes 0, 7 and 8 scan offsets 1 to visibleCells-1, or to
     * visibleCells-3 in fever state 1. Mode 1 scans 2 to 4, or 1 to visibleCells-3 in fever; other
     * modes scan nothing. A code-4 column offers its own offset, and an obstacle (codes 10-20) or
     * a step up offers the offset before it. The first match with a free ring slot wins; otherwise
     * the last match is returned, or -1.
     */
    public final int findNoteSlot()
    {
        if(guard11 != ChecksumTable.entries[11]) return 0; //VALIDATION
        int k = 0;
        int l = 0;
        int slot = -1;
        if(GameCanvas.gameMode == 8 || GameCanvas.gameMode == 0 || GameCanvas.gameMode == 7)
        {
            if(GameCanvas.feverState == 1)
            {
                l = 1;
                k = GameCanvas.visibleCells - 2;
            } else
            {
                k = GameCanvas.visibleCells;
            }
            l = 1;
        } else
        if(GameCanvas.gameMode == 1)
            if(GameCanvas.feverState == 1)
            {
                l = 1;
                k = GameCanvas.visibleCells - 2;
            } else
            {
                k = 5;
                l = 2;
            }
        for(int j = l; j < k; j++)
        {
            // Terrain row 0 holds each column's object code and row 1 its height change; both rows
            // form a 48-column ring.
            int column = (GameCanvas.scrollColumn + j) % 48;
            if(GameCanvas.terrain[0][column] == 4)
            {
                slot = j;
                if(GameCanvas.noteQueue[(GameCanvas.noteHead + j) % 15] == 0)
                    return slot;
            }
            // A step up means a larger height change than the previous column, no object in either
            // column, and a previous change of 0 or more. (scrollColumn + j + 48 - 1) % 48 is the
            // previous column, and adding 48 keeps the sum non-negative.
            if(GameCanvas.terrain[0][column] >= 10 && GameCanvas.terrain[0][column] <= 20 || GameCanvas.terrain[1][column] > GameCanvas.terrain[1][(GameCanvas.scrollColumn + j + 48 - 1) % 48] && GameCanvas.terrain[0][(GameCanvas.scrollColumn + j + 48 - 1) % 48] == 0 && GameCanvas.terrain[0][column] == 0 && GameCanvas.terrain[1][(GameCanvas.scrollColumn + j + 48 - 1) % 48] >= 0)
            {
                slot = j - 1;
                if(GameCanvas.noteQueue[(GameCanvas.noteHead + j + 15 - 1) % 15] == 0)
                    return slot;
            }
        }

        return slot;
    }

    /**
     * Derives the action code queued in mode 1 and by autoAssignNote from the columns at noteSlot
     * and noteSlot + 1. Obstacles map to 4 (codes 10, 13, 15), 5 (11), 6 (12, 18) or -1 (other
     * codes from 10). These are kept while the scan goes on, so the second column can override the
     * first. A code-4 column or a step up returns at once: a step of 1 to 3 gives 4, 4 or 5 gives
     * 5, and 6 or more gives 6. With no match the result is 0.
     */
    public final int pickAutoAction()
    {
        if(guard12 != ChecksumTable.entries[12]) return 0; //VALIDATION
        int action = 0;
        int i = GameCanvas.noteSlot;
        do
        {
            if(i >= GameCanvas.noteSlot + 2)
                break;
            int j = (GameCanvas.scrollColumn + i) % 48;
            // Offset 0 is the current column and is never acted on.
            if(GameCanvas.terrain[0][j] >= 10 && i > 0)
            {
                switch(GameCanvas.terrain[0][j])
                {
                case 10: // '\n'
                case 13: // '\r'
                case 15: // '\017'
                    action = 4;
                    break;

                case 11: // '\013'
                    action = 5;
                    break;

                case 12: // '\f'
                case 18: // '\022'
                    action = 6;
                    break;

                default:
                    action = -1;
                    break;
                }
            } else
            if(GameCanvas.terrain[0][j] == 4 && i > 0)
            {
                int k = (GameCanvas.scrollColumn + i + 1) % 48;
                // When the next column is flat, the result is 2. When the next column drops, the
                // result is 1 after a code-2 column before this one, otherwise 2 when the next
                // column is code 2 or empty, otherwise 1. When the next column rises, the result
                // is 3.
                if(GameCanvas.terrain[1][k] == 0)
                    return 2;
                if(GameCanvas.terrain[1][k] < 0)
                {
                    if(GameCanvas.terrain[0][(GameCanvas.scrollColumn + i + 48 - 1) % 48] == 2)
                        return 1;
                    if(GameCanvas.terrain[0][k] == 2 || GameCanvas.terrain[0][k] == 0)
                        return 2;
                    else
                        return 1;
                }
                if(GameCanvas.terrain[1][k] > 0)
                    return 3;
            } else
            if(GameCanvas.terrain[1][j] > 0 && GameCanvas.terrain[0][(GameCanvas.scrollColumn + i + 48 - 1) % 48] == 0 && GameCanvas.terrain[0][j] == 0)
                if(GameCanvas.terrain[1][j] / 2 < 2)
                    return 4;
                else
                if(GameCanvas.terrain[1][j] / 2 < 3)
                    return 5;
                else
                    return 6;
            i++;
        } while(true);
        return action;
    }

    /**
     * Mode 2 counterpart of findNoteSlot. It looks at offsets 1 to visibleCells-1 for the start of
     * a gap and returns the offset just before it if that ring slot is free. Otherwise it keeps
     * looking and finally returns the last such offset, or -1 when there is none.
     */
    public final int findGapSlot()
    {
        if(guard10 != ChecksumTable.entries[10]) return 0; //VALIDATION
        int i = -1;
        for(int j = 1; j < GameCanvas.visibleCells; j++)
        {
            // A gapTrack value of 1 marks a gap, as checkGapFall shows; the second test finds
            // where a run of gaps begins.
            if(GameCanvas.gapTrack[(GameCanvas.scrollColumn + j) % 30] == 1 && GameCanvas.gapTrack[(GameCanvas.scrollColumn + j - 1) % 30] != 1)
            {
                i = j - 1;
                if(GameCanvas.noteQueue[(GameCanvas.noteHead + j - 1) % 15] == 0)
                    return i;
            }
        }

        return i;
    }

    /**
     * Returns the offset of the first slopeTrack hole (value 0) from offset 2 on, or -1 when that
     * hole lies 8 or more ahead. If no hole is visible the loop ends at visibleCells: the result
     * is then -1 when visibleCells is 8 or more and 0 otherwise, and assignNote refuses 0.
     */
    public final int findHoleSlot()
    {
        if(guard11 != ChecksumTable.entries[11]) return 0; //VALIDATION
        int i = 0;
        int j;
        for(j = 2; j < GameCanvas.visibleCells; j++)
        {
            if(GameCanvas.slopeTrack[(GameCanvas.scrollColumn + j) % 30] != 0)
                continue;
            i = j;
            break;
        }

        if(j >= 8)
            return -1;
        else
            return i;
    }

    /**
     * Fills the nearest hole in slopeTrack with code i. Code 1 raises the ground by a half-cell,
     * code 3 lowers it, and any other value is written as given. The ground level at the hole is
     * (baseY + groundOffset - groundYAt) / halfCell; a rise is allowed only below level 6 and a
     * drop only above level 0. noteSlot is updated even when inputLocked makes the method return.
     */
    public final void assignNote(int i)
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        GameCanvas.noteSlot = (byte)findHoleSlot();
        if(GameCanvas.inputLocked != 0)
            return;
        if(GameCanvas.noteSlot > 0)
        {
            // x is the hole's screen position: its offset in cells, less the scroll offset
            // recorded at the last accepted input.
            int j = groundYAt(GameCanvas.noteSlot * GameCanvas.cellSize - GameCanvas.inputScroll);
            if(i == 1)
            {
                int l = (GameCanvas.baseY + GameCanvas.groundOffset - j) / GameCanvas.halfCell;
                if(l < 6)
                {
                    GameCanvas.inputLocked = 1;
                    GameCanvas.slopeTrack[(GameCanvas.scrollColumn + GameCanvas.noteSlot) % 30] = (byte)i;
                    GameCanvas.inputScroll = GameCanvas.scrollOffset;
                    GameCanvas.inputTimer = 0;
                }
            } else
            if(i == 3)
            {
                int k = (GameCanvas.baseY + GameCanvas.groundOffset - j) / GameCanvas.halfCell;
                if(k > 0)
                {
                    GameCanvas.inputLocked = 1;
                    GameCanvas.slopeTrack[(GameCanvas.scrollColumn + GameCanvas.noteSlot) % 30] = (byte)i;
                    GameCanvas.inputScroll = GameCanvas.scrollOffset;
                    GameCanvas.inputTimer = 0;
                }
            } else
            {
                GameCanvas.inputLocked = 1;
                GameCanvas.slopeTrack[(GameCanvas.scrollColumn + GameCanvas.noteSlot) % 30] = (byte)i;
                GameCanvas.inputScroll = GameCanvas.scrollOffset;
                GameCanvas.inputTimer = 0;
            }
        }
    }

    /**
     * Sets every slopeTrack column to 2, a code that groundYAt treats as flat, and empties all six
     * lanes of laneItems.
     */
    public final void resetLanes()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        for(int i = 0; i < 30; i++)
        {
            GameCanvas.slopeTrack[i] = 2;
            for(int j = 0; j < 6; j++)
                GameCanvas.laneItems[j][i] = 0;

        }
    }

    public final void clearGaps()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        for(int i = 0; i < 30; i++)
            GameCanvas.gapTrack[i] = 0;

    }

    /**
     * Sets the current column and the four after it to 2, so none of them is a hole or a slope.
     */
    public final void fillNearLanes()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        for(int i = 0; i < 5; i++)
            GameCanvas.slopeTrack[(GameCanvas.scrollColumn + i) % 30] = 2;

    }

    /**
     * Opens a hole 15 columns ahead, beyond the span that fillNearLanes resets. findHoleSlot and
     * checkHoleFall look for these 0 values.
     */
    public final void makeHole()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        GameCanvas.slopeTrack[(GameCanvas.scrollColumn + 15) % 30] = 0;
    }

    public final void resetStageMarks()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        for(int i = 0; i < 12; i++)
            GameCanvas.stageMarks[i] = 1;

    }

    /**
     * When the next column is still a hole and the player is in state 0, starts a crash: state 1,
     * 140 damage, and crashY fixed at the player's current height. A player in any other state,
     * such as a jump (2), passes over the hole.
     */
    public final void checkHoleFall()
    {
        if(guard11 != ChecksumTable.entries[11]) return; //VALIDATION
        if(GameCanvas.slopeTrack[(GameCanvas.scrollColumn + 1) % 30] == 0 && GameCanvas.playerState == 0)
        {
            canvas.setCounter(5);
            GameCanvas.playerState = 1;
            GameCanvas.crashFrame = 0;
            adjustHealth(0, 140);
            GameCanvas.crashY = (short)(GameCanvas.baseY + GameCanvas.groundOffset - GameCanvas.playerLift);
        }
    }

    /**
     * Maps a randomInt(0, 10) draw to a variant: below 5 gives 0, 5 to 7 gives 1, and 8 and above
     * gives 2.
     */
    public final int randomEffectVariant()
    {
        if(guard12 != ChecksumTable.entries[12]) return 0; //VALIDATION
        int i = 0;
        int variant = 0;
        i = GameCanvas.randomInt(0, 10);
        if(i < 5)
            variant = 0;
        else
        if(i < 8)
            variant = 1;
        else
            variant = 2;
        return variant;
    }

    /**
     * Resolves the lane items in the next column against the player's lane, playerLift / halfCell.
     * Type 1 items are taken from one lane below to one above; playerLift 60 with halfCell 13 is
     * lane 4, so lanes 3 to 5 count. Passing a type 1 item resets hitStreak and combo. Type 2
     * hazards hit in the player's lane and the one above, and the one below only above lane 5;
     * they are not removed. Type 3 heals 100 over the same lanes as type 1.
     */
    public final void checkLaneItems()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        int l = (GameCanvas.scrollColumn + 1) % 30;
        for(int i1 = 0; i1 < 6; i1++)
        {
            if(GameCanvas.laneItems[i1][l] == 1)
            {
                if(i1 == GameCanvas.playerLift / GameCanvas.halfCell || i1 == GameCanvas.playerLift / GameCanvas.halfCell + 1 || i1 == GameCanvas.playerLift / GameCanvas.halfCell - 1)
                {
                    GameCanvas.laneItems[i1][l] = 0;
                    GameCanvas.itemCount++;
                    GameCanvas.effectType = 2;
                    GameCanvas.effectVariant = (short)randomEffectVariant();
                    GameCanvas.effectActive = 1;
                    onStageEvent(1);
                } else
                {
                    GameCanvas.hitStreak = 0;
                    GameCanvas.combo = 0;
                }
                continue;
            }
            if(GameCanvas.laneItems[i1][l] == 2)
            {
                if(i1 == GameCanvas.playerLift / GameCanvas.halfCell || i1 == GameCanvas.playerLift / GameCanvas.halfCell + 1 || GameCanvas.playerLift / GameCanvas.halfCell > 5 && i1 == GameCanvas.playerLift / GameCanvas.halfCell - 1)
                {
                    adjustHealth(0, 140);
                    GameCanvas.hazardHit = 1;
                    GameCanvas.effectType = 1;
                    GameCanvas.effectActive = 1;
                }
                continue;
            }
            if(GameCanvas.laneItems[i1][l] != 3)
                continue;
            if(i1 == GameCanvas.playerLift / GameCanvas.halfCell || i1 == GameCanvas.playerLift / GameCanvas.halfCell + 1 || i1 == GameCanvas.playerLift / GameCanvas.halfCell - 1)
            {
                GameCanvas.laneItems[i1][l] = 0;
                adjustHealth(1, 100);
                GameCanvas.healEffect = 1;
                GameCanvas.healEffectActive = 1;
            }
        }
        // (scrollColumn + 30 - 5) % 30 is the column five behind; it is emptied so the ring slot
        // can be reused, and adding 30 keeps the index non-negative.
        for(int j1 = 0; j1 < 6; j1++)
            GameCanvas.laneItems[j1][(GameCanvas.scrollColumn + 30 - 5) % 30] = 0;

    }

    /**
     * Places one item in a random lane 15 columns ahead. Type 1 is a pickup and type 3 a heal;
     * type 2 is a hazard and is placed only while hazardsEnabled is 1. Other types are ignored.
     */
    public final void spawnNote(int i)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(i == 1)
        {
            int j = GameCanvas.randomInt(0, 6);
            GameCanvas.laneItems[j][(GameCanvas.scrollColumn + 15) % 30] = 1;
        } else
        if(i == 2)
        {
            if(GameCanvas.hazardsEnabled == 1)
            {
                int k = GameCanvas.randomInt(0, 6);
                GameCanvas.laneItems[k][(GameCanvas.scrollColumn + 15) % 30] = 2;
            }
        } else
        if(i == 3)
        {
            int l = GameCanvas.randomInt(0, 6);
            GameCanvas.laneItems[l][(GameCanvas.scrollColumn + 15) % 30] = 3;
        }
    }

    /**
     * Counts waiting objects (state 0) that are still approaching. Odd kinds count on the left,
     * between x 0 and two cells short of screen centre; even kinds count beyond two cells right of
     * centre.
     */
    public final void countIncoming()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        GameCanvas.leftIncoming = 0;
        GameCanvas.rightIncoming = 0;
        for(int i = 0; i < 10; i++)
            switch(GameCanvas.objectKinds[i])
            {
            default:
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
                if(GameCanvas.objectStates[i] == 0 && GameCanvas.objectX[i] > 0 && GameCanvas.objectX[i] < GameCanvas.screenWidth / 2 - GameCanvas.cellSize * 2)
                    GameCanvas.leftIncoming++;
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 6: // '\006'
                if(GameCanvas.objectStates[i] == 0 && GameCanvas.objectX[i] > GameCanvas.screenWidth / 2 + GameCanvas.cellSize * 2 && GameCanvas.objectX[i] < GameCanvas.screenHeight)
                    GameCanvas.rightIncoming++;
                break;
            }

    }

    /**
     * Applies mode 4's rules to each active object after it moves; odd kinds come from the left
     * and even kinds from the right. Off-screen objects are removed. Inside the key window, key 4
     * (left) or 6 (right) sends an object to state 1, and key 1 or 3 to state 2. Kinds 3 to 6
     * still waiting past the window fall (state 3); kinds 1 and 2 move on in state 2. A state-2
     * object reaching the player acts and is removed: kinds 1 and 2 deal 140 damage, 3 and 4 add
     * an item, 5 and 6 heal 100.
     */
    public final void updateFlyingObjects()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        for(int i = 0; i < 10; i++)
            switch(GameCanvas.objectKinds[i])
            {
            default:
                break;

            case 1: // '\001'
            case 3: // '\003'
            case 5: // '\005'
                if(GameCanvas.objectX[i] > GameCanvas.screenWidth || GameCanvas.objectY[i] < 0 || GameCanvas.objectY[i] > GameCanvas.screenHeight)
                    GameCanvas.objectKinds[i] = 0;
                // Kind 1 has a window from three to two cells left of the player. Kinds 3 and 5
                // have a narrower window, the last half-cell before two cells left. Only kind 1
                // counts a deflection as a success through onStageEvent(1).
                if(GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.cellSize * 3 && GameCanvas.objectX[i] < GameCanvas.playerScreenX - GameCanvas.cellSize * 2 && GameCanvas.objectStates[i] == 0 && GameCanvas.objectKinds[i] == 1)
                {
                    if(GameCanvas.leftKey == 4)
                    {
                        GameCanvas.objectStates[i] = 1;
                        onStageEvent(1);
                    } else
                    if(GameCanvas.leftKey == 1)
                        GameCanvas.objectStates[i] = 2;
                } else
                if(GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.cellSize * 2 - GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX - GameCanvas.cellSize * 2 && GameCanvas.objectStates[i] == 0 && (GameCanvas.objectKinds[i] == 3 || GameCanvas.objectKinds[i] == 5))
                    if(GameCanvas.leftKey == 4)
                        GameCanvas.objectStates[i] = 1;
                    else
                    if(GameCanvas.leftKey == 1)
                        GameCanvas.objectStates[i] = 2;
                if(GameCanvas.objectStates[i] == 0 && GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.cellSize * 2)
                    if(GameCanvas.objectKinds[i] == 3 || GameCanvas.objectKinds[i] == 5)
                        GameCanvas.objectStates[i] = 3;
                    else
                    {
                        GameCanvas.objectStates[i] = 2;
                        GameCanvas.objectX[i] += GameCanvas.runSpeed * 2;
                    }
                if(GameCanvas.objectStates[i] == 2 && GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.halfCell)
                {
                    if(GameCanvas.objectKinds[i] == 1)
                    {
                        adjustHealth(0, 140);
                        GameCanvas.hitByObject = 1;
                        GameCanvas.playerState = 1;
                        canvas.setCounter(9);
                        onStageEvent(2);
                    } else
                    if(GameCanvas.objectKinds[i] == 3)
                    {
                        GameCanvas.itemCount++;
                        GameCanvas.effectType = 2;
                        GameCanvas.effectVariant = (short)randomEffectVariant();
                        GameCanvas.effectActive = 1;
                    } else
                    if(GameCanvas.objectKinds[i] == 5)
                    {
                        adjustHealth(1, 100);
                        GameCanvas.healEffect = 1;
                        GameCanvas.healEffectActive = 1;
                    }
                    GameCanvas.objectKinds[i] = 0;
                }
                // A kind 3 or 5 object that was knocked into state 2 and is between one and a half
                // cells and half a cell left of the player makes a running player jump.
                if((GameCanvas.objectKinds[i] == 3 || GameCanvas.objectKinds[i] == 5) && GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.cellSize - GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX - GameCanvas.halfCell && GameCanvas.playerState == 0 && GameCanvas.objectStates[i] == 2)
                {
                    GameCanvas.playerState = 2;
                    GameCanvas.jumpFrame = 0;
                }
                break;

            case 2: // '\002'
            case 4: // '\004'
            case 6: // '\006'
                if(GameCanvas.objectX[i] < 0 || GameCanvas.objectY[i] < 0 || GameCanvas.objectY[i] > GameCanvas.screenHeight)
                    GameCanvas.objectKinds[i] = 0;
                // Right-side rules use rightKey 6 and 3. The window for kinds 4 and 6 spans half a
                // cell either side of two cells right, plus 5 pixels.
                if(GameCanvas.objectX[i] > GameCanvas.playerScreenX + GameCanvas.cellSize * 2 && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.cellSize * 3 && GameCanvas.objectStates[i] == 0 && GameCanvas.objectKinds[i] == 2)
                {
                    if(GameCanvas.rightKey == 6)
                    {
                        GameCanvas.objectStates[i] = 1;
                        onStageEvent(1);
                    } else
                    if(GameCanvas.rightKey == 3)
                        GameCanvas.objectStates[i] = 2;
                } else
                if(GameCanvas.objectX[i] > GameCanvas.playerScreenX + GameCanvas.cellSize * 2 - GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.cellSize * 2 + GameCanvas.halfCell + 5 && GameCanvas.objectStates[i] == 0 && (GameCanvas.objectKinds[i] == 4 || GameCanvas.objectKinds[i] == 6))
                    if(GameCanvas.rightKey == 6)
                        GameCanvas.objectStates[i] = 1;
                    else
                    if(GameCanvas.rightKey == 3)
                        GameCanvas.objectStates[i] = 2;
                if(GameCanvas.objectStates[i] == 0 && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.cellSize * 2)
                    if(GameCanvas.objectKinds[i] == 4 || GameCanvas.objectKinds[i] == 6)
                        GameCanvas.objectStates[i] = 3;
                    else
                    {
                        GameCanvas.objectStates[i] = 2;
                        GameCanvas.objectX[i] -= GameCanvas.runSpeed * 2;
                    }
                if(GameCanvas.objectStates[i] == 2 && GameCanvas.objectX[i] > GameCanvas.playerScreenX - GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.halfCell)
                {
                    if(GameCanvas.objectKinds[i] == 2)
                    {
                        adjustHealth(0, 140);
                        GameCanvas.hitByObject = 1;
                        GameCanvas.playerState = 1;
                        canvas.setCounter(9);
                        onStageEvent(2);
                    } else
                    if(GameCanvas.objectKinds[i] == 4)
                    {
                        GameCanvas.itemCount++;
                        GameCanvas.effectType = 2;
                        GameCanvas.effectVariant = (short)randomEffectVariant();
                        GameCanvas.effectActive = 1;
                    } else
                    if(GameCanvas.objectKinds[i] == 6)
                    {
                        adjustHealth(1, 100);
                        GameCanvas.healEffect = 1;
                        GameCanvas.healEffectActive = 1;
                    }
                    GameCanvas.objectKinds[i] = 0;
                }
                if((GameCanvas.objectKinds[i] == 4 || GameCanvas.objectKinds[i] == 6) && GameCanvas.objectX[i] > GameCanvas.playerScreenX + GameCanvas.halfCell && GameCanvas.objectX[i] < GameCanvas.playerScreenX + GameCanvas.cellSize + GameCanvas.halfCell && GameCanvas.playerState == 0 && GameCanvas.objectStates[i] == 2)
                {
                    GameCanvas.playerState = 2;
                    GameCanvas.jumpFrame = 0;
                }
                break;
            }

    }

    /**
     * Advances each running key timer by one per call and clears its key when the timer reaches 5.
     * A key that onNoteKey set with timer 1 stays readable for three calls and is gone after the
     * fourth. Timers keep counting after that until onNoteKey or resetFlyingObjects sets them
     * again.
     */
    public final void tickKeyTimers()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(GameCanvas.leftKeyTimer > 0)
            GameCanvas.leftKeyTimer++;
        if(GameCanvas.rightKeyTimer > 0)
            GameCanvas.rightKeyTimer++;
        if(GameCanvas.leftKeyTimer == 5)
            GameCanvas.leftKey = 0;
        if(GameCanvas.rightKeyTimer == 5)
            GameCanvas.rightKey = 0;
    }

    /**
     * Writes a new object into the next of the 10 slots, replacing whatever was there. Normally
     * the kind is randomInt(1, 5). When spawnCounter has reached specialSpawnEvery, the kind is 5
     * plus randomInt(0, 2) and the counter restarts, ending at 1 after the increment below. Odd
     * kinds start one cell left of the screen and even kinds one cell right of it, both on the
     * ground line.
     */
    public final void spawnFlyingObject()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        int i = GameCanvas.nextObjectSlot % 10;
        int j;
        if(GameCanvas.spawnCounter == GameCanvas.specialSpawnEvery)
        {
            j = 5 + GameCanvas.randomInt(0, 2);
            GameCanvas.spawnCounter = 0;
        } else
        {
            j = GameCanvas.randomInt(1, 5);
        }
        GameCanvas.objectKinds[i] = (byte)j;
        GameCanvas.objectStates[i] = 0;
        switch(j)
        {
        case 1: // '\001'
        case 3: // '\003'
        case 5: // '\005'
            GameCanvas.objectX[i] = (short)-GameCanvas.cellSize;
            GameCanvas.objectY[i] = (short)(GameCanvas.baseY + GameCanvas.groundOffset);
            break;

        case 2: // '\002'
        case 4: // '\004'
        case 6: // '\006'
            GameCanvas.objectX[i] = (short)(GameCanvas.screenWidth + GameCanvas.cellSize);
            GameCanvas.objectY[i] = (short)(GameCanvas.baseY + GameCanvas.groundOffset);
            break;
        }
        GameCanvas.nextObjectSlot++;
        GameCanvas.nextObjectSlot %= 10;
		GameCanvas.spawnCounter++;

    }

    /**
     * Moves each object by kind and state while play runs, then applies updateFlyingObjects. Odd
     * kinds move right and even kinds move left. States 0 and 3 move at half objectSpeed. State 1
     * moves at full speed along the arcHeight curve. State 2 moves at full speed and rises 3
     * pixels per call for kinds 1 and 2, or 5 for kinds 3 to 6. Kinds 3 to 6 in state 3 also sink
     * by twice objectSpeed.
     */
    public final void moveFlyingObjects()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(isRunning() == 1)
        {
            for(int i = 0; i < 10; i++)
                switch(GameCanvas.objectKinds[i])
                {
                default:
                    break;

                case 1: // '\001'
                    if(GameCanvas.objectStates[i] == 0)
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed / 2;
                    else
                    if(GameCanvas.objectStates[i] == 1)
                    {
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] = (short)arcHeight(i);
                    } else
                    if(GameCanvas.objectStates[i] == 2)
                    {
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] -= 3;
                    } else
                    if(GameCanvas.objectStates[i] == 3)
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed / 2;
                    break;

                case 2: // '\002'
                    if(GameCanvas.objectStates[i] == 0)
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed / 2;
                    else
                    if(GameCanvas.objectStates[i] == 1)
                    {
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] = (short)arcHeight(i);
                    } else
                    if(GameCanvas.objectStates[i] == 2)
                    {
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] -= 3;
                    } else
                    if(GameCanvas.objectStates[i] == 3)
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed / 2;
                    break;

                case 3: // '\003'
                case 5: // '\005'
                    if(GameCanvas.objectStates[i] == 0)
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed / 2;
                    else
                    if(GameCanvas.objectStates[i] == 1)
                    {
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] = (short)arcHeight(i);
                    } else
                    if(GameCanvas.objectStates[i] == 2)
                    {
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] -= 5;
                    } else
                    if(GameCanvas.objectStates[i] == 3)
                    {
                        GameCanvas.objectX[i] += GameCanvas.objectSpeed / 2;
                        GameCanvas.objectY[i] += GameCanvas.objectSpeed * 2;
                    }
                    break;

                case 4: // '\004'
                case 6: // '\006'
                    if(GameCanvas.objectStates[i] == 0)
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed / 2;
                    else
                    if(GameCanvas.objectStates[i] == 1)
                    {
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] = (short)arcHeight(i);
                    } else
                    if(GameCanvas.objectStates[i] == 2)
                    {
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed;
                        GameCanvas.objectY[i] -= 5;
                    } else
                    if(GameCanvas.objectStates[i] == 3)
                    {
                        GameCanvas.objectX[i] -= GameCanvas.objectSpeed / 2;
                        GameCanvas.objectY[i] += GameCanvas.objectSpeed * 2;
                    }
                    break;
                }

            updateFlyingObjects();
        }
    }

    /**
     * Returns a parabola in the object's x. j measures x from two cells left of screen centre, and
     * (j - 2*cellSize)^2 / 30 is 0 at screen centre and grows on both sides. With width 240 and
     * cellSize 27, x = 120 gives 0 and x = 66 gives 54*54/30 = 97. The result becomes objectY
     * directly.
     */
    public final int arcHeight(int i)
    {
        if(guard12 != ChecksumTable.entries[12]) return 0; //VALIDATION
        int height = 0;
        int j = 0;
        j = GameCanvas.objectX[i] - (GameCanvas.screenWidth / 2 - GameCanvas.cellSize * 2);
        height = (j - GameCanvas.cellSize * 2) * (j - GameCanvas.cellSize * 2) / 30;
        return height;
    }

    /**
     * Event 1 records a success and event 2 a miss; other values do nothing. A success adds to
     * hitStreak, and combo rises from the second success in a row on, so three successes after a
     * miss give combo 2. A new maxCombo also raises the current mode's combo record, but only
     * outside sub-games.
     */
    public final void onStageEvent(int i)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(i == 1)
        {
            GameCanvas.hitStreak++;
            if(GameCanvas.hitStreak > 1)
                GameCanvas.combo++;
            if(GameCanvas.combo > GameCanvas.maxCombo)
            {
                GameCanvas.maxCombo = GameCanvas.combo;
                if(GameCanvas.subGameState == 0)
                    switch(GameCanvas.gameMode)
                    {
                    case 1: // '\001'
                        if(GameCanvas.comboRecordMode1 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode1 = GameCanvas.maxCombo;
                        break;

                    case 2: // '\002'
                        if(GameCanvas.comboRecordMode2 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode2 = GameCanvas.maxCombo;
                        break;

                    case 3: // '\003'
                        if(GameCanvas.comboRecordMode3 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode3 = GameCanvas.maxCombo;
                        break;

                    case 4: // '\004'
                        if(GameCanvas.comboRecordMode4 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode4 = GameCanvas.maxCombo;
                        break;

                    case 5: // '\005'
                        if(GameCanvas.comboRecordMode5 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode5 = GameCanvas.maxCombo;
                        break;

                    case 6: // '\006'
                        if(GameCanvas.comboRecordMode6 < GameCanvas.maxCombo)
                            GameCanvas.comboRecordMode6 = GameCanvas.maxCombo;
                        break;
                    }
            }
            // Modes 0 and 1 pass both effect blocks, so effectVariant is rolled twice. Mode 2
            // passes neither and counts a jump instead.
            if(GameCanvas.gameMode != 2)
            {
                GameCanvas.effectType = 2;
                GameCanvas.effectVariant = (short)randomEffectVariant();
                GameCanvas.effectActive = 1;
            }
            GameCanvas.hitFlag = 1;
            if(GameCanvas.gameMode == 2)
                GameCanvas.jumpCount++;
            if(GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1)
            {
                GameCanvas.effectType = 2;
                GameCanvas.effectVariant = (short)randomEffectVariant();
                GameCanvas.effectActive = 1;
            }
            // Outside fever, modes 0 and 8 add 5 to feverGauge per success, capped at 100.
            if(GameCanvas.feverState == 0 && (GameCanvas.gameMode == 0 || GameCanvas.gameMode == 8))
            {
                GameCanvas.feverGauge += 5;
                if(GameCanvas.feverGauge > 100)
                    GameCanvas.feverGauge = 100;
            }
            if(GameCanvas.gameMode == 3)
            {
                GameCanvas.queuedKey = 0;
                GameCanvas.dodgeCount++;
            }
        } else
        if(i == 2)
        {
            // A miss after a combo of 3 or more sets comboBroken. Modes 0 and 1 request zoom
            // change 1 with fade 5. Mode 2 drops to speed 30 and speedStep 51 through
            // setTimeLimit(3, 30). The note queue is emptied, so actions queued before a miss are
            // discarded.
            if(GameCanvas.combo >= 3)
                GameCanvas.comboBroken = 1;
            GameCanvas.streakDistance = 0;
            if(GameCanvas.gameMode == 1 || GameCanvas.gameMode == 0)
                scheduleBonus(1, 5);
            if(GameCanvas.gameMode == 2)
                setTimeLimit(3, 30);
            GameCanvas.hitStreak = 0;
            GameCanvas.combo = 0;
            GameCanvas.effectType = 1;
            GameCanvas.effectActive = 1;
            GameCanvas.speedEffect = 0;
            GameCanvas.missFlag = 1;
            clearNoteQueue();
        }
    }

    /**
     * Returns 10 to the power i for i from 1, so 3 gives 1000, and 1 for i = 0. A negative i
     * returns 10 because the loop does not run, and i of 10 or more overflows int.
     */
    public final int powerOfTen(int i)
    {
        if(guard13 != ChecksumTable.entries[13]) return 0; //VALIDATION
        int j = 10;
        for(int k = 1; k < i; k++)
            j *= 10;

        if(i == 0)
            return 1;
        else
            return j;
    }

    /**
     * Sets to 1 every slot across the visible width from itemCursor that holds 0, removing the
     * items waiting on screen.
     */
    public final void restoreItems()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        for(int i = 0; i < GameCanvas.visibleCells; i++)
        {
            int j = GameCanvas.itemCursor;
            if(GameCanvas.itemSlots[(j + i) % 30] == 0)
                GameCanvas.itemSlots[(j + i) % 30] = 1;
        }

    }

    /**
     * Called on each forward column step in modes 0 and 1. It picks up the item two slots past
     * itemCursor: a 0 becomes 1, itemCount rises and health gains 20. Once blockIndex passes 1,
     * with items enabled and outside mode 7, the slot 15 ahead gets randomInt(0, 10), where 0
     * marks an item; it is forced to 1 when that terrain column drops. While scrolling is frozen,
     * subGameState is 1 or autoPlay is on, the cursor stays put and both positions shift by
     * frozenScroll / cellSize.
     */
    public final void collectItem()
    {
        if(guard11 != ChecksumTable.entries[11]) return; //VALIDATION
        int i = 0;
        if(GameCanvas.scrollFrozen == 1 || GameCanvas.subGameState == 1 || GameCanvas.autoPlay == 1)
            i += GameCanvas.frozenScroll / GameCanvas.cellSize;
        if(GameCanvas.itemSlots[(GameCanvas.itemCursor + 2 + i) % 30] == 0)
        {
            GameCanvas.itemSlots[(GameCanvas.itemCursor + 2 + i) % 30] = 1;
            GameCanvas.itemCount++;
            adjustHealth(1, 20);
            GameCanvas.itemEffectActive = 1;
            GameCanvas.itemEffect = 1;
        }
        if(GameCanvas.itemsEnabled == 1 && GameCanvas.blockIndex > 1 && GameCanvas.gameMode != 7)
        {
            GameCanvas.itemSlots[(GameCanvas.itemCursor + 15 + i) % 30] = (byte)GameCanvas.randomInt(0, 10);
            if(GameCanvas.terrain[1][(GameCanvas.scrollColumn + 15 + i) % 48] < 0)
                GameCanvas.itemSlots[(GameCanvas.itemCursor + 15 + i) % 30] = 1;
        }
        if(GameCanvas.scrollFrozen != 1 && GameCanvas.subGameState != 1 && GameCanvas.autoPlay != 1)
        {
            GameCanvas.itemCursor++;
            GameCanvas.itemCursor %= 30;
        }
    }

    /**
     * Counts down the columns of the current mode 5 pattern. At 0, pickPattern writes a new
     * pattern and returns its length, so a pattern of length 5 is followed by a new pick five
     * calls later.
     */
    public final void advancePattern()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(GameCanvas.patternRemaining == 0)
            GameCanvas.patternRemaining = (short)pickPattern();
        GameCanvas.patternRemaining--;
    }

    /**
     * Clears all four height rows of the 30-column pattern ring.
     */
    public final void clearPattern()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        for(int i = 0; i < 30; i++)
        {
            GameCanvas.patternGrid[0][i] = 0;
            GameCanvas.patternGrid[1][i] = 0;
            GameCanvas.patternGrid[2][i] = 0;
            GameCanvas.patternGrid[3][i] = 0;
        }

    }

    /**
     * Clears rows 0 to 3 for offsets 16 to 22, then writes a random item pattern starting 16
     * columns ahead and returns its length. Row numbers are heights. Pattern 1 is two items on row
     * 1, then three on row 0 (length 5). Pattern 2 climbs to row 2 and back (6), and pattern 3
     * peaks at row 3 (7). Any other draw gives three items on row 0 (3). The cleared span covers
     * the longest pattern.
     */
    public final int pickPattern()
    {
        if(guard11 != ChecksumTable.entries[11]) return 0; //VALIDATION
        for(int i = 0; i < 4; i++)
        {
            for(int j = 0; j < 7; j++)
                GameCanvas.patternGrid[i][(GameCanvas.scrollColumn + 15 + j + 1) % 30] = 0;

        }

        int k = GameCanvas.randomInt(0, 7);
        switch(k)
        {
        case 1: // '\001'
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 3) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 4) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 5) % 30] = 1;
            return 5;

        case 2: // '\002'
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.patternGrid[2][(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.patternGrid[2][(GameCanvas.scrollColumn + 15 + 3) % 30] = 1;
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 4) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 5) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 6) % 30] = 1;
            return 6;

        case 3: // '\003'
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.patternGrid[2][(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.patternGrid[3][(GameCanvas.scrollColumn + 15 + 3) % 30] = 1;
            GameCanvas.patternGrid[2][(GameCanvas.scrollColumn + 15 + 4) % 30] = 1;
            GameCanvas.patternGrid[1][(GameCanvas.scrollColumn + 15 + 5) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 6) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 7) % 30] = 1;
            return 7;

        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
        default:
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 15 + 3) % 30] = 1;
            return 3;
        }
    }

    /**
     * Takes a pattern item two columns ahead from the row matching the rider. That row is
     * riderHeight / cellSize + 1 when riderHeight is 0 or more and the row is below 4; otherwise
     * it is row 0. For riderHeight 30 and cellSize 27 that is row 2. Late in a height-3 jump above
     * speed 60 on row 1, an item one column further on row 1 is also taken.
     */
    public final void collectPatternItem()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(GameCanvas.riderHeight >= 0 && GameCanvas.riderHeight / GameCanvas.cellSize + 1 < 4)
        {
            if(GameCanvas.patternGrid[GameCanvas.riderHeight / GameCanvas.cellSize + 1][(GameCanvas.scrollColumn + 2) % 30] == 1)
            {
                GameCanvas.patternGrid[GameCanvas.riderHeight / GameCanvas.cellSize + 1][(GameCanvas.scrollColumn + 2) % 30] = 0;
                GameCanvas.itemCount++;
                GameCanvas.itemEffect = 2;
                GameCanvas.itemEffectActive = 1;
            }
            if(GameCanvas.jumpHeight == 3 && GameCanvas.jumpFrame > GameCanvas.jumpApex * 2 && GameCanvas.speed > 60 && GameCanvas.riderHeight / GameCanvas.cellSize == 1 && GameCanvas.patternGrid[GameCanvas.riderHeight / GameCanvas.cellSize][(GameCanvas.scrollColumn + 3) % 30] == 1)
            {
                GameCanvas.patternGrid[GameCanvas.riderHeight / GameCanvas.cellSize][(GameCanvas.scrollColumn + 3) % 30] = 0;
                GameCanvas.itemCount++;
                GameCanvas.itemEffect = 2;
                GameCanvas.itemEffectActive = 1;
            }
        } else
        if(GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 2) % 30] == 1)
        {
            GameCanvas.patternGrid[0][(GameCanvas.scrollColumn + 2) % 30] = 0;
            GameCanvas.itemCount++;
            GameCanvas.itemEffect = 2;
            GameCanvas.itemEffectActive = 1;
        }
    }

    /**
     * Writes a random run of gapTrack values starting 16 columns ahead and returns its length.
     * Draw 0 gives one solid column (1). Draws 1 to 3 give one to three gap columns (value 1)
     * followed by two solid ones (lengths 3, 4 or 5). A draw outside 0 to 3 writes nothing and
     * returns 0.
     */
    public final int pickSequence()
    {
        if(guard10 != ChecksumTable.entries[10]) return 0; //VALIDATION
        int i = 0;
        i = GameCanvas.randomInt(0, 4);
        switch(i)
        {
        default:
            break;

        case 0: // '\0'
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 1) % 30] = 0;
            return 1;

        case 1: // '\001'
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 2) % 30] = 0;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 3) % 30] = 0;
            return 3;

        case 2: // '\002'
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 3) % 30] = 0;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 4) % 30] = 0;
            return 4;

        case 3: // '\003'
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 1) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 2) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 3) % 30] = 1;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 4) % 30] = 0;
            GameCanvas.gapTrack[(GameCanvas.scrollColumn + 15 + 5) % 30] = 0;
            return 5;
        }
        return 0;
    }

    /**
     * With i = 1, counts down the current gap run and picks a new one at 0; moveScroll calls it
     * this way once per column in mode 2. With i = 2, it adds one column to the current run. Other
     * values do nothing.
     */
    public final void stepSequence(int i)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(i == 1)
        {
            if(GameCanvas.sequenceRemaining == 0)
                GameCanvas.sequenceRemaining = (byte)pickSequence();
            GameCanvas.sequenceRemaining--;
        } else
        if(i == 2)
            GameCanvas.sequenceRemaining++;
    }

    /**
     * Crashes a running player when the next column is a gap: state 1, crashType 1, 140 damage, a
     * miss event and a canvas counter of 5. fellInGap keeps this from firing again until other
     * code clears it.
     */
    public final void checkGapFall()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        if(GameCanvas.gapTrack[(GameCanvas.scrollColumn + 1) % 30] == 1 && GameCanvas.playerState == 0 && GameCanvas.fellInGap == 0)
        {
            GameCanvas.playerState = 1;
            GameCanvas.crashFrame = 0;
            GameCanvas.crashType = 1;
            adjustHealth(0, 140);
            GameCanvas.fellInGap = 1;
            onStageEvent(2);
            canvas.setCounter(5);
        }
    }

    /**
     * Starts the jump queued one slot after noteHead when the player is in state 0. In mode 5 it
     * reads two slots after the head, matching the four-ahead slot that onNoteKey uses there.
     * Codes 4, 5 and 6 give jump heights 1, 2 and 3; code 4 uses jumpType 3 and the others use 1.
     * computeJumpFrames runs after jumpHeight is set, and scrollOffset restarts at half a cell.
     */
    public final void startQueuedJump()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        int i = 1;
        if(GameCanvas.gameMode == 5)
            i = 2;
        if(GameCanvas.playerState == 0)
            if(GameCanvas.noteQueue[(GameCanvas.noteHead + i) % 15] == 4)
            {
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 1;
                GameCanvas.jumpType = 3;
                computeJumpFrames();
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 2);
            } else
            if(GameCanvas.noteQueue[(GameCanvas.noteHead + i) % 15] == 5)
            {
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 2;
                GameCanvas.jumpType = 1;
                computeJumpFrames();
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 2);
            } else
            if(GameCanvas.noteQueue[(GameCanvas.noteHead + i) % 15] == 6)
            {
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 3;
                GameCanvas.jumpType = 1;
                computeJumpFrames();
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 2);
            }
    }

    /**
     * Sets jumpFrames to the frames needed to cross (jumpHeight + 1) cells at runSpeed, and
     * jumpApex to a third of that. Mode 5 adds one frame and mode 2 uses the plain quotient, and
     * both handle only heights 1 to 3. Other modes round up when the remainder passes a quarter of
     * runSpeed. With cellSize 200, runSpeed 48 and height 2, 600/48 is 12 with remainder 24 > 12,
     * giving 13 frames and apex 4. runSpeed must not be 0.
     */
    public final void computeJumpFrames()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(GameCanvas.gameMode == 5)
        {
            if(GameCanvas.jumpHeight == 3)
            {
                // With cellSize 27 and runSpeed 5, height 3 gives 27*4/5 + 1 = 22 frames and apex
                // 7.
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 4 / GameCanvas.runSpeed + 1);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            } else
            if(GameCanvas.jumpHeight == 2)
            {
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 3 / GameCanvas.runSpeed + 1);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            } else
            if(GameCanvas.jumpHeight == 1)
            {
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 2 / GameCanvas.runSpeed + 1);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            }
        } else
        if(GameCanvas.gameMode == 2)
        {
            if(GameCanvas.jumpHeight == 3)
            {
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 4 / GameCanvas.runSpeed);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            } else
            if(GameCanvas.jumpHeight == 2)
            {
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 3 / GameCanvas.runSpeed);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            } else
            if(GameCanvas.jumpHeight == 1)
            {
                GameCanvas.jumpFrames = (byte)(GameCanvas.cellSize * 2 / GameCanvas.runSpeed);
                GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            }
        } else
        {
            GameCanvas.jumpFrames = (byte)((1 + GameCanvas.jumpHeight) * GameCanvas.cellSize / GameCanvas.runSpeed);
            if((1 + GameCanvas.jumpHeight) * GameCanvas.cellSize % GameCanvas.runSpeed > GameCanvas.runSpeed / 4)
                GameCanvas.jumpFrames++;
            GameCanvas.jumpApex = (byte)(GameCanvas.jumpFrames / 3);
            if(GameCanvas.gameMode == 5 && GameCanvas.jumpFrames % 3 > 1)
                GameCanvas.jumpApex++;
        }
    }

    /**
     * Returns the jump's current value on a downward parabola. Modes 2 and 5 work in pixels: i1 =
     * jumpFrame * runSpeed and half-span i = cellSize * (jumpHeight + 1) / 2, which stays 0 for
     * height 1. The value is i1 * (2i - i1), divided by 50, 35 or 20 by screen size. For example,
     * cellSize 27, height 3, runSpeed 5, frame 10 on a large screen gives i = 54 and i1 = 50, so
     * 2900/50 = 58. Other modes use frames: 2*(F/2)^2 - 2*(f - F/2)^2, so F = 13 at f = 6 gives
     * 72.
     */
    public final int computeScore()
    {
        if(guard8 != ChecksumTable.entries[8]) return 0; //VALIDATION
        int i = 0;
        if(GameCanvas.gameMode == 5 || GameCanvas.gameMode == 2)
        {
            int i1 = GameCanvas.jumpFrame * GameCanvas.runSpeed;
            if(GameCanvas.jumpHeight == 3)
                i = GameCanvas.cellSize * 4 / 2;
            else
            if(GameCanvas.jumpHeight == 2)
                i = GameCanvas.cellSize * 3 / 2;
            if(GameCanvas.screenWidth > 176)
                if(GameCanvas.screenHeight > 176)
                    return -1 * ((i1 - i) * (i1 - i) - i * i) / 50;
                else
                    return -1 * ((i1 - i) * (i1 - i) - i * i) / 35;
            else
            if(GameCanvas.screenWidth > 128)
                return -1 * ((i1 - i) * (i1 - i) - i * i) / 35;
            else
                return -1 * ((i1 - i) * (i1 - i) - i * i) / 20;
        } else
        {
            return -1 * ((GameCanvas.jumpFrame - GameCanvas.jumpFrames / 2) * (GameCanvas.jumpFrame - GameCanvas.jumpFrames / 2) * 2) + GameCanvas.jumpFrames / 2 * (GameCanvas.jumpFrames / 2) * 2;
        }
    }

    /**
     * Picks a random obstacle code from 10, 11, 12, 13, 15 and 18 that differs from obstacleType,
     * drawing again until it does. If obstacleType is none of these, code 10 is the one left out.
     */
    public final int pickNewNoteKind()
    {
        if(guard13 != ChecksumTable.entries[13]) return 0; //VALIDATION
        int i = 0;
        int j = 0;
        switch(GameCanvas.obstacleType)
        {
        default:
            break;

        case 10: // '\n'
            j = 0;
            break;

        case 11: // '\013'
            j = 1;
            break;

        case 12: // '\f'
            j = 2;
            break;

        case 13: // '\r'
            j = 3;
            break;

        case 15: // '\017'
            j = 4;
            break;

        case 18: // '\022'
            j = 5;
            break;
        }
        for(i = GameCanvas.randomInt(0, 6); i == j; i = GameCanvas.randomInt(0, 6));
        switch(i)
        {
        case 0: // '\0'
            return 10;

        case 1: // '\001'
            return 11;

        case 2: // '\002'
            return 12;

        case 3: // '\003'
            return 13;

        case 4: // '\004'
            return 15;

        case 5: // '\005'
            return 18;
        }
        return 0;
    }

    /**
     * While the obstacle is within half a cell of screen centre, crashes a player who is running
     * or whose jump does not fit it: 120 damage, a miss event and a cleared queuedKey. Codes 10,
     * 13 and 15 are cleared only by a jumpType 3 hop, 11 only by height 2, 12 only by height 3,
     * and 18 by height 3 or more. A player already crashing (state 1) is never hit. crashType
     * records the kind: 1, 2, 3 or 0.
     */
    public final void checkObstacleHit()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        if(GameCanvas.obstacleX > GameCanvas.screenWidth / 2 - GameCanvas.halfCell && GameCanvas.obstacleX < GameCanvas.screenWidth / 2 + GameCanvas.halfCell)
            switch(GameCanvas.obstacleType)
            {
            default:
                break;

            case 10: // '\n'
            case 13: // '\r'
                if(GameCanvas.playerState == 0 || GameCanvas.playerState == 2 && GameCanvas.jumpType != 3)
                {
                    GameCanvas.playerState = 1;
                    GameCanvas.crashFrame = 0;
                    GameCanvas.crashType = 1;
                    adjustHealth(0, 120);
                    GameCanvas.queuedKey = 0;
                    onStageEvent(2);
                    canvas.setCounter(5);
                }
                break;

            case 11: // '\013'
                if(GameCanvas.playerState == 0 || GameCanvas.playerState == 2 && GameCanvas.jumpHeight != 2)
                {
                    GameCanvas.playerState = 1;
                    GameCanvas.crashFrame = 0;
                    GameCanvas.crashType = 2;
                    adjustHealth(0, 120);
                    GameCanvas.queuedKey = 0;
                    onStageEvent(2);
                    canvas.setCounter(5);
                }
                break;

            case 12: // '\f'
                if(GameCanvas.playerState == 0 || GameCanvas.playerState == 2 && GameCanvas.jumpHeight != 3)
                {
                    GameCanvas.playerState = 1;
                    GameCanvas.crashFrame = 0;
                    GameCanvas.crashType = 2;
                    adjustHealth(0, 120);
                    GameCanvas.queuedKey = 0;
                    onStageEvent(2);
                    canvas.setCounter(5);
                }
                break;

            case 15: // '\017'
                if(GameCanvas.playerState == 0 || GameCanvas.playerState == 2 && GameCanvas.jumpType != 3)
                {
                    GameCanvas.playerState = 1;
                    GameCanvas.crashFrame = 0;
                    GameCanvas.crashType = 3;
                    adjustHealth(0, 120);
                    GameCanvas.queuedKey = 0;
                    onStageEvent(2);
                    canvas.setCounter(5);
                }
                break;

            case 18: // '\022'
                if(GameCanvas.playerState == 0 || GameCanvas.playerState == 2 && GameCanvas.jumpHeight < 3)
                {
                    GameCanvas.playerState = 1;
                    GameCanvas.crashFrame = 0;
                    GameCanvas.crashType = 0;
                    adjustHealth(0, 120);
                    GameCanvas.queuedKey = 0;
                    onStageEvent(2);
                    canvas.setCounter(5);
                }
                break;
            }
    }

    /**
     * Turns mode 3's queuedKey into a jump once the obstacle enters the cell just before the
     * player's half-cell zone on the side the player faces. Key 4 hops (height 1, jumpType 3), and
     * key 5 jumps height 2. Key 6 jumps height 3, but only over obstacles 12 and 18. Facing left,
     * key 5 also needs obstacle 11. jumpFrames is not recomputed here, unlike in startQueuedJump.
     */
    public final void startObstacleJump()
    {
        if(guard11 != ChecksumTable.entries[11]) return; //VALIDATION
        if(GameCanvas.facingLeft == 0 && GameCanvas.playerState == 0 && GameCanvas.obstacleX > GameCanvas.screenWidth / 2 - GameCanvas.halfCell - GameCanvas.cellSize && GameCanvas.obstacleX < GameCanvas.screenWidth / 2 - GameCanvas.halfCell)
        {
            if(GameCanvas.queuedKey == 4)
            {
                GameCanvas.jumpHeight = 1;
                GameCanvas.playerState = 2;
                GameCanvas.jumpType = 3;
                GameCanvas.crashFrame = 0;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpBaseY = GameCanvas.halfCell;
            } else
            if(GameCanvas.queuedKey == 5)
            {
                // jumpBoost is zeroed at speed 40 and above; slower jumps keep its previous value.
                if(GameCanvas.speed >= 40)
                    GameCanvas.jumpBoost = 0;
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 5);
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 2;
                GameCanvas.jumpType = 1;
            } else
            if(GameCanvas.queuedKey == 6 && (GameCanvas.obstacleType == 18 || GameCanvas.obstacleType == 12))
            {
                if(GameCanvas.speed >= 40)
                    GameCanvas.jumpBoost = 0;
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 3;
                GameCanvas.jumpType = 1;
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 5);
            }
        } else
        if(GameCanvas.facingLeft == 1 && GameCanvas.playerState == 0 && GameCanvas.obstacleX > GameCanvas.screenWidth / 2 + GameCanvas.halfCell && GameCanvas.obstacleX < GameCanvas.screenWidth / 2 + GameCanvas.halfCell + GameCanvas.cellSize)
        {
            if(GameCanvas.queuedKey == 4)
            {
                GameCanvas.jumpHeight = 1;
                GameCanvas.playerState = 2;
                GameCanvas.jumpType = 3;
                GameCanvas.crashFrame = 0;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpBaseY = GameCanvas.halfCell;
            } else
            if(GameCanvas.queuedKey == 5)
            {
                if(GameCanvas.obstacleType == 11)
                {
                    if(GameCanvas.speed >= 40)
                        GameCanvas.jumpBoost = 0;
                    GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 5);
                    GameCanvas.playerState = 2;
                    GameCanvas.jumpFrame = 0;
                    GameCanvas.jumpHeight = 2;
                    GameCanvas.jumpType = 1;
                }
            } else
            if(GameCanvas.queuedKey == 6 && (GameCanvas.obstacleType == 18 || GameCanvas.obstacleType == 12))
            {
                if(GameCanvas.speed >= 40)
                    GameCanvas.jumpBoost = 0;
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 3;
                GameCanvas.jumpType = 1;
                GameCanvas.scrollOffset = (short)(GameCanvas.cellSize / 5);
            }
        }
    }

    /**
     * Turns the action queued one slot after noteHead into a move against the terrain, then checks
     * for walls and drops. Code 4 hops. Code 5 climbs a step (jumpType 2) or else jumps to height
     * 2. Code 6 climbs a higher step, or jumps to height 3 over obstacles 12 or 18. Jumps that can
     * change zoom first save zoomLevel in savedZoom, and most request zoom change 1 with fade 3.
     */
    public final void handleTerrain()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        int i = (GameCanvas.scrollColumn + 1) % 48;
        if(GameCanvas.noteQueue[(GameCanvas.noteHead + 1) % 15] == 4)
        {
            GameCanvas.jumpHeight = 1;
            GameCanvas.playerState = 2;
            GameCanvas.jumpType = 3;
            GameCanvas.crashFrame = 0;
            GameCanvas.jumpFrame = 0;
            GameCanvas.scrollOffset = GameCanvas.halfCell;
            GameCanvas.jumpBaseY = GameCanvas.halfCell;
        } else
        if(GameCanvas.noteQueue[(GameCanvas.noteHead + 1) % 15] == 5)
        {
            // A step up with both columns empty becomes a climb. A rise of 4 or more (rise/2 > 1)
            // sets jumpHeight 2; smaller rises set 0.
            if(GameCanvas.terrain[1][(i + 1) % 48] > GameCanvas.terrain[1][i] && GameCanvas.terrain[0][i % 48] == 0 && GameCanvas.terrain[0][(i + 1) % 48] == 0)
            {
                if(GameCanvas.terrain[1][(i + 1) % 48] / 2 > 1)
                    GameCanvas.jumpHeight = 2;
                else
                    GameCanvas.jumpHeight = 0;
                GameCanvas.playerState = 2;
                GameCanvas.jumpType = 2;
                GameCanvas.scrollOffset = GameCanvas.halfCell;
                GameCanvas.savedZoom = GameCanvas.zoomLevel;
                GameCanvas.jumpFrame = 0;
                if(GameCanvas.jumpHeight > 1)
                    scheduleBonus(1, 3);
            } else
            if(GameCanvas.playerState == 0)
            {
                GameCanvas.savedZoom = GameCanvas.zoomLevel;
                if(GameCanvas.speed >= 40)
                    GameCanvas.jumpBoost = 0;
                GameCanvas.scrollOffset = GameCanvas.halfCell;
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 2;
                GameCanvas.jumpType = 1;
                scheduleBonus(1, 3);
            }
        } else
        if(GameCanvas.noteQueue[(GameCanvas.noteHead + 1) % 15] == 6)
            if(GameCanvas.terrain[1][(i + 1) % 48] > 0 && GameCanvas.terrain[0][i % 48] == 0 && GameCanvas.terrain[0][(i + 1) % 48] == 0)
            {
                // For code 6, rises up to 5 set jumpHeight 0 and larger rises set rise/2, so a
                // rise of 8 gives 4.
                if(GameCanvas.terrain[1][(i + 1) % 48] == 0 || GameCanvas.terrain[1][(i + 1) % 48] / 2 <= 2)
                    GameCanvas.jumpHeight = 0;
                else
                    GameCanvas.jumpHeight = (short)(GameCanvas.terrain[1][(i + 1) % 48] / 2);
                GameCanvas.playerState = 2;
                GameCanvas.jumpType = 2;
                GameCanvas.scrollOffset = GameCanvas.halfCell;
                GameCanvas.savedZoom = GameCanvas.zoomLevel;
                GameCanvas.jumpFrame = 0;
                if(GameCanvas.jumpHeight > 1)
                    scheduleBonus(1, 3);
            } else
            if(GameCanvas.terrain[0][(i + 1) % 48] == 18 || GameCanvas.terrain[0][(i + 1) % 48] == 12)
            {
                if(GameCanvas.speed >= 40)
                    GameCanvas.jumpBoost = 0;
                GameCanvas.savedZoom = GameCanvas.zoomLevel;
                GameCanvas.playerState = 2;
                GameCanvas.jumpFrame = 0;
                GameCanvas.jumpHeight = 3;
                GameCanvas.jumpType = 1;
                GameCanvas.scrollOffset = GameCanvas.halfCell;
                scheduleBonus(1, 3);
                GameCanvas.jumpBaseY = GameCanvas.halfCell;
            }
        // Wall check: once past a quarter of the column, outside fever and while feverEnded is 0,
        // a rising next column crashes the player if running, or if the rise in half-steps exceeds
        // jumpHeight. A pending zoom request is cancelled and savedZoom restored first.
        if(GameCanvas.feverEnded == 0 && GameCanvas.feverState == 0 && GameCanvas.scrollOffset > GameCanvas.halfCell / 2 && GameCanvas.terrain[1][(i + 1) % 48] > 0 && GameCanvas.terrain[0][(i + 1) % 48] == 0 && GameCanvas.terrain[0][i % 48] == 0 && (GameCanvas.playerState == 0 || GameCanvas.terrain[1][(i + 1) % 48] / 2 > GameCanvas.jumpHeight))
        {
            if(GameCanvas.zoomRequest != 0)
            {
                GameCanvas.zoomRequest = 0;
                GameCanvas.zoomLevel = GameCanvas.savedZoom;
            }
            canvas.setCounter(5);
            GameCanvas.playerState = 1;
            GameCanvas.crashFrame = 0;
            GameCanvas.crashType = 2;
            adjustHealth(0, 120);
            clearNoteQueue();
            GameCanvas.missFlag = 1;
            onStageEvent(2);
        }
        // A drop in the current empty column starts a fall (jumpType 0) of -change/2 levels.
        // jumpFrame is 0 at this point, so jumpBaseY is halfCell + cellSize * (jumpHeight - 1); a
        // change of -4 with cellSize 27 gives 13 + 27 = 40.
        if(GameCanvas.terrain[1][i] < 0 && GameCanvas.terrain[0][i] == 0)
        {
            GameCanvas.scrollOffset += GameCanvas.halfCell;
            GameCanvas.jumpHeight = (short)(-GameCanvas.terrain[1][i] / 2);
            GameCanvas.playerState = 2;
            GameCanvas.jumpFrame = 0;
            GameCanvas.jumpType = 0;
            GameCanvas.jumpBaseY = (short)(GameCanvas.halfCell + GameCanvas.cellSize * (GameCanvas.jumpHeight - 1) - GameCanvas.cellSize / 2 * GameCanvas.jumpFrame);
        }
    }

    /**
     * Returns the screen y of the ground at screen x, or -10 when x is off screen. Modes 4 and 6
     * add slopeTrack codes from the current column through the one under x onto groundLevel (1 up,
     * 3 down), one half-cell per level. Other modes add terrain heights, then slant ramp columns
     * (code 1 rising, code 2 falling) by half the position within the cell, and add playerLift.
     * For example, with cellSize 27 and scrollOffset 10, x 40 lies in column 1, 23 pixels in, so a
     * ramp shifts the result by 11.
     */
    public final int groundYAt(int x)
    {
        if(guard10 != ChecksumTable.entries[10]) return 0; //VALIDATION
        int column = 0;
        int level = 0;
        if(GameCanvas.gameMode == 6 || GameCanvas.gameMode == 4)
        {
            if(x <= GameCanvas.screenWidth && x >= 0)
            {
                column = (x + GameCanvas.scrollOffset) / GameCanvas.cellSize;
                level = GameCanvas.groundLevel;
                for(int i = 0; i < column + 1; i++)
                    if(GameCanvas.slopeTrack[(GameCanvas.scrollColumn + i) % 30] == 1)
                        level++;
                    else
                    if(GameCanvas.slopeTrack[(GameCanvas.scrollColumn + i) % 30] == 3)
                        level--;

                return GameCanvas.baseY + GameCanvas.groundOffset - level * GameCanvas.halfCell;
            } else
            {
                return -10;
            }
        }
        // Facing left reverses the measurement: x becomes screenWidth - x, so x = 0 reads the
        // right edge.
        if(GameCanvas.facingLeft != 0)
            x = (x - GameCanvas.screenWidth) * -1;
        if(x <= GameCanvas.screenWidth && x >= 0)
        {
            column = (x + GameCanvas.scrollOffset) / GameCanvas.cellSize;
            level = GameCanvas.groundLevel;
            // moveScroll adds each column's change to groundLevel as the column arrives, so the
            // current column is already counted and the sum starts at the next one.
            for(int i = 1; i < column + 1; i++)
                level += GameCanvas.terrain[1][(GameCanvas.scrollColumn + i) % 48];

            // This lookup adds scrollColumn to column, like the height sum above.
            if(GameCanvas.terrain[0][(GameCanvas.scrollColumn + column) % 48] == 1)
                return GameCanvas.baseY + GameCanvas.groundOffset - GameCanvas.halfCell * level + GameCanvas.playerLift - (GameCanvas.scrollOffset + x) % GameCanvas.cellSize / 2;
            if(GameCanvas.terrain[0][(GameCanvas.scrollColumn + column) % 48] == 2)
                return (GameCanvas.baseY + GameCanvas.groundOffset - level * GameCanvas.halfCell - GameCanvas.halfCell) + GameCanvas.playerLift + (GameCanvas.scrollOffset + x) % GameCanvas.cellSize / 2;
            else
                return GameCanvas.baseY + GameCanvas.groundOffset - level * GameCanvas.halfCell + GameCanvas.playerLift;
        } else
        {
            return -10;
        }
    }

    /**
     * Acts only in modes 0, 1 and 8 and outside fever state 3. It stores j in fadeMin and, when no
     * zoom request is pending, records request i (1 or 2) and starts fading. fadeMin is
     * overwritten even when the request itself is refused, and any other i sets only fadeMin.
     */
    public final void scheduleBonus(int i, int j)
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(GameCanvas.gameMode == 8 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 0)
            if(GameCanvas.feverState != 3)
            {
                GameCanvas.fadeMin = (byte)j;
                if(i == 1 && GameCanvas.zoomRequest == 0)
                {
                    GameCanvas.zoomRequest = 1;
                    GameCanvas.fading = true;
                }
                if(i == 2 && GameCanvas.zoomRequest == 0)
                {
                    GameCanvas.zoomRequest = 2;
                    GameCanvas.fading = true;
                }
            }
    }

    /**
     * Changes speed through speedStep. i = 0 steps down. i = 1 steps up along three curves: step/2
     * + 10 up to step 101 (speed 60), then 60 + (step-100)/10 up to 201 (70), then 70 +
     * (step-200)/7 up to 351 (91); above 350 nothing changes. i = 3 sets speed to j rounded down
     * to tens, with a matching step. i = 4 adds j steps and caps speed at 100. Every call then
     * runs updateSpeed.
     */
    public final void setTimeLimit(int i, int j)
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        if(i == 0)
        {
            // Step 51 gives speed 51/2 + 10 = 35.
            GameCanvas.speedStep--;
            GameCanvas.speed = (short)(GameCanvas.speedStep / 2 + 10);
        } else
        if(i == 1)
        {
            if(GameCanvas.speedStep <= 100)
            {
                GameCanvas.speedStep++;
                GameCanvas.speed = (short)(GameCanvas.speedStep / 2 + 10);
            } else
            if(GameCanvas.speedStep <= 200)
            {
                GameCanvas.speedStep++;
                GameCanvas.speed = (short)(60 + (GameCanvas.speedStep - 100) / 10);
            } else
            if(GameCanvas.speedStep <= 350)
            {
                GameCanvas.speedStep++;
                GameCanvas.speed = (short)(70 + (GameCanvas.speedStep - 200) / 7);
            }
            // After a rise past speed 30 while on the ground, outside fever and with no request
            // pending, zoom levels below 6 request change 2. Levels above 6 request change 1, in
            // modes 0, 1 and 8 only.
            if(GameCanvas.speed > 30 && GameCanvas.playerState == 0 && GameCanvas.feverState == 0 && GameCanvas.zoomRequest == 0)
                if(GameCanvas.zoomLevel < 6)
                {
                    scheduleBonus(2, 6);
                } else
                if(GameCanvas.zoomLevel > 6)
                {
                    if(GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1 || GameCanvas.gameMode == 8)
                        scheduleBonus(1, 6);
                }
            if(GameCanvas.speed == 30)
                scheduleBonus(2, 6);
            else
            if(GameCanvas.speed == 100)
                GameCanvas.speedEffect = 2;
            // The popup fires when the new step is a multiple of 100, which on this path means
            // 100, 200 and 300.
            if(GameCanvas.speedStep % 100 == 0 && GameCanvas.speedStep >= 60)
            {
                GameCanvas.speedPopup = 1;
                GameCanvas.speedPopupTimer = 7;
                GameCanvas.speedPopupValue = GameCanvas.speedStep;
            }
        } else
        if(i == 3)
        {
            // Speeds below 60 map to step 2*speed - 9, so 30 gives 51. Speeds 60 to 69 give 181,
            // 80 gives 251 and 90 gives 301. Speeds in the 70s and 100 or more leave speedStep as
            // it was.
            GameCanvas.speed = (short)(j / 10 * 10);
            if(GameCanvas.speed < 60)
                GameCanvas.speedStep = (short)(2 * GameCanvas.speed - 9);
            else
            if(GameCanvas.speed < 70)
                GameCanvas.speedStep = 181;
            else
            if(GameCanvas.speed == 80)
                GameCanvas.speedStep = 251;
            else
            if(GameCanvas.speed == 90)
                GameCanvas.speedStep = 301;
        } else
        if(i == 4)
        {
            GameCanvas.speedStep += j;
            GameCanvas.speed = (short)(GameCanvas.speedStep / 2 + 10);
            if(GameCanvas.speed > 100)
                GameCanvas.speed = 100;
        }
        updateSpeed();
        // bestSpeedStep tracks only steps reached outside fever while scrolling is not frozen.
        if(GameCanvas.feverState == 0)
            if(GameCanvas.speedStep > GameCanvas.bestSpeedStep)
                if(GameCanvas.scrollFrozen == 0)
                    GameCanvas.bestSpeedStep = GameCanvas.speedStep;
    }

    /**
     * Raises speed by one step through setTimeLimit(1, 0) while play runs, less often as speed
     * grows. Below a mode's first threshold it steps on every call; above it, only when
     * frameCounter is a multiple of that band's divisor. In modes 3, 4 and 5 the first band is a
     * separate test before the chain, so a slow run can step twice in one call. Modes 0, 7 and any
     * others share the last table, where stages 1 to 4 of mode 0 climb more slowly through speeds
     * 40 to 59.
     */
    public final void accelerate()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        if(isRunning() == 1)
            if(GameCanvas.gameMode == 5)
            {
                if(GameCanvas.speed < 40)
                    setTimeLimit(1, 0);
                if(GameCanvas.speed < 50)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 60)
                {
                    if(GameCanvas.frameCounter % 50 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 8 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 400 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 2)
            {
                if(GameCanvas.speed < 40)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 50)
                {
                    if(GameCanvas.frameCounter % 10 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 60)
                {
                    if(GameCanvas.frameCounter % 10 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 30 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 100 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 150 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 200 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 3)
            {
                if(GameCanvas.speed < 40)
                    setTimeLimit(1, 0);
                if(GameCanvas.speed < 50)
                {
                    if(GameCanvas.frameCounter % 5 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 60)
                {
                    if(GameCanvas.frameCounter % 5 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 5 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 150 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 200 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 4)
            {
                if(GameCanvas.speed < 50)
                {
                    if(GameCanvas.frameCounter % 50 == 0)
                        setTimeLimit(1, 0);
                }
                if(GameCanvas.speed < 60)
                {
                    if(GameCanvas.frameCounter % 50 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 50 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 100 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 200 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 400 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 6)
            {
                if(GameCanvas.speed < 20)
                {
                    if(GameCanvas.frameCounter % 50 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 30)
                {
                    if(GameCanvas.frameCounter % 100 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 40)
                {
                    if(GameCanvas.frameCounter % 150 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 50)
                {
                    if(GameCanvas.frameCounter % 200 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 60 && GameCanvas.frameCounter % 250 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 1)
            {
                if(GameCanvas.speed < 40)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 50)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 60)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 3 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 15 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.gameMode == 8)
            {
                if(GameCanvas.speed < 40)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 50)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 60)
                    setTimeLimit(1, 0);
                else
                if(GameCanvas.speed < 70)
                {
                    if(GameCanvas.frameCounter % 3 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 80)
                {
                    if(GameCanvas.frameCounter % 10 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 90)
                {
                    if(GameCanvas.frameCounter % 20 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 15 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.speed < 40)
                setTimeLimit(1, 0);
            else
            if(GameCanvas.speed < 50)
            {
                if(GameCanvas.gameMode != 0 || GameCanvas.stage >= 5)
                {
                    setTimeLimit(1, 0);
                } else
                {
                    if(GameCanvas.frameCounter % 5 == 0)
                        setTimeLimit(1, 0);
                }
            } else
            if(GameCanvas.speed < 60)
            {
                if(GameCanvas.gameMode == 0 && GameCanvas.stage < 5)
                {
                    if(GameCanvas.frameCounter % 8 == 0)
                        setTimeLimit(1, 0);
                } else
                if(GameCanvas.frameCounter % 2 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.speed < 70)
            {
                if(GameCanvas.frameCounter % 10 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.speed < 80)
            {
                if(GameCanvas.frameCounter % 20 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.speed < 90)
            {
                if(GameCanvas.frameCounter % 20 == 0)
                    setTimeLimit(1, 0);
            } else
            if(GameCanvas.speed < 100 && GameCanvas.frameCounter % 15 == 0)
                setTimeLimit(1, 0);
    }

    /**
     * Derives runSpeed from cellSize and speed. In fever it is four fifths of a cell (160 for
     * cellSize 200). Otherwise it is cellSize/5 + speed/5*(cellSize/10)/5; for cellSize 200 at
     * speed 10 that is 40 + 2*20/5 = 48. It is capped at one cell. When speed is a multiple of 10,
     * the frame delay becomes baseSpeed + (2 - speedLevel)*50 - speedLevel*5 - speed +
     * offsetSpeed, so a higher speed or speedLevel shortens it.
     */
    public final void updateSpeed()
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        if(GameCanvas.feverState > 0)
            GameCanvas.runSpeed = (short)(GameCanvas.cellSize / 5 * 4);
        else
            GameCanvas.runSpeed = (short)(GameCanvas.cellSize / 5 + GameCanvas.speed / 5 * (GameCanvas.cellSize / 10) / 5);
        if(GameCanvas.runSpeed > GameCanvas.cellSize)
            GameCanvas.runSpeed = GameCanvas.cellSize;
        if(GameCanvas.speed % 10 == 0)
            canvas.setFrameDelay(GameCanvas.baseSpeed + (2 - GameCanvas.speedLevel) * 50 - GameCanvas.speedLevel * 5 - GameCanvas.speed + GameCanvas.offsetSpeed);
    }

    /**
     * Drives the fever sequence. i = 0 without autoPlay starts it: control off, speed and step
     * saved, speed 30 and zoom request 1. Later calls move state 1 to state 2 once zoomLevel is 3
     * or less (speed 80, step 350). State 2 counts ten calls, then enters state 3 with zoom
     * request 2. While fever is active, the call returns as long as feverGauge is above 0 and i is
     * not 1. Otherwise fever ends, restoring speed and control, so i = 1 always ends an active
     * fever.
     */
    public final void handleRetry(int i)
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        if(i == 0 && GameCanvas.autoPlay != 1)
        {
            GameCanvas.controlEnabled = 0;
            GameCanvas.feverState = 1;
            GameCanvas.feverTimer = 0;
            GameCanvas.savedSpeed = GameCanvas.speed;
            GameCanvas.savedSpeedStep = GameCanvas.speedStep;
            setTimeLimit(3, 30);
            scheduleBonus(1, 3);
            return;
        } else
        if(GameCanvas.feverState == 1 && GameCanvas.zoomLevel <= 3)
        {
            setTimeLimit(3, 80);
            GameCanvas.speedStep = 350;
            GameCanvas.feverState = 2;
        }
        if(GameCanvas.feverState == 2)
            GameCanvas.feverTimer++;
        if(GameCanvas.feverTimer == 10 && GameCanvas.feverState == 2)
        {
            GameCanvas.speedEffect = 1;
            // The request is made before feverState becomes 3, because scheduleBonus ignores calls
            // in state 3.
            scheduleBonus(2, 7);
            GameCanvas.feverState = 3;
        }
        if(GameCanvas.feverState != 0)
            if(GameCanvas.feverGauge > 0 && i != 1)
                return;
            else
            {
                GameCanvas.controlEnabled = 1;
                GameCanvas.menuOpen = 0;
                GameCanvas.feverEnded = 1;
                // speedStep is restored first, but setTimeLimit(3, ...) then replaces it for saved
                // speeds outside the 70s and below 100.
                GameCanvas.speedStep = GameCanvas.savedSpeedStep;
                setTimeLimit(3, GameCanvas.savedSpeed);
                GameCanvas.feverState = 0;
                GameCanvas.feverTimer = 0;
                GameCanvas.speedEffect = 0;
                scheduleBonus(2, 6);
                return;
            }
    }

    /**
     * Queues the terrain-derived action at the slot that findNoteSlot returns, as mode 1 does in
     * onNoteKey. It writes only into an empty ring slot, and it checks neither inputLocked nor
     * whether play runs.
     */
    public final void autoAssignNote()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        byte slot = (byte)findNoteSlot();
        GameCanvas.noteSlot = slot;
        if(GameCanvas.noteSlot > 0)
        {
            int i = pickAutoAction();
            if(GameCanvas.noteQueue[(GameCanvas.noteHead + GameCanvas.noteSlot) % 15] == 0 && i > 0)
            {
                GameCanvas.inputLocked = 1;
                GameCanvas.noteQueue[(GameCanvas.noteHead + GameCanvas.noteSlot) % 15] = (byte)i;
                GameCanvas.inputScroll = GameCanvas.scrollOffset;
                GameCanvas.inputTimer = 0;
            }
        }
    }

    /**
     * When streamMap is 1, flags the lanes for update. For event 1 it also loads the next terrain
     * block once scrollColumn is 14 columns into either 24-column half (14 or 38). loadLaneData
     * then writes the half the player is not in.
     */
    public final void onTick(int i)
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        if(GameCanvas.streamMap == 1)
        {
            GameCanvas.laneUpdateFlag = 1;
            switch(i)
            {
            default:
                break;

            case 1: // '\001'
                if(GameCanvas.scrollColumn % 24 + 9 == 23)
                    loadLaneData(1);
                break;
            }
        }
    }

    /**
     * i = 0 clears both terrain halves; i = 1 copies the next block into the half not holding
     * scrollColumn. Mode 0 follows the stage's stageBlockOrder, treats negative entries as mission
     * markers through fillBlockRow, and places the goal after the last block. Modes 1 and 8 copy
     * random blocks, and other modes do nothing. Row r of a block sits at bytes r*24 to r*24 + 23.
     */
    public final void loadLaneData(int i)
    {
        if(guard11 != ChecksumTable.entries[11]) return; //VALIDATION
        if(GameCanvas.gameMode == 0)
        {
            switch(i)
            {
            default:
                break;

            case 0: // '\0'
                for(int j = 0; j < 2; j++)
                {
                    for(int row = 0; row < 2; row++)
                    {
                        for(int col = 0; col < 24; col++)
                            GameCanvas.terrain[row][col + j * 24] = 0;

                    }

                }

                GameCanvas.blockIndex = 0;
                break;

            case 1: // '\001'
                if(GameCanvas.stageFinished == 0)
                {
                    // blockIndex counts the blocks placed. Reaching stageBlockCount places the
                    // goal, and stageFinished stops further loads, with blockIndex ending one past
                    // the count.
                    if(GameCanvas.blockIndex == GameCanvas.stageBlockCount)
                    {
                        placeGoal();
                        GameCanvas.stageFinished = 1;
                        GameCanvas.itemsEnabled = 0;
                    } else
                    if(GameCanvas.blockIndex <= GameCanvas.stageBlockCount - 1 && GameCanvas.stageBlockOrder[GameCanvas.stage - 1][GameCanvas.blockIndex] < 0)
                    {
                        fillBlockRow(GameCanvas.stageBlockOrder[GameCanvas.stage - 1][GameCanvas.blockIndex]);
                        GameCanvas.itemsEnabled = 0;
                    } else
                    {
                        for(int row = 0; row < 2; row++)
                        {
                            // 24 * (1 - scrollColumn / 24) is 24 while scrollColumn is 0 to 23 and
                            // 0 while it is 24 to 47, so scrollColumn 14 writes columns 24 to 47.
                            for(int col = 0; col < 24; col++)
                                GameCanvas.terrain[row][24 * (1 - GameCanvas.scrollColumn / 24) + col] = GameCanvas.mapBlocks[GameCanvas.stageBlockOrder[GameCanvas.stage - 1][GameCanvas.blockIndex]][row * 24 + col];

                        }

                    }
                    GameCanvas.blockIndex++;
                }
                break;
            }
        } else
        if(GameCanvas.gameMode == 1 || GameCanvas.gameMode == 8)
            switch(i)
            {
            default:
                break;

            case 0: // '\0'
                for(int l = 0; l < 2; l++)
                {
                    for(int row = 0; row < 2; row++)
                    {
                        for(int col = 0; col < 24; col++)
                            GameCanvas.terrain[row][col + l * 24] = 0;

                    }

                }

                break;

            case 1: // '\001'
                if(GameCanvas.stageFinished == 0)
                {
                    // Block ids come from randomInt(20, 90), and 62 and 63 are replaced by 66, so
                    // neither appears in modes 1 and 8.
                    GameCanvas.randomBlock = (byte)GameCanvas.randomInt(20, 90);
                    if(GameCanvas.randomBlock == 62 || GameCanvas.randomBlock == 63)
                        GameCanvas.randomBlock = (byte)66;
                    for(int row = 0; row < 2; row++)
                    {
                        for(int col = 0; col < 24; col++)
                            GameCanvas.terrain[row][24 * (1 - GameCanvas.scrollColumn / 24) + col] = GameCanvas.mapBlocks[GameCanvas.randomBlock][row * 24 + col];

                    }

                }
                break;
            }
    }

    /**
     * Zeroes all 48 columns of both terrain rows and marks every item slot empty. Slots 0 to 17
     * are written twice through i % 30.
     */
    public final void clearMap()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        for(int i = 0; i < 48; i++)
        {
            GameCanvas.terrain[0][i] = 0;
            GameCanvas.terrain[1][i] = 0;
            GameCanvas.itemSlots[i % 30] = 1;
        }

    }

    /**
     * Fills the far half with flat, empty columns except column 12, which gets code 90 - i/10.
     * Because i is negative, -23 gives 90 + 2 = 92, and missionLevel becomes 23 % 10 = 3.
     * checkGoal and handleDialogKey index their tables with missionLevel - 1, so the last digit
     * must be 1 or more.
     */
    public final void fillBlockRow(int i)
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        int j = 24 * (1 - GameCanvas.scrollColumn / 24);
        for(int k = 0; k < 24; k++)
            if(k == 12)
            {
                GameCanvas.terrain[0][(j + k) % 48] = (byte)(90 + -1 * (i / 10));
                GameCanvas.terrain[1][(j + k) % 48] = 0;
            } else
            {
                GameCanvas.terrain[0][(j + k) % 48] = 0;
                GameCanvas.terrain[1][(j + k) % 48] = 0;
            }

        GameCanvas.missionLevel = (short)((-1 * i) % 10);
    }

    /**
     * Marks a sub-game of mode i as pending (subGameState 1), halts play behind a message, and
     * ends any fever through handleRetry(1). subGameStarted blocks repeat calls until startStage
     * or handleDialogKey clears it. enterSubGame performs the actual switch.
     */
    public final void startLoadGame(int i)
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        if(GameCanvas.subGameStarted == 0)
        {
            GameCanvas.subGameState = 1;
            GameCanvas.subGameMode = (byte)i;
            GameCanvas.messageShown = 1;
            GameCanvas.dialogType = 0;
            GameCanvas.gameHalted = 1;
            GameCanvas.subGameStarted = 1;
            handleRetry(1);
        }
    }

    /**
     * Switches a pending sub-game in. The main run's speed, item count, combo, health, maxHealth
     * and distance are saved first. Mode 1 then keeps the current stage with a fresh combo and a
     * cleared map. Other modes run startStage, which restores health and distance from those
     * copies. handleDialogKey case 6 uses the saved speed, items and combo to resume the main run.
     */
    public final void enterSubGame()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        if(GameCanvas.subGameState == 1)
        {
            GameCanvas.subGameState = 2;
            GameCanvas.gameMode = GameCanvas.subGameMode;
            GameCanvas.savedSpeed = GameCanvas.speed;
            GameCanvas.savedItemCount = GameCanvas.itemCount;
            GameCanvas.savedCombo = GameCanvas.combo;
            GameCanvas.savedHealth = GameCanvas.health;
            GameCanvas.savedMaxHealth = GameCanvas.maxHealth;
            GameCanvas.savedDistance = GameCanvas.distance;
            if(GameCanvas.gameMode == 1)
            {
                GameCanvas.combo = 0;
                GameCanvas.itemCount = 0;
                GameCanvas.hitLeft = (short)(GameCanvas.cellSize * 2);
                GameCanvas.hitRight = (short)(GameCanvas.cellSize * 3);
                GameCanvas.hitTop = (short)(GameCanvas.baseY + GameCanvas.groundOffset - GameCanvas.halfCell);
                GameCanvas.hitBottom = (short)(GameCanvas.baseY + GameCanvas.groundOffset + GameCanvas.halfCell);
                openIntroDialog();
                clearMap();
            } else
            {
                startStage();
                // startStage has already opened the dialog, so this call repeats the same
                // assignments.
                openIntroDialog();
            }
            if(GameCanvas.gameMode == 6)
                GameCanvas.hazardsEnabled = 0;
        }
    }

    /**
     * Returns 1 and halts play behind a message when the sub-game's mission target for
     * missionLevel is met. Mode 1 needs combo equal to the target; modes 2 to 6 need the jump,
     * dodge or item count at or above it. The first clear of a mode records it and shows dialog 5;
     * later clears show dialog 6. Mode 0 and other modes return 0.
     */
    public final int checkGoal()
    {
        if(guard12 != ChecksumTable.entries[12]) return 0; //VALIDATION
        switch(GameCanvas.gameMode)
        {
        case 1: // '\001'
            if(GameCanvas.combo == GameCanvas.missionTarget1[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                // saveRecord runs on every clear, including repeat clears.
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;

        case 2: // '\002'
            if(GameCanvas.jumpCount >= GameCanvas.missionTarget2[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;

        case 3: // '\003'
            if(GameCanvas.dodgeCount >= GameCanvas.missionTarget3[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;

        case 4: // '\004'
            if(GameCanvas.itemCount >= GameCanvas.missionTarget4[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;

        case 5: // '\005'
            if(GameCanvas.itemCount >= GameCanvas.missionTarget5[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;

        case 6: // '\006'
            if(GameCanvas.itemCount >= GameCanvas.missionTarget6[GameCanvas.missionLevel - 1])
            {
                if(GameCanvas.missionCleared[GameCanvas.gameMode - 1] == 0)
                {
                    GameCanvas.missionCleared[GameCanvas.gameMode - 1] = 1;
                    GameCanvas.dialogType = 5;
                    GameCanvas.clearTimer = 0;
                } else
                if(GameCanvas.dialogType != 5)
                    GameCanvas.dialogType = 6;
                saveRecord();
                GameCanvas.gameHalted = 1;
                GameCanvas.messageShown = 1;
                return 1;
            }
            break;
        }
        return 0;
    }

    /**
     * Clears 36 columns starting at the half not holding scrollColumn, wrapping into the half
     * after it, and puts goal code 81 at the start of that next half. With scrollColumn 14, this
     * clears columns 24 to 47 and 0 to 11 and sets column 0.
     */
    public final void placeGoal()
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        int i = 24 * (1 - GameCanvas.scrollColumn / 24);
        int j;
        for(j = 0; j < 36; j++)
        {
            GameCanvas.terrain[0][(i + j) % 48] = 0;
            GameCanvas.terrain[1][(i + j) % 48] = 0;
        }

        GameCanvas.terrain[0][(i + 24) % 48] = 81;
        // After the loop j is 36, so these lines also clear column 12's height and all of column
        // 13 in the example above.
        GameCanvas.terrain[1][(i + j) % 48] = 0;
        GameCanvas.terrain[0][(i + j + 1) % 48] = 0;
        GameCanvas.terrain[1][(i + j + 1) % 48] = 0;
    }

    /**
     * Scrolls the track by j pixels while play runs: i = 1 moves forwards and i = 0 backwards.
     * Crossing a cell boundary moves scrollColumn one column through the 48-column ring and
     * updates distance, streakDistance, the note queue head and groundLevel. Moving forwards also
     * runs the per-column work of modes 0, 1, 2 and 5. At most one column is taken per call, and
     * the boundary test runs even while play is held.
     */
    public final void moveScroll(int i, int j)
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        if(i == 1)
        {
            if(isRunning() == 1)
                GameCanvas.scrollOffset += j;
            if(GameCanvas.scrollOffset > GameCanvas.cellSize)
            {
                if(GameCanvas.gameMode == 2)
                    stepSequence(1);
                if(GameCanvas.subGameState == 0)
                {
                    GameCanvas.distance++;
                    // distance and streakDistance wrap to 0 past 9,000,000.
                    if(GameCanvas.distance > 9000000)
                        GameCanvas.distance = 0;
                }
                GameCanvas.streakDistance++;
                if(GameCanvas.streakDistance > 9000000)
                    GameCanvas.streakDistance = 0;
                GameCanvas.scrollColumn++;
                GameCanvas.scrollColumn %= 48;
                if(GameCanvas.gameMode == 5)
                    advancePattern();
                if(GameCanvas.gameMode == 0 || GameCanvas.gameMode == 1)
                {
                    collectItem();
                    onTick(1);
                }
                // The head slot is cleared before the head advances. An action queued k slots
                // ahead is then k - 1 ahead, and an expired action cannot come back when the ring
                // wraps.
                GameCanvas.noteQueue[GameCanvas.noteHead] = 0;
                GameCanvas.noteHead++;
                GameCanvas.noteHead %= 15;
                GameCanvas.groundLevel += GameCanvas.terrain[1][GameCanvas.scrollColumn];
                // Keeps the remainder: with cellSize 27, an offset of 25 plus 5 is 30, so one
                // column is taken and 3 pixels remain.
                GameCanvas.scrollOffset %= GameCanvas.cellSize;
            }
        } else
        if(i == 0)
        {
            if(isRunning() == 1)
                GameCanvas.scrollOffset -= j;
            if(GameCanvas.scrollOffset <= 0)
            {
                if(GameCanvas.subGameState == 0 && GameCanvas.distance > 0)
                    GameCanvas.distance--;
                if(GameCanvas.streakDistance > 0)
                    GameCanvas.streakDistance--;
                // Backward steps lower distance and streakDistance down to 0 and move the ring
                // head back one slot. onTick runs here in every mode.
                GameCanvas.scrollColumn = (short)((GameCanvas.scrollColumn + 48 - 1) % 48);
                onTick(1);
                GameCanvas.noteQueue[GameCanvas.noteHead] = 0;
                GameCanvas.noteHead = (short)((GameCanvas.noteHead + 15 - 1) % 15);
                GameCanvas.itemCursor = (short)((GameCanvas.itemCursor + 20 - 1) % 20);
                GameCanvas.groundLevel += GameCanvas.terrain[1][GameCanvas.scrollColumn];
                GameCanvas.scrollOffset += GameCanvas.cellSize;
            }
        }
    }

    // 1 while no menu, pause or message holds the game
    public final int isRunning()
    {
        if(guard8 != ChecksumTable.entries[8]) return 0; //VALIDATION
        if(GameCanvas.menuOpen == 0 && GameCanvas.menuLocked == 0 && GameCanvas.gameHalted == 0 && GameCanvas.messageShown == 0)
            return 1;
        else
            return 0;
    }

    /**
     * Leaves sub-game mode and unfreezes scrolling. cellSize becomes 0, so applyZoom must run
     * before any code divides by cellSize again.
     */
    public final void resetSubGame()
    {
        if(guard12 != ChecksumTable.entries[12]) return; //VALIDATION
        GameCanvas.blockIndex = 0;
        GameCanvas.scrollFrozen = 0;
        GameCanvas.subGameState = 0;
        GameCanvas.frozenScroll = 0;
        GameCanvas.facingLeft = 0;
        GameCanvas.cellSize = 0;
    }

    /**
     * Advances whichever message dialogType shows. Keys -5 and -6 first page through long text;
     * other keys, and these keys on the last page, go on to the per-type rules, where most types
     * treat -6 as -5 and ignore everything else. Types 0 and 3 run through introPages or
     * outroPages, and type 2 leads into type 3 after two presses. Type 4 is the tutorial, type 5
     * waits on clearTimer, and type 6 returns to the main run or finishes the stage.
     */
    public final void handleDialogKey(int i)
    {
        if(guard8 != ChecksumTable.entries[8]) return; //VALIDATION
        if(i == -5 || i == -6)
        {
            // page through the message first
            if(GameCanvas.dialogPage * canvas.tempTextBuffer.lineCountFor(2) + canvas.tempTextBuffer.lineCountFor(2) < canvas.tempTextBuffer.lineCount)
            {
                // Pages hold lineCountFor(2) lines each. With 7 lines at 3 per page, presses go to
                // pages 1 and 2, and the third press resets to page 0 and continues below.
                GameCanvas.dialogPage++;
                return;
            }
            else
                GameCanvas.dialogPage = 0;
        }
        switch(GameCanvas.dialogType)
        {
        case 1: // '\001'
        default:
            break;

        case 0: // '\0'
            if(i == -6)
                i = -5;
            if(i != -5)
                return;
            GameCanvas.dialogStep++;
            // The tables keep the page count in their last two digits, and the game resumes when
            // dialogStep reaches it. subGameMode and missionLevel must both be 1 or more.
            if(GameCanvas.dialogStep == GameCanvas.introPages[GameCanvas.subGameMode - 1][GameCanvas.missionLevel - 1] % 100)
            {
                GameCanvas.messageShown = 0;
                GameCanvas.gameHalted = 0;
                GameCanvas.dialogStep = 0;
                return;
            }
            break;

        case 2: // '\002'
            if(i == -6)
                i = -5;
            if(i != -5)
                return;
            GameCanvas.dialogStep++;
            if(GameCanvas.dialogStep == 2)
            {
                GameCanvas.dialogType = 3;
                GameCanvas.dialogStep = 0;
                return;
            }
            break;

        case 3: // '\003'
            if(i == -6)
                i = -5;
            if(i != -5)
                return;
            GameCanvas.dialogStep++;
            if(GameCanvas.dialogStep == GameCanvas.outroPages[GameCanvas.subGameMode - 1][GameCanvas.missionLevel - 1] % 100)
            {
                GameCanvas.messageShown = 0;
                GameCanvas.gameHalted = 0;
                GameCanvas.dialogStep = 0;
                return;
            }
            break;

        case 4: // '\004'
            // While text remains, a step advances on -5 or -6, or on the digit its tutorial index
            // expects; codes 48 to 54 are the character codes of the digits 0 to 6. Past the text,
            // any key advances.
            if(GameCanvas.tutorialWaitKey[GameCanvas.tutorialIndex] == 0 && GameCanvas.dialogStep <= GameCanvas.tutorialLength[GameCanvas.tutorialIndex] || GameCanvas.tutorialWaitKey[GameCanvas.tutorialIndex] != 0 && GameCanvas.dialogStep < GameCanvas.tutorialLength[GameCanvas.tutorialIndex])
            {
                if(i == -5 || i == -6)
                {
                    GameCanvas.dialogStep++;
                } else
                if(i == 49 && GameCanvas.tutorialIndex == 2)
                    GameCanvas.dialogStep++;
                else
                if(i == 50 && GameCanvas.tutorialIndex == 3)
                    GameCanvas.dialogStep++;
                else
                if(i == 51 && GameCanvas.tutorialIndex == 4)
                    GameCanvas.dialogStep++;
                else
                if(i == 52 && GameCanvas.tutorialIndex == 6)
                    GameCanvas.dialogStep++;
                else
                if(i == 53 && GameCanvas.tutorialIndex == 7)
                    GameCanvas.dialogStep++;
                else
                if(i == 54 && GameCanvas.tutorialIndex == 8)
                    GameCanvas.dialogStep++;
                else
                if(i == 48 && GameCanvas.tutorialIndex == 9)
                    GameCanvas.dialogStep++;
            } else
            {
                GameCanvas.dialogStep++;
            }
            // A step with a wait key closes only when the key matching tutorialKey is pressed, and
            // that key is also played. '1' goes to onNoteKey as 3, '3' as 1, '0' starts fever
            // through handleRetry(0), and other digits go as their value. onNoteKey accepts them
            // because dialogType is still 4. Without a wait key, passing the text closes the
            // message.
            if(GameCanvas.tutorialWaitKey[GameCanvas.tutorialIndex] > 0)
            {
                if(GameCanvas.dialogStep > GameCanvas.tutorialLength[GameCanvas.tutorialIndex] && GameCanvas.messageShown == 1 && i == GameCanvas.tutorialKey[GameCanvas.tutorialIndex])
                {
                    if(i == 49)
                        onNoteKey(3);
                    else
                    if(i == 51)
                        onNoteKey(1);
                    else
                    if(i == 48)
                        handleRetry(0);
                    else
                        onNoteKey(i - 48);
                    GameCanvas.messageShown = 0;
                    GameCanvas.gameHalted = 0;
                    GameCanvas.dialogStep = 0;
                    GameCanvas.clearTimer = 0;
                    GameCanvas.dialogPage = 0;
                    return;
                }
            } else
            if(GameCanvas.dialogStep > GameCanvas.tutorialLength[GameCanvas.tutorialIndex])
            {
                GameCanvas.dialogStep = 0;
                GameCanvas.messageShown = 0;
                GameCanvas.gameHalted = 0;
                GameCanvas.dialogPage = 0;
                return;
            }
            break;

        case 5: // '\005'
            if(i == -6)
                i = -5;
            if(i != -5)
                return;
            // The clear message cannot be dismissed until clearTimer passes 5; checkGoal reset it
            // to 0.
            if(GameCanvas.clearTimer > 5)
            {
                GameCanvas.dialogType = 6;
                GameCanvas.dialogStep = 0;
            }
            break;

        case 6: // '\006'
            if(i == -6)
                i = -5;
            if(i != -5)
                return;
            GameCanvas.dialogStep = 0;
            GameCanvas.messageShown = 0;
            GameCanvas.messageTimer = 0;
            GameCanvas.gameHalted = 0;
            clearNoteQueue();
            // With blocks left in the stage, play switches back to mode 0 on a cleared map with
            // the saved items, combo and speed. Otherwise the stage is finished: the score is
            // added, the stage advances or the ending starts, and the record is saved.
            if(GameCanvas.blockIndex < GameCanvas.stageBlockCount)
            {
                GameCanvas.gameMode = 0;
                GameCanvas.facingLeft = 0;
                GameCanvas.playerState = 0;
                GameCanvas.subGameState = 0;
                GameCanvas.missionLevel = 0;
                GameCanvas.messageShown = 0;
                GameCanvas.scrollOffset = 0;
                GameCanvas.scrollColumn = 0;
                GameCanvas.bgOffset = 0;
                GameCanvas.subGameStarted = 0;
                clearMap();
                GameCanvas.itemCount = GameCanvas.savedItemCount;
                GameCanvas.combo = GameCanvas.savedCombo;
                setTimeLimit(3, GameCanvas.savedSpeed);
            } else
            {
                canvas.stopSe();
                canvas.setStarImages(true);
                GameCanvas.gameState = 2;
                canvas.setFrameDelay(100);
                resetSubGame();
                GameCanvas.itemCount = GameCanvas.savedItemCount;
                GameCanvas.combo = GameCanvas.savedCombo;
                GameCanvas.subGameStarted = 0;
                // For bestSpeedStep 200, maxCombo 15 and 40 items, 255 is added to totalScore;
                // scoreGained is narrowed to short.
                GameCanvas.scoreGained = (short)(GameCanvas.bestSpeedStep + GameCanvas.maxCombo + GameCanvas.itemCount);
                GameCanvas.totalScore += GameCanvas.scoreGained;
                // stage stops at maxStage. Clearing that stage sets stageDone and enters the
                // ending state instead, and the hasContinue value that enterEndingState sets is
                // saved right after.
                if(GameCanvas.stage < GameCanvas.maxStage)
                {
                    GameCanvas.stage++;
                    GameCanvas.savedStage = GameCanvas.stage;
                } else
                {
                    GameCanvas.stageDone = 1;
                    enterEndingState();
                }
                saveRecord();
            }
            break;
        }
    }

    /**
     * Stores j as the current mode's record when it beats i. The new-record effect starts at most
     * once per run, and only when the old record i was above 0, so a first score triggers no
     * effect. Mode 0 and other modes store nothing.
     */
    public final void updateRecord(int i, int j)
    {
        if(guard10 != ChecksumTable.entries[10]) return; //VALIDATION
        if(i < j)
        {
            if(GameCanvas.newRecordFlag == 0 && i > 0)
            {
                GameCanvas.newRecordFlag = 1;
                GameCanvas.newRecordEffect = 1;
                GameCanvas.newRecordAnim = 1;
            }
            int k = j;
            switch(GameCanvas.gameMode)
            {
            case 1: // '\001'
                GameCanvas.recordMode1 = (short)k;
                break;

            case 2: // '\002'
                GameCanvas.recordMode2 = (short)k;
                break;

            case 3: // '\003'
                GameCanvas.recordMode3 = (short)k;
                break;

            case 4: // '\004'
                GameCanvas.recordMode4 = (short)k;
                break;

            case 5: // '\005'
                GameCanvas.recordMode5 = (short)k;
                break;

            case 6: // '\006'
                GameCanvas.recordMode6 = (short)k;
                break;
            }
        }
    }

    /**
     * Writes the record, and returns 0 whenever the guard matches.
     */
    public final int requestSave()
    {
        if(guard10 != ChecksumTable.entries[10]) return 0; //VALIDATION
        int result = 0;
        saveRecord();
        return result;
    }

    /**
     * Writes a single int 0 into the option record store, replacing the newest record or adding
     * the first one.
     */
    public final boolean saveOptions()
    {
        if(guard8 != ChecksumTable.entries[8]) return false; //VALIDATION
        boolean flag = true;
        try
        {
            int values[] = new int[1];
            values[0] = 0;
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream output = new DataOutputStream(buffer);
            for(int i = 0; i < values.length; i++)
                output.writeInt(values[i]);

            byte data[] = buffer.toByteArray();
            javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore("option", true);
            if(store == null)
                return false;
            // getNextRecordID() - 1 is taken as the newest record's id: a store whose only record
            // has id 1 reports 2, which gives 1. This holds while records are only added and never
            // deleted.
            int j = store.getNextRecordID();
            if(j > 0)
                j--;
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(j, data, 0, data.length);
            output.close();
            buffer.close();
        }
        catch(java.lang.Exception e)
        {
            flag = true;
        }
        return flag;
    }

    /**
     * Packs settings and progress into slots 0 to 15 of saveBuffer and writes every slot as one
     * record, replacing the newest record or adding the first. Fields 0 and 3 keep one decimal
     * digit per flag, so each flag must stay within 0 to 9, and the last field in each (savedStage
     * or speedLevel) takes the millions. loadRecord decodes the same layout. Errors are swallowed.
     */
    public final void saveRecord()
    {
        if(guard9 != ChecksumTable.entries[9]) return; //VALIDATION
        try
        {
            GameCanvas.saveVersion = 1;
            // Example: version 1, sound 1, vibration 0, stage done 0, continue 1, tutorial 1 and
            // saved stage 5 pack to 1 + 10 + 10000 + 100000 + 5000000 = 5110011.
            GameCanvas.saveBuffer[0] = GameCanvas.saveVersion + GameCanvas.soundOn * 10 + GameCanvas.vibrationOn * 100 + GameCanvas.stageDone * 1000 + GameCanvas.hasContinue * 10000 + GameCanvas.tutorialOn * 100000 + GameCanvas.savedStage * 1000000;
            GameCanvas.saveBuffer[1] = GameCanvas.playTime;
            GameCanvas.saveBuffer[2] = GameCanvas.totalScore;
            // Same scheme: missions 1 to 6 fill the units through hundred-thousands digits, and
            // speedLevel sits in the millions.
            GameCanvas.saveBuffer[3] = GameCanvas.missionCleared[0] + GameCanvas.missionCleared[1] * 10 + GameCanvas.missionCleared[2] * 100 + GameCanvas.missionCleared[3] * 1000 + GameCanvas.missionCleared[4] * 10000 + GameCanvas.missionCleared[5] * 100000 + GameCanvas.speedLevel * 1000000;
            // Records are stored in mode order 1, 6, 3, 5, 2, 4, each record followed by its combo
            // record; loadRecord must read them in the same order.
            GameCanvas.saveBuffer[4] = GameCanvas.recordMode1;
            GameCanvas.saveBuffer[5] = GameCanvas.comboRecordMode1;
            GameCanvas.saveBuffer[6] = GameCanvas.recordMode6;
            GameCanvas.saveBuffer[7] = GameCanvas.comboRecordMode6;
            GameCanvas.saveBuffer[8] = GameCanvas.recordMode3;
            GameCanvas.saveBuffer[9] = GameCanvas.comboRecordMode3;
            GameCanvas.saveBuffer[10] = GameCanvas.recordMode5;
            GameCanvas.saveBuffer[11] = GameCanvas.comboRecordMode5;
            GameCanvas.saveBuffer[12] = GameCanvas.recordMode2;
            GameCanvas.saveBuffer[13] = GameCanvas.comboRecordMode2;
            GameCanvas.saveBuffer[14] = GameCanvas.recordMode4;
            GameCanvas.saveBuffer[15] = GameCanvas.comboRecordMode4;
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(buffer);
            for(int i = 0; i < GameCanvas.saveBuffer.length; i++)
                output.writeInt(GameCanvas.saveBuffer[i]);

            byte data[] = buffer.toByteArray();
            javax.microedition.rms.RecordStore store = RecordStore.openRecordStore("Sketcher", true);
            if(store == null)
                return;
            int j = store.getNextRecordID();
            if(j > 0)
                j--;
            if(store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(j, data, 0, data.length);
            output.close();
            buffer.close();
        }
        catch(java.lang.Exception e)
        {
            return;
        }
        return;
    }

    /**
     * Reads the newest record of the store that saveRecord writes, creating the store if needed,
     * and unpacks it into the GameCanvas fields. An empty store changes nothing. A short record
     * ends the int reads early and leaves the remaining saveBuffer slots with their earlier
     * values; decoding still runs.
     */
    public final void loadRecord()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        try
        {
            javax.microedition.rms.RecordStore store = RecordStore.openRecordStore("Sketcher", true);
            if(store.getNumRecords() > 0)
            {
                // The newest-id rule matches saveRecord, so this reads the record that saveRecord
                // last wrote.
                int i = store.getNextRecordID();
                if(i > 0)
                    i--;
                byte record[] = store.getRecord(i);
                if(record != null)
                {
                    java.io.ByteArrayInputStream bytes = new java.io.ByteArrayInputStream(record);
                    java.io.DataInputStream input = new DataInputStream(bytes);
                    try
                    {
                        for(int j = 0; j < 16; j++)
                            GameCanvas.saveBuffer[j] = input.readInt();

                        System.gc();
                    }
                    catch(java.io.IOException ioexception) { }
                    // Decoding 5110011 gives version 1, sound 1, vibration 0, stage done 0,
                    // continue 1, tutorial 1 and saved stage 5. totalScore and the records are
                    // narrowed to short.
                    GameCanvas.saveVersion = (byte)(GameCanvas.saveBuffer[0] % 10);
                    GameCanvas.soundOn = (byte)(GameCanvas.saveBuffer[0] % 100 / 10);
                    GameCanvas.vibrationOn = (byte)(GameCanvas.saveBuffer[0] % 1000 / 100);
                    GameCanvas.stageDone = (byte)(GameCanvas.saveBuffer[0] % 10000 / 1000);
                    GameCanvas.hasContinue = (byte)(GameCanvas.saveBuffer[0] % 100000 / 10000);
                    GameCanvas.tutorialOn = (byte)(GameCanvas.saveBuffer[0] % 1000000 / 100000);
                    GameCanvas.savedStage = (byte)(GameCanvas.saveBuffer[0] / 1000000);
                    GameCanvas.totalScore = (short)GameCanvas.saveBuffer[2];
                    GameCanvas.recordMode1 = (short)GameCanvas.saveBuffer[4];
                    GameCanvas.comboRecordMode1 = (short)GameCanvas.saveBuffer[5];
                    GameCanvas.recordMode6 = (short)GameCanvas.saveBuffer[6];
                    GameCanvas.comboRecordMode6 = (short)GameCanvas.saveBuffer[7];
                    GameCanvas.recordMode3 = (short)GameCanvas.saveBuffer[8];
                    GameCanvas.comboRecordMode3 = (short)GameCanvas.saveBuffer[9];
                    GameCanvas.recordMode5 = (short)GameCanvas.saveBuffer[10];
                    GameCanvas.comboRecordMode5 = (short)GameCanvas.saveBuffer[11];
                    GameCanvas.recordMode2 = (short)GameCanvas.saveBuffer[12];
                    GameCanvas.comboRecordMode2 = (short)GameCanvas.saveBuffer[13];
                    GameCanvas.recordMode4 = (short)GameCanvas.saveBuffer[14];
                    GameCanvas.comboRecordMode4 = (short)GameCanvas.saveBuffer[15];
                    GameCanvas.playTime = (short)GameCanvas.saveBuffer[1];
                    // speedLevel is the millions digit of field 3, and the six missions are its
                    // lower six digits.
                    GameCanvas.speedLevel = (short)(GameCanvas.saveBuffer[3] % 10000000 / 1000000);
                    GameCanvas.missionCleared[0] = (byte)(GameCanvas.saveBuffer[3] % 10);
                    GameCanvas.missionCleared[1] = (byte)(GameCanvas.saveBuffer[3] % 100 / 10);
                    GameCanvas.missionCleared[2] = (byte)(GameCanvas.saveBuffer[3] % 1000 / 100);
                    GameCanvas.missionCleared[3] = (byte)(GameCanvas.saveBuffer[3] % 10000 / 1000);
                    GameCanvas.missionCleared[4] = (byte)(GameCanvas.saveBuffer[3] % 100000 / 10000);
                    GameCanvas.missionCleared[5] = (byte)(GameCanvas.saveBuffer[3] % 1000000 / 100000);
                }
            }
        }
        catch(java.lang.Exception e)
        {
            return;
        }
    }

    /**
     * Reports whether the newest record of the save store can be read. Opening the store creates
     * an empty one when none exists, and any error reports false.
     */
    public final boolean hasSavedRecord()
    {
        if(guard9 != ChecksumTable.entries[9]) return false; //VALIDATION
        try
        {
            javax.microedition.rms.RecordStore store = RecordStore.openRecordStore("Sketcher", true);
            if(store.getNumRecords() > 0)
            {
                int i = store.getNextRecordID();
                if(i > 0)
                    i--;
                byte record[] = store.getRecord(i);
                if(record != null)
                    return true;
                else
                    return false;
            } else
            {
                return false;
            }
        }
        catch(java.lang.Exception e)
        {
            return false;
        }
    }

    /**
     * Reads the save first; its version digit decides between the saved values and the
     * defaults.
     */
    public final int initRecord()
    {
        if(guard11 != ChecksumTable.entries[11]) return 0; //VALIDATION
        int result = 0;
        loadRecord();
        // When the store is empty, loadRecord leaves saveVersion as it was. A version of 1 reads
        // the record a second time. Any other version turns sound, vibration and the tutorial on
        // and sets speedLevel 0, without saving.
        if(GameCanvas.saveVersion == 1)
        {
            loadRecord();
            return result;
        } else
        {
            GameCanvas.soundOn = 1;
            GameCanvas.vibrationOn = 1;
            GameCanvas.tutorialOn = 1;
            GameCanvas.speedLevel = 0;
            return result;
        }
    }

    /**
     * Clears continue, saved stage and total score, and writes the record at once so the cleared
     * progress persists.
     */
    public final void resetProgress()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        GameCanvas.hasContinue = 0;
        GameCanvas.savedStage = 0;
        GameCanvas.totalScore = 0;
        saveRecord();
    }

    /**
     * Returns to play from a menu or message. It clears every flag that isRunning checks, restarts
     * the menu cursor and frame counter, and sets the frame delay back to 100.
     */
    public final void resumePlay()
    {
        if(guard13 != ChecksumTable.entries[13]) return; //VALIDATION
        canvas.setFrameDelay(100);
        GameCanvas.menuIndex = 0;
        GameCanvas.frameCounter = 0;
        GameCanvas.gameHalted = 0;
        GameCanvas.menuLocked = 0;
        GameCanvas.menuOpen = 0;
        GameCanvas.messageShown = 0;
    }
}
