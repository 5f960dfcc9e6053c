/*
 * Runs one worker thread that, on each pass, rotates the key masks, ticks the text screen and then
 * acts on the phase in state[1]: it fills a level's resource table, loads its assets one step per
 * pass, resets the round, plays it in fixed 20 ms steps, and handles pause, resume and unload.
 * Almost all game data lives in static fields, and the int array state holds most of it, with each
 * slot's meaning set by its index. updateGame moves the actors, gauges and camera. render,
 * drawGame and drawHud then read the same fields to paint the world and the HUD. init must run
 * before start, because run reads state, renderer and navigator from the first pass. onEvent edits
 * screen slots and picks the next level in answer to event codes.
 */
import java.util.Random;

/**
 * Core game engine. Owns the main update/render thread, the level-state
 * machine, sprite rendering, and per-event hooks.
 */
public class GameLoop
  implements Runnable
{
  // ---------------- Level identifiers (state[5]) ----------------
  static final int LEVEL_RABBIT_RACE = 1;
  static final int LEVEL_DRAG_STRIP = 2;
  static final int LEVEL_NIGHT_RIDE = 3;

  // ---------------- Game-loop phases (state[1]) ----------------
  static final int PHASE_QUIT = 0;
  static final int PHASE_LOAD_LEVEL = 1;
  static final int PHASE_LOAD_ASSETS = 2;
  static final int PHASE_GAMEPLAY = 3;
  static final int PHASE_GAME_UPDATE = 4;
  static final int PHASE_GAME_PAUSED = 5;
  static final int PHASE_GAME_RESUME = 6;
  static final int PHASE_IDLE = 7;
  static final int PHASE_UNLOAD = 8;

  /**
   * Told to quit once the loop ends, then set to null.
   */
  private static GameMIDlet    midlet;
  private static GameCanvas    renderer;
  private static TextScreen    navigator;
  /**
   * Set while loading or updating. render clears it, and while paused it copies navigator.drawing.
   */
  public  static boolean       busy;
  /**
   * Slots by index, as used below: 0 keeps run looping while 0; 1 phase; 5 level; 7 asset-load
   * step; 8 load-step total; 9-15 resource table from loadLevel; 16 gameplay sub-state; 18-20
   * shown message id, time left in ms and font; 21 pre-roll timer; 22 time gauge and 24 its
   * maximum; 23 power gauge and 25 its maximum; 26 camera lead in pixels; 27 result message; 28
   * score; 29 distance; 30 level-two counter; 33-35 level scores; 36 their sum.
   */
  public  static int[]         state;
  /**
   * Texts for the result and progress views. updateGame and onEvent fill slots 0 to 4, and
   * drawProgress shows slots 0 and 1.
   */
  public  static String[]      messages;
  private static Thread        thread;
  /**
   * Each long holds a renderer slot in bits 0-7, a width in bits 8-15 and a height in bits 16-23.
   * drawGame reads the width and height fields.
   */
  private static long[]        images;       // packed image metadata
  /**
   * Each cell int holds an index in bits 0-7, a signed x offset in bits 8-17, a signed y offset in
   * bits 18-27 and a nested-sprite flag in bit 28. drawSprite decodes these fields.
   */
  private static Character[]   sprites;      // sprite definitions (cell grids)
  public  static Character[]   extraSprites; // secondary sprite pool
  /**
   * Polyline shapes picked by the upper 16 bits of a carLayout entry.
   */
  public  static Character[]   carSprites;   // line path shapes (level 1)
  static Actor                 player;
  private static Actor         opponent;     // second actor (level 1)
  private static Actor         partner;      // second actor (level 3)
  private static Actor         companion;    // second actor (level 2)
  /**
   * Indexed by player.frame: bits 0-7 hold a signed x offset, bits 8-15 a signed y offset, and the
   * upper 16 bits a carSprites index, or -1 for a straight line.
   */
  private static int[]         carLayout;    // per-frame line anchor offsets (level 1)
  private static ResourceLoader loader;
  /**
   * Game-clock milliseconds already used up by 20 ms update steps. It is reset to 0 with the
   * clock.
   */
  private static long          elapsed;
  /**
   * Set by updateGame and acted on by run on its next pass.
   */
  public  static boolean       pausePending;

  // ---------------- Game progress ----------------
  private static int distance;   // elapsed play time (ms)
  /**
   * While true, sub-state 4 copies the game clock into distance. updateGame clears it when a round
   * ends, which freezes the shown time.
   */
  public static boolean scoring;
  /**
   * Count of consecutive result-1 probes. Each third one adds 100 to the score and resets the
   * count.
   */
  private static int   streak;

  // ---------------- Level objects ----------------
  private static Track mainTrack;
  /**
   * Level three runs three tracks side by side. Their probe results move player.lane between 0 and
   * 6.
   */
  private static Track  sideTrack;   // upper track (level 3)
  private static Track  lowerTrack;  // lower track (level 3)
  /**
   * Seeded from the clock, so each run draws a different sequence.
   */
  private static Random  random;

  // ---------------- Camera + AI scratch state ----------------
  static int scrollX;        // viewport X in world space
  /**
   * prevPos and playerPos are in whole pixels, which is position >> 8. Their difference is the
   * camera step.
   */
  static int prevPos;        // last frame player world X
  static int playerPos;      // current player world X
  /**
   * Level one: number of probe results since the last spawn. A boost waits for three of them.
   */
  static int counter;
  /**
   * Level one: player position when the boost began. It is the zero point of the gauge drain.
   */
  static int startPos;
  /**
   * Level one: gauge value at the start of the boost, raised or lowered by later probe results.
   * The drain during the boost subtracts from it.
   */
  static int savedGauge;

  /**
   * Level two: 1 after a result-1 probe, 2 after a result-2 probe, and -1 after a failed attempt.
   * Phase 1 reads it.
   */
  static int lastResult;     // result of the last track probe
  /**
   * Level two: when false, phase 0 skips the companion's setTileFlags and play calls.
   */
  static boolean companionActive;

  public GameLoop()
  {
	thread = null;
	// 37 slots, because the highest index used is 36.
	state = new int[37];
	messages = new String[10];
	random = new Random(System.currentTimeMillis());
  }

  /**
   * Writes the static fields through this. Zeroing state leaves state[0] at 0, so run will loop,
   * and state[7] at 0, so asset loading starts at step 0.
   */
  public void init(GameMIDlet gameMidlet, GameCanvas canvas,
    TextScreen screen)
  {
    this.midlet    = gameMidlet;
    this.renderer   = canvas;
    this.navigator = screen;
    this.busy     = false;
    for (int i = 0; i < this.state.length; i++)
      this.state[i] = 0;
    ResourceLoader.reset(2, 3);
  }

  /**
   * Synchronized so that two callers cannot each see a null thread and start two loops. run sets
   * thread back to null at its end.
   */
  public synchronized void start()
  {
    if (thread == null)
    {
      thread = new Thread(this);
      thread.start();
    }
  }

  /**
   * Loops until state[0] becomes non-zero, then drops its references and quits the midlet. t is
   * the start of the game clock, t2 the time the pause began, and t3 the time of this pass. On the
   * first pass t3 is still 0, so dt equals the whole clock value.
   */
  public void run()
  {
    pausePending = false;
    long t  = 0L;
    long t2 = 0L;
    long t3 = 0L;
    while (state[0] == 0)
    {
      long t4 = t3;
      t3 = System.currentTimeMillis();
      long dt = t3 - t4;
      // pausePending is set at the end of updateGame when one of the pause keys is held. The pause
      // is applied here, one pass later, so the current update batch can finish first.
      if (pausePending)
      {
        // The pause is only applied during gameplay updates. In any other phase the request is
        // dropped.
        if (state[1] == PHASE_GAME_UPDATE)
        {
          t2       = t3;
          state[1] = PHASE_GAME_PAUSED;
          // Sub-states 3 and 7 keep their message so that resume can wrap it again. Every other
          // sub-state clears the message.
          if (state[16] != 3 && state[16] != 7)
            state[18] = 0;
          navigator.reloadView(24);
        }
        pausePending = false;
      }
      // A new non-zero press that differs from the last one is copied into lastPress. Case 10
      // resets lastPress to 0 once the start key is seen.
      if (renderer.heldKeys != renderer.pressedKeys &&
        (renderer.pressedKeys != 0))
      {
        renderer.lastPress = renderer.pressedKeys;
      }
      // The key masks are rotated in this order: the press becomes held, is ORed into downKeys, and
      // then the released keys are cleared from downKeys. Reordering these lines would lose presses
      // or releases that arrive in the same frame.
      renderer.heldKeys     = renderer.pressedKeys;
      renderer.downKeys    |= renderer.heldKeys;
      renderer.pressedKeys  = 0;
      renderer.lastReleasedKeys = renderer.releasedKeys;
      renderer.downKeys    &= ~renderer.lastReleasedKeys;
      renderer.releasedKeys   = 0;
      // The cast to int keeps only the low 32 bits of the difference.
      int fl = (int)(t3 - t);  // time since the game clock was started

      // Update text screen logic
      navigator.tick(fl);

      switch (state[1])
      {
        case PHASE_LOAD_LEVEL:
        {
          // Fills the resource table for the level in state[5]. Loading then starts on the next
          // pass.
          loadLevel(state[5]);
          state[1] = PHASE_LOAD_ASSETS;
		  break;
        }
        // loadAssets does one step per call and moves the phase to PHASE_GAMEPLAY only after its
        // final step. This lets render draw the progress bar between steps.
        case PHASE_LOAD_ASSETS:
        {
          try
          {
			loadAssets();
		  }
          catch (Exception ex)
          {
            // unload sets the phase to PHASE_QUIT and the load step to 0, so nothing further runs
            // before the loop exits.
            unload();
            busy = false;
            messages[0] = ex.getMessage();
            if (messages[0] == null)
              messages[0] = ResourceLoader.texts[84];
            // A non-zero state[0] ends the while loop after this pass, so run then releases its
            // references and calls midlet.quit.
            state[0] = 1;
			break;
          }
          break;
        }
        case PHASE_GAMEPLAY:
        case PHASE_IDLE:
        {
          // Moving the phase straight to PHASE_GAME_UPDATE makes this reset run once per round.
          state[1]           = PHASE_GAME_UPDATE;
          // Sub-state 1 is the camera pre-roll, which hands over to sub-state 10 once the camera
          // is in place.
          state[16]          = 1;    // updateGame cases
          state[19]          = 0;    // time left in showMessage()
          state[18]          = 0;    // Message ID
          state[28]          = 0;    // Score
          scrollX           = 0;
          state[29]          = 0;    // distance
          state[30]          = 0;    // level 2 counter
          // Restarting the game clock at this pass makes dt2 and the shown time count from the
          // round's start.
          t                 = t3;
          elapsed           = 0L;
          distance          = 0;
          scoring           = true;
          streak            = 0;
          switch (state[5])
          {
            case LEVEL_RABBIT_RACE:
            {
              // 2000 ms of waiting before the pre-roll scrolls.
              state[21] = 2000;
              // The camera starts one screen left. The pre-roll adds 2 px per 20 ms step, so it
              // reaches 0 after 120 steps, about 2400 ms after the 2000 ms wait.
              scrollX  = -240;
              player.reset();
              opponent.reset();
              mainTrack.reset();
              state[23] = 0;
              // Both gauges start full: time at 8192 of 8192 and power at 0 of 100. drawHud
              // divides by slots 24 and 25, which are always set here before any update frame is
              // drawn.
              state[22] = 8192;
              state[25] = 100;
              state[24] = 8192;
              break;
            }
            case LEVEL_DRAG_STRIP:
            {
              player.reset();
              companion.reset();
              mainTrack.reset();
              state[23] = 0;
              state[22] = 8192;
              state[25] = 100;
              state[24] = 8192;
              lastResult = 0;
              companionActive = true;
              break;
            }
            case LEVEL_NIGHT_RIDE:
            {
              player.reset();
              partner.reset();
              mainTrack.reset();
              sideTrack.reset();
              lowerTrack.reset();
              // Lane 3 is the middle of the 0..6 range that the night ride uses.
              player.lane = 3;
              state[23] = 0;
              state[22] = 8192;
              // The power gauge maximum here is 400, matching the cap in updateGame.
              state[25] = 400;
              state[24] = 8192;
              break;
            }
          }
          // Positions keep 8 fractional bits, so >> 8 gives pixels. Setting prevPos and playerPos
          // to the same value makes the first camera step 0.
          int p0 = player.position >> 8;
          playerPos = prevPos = p0;
          System.gc();
          break;
        }
        case PHASE_GAME_UPDATE:
        {
          busy = true;
          // The message timer counts down in real milliseconds per pass, not in 20 ms steps. A
          // duration of 0 never expires, because the countdown only runs while the value is
          // positive.
          if (state[19] > 0)
          {
            state[19] -= dt;
            if (state[19] <= 0)
            {
              switch (state[18])
              {
                // Message 22 chains to 23, and 23 chains to 24 before play begins. Sub-state 3
                // sits idle until this chain reaches it.
                case 22:
                  showMessage(23, 1000, 80);
                  break;
                case 23:
                  showMessage(24, 1000, 80);
                  // Resetting the clock here starts the game time at zero when play actually
                  // begins, not when the intro began.
                  state[16] = 4;
                  t         = t3;
                  elapsed   = 0L;
                  break;
                case 25:
                case 26:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                case 47:
                case 48:
                case 49:
                case 50:
                case 51:
                case 52:
                {
                  // Messages 25, 26 and 41-52 are round results. When one of them expires, the
                  // round ends and the result view for the level opens.
                  state[16] = 0; // updateGame to case 0
                  int viewId = 15;
                  switch (state[5])
                  {
                    case LEVEL_DRAG_STRIP:
                      viewId = 16;
                      break;
                    case LEVEL_NIGHT_RIDE:
                      viewId = 17;
                      break;
                  }
                  navigator.reloadView(viewId);
                  break;
                }
                default:
                  // Any other expired message, such as 24 or 38, is simply removed.
                  state[18] = 0;
                  break;
              }
            }
          }
          // dt2 is the game clock in ms. The loops below add 20 ms steps to elapsed until it
          // catches up, so a slow pass runs several steps and a fast one none. For example, with
          // elapsed 40 and dt2 65 one step runs, leaving elapsed at 60.
          long dt2 = (t3 - t);
          switch (state[16])
          {
            case 0:        // Endgame - pause gauges
            {
              busy = false;
              break;
            }
            case 1:        // Initial state: camera pre-roll
            {
              while(elapsed < dt2)
              {
                // One 20 ms pre-roll step.
                elapsed += 20;
                switch (state[5])
                {
                  case LEVEL_RABBIT_RACE:
                    // Camera pre-roll
                    if (state[21] > 0)
                    {
                      // One 20 ms step of the pre-roll timer.
                      state[21] -= 20;
                    }
                    else
                    {
                      // Pre-roll scroll of 2 px per step.
                      scrollX += 2;
                      if (scrollX >= 0)
                      {
                        state[16] = 10;
                        // Message 37 is shown with duration 0, so it stays until sub-state 2
                        // replaces it with message 22.
                        showMessage(37, 0, 80);
                      }
                    }
					break;
                  // Levels two and three have no camera pre-roll.
                  case LEVEL_DRAG_STRIP:
                    state[16] = 10;
                    showMessage(37, 0, 80);
					break;
				  case LEVEL_NIGHT_RIDE:
                    state[16] = 10;
                    showMessage(37, 0, 80);
					break;
                }
              }
              break;
            }
            case 2:        // Show the intro message
            {
              // Starts the 22 → 23 → 24 message chain described above.
              showMessage(22, 1000, 80);
              state[16] = 3;
              break;
            }
            case 4:        // Game update
            case 7:
            {
              // Once a round ends, scoring is false and the shown time stops moving.
              if (scoring)
              {
                distance = (int)dt2;
              }
              while(elapsed < dt2)
              {
                elapsed    += 20;
                try
                {
                  // An exception in one step is dropped and the next step still runs.
                  updateGame();
                }
                catch (Exception ex)
                {}
              }
              break;
            }
            case 5:        // Pick the result message
            {
              // An odd draw moves the result into the upper six messages. For example, 43 becomes
              // 49 and 46 becomes 52. The clamp then keeps it within 41..52.
              if ((randomInt(1000) & 1) == 1)
              {
                state[27] += 6;
              }
              if (state[27] < 41)
              {
                state[27] = 41;
              }
              if (state[27] > 52)
              {
                state[27] = 52;
              }
              showMessage(state[27], 3000, 80);
              // Sub-state 7 keeps updating the world until the 3000 ms result message expires and
              // the round-end case above runs.
              state[16] = 7;
              break;
            }
            case 6:        // Pick the result message
            {
              // Message 26 is the night ride's fall result, and it is never shifted or clamped.
              if (state[27] != 26)
              {
                if ((randomInt(1000) & 1) == 1)
                {
                  state[27] += 6;
                }
              }
              if (state[27] < 41 && state[27] != 26)
              {
                state[27] = 41;
              }
              // A value of 26 is below 52 and passes unchanged.
              if (state[27] > 52)
              {
                state[27] = 52;
              }
              showMessage(state[27], 3000, 80);
              state[16] = 7;
              break;
            }
            case 8:
            {
              state[16] = 0;
              break;
            }
            case 9:        // Unload game.
            {
              // unload sets the phase to PHASE_QUIT, which has no case here, so the loop idles
              // until another caller changes state[1].
              unload();
              break;
            }
            case 10:      // Wait for the start key
            {
              // Either of the two key masks starts the round.
              if (renderer.isKeyHeld(262144) || renderer.isKeyHeld(1024))
              {
                switch (state[5])
                {
                  case LEVEL_RABBIT_RACE:
                    player.play(1, false);
                    break;
                  case LEVEL_DRAG_STRIP:
                    break;
				  case LEVEL_NIGHT_RIDE:
					break;
                }
                state[16] = 2;
                // Clearing lastPress keeps this key press from counting again elsewhere.
                renderer.lastPress = 0;
              }
              break;
            }
            default:
              break;
          }
          break;
        }
        // No world update runs while paused. The game clock is corrected on resume.
        case PHASE_GAME_PAUSED: {
          busy            = navigator.drawing;
          break;
        }
		case PHASE_GAME_RESUME: {
          // Skip the time spent paused
          t               += (t3 - t2);
          // A kept message is wrapped again, as the pause view wrapped its own text.
          if (state[18] != 0)
            showMessage(state[18], state[19], state[20]);
          // The round continues from the sub-state it had when paused.
          state[1]         = PHASE_GAME_UPDATE;
          break;
        }
        case PHASE_UNLOAD:
        {
          unload();
          // state[6] picks the screen after unloading: 3 goes to view 28 with sub-state 9, and
          // anything else goes to view 7.
          if (state[6] == 3)
          {
            state[16] = 9;
            navigator.reloadView(28);
          }
          else
          {
            state[16] = 0;
            navigator.reloadView(7);
          }
          break;
        }
      }
      // Flushes the screen once per pass, whatever the phase.
      renderer.flushScreen();
      try
      {
        // The sleep and yield let the other threads that render and handle input get processor
        // time between frames. A pass lasts at least one 20 ms step, so every pass's keys reach
        // updateGame.
        Thread.sleep(20L);
      }
      catch (Exception exception)
      {}
      Thread.currentThread();
      Thread.yield();
    }
    // Reached only after state[0] becomes non-zero. Clearing thread lets start create a new thread
    // later.
    thread   = null;
    renderer = null;
    navigator = null;
    loader   = null;
    midlet.quit();
    midlet = null;
  }

  /**
   * Stores the message id, duration and font in state[18..20]. drawGame shows the message while
   * state[18] is non-zero. wrapText splits the text to 240 px, filling TextScreen.lineCount and
   * lineRanges for drawGame. Duration 0 keeps the message until it is replaced.
   */
  public static void showMessage(int messageId, int duration, int fontStyle)
  {
    state[18] = messageId;
    state[19] = duration;
    state[20] = fontStyle;
    renderer.setFontStyle(fontStyle);
    TextScreen.wrapText(ResourceLoader.texts[state[18]], 240);
  }

  /**
   * Sets where each level's data sits in its resource: [9] resource id, [10] first image record,
   * [11] image count, [12] first sprite record, [13] sprite count, [14] first extra sprite record,
   * [15] extra sprite count, [26] camera lead, [8] step total for the progress bar. Level one's
   * images start at record 8 because records 0 to 7 hold carLayout and the seven carSprites.
   */
  static void loadLevel(int level)
  {
    switch (level)
    {
      case LEVEL_RABBIT_RACE:
        state[9]  = 1;
        state[10] = 8;
        // Records 8..60 hold images, so sprite records start at 61.
        state[11] = 53;
        state[12] = 61;
        state[13] = 27;
        state[14] = 88;
        state[15] = 7;
        state[26] = 140;
        state[8]  = 21;
        break;
      case LEVEL_DRAG_STRIP:
        state[9]  = 3;
        state[10] = 0;
        state[11] = 54;
        state[12] = 54;
        state[13] = 72;
        state[14] = 126;
        state[15] = 16;
        state[26] = 120;
        state[8]  = 21;
        break;
      case LEVEL_NIGHT_RIDE:
        state[9]  = 2;
        state[10] = 0;
        state[11] = 61;
        state[12] = 61;
        state[13] = 58;
        state[14] = 119;
        state[15] = 8;
        state[26] = 120;
        state[8]  = 20;
        break;
    }
  }

  /**
   * Does one step of the load per call, keyed by state[7]: open the resource, read the image
   * records, read the sprites, read the extra sprites and build the level objects, stream images,
   * then finish. It is called once per pass, so render can show progress between steps. The order
   * matters because step 1 needs the loader from step 0, and step 4 needs the images queued in
   * step 1.
   */
  static void loadAssets()
    throws Exception
  {
    busy = true;
    switch (state[7])
    {
      case 0:
      {
        loader = ResourceLoader.load(ResourceLoader.texts[7], state[9]);
        state[7] = 1;
        break;
      }
      case 1:
      {
        images = new long[state[11]];
        for (int i = 0; i < images.length; i++)
        {
          // Image records follow one another from the first index in state[10].
          images[i] = loader.readLong(state[10] + i);
          int imageSlot = (int)(images[i] & 255L);
          // Only slots 0..36 are queued. unload frees the same range.
          if (imageSlot >= 0 && imageSlot < 37)
            renderer.queueImage(imageSlot);
        }
        state[7] = 2;
        break;
      }
      case 2:
      {
        sprites = new Character[state[13]];
        for (int i = 0; i < sprites.length; i++)
        {
          sprites[i] = new Character(loader.readInts(state[12] + i));
        }
        state[7] = 3;
        break;
      }
      case 3:
      {
        extraSprites = new Character[state[15]];
        for (int i = 0; i < extraSprites.length; i++)
        {
          extraSprites[i] = new Character(loader.readInts(state[14] + i));
        }
        switch (state[5])
        {
          case LEVEL_RABBIT_RACE:
          {
            carLayout = loader.readInts(0);
            player   = new Actor(20480, 85, 0, 6, 0);
            opponent  = new Actor(10240, 65, 6, 1, 0);
            mainTrack   = new Track(10, 10, 309, 229, 309, 14, 13,
				18, 20, 27);
            carSprites  = new Character[7];
            for (int i = 0; i < carSprites.length; i++)
            {
              carSprites[i] = new Character(loader.readInts(1 + i));
            }
            break;
          }
          case LEVEL_DRAG_STRIP:
          {
            mainTrack = new Track(10, 10, 309, 229, 309, 14, 13,
				18, 20, 28);
            player    = new Actor(16128, 78, 0, 10, 0);
            companion  = new Actor(20480, 48, 10, 6, 0);
            break;
          }
          case LEVEL_NIGHT_RIDE:
          {
            mainTrack  = new Track(10, 10, 309, 229, 309, 14, 13,
				18, 20, 31);
            sideTrack = new Track(10, 10, 101, 10, 309, 11, 14,
				19, 21, 29);
            lowerTrack = new Track(10, 229, 309, 229, 101, 13, 12,
				19, 21, 30);
            player    = new Actor(7680, 107, 1, 7, 0);
            partner    = new Actor(7680, 41, 0, 1, 0);
            break;
          }
        }
        // The actors, tracks and sprites have been built, so the loader is no longer used.
        loader   = null;
        System.gc();
        state[7] = 4;
        break;
      }
      case 4:
      {
		  // Load queued images
        if (renderer.loadNextImage() == -1)
        {
		  /* All images loaded */
          state[7] = 6;
        }
        // loadNextImage is called once per pass until it returns -1. Progress counts
        // renderer.loadedCount on top of the step number.
        break;
      }
      case 5:
      {
        if (loader.status() == -1)
        {
          loader   = null;
          System.gc();
          state[7] = 6;
        }
        break;
      }
      case 6:
      {
		// Return to main game loop
        state[1] = PHASE_GAMEPLAY;
        busy   = false;
        break;
      }
    }
  }

  /**
   * Sets the phase to PHASE_QUIT and the load step to 0, so the next load starts from step 0. It
   * frees each queued image slot and drops every level object. drawGame catches the exceptions
   * that later frames would raise from the null arrays.
   */
  static void unload()
  {
    state[1] = PHASE_QUIT;
    state[7] = 0;
    if (images != null)
    {
      for (int i = 0; i < images.length; i++)
      {
        int imageSlot = (int)(images[i] & 255L);
        if (imageSlot >= 0 && imageSlot < 37)
          renderer.unloadImage(imageSlot);
      }
    }
    ResourceLoader.releaseAll();
    player   = null;
    partner   = null;
    opponent  = null;
    companion = null;
    carLayout = null;
    carSprites = null;
    sideTrack = null;
    lowerTrack = null;
    mainTrack  = null;
    images  = null;
    sprites = null;
    extraSprites = null;
    System.gc();
  }

  // =====================================================================
  //  Game update -- per-frame state machine
  // =====================================================================

  static void updateGame()
    throws Exception
  {
    // Advances the current level by one 20 ms step and then moves the camera. In each level the
    // probe results raise or lower the power gauge state[23], the time gauge state[22] drains, and
    // player.phase steps through that level's sequence. When the time gauge is empty, state[27] is
    // chosen from the distance or the counter, along with the result texts.
    int i = 0;
    switch (state[5])
    {
      case LEVEL_RABBIT_RACE:
      {
        // Probe speed rises as time runs out. At a full time gauge it is 370, at 6144 it is 410,
        // and from 4096 down it is capped at 450.
        int probeSpeed = 370 + 160 * (8192 - state[22]) / 8192;
        if (probeSpeed > 450)
          probeSpeed = 450;
        // At speed 370 the gap is 35 + 86/4 = 56, and at 450 it is 35 + 105/4 = 61.
        int spawnGap = 35 + 3 * probeSpeed * 35 / 450 / 4;
        // Phases 4 and 5 are the end sequence, and there the probe gets false.
        if (player.phase != 4 && player.phase != 5)
          i = mainTrack.probe(probeSpeed, true);
        else
          i = mainTrack.probe(probeSpeed, false);
        switch (i)
        {
          // savedGauge rises too, so a result 1 during a boost also raises the gauge that the
          // drain below is measured from.
          case 1:
            state[23] += 10;
            savedGauge += 10;
            counter++;
            streak ++;
            if (streak >= 3)
            {
              state[28] += 100;
              showMessage(38, 1000, 72);
              streak = 0;
            }
            break;
          case 2:
            state[23] -= 12;
            savedGauge -= 12;
            // A result 2 also takes 60 from the time gauge.
            state[22] -= 60;
            counter++;
            streak = 0;
            break;
        }
        switch (player.phase)
        {
			case 0: // Spawn the first items
			{
			  mainTrack.spawn(3, spawnGap, spawnGap);
			  counter    = 0;
			  player.phase = 1;
			  break;
			}
			// The boost waits until three probe results have arrived since the spawn.
			case 1:
			  if (counter >= 3)
			  {
				if (state[23] > 0)
				{
				  player.phase = 3;
				  player.play(2, false);
				  player.acceleration = 3;
				  player.speed = 128;
				  player.stalled = false;
				  startPos = player.position;
				  // A larger gauge gives a faster and longer boost. At gauge 50 the target speed
				  // is 192 + 96 = 288, and the target is 16384 + 17408 = 33792 units ahead, which
				  // is 132 px.
				  player.targetSpeed = 192 + 192 * state[23] / 100;
				  player.targetPos = player.position + 16384 + 34816 * state[23] / 100;
				  savedGauge = state[23];
				}
				else
				{
				  // An empty gauge skips the boost. Phase 6 then waits for done and goes back to
				  // phase 1.
				  player.phase = 6;
				  player.play(5, true);
				}
			    counter = 0;
			  }
			  break;
			case 3:
			  // The gauge drains by 24 over the boost distance. Halfway to targetPos it stands at
			  // savedGauge - 12.
			  state[23] = savedGauge - (player.position - startPos) * 24 / (player.targetPos - startPos);
			  if (state[23] < 0)
			    state[23] = 0;
			  // The boost starts braking once the target speed is reached while still
			  // accelerating, or once the gauge runs dry.
			  if ((player.speed >= player.targetSpeed && player.acceleration >= 0 && !player.stalled) || state[23] == 0)
			    player.acceleration = -4;
			  break;
			case 4:
			  // Waits until the player has stopped and the round is in sub-state 4. When done is
			  // set, sub-state 5 picks the result message.
			  if (player.speed == 0 && state[16] == 4)
			  {
			    // The sound plays only when play returns true.
			    if (player.play(3, false))
			        ResourceLoader.play(1, 0);
			    player.moveTo(0, 0, false);
			    if (player.done)
			      state[16] = 5;
			  }
			  break;
			case 5:
			  if (player.speed == 0 && state[16] == 4)
			  {
			    if (player.play(4, false))
			      ResourceLoader.play(3, 0);
			    player.moveTo(0, 0, false);
			    if (player.done)
			      state[16] = 6;
			  }
			  break;
			case 6:
			  player.moveTo(0, 0, false);
			  if (player.done)
			    player.phase = 1;
			  break;
        }
        // Keeps the power gauge within 0..100, the maximum set in state[25].
        if (state[23] > 100)
          state[23] = 100;
        if (state[23] < 0)
          state[23] = 0;
        // Stops accelerating at the target and snaps the speed to it.
        if (player.speed >= player.targetSpeed && player.acceleration > 0)
        {
          player.acceleration = 0;
          player.speed = player.targetSpeed;
        }
        // Braking stops at a speed of 192 and marks the player stalled.
        if (player.speed <= 192 && player.acceleration < 0)
        {
          player.acceleration = 0;
          player.stalled = true;
        }
        // Once stalled and done, the player stops and phase 1 waits for the next three probe
        // results.
        if (player.done && player.stalled)
        {
          player.speed = 0;
          player.acceleration = 0;
          player.stalled = false;
          player.phase = 1;
        }
        // Speed is in position units (1/256 px) per 20 ms step.
        player.speed += player.acceleration;
        if (player.speed > 0)
        {
          // The opponent moves by the player's speed, so the two keep their spacing.
          player.position += player.speed;
          opponent.position += player.speed;
          // The opponent only moves when the player did not
          if (!player.moveTo(player.position - player.origin >> 8, 0, true))
            opponent.moveTo(opponent.position - opponent.origin >> 8, 0, true);
          // Distance is pixels times 40. For example, 256 units (1 px) gives 40, and 105000 equals
          // 2625 px.
          state[29] = (player.position - player.origin) * 40 >> 8;
        }

        int flagOffset = 0;
        // Below half power the image index rises: gauge 0 gives offset 3, gauge 30 gives 2, and
        // gauge 49 gives 1.
        if (state[23] < 50)
          flagOffset = 3 - state[23] * 6 / 100;
        // Writes image index 44 to 47 into cell 0 of sprites 2..13.
        setTileFlags(2, 12, 0, 44 + flagOffset);
        if (player.phase != 4 && player.phase != 5)
        {
          // At 2 per step, a full gauge of 8192 lasts 4096 steps, which is 81.92 s of play. Each
          // result 2 takes 60 more.
          state[22] -= 2;
          if (state[22] <= 0)
          {
            state[22] = 0;
            state[27] = 46;
            player.phase = 4;

            // The thresholds run from high to low, so the last one that matches wins. Distances up
            // to 45000 get 42 or 41 and phase 5; higher distances get 43-46 and phase 4.
            if (state[29] <= 105000)
              state[27] = 45;
            if (state[29] <= 90000)
              state[27] = 44;
            if (state[29] <= 70000)
              state[27] = 43;
            if (state[29] <= 45000)
            {
              state[27] = 42;
              player.phase = 5;
            }
            if (state[29] <= 35000)
            {
              state[27] = 41;
              player.phase = 5;
            }
            // Level score is 3/8 of the distance plus the score. For example, a distance of 80000
            // gives 30000 plus the score.
            state[33] = (3 * state[29] >> 3) + state[28];
            scoring = false;
            // Filled in for the result view that opens when the result message expires.
            messages[0] = renderer.formatTime(distance);
            messages[1] = renderer.formatShortTime(state[29]);
            messages[2] = Integer.toString(state[28]);
            messages[3] = Integer.toString(100 * Track.covered / Track.total) + '%';
            messages[4] = Integer.toString(state[33]);

            // A player still faster than 128 brakes to a stop, and a slower one stops at once.
            if (player.speed > 128)
            {
              player.acceleration = -4;
            }
            else
            {
              player.speed = 0;
              player.acceleration = 0;
            }
          }
        }
        break;
      }

      case LEVEL_DRAG_STRIP:
      {
        // The same speed curve as level one.
        int probeSpeed = 370 + 160 * (8192 - state[22]) / 8192;
        if (probeSpeed > 450)
          probeSpeed = 450;
        // At speed 370 the gap is 30 + 49/3 = 46, and at 450 it is 30 + 60/3 = 50.
        int spawnGap = 30 + 2 * probeSpeed * 30 / 450 / 3;
        i = mainTrack.probe(probeSpeed, true);
        // Probe results are ignored once the round has reached phase 12 or 13.
        if (player.phase != 12 && player.phase != 13)
        {
          switch (i)
          {
            case 1:
              state[23] += player.phase == 1 ? 10 : 10;
              if (state[23] > 100)
                state[23] = 100;
              lastResult = 1;
              streak ++;
              if (streak >= 3)
              {
                state[28] += 100;
                showMessage(38, 1000, 72);
                streak = 0;
              }
              break;
            case 2:
              state[23] += player.phase == 1 ? -12 : -12;
              state[22] -= 8;
              if (state[23] < 0)
                state[23] = 0;
              lastResult = 2;
              streak = 0;
              break;
          }
        }
        switch (player.phase)
        {
          case 0: // Start
            player.play(0, false);
            if (companionActive)
            {
              // Sets cell 0 of sprite 24 to image 19 plus companion.phase, so the image follows
              // the companion's phase.
              setTileFlags(24, 1, 0, 19 + companion.phase);
              companion.play(11, false);
            }
            mainTrack.spawn(3, spawnGap, spawnGap);
            player.phase = 1;
            break;
          case 1:
            // A single result 1 or a gauge of at least 22 moves on to phase 3.
            if (lastResult == 1 || state[23] >= 22) // gauge reached 22
            {
              player.play(1, false);
              player.phase = 3;
            }
            break;
          case 3:
            if (player.done && companion.done)
            {
              // When both actors are done, a gauge of at least 22 leads to phase 4, and anything
              // lower leads to phase 5.
              if (state[23] >= 22)
              {
                player.play(2, false);
                companion.play(12, false);
                player.phase = 4;
                companionActive = true;
              }
              else
              {
                player.play(5, false);
                companion.play(15, true);
                player.phase = 5;
              }
            }
            break;
          case 4:
            if (player.done)
            {
              player.phase = 7;
              player.play(3, false);
              player.acceleration = 2;
              player.speed = 100;
              // targetPos is 28160 units, which is 110 px, ahead.
              player.targetPos = player.position + 28160;
            }
            break;
          case 5:
            if (player.done)
            {
              player.phase = 0;
              lastResult = -1;
              // After a failure the next phase 0 skips the companion calls. Phase 3 sets the flag
              // again on success.
              companionActive = false;
              showMessage(40, 1000, 72);
            }
            break;
          case 7:
            // Speed is held at 100 plus the gauge. For example, gauge 60 gives 160. Once done is
            // set, the gauge drains by 4 per step.
            if (player.acceleration == 0 || player.speed > 100 + state[23])
            {
              player.acceleration = 0;
              player.speed = 100 + state[23];
            }
            if (player.done)
              state[23] -= 4;
            if (state[23] < 0)
              state[23] = 0;
            break;
          // Phases 8 to 11 run one after another, each waiting for done on the player or the
          // companion, and then phase 0 starts a new attempt.
          case 8:
            if (companion.done)
            {
              player.play(5, false);
              player.phase = 9;
            }
            break;
          case 9:
            if (player.done)
            {
              player.play(6, false);
              companion.play(14, false);
              player.phase = 10;
            }
            break;
          case 10:
            if (player.done)
              player.phase = 11;
            break;
          case 11: // Back to start
            if (companion.done)
            {
              player.phase = 0;
              // state[30] counts these returns. companion.phase increases only while the new count
              // is below 5, which is four times.
              if (++state[30] < 5)
                companion.phase++;
            }
            break;
          case 12: // Success exit
            if (player.done && state[16] == 4)
            {
              state[16] = 5;
            }
            break;
          case 13: // Failure exit
            if (player.done && state[16] == 4)
            {
              state[16] = 6;
            }
            break;
        }
        player.speed += player.acceleration;
        player.position += player.speed;
        // When the companion has moved 22 px past the left edge of the view, it jumps 56320 units
        // (220 px) ahead. drawGame also draws a copy at that offset, so the companion is already
        // on screen. The stalled flag arms the catch test below.
        if ((companion.position >> 8) + 22 < scrollX)
        {
          companion.position      += 56320;
          player.stalled = true;
        }
        // The catch happens when the companion is ahead by no more than 4352 units (17 px). The
        // player is then placed exactly 17 px behind and enters phase 8.
        if (companion.position > player.position && companion.position - 4352 <= player.position && player.stalled)
        {
          player.acceleration           = 0;
          player.speed           = 0;
          player.stalled   = false;
          player.position           = companion.position - 4352;
          player.play(4, false);
          companion.play(13, false);
          player.phase           = 8;
        }
        // The time gauge loses 1 per step and 2 once the power gauge is empty. A full gauge lasts
        // at most 8192 steps, which is 163.84 s.
        state[22]--;
        if (state[23] <= 0)
          state[22]--;
        state[29] = (player.position - player.origin) * 40 >> 8;
        // The third moveTo argument is true only in phase 7.
        player.moveTo((player.position - player.origin) >> 8, 0, player.phase == 7);
        companion.moveTo(0, 0, false);
        // The round can only end in phase 1 or 7, so a catch sequence already under way finishes
        // first.
        if (state[22] <= 0 && (player.phase == 7 || player.phase == 1))
        {
          player.speed = 0;
          player.acceleration = 0;
          state[22] = 0;
          int previousPhase = player.phase;
          // Results depend on the count minus one. laps 13 or more gives 46, 11-12 gives 45, 9-10
          // gives 44 and 7-8 gives 43, all with phase 12. laps 5-6 gives 42 and below 5 gives 41,
          // with phase 13. For example, state[30] = 8 gives laps 7 and message 43.
          int laps = state[30] - 1;
          state[27] = 46;
          player.phase = 12;
          if (laps < 13)
            state[27] = 45;
          if (laps < 11)
            state[27] = 44;
          if (laps < 9)
            state[27] = 43;
          if (laps < 7)
          {
            state[27] = 42;
            player.phase = 13;
          }
          if (laps < 5)
          {
            state[27] = 41;
            player.phase = 13;
          }
          if (player.phase == 12)
          {
            ResourceLoader.play(1, 0);
            if (previousPhase == 7)
              player.play(7, false);
            else
              player.play(9, false);
          }
          else
          {
            ResourceLoader.play(3, 0);
            if (previousPhase == 7)
              player.play(8, false);
          }
          // The >> 0 leaves the value unchanged, so the score is 3500 per count plus the score.
          // For example, 8 gives 28000 plus the score.
          state[34] = (state[30] * 3500 >> 0) + state[28];
          scoring = false;
          messages[0] = renderer.formatTime(distance);
          messages[1] = Integer.toString(state[30]);
          messages[2] = Integer.toString(state[28]);
          messages[3] = Integer.toString(100 * Track.covered / Track.total) + '%';
          messages[4] = Integer.toString(state[34]);
        }
        break;
      }

      case LEVEL_NIGHT_RIDE:
      {
        // At a full time gauge the speed is 314, and from 4096 down it is capped at 450.
        int probeSpeed = 314 + 272 * (8192 - state[22]) / 8192;
        if (probeSpeed > 450)
          probeSpeed = 450;
        // All three tracks are probed on every step, whatever the phase.
        int sideResult = sideTrack.probe(probeSpeed, false);
        int mainResult = mainTrack.probe(probeSpeed, false);
        int lowerResult = lowerTrack.probe(probeSpeed, false);
        switch (player.phase)
        {
          case 0:
            player.play(2, false);
            if (player.done)
            {
              player.phase = 2;
              player.acceleration = 2;
              player.speed = 128;
              // The power gauge starts at 200 of its 400 maximum.
              state[23] = 200;
              player.play(3, false);
              spawnObstacle();
            }
            break;
          case 2: // run
            player.speed += player.acceleration;
            partner.speed = player.speed;
            // Speed is held at 128 plus the gauge, at most 528.
            if (player.acceleration == 0 || player.speed > 128 + state[23])
            {
              player.acceleration = 0;
              player.speed = 128 + state[23];
            }
            switch (sideResult)
            {
              // A result from the upper track stands in for a main-track result. A later
              // lower-track result replaces it again.
              case 1:
                if (player.lane > 3)
                  player.lane--;
                mainResult = 1;
                break;
              case 2:
                // A result 2 here lowers the lane only from the middle or above it. From lane 3,
                // the fourth such result in a row reaches -1, which ends the ride in phase 5. The
                // partner is then sent off at speed 400.
                if (player.lane <= 3 && --player.lane < 0)
                {
                  player.lane = 0;
                  player.phase = 5;
                  player.acceleration = 0;
                  player.speed = 0;
                  partner.speed = 400;
                  scoring = false;
                }
                // This 8 comes on top of the 8 that mainResult 2 takes below, so this track's
                // result 2 costs 16 in total.
                state[22] -= 8;
                mainResult = 2;
                break;
            }
            switch (lowerResult)
            {
              case 1:
                // A result 1 on the lower track brings the lane back up toward 3 only from below
                // it. An upper-track result 1 does the same only from above it.
                if (player.lane < 3)
                  player.lane++;
                mainResult = 1;
                break;
              case 2:
                // The mirror of the upper track: past lane 6 comes phase 6, with the partner sent
                // off at speed -400.
                if (player.lane >= 3 && ++player.lane > 6)
                {
                  player.lane = 6;
                  player.phase = 6;
                  player.acceleration = 0;
                  player.speed = 0;
                  partner.speed = -400;
                  scoring = false;
                }
                state[22] -= 8;
                mainResult = 2;
                break;
            }
            switch (mainResult)
            {
              case 1:
                // The gauge rises by 40 up to 400, and each result spawns a new obstacle on a
                // random track.
                state[23] += 40;
                if (state[23] > 400)
                  state[23] = 400;
                spawnObstacle();
                streak ++;
                if (streak >= 3)
                {
                  state[28] += 100;
                  showMessage(38, 1000, 72);
                  streak = 0;
                }
                break;
              case 2:
                state[23] -= 50;
                if (state[23] < 0)
                  state[23] = 0;
                state[22] -= 8;
                spawnObstacle();
                streak = 0;
                break;
            }
            // Once done is set, the gauge drains by 4 per step.
            if (player.done)
              state[23] -= 4;
            if (state[23] < 0)
              state[23] = 0;
            // The time gauge loses 2 per step and 4 once the power gauge is empty, so a full 8192
            // lasts at most 81.92 s.
            state[22] -= 2;
            if (state[23] == 0)
              state[22] -= 2;
            if (state[22] <= 0)
            {
              state[22] = 0;
              player.phase = 3;
              player.acceleration = -4;
            }
            // The result texts are refreshed on every step, so they are current if the ride ends
            // by falling in phase 5 or 6. The check on Track.total keeps the percentage from
            // dividing by zero.
            if (Track.total > 0)
            {
              // Level score is 3/16 of the distance plus the score.
              state[35] = (3 * state[29] >> 4) + state[28];
              messages[0] = renderer.formatTime(distance);
              messages[1] = renderer.formatShortTime(state[29]);
              messages[2] = Integer.toString(state[28]);
              messages[3] = Integer.toString(100 * Track.covered / Track.total) + '%';
              messages[4] = Integer.toString(state[35]);
            }
            break;
          case 3: // Gauge ran out, finish this level
            // The lane steps back toward 3 once per step while braking.
            if (player.lane > 3)
              player.lane--;
            if (player.lane < 3)
              player.lane++;
            if (player.speed < 128)
            {
              player.acceleration = 0;
              player.speed = 0;
              player.phase = 4;
              state[27] = 46;
              // The last matching threshold wins. Below 150000 gives 41 and below 175000 gives 42,
              // both with phase 7. The rest give 43 to 46 with phase 4.
              if (state[29] < 290000)
                state[27] = 45;
              if (state[29] < 260000)
                state[27] = 44;
              if (state[29] < 200000)
                state[27] = 43;
              if (state[29] < 175000)
              {
                state[27] = 42;
                player.phase = 7;
              }
              if (state[29] < 150000)
              {
                state[27] = 41;
                player.phase = 7;
              }
              if (player.phase == 4)
              {
                ResourceLoader.play(1, 0);
              }
              else
              {
                ResourceLoader.play(3, 0);
              }
              scoring = false;
            }
            player.speed += player.acceleration;
            partner.speed = player.speed;
            break;
		  case 4:
			// Phases 4 to 7 act only in sub-state 4. Each calls play, and when done is set it
			// hands the message choice to sub-state 5 or 6.
			if (state[16] == 4)
			{
			  player.play(4, false);
			  if (player.done)
			    state[16] = 5;
			}
			break;
		  case 5:
			if (state[16] == 4)
			{
			  player.play(5, false);
			  if (player.done)
			  {
			    ResourceLoader.play(3, 0);
			    state[16] = 6;
			    // Message 26 passes through sub-state 6 unchanged.
			    state[27] = 26;
			  }
			}
			break;
		  case 6:
			if (state[16] == 4)
			{
			  player.play(6, false);
			  if (player.done)
			  {
			    ResourceLoader.play(3, 0);
			    state[16] = 6;
			    state[27] = 26;
			  }
			}
			break;
		  case 7:
			if (state[16] == 4)
			{
			  player.play(7, false);
			  if (player.done)
			    state[16] = 6;
			}
			break;
        }

		// Writes image index 3 + lane, which is 3 to 9, into cell 1 of sprites 10..17.
		setTileFlags(10, 8, 1, 3 + player.lane);
        player.position += player.speed;
        // moveTo's third argument is true only in phases 2 and 3.
        boolean bool = player.moveTo(player.position - player.origin >> 8, 0, player.phase == 2 || player.phase == 3);
        partner.position += partner.speed;
        // The partner only moves when the player did not
        if (!bool)
          partner.moveTo(partner.position - partner.origin >> 8, 0, true);
        // The same distance scale as level one: pixels times 40.
        state[29] = (player.position - player.origin) * 40 >> 8;
        break;
      }
    }
    // The camera follows by the player's pixel step, not by snapping. It moves when the player is
    // more than state[26] px to the right of scrollX, or is left of it. For example, with a lead
    // of 140, a gap of 141 and a step of 2, scrollX rises by 2.
    playerPos = player.position >> 8;
    int delta = playerPos - prevPos;
    prevPos = playerPos;
    if (playerPos - scrollX > state[26])
      scrollX += delta;
    if (playerPos < scrollX)
    {
      scrollX += delta;
    }
    // A held pause key flags pausePending, and run() then switches to the pause phase on the next
    // pass.
    if (!renderer.isKeyHeld(131072) && !renderer.isKeyHeld(32768))
    {
      // No pause key is held.
      return;
    }
    pausePending = true;
    busy       = false;
  }

  /**
   * Puts one obstacle on a random one of the three night-ride tracks.
   */
  private static void spawnObstacle()
  {
    switch (randomInt(3))
    {
      case 0:
        sideTrack.spawn(1, 30, 20);
        break;
      case 1:
        mainTrack.spawn(1, 30, 20);
        break;
      case 2:
        lowerTrack.spawn(1, 30, 20);
        break;
    }
  }

  /**
   * Replaces bits 0-7, which drawSprite reads as the image or sprite index, in cell cellIndex of
   * tileCount consecutive sprites, leaving the position bits alone. For example, a cell ending in
   * 0x12 with colorIndex 44 ends in 0x2C. colorIndex must fit in 0..255, or the OR reaches into
   * the x offset bits.
   */
  public static void setTileFlags(int spriteIndex, int tileCount,
    int cellIndex, int colorIndex)
  {
    for (int i = 0; i < tileCount; i++)
    {
      sprites[spriteIndex + i].cells[cellIndex] &= ~0xff;
      sprites[spriteIndex + i].cells[cellIndex] |= colorIndex;
    }
  }

  /**
   * Draws the load progress while assets load and the world while updating or paused. It clears
   * busy after every call.
   */
  public static void render()
  {
    switch (state[1])
    {
	  case PHASE_LOAD_ASSETS:
      {
        messages[0] = ResourceLoader.texts[91];
        // The level's name text is chosen by the level number, starting at text 65.
        messages[1] = ResourceLoader.texts[65 + (state[5] - 1)];
        drawProgress(state[7] + renderer.loadedCount, state[8]);
		break;
      }
      case PHASE_GAME_UPDATE:
      case PHASE_GAME_PAUSED:
        drawGame();
		break;
    }
    busy = false;
  }

  /**
   * Draws a full-screen background, a 228 px bar at y 155 filled in proportion, a one-pixel frame
   * around it, and two centred lines of text from messages. For example, progress 7 of 21 fills 76
   * px. A total of 0 skips the bar and avoids dividing by zero.
   */
  public static void drawProgress(int progress, int total)
  {
    renderer.setClipRect(0, 0, 0, 0, true);
    renderer.fillRect(0, 0, 240, 320, 2371148);
    int barWidth = 228;
    if (total > 0)
    {
      int filled = barWidth * progress / total;
      int barY = 155;
      renderer.fillRect(6, barY, filled, 10, 7835323);
      renderer.drawLine(5, barY, 5, barY + 10 - 1,
        16777215);
      renderer.drawLine(6 + barWidth, barY, 6 + barWidth,
        barY + 10 - 1, 16777215);
      renderer.drawLine(6, barY - 1, 6 + barWidth - 1, barY - 1,
        16777215);
      renderer.drawLine(6, barY + 10, 6 + barWidth - 1,
        barY + 10, 16777215);
    }
    renderer.setFontStyle(72);
    renderer.drawText(messages[0], 120, 150, 33, 16777215);
    renderer.drawText(messages[1], 120, 170, 17, 16777215);
  }

  // =====================================================================
  //  Game render -- world + HUD
  // =====================================================================

  private static void drawGame()
  {
    // Paints from back to front: the parallax layers, the level's actors and tracks, the HUD, the
    // wrapped message, and finally the top 60 px band.
    try
    {
      int groundWidth = (int)(images[1] >> 8 & 255L);
      int groundHeight = (int)(images[1] >> 16 & 255L);
      // The modulo can be negative while scrollX is negative, so the width is added back. For
      // example, scrollX -240 with width 64 gives -48 + 64 = 16, so tiles start at x -16.
      int bandBack = scrollX % groundWidth;
      if (bandBack < 0)
        bandBack += groundWidth;
      for (int x = -bandBack; x < 240; x += groundWidth)
        renderer.drawSprite(images[1], x, 320, 36);
      int farWidth = (int)(images[0] >> 8 & 255L);
      // The far, upper and near layers scroll at half of scrollX for depth.
      int farOffset = (scrollX >> 1) % farWidth;
      if (farOffset < 0)
        farOffset += farWidth;
      int skyY = 320 - groundHeight - 32;
      for (int x = -farOffset; x < 240; x += farWidth)
        renderer.drawSprite(images[0], x, skyY, 36);
      // The upper layer repeats with a 26 px gap between images.
      int upperWidth = (int)(images[2] >> 8 & 255L) + 26;
      int upperOffset = (scrollX >> 1) % upperWidth;
      if (upperOffset < 0)
        upperOffset += upperWidth;
      for (int x = -upperOffset; x < 240; x += upperWidth)
        renderer.drawSprite(images[2], x, skyY - 40, 36);
      int nearWidth = (int)(images[3] >> 8 & 255L);
      int nearOffset = (scrollX >> 1) % nearWidth;
      if (nearOffset < 0)
        nearOffset += nearWidth;
      for (int x = -nearOffset; x < 240; x += nearWidth)
        renderer.drawSprite(images[3], x, 320 - groundHeight, 36);
      int groundTileWidth = (int)(images[1] >> 8 & 255L);
      switch (state[5])
      {
        case LEVEL_RABBIT_RACE:
        {
          // Line from the opponent to the player's anchor point
          int startX = (opponent.position >> 8) - scrollX;
          // Heights are measured up from the 320 px bottom of the screen.
          int startY = 320 - opponent.height;
          // The (byte) casts sign-extend the per-frame offsets.
          int endX = playerPos - scrollX + (byte)(carLayout[player.frame] & 255);
          int endY = 320 - player.height + (byte)(carLayout[player.frame] >> 8 & 255);
          int shape = carLayout[player.frame] >> 16;
          if (shape == -1)
          {
            // With no shape, a straight line two pixels thick is drawn from the opponent to the
            // anchor.
            renderer.drawLine(startX, startY, endX, endY, 1052688);
            renderer.drawLine(startX, startY + 1, endX, endY + 1, 1052688);
          }
          else
          {
            int lastX = startX;
            int lastY = startY;
            int point = 0;
            for (; point < carSprites[shape].cells.length; point++)
            {
              int cell = carSprites[shape].cells[point];
              // Java masks int shift counts to five bits, so << 48 >> 56 acts as << 16 >> 24,
              // giving a sign-extended byte. The polyline points are offsets from the opponent's
              // start point, and each segment is drawn three times, offset, for thickness.
              int nextY = startY - ((cell & 0xff00) << 48 >> 56);
              int nextX = startX + ((cell & 0xff) << 56 >> 56);
              renderer.drawLine(lastX, lastY, nextX, nextY, 1052688);
              renderer.drawLine(lastX, lastY - 1, nextX, nextY - 1, 1052688);
              renderer.drawLine(lastX - 1, lastY, nextX - 1, nextY, 1052688);
              lastX = nextX;
              lastY = nextY;
            }
          }
          drawSprite(player.frame, playerPos - scrollX, 320 - player.height);
          drawSprite(opponent.frame, (opponent.position >> 8) - scrollX, 320 - opponent.height);
          drawTrack(mainTrack);
          break;
        }
        case LEVEL_DRAG_STRIP:
        {
          drawSprite(companion.frame, (companion.position >> 8) - scrollX, 320
            - companion.height);
          // A second copy 56320 units (220 px) ahead matches the jump made in updateGame.
          drawSprite(companion.frame, (companion.position + 56320 >> 8) - scrollX,
            320 - companion.height);
          drawSprite(player.frame, playerPos - scrollX, 320 - player.height);
          drawTrack(mainTrack);
          break;
        }
        case LEVEL_NIGHT_RIDE:
        {
          drawSprite(partner.frame, (partner.position >> 8) - scrollX, 320 - partner.height);
          drawSprite(player.frame, playerPos - scrollX, 320 - player.height);
          drawTrack(sideTrack);
          drawTrack(mainTrack);
          drawTrack(lowerTrack);
          break;
        }
      }
      drawHud();
      if (state[18] != 0)
      {
        renderer.setFontStyle(state[20]);
        // Each line takes 18 px, starting at y 160.
        int textHeight = TextScreen.lineCount * 18;
        int lineY = 160;
        for (int line = 0; line < TextScreen.lineCount; line++)
        {
          // Each range holds the start index in its upper 16 bits and the end index in its lower
          // 16. For example, 0x0005000C gives substring(5, 12).
          int range = TextScreen.lineRanges[line];
          renderer.drawText(ResourceLoader.texts[state[18]].substring(range >> 16 & 65535, range & 65535),
                             120, lineY, 3, 15663103);
          lineY += 18;
        }
      }
      // Drawn last, so the band and image 22 cover any world drawing in the top 60 px.
      renderer.fillRect(0, 0, 240, 60, 2236996);
      renderer.drawSprite(images[22], 120, 60, 33);
    }
    catch (Exception exception) { }
  }

  /**
   * Draws the HUD band below the 60 px top: boxes, both gauges, the time, the status line and
   * their labels, then restores the origin.
   */
  private static void drawHud()
  {
    renderer.setClipRect(0, 0, 0, 0, false);
    // Shifts the origin by the difference between 60 and the current Y translation. The last line
    // reverses the shift.
    renderer.translateOrigin(0, 60 - renderer.getTranslateY());
    renderer.fillRect(0, 0, 240, 1, 0);
    renderer.fillRect(0, 1, 36, 30, 5206685);
    renderer.fillRect(36, 19, 50, 12, 5206685);
    renderer.fillRect(204, 1, 36, 30, 5206685);
    renderer.fillRect(154, 19, 50, 12, 5206685);
    renderer.fillRect(36, 0, 1, 19, 2111314);
    renderer.fillRect(37, 0, 1, 18, 7968693);
    renderer.fillRect(86, 18, 1, 13, 2111314);
    renderer.fillRect(87, 17, 1, 14, 7968693);
    renderer.fillRect(152, 18, 1, 13, 2111314);
    renderer.fillRect(153, 19, 1, 12, 7968693);
    renderer.fillRect(202, 0, 1, 19, 2111314);
    renderer.fillRect(203, 0, 1, 19, 7968693);
    renderer.fillRect(38, 17, 49, 1, 7174815);
    renderer.fillRect(152, 17, 50, 1, 7174815);
    renderer.fillRect(37, 18, 50, 1, 2111314);
    renderer.fillRect(153, 18, 50, 1, 2111314);
    renderer.fillRect(38, 1, 164, 16, 6784450);
    renderer.fillRect(88, 17, 64, 14, 6784450);
    renderer.fillRect(0, 31, 240, 1, 2111314);
    renderer.fillRect(0, 32, 240, 1, 0);
    renderer.drawSprite(images[8], 6, 2, 20);
    renderer.drawSprite(images[9], 210, 2, 20);
    // The passed value is 28 times the empty fraction of each gauge: 0 when full and 28 when
    // empty. For example, a power gauge of 200 of 400 gives 14. The left gauge is time and the
    // right one is power.
    renderer.drawPackedSprite(images[10], 6, 2, 23, 28 - state[22] * 28 / state[24], 20);
    renderer.drawPackedSprite(images[10], 210, 2, 23, 28 - state[23] * 28 / state[25], 20);
    String timeText = ResourceLoader.texts[34] + renderer.formatTime(distance);
    renderer.setFontStyle(72);
    renderer.drawText(timeText, 120, 9, 3, 16777215);
    String statusText;
    // Level two shows its counter, and the others show the distance.
    if (state[5] == 2)
    {
      statusText = ResourceLoader.texts[36] + Integer.toString(state[30]);
    }
    else
    {
      statusText = renderer.formatShortTime(state[29]) + ResourceLoader.texts[35];
    }
    renderer.drawText(statusText, 120, 24, 3, 16777215);
    String leftLabel = ResourceLoader.texts[32];
    String rightLabel = ResourceLoader.texts[33];
    renderer.drawText(leftLabel, 61, 25, 3, 16777215);
    renderer.drawText(rightLabel, 179, 25, 3, 16777215);
    renderer.drawSprite(images[6], 36, 25, 10);
    renderer.drawSprite(images[7], 204, 25, 6);
    renderer.translateOrigin(0, -renderer.getTranslateY());
  }

  /**
   * Draws each cell at its signed 10-bit offsets from bits 8-17 (x) and 18-27 (y) added to x and
   * y. For example, cell 0x00C80503 places image 3 at (+5, +50). When bit 28 is set, the cell
   * draws another sprite at that point, so sprites can nest. The & ~0 leaves the value unchanged.
   */
  private static void drawSprite(int index, int x, int y)
  {
    for (int cellIndex = 0; cellIndex < sprites[index].cells.length; cellIndex++)
    {
      int cell = sprites[index].cells[cellIndex];
      int cellX = (cell << 14 >> 22 & ~0) + x;
      int cellY = (cell << 4 >> 22 & ~0) + y;
      // Bit 28 marks a nested sprite instead of an image
      if ((cell >> 28 & 1) == 1)
      {
        drawSprite(cell & 0xff, cellX, cellY);
      }
      else
      {
        renderer.drawSprite(images[cell & 0xff], cellX, cellY, 20);
      }
    }
  }

  /**
   * Draws the top image, then every item that falls inside the track's min/max box, then the
   * front, base and marker images. An image index of -1 means none is drawn.
   */
  private static void drawTrack(Track track)
  {
    renderer.setClipRect(0, 0, 0, 0, false);
    renderer.setFontStyle(72);
    if (track.topImage != -1)
      renderer.drawSprite(images[track.topImage], track.topX, track.topY, 3);
    for (int i = 0; i < track.itemCount; i++)
    {
      // Items sit along a line: origin plus step times the item's position, which is itemCells >>
      // 8.
      int itemX = track.originX + track.stepX * (track.itemCells[i] >> 8);
      int itemY = track.originY + track.stepY * (track.itemCells[i] >> 8);
      if (itemX >= track.minX && itemX <= track.maxX && itemY
          >= track.minY && itemY <= track.maxY)
      {
        renderer.drawSprite(images[track.itemSprites[i] >> 8], itemX, itemY, 3);
        // The low byte of itemSprites is drawn as a character over the item image, whose index
        // comes from the upper bits.
        renderer.drawChar((char)(track.itemSprites[i] & 0xff), itemX, itemY, 3, 16776960);
      }
    }
    if (track.frontImage != -1)
      renderer.drawSprite(images[track.frontImage], track.topX, track.topY, 3);
    if (track.baseImage != -1)
      renderer.drawSprite(images[track.baseImage], track.originX, track.originY, 3);
    if (track.markerImage != -1)
      renderer.drawSprite(images[track.markerImage], track.markerX, track.markerY, 3);
  }

  /**
   * Changes screen slots, level choice and result texts for the event code and gameData.flags, and
   * always returns 0.
   */
  public static int onEvent(GameData gameData, int slotId, int eventId)
  {
    ImageSlot slot = gameData.slots[slotId];
    switch (eventId)
    {
      case 4:
      {
        // Copies the three level scores and their total for view 27. That view number is the one
        // set after level three below.
        if (gameData.flags == 27)
        {
          messages[0] = Integer.toString(state[33]);
          messages[1] = Integer.toString(state[34]);
          messages[2] = Integer.toString(state[35]);
          messages[3] = Integer.toString(state[36]);
        }
        break;
      }
      case 16:
      {
        if (gameData.flags == 23)
        {
          if (ResourceLoader.stateOf(0) == 3)
          {

          }
        }
        if (gameData.flags == 25)
        {
          if (ResourceLoader.stateOf(1) == 3)
          {
            gameData.nextId = 29;
          }
        }
        if (gameData.flags == 38)
        {
          if (ResourceLoader.stateOf(6) == 3)
          {

          }
        }
        if (gameData.flags == 31)
        {
          if (ResourceLoader.stateOf(7) == 3)
          {
            gameData.nextId = 35;
          }
        }
        if (gameData.flags == 33)
        {
          if (ResourceLoader.stateOf(8) == 3)
          {
            gameData.nextId = 35;
          }
        }
        break;
      }
      case 256:
      {
        // Flags 9 with resource 76 selects level one.
        if (gameData.flags == 9)
        {
          if (slot.resId == 76)
          {
            state[5] = 1;

          }
        }
        if (gameData.flags == 7 || gameData.flags == 9)
        {
          if (!ResourceLoader.isAvailable())
          {
            slot.savedSlot = 30;
          }
        }
        if (gameData.flags == 3)
        {
          ResourceLoader.setState(2, 3);
        }
        break;
      }
      case 2048:
      {
        // Applies only while the phase is 5, PHASE_GAME_PAUSED.
        if (state[1] == 5)
        {
          gameData.options &= ~0x1;
          if ((slot.flags & 0x1f) == 2)
          {
            if (slot.resId == 1)
            {
              slot.resId = 4;
              slot.period = 20;
              slot.kind = 1;
              slot.frame = 0;
              slot.timeLeft = 0;
            }
          }
          if ((slot.flags & 0x1f) == 1)
          {
            if (slot.resId == 19)
            {
              if (state[6] == 3)
              {
                slot.varIndex = 1;
                slot.varValue = 8;
              }
            }
          }
          if ((slot.flags & 0x1f) == 1)
          {
            if (slot.resId == 13)
            {
              if (gameData.flags == 10)
              {
                slot.actions &= ~0x1;
                slot.savedSlot = -1;
              }
            }
          }
        }
        // Flags 15 to 17 match the view ids that the round-end code opens for each level. Resource
        // 14 unloads through sub-state 9 and moves to the next level. After level three it stores
        // the total in state[36] and sends the player to view 27.
        if (gameData.flags == 15 || gameData.flags == 16
            || gameData.flags == 17)
        {
          if (state[6] == 3)
          {
            if (slot.resId == 14)
            {
              state[16] = 9;
              if (!ResourceLoader.isAvailable())
              {
                slot.savedSlot = 30;
              }
              else
              {
                slot.savedSlot = 10;
              }
              switch (state[5])
              {
                case LEVEL_RABBIT_RACE:
                  state[5] = LEVEL_DRAG_STRIP;
                  break;
                case LEVEL_DRAG_STRIP:
                  state[5] = LEVEL_NIGHT_RIDE;
                  break;
                case LEVEL_NIGHT_RIDE:
                  state[36] = state[33] + state[34] + state[35];
                  slot.savedSlot = 27;
                  break;
              }
            }
          }
        }
        // Flags 10 replaces resources 68 and 72 with each level's own ids.
        if (gameData.flags == 10)
        {
          if (state[5] == LEVEL_DRAG_STRIP)
          {
            if (slot.resId == 68)
              slot.resId = 69;
            else if (slot.resId == 72)
              slot.resId = 73;
          }
          if (state[5] == LEVEL_NIGHT_RIDE)
          {
            if (slot.resId == 68)
              slot.resId = 70;
            else if (slot.resId == 72)
              slot.resId = 74;
          }
        }
        if (gameData.flags == 29)
        {
          if (slot.resId == 78)
          {
            // Both bits are cleared first. They are set again as 96 unless stage is 3 while
            // pending differs from 1, in which case the break leaves them cleared.
            slot.flags &= ~0x40;
            slot.flags &= ~0x20;
            if (ResourceLoader.stage == 3)
            {
              if (ResourceLoader.pending != 1)
              {
                break;
              }
            }
            slot.flags |= 96;
          }
        }
        break;
      }
    }
    return 0;
  }

  /**
   * Clears the sign bit so the result is in 0..range-1. range must be positive, since 0 makes %
   * throw. For example, nextInt -5 becomes 2147483643, and % 3 gives 0.
   */
  public static int randomInt(int range)
  {
    return (random.nextInt() & 0x7fffffff) % range;
  }
}
