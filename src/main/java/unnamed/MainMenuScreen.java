/*
 * Builds and drives the game's menu screens: the main menu and its submenus, settings, help,
 * credits, opponent selection, match setup, and the screens shown after rounds, games and
 * campaigns. buildLayout creates the long-lived menus and ties their items and soft keys to
 * numeric commands. onEvent receives those commands and either calls game or canvas actions or
 * switches to another menu. The byte state records which screen is up, and update, handleKey and
 * drawScreen use it to add a countdown, opponent paging and selection markers. The selected
 * opponent, the opponent text field and the countdown label live in fields shared between these
 * methods.
 */
package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Panel {
   /**
    * Screen mode read by update, handleKey and drawScreen: 21 is the continue countdown, 12 versus
    * opponent paging, 23 the campaign opponent intro, and 0, 2, 3, 10 and 22 are set by the other
    * screens. Any other value gets default key handling and no extra drawing.
    */
   private byte state;
   public ScrollMenu rootMenu;
   public ScrollMenu playMenu;
   public ScrollMenu rematchMenu;
   public ScrollMenu creditsMenu;
   public ScrollMenu campaignMenu;
   public ScrollMenu helpMenu;
   public ScrollMenu settingsMenu;
   public ScrollMenu languageMenu;
   public ScrollMenu opponentMenu;
   /**
    * Label for the continue countdown, added as the last item of the continue prompt.
    * showContinuePrompt sets it to "10" and update rewrites it each second, so the initial text is
    * always replaced before it is shown.
    */
   public FormItem countdownText = new FormItem("666");
   /**
    * Scrollable description text on the current opponent screen, replaced by each showOpponent
    * call; in states 12 and 23 the up and down keys scroll it.
    */
   public ChatLog textField;
   public Slot volumeChoice;
   public Slot difficultyChoice;
   /**
    * Versus opponent selected by left and right keys in state 12, kept between 0 and
    * countUnlockedLevels() - 1 with wrap-around.
    */
   public byte opponentIndex;
   /**
    * Chooses the back command that buildLayout gives the settings menu: 90 leaves the running
    * game, 15 returns to the main menu. leaveGame clears it.
    */
   public boolean inGame = false;

   /**
    * Creates every long-lived menu and wires items and soft keys to command numbers handled in
    * onEvent. Each menu is created before any item that holds it, so settings can link to
    * languageMenu and the root menu can link to playMenu, settingsMenu and helpMenu. loadLanguage
    * calls this again after switching language, so every label is read fresh from Localization and
    * all old menus are replaced. It ends by showing rootMenu.
    */
   public final void buildLayout() {
      this.rootMenu = new ScrollMenu();
      this.playMenu = new ScrollMenu();
      this.rematchMenu = new ScrollMenu();
      this.creditsMenu = this.createFormMenu(Localization.getText(132), "", 1);
      this.campaignMenu = new ScrollMenu();
      this.helpMenu = new ScrollMenu();
      this.languageMenu = new ScrollMenu();
      new ScrollMenu();
      short backCommand;
      // Inside a game the settings menu's back key leaves the game (90), otherwise it starts over
      // at the main menu (15).
      if(!this.inGame) {
         backCommand = 15;
      } else {
         backCommand = 90;
      }

      // createSettingsMenu also rebuilds volumeChoice and difficultyChoice, so these fields change
      // on every call.
      this.settingsMenu = this.createSettingsMenu(this, backCommand, null);
      this.rootMenu.handler = this;
      this.rootMenu.showHeader = false;
      this.rootMenu.hasAltBackground = true;
      // Root menu shows five entries at once from a fixed top offset, below the title text that
      // drawScreen paints only while rootMenu is current.
      this.rootMenu.setVisibleCount(5);
      this.rootMenu.setFixedTop(45);
      this.rootMenu.rightLabel = Localization.getText(9);
      this.rootMenu.setLeftCommand(36, null);
      FormItem resumeItem = new FormItem(Localization.getText(59), 18);
      FormItem quitItem = new FormItem(Localization.getText(9), 36);
      // The leading empty item takes the first slot because the header is hidden. Entries that
      // hold a menu open that submenu; the others fire 18 (online), 70 (results), 100 (credits) or
      // 36 (quit dialog).
      FormItem[] items = new FormItem[]{new FormItem(""), new MenuItemAction(Localization.getText(54), this.playMenu), resumeItem, new FormItem(Localization.getText(55), 70), new MenuItemAction(Localization.getText(259), this.settingsMenu), new MenuItemAction(Localization.getText(56), this.helpMenu), new FormItem(Localization.getText(132), 100), quitItem};
      this.rootMenu.setItems(items);
      this.playMenu.handler = this;
      this.playMenu.setLeftCommand(15, null);
      items = new FormItem[]{new FormItem(Localization.getText(54)), new FormItem(Localization.getText(29), 30), new FormItem(Localization.getText(28), 21)};
      this.playMenu.setItems(items);
      this.languageMenu.handler = this;
      // Command 0 with a menu argument is the back action used throughout; here it returns to the
      // settings menu.
      this.languageMenu.setLeftCommand(0, new Object[]{this.settingsMenu});
      FormItem firstLanguageItem = new FormItem(Localization.getText(281));
      FormItem secondLanguageItem = new FormItem(Localization.getText(282));
      FormItem thirdLanguageItem = new FormItem(Localization.getText(283));
      FormItem fourthLanguageItem = new FormItem(Localization.getText(284));
      FormItem fifthLanguageItem = new FormItem(Localization.getText(285));
      // Binds each language item to command 80 with its index 0 to 4; onEvent passes that index to
      // loadLanguage.
      firstLanguageItem.onEvent(80, new Object[]{new Integer(0)});
      secondLanguageItem.onEvent(80, new Object[]{new Integer(1)});
      thirdLanguageItem.onEvent(80, new Object[]{new Integer(2)});
      fourthLanguageItem.onEvent(80, new Object[]{new Integer(3)});
      fifthLanguageItem.onEvent(80, new Object[]{new Integer(4)});
      items = new FormItem[]{new FormItem(Localization.getText(259)), firstLanguageItem, secondLanguageItem, thirdLanguageItem, fourthLanguageItem, fifthLanguageItem};
      this.languageMenu.setItems(items);
      this.campaignMenu.handler = this;
      this.campaignMenu.setSideLabels(Localization.getText(60), Localization.getText(3));
      this.campaignMenu.setRightCommand(31, null);
      this.campaignMenu.setLeftCommand(16, null);
      this.campaignMenu.layoutMode = 1;
      this.campaignMenu.setLayout(1);
      ChatLog gameText;
      (gameText = new ChatLog(Localization.getText(149))).style = 1;
      // Text box height is the menu area less its title and a 4-pixel margin. For example,
      // areaHeight 200 and titleHeight 20 give 176 pixels, and the width is areaWidth minus 8.
      int textHeight = this.campaignMenu.areaHeight - this.campaignMenu.titleHeight - 4;
      gameText.setSize(this.campaignMenu.areaWidth - 8, textHeight);
      items = new FormItem[]{new FormItem(Localization.getText(152)), gameText};
      this.campaignMenu.setItems(items);
      // A fresh rematch menu replaces the one made at the start of the method. Its right key (51)
      // restarts the match and its left key (16) returns to the play menu.
      this.rematchMenu = new ScrollMenu();
      this.rematchMenu.handler = this;
      this.rematchMenu.setSideLabels(Localization.getText(7), Localization.getText(8));
      this.rematchMenu.setRightCommand(51, null);
      this.rematchMenu.setLeftCommand(16, null);
      items = new FormItem[]{new FormItem(Localization.getText(153)), new FormItem(Localization.getText(154))};
      this.rematchMenu.setItems(items);
      this.helpMenu.handler = this;
      this.helpMenu.setLeftCommand(0, new Object[]{this.rootMenu});
      FormItem firstTopicItem;
      (firstTopicItem = new FormItem(Localization.getText(57))).onEvent(19, new Object[]{new Integer(0)});
      FormItem secondTopicItem;
      (secondTopicItem = new FormItem(Localization.getText(58))).onEvent(19, new Object[]{new Integer(1)});
      FormItem thirdTopicItem;
      (thirdTopicItem = new FormItem(Localization.getText(79))).onEvent(19, new Object[]{new Integer(2)});
      FormItem fourthTopicItem;
      (fourthTopicItem = new FormItem(Localization.getText(327))).onEvent(19, new Object[]{new Integer(3)});
      items = new FormItem[]{new FormItem(Localization.getText(56)), firstTopicItem, secondTopicItem, thirdTopicItem, fourthTopicItem};
      this.helpMenu.setItems(items);
      onScreenChange(this.rootMenu);
   }

   /**
    * Only the continue countdown (state 21) needs ticking. A checkTimer result of 1 means another
    * second passed, so the label shows the remaining seconds. A result of 2 means time ran out, so
    * command 34 moves on to the statistics screen as if the player had refused to continue. Other
    * results do nothing.
    */
   public final void update(int delta) {
      switch(this.state) {
      case 21:
         int tickResult;
         if((tickResult = this.checkTimer()) == 1) {
            this.countdownText.label = String.valueOf(this.timerSeconds);
            return;
         }

         if(tickResult == 2) {
            this.onEvent(34, null);
         }
         break;
      default:
         break;
      }
   }

   /**
    * States 12 and 23 handle keys here; every other state uses Panel's handling. In state 12, left
    * (-3 or keypad 4, code 52) and right (-4 or keypad 6, code 54) page through unlocked opponents
    * and rebuild the opponent screen. Both states then send up (-1 or 2) to scroll the text up,
    * down (-2 or 8) to scroll it down, and any other key, left and right included, to the current
    * list.
    */
   public final void handleKey(int keyCode) {
      switch(this.state) {
      case 12:
         int beaten = BubbleCanvas.gameData.countUnlockedLevels();
         (new StringBuffer()).append("beaten: ").append(beaten).toString();
         (new StringBuffer()).append("_vsSelectedOpponent: ").append(this.opponentIndex).toString();
         // Neither a left nor a right key: leave the opponent alone and go on to the scroll
         // handling below.
         if(keyCode != -3 && keyCode != 52) {
            if(keyCode != -4 && keyCode != 54) {
               break;
            }

            // Right wraps forward. With 3 unlocked opponents, index 2 becomes 0, and 0 or 1 just
            // advance.
            if(this.opponentIndex < beaten - 1) {
               ++this.opponentIndex;
            } else {
               this.opponentIndex = 0;
            }
         } else {
            if(this.opponentIndex > 0) {
               --this.opponentIndex;
            } else {
               // Left from the first opponent wraps to the last. If nothing is unlocked, beaten -
               // 1 is -1, so the clamp below keeps the index at 0.
               this.opponentIndex = (byte)(beaten - 1);
               if(this.opponentIndex < 0) {
                  this.opponentIndex = 0;
               }
            }
         }

         // Rebuilding the screen also replaces textField, so the scroll keys below act on the new
         // description.
         this.showOpponent(this.opponentIndex, false, false);
         break;
      case 23:
         break;
      default:
         super.handleKey(keyCode);
         return;
      }

      if(keyCode != -1 && keyCode != 50) {
         if(keyCode != -2 && keyCode != 56) {
            this.currentList.handleKey(keyCode);
            return;
         }

         this.textField.scrollDown();
         return;
      }

      this.textField.scrollUp();
   }

   /**
    * Command dispatcher for all menu items and soft keys built in this class. Panel's handler runs
    * first for every command. Most cases perform an action and return. Only 30 and 105 fall
    * through to the shared onScreenChange at the end, with the target menu chosen in the case.
    */
   public final void onEvent(int command, Object[] args) {
      super.onEvent(command, args);
      Panel target;
      ScrollMenu menu;
      switch(command) {
      case 1:
         this.state = 0;
         return;
      case 15:
         this.startNewGame();
         return;
      case 16:
         this.showPlayMenu();
         return;
      case 17:
         int volume;
         (new StringBuffer()).append("SOUND VOL to: ").append(volume = ((Integer)args[0]).intValue()).toString();
         SpBe.canvas.setSoundVolume(volume);
         return;
      case 18:
         this.openOnline();
         return;
      case 19:
         this.showHelpTopic(((Integer)args[0]).intValue());
         this.reset();
         return;
      case 21:
         this.opponentIndex = 0;
         this.showOpponent((byte)0, false, false);
         return;
      case 22:
         // args[0] is the opponent Integer that showOpponent attached to its right command.
         this.showMatchSettings((Integer)args[0]);
         return;
      case 23:
         this.hide();
         // Reads the current list as the match settings menu from showMatchSettings: item 1 is the
         // rounds choice and item 2 the mode choice. Index 0, 1 or 2 maps through index * 2 + 1 to
         // 1, 3 or 5 rounds, which matches the labels shown.
         byte rounds = (byte)(((Slot)this.currentList.getItemAt(1)).selectedIndex * 2 + 1);
         byte mode = ((Slot)this.currentList.getItemAt(2)).selectedIndex;
         byte opponent = ((Integer)args[0]).byteValue();
         BubbleCanvas.gameData.startLevel(opponent, rounds, false, mode);
         return;
      // Back from the campaign opponent intro: returns to the campaign menu.
      case 30:
         this.state = 0;
         target = this;
         menu = this.campaignMenu;
         break;
      case 31:
         BubbleCanvas.gameData.startCampaign();
         // Shows the first campaign opponent with a back key. Advancing to the next level (33)
         // shows the next one without a back key.
         this.showOpponent(BubbleCanvas.gameData.level, true, true);
         return;
      case 32:
         this.abortGame();
         this.reset();
         return;
      case 33:
         BubbleCanvas.gameData.advanceLevel();
         this.showOpponent(BubbleCanvas.gameData.level, true, false);
         this.reset();
         return;
      case 34:
         this.showStatistics();
         this.reset();
         return;
      case 35:
         this.hide();
         BubbleCanvas.gameData.useContinue();
         return;
      case 36:
         this.showQuitDialog();
         return;
      case 37:
         this.state = 0;
         this.hide();
         SpBe.canvas.exitGame();
         return;
      case 38:
         this.hide();
         SpBe.canvas.resume();
         return;
      case 39:
         SpBe.canvas.quitMatch();
         return;
      case 40:
         this.hide();
         SpBe.canvas.restartMatch();
         return;
      case 41:
         this.hide();
         BubbleCanvas.gameData.syncProgress();
         return;
      case 51:
         this.hide();
         BubbleCanvas.gameData.restartMatch();
         return;
      case 70:
         this.showResultsScreen(Localization.getText(55), true);
         this.reset();
         return;
      case 71:
         this.showResultsScreen(Localization.getText(151), false);
         this.reset();
         return;
      case 80:
         int languageIndex;
         (new StringBuffer()).append("LANGUAGE: ").append(languageIndex = ((Integer)args[0]).intValue()).toString();
         this.loadLanguage(languageIndex);
         return;
      case 81:
         GameData.setDifficulty(((Integer)args[0]).byteValue());
         return;
      case 90:
         this.leaveGame();
         return;
      case 100:
         this.showCredits();
         return;
      case 101:
         this.closeCredits();
         return;
      // Back from match settings: returns to the versus opponent screen that showOpponent saved in
      // opponentMenu and turns paging (state 12) back on.
      case 105:
         this.state = 12;
         target = this;
         menu = this.opponentMenu;
         break;
      default:
         return;
      }

      target.onScreenChange(menu);
   }

   /**
    * Six volume steps; the index comes from BubbleCanvas.soundLevel, and a change fires command
    * 17.
    */
   private void buildVolumeChoice() {
      this.volumeChoice = new Slot((new StringBuffer()).append(Localization.getText(24)).append(": ").toString(), new String[]{"OFF", "20%", "40%", "60%", "80%", "100%"});
      this.volumeChoice.setSelectedIndex(BubbleCanvas.soundLevel);
      this.volumeChoice.setChangeEvent(17);
   }

   /**
    * Builds a settings menu with a fresh volume choice, difficulty choice and language link.
    * languageMenu must already be assigned, since the link holds whatever menu the field refers to
    * at this moment.
    */
   private ScrollMenu createSettingsMenu(Listener menuHandler, int command, Object[] args) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = menuHandler;
      menu.setLeftCommand(command, args);
      this.buildVolumeChoice();
      this.buildDifficultyChoice();
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(259)), this.volumeChoice, this.difficultyChoice, new MenuItemAction(Localization.getText(272), this.languageMenu)};
      menu.setItems(items);
      return menu;
   }

   /**
    * Assembles the credits text with inline markup tags for red section headings and loads it into
    * the ChatLog in item 1 of creditsMenu. The text is built on each call and cleared again by
    * closeCredits.
    */
   private void showCredits() {
      StringBuffer buffer;
      (buffer = new StringBuffer()).append(Localization.gameTitle);
      buffer.append("\nMobile Mania\n");
      buffer.append((new StringBuffer()).append(SpBe.getVersion()).append("\n").toString());
      buffer.append((new StringBuffer()).append(Localization.copyright).append("\n\n").toString());
      buffer.append(SpBe.helpEmail);
      buffer.append("\n");
      buffer.append(SpBe.webUrl);
      buffer.append("\n");
      buffer.append(SpBe.wapUrl);
      buffer.append("\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(314));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("---------\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(315));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Alan Brooks\n");
      buffer.append("(Northwind Games)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(316));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Brian Carter\n");
      buffer.append("(Northwind Games)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(317));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Colin Dawson\n");
      buffer.append("David Ellis\n");
      buffer.append("(Northwind Games)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(318));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Edward Fields\n");
      buffer.append("Frank Gordon\n");
      buffer.append("(Northwind Games)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(319));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("George Harris\n");
      buffer.append("(Bluefield Co.)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(320));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Henry Irving\n");
      buffer.append("Ian Jensen\n");
      buffer.append("(Northwind Games)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(321));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Jack Keller\n");
      buffer.append("Karen Lewis\n");
      buffer.append("(Redstone Mobile)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(322));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Laura Morgan\n");
      buffer.append("Neil Owens\n");
      buffer.append("(Redstone Mobile)\n\n");
      buffer.append("Olivia Parker\n");
      buffer.append("Paula Quinn\n");
      buffer.append("Rachel Reed\n");
      buffer.append("Samuel Stone\n");
      buffer.append("Thomas Turner\n");
      buffer.append("Victor Upton\n");
      buffer.append("Walter Vance\n");
      buffer.append("Xavier Wells\n");
      buffer.append("Yvonne Young\n");
      buffer.append("(Bluefield Co.)\n\n");
      buffer.append("<color:red> <s> ");
      buffer.append(Localization.getText(323));
      buffer.append(" <s/> <color:red/> \n");
      buffer.append("Zachary Adams\n");
      buffer.append("(Silverleaf Ltd.)\n\n");
      ((ChatLog)this.creditsMenu.getItemAt(1)).setText(buffer.toString(), true);
      ((ChatLog)this.creditsMenu.getItemAt(1)).alignment = FormItem.LAYOUT_HIGH;
      // The left key fires 101, which closes the credits, and its label is blanked.
      this.creditsMenu.setLeftCommand(101, null);
      this.creditsMenu.leftLabel = "";
      onScreenChange(this.creditsMenu);
   }

   /**
    * Returns to the root menu and clears the credits text, so its content is not kept between
    * visits.
    */
   private void closeCredits() {
      onScreenChange(this.rootMenu);
      this.state = 0;
      ((ChatLog)this.creditsMenu.getItemAt(1)).setText("", false);
   }

   /**
    * Match setup for a versus game against the given opponent. The start item fires 23 with the
    * opponent, and onEvent then reads items 1 and 2 of this menu, so the item order must stay as
    * it is. Back (105) returns to the opponent screen.
    */
   private void showMatchSettings(Integer opponent) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLeftCommand(105, new Object[0]);
      Slot roundsChoice = new Slot((new StringBuffer()).append(Localization.getText(200)).append(": ").toString(), new String[]{"1", "3", "5"});
      Slot modeChoice = new Slot((new StringBuffer()).append(Localization.getText(201)).append(": ").toString(), new String[]{Localization.getText(204), Localization.getText(205)});
      FormItem startItem;
      (startItem = new FormItem(Localization.getText(10))).onEvent(23, new Object[]{opponent});
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(199)), roundsChoice, modeChoice, startItem};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 0;
   }

   /**
    * Difficulty choice starts at the stored GameData difficulty; a change fires 81, which stores
    * the selected index.
    */
   private void buildDifficultyChoice() {
      String[] options = new String[]{Localization.getText(206), Localization.getText(277), Localization.getText(278)};
      this.difficultyChoice = new Slot((new StringBuffer()).append(Localization.getText(279)).append(": ").toString(), options);
      this.difficultyChoice.setSelectedIndex(GameData.getDifficulty());
      this.difficultyChoice.setChangeEvent(81);
   }

   private void showHelpTopic(int topic) {
      String text = Localization.titleTexts[topic];
      ScrollMenu menu;
      ((ChatLog)(menu = this.createPlainMenu(Localization.getText(56), text)).getItemAt(1)).alignment = FormItem.LAYOUT_HIGH;
      menu.leftLabel = "";
      menu.setLeftCommand(0, new Object[]{this.helpMenu});
      onScreenChange(menu);
   }

   /**
    * Three statistics pages shown in a carousel. primary chooses index 0 and otherwise index 1 in
    * each of GameData's per-mode arrays. Back (15) goes to the main menu.
    */
   private void showResultsScreen(String title, boolean primary) {
      int modeIndex = primary?0:1;
      GameData data = BubbleCanvas.gameData;
      ScrollMenu recordPage;
      (recordPage = new ScrollMenu()).handler = this;
      recordPage.layoutMode = 1;
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(155)), new FormItem((new StringBuffer()).append(Localization.getText(134)).append(": ").append(data.totalScores[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(133)).append(": ").append(GameData.formatSeconds(data.totalTimes[modeIndex])).toString())};
      recordPage.setItems(items);
      ScrollMenu clearPage;
      (clearPage = new ScrollMenu()).handler = this;
      clearPage.layoutMode = 1;
      int clearTime;
      // A stored time equal to 30000 is shown as "---" instead of being formatted.
      String clearTimeText = (clearTime = data.bestCampaignTimes[modeIndex]) == 30000?"---":GameData.formatTime(clearTime);
      items = new FormItem[]{new FormItem(Localization.getText(156)), new FormItem((new StringBuffer()).append(Localization.getText(135)).append(": ").append(data.gameCounts[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(136)).append(": ").append(clearTimeText).toString()), new FormItem((new StringBuffer()).append(Localization.getText(30)).append(": ").append(data.bestScores[modeIndex]).toString())};
      clearPage.setItems(items);
      ScrollMenu extraPage;
      (extraPage = new ScrollMenu()).handler = this;
      extraPage.layoutMode = 1;
      int extraTime;
      String extraTimeText = (extraTime = data.bestTimes[modeIndex]) == 30000?"---":GameData.formatTime(extraTime);
      items = new FormItem[]{new FormItem(Localization.getText(157)), new FormItem((new StringBuffer()).append(Localization.getText(135)).append(": ").append(data.lossCounts[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(136)).append(": ").append(extraTimeText).toString()), new FormItem((new StringBuffer()).append(Localization.getText(158)).append(": ").append(data.bestChains[modeIndex]).toString())};
      extraPage.setItems(items);
      CarouselMenu pages;
      (pages = new CarouselMenu(title)).handler = this;
      pages.setSideLabels("", Localization.getText(3));
      pages.setLeftCommand(15, null);
      pages.setItems(new ScrollMenu[]{recordPage, clearPage, extraPage});
      onScreenChange(pages);
   }

   /**
    * Builds the opponent screen: name, portrait, and a description that fills the rest of the
    * menu. In campaign mode the intro text is used, the right command is 32, and back to the
    * campaign menu (30) is offered only when allowBack is set. Otherwise the bio is used, the
    * right command 22 opens match settings, and the left command 16 returns to the play menu.
    */
   private void showOpponent(byte opponent, boolean campaign, boolean allowBack) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.centerShortList = false;
      menu.layoutMode = 1;
      menu.setFixedTop(43);
      if(campaign) {
         menu.leftLabel = Localization.getText(10);
         menu.setRightCommand(32, new Object[]{new Integer(opponent)});
         if(!allowBack) {
            menu.rightLabel = "";
         } else {
            menu.rightLabel = Localization.getText(3);
            menu.setLeftCommand(30, null);
         }
      } else {
         menu.leftLabel = Localization.getText(0);
         menu.setRightCommand(22, new Object[]{new Integer(opponent)});
         menu.rightLabel = Localization.getText(3);
         menu.setLeftCommand(16, null);
      }

      String name = GameData.getLevelName(opponent);
      FrameStrip frame = SpBe.canvas.opponentSprite;
      // The opponent index also selects the portrait in characterSprites and the text in the intro
      // or bio array.
      FrameStrip portrait = SpBe.canvas.characterSprites[opponent];
      FormItem portraitItem = new FormItem(frame, portrait);
      String description = (campaign?Localization.opponentIntros:Localization.opponentBios)[opponent];
      this.textField = new ChatLog(description);
      int textHeight = menu.areaHeight - menu.titleHeight - 4;
      // Text height is the area less the title, a 4-pixel margin and the portrait. For example,
      // 200 - 20 - 4 = 176, and with a 60-pixel portrait 116 pixels are left for text.
      this.textField.setSize(menu.areaWidth - 8, textHeight - portraitItem.getHeight());
      this.textField.lineSpacing = 2;
      this.textField.style = 1;
      this.textField.layoutText();
      menu.setItems(new FormItem[]{new FormItem(name), portraitItem, this.textField});
      this.textField.fireSecondaryEvent();
      // With screenState 3 the menu replaces the current screen through onScreenChange; otherwise
      // it is shown through showList.
      if(SpBe.canvas.screenState == 3) {
         onScreenChange(menu);
      } else {
         this.showList(menu);
      }

      this.state = (byte)(campaign?23:12);
      // Kept so command 105 can return here from match settings.
      this.opponentMenu = menu;
   }

   private void showPlayMenu() {
      // Sets screenState to 3 both before and after switching to the play menu.
      SpBe.canvas.screenState = 3;
      onScreenChange(this.playMenu);
      SpBe.canvas.screenState = 3;
      this.state = 0;
   }

   /**
    * Hands control to the shared snap menu at its entry screen and hides this panel.
    */
   private void openOnline() {
      BubbleCanvas.snapMenu.onScreenChange(BubbleCanvas.snapMenu.entryScreen);
      BubbleCanvas.snapMenu.show();
      this.hide();
   }

   public final void startNewGame() {
      SpBe.canvas.screenState = 3;
      // Resyncs the volume choice with BubbleCanvas.soundLevel before the main menu is shown
      // again.
      this.volumeChoice.setSelectedIndex(BubbleCanvas.soundLevel);
      onScreenChange(this.rootMenu);
      this.state = 0;
   }

   /**
    * Leaves the in-game settings. Clearing inGame and restoring back command 15 matches what
    * buildLayout sets outside a game, and the snap menu is shown again at its saved menuState.
    */
   private void leaveGame() {
      this.inGame = false;
      this.settingsMenu.setLeftCommand(15, null);
      SnapMenu box;
      (box = BubbleCanvas.snapMenu).onScreenChange(box.menuState);
      box.show();
      this.hide();
   }

   private void abortGame() {
      this.hide();
      this.state = 0;
      BubbleCanvas.gameData.restartRound();
   }

   /**
    * Loads the chosen language, rebuilds all menus, and refreshes the snap menu's texts and
    * layout. If any step throws, an error screen naming the language file is shown with a back key
    * to the root menu. On success the rebuilt settings menu is shown, replacing the root menu that
    * buildLayout just switched to.
    */
   private void loadLanguage(int languageIndex) {
      (new StringBuffer()).append("======= loading language: ").append(languageIndex).append(" =========").toString();

      try {
         Localization.load(languageIndex);
         this.buildLayout();
         BubbleCanvas.snapMenu.reloadTexts();
         BubbleCanvas.snapMenu.resetLayout();
      } catch (Exception error) {
         error.printStackTrace();
         ScrollMenu errorMenu;
         (errorMenu = this.createPlainMenu("ERROR", (new StringBuffer()).append("Error while loading localizations from ").append(Localization.languageFiles[languageIndex]).append(". Please restart application or strange things might happen ;-)").toString())).setSideLabels("", "BACK");
         errorMenu.setLeftCommand(0, new Object[]{this.rootMenu});
         onScreenChange(errorMenu);
         return;
      }

      onScreenChange(this.settingsMenu);
   }

   /**
    * Result screen after a game: a highlighted won or lost title, wins against losses, the last
    * chain and the elapsed time. Its right key (41) syncs progress, and it sets state 3 and makes
    * this panel visible.
    */
   public final void showGameStatus(boolean won) {
      String title = Localization.getText(won?159:160);
      FormItem titleItem;
      (titleItem = new FormItem(title)).font = BubbleCanvas.altFont;
      titleItem.flags = FormItem.LAYOUT_HIGH | FormItem.STYLE_HIGHLIGHT;
      StringBuffer winsText;
      (winsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(169)).append(": ").toString());
      winsText.append(BubbleCanvas.gameData.wins);
      winsText.append(" : ");
      winsText.append(BubbleCanvas.gameData.losses);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(166)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.lastChain);
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(167)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.getElapsedText());
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setRightCommand(41, null);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(168)), titleItem, new FormItem(winsText.toString()), new FormItem(scoreText.toString()), new FormItem(comboText.toString())};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 3;
      this.show();
   }

   /**
    * Round summary. The text comes from battleTexts indexed by the current loss count. Mode 0
    * advances to the next level (33), mode 3 opens the rematch menu through command 1, and any
    * other mode gets no right command. It sets state 2.
    */
   public final void showBattleInfo(int mode) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLayout(1);
      menu.layoutMode = 1;
      FormItem headerItem;
      (headerItem = new FormItem(Localization.getText(170))).font = BubbleCanvas.altFont;
      String battleText = Localization.battleTexts[BubbleCanvas.gameData.losses];
      FormItem battleItem = new FormItem(battleText);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(172)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.roundScore);
      StringBuffer roundsText;
      (roundsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(173)).append(": ").toString());
      roundsText.append(BubbleCanvas.gameData.gamesPlayed);
      StringBuffer timeText;
      (timeText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(175)).append(": ").toString());
      timeText.append(BubbleCanvas.gameData.getRoundTimeText());
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(176)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.getBestTimeText());
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(174)), headerItem, battleItem, new FormItem(scoreText.toString()), new FormItem(roundsText.toString()), new FormItem(timeText.toString()), new FormItem(comboText.toString())};
      menu.setItems(items);
      if(mode == 0) {
         menu.setRightCommand(33, null);
      } else if(mode == 3) {
         menu.setRightCommand(1, new Object[]{this.rematchMenu, new Boolean(true)});
      }

      onScreenChange(menu);
      this.state = 2;
   }

   /**
    * Game-over screen whose right key opens the rematch menu; it sets state 10 and makes the panel
    * visible.
    */
   public final void showGameOver() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setRightCommand(1, new Object[]{this.rematchMenu});
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(160)), new FormItem(Localization.getText(171))};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 10;
      this.show();
   }

   /**
    * Statistics for the finished run; the right key (16) returns to the play menu. Reached when
    * the player refuses to continue or the countdown ends.
    */
   public final void showStatistics() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setLayout(1);
      menu.setSideLabels(Localization.getText(60), "");
      menu.setRightCommand(16, null);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(172)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.roundScore);
      StringBuffer roundsText;
      (roundsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(173)).append(": ").toString());
      roundsText.append(BubbleCanvas.gameData.gamesPlayed);
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(177)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.getBestTimeText());
      StringBuffer timeText;
      (timeText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(175)).append(": ").toString());
      timeText.append(BubbleCanvas.gameData.getRoundTimeText());
      StringBuffer bestComboText;
      (bestComboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(178)).append(": ").toString());
      bestComboText.append(BubbleCanvas.gameData.maxChain);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(179)), new FormItem(scoreText.toString()), new FormItem(roundsText.toString()), new FormItem(comboText.toString()), new FormItem(timeText.toString()), new FormItem(bestComboText.toString())};
      menu.setItems(items);
      this.showList(menu);
   }

   /**
    * Two-step ending: this summary leads through command 1 to a record screen, whose right key
    * (15) returns to the main menu. It sets state 22.
    */
   public final void showCampaignComplete() {
      String recordText = Localization.getText(292);
      ScrollMenu recordMenu;
      (recordMenu = this.createFormMenu(Localization.getText(22), recordText, 1)).setSideLabels(Localization.getText(60), "");
      recordMenu.setRightCommand(15, null);
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setRightCommand(1, new Object[]{recordMenu});
      FormItem headerItem;
      (headerItem = new FormItem(Localization.getText(47))).font = BubbleCanvas.altFont;
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(133)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.getCampaignTimeText());
      StringBuffer levelText;
      (levelText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(134)).append(": ").toString());
      levelText.append(BubbleCanvas.gameData.score);
      StringBuffer bubblesText;
      (bubblesText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(180)).append(": ").toString());
      bubblesText.append(BubbleCanvas.gameData.rounds);
      StringBuffer chainText;
      (chainText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(178)).append(": ").toString());
      chainText.append(BubbleCanvas.gameData.maxChain);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(22)), headerItem, new FormItem(scoreText.toString()), new FormItem(levelText.toString()), new FormItem(bubblesText.toString()), new FormItem(chainText.toString())};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 22;
   }

   /**
    * Asks whether to continue. The right key (35) uses a continue and the left key (34) goes to
    * statistics. Setting state 21 and a 10-second timer lets update count down and fire 34
    * automatically at the end.
    */
   public final void showContinuePrompt() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(7), Localization.getText(8));
      menu.setRightCommand(35, null);
      menu.setLeftCommand(34, null);
      FormItem questionItem;
      (questionItem = new FormItem((new StringBuffer()).append(Localization.getText(60)).append("?").toString())).font = BubbleCanvas.altFont;
      questionItem.flags = FormItem.LAYOUT_HIGH | FormItem.STYLE_BLINK;
      byte continues = BubbleCanvas.gameData.continuesLeft;
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(171)), questionItem, new FormItem((new StringBuffer()).append(Localization.getText(181)).append(": ").append(continues).toString()), this.countdownText};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 21;
      this.startTimer(10);
      this.countdownText.label = "10";
   }

   /**
    * Confirmation dialog: confirming fires 37, which exits the game, and declining fires 15, which
    * returns to the main menu.
    */
   private void showQuitDialog() {
      ScrollMenu menu;
      (menu = this.createMenuWithArgs(Localization.getText(19), Localization.getText(20), Localization.getText(8), 15, null)).leftLabel = Localization.getText(7);
      menu.setRightCommand(37, null);
      onScreenChange(menu);
   }

   /**
    * Pause screen with resume (38), the shared volume choice, and an option that quits the match
    * (39). It shows the panel.
    */
   public final void showPauseMenu() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setSideLabels(Localization.getText(0), "");
      FormItem resumeItem;
      (resumeItem = new FormItem(Localization.getText(6))).setPrimaryEvent(38);
      FormItem optionItem;
      (optionItem = new FormItem(Localization.getText(5))).setPrimaryEvent(39);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(11)), resumeItem, this.volumeChoice, optionItem};
      menu.setItems(items);
      onScreenChange(menu);
      this.state = 0;
      this.show();
   }

   /**
    * Draws the current menu, then adds the title text over the root menu and opponent paging
    * markers in state 12. Anchor 33 is Graphics.HCENTER | TOP, so both lines are centred on x =
    * 88.
    */
   public final void drawScreen(Graphics graphics) {
      super.drawScreen(graphics);
      if(this.currentList == this.rootMenu) {
         graphics.setFont(Fonts.proportionalLargeFont);
         ScrollMenu.drawOutlinedText(graphics, Localization.logoText, 88, 13 + Fonts.proportionalSmallFont.getHeight() - 1, 33, 0, 4651957);
         graphics.setFont(Fonts.proportionalLargeFont);
         ScrollMenu.drawOutlinedText(graphics, "Mobile Mania", 88, 11 + (Fonts.proportionalSmallFont.getHeight() << 1) + 0 - 1 + 0, 33, 0, 16777043);
      }

      switch(this.state) {
      case 2:
         return;
      case 3:
         return;
      case 12:
         // Only versus paging (state 12) gets the left and right markers.
         paintSelectionMarkers(graphics);
      default:
      }
   }

   // Draws the left/right selection markers when more than one opponent is available.
   private static void paintSelectionMarkers(Graphics graphics) {
      (new StringBuffer()).append("a: ").append(BubbleCanvas.gameData.countUnlockedLevels()).toString();
      // Markers appear only when there is more than one opponent to page to. Their y is half of
      // the item font height plus 16, plus 9. For a 14-pixel font that is (14 + 16) >> 1 = 15,
      // then 24. Anchor 6 is LEFT | VCENTER at x 28, and anchor 10 is RIGHT | VCENTER at x 148 for
      // the mirrored image.
      if(BubbleCanvas.gameData.countUnlockedLevels() > 1) {
         int markerY = ScrollMenu.itemFont.getHeight() + 16;
         markerY >>= 1;
         markerY = 8 + markerY + 1;
         graphics.drawImage(BubbleCanvas.topBar, 28, markerY, 6);
         graphics.drawImage(BubbleCanvas.topBarMirror, 148, markerY, 10);
      }

   }
}
