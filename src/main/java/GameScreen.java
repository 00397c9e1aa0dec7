/*
 * Static screen logic for menus, confirmation dialogs, high scores, scrolling text and in-game
 * play, all working on shared fields of GameCanvas and Actor. Each update method tests key bits
 * from GameCanvas's key fields, redraws to GameCanvas.screenGraphics only when redrawNeeded or
 * hudDirty asks for it, and moves GameCanvas.state through setState or direct assignment.
 * handleMenuInput opens a confirmation by setting menuLocked and lastMenuFrom, which
 * updateConfirmDialog then reads to choose its action. Menu case 4 pushes onto the history arrays
 * and popState pops them. updateGame runs zones or entities first, then drawHud, then the camera
 * update.
 */
import javax.microedition.midlet.MIDlet;

final class GameScreen implements GameConstants {

	public static final void setClipRect (int x, int y, int w, int h) {
		GameCanvas.screenGraphics.setClip(x, y, w, h);
	}

	// confirmation dialog on top of a menu
	public static final void updateConfirmDialog() {
		// Presses of masks 16388 or 33024 force a redraw because the moveMenuCursor calls below
		// may move the selection; otherwise nothing is drawn while redrawNeeded stays false.
		if (isKeyPressed(16388) || isKeyPressed(33024))
			GameCanvas.redrawNeeded = true;

		if (GameCanvas.redrawNeeded) {
			GameCanvas.drawBackground(0);
			// The options of menu 9 are shown only when lastMenuFrom is 9 and moreGamesOn is set;
			// every other dialog shows the options of menu 5.
			if (GameCanvas.moreGamesOn && GameCanvas.lastMenuFrom == 9) {// more games menu
				GameCanvas.moveMenuCursor(GameCanvas.menuOptions[9].length);
				GameCanvas.drawMenuWithItems(9, 160, 140);
			} else { // default menu otherwise
				GameCanvas.moveMenuCursor(GameCanvas.menuOptions[5].length);
				GameCanvas.drawMenuWithItems(5, 160, 140);
			}

			GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
			// The prompt is drawn after the menu so it sits above the options at y 125, and
			// redrawNeeded is cleared so the next frame skips drawing unless a key sets it again.
			GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.langOffset, 14), 160, 125, 3);
			GameCanvas.redrawNeeded = false;
		}

		// On mask 327712, selection 0 runs the action for whichever option opened the dialog,
		// found through lastMenuFrom. Any other selection only closes the dialog, except that from
		// option 9 with moreGamesOn set it goes to state 11 and saves.
		if (isKeyPressed(327712)) {
			GameCanvas.redrawNeeded = true;
			if (GameCanvas.menuSelection == 0) {
				clearInput();

				if (GameCanvas.lastMenuFrom == 9) {
					GameCanvas.menuLocked = false;
					GameCanvas.menuSelection = 0;
					// When moreGamesOn is set the URL is requested and destroyApp saves and calls
					// notifyDestroyed; exceptions from either call are dropped.
					if (GameCanvas.moreGamesOn) {
						// go out...
						try {
							GloftASC2.midlet.platformRequest(GameCanvas.moreGamesUrl);
							GloftASC2.midlet.destroyApp(true);
						} catch (Exception e) {}

					} else
						GameCanvas.state = 11;
					// The save runs after both branches of the moreGamesOn check.
					GameCanvas.saveGame(true);
				} else if (GameCanvas.lastMenuFrom != 12)
					// lastMenuFrom == 12: go back to game
					if (GameCanvas.lastMenuFrom == 13)// confirm RESTART LEVEL
					{
						// Restart: startLevel(false) runs first, then the three carry flags are
						// cleared.
						GameCanvas.menuLocked = false;
						GameCanvas.menuSelection = 0;
						GameCanvas.startLevel(false);
						Actor.carryOver = false;
						Actor.carryBonus = false;
						Actor.carryKeys = false;
					} else if (GameCanvas.lastMenuFrom == 0) {// confirm LEVEL
						// Back to level selection: actors are reset and the level unloaded before
						// setState(2), and the carry flags are cleared.
						GameCanvas.menuLocked = false;
						GameCanvas.menuSelection = 0;
						GameCanvas.menuPage = 0;
						Actor.resetAll();
						GameCanvas.unloadLevel();
						GameCanvas.setState(2);
						Actor.carryOver = false;
						Actor.carryBonus = false;
						Actor.carryKeys = false;
					}
			} else
			{
				if (GameCanvas.lastMenuFrom == 9) {
					if (GameCanvas.moreGamesOn) {
						GameCanvas.state = 11;
						GameCanvas.saveGame(true);
					} else {
						// back to game
						GameCanvas.menuLocked = false;
						GameCanvas.menuSelection = 0;
					}
				} else // go back to game
				{
					GameCanvas.menuLocked = false;
					GameCanvas.menuSelection = 0;
				}
				clearInput();
			}
			// lastMenuFrom goes back to -1 after every confirm, so each new dialog needs the
			// opening option to set it again.
			GameCanvas.lastMenuFrom = -1;
		}

		// cancel - continue game
		if (isKeyPressed(131072)) {
			// Cancel closes the dialog with no action and clears input, so the same press is not
			// seen again by the screen underneath.
			GameCanvas.redrawNeeded = true;
			GameCanvas.lastMenuFrom = -1;
			GameCanvas.menuLocked = false;
			GameCanvas.menuSelection = 0;
			clearInput();
		}
	}

	public static final void loadBackgroundImage() {
		try {
			// openResource must come before loadSprite and closeResource after it. On an exception
			// only the stack trace is printed.
			GameCanvas.openResource("/1"); // menu resource
			GameCanvas.menuFrame = GameCanvas.loadSprite(2); // menu background
			GameCanvas.menuFrame.buildCache(0, 0, -1, -1);

			// The first cached frame becomes backgroundImage. The cache slot and the sprite field
			// are then cleared, so backgroundImage is the only field here that still refers to the
			// image.
			GameCanvas.backgroundImage = GameCanvas.menuFrame.imageCache[0][0];
			GameCanvas.menuFrame.imageCache[0][0] = null;
			GameCanvas.menuFrame = null;
			GameCanvas.closeResource();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static final void drawHighScores() {
		if (GameCanvas.redrawNeeded) {
			GameCanvas.redrawNeeded = false;
			// frameCounter is reset to 0 on each redraw, so frameCounter%2 is 0 and both
			// animations below draw frame 0.
			GameCanvas.frameCounter = 0;
			GameCanvas.drawBackground(0);
			GameCanvas.mainFont.setPalette(1);
			GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.langOffset, 6), 160, 82, 17);
			GameCanvas.mainFont.setPalette(0);
			// scoreDifficulty ranges 0 to 2, so this draws text 48, 49 or 50.
			GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.langOffset, 48+GameCanvas.scoreDifficulty), 160, 100, 3);
			GameCanvas.sprites[15].drawAnimFrame(GameCanvas.screenGraphics,38, GameCanvas.frameCounter%2, 120, 102, 0, 0, 0);
			GameCanvas.sprites[15].drawAnimFrame(GameCanvas.screenGraphics,38, GameCanvas.frameCounter%2, 200, 102, 1, 0, 0);
			int totalScore = 0;
			// Four of the seven rows are shown, starting at menuSelection (0..3). They are
			// labelled with 1-based numbers, so menuSelection 3 shows rows 4 to 7.
			for (int j = 0; j < 4; ++j) {
				GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getMenuText(2,0) + " " + (GameCanvas.menuSelection + j + 1), 30, 94 + j * 18+20, 20);
				// Each scoreDifficulty owns 7 shorts starting at 46, 14 bytes apart. Shift binds looser
				// than plus, so the offset is 46 + scoreDifficulty*14 + (menuSelection + j)*2. For
				// example, scoreDifficulty 1, menuSelection 2, j 1 gives 46 + 14 + 6 = 66.
				GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, "" + GameCanvas.getShort(GameCanvas.saveBuffer, 46 + GameCanvas.scoreDifficulty * 14 + (GameCanvas.menuSelection + j << 1)), 290, 94 + j * 18+20, 24);
			}
			// The total always sums all 7 entries of the current scoreDifficulty, whatever rows are
			// scrolled into view.
			for (int j = 0; j < 7; ++j)
				totalScore += GameCanvas.getShort(GameCanvas.saveBuffer, 46 + GameCanvas.scoreDifficulty * 14 + (j << 1));
			
			// Animation 42 marks rows above the view and animation 43 rows below it. Row 7 is
			// visible once menuSelection reaches 3, because 3 + 4 = 7.
			if (GameCanvas.menuSelection>0)
				GameCanvas.sprites[15].drawAnimFrame(GameCanvas.screenGraphics,42, GameCanvas.frameCounter%GameCanvas.sprites[15].getFrameCount(42), 160, 114, 0, 0, 0);
			if (GameCanvas.menuSelection<3)
				GameCanvas.sprites[15].drawAnimFrame(GameCanvas.screenGraphics,43, GameCanvas.frameCounter%GameCanvas.sprites[15].getFrameCount(43), 160, 184, 0, 0, 0);
			GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.langOffset, 25), 30, 199, 20);
			GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, "" + totalScore, 290, 199, 24);
			GameCanvas.drawSoftKeys(GameCanvas.getText(GameCanvas.langOffset, 18), "");
			
		}
		// Any of the five handled masks sets redrawNeeded, so the next call repaints the table
		// with the new selection or difficulty.
		if (isKeyPressed(16388) || isKeyPressed(33024) || isKeyPressed(8256) || isKeyPressed(4112) || isKeyPressed(131072))
			GameCanvas.redrawNeeded = true;
		if (isKeyPressed(16388)) {
			// menuSelection is clamped to 0..3 by these two branches.
			if (GameCanvas.menuSelection > 0) 
				--GameCanvas.menuSelection;
		} else if (isKeyPressed(33024)) {
			if (GameCanvas.menuSelection < 3) 
				++GameCanvas.menuSelection;
		} else if (isKeyPressed(8256)) {
			// scoreDifficulty cycles through 0..2, and the 4112 branch below wraps below 0 back to 2.
			GameCanvas.scoreDifficulty = (++GameCanvas.scoreDifficulty) % 3;
		} else if (isKeyPressed(4112)) {
			if ((--GameCanvas.scoreDifficulty) < 0) GameCanvas.scoreDifficulty = 2;
		} else if (isKeyPressed(131072)) {
			// Mask 131072 leaves the table for state 2.
			GameCanvas.setState(2);
		}
	}

	public static final void updateGame() {
		// Time only counts down in state 8, but expiry is checked in every state. For example,
		// timeLeft 1500 with frameTime 100 reaches 0 after 15 calls, and then setState(12) runs.
		if (GameCanvas.clockRunning && GameCanvas.timeLeft>0 && GameCanvas.state==8) GameCanvas.timeLeft-=GameCanvas.frameTime;
		if (GameCanvas.clockRunning && GameCanvas.timeLeft<=0)GameCanvas.setState(12);
		// Mask 2048 toggles Actor.showDebug on each press.
		if (isKeyPressed(2048)) Actor.showDebug = !Actor.showDebug;

		// An active zone takes priority, so entities are not updated while one runs.
		if (GameCanvas.isZoneActive()) GameCanvas.updateZones();
		else
		{
			GameCanvas.updateEntities();
		}
		// A skip request runs updateZones repeatedly until isZoneActive turns false, then clears
		// the flag; the loop ends only when the zones finish.
		if (GameCanvas.skipRequested) {
			// run the active zones to their end
			while (GameCanvas.isZoneActive())
				GameCanvas.updateZones();

			GameCanvas.skipRequested = false;
		}

		// Drawing comes after the updates, so the frame shows their results.
		drawHud();

		// Mask 262144 opens state 14 with the first option selected.
		if (isKeyPressed(262144)) {
			GameCanvas.menuSelection = 0;
			GameCanvas.setState(14);
		}

		// update the camera
		GameCanvas.updateCamera(GameCanvas.FLAG_NORMAL);
	}

	// draw the HUD -
	public static final void drawHud() {
		// tile map
		GameCanvas.drawMap(GameCanvas.cameraX, GameCanvas.cameraY);

		// sprite objects
		GameCanvas.drawEntities();

		// The HUD strip, level banner, corner icon and timer are drawn only while no zone is
		// active.
		if (!GameCanvas.isZoneActive()) {
			// The top strip is repainted when hudDirty is set, and on every frame while the hud is
			// in state 27 or 28 so that its animation can run to the end.
			if (GameCanvas.hudDirty || GameCanvas.hud.state==27 || GameCanvas.hud.state==28){
				//life
				GameCanvas.screenGraphics.setClip(0, 0, 320, 38);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 5, 320, 26);
				GameCanvas.screenGraphics.setColor(0x0B507B);
				GameCanvas.screenGraphics.fillRect(0, 0, 320, 5);
				GameCanvas.screenGraphics.fillRect(0, 31, 320, 7);
				GameCanvas.screenGraphics.setColor(0x24B1D9);

				// A maxLife of 0 is replaced by 60 before it is used as a divisor below.
				if (GameCanvas.maxLife==0) GameCanvas.maxLife = 60;
				if (GameCanvas.hud.state==27|| GameCanvas.hud.state==28){
					// Music -1 is played once, on frame 1, subframe 0 of the animation.
					if (GameCanvas.hud.frame==1 && GameCanvas.hud.subFrame==0)
						GameCanvas.playMusic(-1);
					if (GameCanvas.hud.isAnimDone()){
						// maxLife rises by 20 up to a cap of 100, and lifeBarWidth rises only when maxLife
						// stays under the cap. From 80 both rise; from 100 maxLife is clamped and
						// lifeBarWidth stays as it is.
						GameCanvas.maxLife+=20;
						if (GameCanvas.maxLife>100){
							GameCanvas.maxLife =100;
						}else GameCanvas.lifeBarWidth+=20;
						Actor.stats[1] =GameCanvas.maxLife;
						// When the animation ends, state 27 moves the hud to state 13 and state 28
						// moves it to state 14.
						if (GameCanvas.hud.state==27)
							GameCanvas.hud.setState(13);
						else GameCanvas.hud.setState(14);
					}
				}
				if (Actor.stats[1]>GameCanvas.maxLife) Actor.stats[1]=GameCanvas.maxLife;	

				// The check above has already made maxLife nonzero, so this division is defined. With stats
				// 60, lifeBarWidth 60 and maxLife 60 the width is 60 + 3 - 2 = 61 px.
				GameCanvas.screenGraphics.setClip(45, 18, Actor.stats[1]*GameCanvas.lifeBarWidth/GameCanvas.maxLife + Actor.stats[1]/20 -2 , 5);
				// The segment count is hud.state - 9: state 13 gives 4 segments and state 14 gives
				// 5, 18 px wide and 19 px apart. With a clip of 61 px, the 4 segments (x 45 to
				// 120) are cut off at x 106.
				for (int i = 0; i < 3 + GameCanvas.hud.state - 12; ++i) 
					GameCanvas.screenGraphics.fillRect( 45+i*19, 18, 18, 5);
				GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
				// The hud sprite is drawn over the bar and then stepped one frame, which is what
				// lets isAnimDone eventually turn true in states 27 and 28.
				GameCanvas.hud.render(0, 0);
				GameCanvas.hud.advanceFrame();

				// The item panel from x 147 is cleared and redrawn in the same pass, next to the
				// icon from frame 94.
				GameCanvas.hudDirty = false;
				GameCanvas.screenGraphics.setClip(147, 0, 173, 38);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(147, 5, 173, 26);
				GameCanvas.sprites[15].drawFrame(GameCanvas.screenGraphics,94, 147, 19, 0,0, 0);
				// Only the last digit of the combined items is shown.
				GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, " "+ (GameCanvas.items+GameCanvas.itemsLocal)%10 , 167, 19, 6);
			}

			// A negative levelNameFrames keeps the banner up indefinitely, because only positive
			// counts are decremented and only 0 removes it. For example, 3 shows it for three
			// frames.
			if (GameCanvas.levelName != null && GameCanvas.levelNameFrames != 0) {
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(0, 195, 320, 45);
				GameCanvas.mainFont.drawParagraph(GameCanvas.screenGraphics, GameCanvas.levelName, 160, 202, 17);
				if (GameCanvas.levelNameFrames>0) GameCanvas.levelNameFrames--;
				if (GameCanvas.levelNameFrames == 0) {
					GameCanvas.levelName = null;
					// Setting hudDirty makes the next frame repaint the top strip.
					GameCanvas.hudDirty = true;
				}
			}
			// Frame 84 is drawn into the bottom-left corner in every state except 21.
			if (GameCanvas.state != 21) {
				GameCanvas.screenGraphics.setClip(0, 227, 20, 13);
				GameCanvas.sprites[15].drawFrame(GameCanvas.screenGraphics,84,20,240,
						0, 0, 0);
			}
			// The timer is drawn as timeLeft divided by 1000 with truncation, so 59999 shows 59.
			// It is hidden while paused and in state 14.
			if (!GameCanvas.paused && GameCanvas.clockRunning && GameCanvas.state != 14) {
				GameCanvas.screenGraphics.setClip(260, 5, 60, 26);
				GameCanvas.screenGraphics.setColor(0);
				GameCanvas.screenGraphics.fillRect(260, 5, 60, 26);
				GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, GameCanvas.getText(GameCanvas.langOffset,92)+":"+" " + GameCanvas.timeLeft/1000L, 316, 19, 10);
			}


		} 
		//-------------------------------------------------
		// dynamic offset for cinema effect
		//-------------------------------------------------
		if (GameCanvas.letterboxTarget != GameCanvas.letterboxHeight) {
			// letterboxHeight moves toward letterboxTarget by 20 per frame and snaps once within 20. For
			// example, 0 toward 45 goes 0, 20, 40, 45.
			int diff = (GameCanvas.letterboxTarget - GameCanvas.letterboxHeight);
			if (diff > -20 && diff < 20 )
				GameCanvas.letterboxHeight = GameCanvas.letterboxTarget;
			else
				GameCanvas.letterboxHeight += diff > 0 ? 20 : -20;
		}

		// draw letterbox to hide background
		GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
		// The bars cover the top and bottom edges. Once their height is 38 or less, the height of
		// the HUD strip, hudDirty is set so the strip is repainted.
		if (GameCanvas.letterboxHeight > 0) {
			GameCanvas.screenGraphics.setColor(0);
			GameCanvas.screenGraphics.fillRect(0, 0, 320, GameCanvas.letterboxHeight);
			GameCanvas.screenGraphics.fillRect(0, 240 - GameCanvas.letterboxHeight, 320, GameCanvas.letterboxHeight);
			// draw the HUD at the end of the cinema effect
			if (GameCanvas.letterboxHeight <= 38) GameCanvas.hudDirty = true;
		}
		
		// While a zone runs, only soft key text 20 is shown.
		if (GameCanvas.isZoneActive())
			GameCanvas.drawSoftKeys(GameCanvas.getText(GameCanvas.langOffset,20), "");

		
	}

	public static final void incrementCounter(int i) {
		// resetCounters clears indexes 0 to 4 of levelStats.
		GameCanvas.levelStats[i]++;
	}

	public static final void resetCounters() {
		int i;
		for (i = 0; i < 5; i++)
			GameCanvas.levelStats[i] = 0;
	}

	/**
	 * total must be nonzero because it is used as a divisor. For example, current 3 of 4 fills 120
	 * of the 160 px and prints 75%. The percentage is printed even when current is 0.
	 */
	static final void drawProgressBar(int current, int total) {
		GameCanvas.screenGraphics.setClip(80, 204, 160, 22);
		GameCanvas.screenGraphics.setColor(0x484848);
		GameCanvas.screenGraphics.fillRect(80, 204, 160, 2);
		if (current>0){
			GameCanvas.screenGraphics.setColor(0xFF0000);
			GameCanvas.screenGraphics.fillRect(80, 204, current * 160 / total, 2);
		}
		GameCanvas.mainFont.drawString(GameCanvas.screenGraphics, (current * 100 / total) + "%", 160, 210, 17);
	}
	
	/**
	 * This pops what case 4 pushes, reading the current slot and then decrementing historyTop. The
	 * push increments first and then writes, so the two must stay mirrored.
	 */
	private static final void popState() {
		GameCanvas.state = GameCanvas.historyState[GameCanvas.historyTop];
		GameCanvas.currentMenu = GameCanvas.historyMenu[GameCanvas.historyTop];
		GameCanvas.menuSelection = GameCanvas.historySelection[GameCanvas.historyTop--];
	}

	/**
	 * With menuLocked set, the keys act on the open confirmation. Mask 131072 unlocks it, and mask
	 * 262144 unlocks it and acts on option 9, 13 or 0. Otherwise the keys drive the menu given by
	 * menuId.
	 */
	public static final void handleMenuInput(int menuId) {
		if (GameCanvas.menuLocked) {
			if (isKeyPressed(131072)) {
				GameCanvas.menuLocked = false;
				GameCanvas.frameCounter = 0;
			} else if (isKeyPressed(262144)) {
				GameCanvas.menuLocked = false;
				if (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection] == 9) {
					GameCanvas.state = 11;
				}else if (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection]==13){
					GameCanvas.startLevel(false);
					Actor.carryOver =false;
					Actor.carryBonus =false;
					Actor.carryKeys =false;
				}else if (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection]==0){
					GameCanvas.unloadLevel();
					GameCanvas.setState(2);
					Actor.carryOver =false;
					Actor.carryBonus =false;
					Actor.carryKeys =false;
				}
					
			}
		} else {
			// MENU HANDLER
			if (isKeyPressed(131072)) { // cancel/back
				// Back from menu 2 pops the entry pushed by case 4. Back from menu 4 goes to state
				// 2, and back from menu 1 resumes state 8 and repaints the HUD.
				if (menuId == 2){
					popState();
					GameCanvas.menuPage = 0;
					GameCanvas.menuSelection = 0;
				} else if (menuId == 4)
					GameCanvas.setState(2);
				else if (menuId == 1) {
					GameCanvas.setState(8);
					GameCanvas.hudDirty = true;
				}
			} else if (isKeyPressed(327712)) {
				try {
					//in language
					if (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection] == 111) {
						GameCanvas.langFromMenu = 1;
						GameCanvas.langIndex = -1;
						GameCanvas.menuSelection = 0;
						System.out.println("select the language" + GameCanvas.menuSelection);
						GameCanvas.stopMusicPlayer();
						GameCanvas.setState(50);
						System.out.println("stop soundddddd");
						return;
					}
				} catch (Exception e) {
					System.out.println(e);
				}

				// In the level list the chosen level is the selection plus the start index of the
				// current page. For example, page start 4 and selection 2 give level 6. popState
				// restores menuSelection, so it is set to 0 again afterwards.
				if (menuId == 2) {
					GameCanvas.backgroundImage = null;
					GameCanvas.splashImage = null;
					GameCanvas.levelIndex = GameCanvas.menuSelection + GameCanvas.levelPageStarts[GameCanvas.menuPage];
					GameCanvas.putShort(GameCanvas.saveBuffer, 15, (short) 0); // reset checkpoint
					popState();
					GameCanvas.menuSelection = 0;
					GameCanvas.setState(9);
				} else if (menuId == 4) {
					GameCanvas.backgroundImage = null;
					GameCanvas.splashImage = null;
					// The selection becomes the difficulty and is stored in byte 8 of the save
					// buffer before state 20 starts.
					GameCanvas.difficulty = GameCanvas.menuSelection;
					GameCanvas.saveByte(GameCanvas.saveBuffer, 8, (byte) GameCanvas.difficulty);
					GameCanvas.putShort(GameCanvas.saveBuffer, 15, (short) 0); // reset checkpoint
					GameCanvas.setState(20);
					GameCanvas.menuSelection = 1;
					GameCanvas.currentMenu = 1;
				} else { // MAIN MENU HANDLER
					switch (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection]) {
					case 0: // choose level
						// The confirmation opens with selection 1, and lastMenuFrom 0 selects the
						// matching branch in updateConfirmDialog.
						GameCanvas.menuLocked = true;
						GameCanvas.menuSelection = 1;
						GameCanvas.lastMenuFrom = 0;
						break;
					case 1:
						// With noSave set, parseTextLines returns false, so no dialog lines are
						// loaded during this run.
						GameCanvas.noSave = true;
						GameCanvas.difficulty = 0;
						GameCanvas.actionMask = 0;
						GameCanvas.levelIndex = 0;
						GameCanvas.itemsSaved = 0;
						GameCanvas.startMaxLife = 60;
						GameCanvas.startLifeBarWidth = 60;

						GameCanvas.setState(9);
						break;
					case 2: // new game
						GameCanvas.noSave = false;
						// A nonzero byte 14 sends the player to state 30. Otherwise the level is
						// reset to 0 and saved, and menu 4 opens to pick the difficulty.
						if (GameCanvas.getByte(GameCanvas.saveBuffer, 14)> 0) {
							GameCanvas.setState(30);
						} else {
							
							GameCanvas.levelIndex = 0;
							GameCanvas.saveByte(GameCanvas.saveBuffer, 14, GameCanvas.levelIndex); // level 0
							GameCanvas.saveGame(true);
							GameCanvas.startMaxLife = 60;
							GameCanvas.startLifeBarWidth = 60;
							GameCanvas.itemsSaved = 0;
							GameCanvas.currentMenu = 4;
						} 
						break;
					case 3: // load game
						GameCanvas.noSave = false;
						GameCanvas.backgroundImage = null;
						GameCanvas.splashImage = null;

						// Only the low 4 bits of byte 14 are kept, giving a level from 0 to 15.
						GameCanvas.levelIndex = GameCanvas.getByte(GameCanvas.saveBuffer, 14) & 0xF;
						// stats from last-level end, banked up
						GameCanvas.startMaxLife = (byte) GameCanvas.getShort(GameCanvas.saveBuffer, 40);
						//set max lifes if empty
						if (GameCanvas.startMaxLife == 0) GameCanvas.startMaxLife = 60;
						//set the life bar width if empty
						GameCanvas.startLifeBarWidth = (byte) GameCanvas.getShort(GameCanvas.saveBuffer, 42);
						if (GameCanvas.startLifeBarWidth == 0) GameCanvas.startLifeBarWidth = 60;
						//get ITEMS
						GameCanvas.itemsSaved = GameCanvas.getShort(GameCanvas.saveBuffer, 44);
						GameCanvas.difficulty = GameCanvas.getByte(GameCanvas.saveBuffer, 8);
						GameCanvas.actionMask = GameCanvas.getByte(GameCanvas.saveBuffer, 10);

						GameCanvas.menuSelection = 0;
						GameCanvas.setState(9);
						break;
					case 4:
						GameCanvas.noSave = false;
						// The push increments historyTop before writing, which popState mirrors by
						// reading before decrementing.
						GameCanvas.historyTop++;
						GameCanvas.historyState[GameCanvas.historyTop] = GameCanvas.state;
						GameCanvas.historyMenu[GameCanvas.historyTop] = GameCanvas.currentMenu;
						GameCanvas.historySelection[GameCanvas.historyTop] = GameCanvas.menuSelection;
						GameCanvas.menuSelection = 0; // reset

						// Number of levels the player can select
						if (Actor.unlimited)
							GameCanvas.unlockedLevels = 7;
						else
							GameCanvas.unlockedLevels = (GameCanvas.getByte(GameCanvas.saveBuffer, 14) & 0xF) + 1;

						GameCanvas.currentMenu = 2;

						break;
					case 6:
						GameCanvas.setState(4);
						GameCanvas.menuSelection = 0;
						break;
					case 7:
						GameCanvas.menuSelection = 0;
						GameCanvas.setState(5);
						break;
					case 8:
						GameCanvas.setState(6);
						break;
					case 9: // more games
						GameCanvas.menuLocked = true;
						// The confirmation starts on option 0 when moreGamesOn is set and on
						// option 1 otherwise.
						if (GameCanvas.moreGamesOn)
							GameCanvas.menuSelection = 0;
						else
							GameCanvas.menuSelection = 1;

						GameCanvas.lastMenuFrom = 9;
						break;
					case 12:
						// Resume sets lastMenuFrom 12, the value that updateConfirmDialog skips.
						GameCanvas.setState(8);
						GameCanvas.menuSelection = 0;
						GameCanvas.lastMenuFrom = 12;
						GameCanvas.hudDirty = true;
						break;
					case 13:
						// A restart asks for confirmation first, starting on option 1.
						GameCanvas.menuLocked = true;
						GameCanvas.menuSelection = 1;
						GameCanvas.lastMenuFrom = 13;
						GameCanvas.hudDirty = true;
						break;
					case 24: // On/OFF Music
						// Turning music on plays track 6 from menu 1 and track 0 from any other
						// menu. Turning it off stops the player and sets musicId to -1.
						GameCanvas.musicOn = !GameCanvas.musicOn;
						GameCanvas.frameCounter = 0;
						if (!GameCanvas.musicOn) {
							GameCanvas.stopMusicPlayer();
							GameCanvas.musicId = -1;
						} else if (GameCanvas.musicOn) {
							if (menuId == 1)
								GameCanvas.playMusic(6);
							else
								GameCanvas.playMusic(0);
						}
						break;
					case 46:
						System.out.println("more_games_status  " + GameCanvas.moreGamesOn);
						// Action 16 is added and actionMask is saved to byte 10 before the URL
						// request. The dialog branch adds and saves it again before state 7 opens.
						GameCanvas.addAction(16);
						GameCanvas.saveByte(GameCanvas.saveBuffer, 10, (byte) GameCanvas.actionMask);
						GameCanvas.saveGame(true);
							if (GameCanvas.moreGamesOn) {
								try{
									GloftASC2.midlet.platformRequest(GameCanvas.moreGamesUrl); // url
									GloftASC2.midlet.destroyApp(true);
								}catch (Exception e) {}
							} else {
								// SHOW LINK
								if (Dialog.isAvailable()) {
									GameCanvas.addAction(16);
									GameCanvas.saveByte(GameCanvas.saveBuffer, 10, (byte) GameCanvas.actionMask);
									GameCanvas.saveGame(true);
									
									GameCanvas.setState(7);
									Dialog.open(GameCanvas.getText(GameCanvas.langOffset, 26)+"...", GameCanvas.langIndex - 1);
								}
							}
						break;
					case 109:
							// Option 109 acts only while the dialog is showing.
							if (Dialog.isShowing()) {
								GameCanvas.stopMusicPlayer();
								Dialog.dismiss();
							}							
						break;
					}

					// Every option value except 24 and 46 plays track 7 here, including values the
					// switch does not handle.
					if (GameCanvas.menuOptions[menuId][GameCanvas.menuSelection] != 24 && GameCanvas.menuOptions[menuId][GameCanvas.menuSelection] != 46) 
						GameCanvas.playMusic(7);
				}
			}
		}
	}

	public static final boolean isKeyDown(int key) {
		// Each test is true if any bit of the mask is set, so a mask with several bits accepts any
		// one of those keys. isKeyDown reads held keys and isKeyPressed reads new presses.
		if ((GameCanvas.keysHeld & key) != 0)
			return true;
		return false;
	}

	public static final boolean isKeyPressed(int key) {
		if ((GameCanvas.keysPressed & key) != 0)
			return true;
		return false;
	}

	public static final boolean isKeyAlt(int key) {
		// isKeyAlt tests sameHeldFrames rather than the press or held fields.
		if ((GameCanvas.sameHeldFrames & key) != 0)
			return true;
		return false;
	}

	public static final boolean isKeyRepeat(int key) {
		// A repeat is a press of exactly the same key set as the last press, fewer than 5 frames
		// after it.
		if ((GameCanvas.keysPressed & key) != 0 && GameCanvas.keysPressed == GameCanvas.lastPressedKeys && GameCanvas.framesSincePress < 5) {
			return true;
		}
		return false;
	}

	public static final boolean hasAnyKey() {
		// True when any key bit was pressed.
		if (GameCanvas.keysPressed != 0)
			return true;
		return false;
	}

	public static final void clearInput() {
		// Zeroing all six key fields makes every key test false until new input arrives. This
		// keeps one press from acting on two screens.
		GameCanvas.keysDown = 0;
		GameCanvas.keysHeld = 0;
		GameCanvas.keysPressed = 0;
		GameCanvas.sameHeldFrames = 0;
		GameCanvas.keysPressedNow = 0;
		GameCanvas.keysReleased = 0;
	}

	//
	public static final void drawTitle() {
		// draw black background
		GameCanvas.screenGraphics.setClip(0, 0, 320, 240);
		GameCanvas.screenGraphics.setColor(0);
		GameCanvas.screenGraphics.fillRect(0, 0, 320, 240);

		// set clip at the upper mid of frame
		GameCanvas.screenGraphics.setClip(0, 0, 320, 222);

		//==========================================================
		GameCanvas.screenGraphics.setClip(0, 22, 320, GameCanvas.scrollAreaHeight);
		// The text is loaded once per visit and kept until a key handler sets it to null. State 6
		// replaces "$VVV" with the MIDlet-Version property, state 24 uses text 71, and other
		// states use text 33.
		if (GameCanvas.messageText == null) {
		    GameCanvas.messageText = GameCanvas.getText(GameCanvas.langOffset, 33);
			if (GameCanvas.state == 6) {
			    GameCanvas.messageText = GameCanvas.getText(GameCanvas.langOffset, 28);
				int versionAt = GameCanvas.messageText.indexOf("$VVV");
				GameCanvas.messageText = GameCanvas.messageText.substring(0, versionAt) + GloftASC2.midlet.getAppProperty("MIDlet-Version") + GameCanvas.messageText.substring(versionAt + 4);
			}else  if (GameCanvas.state == 24){
				GameCanvas.messageText =  GameCanvas.getText(GameCanvas.langOffset,71);
			}
		}
		// The text scrolls up one pixel per call. When drawWrappedText reports the text has
		// scrolled past, textScrollY is reset to messageHeight and the scroll starts again.
		boolean scrolledPast = GameCanvas.drawWrappedText(GameCanvas.screenGraphics, GameCanvas.messageText, GameCanvas.textScrollY, 22, GameCanvas.scrollAreaHeight);
		
		GameCanvas.textScrollY--;
		
		if (scrolledPast) GameCanvas.textScrollY = GameCanvas.messageHeight; // reset scrolling
		
		Cursor.pointerX = -1;
		Cursor.pointerY = -1;
		GameCanvas.mainFont.setPalette(0);
		// State 24 hides the right soft key label and state 6 hides the left one.
		String rightLabel = GameCanvas.state == 24 ? "" : GameCanvas.getText(GameCanvas.langOffset, 18);
		String leftLabel = GameCanvas.state == 6 ? "": GameCanvas.getText(GameCanvas.langOffset, 17);
		GameCanvas.drawSoftKeys(rightLabel,leftLabel);

		//----------- SKIP STORY MESSAGE ----------------
		if ((isKeyPressed(262144) && GameCanvas.state ==20) ){
			// Skipping from state 20 goes to state 9. Setting messageText to null and wrapLine to
			// -1 makes the next visit reload and rewrap the text.
			GameCanvas.setState(9);
			GameCanvas.releaseMessage();
			GameCanvas.messageText = null;
			GameCanvas.wrapLine = -1;
			return;
		}
		
		
		else if (isKeyPressed(262144) && GameCanvas.state==24)
			{
			// With difficulty 1, the first press swaps in text 110 and restarts the scroll.
			// Only a press while text 110 is showing leaves this state.
			if ((!GameCanvas.messageText.equals(GameCanvas.getText(GameCanvas.langOffset, 110))) && GameCanvas.difficulty==1){
				GameCanvas.messageText = GameCanvas.getText(GameCanvas.langOffset, 110);
				GameCanvas.textScrollY = GameCanvas.messageHeight; // reset scrolling
				GameCanvas.messageDirty = true;
				return;
			}
			// Leaving state 24 goes to state 27 when a dialog is available and to state 2
			// otherwise.
			if (Dialog.isAvailable())
				GameCanvas.setState(27);
			else
				GameCanvas.setState(2);
			
			GameCanvas.releaseMessage();
			GameCanvas.messageText = null;
			GameCanvas.wrapLine = -1;
			return;
		}else if (isKeyDown(65568))
			GameCanvas.textScrollY -= 4;
		else if (isKeyPressed(131072) && GameCanvas.state != 24 )
		{
			// Back goes to state 2 from any title state except 24, and resets the page to 0.
			GameCanvas.setState(2);
			GameCanvas.releaseMessage();
			GameCanvas.menuPage = 0;
			GameCanvas.messageText = null;
			GameCanvas.wrapLine = -1;
			}
		}

	public static final boolean parseTextLines(int type, int block, int firstIndex, int lastIndex) {

		// false means nothing was loaded: firstIndex is -1 or the game runs with noSave.
		if (firstIndex == -1 || GameCanvas.noSave)
			return false;

		GameCanvas.dialogType = type;

		// Types 0, 4, 5 and 7 set only dialogLines[0] and leave dialogMax and dialogIndex as they
		// were.
		if (type == 0 || type == 4 || type == 5 || type == 7) {
			GameCanvas.dialogLines[0] = GameCanvas.getText(block, firstIndex);
		} else {
			// A lastIndex below firstIndex yields a single line. For example, firstIndex 5 and lastIndex
			// 8 give dialogMax 4.
			if (lastIndex < firstIndex)
				lastIndex = firstIndex;
			GameCanvas.dialogMax = (lastIndex - firstIndex + 1);

			for (int i = 0; i < GameCanvas.dialogMax; i++) {
				String lineStr = GameCanvas.getText(block, firstIndex+i);

				// a leading digit gives the line kind
				if (lineStr.charAt(0) >= '0' && lineStr.charAt(0) <= '9') {
					// For example, "3Hello" gives kind 3 and the text "Hello". A line without a
					// leading digit keeps its full text and gets kind 4.
					GameCanvas.dialogKinds[i] = lineStr.charAt(0) - '0';
					GameCanvas.dialogLines[i] = lineStr.substring(1, lineStr.length());
				} else {
					GameCanvas.dialogKinds[i] = 4;
					GameCanvas.dialogLines[i] = lineStr.substring(0, lineStr.length());
				}
			}
			GameCanvas.dialogIndex = 0;
		}
		return true;
	}
}
