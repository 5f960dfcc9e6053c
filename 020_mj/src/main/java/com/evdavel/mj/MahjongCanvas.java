/*
 * Runs a four-seat mahjong game on a 240×240 MIDP canvas, in which seat 0 is the human player and
 * seats 1 to 3 are played by the computer. Control is an integer state machine. paint draws the
 * screen for the current state, may also advance play (CPU turns, claim checks, claim animations,
 * dice rolls), and ends by copying nextState into state. pointerPressed turns taps on seat 0's
 * buttons and tiles into moves. All turn logic shares the discard stack (tileStack and stackSize),
 * the per-seat claim bitmasks in claimFlags, and currentSeat; each discard goes through pushTile
 * and then checkClaims, which hands the tile to a claimant or passes the turn on. Images are
 * loaded on paint's state-1 pass, before any screen that uses them is drawn.
 */
package com.evdavel.mj;

import com.evdavel.mj.tiles.MahjongHand;
import com.evdavel.mj.tiles.Tile;
import com.evdavel.mj.tiles.TileDeck;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * <pre>
 * 麻雀キャンバスクラス
 * </pre>
 */
public class MahjongCanvas extends Canvas {

  /** 画面の高さ */
  int              screenHeight            = 240;
  /** 画面の幅 */
  int              screenWidth             = 240;
  /** ゲームの状態 */
  int              state                   = 0;
  /** 次のゲームの状態 */
  int              nextState               = 0;
  /** 予備の静的値 */
  static int       spareStatic             = 0;

  /** 予備のフラグ */
  int              spareFlagA              = 0;
  /** 予備のインデックス */
  int              spareIndex              = 1;
  /** 横向き雀牌画像 */
  Image            rotatedTileSheet;
  /** 場風画像 */
  Image            roundImage;
  /** アクションフレーム画像 */
  Image            actionFrame;
  /** アクションワード部品 */
  Image            actionWordImage;
  /** サイコロ画像 */
  Image            diceSheet;
  /** 牌横向き画像 */
  Image            sideTileSprite;
  /** 牌うしろ画像 */
  Image            tileBackImage;
  /** 牌大画像 */
  Image            tileBigImage;
  /** 牌小画像 */
  Image            tileSmallImage;
  /** アクションボタン画像 */
  Image            actionButtons;
  /** キャラ画像集 */
  Image[]          charImages              = new Image[2];
  /** 背景画像集 */
  Image[]          backgroundImages        = new Image[3];
  /** タイトルロゴ画像集 */
  Image[]          titleImages             = new Image[3];
  /** タイトル画像 */
  Image            frontImage;
  /** サイを持っている手画像 */
  Image            handImage;
  /** サイボックス画像 */
  Image            diceBoxImage;
  /** 盤面下部に描く画像 */
  Image            jokerImage;
  /** 風画像 */
  Image            windImage;
  /** BOX(四角)画像 */
  Image            boxImage;
  /** 数字画像 */
  Image            digitImage;
  /** ゲームループスレッド */
  RepaintTimer     gameThread;
  /** スレッド */
  Thread           loopThread;
  /** 雀牌(最初に有る全牌セット) */
  TileDeck         wall;
  /** プレイヤー情報(ＣＰＵ入り) */
  MahjongHand[]    seats                   = new MahjongHand[4];
  /** プレイヤーが選択したキャラクター */
  int              selectedCharacter       = 0;
  /** 場の牌 */
  Tile[]           tileStack               = new Tile[144];
  /** 場の雀牌サイズ */
  int              stackSize;
  /** 最後に場に出した牌 */
  Tile             pendingTile;
  /** ツモ雀牌 */
  Tile             drawnTile;
  /** アクションフラグ */
  int[]            claimFlags              = new int[4];
  /** アクション種別 */
  int[]            claimKinds              = new int[4];
  /** マッチカウント */
  int              matchCount              = 0;
  /** ターンカウント */
  int              turnCount               = 0;
  /** ラウンド(東南西北) */
  int              windIndex               = 0;
  /** 親 */
  int              seatOffset              = 0;
  /** ダイス回転フレーム */
  int              diceFrame               = 0;
  /** 現在の人 */
  int              currentSeat             = 0;
  /** アガリ人 */
  int              winnerSeat              = 0;
  /** 放銃した人(ツモの場合はアガリ人) */
  int              discardSeat             = 0;
  /** 点数勘定情報 */
  Vector           winLog                  = null;
  /** サイコロ1 */
  int              dieOne                  = 0;
  /** サイコロ2 */
  int              dieTwo                  = 0;
  /** サイコロ3 */
  int              dieThree                = 0;
  /** 演出フレーム数 */
  int              frameCount              = 0;
  /** 実行するアクションのフラグ値 */
  int              claimValue              = 0;
  /** 順位順のキャラクター */
  int[]            sortedSeats             = new int[4];
  /** 順位順のスコア */
  int[]            sortedScores            = new int[4];
  /** 種類ごとの手牌枚数(捨て牌選択用) */
  int[]            tileCounts              = new int[4];
  /** スコア */
  int[]            scores                  = new int[4];
  /** サウンドプレイヤー */
  SoundPlayer      soundPlayer             = new SoundPlayer();
  /** 予備のカウンタA */
  int              spareCounterA           = 0;
  /** 予備のカウンタB */
  int              spareCounterB           = 0;
  /** ミッドレットクラス */
  MIDlet           midlet;
  /** 乱数生成クラス */
  Random           random;

  /**
   * コンストラクター
   *
   * @param midlet MIDレットクラス
   */
  public MahjongCanvas(MIDlet midlet) {
    // The loop thread is given this canvas and is started only at the end, after the deck and all
    // four hands have been created.
    this.midlet = midlet;
    random = new Random();
    gameThread = new RepaintTimer(this);
    loopThread = new Thread(gameThread);
    wall = new TileDeck();
    // layout runs once here; every later round reuses this same deck through shuffle in
    // startRound.
    wall.layout();

    for (int i = 0; i < seats.length; i++) {
      seats[i] = new MahjongHand();
    }
    loopThread.start();
  }

  /**
   * ポーズ
   */
  void pauseLoop() {
    // While paused is set, pointerPressed ignores every tap; paint clears it again after the
    // images are loaded.
    gameThread.paused = true;
  }

  /**
   * ポーズ解除
   */
  void resumeLoop() {
    gameThread.paused = false;
  }

  /**
   * チック処理
   */
  public void tick() {

  }

  /**
   * 2の乗数を求める
   *
   * @param exp 乗数
   * @return 2の乗数
   */
  public int powerOfTwo(int exp) {
    // Doubles result exp times: exp 0 or any negative value gives 1, exp 3 gives 8, and exp 31 or
    // more overflows int.
    int result = 1;
    for (int i = 0; i < exp; i++) {
      result *= 2;
    }
    return result;
  }

  /**
   * 自分のアガリポイントを計算し分配する
   *
   * @return 0:正常更新 1:誰かのポイントが０を切る
   */
  public int settleWin() {
    // The last element of winLog is the Integer han total, and the points moved are 2 to that
    // power, so a total of 3 moves 8 points.
    int result = 0;
    int totalPoints = powerOfTwo((Integer)winLog.lastElement());
    // Equal winner and discarder marks a self-drawn win. aiTurn sets both to the winner in that
    // case, and pointerPressed sets discardSeat to currentSeat, which is 0 when the human won on
    // their own draw.
    if (winnerSeat == discardSeat) {
      // ツモアガリ
      scores[winnerSeat] += (3 * totalPoints);
      // Each other seat, reached by adding 1, 2 and 3 modulo 4, pays totalPoints; with 8 points
      // the winner gains 24 and each payer loses 8. A payer who reaches zero or less is set to 0
      // and the method returns 1, but every payer is still charged.
      scores[(winnerSeat + 1) % 4] -= totalPoints;
      if (scores[(winnerSeat + 1) % 4] <= 0) {
        result = 1;
        scores[(winnerSeat + 1) % 4] = 0;
      }
      scores[(winnerSeat + 2) % 4] -= totalPoints;
      if (scores[(winnerSeat + 2) % 4] <= 0) {
        result = 1;
        scores[(winnerSeat + 2) % 4] = 0;
      }
      scores[(winnerSeat + 3) % 4] -= totalPoints;
      if (scores[(winnerSeat + 3) % 4] <= 0) {
        result = 1;
        scores[(winnerSeat + 3) % 4] = 0;
      }
    } else {
      // ロンアガリ
      scores[winnerSeat] += (totalPoints * 2);
      // On a win from a discard only the discarder pays, at twice the base: with 8 points the
      // winner gains 16 and the discarder loses 16, clamped at 0 with result 1 if that takes them
      // to zero or below.
      scores[discardSeat] -= (totalPoints * 2);
      if (scores[discardSeat] <= 0) {
        result = 1;
        scores[discardSeat] = 0;
      }
    }
    return result;
  }

  /**
   * 個人戦ハンドセット
   * 同じキャラを使わないようにプレイヤーを決める
   */
  void dealHands() {
    // Seat 0 gets the character picked on the selection screen. Each CPU seat draws from 0 to 7
    // until its pick differs from every earlier seat, so all four characters are distinct; the
    // retry loop ends because at most three of the eight values are taken.
    seats[0].tileSlot = selectedCharacter;
    scores[0] = 1000;
    for (int i = 1; i < 4; i++) {
      while (true) {
        boolean flag = true;
        seats[i].tileSlot = randomInt(8);
        for (int j = 0; j < i; j++) {
          if (seats[i].tileSlot == seats[j].tileSlot) {
            flag = false;
            break;
          }
        }
        if (flag) {
          scores[i] = 1000;
          break;
        }
      }
    }
    // Round counters are reset, and nextState 4 sends the next paint to the dice screen;
    // startRound deals the first hands now, before the dice are shown.
    turnCount = 0;
    windIndex = 0;
    seatOffset = 0;
    diceFrame = 0;
    nextState = 4;
    startRound();
  }

  /**
   * 親がアガっていなければ親を進め、一周したら場風を進める
   */
  void advanceTurn() {
    // turnCount counts every call. The dealer moves on only when someone other than seatOffset
    // won, so a winning dealer keeps the deal. Past seat 3 it wraps to 0 and the round wind
    // advances, wrapping after the fourth; with seatOffset 3 and winnerSeat 1, seatOffset becomes
    // 4, then 0, and windIndex goes from 0 to 1.
    turnCount++;
    if (seatOffset != winnerSeat) {
      seatOffset++;
    }
    if (seatOffset > 3) {
      windIndex = (windIndex + 1) % 4;
      seatOffset = 0;
    }
  }

  /**
   * ラウンド開始
   */
  void startRound() {
    // Each hand is dealt with its position relative to the dealer: with seatOffset 1, seat 1 gets
    // 0, seat 2 gets 1, seat 3 gets 2 and seat 0 gets (0 - 1 + 4) % 4 = 3. Claim flags and kinds
    // are cleared so that no claim carries over from the last round.
    wall.shuffle();
    for (int seat = 0; seat < 4; seat++) {
      seats[seat].deal(wall, windIndex, (seat - seatOffset + 4) % 4);
      claimFlags[seat] = 0;
      claimKinds[seat] = 0;
    }
    // The dealer moves first, and resetting stackSize to 0 empties the discard pile that drawHands
    // shows.
    drawnTile = null;
    currentSeat = seatOffset;
    stackSize = 0;
  }

  /**
   * 牌を場に出す
   *
   * @param tile 雀牌情報
   */
  void pushTile(Tile tile) {
    // A null tile is ignored and leaves pendingTile unchanged. stackSize is not bounded here; the
    // stack has room for 144 tiles.
    if (tile != null) {
      tileStack[stackSize++] = tile;
      pendingTile = tile;
    }
  }

  /**
   * 牌を場から戻す
   *
   * @return 牌情報
   */
  Tile popTile() {
    // Removes the newest discard, the one checkClaims judged. Callers must have at least one tile
    // on the stack, because stackSize is decremented without a check.
    pendingTile = null;
    stackSize--;
    return tileStack[stackSize];
  }

  /**
   * 人またはＣＰＵのターンを処理
   */
  void processTurn() {
    // Seat 0 is the only human seat; every other seat is run by aiTurn.
    if (currentSeat == 0) {
      humanTurn();
    } else {
      aiTurn();
    }
  }

  /**
   * 人間のターン
   */
  void humanTurn() {
    // An empty wall ends the round as a draw: state 11 shows the draw banner and the MIDlet's
    // commands are switched to the continue command.
    if (wall.isEmpty()) {
      // 流局処理
      soundPlayer.play("/draw.mid", "audio/midi");
      nextState = 11;
      ((MJ)midlet).stopGameAndHideCommands();
      ((MJ)midlet).showContinueCommand();
      return;
    }
    // The drawn tile is kept apart from the hand in drawnTile, so drawHands can show it to the
    // right of the hand and state 6 can discard it. Its flags are computed with argument 2. If
    // they include a win or bit 32, state 7 shows the action buttons; otherwise state 6 waits for
    // a discard.
    drawnTile = wall.drawFirst();
    claimFlags[0] = seats[0].tileFlags(drawnTile, 2);
    if (isTsumo(claimFlags[0]) || isRon(claimFlags[0])) {
      nextState = 7;
    } else {
      nextState = 6;
    }
  }

  /**
   * ＣＰＵのターン
   */
  void aiTurn() {
    // Ends the round as a draw on an empty wall, the same way humanTurn does.
    if (wall.isEmpty()) {
      // 流局処理
      soundPlayer.play("/draw.mid", "audio/midi");
      nextState = 11;
      ((MJ)midlet).stopGameAndHideCommands();
      ((MJ)midlet).showContinueCommand();
      return;
    }
    // 雀牌を１枚とってくる
    Tile drawnTile = wall.drawFirst();
    // フラグの計算をする。
    claimFlags[currentSeat] = seats[currentSeat].tileFlags(drawnTile, 2);
    // A CPU whose draw completes its hand wins at once. Winner and discarder are both this seat,
    // which settleWin reads as a self-drawn win, and the score items are fetched for the result
    // screen. state is set as well as nextState, so the win screen applies whether aiTurn runs
    // inside paint or from a tap handler.
    if (isTsumo(claimFlags[currentSeat])) {
      // 自摸アガリ処理
      winnerSeat = currentSeat;
      discardSeat = currentSeat;
      winLog = seats[winnerSeat].getScoreItems();
      nextState = 12;
      state = 12;
      soundPlayer.play("/wu.wav", "audio/x-wav");
      ((MJ)midlet).stopGameAndHideCommands();
      return;
    }
    // Otherwise the CPU discards at once, and state 16 makes the next paint check the other seats'
    // claims on that discard.
    offerDiscard(currentSeat, drawnTile);
    nextState = 16;
  }

  /**
   * 手牌とツモ牌のうち最も枚数の少ない種類の牌を捨てる
   *
   * @param seat ターンしている人
   * @param tile ツモ牌(無い場合はnull)
   */
  void offerDiscard(int seat, Tile tile) {
    // カウンター初期化
    for (int i = 0; i < 4; i++) {
      // tileCounts has one slot per tile row, so each row value must be 0 to 3.
      tileCounts[i] = 0;
    }
    // 手牌をカウント
    for (int i = 0; i < seats[seat].handSize(); i++) {
      tileCounts[seats[seat].hand.tiles[i].row]++;
    }
    if (tile != null) {
      // 新たなツモ牌をカウント
      tileCounts[tile.row]++;
    }
    // 最も枚数の少ない種類を選ぶ
    int minimumCount = Integer.MAX_VALUE;
    // Because the comparison is <=, the last row with the smallest count is chosen. Counts 3, 1,
    // 4, 1 pick row 3, and a row with 0 tiles is picked unless a later row also has 0.
    int bestRow = 0;
    for (int i = 0; i < 4; i++) {
      if (tileCounts[i] <= minimumCount) {
        minimumCount = tileCounts[i];
        bestRow = i;
      }
    }
    // If the fresh tile is in the chosen row it is thrown without touching the hand. Otherwise a
    // hand tile from that row is discarded, the fresh tile takes its place, and the hand is
    // re-sorted. With a null tile, as after a chow or pon, only the hand is used.
    if (tile != null) {
      if (tile.row == bestRow) {
        pushTile(tile);
      } else {
        pushTile(seats[seat].takeTileInRow(bestRow));
        seats[seat].addTile(tile);
        seats[seat].sortHand();
      }
    } else {
      pushTile(seats[seat].takeTileInRow(bestRow));
    }
  }

  /**
   * クレーム確認
   */
  void checkClaims() {
    // Every other seat's flags are computed against the newest discard. The seat right after the
    // current one in turn order gets argument 0 and the other two get 1; with currentSeat 3, seat
    // 0 gives 0 - 3 = -3 and so gets 0.
    int tsumoMask = -1;
    boolean allowDraw = false;
    for (int seat = 0; seat < 4; seat++) {
      if (currentSeat != seat) {
        int min = seat - currentSeat;
        if (min == 1 || min == -3) {
          allowDraw = false;
        } else {
          allowDraw = true;
        }
        claimFlags[seat] = seats[seat].tileFlags(tileStack[stackSize - 1], (allowDraw ? 1 : 0));
      }
    }
    // A win outranks every other claim. Seats are scanned from 0 upward and the first winning seat
    // is taken, so seat 0 wins a tie; tsumoMask keeps -1 when nobody can win.
    for (int seat = 0; seat < 4; seat++) {
      if (currentSeat != seat) {
        if (isTsumo(claimFlags[seat])) {
          tsumoMask = seat;
          break;
        }
      }
    }
    // For the human the buttons are shown in state 7. For a CPU the win is recorded with the
    // current seat as discarder, which settleWin treats as a win off a discard.
    if (tsumoMask >= 0) {
      if (tsumoMask == 0) {
        nextState = 7;
        state = 7;
      } else {
        // アガリ処理
        winnerSeat = tsumoMask;
        discardSeat = currentSeat;
        winLog = seats[winnerSeat].getScoreItems();
        nextState = 12;
        state = 12;
        ((MJ)midlet).stopGameAndHideCommands();
        soundPlayer.play("/wu.wav", "audio/x-wav");
      }
      return;
    }
    // カン・ポン判断
    for (int seat = 0; seat < 4; seat++) {
      if (currentSeat != seat) {
        if (isKong(claimFlags[seat])) {
          if (seat == 0) {
            nextState = 7;
            state = 7;
          } else {
            claimKinds[seat] = 2;
            currentSeat = seat;
            frameCount = 0;
            claimValue = 16;
            nextState = 17;
            state = 17;
            soundPlayer.play("/gong.wav", "audio/x-wav");
          }
          return;
        }
        if (isPon(claimFlags[seat])) {
          // For the human a pon only shows the buttons. Here state is left alone, so the change
          // waits for the end of paint.
          if (seat == 0) {
            nextState = 7;
            return;
          }
          claimKinds[seat] = 1;
          currentSeat = seat;
          frameCount = 0;
          claimValue = 8;
          nextState = 17;
          state = 17;
          soundPlayer.play("/pung.wav", "audio/x-wav");
          return;
        }
      }
    }
    // チー判断
    int candidate = (currentSeat + 1) % 4;
    if (candidate == 0) {
      matchCount = 0;
      if ((claimFlags[candidate] & 1) == 1)
        matchCount++;
      else if ((claimFlags[candidate] & 2) == 2)
        matchCount++;
      else if ((claimFlags[candidate] & 4) == 4)
        matchCount++;

      if (matchCount > 0) {
        nextState = 7;
        return;
      }
    } else {
      // A CPU takes the first chow shape it finds, in bit order 1, 2, 4, and claimValue passes
      // that bit to applyAction. claimKinds 0 selects frame 0 of the action word strip on the
      // claim panel, as pon uses 1 and kong 2.
      if ((claimFlags[candidate] & 1) == 1) {
        claimKinds[candidate] = 0;
        currentSeat = candidate;
        frameCount = 0;
        claimValue = 1;
        nextState = 17;
        state = 17;
        soundPlayer.play("/soeng.wav", "audio/x-wav");
        return;
      }
      if ((claimFlags[candidate] & 2) == 2) {
        claimKinds[candidate] = 0;
        currentSeat = candidate;
        frameCount = 0;
        claimValue = 2;
        nextState = 17;
        state = 17;
        soundPlayer.play("/soeng.wav", "audio/x-wav");
        return;
      }
      if ((claimFlags[candidate] & 4) == 4) {
        claimKinds[candidate] = 0;
        currentSeat = candidate;
        frameCount = 0;
        claimValue = 4;
        nextState = 17;
        state = 17;
        soundPlayer.play("/soeng.wav", "audio/x-wav");
        return;
      }
    }
    // Nobody claimed, so play passes to the next seat, which draws at once through processTurn.
    currentSeat = (currentSeat + 1) % 4;
    processTurn();

  }

  /**
   * 背景描画
   *
   * @param g グラフィッククラス
   */
  public void drawBackdrop(Graphics g) {
    // The background strip is 43 pixels tall and is tiled down the screen: 240 / 43 + 1 = 6 copies
    // reach y = 258, past the bottom edge.
    for (int b = 0; b < (screenHeight / 43) + 1; b++) {
      g.drawImage(backgroundImages[0], 0, 0 + (b * 43), Graphics.TOP | Graphics.LEFT);
    }
    g.drawImage(actionFrame, screenWidth, screenHeight, Graphics.BOTTOM | Graphics.RIGHT);
    g.drawImage(jokerImage, 34, 214, Graphics.TOP | Graphics.LEFT);
    // The round image is a strip of 33-pixel frames. The clip shows one frame, and shifting the
    // image left by windIndex × 33 selects the frame for the current wind.
    g.setClip(0, screenHeight - 32, 33, 32);
    g.drawImage(roundImage, 0 - (windIndex * 33), screenHeight - 32, Graphics.TOP | Graphics.LEFT);
    // The dealer indicator uses wind frame (seatOffset + 3) % 4, mapping 0 to 3, 1 to 0, 2 to 1
    // and 3 to 2. This is the same mapping rmap gives for seats on the result screen.
    if (seatOffset == 2) {
      drawWind(g, 1, 34, 226);
    } else if (seatOffset == 3) {
      drawWind(g, 2, 34, 226);
    } else if (seatOffset == 1) {
      drawWind(g, 0, 34, 226);
    } else if (seatOffset == 0) {
      drawWind(g, 3, 34, 226);
    }
    // Each clipped draw ends by restoring a full-screen clip so that later drawing is not cut off.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * 手牌と場の牌の描画
   *
   * @param g グラフィッククラス
   */
  public void drawHands(Graphics g) {
    // Seats sit around the table. Seat 1 is on the right at x 223, stacked upward from y 152; seat
    // 2 runs leftward along the top from x 195 at y 6; seat 3 runs downward on the left from y 20
    // at x 16; seat 0 runs along the bottom at y 178. Each seat's melds come first, three tile
    // widths apiece, and its hand continues beyond them.
    int index = 0;
    // In states 12 and 13 only the winner's concealed tiles are drawn face up. Other CPU hands use
    // the side or back images of modes 7, 9 and 11, which ignore the tile's face.
    if (state == 12 || state == 13) {
      if (winnerSeat == 1) {
        // アガリ手を晒す
        for (int i = seats[1].handSize() - 1; i >= 0; i--) {
          drawTile(g, seats[1].getHandTiles()[i], 223, (152 - (seats[1].meldCount() * 11 * 3)) + 2 - (i * 11), 2);
        }
      } else {
        for (int i = seats[1].handSize() - 1; i >= 0; i--) {
          drawTile(g, seats[1].getHandTiles()[i], 223, (152 - (seats[1].meldCount() * 11 * 3)) + 2 - (i * 11), 7);
        }
      }
    } else {
      for (int i = seats[1].handSize() - 1; i >= 0; i--) {
        drawTile(g, seats[1].getHandTiles()[i], 223, (152 - (seats[1].meldCount() * 11 * 3)) + 2 - (i * 11), 7);
      }
    }
    for (int i = seats[1].meldCount() - 1; i >= 0; i--) {
      drawTile(g, seats[1].getMelds()[i], 223, 152 - (i * 11 * 3), 2);
    }
    for (int i = 0; i < seats[2].meldCount(); i++) {
      drawTile(g, seats[2].getMelds()[i], ((195) - (i * 13 * 3)), 6, 8);
    }
    if (state == 12 || state == 13) {
      if (winnerSeat == 2) {
        for (int i = 0; i < seats[2].handSize(); i++) {
          drawTile(g, seats[2].getHandTiles()[i], (195 - ((seats[2].meldCount() * 13 * 3) + 2 + (i * 13))), 6, 8);
        }
      } else {
        for (int i = 0; i < seats[2].handSize(); i++) {
          drawTile(g, seats[2].getHandTiles()[i], (195 - ((seats[2].meldCount() * 13 * 3) + 2 + (i * 13))), 6, 9);
        }
      }
    } else {
      for (int i = 0; i < seats[2].handSize(); i++) {
        drawTile(g, seats[2].getHandTiles()[i], (195 - ((seats[2].meldCount() * 13 * 3) + 2 + (i * 13))), 6, 9);
      }
    }
    for (int i = 0; i < seats[3].meldCount(); i++) {
      drawTile(g, seats[3].getMelds()[i], 16, 20 + (i * 11 * 3), 3);
    }
    if (state == 12 || state == 13) {
      if (winnerSeat == 3) {
        for (int i = 0; i < seats[3].handSize(); i++) {
          drawTile(g, seats[3].getHandTiles()[i], 16, 20 + ((seats[3].meldCount() * 11 * 3) + 2 + (i * 11)), 3);
        }
      } else {
        for (int i = 0; i < seats[3].handSize(); i++) {
          drawTile(g, seats[3].getHandTiles()[i], 16, 20 + ((seats[3].meldCount() * 11 * 3) + 2 + (i * 11)), 11);
        }
      }
    } else {
      for (int i = 0; i < seats[3].handSize(); i++) {
        drawTile(g, seats[3].getHandTiles()[i], 16, 20 + ((seats[3].meldCount() * 11 * 3) + 2 + (i * 11)), 11);
      }
    }
    // Discards fill a grid of 11 per row from (50, 35), in cells 13 by 15 pixels; the 13th
    // discard, index 12, lands at (63, 50).
    for (int i = 0; i < stackSize; i++) {
      drawTile(g, tileStack[i], 50 + ((i % 11) * 13), 35 + ((i / 11) * 15), 0);
    }
    for (int i = 0; i < seats[0].meldCount(); i++) {
      drawTile(g, seats[0].getMelds()[i], i * 13 * 3, 178, 0);
    }
    // Seat 0's hand is normally drawn with the 17-pixel big tiles. When seat 0 has won it switches
    // to small tiles spaced 13 apart.
    if (state == 12 || state == 13) {
      if (winnerSeat == 0) {
        for (int i = 0; i < seats[0].handSize(); i++) {
          drawTile(g, seats[0].getHandTiles()[i], (seats[0].meldCount() * 13 * 3) + 2 + (i * 13), 178, 0);
        }
      } else {
        for (int i = 0; i < seats[0].handSize(); i++) {
          drawTile(g, seats[0].getHandTiles()[i], (seats[0].meldCount() * 13 * 3) + 2 + (i * 17), 178, 1);
        }
      }
    } else {
      for (int i = 0; i < seats[0].handSize(); i++) {
        drawTile(g, seats[0].getHandTiles()[i], (seats[0].meldCount() * 13 * 3) + 2 + (i * 17), 178, 1);
      }
    }
    // The drawn tile sits one pixel past the end of the big-tile hand: with 1 meld and 10 hand
    // tiles, the hand spans 41 to 211 and the drawn tile is at 39 + 170 + 3 = 212.
    if (drawnTile != null) {
      drawTile(g, drawnTile, (seats[0].meldCount() * 13 * 3) + (seats[0].handSize() * 17) + 3, 178, 1);
    }
  }

  /**
   * フラグがチーかどうかを判断
   *
   * @param flag 判断するフラグ
   * @return true:チー false:それ以外
   */
  public boolean isChow(int flag) {
    // Bits 1, 2 and 4 are the three chow shapes, which drawRonScreen turns into tile flags 2, 3
    // and 4; any of them set means a chow is possible.
    return (((flag & 1) == 1) || ((flag & 2) == 2) || ((flag & 4) == 4));
  }

  /**
   * フラグがポンかどうかを判断
   *
   * @param flag 判断するフラグ
   * @return true:ポン false:それ以外
   */
  public boolean isPon(int flag) {
    // Bit 8 is the pon claim, the same value passed to applyAction for a pon.
    return (flag & 8) == 8;
  }

  /**
   * フラグがカンかどうかを判断
   *
   * @param flag 判断するフラグ
   * @return true:カン false:それ以外
   */
  public boolean isKong(int flag) {
    // Bit 16 is the kong claim, also used as the applyAction code for kongs.
    return (flag & 16) == 16;
  }

  /**
   * ツモ牌でカンできるかを判断(引数ではなく自分のフラグを見る)
   *
   * @param flag 判断するフラグ
   * @return true:ツモ牌でカンできる false:それ以外
   */
  public boolean isRon(int flag) {
    return (claimFlags[0] & 32) == 32;
  }

  /**
   * フラグがアガリかどうかを判断
   *
   * @param flag 判断するフラグ
   * @return true:アガリ false:それ以外
   */
  public boolean isTsumo(int flag) {
    // Bit 64 marks a winning hand, both on a seat's own draw and on another seat's discard in
    // checkClaims.
    return (flag & 64) == 64;
  }

  /**
   * アクションボタン描画
   *
   * @param g グラフィッククラス
   */
  public void drawActionButtons(Graphics g) {
    // All buttons come from one sheet. Each is drawn by clipping a 29×28 window at its place and
    // shifting the sheet so the right part falls inside; these windows match the hit boxes that
    // state 7 of pointerPressed tests.
    if (isChow(claimFlags[0])) {
      g.setClip(104, 212, 29, 28);
      g.drawImage(actionButtons, 104, 212, Graphics.TOP | Graphics.LEFT);
    }
    if (isPon(claimFlags[0])) {
      g.setClip(129, 212, 29, 28);
      g.drawImage(actionButtons, 100, 212, Graphics.TOP | Graphics.LEFT);
    }
    if (isKong(claimFlags[0]) || isRon(claimFlags[0])) {
      g.setClip(154, 212, 29, 28);
      g.drawImage(actionButtons, 96, 212, Graphics.TOP | Graphics.LEFT);
    }
    if (isTsumo(claimFlags[0])) {
      g.setClip(178, 212, 29, 28);
      g.drawImage(actionButtons, 91, 212, Graphics.TOP | Graphics.LEFT);
    }
    // The rightmost button, which pointerPressed treats as pass, is drawn in every case.
    g.setClip(207, 212, 29, 28);
    g.drawImage(actionButtons, 91, 212, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * 麻雀画面描画
   *
   * @param g グラフィッククラス
   */
  public void drawPlayScreen(Graphics g) {
    // The table with the buttons that fit seat 0's current flags drawn over it.
    drawBackdrop(g);
    drawHands(g);
    drawActionButtons(g);
  }

  /**
   * チー選択画面描画
   *
   * @param g グラフィッククラス
   */
  public void drawRonScreen(Graphics g) {
    drawBackdrop(g);
    drawHands(g);
    // A framed box lists each chow seat 0 can make with the newest discard. The tile is drawn with
    // flags 2, 3 and 4 so that drawTile shows all three tiles of that chow, and the slots at x 59,
    // 101 and 143 match the hit boxes of state 8.
    g.setColor(74, 189, 255);
    g.fillRect(54, 144, 134, 32);
    g.setColor(2, 0, 47);
    g.fillRect(55, 145, 132, 30);
    Tile t = tileStack[stackSize - 1].copy();
    if ((claimFlags[0] & 1) == 1) {
      t.flag = 2;
      drawTile(g, t, 59, 150, 0);
    }
    if ((claimFlags[0] & 2) == 2) {
      t.flag = 3;
      drawTile(g, t, 101, 150, 0);
    }
    if ((claimFlags[0] & 4) == 4) {
      t.flag = 4;
      drawTile(g, t, 143, 150, 0);
    }
  }

  /**
   * 結果画面を描画
   *
   * @param g グラフィッククラス
   */
  public void drawResultScreen(Graphics g) {
    // rmap turns the winning seat into a wind frame, using the same mapping drawBackdrop uses for
    // seatOffset.
    int rmap[] = { 3, 0, 1, 2 };
    g.setColor(74, 189, 255);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(2, 0, 47);
    g.fillRect(3, 3, screenWidth - 6, screenHeight - 6);
    drawCharacter(g, seats[winnerSeat].tileSlot, 0, 0);
    drawWind(g, rmap[winnerSeat], 30, 96);
    g.setColor(255, 255, 255);
    // Without score items, only the winner's portrait and wind are shown.
    if (winLog == null) {
      return;
    }
    int totalPoints = ((Integer)winLog.lastElement()).intValue();
    int modifier = powerOfTwo(totalPoints);
    int idx;
    // Every item except the last is a string whose final character is printed as the han count and
    // the rest as the name; rows are 23 pixels apart, starting at y 46.
    for (idx = 0; idx < (winLog.size() - 1); idx++) {
      String entry = (String)winLog.elementAt(idx);
      g.drawString(entry.substring(entry.length() - 1) + " 番", 178, 46 + (idx * 23), Graphics.TOP | Graphics.LEFT);
      g.drawString(entry.substring(0, entry.length() - 1), 87, 46 + (idx * 23), Graphics.TOP | Graphics.LEFT);
    }
    // The total row follows the items, and the money line, 2 to the total, goes at y 120 or on the
    // next row, whichever is lower. With 2 items the total is at 92 and the money line at 120;
    // with 3 items they are at 115 and 138.
    g.drawString("" + totalPoints + " 番", 148, 46 + (idx * 23), Graphics.TOP | Graphics.LEFT);
    if ((46 + ((idx + 1) * 23)) < 120) {
      g.drawString("合計$", 30, 120, Graphics.TOP | Graphics.LEFT);
      g.drawString("" + modifier + " 元", 148, 120, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawString("合計$", 30, 46 + ((idx + 1) * 23), Graphics.TOP | Graphics.LEFT);
      g.drawString("" + modifier + " 元", 148, 46 + ((idx + 1) * 23), Graphics.TOP | Graphics.LEFT);
    }
  }

  /**
   * テーブル描画(背景とハンド)
   *
   * @param g グラフィッククラス
   */
  public void drawTable(Graphics g) {
    drawBackdrop(g);
    drawHands(g);
  }

  /**
   * キャラクター選択画面描画
   *
   * @param g グラフィッククラス
   */
  public void drawTitle(Graphics g) {
    // Eight characters are shown in two rows of four. Character i × 4 + k keeps the same column in
    // row i, with the second row moved down by 96 or 99 pixels.
    g.drawImage(backgroundImages[1], 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 2; i++) {
      drawCharacter(g, 0 + (i * 4), 16, 8 + (i * 96));
      drawCharacter(g, 3 + (i * 4), 140, 8 + (i * 96));
      drawCharacter(g, 2 + (i * 4), 107, 21 + (i * 99));
      drawCharacter(g, 1 + (i * 4), 56, 21 + (i * 99));
    }
    g.setColor(0, 0, 0);
    g.fillRect(0, 205, screenWidth, screenHeight - 205);
    g.drawImage(titleImages[0], screenWidth / 2, 194, Graphics.TOP | Graphics.HCENTER);
    drawDie(g, 0, 20, 204);
    drawDie(g, 0, 193, 204);
  }

  /**
   * アクション表示パネル描画
   *
   * @param g グラフィッククラス
   * @param selection アクション選択
   * @param cx 基準X座標
   * @param cy 基準Y座標
   */
  public void drawSeatPanel(Graphics g, int selection, int cx, int cy) {
    // actionWordImage is a strip of 34-pixel frames. selection picks one of them, and the current
    // seat's character is drawn beside it; claimKinds supplies 0 for chow, 1 for pon and 2 for
    // kong.
    g.drawImage(boxImage, cx - 55, cy, Graphics.TOP | Graphics.LEFT);
    g.setClip(cx - 43, cy + 10, 34, 34);
    g.drawImage(actionWordImage, (cx - 43) - (selection * 34), cy + 10, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    drawCharacter(g, seats[currentSeat].tileSlot, (cx) - 19, cy + 10);
  }

  /**
   * Works like drawSeatPanel, but with frame 3 fixed (3 × 34 = 102) and the winner's character
   * instead of the current seat's.
   */
  public void drawWinPanel(Graphics g, int cx, int cy) {
    g.drawImage(boxImage, cx - 55, cy, Graphics.TOP | Graphics.LEFT);
    g.setClip(cx - 43, cy + 10, 34, 34);
    g.drawImage(actionWordImage, (cx - 43) - 102, cy + 10, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
    drawCharacter(g, seats[winnerSeat].tileSlot, (cx) - 19, cy + 10);
  }

  /**
   * Portraits are 85×89 frames in two sheets: characters 0 to 3 come from the first and 4 to 7
   * from the second, so character 5 is drawn from the second sheet shifted left by 85.
   */
  public void drawCharacter(Graphics g, int seat, int x, int y) {
    g.setClip(x, y, 85, 89);
    if (seat > 3) {
      g.drawImage(charImages[1], x - ((seat - 4) * 85), y, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(charImages[0], x - (seat * 85), y, Graphics.TOP | Graphics.LEFT);
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shows frame dirIndex of a strip of 37×14 frames.
   */
  public void drawWind(Graphics g, int dirIndex, int x, int y) {
    g.setClip(x, y, 37, 14);
    g.drawImage(windImage, x - (dirIndex * 37), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shows face faceIndex of a strip of 28×26 frames; the values from randomInt(6) run from 0 to 5.
   */
  public void drawDie(Graphics g, int faceIndex, int x, int y) {
    g.setClip(x, y, 28, 26);
    g.drawImage(diceSheet, x - (faceIndex * 28), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * mode sets where and how a tile is drawn: 0 small and 1 big upright, 8 small with melds growing
   * leftward, 2 and 3 rotated for the side seats, and 7, 9 and 11 hidden images that ignore row
   * and col. Face-up sheets use col across and row down; mode 0 with row 1 and col 4 draws the
   * sheet at (x - 52, y - 21) in a 13×21 clip. tile.flag sets the shape: 0 single, 2, 3 and 4 a
   * chow ending at, centred on or starting at col, 5 three equal tiles, 6 and 7 four overlapping
   * ones.
   */
  public void drawTile(Graphics g, Tile tile, int x, int y, int mode) {
    int row = tile.row;
    int col = tile.col;
    if (mode == 7) {
      // サイド描画 右
      g.setClip(x, y, 9, 21);
      g.drawImage(sideTileSprite, x - 9, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
      return;
    }
    if (mode == 9) {
      g.drawImage(tileBackImage, x, y, Graphics.TOP | Graphics.LEFT);
      return;
    }
    if (mode == 11) {
      g.setClip(x, y, 9, 21);
      g.drawImage(sideTileSprite, x, y, Graphics.TOP | Graphics.LEFT);
      g.setClip(0, 0, screenWidth, screenHeight);
      return;
    }
    if (mode == 0 || mode == 1) {
      int imgX = 0;
      int xOffset = 0;
      int yOffset = 0;
      int imgY = 0;
      Image sheet;
      int tileW = 0;
      int tileH = 0;
      if (mode == 0) {
        imgX = col * 13;
        imgY = row * 21;
        tileW = 13;
        tileH = 21;
        sheet = tileSmallImage;
      } else {
        imgX = col * 17;
        imgY = row * 30;
        tileW = 17;
        tileH = 30;
        sheet = tileBigImage;
      }
      if (tile.flag == 0) {
        g.setClip(x, y, tileW, tileH);
        g.drawImage(sheet, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 2) {
        // チーフラグ
        g.setClip(x, y, tileW, tileH);
        // Each chow tile gets its own clip one tile width further right, with the sheet shifted so
        // columns col - 2, col - 1 and col appear in turn.
        g.drawImage(sheet, x - ((col - 2) * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 1) * tileW) + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 0) * tileW) + tileW + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 3) {
        // チーフラグ
        g.setClip(x, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 1) * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 0) * tileW) + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col + 1) * tileW) + tileW + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 4) {
        // チーフラグ
        g.setClip(x, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 0) * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col + 1) * tileW) + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col + 2) * tileW) + tileW + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 5) {
        // ポンフラグ
        g.setClip(x, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 0) * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW, y, tileW, tileH);
        g.drawImage(sheet, x - ((col - 0) * tileW) + tileW, y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + tileW + tileW, y, tileW, tileH);
        g.drawImage(sheet, (x - (col - 0) * tileW) + tileW + tileW, y - (row * tileH), Graphics.TOP
          | Graphics.LEFT);
      } else if (tile.flag == 6 || tile.flag == 7) {
        // カンフラグ
        g.setClip(x, y, tileW, tileH);
        // The four kong tiles overlap, placed 9, 8 and 9 pixels apart, so the set spans 26 pixels
        // plus one tile width.
        g.drawImage(sheet, x - (col * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 9, y, tileW, tileH);
        g.drawImage(sheet, x + 9 - (col * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 9 + 8, y, tileW, tileH);
        g.drawImage(sheet, x + 9 + 8 - (col * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
        g.setClip(x + 9 + 8 + 9, y, tileW, tileH);
        g.drawImage(sheet, x + 9 + 8 + 9 - (col * tileW), y - (row * tileH), Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      return;
    }
    // Mode 8 places later meld tiles to the left of x, 13 pixels apart, or 9, 8 and 9 pixels for a
    // kong, matching seat 2's leftward layout.
    if (mode == 8) {
      int imgX = col * 13;
      int imgY = row * 21;
      if (tile.flag == 0) {
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 2) {
        // チーフラグ
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX + 26, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX + 13 - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13 - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 26, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 3) {
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX + 13, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13 - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 39, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 4) {
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 13 - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13 - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 13 - 13 - 13 - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 5) {
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 13 - 13, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 13 - 13, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 6 || tile.flag == 7) {
        g.setClip(x, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 9, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 8, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 9 - 8, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 9 - 8, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x - 9 - 8 - 9, y, 13, 21);
        g.drawImage(tileSmallImage, x - imgX - 9 - 8 - 9, y - imgY, Graphics.TOP | Graphics.LEFT);
      }
      g.setClip(0, 0, screenWidth, screenHeight);
      return;
    }
    if (mode == 2) {
      // The rotated sheet gives each row a 17-pixel column, with col counted upward in 16-pixel
      // steps. The vertical offset is (8 - col) × 16, or (6 - col) × 16 for row 3, so in row 0 col
      // 8 is at the top and col 0 is at 128.
      int imgX = row * 17;
      int pad = 0;
      int yOffset = 0;
      if (row == 3) {
        yOffset = (6 - col) * 16;
      } else {
        yOffset = (8 - col) * 16;
      }
      // Tiles are shifted down 6 pixels, and meld tiles are stacked upward from there, 11 pixels
      // apart.
      y += 6;
      if (tile.flag == 0) {
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 2) {
        // チーフラグ
        g.setClip(x, y - 22, 19, 14);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 22, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 16 - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - 32 - yOffset, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 3) {
        g.setClip(x, y - 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset + 16 - 22, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 16, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 4) {
        g.setClip(x, y - 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 22 + 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset + 16 - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 5) {
        // ポンフラグ
        g.setClip(x, y - 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 22, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 6 || tile.flag == 7) {
        g.setClip(x, y - 9 - 8 - 9, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 9 - 8 - 9, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 9 - 8, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 9 - 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y - 9, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset - 9, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - imgX, y - yOffset, Graphics.TOP | Graphics.LEFT);
      }
    } else if (mode == 3) {
      // Mode 3 reads the same layout from columns 68 pixels further right in the sheet and stacks
      // meld tiles downward from y.
      int xOffset = 68;
      int pad = 0;
      int imgY = 0;
      xOffset += row * 17;
      if (row == 3) {
        imgY = (6 - col) * 16;
      } else {
        imgY = (8 - col) * 16;
      }
      if (tile.flag == 0) {
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 2) {
        // チーフラグ
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY - 32, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY - 16 + 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 22, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 3) {
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY - 16, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 16 + 22, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 4) {
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 16 + 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 32 + 22, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 5) {
        // ポンフラグ
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 11, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 11, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 22, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 22, Graphics.TOP | Graphics.LEFT);
      } else if (tile.flag == 6 || tile.flag == 7) {
        g.setClip(x, y, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 9, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 9 + 8, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 9 + 8, Graphics.TOP | Graphics.LEFT);
        g.setClip(x, y + 9 + 8 + 9, 17, 16);
        g.drawImage(rotatedTileSheet, x - xOffset, y - imgY + 9 + 8 + 9, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * For diceFrame 0 to 3 the hand animation runs, showing frame diceFrame / 2 nudged by 10, 0, -10
   * and 0 pixels, and each draw advances diceFrame. From 4 on, the dice box shows the three
   * current faces. The sound plays on the draw that moves diceFrame from 3 to 4, because the check
   * comes after the increment.
   */
  public void drawDiceRoll(Graphics g) {
    int offsets[] = { 10, 0, -10, 0 };
    g.drawImage(backgroundImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    if (diceFrame < 4) {
      drawDiceHand(g, diceFrame / 2, 85, 80 + offsets[diceFrame]);
      diceFrame++;
    } else {
      g.drawImage(diceBoxImage, 60, 50, Graphics.TOP | Graphics.LEFT);
      drawDie(g, dieOne, 79, 70);
      drawDie(g, dieTwo, 130, 79);
      drawDie(g, dieThree, 101, 111);
    }
    if (diceFrame == 4) {
      soundPlayer.play("/dice.wav", "audio/x-wav");
    }
    g.setColor(255, 255, 255);
    g.fillRect(0, 203, screenWidth, 28);
    g.setColor(0, 0, 0);
    g.fillRect(0, 204, screenWidth, 26);
    drawRoundBanner(g, 0, 79, 194);
    drawDie(g, 0, 51, 204);
    drawDie(g, 0, 166, 204);
  }

  /**
   * Picks frame bannerIndex of an 81×40 strip: 0 on the dice screen, 1 on the score screen and 2
   * on the draw screen.
   */
  private void drawRoundBanner(Graphics g, int bannerIndex, int x, int y) {
    g.setClip(x, y, 81, 40);
    g.drawImage(titleImages[2], x - (bannerIndex * 81), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Shows frame frameIndex of a 153×129 strip of hand images.
   */
  private void drawDiceHand(Graphics g, int frameIndex, int x, int y) {
    g.setClip(x, y, 153, 129);
    g.drawImage(handImage, x - (frameIndex * 153), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Each seat gets a quarter panel placed by seat index from the four position tables, and windOf
   * uses the same seat-to-wind mapping as rmap. Scores are drawn as four digits from thousands to
   * units, so 1000 shows 1, 0, 0, 0 and 12345 shows 2, 3, 4, 5; digit frame 10 is drawn before
   * them.
   */
  public void drawScoreScreen(Graphics g) {
    int characterAt[][] = { { 35, 14 }, { 35, 111 }, { 125, 14 }, { 125, 111 } };
    int boxAt[][] = { { 5, 5 }, { 5, 108 }, { 155, 5 }, { 155, 108 } };
    int windAt[][] = { { 13, 39 }, { 13, 144 }, { 189, 39 }, { 189, 144 } };
    int scoreAt[][] = { { 18, 55 }, { 18, 162 }, { 186, 55 }, { 186, 162 } };
    int windOf[] = { 3, 0, 1, 2 };
    int digits[] = new int[4];
    g.drawImage(backgroundImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 4; i++) {
      digits[0] = (scores[i] / 1000) % 10;
      digits[1] = (scores[i] / 100) % 10;
      digits[2] = (scores[i] / 10) % 10;
      digits[3] = scores[i] % 10;
      g.drawImage(boxImage, boxAt[i][0], boxAt[i][1], Graphics.TOP | Graphics.LEFT);
      drawCharacter(g, seats[i].tileSlot, characterAt[i][0], characterAt[i][1]);
      drawWind(g, windOf[i], windAt[i][0], windAt[i][1]);
      drawDigit(g, 10, scoreAt[i][0], scoreAt[i][1]);
      for (int ai = 0; ai < 4; ai++) {
        drawDigit(g, digits[ai], scoreAt[i][0] + ((ai + 1) * 7), scoreAt[i][1]);
      }
    }
    g.setColor(255, 255, 255);
    g.fillRect(0, 203, screenWidth, 28);
    g.setColor(0, 0, 0);
    g.fillRect(0, 204, screenWidth, 26);
    drawDie(g, 0, 51, 204);
    drawDie(g, 0, 166, 204);
    drawRoundBanner(g, 1, 81, 194);
  }

  /**
   * Shows frame digit of a 7×10 strip; 0 to 9 are used for score digits and 10 for the frame drawn
   * before them.
   */
  private void drawDigit(Graphics g, int digit, int x, int y) {
    g.setClip(x, y, 7, 10);
    g.drawImage(digitImage, x - (digit * 7), y, Graphics.TOP | Graphics.LEFT);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * スコアを順位順にソートする
   */
  public void sortScores() {
    // Copies each seat's character and score, then orders both arrays together by score, highest
    // first. Only a strictly higher later score causes a swap, so 900, 1100, 1000, 1000 becomes
    // 1100, 1000, 1000, 900.
    for (int i = 0; i < 4; i++) {
      sortedSeats[i] = seats[i].tileSlot;
      sortedScores[i] = scores[i];
    }
    int seat, score;
    for (int i = 0; i < 4; i++) {
      for (int j = i + 1; j < 4; j++) {
        if (sortedScores[i] < sortedScores[j]) {
          score = sortedScores[j];
          sortedScores[j] = sortedScores[i];
          sortedScores[i] = score;
          seat = sortedSeats[j];
          sortedSeats[j] = sortedSeats[i];
          sortedSeats[i] = seat;
        }
      }
    }
  }

  /**
   * Lays out the same four panels as drawScoreScreen, by seat index from scores, with a different
   * banner and dice positions along the bottom.
   */
  public void drawFinalScores(Graphics g) {
    int basePositions[][] = { { 35, 14 }, { 35, 111 }, { 125, 14 }, { 125, 111 } };
    int backgroundPositions[][] = { { 5, 5 }, { 5, 108 }, { 155, 5 }, { 155, 108 } };
    int windPositions[][] = { { 13, 39 }, { 13, 144 }, { 189, 39 }, { 189, 144 } };
    int digitPositions[][] = { { 18, 55 }, { 18, 162 }, { 186, 55 }, { 186, 162 } };
    int rmap[] = { 3, 0, 1, 2 };
    int digits[] = new int[4];
    g.drawImage(backgroundImages[2], 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < 4; i++) {
      digits[0] = (scores[i] / 1000) % 10;
      digits[1] = (scores[i] / 100) % 10;
      digits[2] = (scores[i] / 10) % 10;
      digits[3] = scores[i] % 10;
      g.drawImage(boxImage, backgroundPositions[i][0], backgroundPositions[i][1], Graphics.TOP | Graphics.LEFT);
      drawCharacter(g, seats[i].tileSlot, basePositions[i][0], basePositions[i][1]);
      drawWind(g, rmap[i], windPositions[i][0], windPositions[i][1]);
      drawDigit(g, 10, digitPositions[i][0], digitPositions[i][1]);
      for (int ai = 0; ai < 4; ai++) {
        drawDigit(g, digits[ai], digitPositions[i][0] + ((ai + 1) * 7), digitPositions[i][1]);
      }
    }
    g.setColor(255, 255, 255);
    g.fillRect(0, 203, screenWidth, 28);
    g.setColor(0, 0, 0);
    g.fillRect(0, 204, screenWidth, 26);
    drawDie(g, 0, 22, 204);
    drawDie(g, 0, 196, 204);
    g.drawImage(titleImages[1], screenWidth / 2, 197, Graphics.TOP | Graphics.HCENTER);
  }

  /**
   * Each pass draws the screen for state, and states 4, 5, 12, 16 and 17 also advance play. The
   * final state = nextState assignment makes any nextState set during the pass, by this switch or
   * by a tap handler, take effect on the next repaint. State 0 only requests loading, so the first
   * pass draws nothing.
   */
  public void paint(Graphics g) {
    switch (state) {
    case 0:
      nextState = 1;
      break;
    case 1:
      // Images are loaded on this pass, state moves straight to the front page, and the loop is
      // unpaused so that taps are accepted.
      loadImages();
      state = 2;
      nextState = 2;
      ((MJ)midlet).showStartCommand();
      ((MJ)midlet).addMainCommands();
      gameThread.paused = false;
      soundPlayer.play("/opening.mid", "audio/midi");
      break;
    case 2:
      g.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      break;
    case 15:
      drawFinalScores(g);
      gameThread.delay = 100;
      break;
    case 14:
      drawScoreScreen(g);
      gameThread.delay = 100;
      break;
    case 13:
      drawTable(g);
      drawResultScreen(g);
      break;
    case 12:
      drawTable(g);
      // The win panel is shown beside the winner. On the first pass where frameCount exceeds 2,
      // the win or lose music plays and the result screen follows; a tap in this state skips
      // straight ahead.
      if (winnerSeat == 0) {
        drawWinPanel(g, 120, 80);
      } else if (winnerSeat == 1) {
        drawWinPanel(g, 180, 40);
      } else if (winnerSeat == 2) {
        drawWinPanel(g, 120, 0);
      } else if (winnerSeat == 3) {
        drawWinPanel(g, 55, 40);
      }
      frameCount++;
      if (frameCount > 2) {
        if (winnerSeat == 0) {
          soundPlayer.play("/win.mid", "audio/midi");
        } else {
          soundPlayer.play("/lose.mid", "audio/midi");
        }
        nextState = 13;
        ((MJ)midlet).showContinueCommand();
      }
      break;
    case 11:
      drawTable(g);
      g.setColor(255, 255, 255);
      g.fillRect(0, 105, screenWidth, 28);
      g.setColor(0, 0, 0);
      g.fillRect(0, 106, screenWidth, 26);
      drawDie(g, 0, 55, 106);
      drawDie(g, 0, 162, 106);
      drawRoundBanner(g, 2, 80, 98);
      break;
    case 10:
      drawTable(g);
      // While seat 0 discards after a claim, the panel shows the kind of claim it made.
      drawSeatPanel(g, claimKinds[0], screenWidth / 2, 80);
      break;
    case 8:
      drawRonScreen(g);
      break;
    case 7:
      drawPlayScreen(g);
      break;
    case 6:
      drawTable(g);
      break;
    case 5:
      // State 5 runs a CPU turn inside paint, before drawing.
      aiTurn();
      drawTable(g);
      break;
    case 4:
      drawDiceRoll(g);
      if (diceFrame > 3) {
        if (diceFrame < 12) {
          dieOne = randomInt(6);
          dieTwo = randomInt(6);
          dieThree = randomInt(6);
          diceFrame++;
        } else {
          diceFrame = 12;
          ((MJ)midlet).showNewGameCommand();
        }
      }
      break;
    case 3:
      drawTitle(g);
      break;
    case 16:
      // After each discard the hit sound plays, and checkClaims decides who acts next, which may
      // run the next turn at once.
      soundPlayer.play("/mjhit.wav", "audio/x-wav");
      drawTable(g);
      checkClaims();
      break;
    case 17:
      // The claiming CPU's panel shows for three passes (frameCount 1, 2 and 3) before the claimed
      // tile is popped and applied. A kong, claimValue 16 or 32, takes a replacement from the far
      // end of the wall before discarding; other claims discard from the hand. After a chow, pon
      // or kong the new discard is checked for claims at once; otherwise the next seat plays.
      drawTable(g);
      if (currentSeat == 1) {
        drawSeatPanel(g, claimKinds[1], 180, 40);
      } else if (currentSeat == 2) {
        drawSeatPanel(g, claimKinds[2], 120, 0);
      } else if (currentSeat == 3) {
        drawSeatPanel(g, claimKinds[3], 55, 40);
      }
      frameCount++;
      if (frameCount > 2) {
        seats[currentSeat].applyAction(claimValue, popTile());
        if (claimValue == 16 || claimValue == 32) {
          offerDiscard(currentSeat, wall.drawLast());
        } else {
          offerDiscard(currentSeat, null);
        }
        claimKinds[currentSeat] = 0;
        if (claimValue == 8 || claimValue == 16 || claimValue == 1 || claimValue == 2 || claimValue == 4) {
          checkClaims();
        } else {
          currentSeat = (currentSeat + 1) % 4;
          processTurn();
        }
        soundPlayer.play("/mjhit.wav", "audio/x-wav");
      }
      break;
    default:
      break;
    }
    state = nextState;
  }

  /**
   * Overlap test of two rectangles, each given as x, y, width and height, with strict edges. A 1×1
   * tap at (104, 212) hits the box (104, 212, 29, 28), but a tap at x 133 misses because 133 < 104
   * + 29 fails.
   */
  private boolean hitTest(int px, int py, int pw, int ph, int rx, int ry, int rw, int rh) {
    boolean result = false;
    if (px < rx + rw && px + pw > rx && py < ry + rh && py + ph > ry) {
      result = true;
    }
    return result;
  }

  /**
   * Handles taps for seat 0 according to state. Most branches set both state and nextState, so the
   * next paint draws the new screen instead of replaying the old one for a pass.
   */
  public void pointerPressed(int x, int y) {
    if (gameThread.paused) {
      return;
    }
    switch (state) {
    case 7:
      if (hitTest(x, y, 1, 1, 104, 212, 29, 28)) {
        {
          // チー
          matchCount = 0;
          // The chow button counts seat 0's chow shapes. Exactly one is taken at once with the
          // discarded tile, and state 10 then waits for seat 0's discard; more than one opens the
          // choice screen of state 8.
          if ((claimFlags[0] & 1) == 1)
            matchCount++;
          if ((claimFlags[0] & 2) == 2)
            matchCount++;
          if ((claimFlags[0] & 4) == 4)
            matchCount++;

          if (matchCount == 1) {
            if ((claimFlags[0] & 1) == 1) {
              seats[0].applyAction(1, popTile());
              claimFlags[0] = 0;
              claimKinds[0] = 0;
              currentSeat = 0;
              nextState = 10;
              state = 10;
            } else if ((claimFlags[0] & 2) == 2) {
              seats[0].applyAction(2, popTile());
              claimFlags[0] = 0;
              claimKinds[0] = 0;
              currentSeat = 0;
              nextState = 10;
              state = 10;
            } else if ((claimFlags[0] & 4) == 4) {
              seats[0].applyAction(4, popTile());
              claimFlags[0] = 0;
              claimKinds[0] = 0;
              currentSeat = 0;
              nextState = 10;
              state = 10;
            }
            soundPlayer.play("/soeng.wav", "audio/x-wav");
          } else if (matchCount > 1) {
            nextState = 8;
            state = 8;
            soundPlayer.play("/soeng.wav", "audio/x-wav");
          }
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 129, 212, 29, 28)) {
        // A pon sets claimKinds to 1, so state 10 shows the pon frame while seat 0 discards.
        if (isPon(claimFlags[0])) {
          seats[0].applyAction(8, popTile());
          claimFlags[0] = 0;
          claimKinds[0] = 1;
          currentSeat = 0;
          nextState = 10;
          state = 10;
          soundPlayer.play("/pung.wav", "audio/x-wav");
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 154, 212, 29, 28)) {
        // A kong on a discard takes the newest discard, while the bit-32 case melds the tile seat
        // 0 just drew. In both cases a replacement comes from drawLast, and an empty wall ends the
        // round as a draw before that.
        if (isKong(claimFlags[0])) {
          seats[0].applyAction(16, popTile());
          if (wall.isEmpty()) {
            // 流局処理
            soundPlayer.play("/draw.mid", "audio/midi");
            nextState = 11;
            ((MJ)midlet).stopGameAndHideCommands();
            ((MJ)midlet).showContinueCommand();
            return;
          }
          seats[0].addTile(wall.drawLast());
          seats[0].sortHand();
          claimFlags[0] = 0;
          claimKinds[0] = 2;
          currentSeat = 0;
          nextState = 10;
          state = 10;
          soundPlayer.play("/gong.wav", "audio/x-wav");
        } else if (isRon(claimFlags[0])) {
          seats[0].applyAction(16, drawnTile);
          drawnTile = null;
          if (wall.isEmpty()) {
            // 流局処理
            soundPlayer.play("/draw.mid", "audio/midi");
            nextState = 11;
            ((MJ)midlet).stopGameAndHideCommands();
            ((MJ)midlet).showContinueCommand();
            return;
          }
          seats[0].addTile(wall.drawLast());
          claimFlags[0] = 0;
          claimKinds[0] = 2;
          currentSeat = 0;
          nextState = 10;
          state = 10;
          soundPlayer.play("/gong.wav", "audio/x-wav");
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 178, 212, 29, 28)) {
        // discardSeat is the current seat, so settleWin pays this as a self-drawn win when seat 0
        // drew the tile and as a win off a discard otherwise.
        if (isTsumo(claimFlags[0])) {
          winnerSeat = 0;
          discardSeat = currentSeat;
          winLog = seats[winnerSeat].getScoreItems();
          nextState = 12;
          state = 12;
          ((MJ)midlet).stopGameAndHideCommands();
          soundPlayer.play("/wu.wav", "audio/x-wav");
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 207, 212, 29, 28)) {
        // Pass: flags of exactly 32, or exactly 64 on seat 0's own turn, mean seat 0 drew the tile
        // and must still discard, so state 6 follows. Otherwise a claim on another seat's discard
        // is declined and the next seat plays.
        if (claimFlags[0] == 32 || (claimFlags[0] == 64 && currentSeat == 0)) {
          claimFlags[0] = 0;
          currentSeat = 0;
          nextState = 6;
          return;
        }
        claimFlags[0] = 0;
        currentSeat = (currentSeat + 1) % 4;
        processTurn();
      }
      break;
    case 6:
      // The hit box covers the hand, the drawn tile and one more tile width. The tapped index is
      // the x distance from the hand's left edge divided by 17, and any index past the hand picks
      // the drawn tile through the marker 13. With 1 meld and 10 tiles the hand starts at 41, so a
      // tap at x 58 picks tile 1 and a tap at x 220 discards the drawn tile.
      if (hitTest(x, y, 1, 1, (seats[0].meldCount() * 13 * 3) + 2, 178, (seats[0].handSize() * 17) + 3 + 17, 30)) {
        int cursorX = (x - ((seats[0].meldCount() * 13 * 3) + 2));
        int slot = (cursorX / 17);
        if (slot >= seats[0].handSize()) {
          slot = 13;
        }
        if (slot == 13) {
          pushTile(drawnTile);
          drawnTile = null;
          currentSeat = 0;
          nextState = 16;
          state = 16;
        } else {
          // Discarding from the hand puts the drawn tile in its place and re-sorts, so the hand
          // keeps its size.
          pushTile(seats[0].takeTile(slot));
          seats[0].addTile(drawnTile);
          seats[0].sortHand();
          drawnTile = null;
          currentSeat = 0;
          nextState = 16;
          state = 16;
        }
      }
      break;
    case 10:
      // After a claim there is no drawn tile, so the box covers only the hand and an index past
      // its end is clamped to the last tile.
      if (hitTest(x, y, 1, 1, (seats[0].meldCount() * 13 * 3) + 2, 178, (seats[0].handSize() * 17), 30)) {
        int cursorX = (x - ((seats[0].meldCount() * 13 * 3) + 2));
        int handIndex = cursorX / 17;
        if (handIndex >= seats[0].handSize()) {
          handIndex = seats[0].handSize() - 1;
        }
        pushTile(seats[0].takeTile(handIndex));
        drawnTile = null;
        claimFlags[0] = 0;
        currentSeat = 0;
        nextState = 16;
        state = 16;
      }
      break;
    case 8:
      // Each 39×21 box matches one option drawn by drawRonScreen and is accepted only if that chow
      // bit is set.
      if (hitTest(x, y, 1, 1, 59, 150, 39, 21)) {
        if ((claimFlags[0] & 1) == 1) {
          seats[0].applyAction(1, popTile());
          claimFlags[0] = 0;
          claimKinds[0] = 0;
          currentSeat = 0;
          nextState = 10;
          state = 10;
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 101, 150, 39, 21)) {
        if ((claimFlags[0] & 2) == 2) {
          seats[0].applyAction(2, popTile());
          claimFlags[0] = 0;
          claimKinds[0] = 0;
          currentSeat = 0;
          nextState = 10;
          state = 10;
        }
        return;
      }
      if (hitTest(x, y, 1, 1, 143, 150, 39, 21)) {
        if ((claimFlags[0] & 4) == 4) {
          seats[0].applyAction(4, popTile());
          claimFlags[0] = 0;
          claimKinds[0] = 0;
          currentSeat = 0;
          nextState = 10;
          state = 10;
        }
        return;
      }
      break;
    case 3:
      // Eight character hit boxes, four per row, where characters 1 and 5 each accept two boxes;
      // any hit records the choice and deals at once.
      if (hitTest(x, y, 1, 1, 20, 21, 47, 86)) {
        selectedCharacter = 0;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 77, 22, 47, 90) || hitTest(x, y, 1, 1, 70, 75, 58, 36)) {
        selectedCharacter = 1;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 134, 22, 44, 86)) {
        selectedCharacter = 2;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 176, 11, 44, 86)) {
        selectedCharacter = 3;
        dealHands();
      }
      // The second row is only tested when the first has not matched, so a tap deals once.
      else if (hitTest(x, y, 1, 1, 20, 117, 47, 86)) {
        selectedCharacter = 4;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 77, 121, 47, 90) || hitTest(x, y, 1, 1, 70, 174, 58, 36)) {
        selectedCharacter = 5;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 134, 121, 44, 86)) {
        selectedCharacter = 6;
        dealHands();
      } else if (hitTest(x, y, 1, 1, 176, 107, 44, 86)) {
        selectedCharacter = 7;
        dealHands();
      }
      break;
    case 12:
      // A tap on the win panel skips its delay and goes to the result screen.
      nextState = 13;
      state = 13;
      ((MJ)midlet).showContinueCommand();
      break;
    case 15:
      // A tap on the final scores returns to the front page and restarts the opening music.
      nextState = 2;
      state = 2;
      ((MJ)midlet).showStartCommand();
      soundPlayer.play("/opening.mid", "audio/midi");
      break;
    default:
      break;
    }
  }

  /**
   * Java's % keeps the sign of the dividend, so the remainder lies between -(max - 1) and max - 1,
   * and Math.abs maps it to 0 to max - 1; for example, -13 % 6 is -1, giving 1. max must not be 0.
   */
  private int randomInt(int max) {
    return Math.abs(random.nextInt() % max);
  }

  /**
   * Images load in a fixed order inside one try block, so a failure leaves that image and every
   * later one null, and the exception is only printed. There are two character sheets, so
   * charImages is filled only for i equal to 0 and 1.
   */
  public void loadImages() {
    try {
      sideTileSprite = Image.createImage("/imgs/new/mj.png");
      tileBackImage = Image.createImage("/imgs/new/mjback.png");
      tileBigImage = Image.createImage("/imgs/new/mjbig.png");
      tileSmallImage = Image.createImage("/imgs/new/mjsmall.png");
      rotatedTileSheet = Image.createImage("/imgs/new/allmj1.png");
      for (int i = 0; i < 3; i++) {
        backgroundImages[i] = Image.createImage("/imgs/new/bg/bg0" + (i + 1) + ".png");
        titleImages[i] = Image.createImage("/imgs/new/title/title0" + (i + 1) + ".png");
        if (i != 2) {
          charImages[i] = Image.createImage("/imgs/new/charSel/allch0" + (i + 1) + ".png");
        }
      }

      roundImage = Image.createImage("/imgs/new/round.png");
      actionFrame = Image.createImage("/imgs/new/action01.png");
      actionButtons = Image.createImage("/imgs/new/action02.png");
      actionWordImage = Image.createImage("/imgs/new/actionword.png");
      frontImage = Image.createImage("/imgs/new/frontpage.png");
      diceSheet = Image.createImage("/imgs/new/dice/alldice.png");
      handImage = Image.createImage("/imgs/new/dice/hand.png");
      diceBoxImage = Image.createImage("/imgs/new/dice/dicebox.png");
      jokerImage = Image.createImage("/imgs/new/joh.png");
      windImage = Image.createImage("/imgs/new/comPlayer.png");
      boxImage = Image.createImage("/imgs/new/cbox01.png");
      digitImage = Image.createImage("/imgs/new/nos.png");

    } catch (Exception e) {
      System.out.println("null");
    }
  }

}
