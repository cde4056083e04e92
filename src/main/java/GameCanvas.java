/*
 * Runs a fixed 176 by 208 screen as a state machine: the static state byte chooses which screen
 * paint draws and advances by one frame, and keyPressed reads keys according to that same state.
 * Screens change mostly through setState, which resets the shared counter and records
 * previousState. Each screen uses counter as its frame timer or menu cursor, and help, about and
 * sound screens use previousState to return. Most drawing is queued into GameGraphics with a
 * depth, and flushSprites draws the queue in depth order at the end of every paint. Play, story
 * and level-change screens work on the GameScene in game, and its stage scroll offsets position
 * the overlays drawn above it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The constructor stores each new canvas in the static instance field, while most screen state
 * lives in static fields, so a second canvas would share state, counter and the story position
 * with the first.
 */
public final class GameCanvas extends Canvas {
   public static byte mode = 0;
   public static final int SCREEN_WIDTH = 176;
   public static final int SCREEN_HEIGHT = 208;
   protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   /**
    * These negative values are vendor-specific key codes. keyPressed compares them directly and
    * never maps them through getGameAction.
    */
   public static final int KEY_UP = -1;
   public static final int KEY_DOWN = -6;
   public static final int KEY_LEFT = -2;
   public static final int KEY_RIGHT = -5;
   public static final int KEY_RIGHT_SOFT = -22;
   public static final int KEY_LEFT_SOFT = -21;
   public static final int KEY_SELECT = -20;
   /**
    * Digit, star and pound codes equal the ASCII character codes that MIDP also uses for
    * Canvas.KEY_NUM0..KEY_NUM9, KEY_STAR and KEY_POUND.
    */
   public static final byte KEY_0 = 48;
   public static final byte KEY_1 = 49;
   public static final byte KEY_2 = 50;
   public static final byte KEY_3 = 51;
   public static final byte KEY_4 = 52;
   public static final byte KEY_5 = 53;
   public static final byte KEY_6 = 54;
   public static final byte KEY_7 = 55;
   public static final byte KEY_8 = 56;
   public static final byte KEY_9 = 57;
   public static final byte KEY_STAR = 42;
   public static final byte KEY_POUND = 35;
   /**
    * The three negative values are the startup image screens, and paint passes them unchanged as
    * animId to paintIntroAnimation.
    */
   protected static final byte STATE_SPLASH = -3;
   protected static final byte STATE_LOGO = -2;
   protected static final byte STATE_BOOT = -1;
   protected static final byte STATE_LOADING = 1;
   protected static final byte STATE_MAIN_MENU = 2;
   protected static final byte STATE_PAUSE_LIST = 3;
   protected static final byte STATE_SOUND_MENU = 4;
   protected static final byte STATE_HELP_TEXT = 5;
   protected static final byte STATE_ABOUT = 6;
   protected static final byte STATE_PLAYING = 7;
   protected static final byte STATE_PAUSE_MENU = 8;
   protected static final byte STATE_PAUSED = 9;
   protected static final byte STATE_DIALOGUE = 10;
   protected static final byte STATE_STORY_SCROLL = 11;
   protected static final byte STATE_INTRO_ANIM = 12;
   protected static final byte STATE_RESERVED = 13;
   protected static final byte STATE_OPENING_BARS = 14;
   protected static final byte STATE_CLOSING_BARS = 15;
   protected static final byte STATE_WALK_IN = 16;
   protected static final byte STATE_TRANSITION = 17;
   protected static final byte STATE_GAME_CLEAR = 18;
   protected static final byte STATE_WALK_OUT = 19;
   protected static final byte STATE_CONTINUE = 20;
   protected static final byte STATE_THANKS = 21;
   /**
    * The canvas starts on the splash image, and previousState starts equal to it so that a return
    * before any transition stays there.
    */
   static byte state = -3;
   static byte previousState = -3;
   // frame counter of the current state, also used as cursor in small menus
   static int counter = 0;
   /**
    * Cursor for the six-entry main menu (0..5) and the five-entry list of paintPauseList (0..4).
    */
   static int menuIndex = 0;
   /**
    * Cleared only when loading finishes, so only the first game start from the main menu shows the
    * scrolling story first.
    */
   static boolean firstLaunch = true;
   /**
    * Incremented once per painted frame in the play and dialogue states only.
    */
   public static int playTicks = 0;
   /**
    * Null until a key is handled in STATE_INTRO_ANIM, so every releasePlayer call below depends on
    * the intro having been left first.
    */
   static MidiPlayer music;
   GameScene game;
   static GameCanvas instance;
   /**
    * Set by keyPressed and acted on by the next paint of the main menu or pause list. A selection
    * therefore takes effect one frame after the key.
    */
   boolean selectPressed = false;
   /**
    * The order must match the cases 0..5 in paintMainMenu and the wrap limit 5 in keyPressed.
    */
   String[] mainMenuItems = new String[]{"开  始  游  戏", "继  续  游  戏", "帮            助", "关            于", "设            置", "退  出  游  戏"};
   /**
    * Read only by playStageMusic. The sound menu sets it.
    */
   boolean muted = false;
   /**
    * The five entries must match cases 0..4 in paintPauseList and the wrap limit 4 in keyPressed.
    */
   String[] pauseMenuItems = new String[]{"继  续  游  戏", "帮            助", "返  回  菜  单", "设            置", "退  出  游  戏"};
   /**
    * runTransition keeps its state here: [0] is the x of the sliding sprite, [1] a y offset, and
    * [2] the current phase 0..4. Starting at 169 and subtracting 20, x reaches 9 after eight
    * frames.
    */
   short[] transitionParams = new short[]{169, 0, 0};
   private static final String[] aboutLines = new String[]{"星河无线代理发行", "发行商网站：", "http://www.publisher.example", "客服电话：000-0000000", "客服邮箱：", "support@publisher.example", "开发:示例游戏工作室", "www.developer.example"};
   /**
    * With 27 lines and six lines per page, paintHelpText shows (27-1)/6+1 = 5 pages, and the last
    * page holds three lines.
    */
   static final String[] helpLines = new String[]{"游戏背景", "超级巨星潘玮柏在", "演唱会的现场被一", "艘宇宙飞船带走,", "原来在不久前宇宙", "边缘发生了一次大", "爆炸!许多星球的", "生物发生了突变,", "恐惧魔王查拉想利", "用这些生物发动宇", "宙侵略!外星人选", "定了潘玮柏来消灭", "查拉!对着这突如", "其来的变故，潘玮", "柏的命运如何呢?", "按键说明", "", "方向键左右:移动", "方向键上:前跳", "跳起吸墙时按方向", "键上:蹬墙跳", "数字键5:攻击", "数字键0:变身", "数字键1：必杀", "数字键8：下蹲", "蹲下时按数字键8:", "查看下方地图"};
   /**
    * Recomputed on every help paint and read by keyPressed to limit paging. It is 0 before the
    * first help frame.
    */
   private int pageCount;
   boolean keyHeld;
   /**
    * Set by showNotify. The next STATE_PLAYING paint then writes state directly to STATE_PAUSED,
    * bypassing setState, so counter and previousState stay as they were.
    */
   boolean resumeFromPause = false;
   /**
    * Indexed as storyText[storyChapter][storyLine]. drawSpeaker picks its portrait frame from the
    * same two indices.
    */
   String[][] storyText = new String[][]{{"我怎么会在这里啊?", "你好,地球人,你就是我们在一直寻找的救世主,希望你能帮助我们消灭恐惧魔王查拉", "救世主?听起来还蛮有趣的,那好吧,我答应你们"}, {"查拉到底在哪里啊?", "他的巢穴入口就在前面,我的勇士,赶快过去吧,蹲下时可以看到下方的地图"}, {"这是就是查拉的巢穴?这么容易就让我进来啦,我果然不愧为救世主!", "这就是查拉的巢穴,这里的陷阱比较多,要注意观察,不然很容易就会掉下去的"}, {"查拉,你个胆小鬼,有本事你出来和我决一死战", "地球人,我在地下皇宫等着你", "合理利用蹬墙跳是找到地下皇宫的关键!"}, {"查拉,我到了,你出来吧", "你这么快就想死,我就满足你吧"}, {"查拉你已经无路可逃了,投降吧", "做梦,你是一千年以来第一个逼我现出真身的,你等死吧"}};
   /**
    * Each page of a dialogue entry is one row of this many characters, and paintStory also uses it
    * to size the centred text width.
    */
   static int charsPerLine = 9;
   /**
    * storyLine selects the entry within the chapter and storyPage the 9-character slice of that
    * entry. shownChars counts how many characters of the entry have been revealed so far.
    */
   static byte storyChapter;
   static byte storyLine;
   static byte storyPage;
   /**
    * Set by paintStory when the last page is reached. nextLine means another entry follows, and
    * storyDone means the chapter is finished.
    */
   static boolean storyDone;
   static boolean nextLine;
   static int shownChars;
   static byte typeTick;
   /**
    * Set by the select or 5 key in STATE_DIALOGUE and cleared by paintStory once it has used it.
    */
   boolean storyAdvance;
   static boolean storyActive;

   /**
    * The GameScene must exist before the first paint, because every screen reads game.stage for
    * its scroll offsets.
    */
   public GameCanvas() {
      this.setFullScreenMode(true);
      instance = this;
      this.game = new GameScene();
   }

   /**
    * Every state starts with counter 0. previousState receives the state being left, which help,
    * about and sound screens later return to with setState(previousState).
    */
   public static void setState(byte newState) {
      counter = 0;
      previousState = state;
      state = newState;
   }

   // draws the text eight times shifted by one pixel as outline, then the text itself on top
   public void drawOutlinedText(Graphics g, String text, int x, int y, int outlineColor, int color, int anchor, int depth) {
      g.setFont(smallFont);
      g.setColor(outlineColor);
      GameGraphics.queueText((byte)4, text, x + 1, y, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x - 1, y, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x, y + 1, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x, y - 1, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x + 1, y + 1, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x - 1, y - 1, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x + 1, y - 1, anchor, outlineColor, depth);
      GameGraphics.queueText((byte)4, text, x - 1, y + 1, anchor, outlineColor, depth);
      g.setColor(color);
      // The centre copy shares the outline's depth but is queued last. sortSprites only moves an
      // entry past strictly greater depths, so the centre copy keeps its place after the outline
      // and is drawn on top.
      GameGraphics.queueText((byte)4, text, x, y, anchor, color, depth);
   }

   /**
    * The scroll is reset to 0,0 so that the background and the item coordinates (x 88, rows at y
    * 40, 60, … 140) are plain screen positions. The selected item is outlined at depth 15, and the
    * others are grey at depth 20.
    */
   public void paintMainMenu(Graphics g) {
      MapView stage = this.game.stage;
      stage.setScroll(0, 0);
      this.fillBackground(g, 1843230);
      g.setFont(largeFont);
      this.prepareMenu();

      for(int i = 0; i < this.mainMenuItems.length; ++i) {
         if (i == menuIndex) {
            this.drawOutlinedText(g, this.mainMenuItems[i], 88, 40 + 20 * i, 0, 16777215, 17, 15);
         } else {
            GameGraphics.queueText((byte)4, this.mainMenuItems[i], 88, 40 + 20 * i, 17, 11579568, 20);
         }
      }

      // The action runs here in paint rather than in keyPressed, so each branch starts from a
      // fully drawn menu frame.
      if (this.selectPressed) {
         switch(menuIndex) {
         case 0:
            music.releasePlayer();
            if (firstLaunch) {
               setState(STATE_STORY_SCROLL);
            } else {
               setState(STATE_LOADING);
            }
            break;
         case 1:
            music.releasePlayer();
            // Continue loads the saved progress. A saved level of 0 still plays the opening story,
            // just as a first start does.
            this.game.loadProgress();
            if (this.game.levelIndex == 0) {
               setState(STATE_STORY_SCROLL);
            } else {
               setState(STATE_LOADING);
            }
            break;
         case 2:
            setState(STATE_HELP_TEXT);
            break;
         case 3:
            setState(STATE_ABOUT);
            break;
         case 4:
            setState(STATE_SOUND_MENU);
            break;
         case 5:
            setState(STATE_THANKS);
            music.releasePlayer();
         }
      }

      // setState inside the switch has already set counter to 0, and the increment then makes it
      // 1. The reset below returns it to 0, so the next screen starts counting from 0 and the
      // menu's eight-frame select lockout restarts.
      ++counter;
      if (this.selectPressed) {
         this.selectPressed = false;
         counter = 0;
      }

   }

   private void prepareMenu() {
   }

   /**
    * counter is the cursor here: 0 for the upper entry at y 80 and 1 for the lower one at y 100.
    * The marker sprite is drawn at y 83 or 103. x and y are the stage scroll offsets, because
    * paint has already translated g by their negatives.
    */
   public void paintSoundMenu(int x, int y, Graphics g) {
      this.fillBackground(g, 0);
      GameGraphics.queueText((byte)4, "声音设置", 89 + x, 30 + y, 17, 15790335, 1);
      GameGraphics.drawShadowText(g, "声音开", 88 + x, 80 + y, 17, 15790335);
      GameGraphics.drawShadowText(g, "声音关", 88 + x, 100 + y, 17, 15790335);
      GameGraphics.queueSpriteRegion(31, 30 + x, 83 + 20 * counter + y, 103, 30, 10, 10, 20, (byte)1, 10);
   }

   /**
    * paint translates g by the negative scroll first, so adding scrollX and scrollY to each
    * position draws the list at fixed screen places.
    */
   private void paintPauseList(Graphics g, int x, int y) {
      this.fillBackground(g, 0);
      g.setFont(largeFont);

      for(int i = 0; i < this.pauseMenuItems.length; ++i) {
         if (i == menuIndex) {
            this.drawOutlinedText(g, this.pauseMenuItems[i], 88 + this.game.stage.scrollX, 40 + 20 * i + this.game.stage.scrollY, 0, 16777215, 17, 15);
         } else {
            GameGraphics.queueText((byte)4, this.pauseMenuItems[i], 88 + this.game.stage.scrollX, 40 + 20 * i + this.game.stage.scrollY, 17, 11579568, 20);
         }
      }

      // Unlike the main menu, counter is reset when a selection is made and increments only on
      // other frames. The keyPressed guard counter > 7 therefore still gives eight frames between
      // selections.
      if (this.selectPressed) {
         switch(menuIndex) {
         case 0:
            // The music was released when this list was opened from play, so resuming has to start
            // the stage track again.
            this.playStageMusic();
            setState(STATE_PLAYING);
            break;
         case 1:
            setState(STATE_HELP_TEXT);
            break;
         case 2:
            GameGraphics.clearAllImages();
            setState(STATE_MAIN_MENU);
            break;
         case 3:
            setState(STATE_SOUND_MENU);
            break;
         case 4:
            setState(STATE_THANKS);
            music.releasePlayer();
         }

         this.selectPressed = false;
         counter = 0;
      } else {
         ++counter;
      }

   }

   /**
    * Covers exactly the visible screen once g has been translated by the negative scroll, which
    * paint does for the scrolled screens.
    */
   public void fillBackground(Graphics g, int argb) {
      g.setColor(argb);
      MapView stage = this.game.stage;
      int scrollX = stage.scrollX;
      g.fillRect(scrollX, stage.scrollY, 176, 208);
   }

   /**
    * The text moves down 5 px per frame until Math.min stops it at y 104, reached at counter 21.
    * It holds there until counter reaches 26, which returns to the main menu.
    */
   private void paintGameClear() {
      if (++counter > 25) {
         setState(STATE_MAIN_MENU);
      } else {
         GameGraphics.queueText((byte)4, "恭喜通关", 88, Math.min(counter * 5, 104), 17, 16777215, 0);
      }

   }

   /**
    * animId uses the same numbers as the states that call it. From counter 10 onward a synthetic
    * key press moves on to the next screen, so each image shows for about ten frames unless a key
    * arrives earlier. Image 34 is left at counter 3.
    */
   private void paintIntroAnimation(Graphics g, int animId) {
      Image img = null;
      switch(animId) {
      case -3:
         img = GameGraphics.getImage(37);
         break;
      case -2:
         img = GameGraphics.getImage(49);
         break;
      case -1:
         img = GameGraphics.getImage(16);
         break;
      case 12:
         img = GameGraphics.getImage(34);
      }

      if (++counter < 10) {
         if (animId == 12 && counter == 3) {
            // KEY_0 is arbitrary, because the startup states ignore the key code. The image
            // fetched above is still drawn in this frame, even though keyPressed has already
            // changed the state.
            this.keyPressed(KEY_0);
         }
      } else {
         this.keyPressed(KEY_0);
      }

      this.fillBackground(g, 16777215);
      // The anchor HCENTER|VCENTER centres the image on the screen point 88,104.
      g.drawImage(img, 88, 104, 1|2);
   }

   /**
    * Runs the opening sequence as phases 0..4 stored in transitionParams[2]. Each phase counts
    * frames in counter, resets counter to 0 on leaving, and phase 4 ends in the main menu.
    */
   public void runTransition(int x, int y) {
      switch(this.transitionParams[2]) {
      case 0:
         if (this.transitionParams[0] > 9) {
            this.transitionParams[0] -= 20;
         } else if (counter % 2 == 0 && counter < 15) {
            ++counter;
            return;
         }

         GameGraphics.queueSprite(38, this.transitionParams[0], this.transitionParams[1] + 30, 20, (byte)0, 1);
         ++counter;
         if (counter == 20) {
            this.transitionParams[2] = 1;
            counter = 0;
         }
         break;
      case 1:
         if (counter < 20) {
            GameGraphics.queueSprite(38, this.transitionParams[0], this.transitionParams[1] + 30, 20, (byte)0, 1);
            // A black bar grows down from the top (height counter*208/20, so 197 px at counter 19)
            // while a second one rises from the bottom 10 px per frame. Phase 2 starts at counter
            // 19.
            GameGraphics.queueRectFilled((byte)1, 0, 0, 176, counter * 208 / 20, true, 20, 0, 200);
            MapView stage = this.game.stage;
            int scrollX = stage.scrollX;
            GameGraphics.queueRectFilled((byte)1, scrollX, stage.scrollY + 208 - 10 * counter, 176, 220, true, 20, 0, 201);
            if (counter == 19) {
               this.transitionParams[2] = 2;
               counter = 0;
               return;
            }
         }

         ++counter;
         break;
      case 2:
         GameGraphics.queueSprite(39, this.transitionParams[0], this.transitionParams[1] + 30, 20, (byte)0, 1);
         if (counter < 15) {
            MapView stage = this.game.stage;
            int scrollX = stage.scrollX;
            // Two black halves open outward from x 88 by 6 px per frame. At counter 14 each is 10
            // px wide, after which none are drawn. Phase 3 begins at counter 30 and frees image
            // 38.
            GameGraphics.queueRectFilled((byte)1, scrollX, stage.scrollY, 88 - (counter - 1) * 6, 220, true, 20, 0, 200);
            int rightX = stage.scrollX + 88 + (counter - 1) * 6;
            GameGraphics.queueRectFilled((byte)1, rightX, stage.scrollY, 88 - (counter - 1) * 6, 220, true, 20, 0, 201);
         }

         ++counter;
         if (counter == 30) {
            this.transitionParams[2] = 3;
            counter = 0;
            GameGraphics.clearImage(38);
         }
         break;
      case 3:
         GameGraphics.queueSprite(40, 25, this.transitionParams[1] + 30, 20, (byte)0, 1);
         int cell = 24;
         // shrinking staggered tiles reveal the screen
         if (counter <= cell / 2) {
            // The grid has 208/24+1 = 9 rows and 176/24+2 = 9 columns, and odd rows are shifted
            // left by half a cell. Each tile loses 2 px of width per frame and shifts right by 1,
            // so it shrinks about its centre and vanishes at counter 12.
            for(int i = 0; i < 208 / cell + 1; ++i) {
               for(int j = 0; j < 176 / cell + 2; ++j) {
                  GameGraphics.queueRectFilled((byte)1, x + j * cell - i % 2 * cell / 2 + counter, y + i * cell, cell - counter * 2, cell, true, 20, 0, 200);
               }
            }
         }

         ++counter;
         if (counter == 30) {
            this.transitionParams[2] = 4;
            counter = 0;
            GameGraphics.clearImage(39);
         }
         break;
      case 4:
         GameGraphics.clearImage(40);
         GameGraphics.queueSprite(41, 0, 0, 20, (byte)0, 1);
         // Sprite 42 shows on two of every three frames for counters 0..9. Sprite 43 then rises 20
         // px per frame from y 50, and at counter 20 the main menu takes over before counter is
         // incremented.
         if (counter < 10) {
            if (counter % 3 < 2) {
               GameGraphics.queueSprite(42, 66, 50, 20, (byte)0, 2);
            }
         } else {
            GameGraphics.queueSprite(43, 66, 50 - (counter - 10) * 20, 20, (byte)0, 2);
            if (counter == 20) {
               setState(STATE_MAIN_MENU);
               return;
            }
         }

         ++counter;
      }

   }

   /**
    * Levels are paired onto three tracks: 0 and 1 play track 1, 2 and 3 play track 2, and 4 and 5
    * play track 0. Any other level releases the player and starts nothing. When muted, the player
    * is not touched at all.
    */
   public void playStageMusic() {
      if (!this.muted) {
         music.releasePlayer();
         switch(this.game.levelIndex) {
         case 0:
         case 1:
            music.playMidi(1);
            break;
         case 2:
         case 3:
            music.playMidi(2);
            break;
         case 4:
         case 5:
            music.playMidi(0);
         }

      }
   }

   protected void paint(Graphics g) {
      g.setFont(mediumFont);
      switch(state) {
      case STATE_SPLASH:
         this.paintIntroAnimation(g, -3);
         break;
      case STATE_LOGO:
         this.paintIntroAnimation(g, -2);
         break;
      case STATE_BOOT:
         this.paintIntroAnimation(g, -1);
         break;
      case STATE_LOADING:
         // After this translate, stage coordinates map onto the screen. The screens below
         // therefore add the scroll values to their fixed positions.
         g.translate(-this.game.stage.scrollX, -this.game.stage.scrollY);
         this.paintLoading(this.game.stage.scrollX, this.game.stage.scrollY, g);
         break;
      case STATE_MAIN_MENU:
         // The main menu resets the level on every frame, so "continue" depends on loadProgress to
         // restore the saved one.
         this.game.levelIndex = 0;
         this.fillBackground(g, 0);
         this.paintMainMenu(g);
         // Help, about and sound return with setState(previousState), which stores the screen
         // being left as previousState. Rewriting it here and in STATE_PAUSE_LIST puts the correct
         // return target back for the next submenu.
         previousState = STATE_MAIN_MENU;
         break;
      case STATE_PAUSE_LIST:
         g.translate(-this.game.stage.scrollX, -this.game.stage.scrollY);
         this.paintPauseList(g, this.game.stage.scrollX, this.game.stage.scrollY);
         previousState = STATE_PAUSE_LIST;
         break;
      case STATE_SOUND_MENU:
         this.fillBackground(g, 0);
         g.translate(-this.game.stage.scrollX, -this.game.stage.scrollY);
         this.paintSoundMenu(this.game.stage.scrollX, this.game.stage.scrollY, g);
         break;
      case STATE_HELP_TEXT:
         g.translate(-this.game.stage.scrollX, -this.game.stage.scrollY);
         this.fillBackground(g, 0);
         this.paintHelpText(g);
         break;
      case STATE_ABOUT:
         this.fillBackground(g, 0);
         this.paintAbout(g);
         break;
      case STATE_PLAYING:
         // Each play frame advances the scene once, draws it and its animations, and then counts
         // the frame in playTicks.
         this.game.updateFrame();
         this.game.render(g, true);
         this.game.drawAnimations(g);
         ++playTicks;
         if (this.resumeFromPause) {
            state = STATE_PAUSED;
         }
         break;
      case STATE_PAUSE_MENU:
         this.fillBackground(g, 0);
         this.paintPauseMenu();
         break;
      case STATE_PAUSED:
         g.setColor(16777215);
         // Drawn straight to g rather than queued. Anything still in the draw queue is drawn over
         // it by flushSprites.
         g.drawString("暂     停", 88, 104, 16|1);
         this.resumeFromPause = false;
         break;
      case STATE_DIALOGUE:
         this.game.render(g, true);
         // The dialogue is drawn over the rendered scene, shifted 4 px up, and the scene is not
         // advanced while it is shown.
         this.paintStory(g, this.game.stage.scrollX, this.game.stage.scrollY - 4);
         ++playTicks;
         break;
      case STATE_STORY_SCROLL:
         this.fillBackground(g, 0);
         this.paintStoryScroll(g);
         break;
      case STATE_INTRO_ANIM:
         this.fillBackground(g, 0);
         this.paintIntroAnimation(g, 12);
         break;
      case STATE_OPENING_BARS:
         this.game.render(g, false);
         this.paintOpeningBars(g);
         break;
      case STATE_CLOSING_BARS:
         this.paintClosingBars(g);
         break;
      case STATE_WALK_IN:
         this.paintWalkIn(g);
         break;
      case STATE_TRANSITION:
         this.fillBackground(g, 0);
         this.runTransition(0, 0);
         break;
      case STATE_GAME_CLEAR:
         this.fillBackground(g, 0);
         this.paintGameClear();
         break;
      case STATE_WALK_OUT:
         this.game.updateFrame();
         this.game.render(g, true);
         this.walkOut();
         break;
      case STATE_CONTINUE:
         this.fillBackground(g, 0);
         this.paintContinuePrompt(g);
         break;
      case STATE_THANKS:
         this.fillBackground(g, 0);
         this.paintThanks(g);
      }

      // Every state ends here, so anything queued during this frame is drawn this frame and the
      // queue is emptied.
      this.flushSprites(g);
   }

   /**
    * counter 0 is the upper option at y 80 and counter 1 the lower one at y 100. The marker sits
    * at y 85 or 105. keyPressed in STATE_CONTINUE moves counter and acts on it.
    */
   public void paintContinuePrompt(Graphics g) {
      MapView stage = this.game.stage;
      g.translate(-stage.scrollX, -stage.scrollY);
      GameGraphics.drawShadowText(g, "是否继续游戏", 88 + stage.scrollX, 50 + stage.scrollY, 17, 16777215);
      GameGraphics.drawShadowText(g, "是", 88 + stage.scrollX, 80 + stage.scrollY, 17, 16777215);
      GameGraphics.drawShadowText(g, "否", 88 + stage.scrollX, 100 + stage.scrollY, 17, 16777215);
      GameGraphics.queueSpriteRegion(31, 88 + stage.scrollX - 30, 85 + counter * 20, 103, 30, 10, 10, 20, (byte)0, 100);
   }

   /**
    * Called once per frame after the scene update. The player is turned and given action 1 (or
    * action 0, facing left, on level 4) whenever its state is one of the two listed. After 20
    * frames the closing bars begin.
    */
   public void walkOut() {
      if (this.game.levelIndex != 4) {
         if (this.game.player.state == 0 || this.game.player.state == 9) {
            this.game.player.facingLeft = false;
            this.game.player.setAction((byte)1);
         }
      } else if (this.game.player.state == 1 || this.game.player.state == 9) {
         this.game.player.facingLeft = true;
         this.game.player.setAction((byte)0);
      }

      ++counter;
      if (counter == 20) {
         setState(STATE_CLOSING_BARS);
      }

   }

   /**
    * The player is held facing right in action 1 until its actionTime passes 25. The level is then
    * started with action 9 and its music. The horizontal scroll is pinned to 0 throughout.
    */
   private void paintWalkIn(Graphics g) {
      this.game.player.facingLeft = false;
      if (this.game.player.state != 1) {
         this.game.player.setAction((byte)1);
      }

      if (this.game.player.actionTime > 25) {
         this.game.player.setAction((byte)9);
         this.game.startLevel(this.game.levelIndex);
         this.playStageMusic();
      }

      this.game.player.update();
      MapView stage = this.game.stage;
      stage.setScroll(0, stage.scrollY);
      this.game.render(g, true);
   }

   /**
    * Three fixed entries at y 70, 90 and 110. keyPressed tracks the choice in counter (0..2), but
    * no marker is drawn for it here.
    */
   private void paintPauseMenu() {
      MapView stage = this.game.stage;
      stage.setScroll(0, 0);
      GameGraphics.queueText((byte)4, "继续游戏", 88, 70, 17, 1193046, 1);
      GameGraphics.queueText((byte)4, "回主菜单", 88, 90, 17, 1193046, 1);
      GameGraphics.queueText((byte)4, "退出游戏", 88, 110, 17, 1193046, 1);
   }

   private void paintLoading(int x, int y, Graphics g) {
      this.fillBackground(g, 0);
      GameGraphics.queueText((byte)4, "加载中", x + 88 + 1, y + 104 - 20, 17, 15790335, 111);
      GameGraphics.queueRectFilled((byte)1, x + 3 + 20, y + 208 - 20 - 30, 136, 4, false, 36, 16777215, 30);
      // The bar gains 8 px per step and fills the 136 px frame at step 17. loadStep receives
      // step numbers 1, 2, … and returns true when loading is complete.
      GameGraphics.queueRectFilled((byte)1, x + 3 + 1 + 20, y + 208 - 20 - 1 - 30, counter * 8, 2, true, 36, 65280, 30);
      // counter is incremented before the call, so loadStep first receives 1. Once it reports
      // completion, the opening bars follow and the story scroll is no longer offered on the next
      // start from the menu.
      if (this.game.loadStep(++counter)) {
         setState(STATE_OPENING_BARS);
         firstLaunch = false;
      }

   }

   /**
    * Two black bars, anchored TOP|LEFT, grow inward from both screen edges 4 px per frame and meet
    * at the centre by counter 22. At counter 24 the outcome of the stage picks the next state.
    */
   private void paintClosingBars(Graphics g) {
      MapView stage = this.game.stage;
      stage.setScroll(0, 0);
      if (counter < 24) {
         GameGraphics.queueRectFilled((byte)1, 0, 0, counter * 4, 220, true, 16|4, 0, 200);
         GameGraphics.queueRectFilled((byte)1, 176 - counter * 4, 0, counter * 4, 220, true, 16|4, 0, 200);
      } else {
         // Order matters: a defeated boss wins over everything, and having no lives wins over
         // stageDone. levelIndex only advances when the stage was completed.
         if (!this.game.bossDefeated) {
            if (this.game.lives <= 0) {
               setState(STATE_CONTINUE);
               return;
            }

            if (this.game.stageDone) {
               ++this.game.levelIndex;
            }

            setState(STATE_LOADING);
            return;
         }

         setState(STATE_GAME_CLEAR);
      }

      ++counter;
   }

   private void paintOpeningBars(Graphics g) {
      if (counter < 24) {
         MapView stage = this.game.stage;
         // The reverse of paintClosingBars: the halves open outward 4 px per frame from the centre.
         // They reach width 0 at counter 23 and switch to state 16 at counter 24.
         GameGraphics.queueRectFilled((byte)1, stage.scrollX, stage.scrollY, 88 - (counter - 1) * 4, 220, true, 16|4, 0, 200);
         int rightX = stage.scrollX + 88 + (counter - 1) * 4;
         GameGraphics.queueRectFilled((byte)1, rightX, stage.scrollY, 88 - (counter - 1) * 4, 220, true, 16|4, 0, 201);
      } else {
         setState(STATE_WALK_IN);
      }

      ++counter;
   }

   /**
    * Eight lines at y 25 to 165, in steps of 20, under a title at y 4.
    */
   private void paintAbout(Graphics g) {
      this.fillBackground(g, 0);
      g.setFont(mediumFont);
      GameGraphics.queueText((byte)4, "关      于", 88, 4, 17, 1193046, 1);
      g.setFont(smallFont);

      for(int i = 0; i < aboutLines.length; ++i) {
         GameGraphics.queueText((byte)4, aboutLines[i], 88, 25 + i * 20, 17, 1193046, 1);
      }

   }

   /**
    * The 14 lines start with the first at y 198 and move up 2 px per frame. The test 188 - counter
    * + 280 > 0 fails at counter 468, when the last line is at y -10, and a simulated soft-key
    * press then moves to loading.
    */
   public void paintStoryScroll(Graphics g) {
      this.fillBackground(g, 0);
      g.setColor(16777215);
      g.setFont(smallFont);
      String[] lines = new String[]{"超级巨星潘玮柏在", "演唱会的现场被一", "艘宇宙飞船带走,", "原来在不久前宇宙", "边缘发生了一次大", "爆炸!许多星球的", "生物发生了突变,", "恐惧魔王查拉想利", "用这些生物发动宇", "宙侵略!外星人选", "定了潘玮柏来消灭", "查拉!对着这突如", "其来的变故，潘玮", "柏的命运如何呢?"};
      // scroll the text upwards until it has left the screen
      if (188 - counter + lines.length * 20 > 0) {
         for(int i = 0; i < lines.length; ++i) {
            g.drawString(lines[i], 88, 198 - counter + i * 20, 1|16);
         }

         counter += 2;
      } else {
         this.keyPressed(KEY_RIGHT_SOFT);
      }

      // Painted after the text directly on g, these 30 px bands at the top and bottom hide lines
      // as they enter and leave.
      g.setColor(0);
      g.fillRect(0, 0, 176, 30);
      g.fillRect(0, 178, 176, 30);
   }

   private void paintHelpText(Graphics g) {
      MapView stage = this.game.stage;
      this.fillBackground(g, 0);
      // counter is the page number here. Out-of-range values are wrapped rather than clamped, so
      // -1 becomes (-1+5)%5 = 4 and 7 becomes 2.
      this.pageCount = (helpLines.length - 1) / 6 + 1;
      if (counter >= this.pageCount || counter < 0) {
         counter = (counter + this.pageCount) % this.pageCount;
      }

      int first = counter * 6;
      GameGraphics.queueText((byte)4, "游戏帮助", 89 + stage.scrollX, 30 + stage.scrollY, 17, 15790335, 111);

      for(int i = 0; i < 6 && first + i < helpLines.length; ++i) {
         GameGraphics.queueText((byte)4, helpLines[first + i], 88 + stage.scrollX, 55 + i * 20 + stage.scrollY, 17, 15790335, 111);
      }

      // The arrows show only where another page exists in that direction, matching the limits
      // keyPressed applies.
      if (counter != 0) {
         GameGraphics.queueText((byte)4, "<<", 87 + stage.scrollX, 174 + stage.scrollY, 20|4, 15790335, 111);
      }

      if (counter != this.pageCount - 1) {
         GameGraphics.queueText((byte)4, ">>", 89 + stage.scrollX, 174 + stage.scrollY, 20, 15790335, 111);
      }

   }

   /**
    * Shows two lines for 30 frames and then quits the application on the 31st frame.
    */
   private void paintThanks(Graphics g) {
      MapView stage = this.game.stage;
      stage.setScroll(0, 0);
      String[] lines = new String[]{"感谢使用星河无线产品", "开发：示例游戏工作室"};
      g.setFont(smallFont);

      for(int i = 0; i < lines.length; ++i) {
         GameGraphics.queueText((byte)4, lines[i], 88, 40 + i * 20, 16|1, 16777215, 1);
      }

      if (++counter > 30) {
         GameMIDlet.quit();
      }

   }

   /**
    * Screens that act on their own change state here directly. The main menu and pause list only
    * set selectPressed, and their paint performs the action.
    */
   public void keyPressed(int keyCode) {
      this.keyHeld = true;
      switch(state) {
      // Any key advances the startup images, freeing the image of the screen being left.
      case STATE_SPLASH:
         setState(STATE_LOGO);
         break;
      case STATE_LOGO:
         GameGraphics.clearImage(49);
         setState(STATE_BOOT);
         break;
      case STATE_BOOT:
         GameGraphics.clearImage(16);
         setState(STATE_INTRO_ANIM);
         break;
      case STATE_MAIN_MENU:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_SELECT:
            // The counter > 7 check ignores select until eight frames have been painted since
            // entering the menu or since the last selection, and selectPressed blocks a second
            // press before paint handles the first.
            if (counter > 7 && !this.selectPressed) {
               counter = 0;
               this.selectPressed = true;
            }
            break;
         case KEY_DOWN:
            // Up and down wrap around the six entries: down from 5 goes to 0, and up from 0 goes
            // to 5.
            if (menuIndex < 5) {
               ++menuIndex;
            } else {
               menuIndex = 0;
            }
            break;
         case KEY_UP:
            if (menuIndex > 0) {
               --menuIndex;
            } else {
               menuIndex = 5;
            }
         }
         break;
      case STATE_PAUSE_LIST:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_SELECT:
            if (counter > 7 && !this.selectPressed) {
               counter = 0;
               this.selectPressed = true;
            }
            break;
         case KEY_DOWN:
            if (menuIndex < 4) {
               ++menuIndex;
            } else {
               menuIndex = 0;
            }
            break;
         case KEY_UP:
            if (menuIndex > 0) {
               --menuIndex;
            } else {
               menuIndex = 4;
            }
         }
         break;
      case STATE_SOUND_MENU:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_SELECT:
            // Only the flag changes here. Unmuting starts no music until the next playStageMusic.
            music.releasePlayer();
            switch(counter) {
            case 0:
               this.muted = false;
               break;
            case 1:
               this.muted = true;
            }

            // Returns to whichever screen opened the sound settings, such as the main menu or the
            // pause list.
            setState(previousState);
            break;
         case KEY_DOWN:
            if (counter < 1) {
               ++counter;
            } else {
               counter = 0;
            }
            break;
         case KEY_UP:
            if (counter > 0) {
               --counter;
            } else {
               counter = 1;
            }
         }
         break;
      case STATE_HELP_TEXT:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_LEFT_SOFT:
            counter = 0;
            setState(previousState);
            break;
         case KEY_RIGHT:
            // Paging is clamped at both ends using pageCount from the last help paint.
            if (counter < this.pageCount - 1) {
               ++counter;
            }
            break;
         case KEY_LEFT:
            if (counter > 0) {
               --counter;
            }
         }
         break;
      case STATE_ABOUT:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_LEFT_SOFT:
            setState(previousState);
         default:
            break;
         }
         break;
      case STATE_PLAYING:
         // The scene receives every key, including the soft keys that pause, before the pause
         // checks below.
         this.game.handleEvent(keyCode);
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
            // The right soft key shows the paused label, and the left soft key opens the
            // five-entry list. Both stop the music, which playStageMusic restarts on return.
            setState(STATE_PAUSED);
            music.releasePlayer();
            break;
         case KEY_LEFT_SOFT:
            music.releasePlayer();
            setState(STATE_PAUSE_LIST);
         }
         break;
      case STATE_PAUSE_MENU:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_SELECT:
            // counter is the row: 0 reloads the level through the loading screen, 1 goes to the
            // main menu, and 2 quits through the thanks screen.
            switch(counter) {
            case 0:
               setState(STATE_LOADING);
               break;
            case 1:
               setState(STATE_MAIN_MENU);
               break;
            case 2:
               music.releasePlayer();
               setState(STATE_THANKS);
            }
            break;
         case KEY_DOWN:
            // Wraps within 0..2 in both directions.
            counter = counter + 1 >= 3 ? 0 : counter + 1;
            break;
         case KEY_UP:
            counter = counter - 1 <= -1 ? 2 : counter - 1;
         }
         break;
      case STATE_PAUSED:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
            setState(STATE_PLAYING);
            this.playStageMusic();
         }
         break;
      case STATE_DIALOGUE:
         switch(keyCode) {
         // Only the select and 5 keys advance the dialogue. paintStory handles the flag once the
         // box has finished sliding in.
         case KEY_SELECT:
         case KEY_5:
            this.storyAdvance = true;
         }
         break;
      case STATE_STORY_SCROLL:
         // Any key skips the rest of the scrolling story.
         setState(STATE_LOADING);
         break;
      case STATE_INTRO_ANIM:
         GameGraphics.clearImage(34);
         setState(STATE_TRANSITION);
         // The player is created here, when the last intro image is dismissed. The intro states
         // before this do not use music.
         music = new MidiPlayer();
         music.playMidi(0);
         break;
      case STATE_CONTINUE:
         switch(keyCode) {
         case KEY_RIGHT_SOFT:
         case KEY_SELECT:
            // Choosing 0 reloads the current level, because paintClosingBars advances levelIndex
            // only after a completed stage. Choosing 1 frees all images and returns to the main
            // menu.
            switch(counter) {
            case 0:
               setState(STATE_LOADING);
               break;
            case 1:
               GameGraphics.clearAllImages();
               setState(STATE_MAIN_MENU);
            }

            counter = 0;
            break;
         case KEY_DOWN:
            if (counter < 1) {
               ++counter;
            } else {
               counter = 0;
            }
            break;
         case KEY_UP:
            if (counter > 0) {
               --counter;
            } else {
               counter = 1;
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * During play each key release also triggers one game.update call.
    */
   public void keyReleased(int keyCode) {
      this.keyHeld = false;
      if (state == STATE_PLAYING) {
         this.game.update();
      }

   }

   /**
    * Draws the entries 0..queueTail-1 of drawQueue after sorting them, then resets queueTail so
    * the next frame starts with an empty queue.
    */
   private void flushSprites(Graphics g) {
      this.sortSprites();

      for(int i = 0; i < GameGraphics.queueTail; ++i) {
         GameGraphics.drawQueued(g, GameGraphics.drawQueue[i]);
      }

      GameGraphics.queueTail = 0;
   }

   // insertion sort of the draw queue by depth
   private void sortSprites() {
      for(int i = 1; i < GameGraphics.queueTail; ++i) {
         // extra holds the depth of each queued entry, and lower depths are drawn first. The
         // strict comparison leaves equal depths in the order they were queued.
         if (GameGraphics.extra[GameGraphics.drawQueue[i]] < GameGraphics.extra[GameGraphics.drawQueue[i - 1]]) {
            int item = GameGraphics.drawQueue[i];
            int pos = i - 1;

            do {
               GameGraphics.drawQueue[pos + 1] = GameGraphics.drawQueue[pos];
            } while (--pos >= 0 && GameGraphics.extra[item] < GameGraphics.extra[GameGraphics.drawQueue[pos]]);

            GameGraphics.drawQueue[pos + 1] = item;
         }
      }

   }

   /**
    * Returning to the foreground while paused switches to play with resumeFromPause set. The next
    * paint therefore updates and draws one play frame and then shows the paused label again.
    */
   public void showNotify() {
      if (state == STATE_PAUSED) {
         setState(STATE_PLAYING);
         this.resumeFromPause = true;
         this.repaint();
      }

   }

   /**
    * Going to the background during play stops the music and pauses, so the right soft key is
    * needed to resume.
    */
   public void hideNotify() {
      if (state == STATE_PLAYING) {
         music.releasePlayer();
         setState(STATE_PAUSED);
      }

   }

   /**
    * Anchor 36 is BOTTOM|LEFT, so y is the bottom edge of the box.
    */
   public void drawStoryBox(Graphics g, int x, int y) {
      GameGraphics.queueSprite(13, x, y, 36, (byte)0, 50);
   }

   public void drawSpeaker(int x, int y, int chapter, int line) {
      byte frame = 0;
      byte[][] frames = new byte[][]{{0, 0, 41, 47}, {43, 0, 68, 47}, {113, 0, 55, 47}};
      switch(chapter) {
      case 0:
         switch(line) {
         case 0:
            frame = 0;
            break;
         case 1:
            frame = 2;
            break;
         case 2:
            frame = 0;
         }
         break;
      case 1:
      case 2:
         switch(line) {
         case 0:
            frame = 0;
            break;
         case 1:
            frame = 2;
         }
         break;
      case 3:
      case 4:
      case 5:
         switch(line) {
         case 0:
            frame = 0;
            break;
         case 1:
            frame = 1;
            break;
         case 2:
            frame = 2;
         }
      }

      // frame 0 sits on the left edge, the others are aligned to the right edge
      if (frame == 0) {
         GameGraphics.queueSpriteBytes(51, x, y, frames[frame], 36, (byte)0, 50);
      } else {
         GameGraphics.queueSpriteBytes(51, x + 176 - frames[frame][2], y, frames[frame], 36, (byte)0, 50);
      }

   }

   /**
    * For the first five frames the box slides up 5 px per frame (offset 25 - 5*counter) while the
    * portrait slides in from 25 px left. Dialogue text starts once counter reaches 5 and then
    * stays there.
    */
   public void paintStory(Graphics g, int x, int y) {
      if (counter >= 5) {
         // A key press first finishes the chapter if storyDone is set. Otherwise it starts the
         // next entry when nextLine is set, or turns to the next page, with shownChars jumped to
         // that page's start so only the new row types out.
         if (this.storyAdvance) {
            if (storyDone) {
               this.finishStory();
               storyDone = false;
               this.storyAdvance = false;
               return;
            }

            if (nextLine) {
               ++storyLine;
               storyPage = 0;
               typeTick = 0;
               shownChars = 0;
               nextLine = false;
            } else {
               ++storyPage;
               shownChars = storyPage * charsPerLine;
            }

            this.storyAdvance = false;
         }

         this.drawStoryBox(g, x, y + 208);
         this.drawSpeaker(x + counter * 5 - 25, y + 208 - 25, storyChapter, storyLine);
         Font font = largeFont;
         int stringLength = this.storyText[storyChapter][storyLine].length();
         // The row is centred as though it held nine full-width characters, using (176 -
         // textWidth) >>> 1 as the left margin.
         int textWidth = font.charWidth('字') * charsPerLine;
         g.setFont(font);
         byte page = storyPage;
         // reveal one more character every other frame
         if (shownChars < Math.min((storyPage + 1) * charsPerLine, stringLength)) {
            ++typeTick;
            if (typeTick % 2 == 1) {
               ++shownChars;
            }
         }

         for(int pass = 0; pass < 1; ++pass) {
            // The page count is the rounded-up length divided by 9, so a 40-character entry has
            // pages 0..4. Reaching page 4 sets nextLine, or storyDone if this is the chapter's
            // last entry.
            if (page >= (stringLength + charsPerLine - 1) / charsPerLine - 1) {
               if (storyLine < this.storyText[storyChapter].length - 1) {
                  nextLine = true;
               } else {
                  storyDone = true;
               }
            }

            if (shownChars < page * charsPerLine) {
               return;
            }

            // Shows only the revealed part of the current page's slice. The text is anchored
            // BOTTOM|LEFT just above the bottom of the box, at depth 1003, above the box and
            // portrait at depth 50.
            GameGraphics.queueText((byte)4, this.storyText[storyChapter][storyLine].substring(page * charsPerLine, Math.min((page + 1) * charsPerLine, shownChars)), x + (176 - textWidth >>> 1), y + 208 - 3, 36, 16777215, 1003);
            ++page;
         }

      } else {
         ++counter;
         this.drawStoryBox(g, x, y + 208 - 5 * counter + 25);
         this.drawSpeaker(x + counter * 5 - 25, y + 208 - 25, storyChapter, storyLine);
      }
   }

   /**
    * Chapters 0 to 14 clear storyActive and resume play. Any other chapter value leaves the state
    * unchanged, so the dialogue screen keeps drawing.
    */
   public void finishStory() {
      switch(storyChapter) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         storyActive = false;
         setState(STATE_PLAYING);
      default:
      }
   }
}
