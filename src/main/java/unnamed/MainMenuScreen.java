package unnamed;

import com.gamelion.puzzlebobble.SpBe;

import javax.microedition.lcdui.Graphics;

public final class MainMenuScreen extends Panel {
   private byte state;
   public ScrollMenu rootMenu;
   public ScrollMenu optionsMenu;
   public ScrollMenu helpMenu;
   public ScrollMenu creditsMenu;
   public ScrollMenu gameMenu;
   public ScrollMenu settingsMenu;
   public ScrollMenu mainMenu;
   public ScrollMenu languageMenu;
   public ScrollMenu pendingPanel;
   public FormItem versionText = new FormItem("666");
   public TextBox textField;
   public Slot volumeChoice;
   public Slot vibrationChoice;
   public byte opponentIndex;
   public boolean inGame = false;

   public final void buildLayout() {
      this.rootMenu = new ScrollMenu();
      this.optionsMenu = new ScrollMenu();
      this.helpMenu = new ScrollMenu();
      this.creditsMenu = this.createTextMenu(Localization.getText(132), "", 1);
      this.gameMenu = new ScrollMenu();
      this.settingsMenu = new ScrollMenu();
      this.languageMenu = new ScrollMenu();
      new ScrollMenu();
      short backCommand;
      MainMenuScreen owner;
      MainMenuScreen builder;
      MainMenuScreen menuHandler;
      if(!this.inGame) {
         backCommand = 15;
         owner = this;
         builder = this;
         menuHandler = this;
      } else {
         backCommand = 90;
         owner = this;
         builder = this;
         menuHandler = this;
      }

      owner.mainMenu = builder.createMainMenu(menuHandler, backCommand, (Object[])null);
      this.rootMenu.handler = this;
      this.rootMenu.hasBorder = false;
      this.rootMenu.hasAltBackground = true;
      this.rootMenu.setVisibleCount(5);
      this.rootMenu.setFixedTop(45);
      this.rootMenu.rightLabel = Localization.getText(9);
      this.rootMenu.setRightCommand(36, (Object[])null);
      FormItem resumeItem = new FormItem(Localization.getText(59), 18);
      FormItem quitItem = new FormItem(Localization.getText(9), 36);
      FormItem[] items = new FormItem[]{new FormItem(""), new MenuItemAction(Localization.getText(54), this.optionsMenu), resumeItem, new FormItem(Localization.getText(55), 70), new MenuItemAction(Localization.getText(259), this.mainMenu), new MenuItemAction(Localization.getText(56), this.settingsMenu), new FormItem(Localization.getText(132), 100), quitItem};
      this.rootMenu.setItems(items);
      this.optionsMenu.handler = this;
      this.optionsMenu.setRightCommand(15, (Object[])null);
      items = new FormItem[]{new FormItem(Localization.getText(54)), new FormItem(Localization.getText(29), 30), new FormItem(Localization.getText(28), 21)};
      this.optionsMenu.setItems(items);
      this.languageMenu.handler = this;
      this.languageMenu.setRightCommand(0, new Object[]{this.mainMenu});
      FormItem firstLanguageItem = new FormItem(Localization.getText(281));
      FormItem secondLanguageItem = new FormItem(Localization.getText(282));
      FormItem thirdLanguageItem = new FormItem(Localization.getText(283));
      FormItem fourthLanguageItem = new FormItem(Localization.getText(284));
      FormItem fifthLanguageItem = new FormItem(Localization.getText(285));
      firstLanguageItem.setCommand(80, new Object[]{new Integer(0)});
      secondLanguageItem.setCommand(80, new Object[]{new Integer(1)});
      thirdLanguageItem.setCommand(80, new Object[]{new Integer(2)});
      fourthLanguageItem.setCommand(80, new Object[]{new Integer(3)});
      fifthLanguageItem.setCommand(80, new Object[]{new Integer(4)});
      items = new FormItem[]{new FormItem(Localization.getText(259)), firstLanguageItem, secondLanguageItem, thirdLanguageItem, fourthLanguageItem, fifthLanguageItem};
      this.languageMenu.setItems(items);
      this.gameMenu.handler = this;
      this.gameMenu.setSideLabels(Localization.getText(60), Localization.getText(3));
      this.gameMenu.setLeftCommand(31, (Object[])null);
      this.gameMenu.setRightCommand(16, (Object[])null);
      this.gameMenu.layoutMode = 1;
      this.gameMenu.setLayout(1);
      TextBox gameText;
      (gameText = new TextBox(Localization.getText(149))).selectedIndex = 1;
      int textHeight = this.gameMenu.areaHeight - this.gameMenu.titleHeight - 4;
      gameText.setSize(this.gameMenu.areaWidth - 8, textHeight);
      items = new FormItem[]{new FormItem(Localization.getText(152)), gameText};
      this.gameMenu.setItems(items);
      this.helpMenu = new ScrollMenu();
      this.helpMenu.handler = this;
      this.helpMenu.setSideLabels(Localization.getText(7), Localization.getText(8));
      this.helpMenu.setLeftCommand(51, (Object[])null);
      this.helpMenu.setRightCommand(16, (Object[])null);
      items = new FormItem[]{new FormItem(Localization.getText(153)), new FormItem(Localization.getText(154))};
      this.helpMenu.setItems(items);
      this.settingsMenu.handler = this;
      this.settingsMenu.setRightCommand(0, new Object[]{this.rootMenu});
      FormItem firstSpeedItem;
      (firstSpeedItem = new FormItem(Localization.getText(57))).setCommand(19, new Object[]{new Integer(0)});
      FormItem secondSpeedItem;
      (secondSpeedItem = new FormItem(Localization.getText(58))).setCommand(19, new Object[]{new Integer(1)});
      FormItem thirdSpeedItem;
      (thirdSpeedItem = new FormItem(Localization.getText(79))).setCommand(19, new Object[]{new Integer(2)});
      FormItem fourthSpeedItem;
      (fourthSpeedItem = new FormItem(Localization.getText(327))).setCommand(19, new Object[]{new Integer(3)});
      items = new FormItem[]{new FormItem(Localization.getText(56)), firstSpeedItem, secondSpeedItem, thirdSpeedItem, fourthSpeedItem};
      this.settingsMenu.setItems(items);
      showMenu(this.rootMenu);
   }

   public final void onTick(int delta) {
      switch(this.state) {
      case 21:
         int tickResult;
         if((tickResult = this.tickCountdown()) == 1) {
            this.versionText.text = String.valueOf(this.countdownValue);
            return;
         }

         if(tickResult == 2) {
            this.onCommand(34, (Object[])null);
         }
         break;
      default:
         break;
      }
   }

   public final void onKeyPressed(int keyCode) {
      switch(this.state) {
      case 12:
         int beaten = BubbleCanvas.gameData.getBeatenCount();
         (new StringBuffer()).append("beaten: ").append(beaten).toString();
         (new StringBuffer()).append("_vsSelectedOpponent: ").append(this.opponentIndex).toString();
         if(keyCode != -3 && keyCode != 52) {
            if(keyCode != -4 && keyCode != 54) {
               break;
            }

            if(this.opponentIndex < beaten - 1) {
               ++this.opponentIndex;
            } else {
               this.opponentIndex = 0;
            }
         } else {
            if(this.opponentIndex > 0) {
               --this.opponentIndex;
            } else {
               this.opponentIndex = (byte)(beaten - 1);
               if(this.opponentIndex < 0) {
                  this.opponentIndex = 0;
               }
            }
         }

         this.showOpponent(this.opponentIndex, false, false);
         break;
      case 23:
         break;
      default:
         super.onKeyPressed(keyCode);
         return;
      }

      if(keyCode != -1 && keyCode != 50) {
         if(keyCode != -2 && keyCode != 56) {
            this.currentMenu.handleKey(keyCode);
            return;
         }

         this.textField.scrollDown();
         return;
      }

      this.textField.scrollUp();
   }

   public final void onCommand(int command, Object[] args) {
      super.onCommand(command, args);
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
         this.resumeGame();
         return;
      case 17:
         int volume;
         (new StringBuffer()).append("SOUND VOL to: ").append(volume = ((Integer)args[0]).intValue()).toString();
         SpBe.canvas.setVolume(volume);
         return;
      case 18:
         this.saveGame();
         return;
      case 19:
         this.setSpeed(((Integer)args[0]).intValue());
         this.refresh();
         return;
      case 21:
         this.opponentIndex = 0;
         this.showOpponent((byte)0, false, false);
         return;
      case 22:
         this.showSpeedMenu((Integer)args[0]);
         return;
      case 23:
         this.close();
         byte rounds = (byte)(((Slot)this.currentMenu.getItem(1)).selection * 2 + 1);
         byte mode = ((Slot)this.currentMenu.getItem(2)).selection;
         byte opponent = ((Integer)args[0]).byteValue();
         BubbleCanvas.gameData.startVersus(opponent, rounds, false, mode);
         return;
      case 30:
         this.state = 0;
         target = this;
         menu = this.gameMenu;
         break;
      case 31:
         BubbleCanvas.gameData.advanceOpponent();
         this.showOpponent(BubbleCanvas.gameData.currentOpponent, true, true);
         return;
      case 32:
         this.abortGame();
         this.refresh();
         return;
      case 33:
         BubbleCanvas.gameData.resetOpponent();
         this.showOpponent(BubbleCanvas.gameData.currentOpponent, true, false);
         this.refresh();
         return;
      case 34:
         this.showStatistics();
         this.refresh();
         return;
      case 35:
         this.close();
         BubbleCanvas.gameData.continueGame();
         return;
      case 36:
         this.showQuitDialog();
         return;
      case 37:
         this.state = 0;
         this.close();
         SpBe.canvas.exitGame();
         return;
      case 38:
         this.close();
         SpBe.canvas.resumePlay();
         return;
      case 39:
         SpBe.canvas.openPauseOption();
         return;
      case 40:
         this.close();
         SpBe.canvas.returnToMenu();
         return;
      case 41:
         this.close();
         BubbleCanvas.gameData.nextRound();
         return;
      case 51:
         this.close();
         BubbleCanvas.gameData.startPendingGame();
         return;
      case 70:
         this.showResultsScreen(Localization.getText(55), true);
         this.refresh();
         return;
      case 71:
         this.showResultsScreen(Localization.getText(151), false);
         this.refresh();
         return;
      case 80:
         int languageIndex;
         (new StringBuffer()).append("LANGUAGE: ").append(languageIndex = ((Integer)args[0]).intValue()).toString();
         this.loadLanguage(languageIndex);
         return;
      case 81:
         byte option;
         GameData.setVibration(option = ((Integer)args[0]).byteValue());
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
      case 105:
         this.state = 12;
         target = this;
         menu = this.pendingPanel;
         break;
      default:
         return;
      }

      target.showMenu(menu);
   }

   private void buildVolumeMenu() {
      this.volumeChoice = new Slot((new StringBuffer()).append(Localization.getText(24)).append(": ").toString(), new String[]{"OFF", "20%", "40%", "60%", "80%", "100%"});
      this.volumeChoice.setValue(BubbleCanvas.soundLevel);
      this.volumeChoice.setChangeCommand(17);
   }

   private ScrollMenu createMainMenu(MenuHandler menuHandler, int command, Object[] args) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = menuHandler;
      menu.setRightCommand(command, args);
      this.buildVolumeMenu();
      this.buildChoiceMenu();
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(259)), this.volumeChoice, this.vibrationChoice, new MenuItemAction(Localization.getText(272), this.languageMenu)};
      menu.setItems(items);
      return menu;
   }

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
      ((TextBox)this.creditsMenu.getItem(1)).setText(buffer.toString(), true);
      ((TextBox)this.creditsMenu.getItem(1)).textAlignment = FormItem.ALIGN_CENTER;
      this.creditsMenu.setRightCommand(101, (Object[])null);
      this.creditsMenu.leftLabel = "";
      showMenu(this.creditsMenu);
   }

   private void closeCredits() {
      showMenu(this.rootMenu);
      this.state = 0;
      ((TextBox)this.creditsMenu.getItem(1)).setText("", false);
   }

   private void showSpeedMenu(Integer opponent) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setRightCommand(105, (Object[])(new Object[0]));
      Slot roundsChoice = new Slot((new StringBuffer()).append(Localization.getText(200)).append(": ").toString(), new String[]{"1", "3", "5"});
      Slot modeChoice = new Slot((new StringBuffer()).append(Localization.getText(201)).append(": ").toString(), new String[]{Localization.getText(204), Localization.getText(205)});
      FormItem startItem;
      (startItem = new FormItem(Localization.getText(10))).setCommand(23, new Object[]{opponent});
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(199)), roundsChoice, modeChoice, startItem};
      menu.setItems(items);
      showMenu(menu);
      this.state = 0;
   }

   private void buildChoiceMenu() {
      String[] options = new String[]{Localization.getText(206), Localization.getText(277), Localization.getText(278)};
      this.vibrationChoice = new Slot((new StringBuffer()).append(Localization.getText(279)).append(": ").toString(), options);
      this.vibrationChoice.setValue(GameData.getVibration());
      this.vibrationChoice.setChangeCommand(81);
   }

   private void setSpeed(int topic) {
      String text = Localization.titleTexts[topic];
      ScrollMenu menu;
      ((TextBox)(menu = this.createMessageMenu(Localization.getText(56), text)).getItem(1)).textAlignment = FormItem.ALIGN_CENTER;
      menu.leftLabel = "";
      menu.setRightCommand(0, new Object[]{this.settingsMenu});
      showMenu(menu);
   }

   private void showResultsScreen(String title, boolean primary) {
      int modeIndex = primary?0:1;
      GameData data = BubbleCanvas.gameData;
      ScrollMenu recordPage;
      (recordPage = new ScrollMenu()).handler = this;
      recordPage.layoutMode = 1;
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(155)), new FormItem((new StringBuffer()).append(Localization.getText(134)).append(": ").append(data.bestLevels[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(133)).append(": ").append(GameData.formatScore(data.bestScores[modeIndex])).toString())};
      recordPage.setItems(items);
      ScrollMenu clearPage;
      (clearPage = new ScrollMenu()).handler = this;
      clearPage.layoutMode = 1;
      int clearTime;
      String clearTimeText = (clearTime = data.bestClearTimes[modeIndex]) == 30000?"---":GameData.formatTime(clearTime);
      items = new FormItem[]{new FormItem(Localization.getText(156)), new FormItem((new StringBuffer()).append(Localization.getText(135)).append(": ").append(data.clearCounts[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(136)).append(": ").append(clearTimeText).toString()), new FormItem((new StringBuffer()).append(Localization.getText(30)).append(": ").append(data.clearBonuses[modeIndex]).toString())};
      clearPage.setItems(items);
      ScrollMenu extraPage;
      (extraPage = new ScrollMenu()).handler = this;
      extraPage.layoutMode = 1;
      int extraTime;
      String extraTimeText = (extraTime = data.extraBestTimes[modeIndex]) == 30000?"---":GameData.formatTime(extraTime);
      items = new FormItem[]{new FormItem(Localization.getText(157)), new FormItem((new StringBuffer()).append(Localization.getText(135)).append(": ").append(data.extraClearCounts[modeIndex]).toString()), new FormItem((new StringBuffer()).append(Localization.getText(136)).append(": ").append(extraTimeText).toString()), new FormItem((new StringBuffer()).append(Localization.getText(158)).append(": ").append(data.extraBonuses[modeIndex]).toString())};
      extraPage.setItems(items);
      MenuList pages;
      (pages = new MenuList(title)).handler = this;
      pages.setSideLabels("", Localization.getText(3));
      pages.setRightCommand(15, (Object[])null);
      pages.setPages(new ScrollMenu[]{recordPage, clearPage, extraPage});
      showMenu(pages);
   }

   private void showOpponent(byte opponent, boolean campaign, boolean allowBack) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.selectable = false;
      menu.layoutMode = 1;
      menu.setFixedTop(43);
      if(campaign) {
         menu.leftLabel = Localization.getText(10);
         menu.setLeftCommand(32, new Object[]{new Integer(opponent)});
         if(!allowBack) {
            menu.rightLabel = "";
         } else {
            menu.rightLabel = Localization.getText(3);
            menu.setRightCommand(30, (Object[])null);
         }
      } else {
         menu.leftLabel = Localization.getText(0);
         menu.setLeftCommand(22, new Object[]{new Integer(opponent)});
         menu.rightLabel = Localization.getText(3);
         menu.setRightCommand(16, (Object[])null);
      }

      String name = GameData.getOpponentName(opponent);
      Sprite frame = SpBe.canvas.portraitFrame;
      Sprite portrait = SpBe.canvas.opponentPortraits[opponent];
      FormItem portraitItem = new FormItem(frame, portrait);
      String description = (campaign?Localization.opponentIntros:Localization.opponentBios)[opponent];
      this.textField = new TextBox(description);
      int textHeight = menu.areaHeight - menu.titleHeight - 4;
      this.textField.setSize(menu.areaWidth - 8, textHeight - portraitItem.getHeight());
      this.textField.lineSpacing = 2;
      this.textField.selectedIndex = 1;
      this.textField.layoutText();
      menu.setItems(new FormItem[]{new FormItem(name), portraitItem, this.textField});
      this.textField.resetScroll();
      if(SpBe.canvas.screenState == 3) {
         showMenu(menu);
      } else {
         this.showPopup(menu);
      }

      this.state = (byte)(campaign?23:12);
      this.pendingPanel = menu;
   }

   private void resumeGame() {
      SpBe.canvas.screenState = 3;
      showMenu(this.optionsMenu);
      SpBe.canvas.screenState = 3;
      this.state = 0;
   }

   private void saveGame() {
      BubbleCanvas.messageBox.setState(BubbleCanvas.messageBox.previousState);
      BubbleCanvas.messageBox.activate();
      this.close();
   }

   public final void startNewGame() {
      SpBe.canvas.screenState = 3;
      this.volumeChoice.setValue(BubbleCanvas.soundLevel);
      showMenu(this.rootMenu);
      this.state = 0;
   }

   private void leaveGame() {
      this.inGame = false;
      this.mainMenu.setRightCommand(15, (Object[])null);
      MessageBox box;
      (box = BubbleCanvas.messageBox).setState(box.menuState);
      box.activate();
      this.close();
   }

   private void abortGame() {
      this.close();
      this.state = 0;
      BubbleCanvas.gameData.abort();
   }

   private void loadLanguage(int languageIndex) {
      (new StringBuffer()).append("======= loading language: ").append(languageIndex).append(" =========").toString();

      try {
         Localization.load(languageIndex);
         this.buildLayout();
         BubbleCanvas.messageBox.reloadTexts();
         BubbleCanvas.messageBox.resetLayout();
      } catch (Exception error) {
         error.printStackTrace();
         ScrollMenu errorMenu;
         (errorMenu = this.createMessageMenu("ERROR", (new StringBuffer()).append("Error while loading localizations from ").append(Localization.languageFiles[languageIndex]).append(". Please restart application or strange things might happen ;-)").toString())).setSideLabels("", "BACK");
         errorMenu.setRightCommand(0, new Object[]{this.rootMenu});
         showMenu(errorMenu);
         return;
      }

      showMenu(this.mainMenu);
   }

   public final void showGameStatus(boolean won) {
      String title = Localization.getText(won?159:160);
      FormItem titleItem;
      (titleItem = new FormItem(title)).font = BubbleCanvas.boldFont;
      titleItem.flags = FormItem.ALIGN_CENTER | FormItem.STYLE_HIGHLIGHT;
      StringBuffer winsText;
      (winsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(169)).append(": ").toString());
      winsText.append(BubbleCanvas.gameData.playerWins);
      winsText.append(" : ");
      winsText.append(BubbleCanvas.gameData.opponentWins);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(166)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.getRoundScore());
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(167)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.roundCombo);
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLeftCommand(41, (Object[])null);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(168)), titleItem, new FormItem(winsText.toString()), new FormItem(scoreText.toString()), new FormItem(comboText.toString())};
      menu.setItems(items);
      showMenu(menu);
      this.state = 3;
      this.open();
   }

   public final void showBattleInfo(int mode) {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLayout(1);
      menu.layoutMode = 1;
      FormItem headerItem;
      (headerItem = new FormItem(Localization.getText(170))).font = BubbleCanvas.boldFont;
      String battleText = Localization.battleTexts[BubbleCanvas.gameData.opponentWins];
      FormItem battleItem = new FormItem(battleText);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(172)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.getTotalScore());
      StringBuffer roundsText;
      (roundsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(173)).append(": ").toString());
      roundsText.append(BubbleCanvas.gameData.totalRounds);
      StringBuffer timeText;
      (timeText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(175)).append(": ").toString());
      timeText.append(BubbleCanvas.gameData.getTotalTime());
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(176)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.totalCombo);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(174)), headerItem, battleItem, new FormItem(scoreText.toString()), new FormItem(roundsText.toString()), new FormItem(timeText.toString()), new FormItem(comboText.toString())};
      menu.setItems(items);
      if(mode == 0) {
         menu.setLeftCommand(33, (Object[])null);
      } else if(mode == 3) {
         menu.setLeftCommand(1, new Object[]{this.helpMenu, new Boolean(true)});
      }

      showMenu(menu);
      this.state = 2;
   }

   public final void showIntro() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLeftCommand(1, new Object[]{this.helpMenu});
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(160)), new FormItem(Localization.getText(171))};
      menu.setItems(items);
      showMenu(menu);
      this.state = 10;
      this.open();
   }

   public final void showStatistics() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setLayout(1);
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLeftCommand(16, (Object[])null);
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(172)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.getTotalScore());
      StringBuffer roundsText;
      (roundsText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(173)).append(": ").toString());
      roundsText.append(BubbleCanvas.gameData.totalRounds);
      StringBuffer comboText;
      (comboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(177)).append(": ").toString());
      comboText.append(BubbleCanvas.gameData.totalCombo);
      StringBuffer timeText;
      (timeText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(175)).append(": ").toString());
      timeText.append(BubbleCanvas.gameData.getTotalTime());
      StringBuffer bestComboText;
      (bestComboText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(178)).append(": ").toString());
      bestComboText.append(BubbleCanvas.gameData.bestCombo);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(179)), new FormItem(scoreText.toString()), new FormItem(roundsText.toString()), new FormItem(comboText.toString()), new FormItem(timeText.toString()), new FormItem(bestComboText.toString())};
      menu.setItems(items);
      this.showPopup(menu);
   }

   public final void showRecords() {
      String recordText = Localization.getText(292);
      ScrollMenu recordMenu;
      (recordMenu = this.createTextMenu(Localization.getText(22), recordText, 1)).setSideLabels(Localization.getText(60), "");
      recordMenu.setLeftCommand(15, (Object[])null);
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setLayout(1);
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(60), "");
      menu.setLeftCommand(1, new Object[]{recordMenu});
      FormItem headerItem;
      (headerItem = new FormItem(Localization.getText(47))).font = BubbleCanvas.boldFont;
      StringBuffer scoreText;
      (scoreText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(133)).append(": ").toString());
      scoreText.append(BubbleCanvas.gameData.getScore());
      StringBuffer levelText;
      (levelText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(134)).append(": ").toString());
      levelText.append(BubbleCanvas.gameData.level);
      StringBuffer bubblesText;
      (bubblesText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(180)).append(": ").toString());
      bubblesText.append(BubbleCanvas.gameData.bubblesPopped);
      StringBuffer chainText;
      (chainText = new StringBuffer()).append((new StringBuffer()).append(Localization.getText(178)).append(": ").toString());
      chainText.append(BubbleCanvas.gameData.bestChain);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(22)), headerItem, new FormItem(scoreText.toString()), new FormItem(levelText.toString()), new FormItem(bubblesText.toString()), new FormItem(chainText.toString())};
      menu.setItems(items);
      showMenu(menu);
      this.state = 22;
   }

   public final void showSettings() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.layoutMode = 1;
      menu.setSideLabels(Localization.getText(7), Localization.getText(8));
      menu.setLeftCommand(35, (Object[])null);
      menu.setRightCommand(34, (Object[])null);
      FormItem questionItem;
      (questionItem = new FormItem((new StringBuffer()).append(Localization.getText(60)).append("?").toString())).font = BubbleCanvas.boldFont;
      questionItem.flags = FormItem.ALIGN_CENTER | FormItem.STYLE_BLINK;
      byte continues = BubbleCanvas.gameData.continues;
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(171)), questionItem, new FormItem((new StringBuffer()).append(Localization.getText(181)).append(": ").append(continues).toString()), this.versionText};
      menu.setItems(items);
      showMenu(menu);
      this.state = 21;
      this.startCountdown(10);
      this.versionText.text = "10";
   }

   private void showQuitDialog() {
      ScrollMenu menu;
      (menu = this.createConfirmMenu(Localization.getText(19), Localization.getText(20), Localization.getText(8), 15, (Object[])null)).leftLabel = Localization.getText(7);
      menu.setLeftCommand(37, (Object[])null);
      showMenu(menu);
   }

   public final void showOptionsMenu() {
      ScrollMenu menu;
      (menu = new ScrollMenu()).handler = this;
      menu.setSideLabels(Localization.getText(0), "");
      FormItem resumeItem;
      (resumeItem = new FormItem(Localization.getText(6))).setValue(38);
      FormItem optionItem;
      (optionItem = new FormItem(Localization.getText(5))).setValue(39);
      FormItem[] items = new FormItem[]{new FormItem(Localization.getText(11)), resumeItem, this.volumeChoice, optionItem};
      menu.setItems(items);
      showMenu(menu);
      this.state = 0;
      this.open();
   }

   public final void paint(Graphics graphics) {
      super.paint(graphics);
      if(this.currentMenu == this.rootMenu) {
         graphics.setFont(Fonts.largeFont);
         ScrollMenu.drawOutlinedText(graphics, Localization.logoText, 88, 13 + Fonts.baseFont.getHeight() - 1, 33, 0, 4651957);
         graphics.setFont(Fonts.largeFont);
         ScrollMenu.drawOutlinedText(graphics, "Mobile Mania", 88, 11 + (Fonts.baseFont.getHeight() << 1) + 0 - 1 + 0, 33, 0, 16777043);
      }

      switch(this.state) {
      case 2:
         return;
      case 3:
         return;
      case 12:
         paintLives(graphics);
      default:
      }
   }

   // Draws the left/right selection markers when more than one opponent is available.
   private static void paintLives(Graphics graphics) {
      (new StringBuffer()).append("a: ").append(BubbleCanvas.gameData.getBeatenCount()).toString();
      if(BubbleCanvas.gameData.getBeatenCount() > 1) {
         int markerY = ScrollMenu.itemFont.getHeight() + 16;
         markerY >>= 1;
         markerY = 8 + markerY + 1;
         graphics.drawImage(BubbleCanvas.topBar, 28, markerY, 6);
         graphics.drawImage(BubbleCanvas.topBarMirror, 148, markerY, 10);
      }

   }
}
