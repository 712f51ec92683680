/*
 * Drives the front-end screens on a MIDP canvas: splash sequence, title and language choice, main
 * menu, story and challenge selection, profile, score board and confirm dialogs, one instance per
 * screen id. Every transition releases the current instance, builds a new one with the target id
 * and stores it in Rocky.currentScreen. The constructor loads layout and art, registers timer
 * callbacks and publishes its id in the static screenId, which handleKey, onTick and the paint
 * methods all branch on. Key input reaches handleKey, where event 265 carries a target screen or
 * command code and SCREEN_TABLE supplies each screen's back target. Network score actions pass
 * through wait screen 11: callers set Rocky.requestUrl, one bit of Rocky.requestFlags and
 * Rocky.returnScreen, then fetchResponse reads the reply into a static buffer and routes on that
 * bit.
 */
import java.io.InputStream;
import java.util.Enumeration;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance is one screen; the constructor appends it to EventSink.activeScreens and shows it,
 * and callers release the old instance before constructing the next one.
 */
public final class FrontEndScreen extends EventSink {
   /**
    * Indexed by screen id; the name selects the layout inside the language's resource file. It has
    * the same 30 entries as SCREEN_TABLE, so every id passed to the constructor must lie in 0..29.
    */
   private static final String[] SCREEN_NAMES = new String[]{"FESplashSK", "FESplashBH", "FESplashLE", "FESplashPT", "FERockyMain", "FERockyError", "FEGameMenu", "FERockyOptions", "FERockyHelp", "FERockyAbout", "FECharSelect", "FEHTTPWait", "FENetError", "FELeader", "FESubmitOK", "FEHighScore", "FENameTaken", "FECreatePrf", "FEViewPrf", "FERockyPause", "FERockyReset", "FEExitConfirm", "FEStoryConfirm", "FEProfConfirm", "FEQuitConfirm", "FELoadConfirm", "FEChalUnlock", "FEGMGSplash", "FEGMGConnect", "FEGMGSplashCon"};
   // Column 2 holds the screen to go back to; -1 leaves the application, -2 resumes the game.
   private static final int[][] SCREEN_TABLE = new int[][]{{605, 605, -1}, {605, 605, -1}, {605, 605, -1}, {605, 605, -1}, {602, 600, 21}, {605, 600, -1}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}, {605, 605, 18}, {605, 605, 4}, {605, 605, 4}, {605, 605, 10}, {605, 605, 10}, {605, 605, -2}, {605, 605, 7}, {605, 605, 4}, {605, 605, 7}, {605, 605, 18}, {605, 605, 19}, {605, 605, -2}, {605, 605, 6}, {605, 605, 4}, {605, 605, 4}, {605, 605, 4}};
   /**
    * Static, so it holds the id of the most recently constructed screen. The constructor sets it
    * before initState and the loading switch, which read it rather than the parameter.
    */
   public static int screenId;
   /**
    * Menu cursor on most screens; on wait screen 11 it instead accumulates elapsed time for the
    * progress bar and is reset to 0 before a follow-up request.
    */
   private int selectedIndex;
   /**
    * Unlocked challenge characters beyond the first, derived from Rocky.progress; screen 10 wraps
    * its cursor over unlockedCount + 1 slots and draws the rest locked.
    */
   private int unlockedCount;
   /**
    * Reused per screen: slide position in pixels on splash and title screens, slide percentage
    * 0..100 on the main menu, and a 0/1 flag on screen 6 choosing which of its two description
    * labels is filled.
    */
   private int scrollOffset;
   /**
    * Splash screen 0 step counter, 0..2; each step shifts the sky image up 14 px inside its clip.
    */
   private int bounceCount;
   /**
    * 2 marks the intro animation as finished: the main menu draws its items only then, and the
    * title screen's next tick opens the language menu.
    */
   private int animState;
   /**
    * Milliseconds since the last label reset on screen 6; cleared on left and right keys.
    */
   private int animTimer;
   private Image skyImage;
   private Image titleImage;
   private Image rockyImage;
   private Image selectorImage;
   private Image arrowImage;
   private Image headerImage;
   private Image footerImage;
   private Image abilityBarImage;
   private Image progressImage;
   private Image iconImage;
   private Image rockTitleImage;
   /**
    * Caption strings rebuilt on each stat paint; updateStats also reuses them for the profile
    * lines.
    */
   private String barLabel1;
   private String barLabel2;
   private String barLabel3;
   /**
    * Static so the reply read on wait screen 11 is still there after the switch to a new instance;
    * screen 15's constructor parses it through buildScoreText.
    */
   private static StringBuffer responseBuffer = new StringBuffer();
   /**
    * Created only on screens 16 and 17, as child id 400, the id handleKey looks up.
    */
   private NameEntry nameEntry = null;
   private Image splashImage = null;
   /**
    * One row per challenge character, six in all to match the first plus up to five unlocks;
    * columns are power, stamina and defence on a 0..100 scale.
    */
   private static final int[][] CHARACTER_STATS = new int[][]{{40, 80, 70}, {60, 80, 50}, {30, 60, 80}, {20, 100, 90}, {100, 95, 85}, {100, 100, 100}};
   /**
    * Back target for screen 20 when non-zero. The constructor clears it, so a caller must set it
    * after building screen 20, as the screen 26 path does.
    */
   public static int pendingScreen = 0;
   /**
    * Read as rows of {offsetX, offsetY, width, height} into the icon strip image, indexed by icon
    * number; paintIcon and paintSelector clip to one row's frame.
    */
   public static int[][] frameTable;

   /**
    * Builds screen id: resets shared EventSink state, sets animation start values and callbacks,
    * derives unlockedCount, loads that screen's art, starts music where allowed, then registers
    * and shows itself.
    */
   public FrontEndScreen(int id) {
      // The resource file name is built from the chosen language index, so index 2 opens
      // "/Rocky2.rsg"; the screen name is picked from SCREEN_NAMES by id.
      super(null, new StringBuffer().append("/Rocky").append(AppConfig.languageMenu().index()).append(".rsg").toString(), FrontEndScreen.SCREEN_NAMES[id], false);
      int cap;
      // The game updater is removed before EventSink.clearState() and added back after it, so a
      // paused game stays registered in activeScreens across the reset.
      if(null != Rocky.updater) {
         EventSink.activeScreens.removeElement(Rocky.updater);
      }

      EventSink.clearState();
      if(null != Rocky.updater) {
         EventSink.activeScreens.addElement(Rocky.updater);
      }

      this.elapsed = 0;
      // Set before initState and the switches below, all of which read the static field.
      screenId = id;
      this.selectedIndex = 0;
      // Cleared on every construction, which is why callers that want screen 20 to continue
      // elsewhere assign it afterwards.
      pendingScreen = 0;
      this.initState();
      // Example: progress 9 gives unlockedCount 2, so screen 10 offers slots 0..2; progress below
      // 4 or above 14 gives 0, leaving only the first character.
      switch(Rocky.progress) {
      case 4:
      case 5:
      case 6:
      case 7:
         this.unlockedCount = 1;
         break;
      case 8:
      case 9:
      case 10:
      case 11:
         this.unlockedCount = 2;
         break;
      case 12:
         this.unlockedCount = 3;
         break;
      case 13:
         this.unlockedCount = 4;
         break;
      case 14:
         this.unlockedCount = 5;
         break;
      default:
         this.unlockedCount = 0;
      }

      switch(screenId) {
      // Screen 3 falls through into the case for 27, so it loads both the title image and the
      // splash image.
      case 3:
         this.rockTitleImage = Rocky.loadImage("rocktitle.png");
      case 27:
         this.loadSplash();
         break;
      case 4:
         if(Rocky.soundOn) {
            startMusic();
         }

         this.loadMainArt();
         this.selectedIndex = 0;
         break;
      case 6:
         // Story lives value picks one cap for all three stats, rising 15 every two lives; e.g.
         // lives 7 gives 55, while 0, 1 or anything above 13 gives 10.
         switch(Rocky.lives) {
         case 2:
         case 3:
            cap = 25;
            break;
         case 4:
         case 5:
            cap = 40;
            break;
         case 6:
         case 7:
            cap = 55;
            break;
         case 8:
         case 9:
            cap = 70;
            break;
         case 10:
         case 11:
            cap = 85;
            break;
         case 12:
         case 13:
            cap = 100;
            break;
         default:
            cap = 10;
         }

         // The three caps all start equal. The largest value here is 100, which fits the byte
         // cast.
         Rocky.powerCap = Rocky.staminaCap = Rocky.defenceCap = (byte)cap;
         this.loadHeaderArt();
         this.selectedIndex = 0;
         break;
      case 10:
         this.loadAbilityArt();
         this.selectedIndex = 0;
         break;
      case 11:
         this.selectedIndex = 0;
         // Callback 25 is the one whose tick makes fetchResponse run the HTTP request.
         GameCanvas.addCallback(this, 25);
         break;
      case 15:
         // Screen 15 is opened right after a successful score-board reply, so the static buffer
         // still holds that reply here.
         this.buildScoreText();
         break;
      case 16:
      case 17:
         // On screen 16 the field is prefilled with the rejected name so it can be edited rather
         // than retyped.
         this.nameEntry = new NameEntry(this, 400, 20, 74, AppConfig.width - 40, 20, EventSink.OPAQUE, 16776960, 5662341, 12);
         if(16 == screenId && null != this.nameEntry && null != Rocky.playerName) {
            this.nameEntry.setText(Rocky.playerName);
         }
         break;
      case 18:
         this.loadProgressArt();
         this.updateStats();
         break;
      case 28:
         System.out.println("front end confirm connect");
         break;
      case 29:
         this.loadSplash();
      }

      // Music starts on every screen from 3 up except 19, 24 and 25; a second call after screen
      // 4's does nothing because startMusic checks Rocky.musicPlaying.
      if(screenId != 19 && screenId != 25 && Rocky.soundOn && screenId >= 3 && screenId != 24) {
         startMusic();
      }

      // Registration and show come last, once every image for the screen is loaded.
      EventSink.activeScreens.addElement(this);
      this.show();
   }

   /**
    * Dispatches input: 36, 517 and 518 are handled first; 265 navigates, with param1 a screen id
    * or a command code (101 back, 104 sound toggle, 107 end game, 108 reset, 109 exit, 400 submit
    * name, 997 to 999 platform screens); 273 cancels, 275 resumes music, 513 is a game action in
    * param1. Anything not consumed goes to EventSink.handleKey.
    */
   public final int handleKey(int eventType, int param1, int param2) {
      switch(eventType) {
      case 36:
         // On screen 27, event 36 moves to main menu 4 through the navigation event.
         if(screenId == 27) {
            this.handleKey(265, 4, 0);
            return 1;
         }
         break;
      case 517:
         System.out.println(new StringBuffer().append(param1).append(" >>>> ").append(param2).append(" --- ").append(screenId).toString());
         if(screenId == 26) {
            return 1;
         }

         // 517 is swallowed on screens 26, 11 and 27; everywhere else it becomes the back command
         // 101.
         if(screenId == 11) {
            return 1;
         } else if(screenId == 27) {
            return 1;
         } else {
            return this.handleKey(265, 101, 0);
         }
      case 518:
         System.out.println(new StringBuffer().append(param1).append(" >>>> ").append(param2).toString());
         if(screenId == 26) {
            // On screen 26 the second soft key acts as a select, sent as event 513 with FIRE.
            this.handleKey(513, Canvas.FIRE, 0);
         }

         // 518 always returns 1 without reaching the superclass: on 26 it acts as select, on 28 it
         // starts the platform request thread, on 29 it moves to screen 28.
         if(screenId == 28) {
            this.openPlatformLink();
            return 1;
         } else if(screenId == 29) {
            this.handleKey(265, 998, 0);
            return 1;
         }

         return 1;
      }

      dispatch:
      switch(eventType) {
      // Most branches release this screen and construct the next, and the shared tail after the
      // switch stores it in Rocky.currentScreen.
      case 265:
         FrontEndScreen next;
         int nextScreen;
         switch(param1) {
         // A few screens need work before the SCREEN_TABLE back target is used.
         case 101:
            switch(screenId) {
            // The name field gets the event first; if it consumes it nothing else happens,
            // otherwise control falls into the case for 11.
            case 16:
            case 17:
               {
                  NameEntry entry;
                  if((entry = (NameEntry)this.findChild(400)) != null && entry.handleKey(517, param1, param2) != 0) {
                     return 1;
                  }
               }
            case 11:
               // Leaving during a profile creation (bit 128) drops the name that was never
               // confirmed.
               if(128 == (128 & Rocky.requestFlags)) {
                  Rocky.playerName = null;
               }
               break;
            case 20:
               // Screen 20 goes back to 7 unless pendingScreen was set, e.g. to 4 after the unlock
               // screen.
               nextScreen = SCREEN_TABLE[screenId][2];
               if(pendingScreen != 0) {
                  nextScreen = pendingScreen;
               }

               this.release();
               Rocky.currentScreen = new FrontEndScreen(nextScreen);
               return 1;
            case 26:
               // With progress 14, screen 20 is shown first and pendingScreen 4 is set after its
               // constructor cleared it, so backing out of 20 reaches the main menu instead of 6.
               nextScreen = SCREEN_TABLE[screenId][2];
               if(Rocky.progress == 14) {
                  nextScreen = 20;
               }

               this.release();
               Rocky.currentScreen = new FrontEndScreen(nextScreen);
               if(nextScreen == 20) {
                  pendingScreen = 4;
               }

               return 1;
            default:
               break;
            }

            // -2 hands control back to the paused game updater, -1 leaves through
            // Rocky.mainScreen.goBack, and any other value builds that screen.
            switch(SCREEN_TABLE[screenId][2]) {
            case -2:
               this.release();
               Rocky.currentScreen = null;
               Rocky.updater.setPaused(false);
               return 1;
            case -1:
               Rocky.stopPlayer();
               Rocky.mainScreen.goBack();
               return 1;
            default:
               nextScreen = SCREEN_TABLE[screenId][2];
               this.release();
               next = new FrontEndScreen(nextScreen);
               Rocky.currentScreen = next;
               return 1;
            }
         case 104:
            // The new setting is persisted at once through saveProfile, after the player is told
            // whether to keep playing.
            Rocky.soundOn = !Rocky.soundOn;
            Rocky.profileLoaded = Rocky.soundOn;
            Rocky.stopUnlessLooping(Rocky.soundOn);
            Rocky.saveProfile();
            Rocky.mainScreen.repaint();
            // Music is stopped only when sound is off and no game updater exists; otherwise music
            // is requested unless on pause screen 19.
            if(!Rocky.soundOn && Rocky.updater == null) {
               stopMusic();
               return 1;
            }

            if(screenId != 19) {
               startMusic();
            }
            return 1;
         case 107:
            {
               // Story mode is read before the updater is stopped, released and nulled; story
               // games return to screen 6 and challenges to 10.
               boolean storyMode = Rocky.updater.isStoryMode();
               Rocky.updater.stop();
               Rocky.updater.release();
               Rocky.updater = null;
               this.release();
               Rocky.currentScreen = storyMode ? new FrontEndScreen(6) : new FrontEndScreen(10);
               return 1;
            }
         case 108:
            // On screen 22 confirming resets lives and the three story stats, saves both
            // records, and opens screen 20 through the shared assignment after the switch.
            if(screenId == 22) {
               Rocky.lives = 0;
               Rocky.storyPower = 0;
               Rocky.storyStamina = 0;
               Rocky.storyDefence = 0;
               Rocky.saveProfile();
               Rocky.saveGame();
               this.release();
               next = new FrontEndScreen(20);
               break;
            }

            // Any other screen confirming 108 wipes the profile name and best scores, saves both
            // records, then opens character screen 10.
            Rocky.playerName = null;
            Rocky.bestKnockouts = 0;
            Rocky.bestSeconds = 0;
            Rocky.saveProfile();
            Rocky.saveGame();
            return this.handleKey(265, 10, 0);
         case 109:
            Rocky.stopPlayer();
            Rocky.mainScreen.goBack();
            return 1;
         case 400:
            {
               NameEntry entry;
               // The field text becomes the profile name; a null text leaves the screen as it is.
               if((entry = (NameEntry)this.findChild(400)) != null) {
                  Rocky.playerName = entry.getText();
                  if(Rocky.playerName == null) {
                     return 1;
                  }

                  String playerName = Rocky.playerName;
                  // Profile creation request: clear submit/leaderboard bits, set profile bit
                  Rocky.requestFlags &= ~(32 | 64);
                  Rocky.requestFlags |= 128;
                  // The name is percent-encoded before it is appended as a query value.
                  Rocky.requestUrl = new StringBuffer().append("http://scores.example/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername=").append(encodeQueryValue(playerName)).toString();
                  // Rocky.returnScreen holds the screen to come back to after the wait screen. The error
                  // screen sends its select to that screen.
                  Rocky.returnScreen = 17;
                  return this.handleKey(265, 11, 0);
               }

               return 1;
            }
         case 997:
            this.release();
            next = new FrontEndScreen(29);
            break;
         case 998:
            this.release();
            next = new FrontEndScreen(28);
            break;
         case 999:
            this.release();
            next = new FrontEndScreen(27);
            break;
         // Any other param1 is taken as a screen id, which must be 0..29 or indexing SCREEN_NAMES
         // in the constructor throws.
         default:
            this.release();
            next = new FrontEndScreen(param1);
            break;
         }

         Rocky.currentScreen = next;
         return 1;
      // Cancel: on 16 the name field may consume it, otherwise 16, 11 and 12 return to
      // Rocky.returnScreen, 17 takes the table back path to 10, and other screens go back as with
      // 101.
      case 273:
         switch(screenId) {
         case 16:
         case 17:
            {
               NameEntry entry;
               if((entry = (NameEntry)this.findChild(400)) != null && entry.handleKey(517, param1, param2) != 0) {
                  return 1;
               }
            }
         case 11:
            if(128 == (128 & Rocky.requestFlags)) {
               Rocky.playerName = null;
            }

            if(screenId == 17) {
               return this.handleKey(265, 101, 0);
            }
            break;
         case 12:
            break;
         default:
            return this.handleKey(265, 101, 0);
         }

         // Leaving the wait screen 11 or the error screen 12 goes back to the screen stored in
         // Rocky.returnScreen.
         return this.handleKey(265, Rocky.returnScreen, 0);
      // Restarts music under the same screen rule the constructor uses.
      case 275:
         if(screenId != 19 && screenId != 25 && Rocky.soundOn && screenId >= 3 && screenId != 24) {
            startMusic();
         }
         break;
      // Splash screens 0 to 3 skip the action switch and reach the onTick(0, 1000) below, which
      // advances them as if their timer had fired: 0 to 1, 1 to 3, 2 to 27 or 4, and 3 to the
      // language menu.
      case 513:
         if(screenId != 0 && screenId != 1 && screenId != 2 && screenId != 3) {
            switch(param1) {
            case Canvas.UP:
               switch(screenId) {
               case 4:
                  if(AppConfig.gameMode != 0 && AppConfig.gameMode != 3) {
                     // Adding 6 modulo 7 steps back with wrap-around, e.g. 0 becomes 6; the menu
                     // has six items in modes 0 and 3 and seven otherwise.
                     this.selectedIndex = (this.selectedIndex + 6) % 7;
                  } else {
                     this.selectedIndex = (this.selectedIndex + 5) % 6;
                  }

                  Rocky.mainScreen.repaint();
                  break;
               default:
                  break;
               }
               break;
            case Canvas.LEFT:
               switch(screenId) {
               case 6:
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  // Screens 6 and 18 have two choices, so left and right both toggle; the label
                  // timer restarts so the first description shows again.
                  this.selectedIndex = (this.selectedIndex + 1) % 2;
                  Rocky.mainScreen.repaint();
                  break;
               case 10:
                  // Adding unlockedCount modulo unlockedCount + 1 steps back with wrap-around;
                  // with 2 unlocked, 0 becomes 2.
                  this.selectedIndex = (this.selectedIndex + this.unlockedCount) % (this.unlockedCount + 1);
                  Rocky.mainScreen.repaint();
                  break;
               case 18:
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.selectedIndex = (this.selectedIndex + 1) % 2;
                  Rocky.mainScreen.repaint();
                  break;
               default:
                  break;
               }
               break;
            case Canvas.RIGHT:
               switch(screenId) {
               case 6:
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.selectedIndex = (this.selectedIndex + 1) % 2;
                  Rocky.mainScreen.repaint();
                  break;
               case 10:
                  this.selectedIndex = (this.selectedIndex + 1) % (this.unlockedCount + 1);
                  Rocky.mainScreen.repaint();
                  break;
               case 18:
                  this.scrollOffset = 0;
                  this.animTimer = 0;
                  this.selectedIndex = (this.selectedIndex + 1) % 2;
                  Rocky.mainScreen.repaint();
                  break;
               default:
                  break;
               }
               break;
            case Canvas.DOWN:
               switch(screenId) {
               case 4:
                  if(AppConfig.gameMode != 0 && AppConfig.gameMode != 3) {
                     this.selectedIndex = (this.selectedIndex + 1) % 7;
                  } else {
                     this.selectedIndex = (this.selectedIndex + 1) % 6;
                  }

                  Rocky.mainScreen.repaint();
                  break;
               default:
                  break;
               }
               break;
            case Canvas.FIRE:
            case Canvas.KEY_NUM5:
               if(param1 == -6 && screenId != 10) {
                  return 1;
               }

               switch(screenId) {
               case 4:
                  // Item 0 opens screen 6, 1 opens 10, 2 to 4 open 7 to 9; item 5 opens 29 through
                  // command 997 in modes 1 and 2 and otherwise, like item 6, acts as back, which
                  // from screen 4 leads to screen 21.
                  switch(this.selectedIndex) {
                  case 0:
                     return this.handleKey(265, 6, 0);
                  case 1:
                     return this.handleKey(265, 10, 0);
                  case 2:
                     return this.handleKey(265, 7, 0);
                  case 3:
                     return this.handleKey(265, 8, 0);
                  case 4:
                     return this.handleKey(265, 9, 0);
                  case 5:
                     if(AppConfig.gameMode == 2) {
                        return this.handleKey(265, 997, 0);
                     }

                     if(AppConfig.gameMode == 1) {
                        return this.handleKey(265, 997, 0);
                     }
                     break;
                  case 6:
                     break;
                  default:
                     return 1;
                  }

                  return this.handleKey(265, 101, 0);
               case 6:
                  switch(this.selectedIndex) {
                  case 0:
                     // Starting a story game: music stops, this screen is released and
                     // Rocky.currentScreen cleared before a GlyphTable with argument 1 becomes the
                     // updater; its speed is set before init and show.
                     stopMusic();
                     this.release();
                     Rocky.currentScreen = null;
                     Rocky.mainScreen.startProgress(20);
                     Rocky.updater = new GlyphTable(1);
                     Rocky.updater.setSpeed(Rocky.speed);
                     Rocky.updater.init();
                     Rocky.updater.show();
                     return 1;
                  case 1:
                     // The second choice starts a game only for odd lives from 1 to 13; even
                     // values, including 0, fall through to the superclass handler.
                     switch(Rocky.lives) {
                     case 1:
                     case 3:
                     case 5:
                     case 7:
                     case 9:
                     case 11:
                     case 13:
                        stopMusic();
                        this.release();
                        Rocky.currentScreen = null;
                        Rocky.mainScreen.startProgress(20);
                        Rocky.updater = new GlyphTable(0);
                        Rocky.updater.setSpeed(Rocky.speed);
                        Rocky.updater.init();
                        Rocky.updater.show();
                        return 1;
                     default:
                        break dispatch;
                     }
                  default:
                     break dispatch;
                  }
               case 10:
                  // Challenge slots start at 6. Rocky.challengeStamina holds what paintFrontEnd
                  // last copied for the selected row, e.g. 80 for the first character, giving
                  // timeLimit 180.
                  Rocky.characterSlot = this.selectedIndex + 6;
                  Rocky.runSeconds = 0;
                  Rocky.runKnockouts = 0;
                  Rocky.timeLimit = 100 + Rocky.challengeStamina;
                  stopMusic();
                  this.release();
                  Rocky.currentScreen = null;
                  Rocky.mainScreen.startProgress(20);
                  Rocky.updater = new GlyphTable(2);
                  Rocky.updater.setSpeed(3);
                  Rocky.updater.init();
                  Rocky.updater.show();
                  break;
               case 12:
                  // The error screen's select continues at the screen stored before the request.
                  return this.handleKey(265, Rocky.returnScreen, 0);
               case 13:
                  // Leaderboard request: clear submit/profile bits, set leaderboard bit
                  Rocky.requestFlags &= ~(32 | 128);
                  Rocky.requestFlags |= 64;
                  Rocky.requestUrl = "http://scores.example/servlet/J2MEHSServlet?cmd=hs&gamename=rockylegacy&version=1.0";
                  // A failed leaderboard request ends on screen 12, whose select then returns here
                  // to 13.
                  Rocky.returnScreen = 13;
                  return this.handleKey(265, 11, 0);
               case 14:
               case 20:
               case 26:
                  return this.handleKey(265, 101, 0);
               case 18:
                  switch(this.selectedIndex) {
                  case 0:
                     // Without a profile name, submitting first leads to profile creation screen
                     // 17.
                     if(Rocky.playerName == null) {
                        return this.handleKey(265, 17, 0);
                     }

                     // Score submit request: clear leaderboard/profile bits, set submit bit
                     Rocky.requestFlags &= ~(64 | 128);
                     Rocky.requestFlags |= 32;
                     String playerName1 = Rocky.playerName;
                     int time = Rocky.bestSeconds;
                     // Clamped to the largest 24-bit value so the time cannot spill into the
                     // knockout byte.
                     if(time > 16777215) {
                        time = 16777215;
                     }

                     // Knockouts in the top byte, time in the lower 24 bits
                     int data = time | Rocky.bestKnockouts << 24;
                     // The mask has already cleared bits 64 and 128, so the reply is treated as a
                     // plain score submit. Rocky.returnScreen is then set so a retry returns to screen
                     // 18.
                     Rocky.requestUrl = new StringBuffer().append("http://scores.example/servlet/J2MEHSServlet?cmd=ss&gamename=rockylegacy&version=1.0&score=").append(data).append("&playername=").append(encodeQueryValue(playerName1)).toString();
                     Rocky.returnScreen = 18;
                     return this.handleKey(265, 11, 0);
                  case 1:
                     // Choice 1 opens confirm screen 23, whose back returns to 18.
                     return this.handleKey(265, 23, 0);
                  default:
                     break dispatch;
                  }
               default:
                  break;
               }
               break;
            default:
               break;
            }
            break;
         }

         // Action paths that end here feed a tick with id 1000. On wait screen 11 that id is
         // neither 25 nor 40, so fetchResponse opens error screen 12; paths using break dispatch
         // skip this and go to the superclass.
         this.onTick(0, 1000);
         return 1;
      default:
         break;
      }

      return super.handleKey(eventType, param1, param2);
   }

   /**
    * Handles ticks on wait screen 11: id 40 grows the progress count by elapsed, id 25 performs
    * the whole request synchronously and routes on its result, and any other id opens error screen
    * 12.
    */
   private int fetchResponse(int elapsed, int id) {
      if(40 == id) {
         this.selectedIndex += elapsed;
         Rocky.mainScreen.repaint();
         return 1;
      } else if(25 == id) {
         // Callbacks are swapped before connecting: the request callback 25 is removed, then 40
         // and 60000 are added.
         GameCanvas.removeCallback(this);
         GameCanvas.addCallback(this, 40);
         GameCanvas.addCallback(this, 60000);
         EventSink label = this.findChild(525);
         StreamConnection connection = null;
         InputStream stream = null;
         // Status label 525 is updated and serviceRepaints forces the paint, so each stage's text
         // shows before the blocking call that follows.
         if(label != null) {
            label.setText(Rocky.stringStore.getString(350));
            Rocky.mainScreen.repaint();
            Rocky.mainScreen.serviceRepaints();
         }

         try {
            connection = (StreamConnection)Connector.open(Rocky.requestUrl);
            if(label != null) {
               label.setText(Rocky.stringStore.getString(355));
               Rocky.mainScreen.repaint();
               Rocky.mainScreen.serviceRepaints();
            }

            stream = connection.openInputStream();
            // Cleared before reading so an earlier reply leaves nothing behind; each byte read is
            // appended as one char.
            responseBuffer.setLength(0);

            int b;
            while((b = stream.read()) != -1) {
               responseBuffer.append((char)b);
            }
         } catch (Exception err1) {
            if(label != null) {
               label.setText(Rocky.stringStore.getString(351));
               Rocky.mainScreen.repaint();
               Rocky.mainScreen.serviceRepaints();
            }

            // Any failure leaves the buffer empty, which the routing below treats as an error.
            responseBuffer.setLength(0);
         }

         // Close failures are ignored; the reply, if any, is already in the buffer.
         try {
            if(stream != null) {
               stream.close();
            }

            if(connection != null) {
               connection.close();
            }
         } catch (Exception err2) {
            ;
         }

         // Request bits are checked in the order 32, 64, 128. A successful submit opens 14, or,
         // when 128 is also set because the score follows a new profile, saves the profile and
         // opens 18.
         if(32 == (32 & Rocky.requestFlags)) {
            if(responseBuffer.length() > 0) {
               if(128 == (128 & Rocky.requestFlags)) {
                  Rocky.saveProfile();
                  return this.handleKey(265, 18, 0);
               }

               return this.handleKey(265, 14, 0);
            }

            // A failed submit that followed profile creation forgets the new name.
            if(128 == (128 & Rocky.requestFlags)) {
               Rocky.playerName = null;
            }

            return this.handleKey(265, 12, 0);
         }

         if(64 == (64 & Rocky.requestFlags)) {
            if(responseBuffer.length() > 0) {
               return this.handleKey(265, 15, 0);
            }

            return this.handleKey(265, 12, 0);
         }

         // Profile creation: a positive first line accepts the name. The same wait screen then
         // rebuilds the URL, adds bit 32, resets the progress count and re-registers callback 25,
         // so its next tick sends the follow-up and lands in the 32-and-128 branch above.
         if(128 == (128 & Rocky.requestFlags)) {
            if(responseBuffer.length() > 0) {
               String response = responseBuffer.toString();
               int lineEnd;
               // A line feed is looked for first, a carriage return only if there is none.
               if((lineEnd = response.indexOf('\n')) < 0) {
                  lineEnd = response.indexOf('\r');
               }

               // An empty first line counts as 0, and a reply with no line break is parsed whole.
               // A carriage return before the line feed is trimmed. Text that is not a number
               // also becomes 0.
               if(0 == lineEnd) {
                  response = "0";
               } else if(lineEnd >= 1) {
                  response = response.substring(0, lineEnd);
               }

               int value;
               try {
                  value = Integer.parseInt(response.trim());
               } catch (Exception err3) {
                  value = 0;
               }

               if(0 < value) {
                  this.selectedIndex = 0;
                  Rocky.requestUrl = new StringBuffer().append("http://scores.example/servlet/J2MEHSServlet?cmd=cu&gamename=rockylegacy&version=1.0&playername=").append(encodeQueryValue(Rocky.playerName)).toString();
                  Rocky.requestFlags |= 32;
                  GameCanvas.addCallback(this, 25);
                  return 1;
               }

               // Zero or text that is not a number opens screen 16 with the name still set for
               // editing.
               return this.handleKey(265, 16, 0);
            }

            // An empty reply drops the name and shows the error screen.
            Rocky.playerName = null;
            return this.handleKey(265, 12, 0);
         }

         // This clears bits 32, 64 and 128 when no request kind was set.
         Rocky.requestFlags &= ~(32 | 64 | 128);
         return 1;
      } else {
         // Screen 12 is built directly, without passing through handleKey.
         this.release();
         Rocky.currentScreen = new FrontEndScreen(12);
         return 1;
      }
   }

   /**
    * Timer handler for all screens: id 80 on screen 0 slides the sky strip; other ticks move
    * splash screens 0 to 2 on, animate 3, 4 and 6, and drive the request on 11.
    */
   public final void onTick(int elapsed, int id) {
      if(id == 80 && screenId == 0) {
         // Example on a 240-wide screen: the strip starts 240 px right and reaches 0 after six 40
         // px steps; further ticks raise bounceCount to 2, after which a 2500 callback is
         // requested to leave.
         this.scrollOffset -= 40;
         if(this.scrollOffset <= 0) {
            this.scrollOffset = 0;
            if(this.bounceCount < 2) {
               ++this.bounceCount;
            } else {
               GameCanvas.addCallback(this, 2500);
            }
         }

         Rocky.mainScreen.repaint();
      } else {
         // Any other tick moves the splash screens on: 0 to 1, 1 to 3, and 2 to 27 in mode 3 or to
         // 4 otherwise.
         switch(screenId) {
         case 0:
            this.release();
            Rocky.currentScreen = new FrontEndScreen(1);
            return;
         case 1:
            this.release();
            Rocky.currentScreen = new FrontEndScreen(3);
            return;
         case 2:
            this.release();
            Rocky.currentScreen = AppConfig.gameMode == 3?new FrontEndScreen(27):new FrontEndScreen(4);
            return;
         case 3:
            // Id 1000 comes from a key press through handleKey and opens the language menu at
            // once; timer ticks run the slide first.
            if(id == 1000) {
               Rocky.display.setCurrent(AppConfig.languageMenu());
            } else {
               this.animateOut();
            }
            break;
         case 4:
            this.advanceAnimation();
            break;
         case 6:
            // At 2 s scrollOffset becomes 1, showing the second label; at 4 s both reset and the
            // first label returns, so the two alternate every 2 s.
            this.animTimer += elapsed;
            if(this.animTimer >= 4000) {
               this.animTimer = 0;
               this.scrollOffset = 0;
               Rocky.mainScreen.repaint();
            } else if(this.animTimer >= 2000 && this.scrollOffset == 0) {
               this.scrollOffset = 1;
               Rocky.mainScreen.repaint();
            }
            break;
         case 11:
            this.fetchResponse(elapsed, id);
         }

      }
   }

   /**
    * Draws the screen background only; paintAll paints the layout's children after this, so
    * everything here lies under them.
    */
   public final void paintScreen(Graphics g) {
      int color;
      switch(screenId) {
      case 0:
      case 1:
      case 2:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         color = 16777215;
         break;
      case 3:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         g.drawImage(this.rockTitleImage, 0, 0, 0);
         return;
      case 4:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         // Reloaded when missing because paintMainMenu uses the title's dimensions.
         if(this.titleImage == null) {
            this.titleImage = Rocky.loadImage("menuTitle.png");
         }

         this.paintMainMenu(g);
         return;
      case 6:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         this.paintFrontEnd(g, true);
         return;
      case 7:
      case 19:
      case 20:
         {
            g.setClip(0, 0, AppConfig.width, AppConfig.height);
            g.setColor(0);
            g.fillRect(0, 0, AppConfig.width, AppConfig.height);
            g.setColor(8673280);
            // A 100x58 panel centred on screen; e.g. on 240x320 its top-left corner is at (70,
            // 131).
            g.fillRect((AppConfig.width - 100) / 2, (AppConfig.height - 58) / 2, 100, 58);
            drawBorder(g, (AppConfig.width - 100) / 2, (AppConfig.height - 58) / 2, 100, 58, 16777215);
            EventSink dialog;
            // Child 104 shows string 520 or 521 by the current sound setting, refreshed on every
            // paint.
            if((dialog = this.findChild(104)) != null) {
               dialog.setText(Rocky.stringStore.getString(Rocky.soundOn?520:521));
            }
            return;
         }
      case 8:
      case 9:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         drawBorder(g, 0, 0, AppConfig.width, AppConfig.height, 16777215);
         return;
      case 10:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         this.paintFrontEnd(g, false);
         return;
      case 11:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(16711680);
         // The bar grows with the time fetchResponse adds to selectedIndex and is full at 60000;
         // e.g. 30000 on a 240-wide screen gives 220 * 30000 / 60000 = 110 px.
         g.fillRect(10, AppConfig.height - 40, (AppConfig.width - 20) * this.selectedIndex / 60000, 10);
         return;
      case 18:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         this.paintProfile(g);
         return;
      case 26:
         this.paintUnlock(g);
         return;
      case 27:
      case 29:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         this.paintSplash(g);
         return;
      case 28:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         g.setColor(0);
         g.fillRect(0, 0, AppConfig.width, AppConfig.height);
         this.showWarning();
         return;
      default:
         g.setClip(0, 0, AppConfig.width, AppConfig.height);
         color = 0;
         break;
      }

      g.setColor(color);
      g.fillRect(0, 0, AppConfig.width, AppConfig.height);
   }

   /**
    * Paints this screen then each child in order, doing nothing when hidden or given null
    * Graphics; a child that throws is skipped so the rest still paint. On screen 0 the sky strip
    * is drawn last, over the children.
    */
   public final void paintAll(Graphics g) {
      if((EventSink.HIDDEN & this.flags) == 0 && g != null) {
         g.setClip(this.x, this.y, this.width, this.height);
         this.paintScreen(g);
         Enumeration it = this.children.elements();

         while(it.hasMoreElements()) {
            try {
               ((EventSink)it.nextElement()).paintAll(g);
            } catch (Exception err) {
               ;
            }
         }

         if(screenId == 0) {
            if(this.skyImage == null) {
               this.skyImage = Rocky.loadImage("skyzonea.png");
               if(this.skyImage == null) {
                  return;
               }
            }

            // The strip slides in from the right by scrollOffset; the clip shows one 90x14 row,
            // and bounceCount 1 or 2 moves the image up 14 or 28 px to show a lower row.
            int x = (AppConfig.width - 120) / 2 - 3 - this.scrollOffset;
            int y = (AppConfig.height - 140) / 2 + 96;
            g.setClip(0, 0, AppConfig.width, AppConfig.height);
            g.clipRect(x, y, 90, 14);
            g.drawImage(this.skyImage, x, y - 14 * this.bounceCount, 0);
         }

      }
   }

   /**
    * scrollOffset is a percentage: at 50 a 100 px tall title sits at y = -50, half visible, and at
    * 100 the title and figure are fully on screen.
    */
   private void paintMainMenu(Graphics g) {
      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      int titleY = this.titleImage.getHeight() * this.scrollOffset / 100 - this.titleImage.getHeight();
      int rockyX = this.rockyImage.getWidth() * this.scrollOffset / 100 - this.rockyImage.getWidth();
      g.drawImage(this.titleImage, 0, titleY, 0);
      g.drawImage(this.rockyImage, rockyX, AppConfig.height - this.rockyImage.getHeight() + 4, 0);
      // Items appear only after the slide ends; each passes a pair of icon indices, the higher one
      // when selected.
      if(this.animState == 2) {
         int menuX = AppConfig.width - this.selectorImage.getWidth() - 15;
         int firstY = this.titleImage.getHeight() + 2 + 20;
         int spacing = this.selectorImage.getHeight() + 3 + 10;
         this.paintSelector(g, menuX, firstY + spacing * 0, this.selectedIndex == 0?36:35, this.selectedIndex == 0);
         this.paintSelector(g, menuX, firstY + spacing * 1, this.selectedIndex == 1?34:33, this.selectedIndex == 1);
         this.paintSelector(g, menuX, firstY + spacing * 2, this.selectedIndex == 2?30:29, this.selectedIndex == 2);
         this.paintSelector(g, menuX, firstY + spacing * 3, this.selectedIndex == 3?26:25, this.selectedIndex == 3);
         this.paintSelector(g, menuX, firstY + spacing * 4, this.selectedIndex == 4?32:31, this.selectedIndex == 4);
         // Modes 0 and 3 draw six items with the last in slot 5; other modes put icons 23/24 in
         // slot 5 and the last item in slot 6, matching the six- or seven-step wrap in handleKey.
         if(AppConfig.gameMode == 0 || AppConfig.gameMode == 3) {
            this.paintSelector(g, menuX, firstY + spacing * 5, this.selectedIndex == 5?28:27, this.selectedIndex == 5);
            return;
         }

         this.paintSelector(g, menuX, firstY + spacing * 5, this.selectedIndex == 5?24:23, this.selectedIndex == 5);
         this.paintSelector(g, menuX, firstY + spacing * 6, this.selectedIndex == 6?28:27, this.selectedIndex == 6);
      }

   }

   private void paintSplash(Graphics g) {
      if(this.splashImage != null) {
         int splashX = (AppConfig.width - this.splashImage.getWidth()) / 2;
         int splashY = (AppConfig.height - this.splashImage.getHeight()) / 2;
         g.drawImage(this.splashImage, splashX, splashY, 0);
      }

   }

   /**
    * Adds child 100, a wrapped centred text box nearly the size of the screen, holding the notice
    * for the current language; mode 1 uses the closing notice, other modes the charges notice.
    */
   private void showWarning() {
      try {
         EventSink dialog;
         (dialog = new EventSink(this, 100, 2, 2, AppConfig.width - 4, AppConfig.height, EventSink.CENTRE, 16777215, 16711935, Rocky.stringStore.getString(599))).wrapText = true;
         if(AppConfig.gameMode == 1) {
            // A missing notice for the language is filled with the default text and then reused.
            if(AppConfig.quitBrowseTexts[AppConfig.languageMenu().index()] == null) {
               AppConfig.quitBrowseTexts[AppConfig.languageMenu().index()] = "The application will now close. Minimal data charges may apply, depending on your operator data plans.";
            }

            dialog.setText(AppConfig.quitBrowseTexts[AppConfig.languageMenu().index()]);
         } else {
            if(AppConfig.browserUnderJvm[AppConfig.languageMenu().index()] == null) {
               AppConfig.browserUnderJvm[AppConfig.languageMenu().index()] = "Minimal data charges may apply, depending on your operator data plans.";
            }

            dialog.setText(AppConfig.browserUnderJvm[AppConfig.languageMenu().index()]);
         }

      } catch (Exception err) {
         ;
      }
   }

   /**
    * Shared painter for story screen 6 (storyScreen true) and challenge screen 10: fills text
    * labels, draws header, footer, border and icon row, then three stat bars with values, caps and
    * captions 110 to 112, and on screen 6 a direction arrow.
    */
   private void paintFrontEnd(Graphics g, boolean storyScreen) {
      EventSink label1 = this.findChild(105);
      EventSink label2;
      EventSink label3;
      if(storyScreen) {
         if(label1 != null) {
            // Label 105 is blank while scrollOffset is 1 and label 106 while it is 0, so onTick's
            // timer alternates the two texts.
            if(this.scrollOffset == 1) {
               label1.setText("");
            } else if(Rocky.lives % 2 == 0 && this.selectedIndex == 1) {
               label1.setText(Rocky.stringStore.getString(505));
            } else {
               label1.setText(Rocky.stringStore.getString(500 + this.selectedIndex));
            }
         }

         if((label2 = this.findChild(106)) != null) {
            if(this.scrollOffset == 0) {
               label2.setText("");
            } else if(this.selectedIndex == 1) {
               if(Rocky.lives % 2 == 0) {
                  label2.setText(Rocky.stringStore.getString(507));
               } else {
                  // With odd lives the text index steps every two lives: lives 5 gives 540 + 2 =
                  // 542.
                  label2.setText(Rocky.stringStore.getString(540 + Rocky.lives / 2));
               }
            } else {
               label2.setText(Rocky.stringStore.getString(506 + this.selectedIndex));
            }
         }
      } else {
         if((label2 = this.findChild(106)) != null) {
            // Challenge texts are looked up from 580 and 570 plus the selected character.
            label2.setText(Rocky.stringStore.getString(580 + this.selectedIndex));
         }

         if((label3 = this.findChild(113)) != null) {
            label3.setText(Rocky.stringStore.getString(570 + this.selectedIndex));
         }
      }

      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      int headerX = (AppConfig.width - this.headerImage.getWidth()) / 2;
      g.drawImage(this.headerImage, headerX, 0, 0);
      int footerX = (AppConfig.width - this.footerImage.getWidth()) / 2;
      int footerY;
      int footerAdj;
      // On screen 10 the footer is lifted by the progress image height and offset 3 instead of 8 +
      // 5 px; both cases are raised a further 35 px.
      if(screenId == 10) {
         footerY = AppConfig.height - this.progressImage.getHeight() - this.footerImage.getHeight();
         footerAdj = 3;
      } else {
         footerY = AppConfig.height - 8 - this.footerImage.getHeight();
         footerAdj = 5;
      }

      g.drawImage(this.footerImage, footerX, footerY - footerAdj - 35, 0);
      // A 58 px band below the header, one icon-frame height plus 3 px and the bottom inset lower,
      // is outlined.
      drawBorder(g, 0, this.headerImage.getHeight() + frameTable[9][3] + 3 + AppConfig.insetBottom, AppConfig.width, 58, 8093051);
      int iconY = this.headerImage.getHeight();
      if(storyScreen) {
         int spacing = frameTable[9][2];
         // Story icons span three icon widths: the first at slot 0, the second at slot 2, leaving
         // a gap; e.g. width 240 and spacing 40 put them at x 60 and 140.
         int startX = (AppConfig.width - spacing * 3) / 2;
         this.paintIcon(g, startX + spacing * 0, iconY, this.selectedIndex == 0?7:6);
         this.paintIcon(g, startX + spacing * 2, iconY, this.selectedIndex == 1?9:8);
      } else {
         // Six challenge slots, each an icon width plus 8 px; slots beyond unlockedCount show
         // locked icon 10.
         int spacing = frameTable[12][2] + 8;
         int startX = (AppConfig.width - spacing * 6) / 2;
         this.paintIcon(g, 0 + startX + spacing * 0, iconY, this.selectedIndex == 0?12:11);
         if(this.unlockedCount >= 1) {
            this.paintIcon(g, 0 + startX + spacing * 1, iconY, this.selectedIndex == 1?14:13);
         } else {
            this.paintIcon(g, 0 + startX + spacing * 1, iconY, 10);
         }

         if(this.unlockedCount >= 2) {
            this.paintIcon(g, 0 + startX + spacing * 2, iconY, this.selectedIndex == 2?16:15);
         } else {
            this.paintIcon(g, 0 + startX + spacing * 2, iconY, 10);
         }

         if(this.unlockedCount >= 3) {
            this.paintIcon(g, 0 + startX + spacing * 3, iconY, this.selectedIndex == 3?18:17);
         } else {
            this.paintIcon(g, 0 + startX + spacing * 3, iconY, 10);
         }

         if(this.unlockedCount >= 4) {
            this.paintIcon(g, 0 + startX + spacing * 4, iconY, this.selectedIndex == 4?20:19);
         } else {
            this.paintIcon(g, 0 + startX + spacing * 4, iconY, 10);
         }

         if(this.unlockedCount >= 5) {
            this.paintIcon(g, 0 + startX + spacing * 5, iconY, this.selectedIndex == 5?22:21);
         } else {
            this.paintIcon(g, 0 + startX + spacing * 5, iconY, 10);
         }
      }

      // Three bars 14 px apart from y 104 plus both insets; the inner fill below is inset 2 px on
      // each side.
      int barX = AppConfig.width - this.abilityBarImage.getWidth() - 5;
      int barY = 104 + AppConfig.insetTop + AppConfig.insetBottom;
      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      g.drawImage(this.abilityBarImage, barX, barY + 0, 0);
      g.drawImage(this.abilityBarImage, barX, barY + 14, 0);
      g.drawImage(this.abilityBarImage, barX, barY + 28, 0);
      barX += 2;
      barY += 2;
      int barWidth = this.abilityBarImage.getWidth() - 4;
      int h = this.abilityBarImage.getHeight() - 3;
      int valA;
      int valB;
      int valC;
      byte maxA;
      byte maxB;
      byte maxC;
      if(storyScreen) {
         valA = Rocky.storyPower;
         valB = Rocky.storyStamina;
         valC = Rocky.storyDefence;
         maxA = Rocky.powerCap;
         maxB = Rocky.staminaCap;
         maxC = Rocky.defenceCap;
      } else {
         // The selected row is copied into the challenge fields here, so screen 10's FIRE reads
         // the stats last painted.
         valA = CHARACTER_STATS[this.selectedIndex][0];
         valB = CHARACTER_STATS[this.selectedIndex][1];
         valC = CHARACTER_STATS[this.selectedIndex][2];
         Rocky.challengePower = (byte)valA;
         Rocky.challengeStamina = (byte)valB;
         Rocky.challengeDefence = (byte)valC;
         maxA = 100;
         maxB = 100;
         maxC = 100;
      }

      // Each bar is filled to value percent, then the part past the cap is painted over; e.g.
      // barWidth 60, value 40, cap 55 fills 24 px and blanks from 33 px to 60.
      g.setColor(16777011);
      g.fillRect(barX, barY + 0, barWidth * valA / 100, h);
      g.fillRect(barX, barY + 14, barWidth * valB / 100, h);
      g.fillRect(barX, barY + 28, barWidth * valC / 100, h);
      g.setColor(0);
      int fillA = barWidth * maxA / 100;
      g.fillRect(barX + fillA, barY + 0, barWidth - fillA, h);
      int fillB = barWidth * maxB / 100;
      g.fillRect(barX + fillB, barY + 14, barWidth - fillB, h);
      int fillC = barWidth * maxC / 100;
      g.fillRect(barX + fillC, barY + 28, barWidth - fillC, h);
      // Captions read value/cap, e.g. "40/100" for the first challenge character's power.
      this.barLabel1 = new StringBuffer().append(valA).append("/").append(maxA).toString();
      this.barLabel2 = new StringBuffer().append(valB).append("/").append(maxB).toString();
      this.barLabel3 = new StringBuffer().append(valC).append("/").append(maxC).toString();
      if((label2 = this.findChild(110)) != null) {
         label2.setText(this.barLabel1);
      }

      if((label2 = this.findChild(111)) != null) {
         label2.setText(this.barLabel2);
      }

      if((label2 = this.findChild(112)) != null) {
         label2.setText(this.barLabel3);
      }

      // The clip is half the arrow image wide: choice 0 shows its left half near the right edge,
      // and choice 1 shifts the image left by half to show its right half at x 30.
      if(storyScreen) {
         if(this.selectedIndex == 0) {
            g.clipRect(AppConfig.width - 50, AppConfig.height / 4 - 6, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, AppConfig.width - 50, AppConfig.height / 4 - 6, Graphics.TOP | Graphics.LEFT);
         } else {
            if(this.selectedIndex != 1) {
               return;
            }

            g.clipRect(30, AppConfig.height / 4 - 6, this.arrowImage.getWidth() / 2, this.arrowImage.getHeight());
            g.drawImage(this.arrowImage, 30 - this.arrowImage.getWidth() / 2, AppConfig.height / 4 - 6, Graphics.TOP | Graphics.LEFT);
         }
      }

   }

   /**
    * Profile screen 18: label 105 gets string 503 or 504 by choice, three 14 px rows at y 89, 106
    * and 123 are outlined, and two icons are spaced by row 5's width like the story screen.
    */
   private void paintProfile(Graphics g) {
      EventSink dialog;
      if((dialog = this.findChild(105)) != null) {
         dialog.setText(Rocky.stringStore.getString(503 + this.selectedIndex));
      }

      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      int headerX = (AppConfig.width - this.headerImage.getWidth()) / 2;
      g.drawImage(this.headerImage, headerX, 0, 0);
      headerX = (AppConfig.width - this.footerImage.getWidth()) / 2;
      int footerY = AppConfig.height;
      g.drawImage(this.footerImage, headerX, footerY - 8 - this.footerImage.getHeight() - 5, 0);
      drawBorder(g, 0, 89, AppConfig.width, 14, 8093051);
      drawBorder(g, 0, 106, AppConfig.width, 14, 8093051);
      drawBorder(g, 0, 123, AppConfig.width, 14, 8093051);
      int iconY = this.headerImage.getHeight();
      int spacing = frameTable[5][2];
      int startX = (AppConfig.width - spacing * 3) / 2;
      this.paintIcon(g, startX + spacing * 0, iconY, this.selectedIndex == 0?1:0);
      this.paintIcon(g, startX + spacing * 2, iconY, this.selectedIndex == 1?3:2);
   }

   /**
    * Picks the picture by progress (8, 12, 13, 14, or a default) and label text 550 plus its
    * index, loads it on each paint and centres it, using its width for both axes and lifting it 30
    * px.
    */
   private void paintUnlock(Graphics g) {
      EventSink label = this.findChild(525);
      int imageIndex = 0;
      this.iconImage = null;
      String pictureName;
      switch(Rocky.progress) {
      case 8:
         pictureName = Rocky.stringStore.getString(840);
         imageIndex = 1;
         break;
      case 12:
         pictureName = Rocky.stringStore.getString(845);
         imageIndex = 2;
         break;
      case 13:
         pictureName = Rocky.stringStore.getString(835);
         imageIndex = 3;
         break;
      case 14:
         pictureName = Rocky.stringStore.getString(809);
         imageIndex = 4;
         break;
      default:
         pictureName = Rocky.stringStore.getString(821);
         break;
      }

      if(label != null) {
         label.setText(Rocky.stringStore.getString(550 + imageIndex));
      }

      if(this.iconImage == null) {
         this.iconImage = Rocky.loadImage(pictureName);
      }

      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      g.setColor(0);
      g.fillRect(0, 0, AppConfig.width, AppConfig.height);
      // With no picture the screen stays black and the icon strip is not reloaded.
      if(this.iconImage == null) {
         return;
      }

      int width = this.iconImage.getWidth();
      int x = (AppConfig.width - width) / 2;
      int y = (AppConfig.height - width) / 2 - 30;
      g.drawImage(this.iconImage, x, y, 0);
      // iconImage is restored to the language's icon strip after drawing.
      this.iconImage = Rocky.loadImage(new StringBuffer().append("icons").append(AppConfig.languageMenu().index()).append(".png").toString());
   }

   /**
    * One-pixel outline inside the rectangle, made of four 1 px fills along the top, left, bottom
    * and right edges.
    */
   public static void drawBorder(Graphics g, int x, int y, int width, int height, int color) {
      g.setColor(color);
      g.fillRect(x, y, width, 1);
      g.fillRect(x, y, 1, height);
      g.fillRect(x, y + height - 1, width, 1);
      g.fillRect(x + width - 1, y, 1, height);
   }

   /**
    * The selector background is drawn only when highlighted; the icon frame is centred in the
    * selector's box by clipping the icon strip to the frame and shifting it by the frame's offset.
    */
   private void paintSelector(Graphics g, int x, int y, int iconIndex, boolean highlight) {
      int iconWidth = frameTable[iconIndex][2];
      int iconHeight = frameTable[iconIndex][3];
      int iconOX = frameTable[iconIndex][0];
      int iconOY = frameTable[iconIndex][1];
      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      if(highlight) {
         g.drawImage(this.selectorImage, x, y, 0);
      }

      int iconX = x + (this.selectorImage.getWidth() - iconWidth) / 2;
      int iconY = y + (this.selectorImage.getHeight() - iconHeight) / 2;
      g.clipRect(iconX, iconY, iconWidth, iconHeight);
      g.drawImage(this.iconImage, iconX - iconOX, iconY - iconOY, 0);
   }

   private void paintIcon(Graphics g, int x, int y, int iconIndex) {
      int iconOX = frameTable[iconIndex][0];
      int iconOY = frameTable[iconIndex][1];
      int iconWidth = frameTable[iconIndex][2];
      int iconHeight = frameTable[iconIndex][3];
      // The clip is reset to the full screen first so an earlier clipRect does not narrow this
      // one.
      g.setClip(0, 0, AppConfig.width, AppConfig.height);
      g.clipRect(x, y, iconWidth, iconHeight);
      g.drawImage(this.iconImage, x - iconOX, y - iconOY, 0);
   }

   /**
    * Main menu slide-in at 10 percent per tick, so the tenth tick reaches 100 and sets animState
    * 2, which lets paintMainMenu draw the items.
    */
   private void advanceAnimation() {
      this.scrollOffset += 10;
      if(this.scrollOffset >= 100) {
         this.scrollOffset = 100;
         this.animState = 2;
      }

      Rocky.mainScreen.repaint();
   }

   private void animateOut() {
      if(this.animState == 2) {
         Rocky.display.setCurrent(AppConfig.languageMenu());
      } else {
         // Example on a 240-wide screen: 240, 232, and so on down to 168 after nine ticks, the
         // first value at or below 170.
         this.scrollOffset -= 8;
         // The title is slid until it passes 170. animateOut then pins scrollOffset to the title
         // width, and the next call moves on to the language menu.
         if(this.scrollOffset <= 170) {
            System.out.println("animState 2");
            this.scrollOffset = this.rockTitleImage.getWidth();
            this.animState = 2;
         }

         Rocky.mainScreen.repaint();
      }

   }

   /**
    * The language menu's FIRE: installs the chosen language's tables, then opens the menus in it.
    */
   public final void confirm() {
      AppConfig.languageMenu().applyLanguage();
      this.onDialogClosed();
   }

   /**
    * Leaves the language menu: reloads the strings, releases this title screen, puts the main
    * canvas back on the display and builds screen 27 in mode 3 or main menu 4 otherwise.
    */
   public final void onDialogClosed() {
      System.out.println("akii");
      // The string table is reloaded from the language's resource file before the menu opens.
      Rocky.stringStore = new EventSink(new StringBuffer().append("/Rocky").append(AppConfig.languageMenu().index()).append(".rsg").toString(), "RockyStrings");
      System.out.println("endDialog");
      // Released after the new strings are in place and before the next screen is built.
      this.release();
      Rocky.display.setCurrent(Rocky.mainScreen);
      System.out.println(new StringBuffer().append("MODO -> ").append(AppConfig.gameMode).toString());
      Rocky.currentScreen = AppConfig.gameMode == 3?new FrontEndScreen(27):new FrontEndScreen(4);
   }

   /**
    * Sets animation start values and callbacks: splash and title screens start scrollOffset at the
    * screen width and register 125 for screen 3, 80 for 0 and 2500 for 1 and 2; screens 4 and 6
    * register 40; others start as finished.
    */
   private void initState() {
      switch(screenId) {
      case 0:
      case 1:
      case 2:
      case 3:
         this.animState = 0;
         this.scrollOffset = AppConfig.width;
         this.bounceCount = 0;
         if(screenId == 3) {
            GameCanvas.addCallback(this, 125);
         } else {
            GameCanvas.addCallback(this, screenId == 0?80:2500);
         }
         break;
      case 4:
         this.animState = 1;
         this.animTimer = 0;
         this.scrollOffset = 0;
         GameCanvas.addCallback(this, 40);
         break;
      case 6:
         this.animState = 2;
         this.animTimer = 0;
         this.scrollOffset = 0;
         GameCanvas.addCallback(this, 40);
         break;
      default:
         this.animState = 2;
      }

   }

   /**
    * Fills profile labels 535 to 537 with the name, best knockouts and best time.
    */
   private void updateStats() {
      EventSink label1;
      if((label1 = this.findChild(535)) != null) {
         label1.setText(Rocky.playerName);
      }

      EventSink label2;
      if((label2 = this.findChild(536)) != null) {
         this.barLabel1 = new StringBuffer().append("KNOCKOUTS: ").append(Rocky.bestKnockouts).toString();
         label2.setText(this.barLabel1);
      }

      EventSink label3;
      if((label3 = this.findChild(537)) != null) {
         // Tens and units are written separately to keep the leading zero: 125 seconds gives
         // "TIME: 2:05".
         int totalSeconds = Rocky.bestSeconds;
         int minutes = totalSeconds / 60;
         int seconds = totalSeconds % 60;
         int tensSeconds = seconds / 10;
         int unitSeconds = seconds % 10;
         this.barLabel2 = new StringBuffer().append("TIME: ").append(minutes).append(":").append(tensSeconds).append(unitSeconds).toString();
         label3.setText(this.barLabel2);
      }

   }

   // Each response line is "name|score|", with knockouts in the top byte of score and time in the lower 24 bits.
   private void buildScoreText() {
      // Parses at most ten lines, each adding a name line and a "knockouts / m:ss" line; it stops
      // at the first line missing a '|' before its end or with a score that is not a number.
      String responseString = responseBuffer.toString();
      int count = 0;
      int responseLength = responseBuffer.length();
      int start = 0;
      Rocky.leaderboardText = "";

      while(start < responseLength) {
         int end = responseString.indexOf('\n', start);
         if(-1 == end) {
            end = responseLength;
         }

         int separatorIndex = responseString.indexOf('|', start);
         // A separator past the line end means the line has no name field.
         if(-1 == separatorIndex || separatorIndex > end) {
            break;
         }

         String playerName = responseString.substring(start, separatorIndex);
         Rocky.leaderboardText = Rocky.leaderboardText.concat(new StringBuffer().append(playerName).append("\n").toString());
         start = separatorIndex + 1;
         separatorIndex = responseString.indexOf('|', start);
         if(-1 == separatorIndex || separatorIndex > end) {
            break;
         }

         // A score that is not a number also stops the parsing.
         int score;
         try {
            score = Integer.parseInt(responseString.substring(start, separatorIndex));
         } catch (Exception err4) {
            break;
         }
         // Example: score 83886245 is 5 << 24 plus 165, giving 5 knockouts and 2:45.
         int timeInSeconds = score & 16777215;
         int knockouts = (score & 2130706432) >> 24;
         // Knockouts are capped at 99.
         if(knockouts > 99) {
            knockouts = 99;
         }

         int minutes = timeInSeconds / 60;
         int seconds = timeInSeconds % 60;
         int tensSeconds = seconds / 10;
         int unitSeconds = seconds % 10;
         Rocky.leaderboardText = Rocky.leaderboardText.concat(new StringBuffer().append(knockouts).append(" / ").append(minutes).append(":").append(tensSeconds).append(unitSeconds).append("\n").toString());
         // Jumps past the line feed; anything after the second '|' on the line is ignored.
         start = end + 1;
         ++count;
         if(count >= 10) {
            break;
         }
      }

      EventSink label1 = this.findChild(530);
      if(label1 != null) {
         label1.setText(Rocky.leaderboardText);
      }

   }

   private void loadMainArt() {
      System.out.println("loadMainArt");
      this.titleImage = Rocky.loadImage("menuTitle.png");
      this.rockyImage = Rocky.loadImage("rockyImg.png");
      // Language 0 has its own selector image; the icon strip is loaded per language.
      if(AppConfig.languageMenu().index() == 0) {
         this.selectorImage = Rocky.loadImage("menuSel0.png");
      } else {
         this.selectorImage = Rocky.loadImage("menuSel.png");
      }

      this.iconImage = Rocky.loadImage(new StringBuffer().append("icons").append(AppConfig.languageMenu().index()).append(".png").toString());
   }

   private void loadHeaderArt() {
      this.headerImage = Rocky.loadImage("menuHeader.png");
      this.footerImage = Rocky.loadImage("menuFooter.png");
      this.abilityBarImage = Rocky.loadImage("abilityBar.png");
      this.iconImage = Rocky.loadImage(new StringBuffer().append("icons").append(AppConfig.languageMenu().index()).append(".png").toString());
      this.arrowImage = Rocky.loadImage("arrows.png");
   }

   private void loadProgressArt() {
      this.headerImage = Rocky.loadImage("menuHeader.png");
      this.footerImage = Rocky.loadImage("menuFooter.png");
      this.progressImage = Rocky.loadImage("progressImg.png");
      this.iconImage = Rocky.loadImage(new StringBuffer().append("icons").append(AppConfig.languageMenu().index()).append(".png").toString());
   }

   private void loadAbilityArt() {
      this.headerImage = Rocky.loadImage("menuHeader.png");
      this.footerImage = Rocky.loadImage("menuFooter.png");
      this.progressImage = Rocky.loadImage("progressImg.png");
      this.abilityBarImage = Rocky.loadImage("abilityBar.png");
      this.iconImage = Rocky.loadImage(new StringBuffer().append("icons").append(AppConfig.languageMenu().index()).append(".png").toString());
   }

   /**
    * paintSplash draws nothing if this load returns null.
    */
   private void loadSplash() {
      this.splashImage = Rocky.loadImage(AppConfig.operatorLogo);
   }

   /**
    * Rocky.musicPlaying records that music is already playing, so repeated calls do not restart it.
    */
   public static boolean startMusic() {
      if(Rocky.musicPlaying) {
         return true;
      } else {
         Rocky.playSound(0, true);
         Rocky.musicPlaying = true;
         return true;
      }
   }

   /**
    * Clearing the flag lets the next startMusic call play again.
    */
   private static void stopMusic() {
      Rocky.stopPlayer();
      Rocky.musicPlaying = false;
   }

   /**
    * Percent-encodes the UTF-8 bytes: letters, digits and - _ . * pass through and every other
    * byte becomes %XX in upper-case hex, e.g. "Al B" becomes "Al%20B". String.valueOf turns a null
    * name into the text "null".
    */
   private static String encodeQueryValue(String value) {
      String text = String.valueOf(value);
      byte[] bytes;
      try {
         bytes = text.getBytes("UTF-8");
      } catch (java.io.UnsupportedEncodingException err) {
         bytes = text.getBytes();
      }

      StringBuffer out = new StringBuffer();
      for(int i = 0; i < bytes.length; ++i) {
         // Masking with 255 maps negative bytes to 128..255 so both hex digits index 0..15; e.g. é
         // encodes as %C3%A9.
         int c = bytes[i] & 255;
         if(c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || c == '-' || c == '_' || c == '.' || c == '*') {
            out.append((char)c);
         } else {
            out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
         }
      }

      return out.toString();
   }

   /**
    * The request runs on a new thread so the key handler returns without waiting for it.
    */
   private void openPlatformLink() {
      (new Thread() {
         public final void run() {
            boolean launched = false;
            try {
               // With no link for this language, the platform splash is shown again.
               if(AppConfig.operatorUrls == null || AppConfig.operatorUrls[AppConfig.languageMenu().index()] == null) {
                  FrontEndScreen.this.release();
                  Rocky.currentScreen = new FrontEndScreen(27);
                  FrontEndScreen.startMusic();
                  return;
               }

               String link = AppConfig.operatorUrls[AppConfig.languageMenu().index()];
               // Its result, together with mode 1, decides whether goBack runs at the end.
               launched = Rocky.mainScreen.game.platformRequest(link);
               Rocky.mainScreen.game.resumeRequest();
               // In mode 5 the main menu is shown again after the request.
               if(AppConfig.gameMode == 5) {
                  FrontEndScreen.this.release();
                  Rocky.currentScreen = new FrontEndScreen(4);
                  FrontEndScreen.startMusic();
               }
            } catch (ConnectionNotFoundException err) {
               // An unreachable link returns to splash 27 only in mode 4; other exceptions are
               // printed.
               if(AppConfig.gameMode == 4) {
                  FrontEndScreen.this.release();
                  Rocky.currentScreen = new FrontEndScreen(27);
               }
            } catch (Exception err) {
               err.printStackTrace();
            }

            // launched stays false after any exception, so then only mode 1 leaves through goBack.
            if(launched || AppConfig.gameMode == 1) {
               Rocky.mainScreen.goBack();
            }
         }
      }).start();
   }
}
