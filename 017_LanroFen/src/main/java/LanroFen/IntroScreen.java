/*
 * Plays the start-up sequence on a full-screen canvas. It shows two timed picture stages, then a
 * loading bar while the menu screen and game canvas are built, then a story that scrolls up and
 * brightens until it leaves the screen or is skipped. The first paint starts a low-priority thread
 * running run(). That thread advances stage, fills storyLines, moves scrollOffset and calls
 * refresh(); paint only reads those fields to draw them. storyLines stays null until loading ends,
 * and this keeps the key and pointer handlers from skipping any earlier.
 */
package LanroFen;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroScreen extends BaseCanvas implements Runnable {
   Thread thread = null;
   boolean finished = false;
   int progress = 0;
   DemonTower game;
   int stage = 0;
   int scrollOffset = 0;
   /**
    * Starting colour of the story text; textColor is the working copy that run() brightens each
    * tick.
    */
   int[] textColorBase = new int[3];
   int[] textColor = new int[3];
   int scrollSpeed = 6;
   int scrollStart = 0;
   String[] storyLines;
   int unitsWide;
   int unitsHigh;
   int unitsPerLine;
   Button skipButton;
   Image logoImage;
   Image sloganImage;
   Image backgroundImage;
   Image characterImage;

   public IntroScreen(DemonTower game) {
      this.game = game;
      this.setFullScreenMode(true);

      this.textColor[0] = this.textColorBase[0] = 164;
      this.textColor[1] = this.textColorBase[1] = 192;
      this.textColor[2] = this.textColorBase[2] = 192;
      this.loadFont();
      this.scrollSpeed = 100 / this.lineHeight;
      // The story's first line starts four line heights below the top of the screen.
      this.scrollStart = 4 * this.lineHeight;
      // Number of lineSpacing-sized cells that cover the screen, plus one; e.g. height 208 with
      // spacing 16 gives 13 + 1 = 14.
      this.unitsHigh = screenHeight / game.lineSpacing + 1;
      this.unitsWide = screenWidth / game.lineSpacing + 1;
      this.unitsPerLine = 100 / game.lineSpacing + 1;
      this.skipButton = new Button();
      this.skipButton.loadImages("skip");
      // Centres the skip button horizontally, 50 pixels above the bottom edge.
      this.skipButton.setPosition((screenWidth - this.skipButton.width) / 2, screenHeight - this.skipButton.height - 50);
   }

   public void paint(Graphics g) {
      try {
         // Stages 0 and 1 load their images on first use and clear the whole screen to white
         // before drawing.
         if(this.stage < 2) {
            if(this.logoImage == null) {
               try {
                  this.logoImage = Image.createImage("/monternet.png");
                  this.sloganImage = Image.createImage("/slogan.png");
               } catch (Exception e) {
               }
            }

            if(this.stage == 1 && this.backgroundImage == null) {
               try {
                  this.backgroundImage = Image.createImage("/bbox50.png");
                  this.characterImage = Image.createImage("/zhangShen.png");
               } catch (Exception e) {
               }
            }

            g.setColor(255, 255, 255);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if(this.stage == 0) {
               // Centres logo and slogan inside menuHeight as one block, with a 10-pixel gap
               // between them.
               int y = (menuHeight - this.logoImage.getHeight() - this.sloganImage.getHeight() - 10) / 2;
               int x = (screenWidth - this.logoImage.getWidth()) / 2;
               g.drawImage(this.logoImage, x, y, 20);
               g.drawImage(this.sloganImage, x, y + this.logoImage.getHeight() + 10, 20);
            } else {
               g.drawImage(this.backgroundImage, 0, 0, 20);
               g.drawImage(this.characterImage, (screenWidth - this.characterImage.getWidth()) / 2, (menuHeight - this.characterImage.getHeight()) / 2, 20);
            }
         } else if(this.stage == 2) {
            int y = menuHeight - 30 - 14;
            // The bar has nine equal steps; e.g. width 176 gives 156 / 9 = 17 pixels per step, so
            // progress 3 fills 51. Integer division leaves a remainder, so at 9 the bar is set to
            // the full inner width instead.
            int progressWidth = (screenWidth - 20) / 9 * this.progress;
            if(this.progress >= 9) {
               progressWidth = screenWidth - 20 - 1;
            }
            g.setColor(0, 0, 255);
            g.drawRect(10, y, screenWidth - 20, 14);
            g.setColor(255, 0, 0);
            g.fillRect(11, y + 1, progressWidth, 13);
         } else if(this.stage == 3) {
            int scrollLimit = screenHeight;
            // once scrolling has started, only the text area is cleared unless the skip button must be redrawn
            if(this.scrollOffset > 1 && !this.skipButton.needsRedraw) {
               scrollLimit = 150;
            }

            g.setColor(0, 32, 0);
            g.fillRect(0, 0, screenWidth, scrollLimit);
            if(this.storyLines != null) {
               g.setColor(this.textColor[0], this.textColor[1], this.textColor[2]);
               // Line i sits at scrollStart + i * lineHeight minus twice the offset; it is drawn
               // only while its top lies between -lineHeight and 150 - lineHeight, so text never
               // spills past row 150.
               int scrollY = this.scrollStart - 2 * this.scrollOffset;

               for(int i = 0; i < 27; ++i) {
                  if(scrollY >= -this.lineHeight && scrollY < 150 - this.lineHeight) {
                     g.drawString(storyLines[i], 0, scrollY, Graphics.LEFT | Graphics.TOP);
                  }

                  scrollY += this.lineHeight;
               }

               // The skip button is painted on the first scrolling frame and again whenever a
               // press marks it for redraw.
               if(this.scrollOffset < 1 || this.skipButton.needsRedraw) {
                  this.skipButton.draw(g);
               }
            }

            g.setClip(0, 0, screenWidth, screenHeight);
         }

         // The first paint starts the sequence thread; finished stops a restart after run() has
         // ended and cleared thread.
         if(this.thread == null && !this.finished) {
            this.thread = new Thread(this);
            this.thread.setPriority(1);
            this.thread.start();
         }
      } catch (Exception e) {
      }

   }

   public void run() {
      try {
         // Each picture stage stays up for 750 ms.
         Thread.sleep(750L);
         this.stage = 1;
         this.refresh();
         Thread.sleep(750L);
         this.stage = 2;
         this.refresh();
         // The other screens are built while the loading bar shows; storyLines is filled only
         // afterwards, so skip input is ignored until this finishes.
         this.game.ensureMenuScreen();
         this.game.ensureGameCanvas();
         this.storyLines = new String[27];

         this.storyLines[0] = "很久很久以前，在遥远";
         this.storyLines[1] = "的西方大地上，有这样";
         this.storyLines[2] = "一个王国：王国虽然小";
         this.storyLines[3] = "，但全国人民却非常快";
         this.storyLines[4] = "乐地生活着。";
         this.storyLines[5] = "突然有一天，天空中飞";
         this.storyLines[6] = "来一群可怕的怪物，它";
         this.storyLines[7] = "们来到皇宫，抢走国王";
         this.storyLines[8] = "唯一的女儿。";
         this.storyLines[9] = "第二天，国王向全国下";
         this.storyLines[10] = "达了紧急命令：有谁能";
         this.storyLines[11] = "将公主救回来，就将王";
         this.storyLines[12] = "位让给他。";
         this.storyLines[13] = "于是，全国的勇士们出";
         this.storyLines[14] = "发了，他们的足迹遍及";
         this.storyLines[15] = "了全国的每一个角落。";
         this.storyLines[16] = "可是，一个月过去了，";
         this.storyLines[17] = "一点线索都没有。";
         this.storyLines[18] = "终于，在国王下达命令";
         this.storyLines[19] = "的第31天，一位从远方";
         this.storyLines[20] = "归来的人说，在海边的";
         this.storyLines[21] = "一座小岛上，看到一群";
         this.storyLines[22] = "怪物出现过。";
         this.storyLines[23] = "这一次，勇士们又出发";
         this.storyLines[24] = "了......";
         this.storyLines[25] = "不过，据说这一次，没";
         this.storyLines[26] = "有一个勇士活着回来过。";
         // Completes the bar before switching to the scrolling stage.
         this.setProgress(9);
         Thread.sleep(10L);
         this.stage = 3;
         this.scrollOffset = 0;
         this.refresh();
         this.game.playTrack("BG0.mid");

         while(!this.finished) {
            Thread.sleep(200L);

            // fade the text colour towards white
            for(int i = 0; i < 3; ++i) {
               // Each channel climbs by 10 per 200 ms tick and is capped at 255; starting from
               // 164, red reaches 255 on the tenth tick.
               if(this.textColor[i] < 255) {
                  int t = this.textColor[i];
                  t += 10;
                  if(t > 255) {
                     t = 255;
                  }

                  this.textColor[i] = t;
               }
            }

            // The text moves up 4 pixels per tick, because paint uses twice the offset.
            this.scrollOffset += 2;
            this.refresh();
            // Ends once the last line's bottom has passed the top; e.g. lineHeight 16 gives 64 - 2
            // * offset + 432 < 0, which first holds at offset 250, after 125 ticks (about 25 s).
            if(this.scrollStart - 2 * this.scrollOffset + 27 * this.lineHeight < 0) {
               this.stage = 4;
               this.finished = true;
            }
         }

         // Reached only when the loop ends normally, by scrolling out or by a skip; an exception
         // sets finished but does not call resumeGame.
         this.game.resumeGame();
      } catch (Exception e) {
         e.printStackTrace();
         this.finished = true;
      }

      // Both references are cleared when the thread ends, whether or not it failed.
      this.game = null;
      this.thread = null;
   }

   public void setProgress(int value) {
      this.progress = value;
      this.refresh();
   }

   protected void pointerPressed(int x, int y) {
      // Ignored until storyLines exists. The button shows its pressed frame for one refresh, and
      // the thread notices finished after its current 200 ms sleep.
      if(this.skipButton.contains(x, y) && this.storyLines != null) {
         this.skipButton.frame = 1;
         this.skipButton.needsRedraw = true;
         this.refresh();
         this.stage = 4;
         this.finished = true;
         this.skipButton.frame = 0;
      }

   }

   protected void keyPressee(int keyCode) {
      // Any key skips, but only once the story lines have been built.
      if(this.storyLines != null) {
         this.stage = 4;
         this.finished = true;
      }

   }
}
