/*
 * Runs a game's screen flow as a state machine of small integer states. Each frame, update() turns
 * touch swipes, soft-key taps or key actions into action codes and handles them. A requested state
 * is applied through pendingState: leaveState tears down the old screen, then resources load one
 * step per frame while paint() shows a spinner, and enterState builds the new node tree. Text
 * comes from a per-language string table read by id or cached up front. Level progress lives in
 * per-world score and rank arrays that are saved to and loaded from a record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameEngine
implements NodeListener
{
	/**
	 * Sound resource paths indexed by track number; the same index selects the matching entry in
	 * effectFlags and trackLengths.
	 */
	private static String[] soundFiles =
	{
		"/theme.mid",
		"/ingame.mid",
		"/win_fx.mid",
		"/lose_fx.mid",
		"/menu_sfx.mid",
		"/place_item_sfx.mid"
	};
	/**
	 * Passed to Device.loadSounds to mark each track as an effect; only the last two entries are
	 * set.
	 */
	private static boolean[] effectFlags =
	{
		false,
		false,
		false,
		false,
		true,
		true
	};
	/**
	 * Track lengths in seconds, used only by the timed-music path, which sets musicTimer to length
	 * * 1000, so a looping track 0 is replayed every 32000 ms.
	 */
	private static int[] trackLengths =
	{
		32,
		31,
		2,
		5,
		3,
		3
	};
	/**
	 * Milliseconds left before timed music is replayed; update counts it down by frameDelta, and
	 * stopMusic and a track change in startMusic set it to zero.
	 */
	private int musicTimer;
	/**
	 * Maps each logical track to the sound slot actually played; the sound loading step fills it,
	 * and on single-music devices tracks 1 to 3 map to slot 0.
	 */
	private static int trackIds[] = new int[6];
	/**
	 * Holds every string id from 0 to 561 when Device.cacheStrings is set; getString reads from
	 * here instead of the byte table in that case.
	 */
	private static String cachedStrings[];
	/**
	 * Counts the dialog pages built for state 17 whose text is longer than four characters.
	 */
	private int dialogCount;
	// left and right soft key string ids, two entries per screen state
	private int stateButtonLabels[] =
	{
		-1,
		-1,
		-1,
		-1,
		1,
		-1,
		8,
		9,
		-1,
		-1,
		1,
		7,
		1,
		12,
		-1,
		12,
		-1,
		12,
		8,
		9,
		8,
		9,
		-1,
		-1,
		-2,
		-2,
		1,
		12,
		24,
		21,
		24,
		7,
		21,
		12,
		21,
		12,
		21,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1
	};
	/**
	 * Resource folders for font slots 0 to 2; slot 0 draws the soft-key labels and slot 1 draws
	 * HUD scores and sizes info panel text.
	 */
	private static String[] fontFolders =
	{
		"/small",
		"/big",
		"/medium"
	};
	public static final BitmapFont[] fonts = new BitmapFont[3];
	private int screenState;
	/**
	 * State to switch to at the next update, or -1 for none; it is applied before the loading
	 * step, so a request made during a frame takes effect on the next one.
	 */
	private int pendingState;
	/**
	 * Set on every state change; handleAction falls back to it for "back" cases that break out of
	 * its switch, and buildInfoPanel uses it to pick a slide direction.
	 */
	private int previousState;
	private int queuedState;
	private int pendingRequest;
	private GameCanvas host;
	/**
	 * Action code for this frame: swipes give 1 to 4, a tap on the left soft key gives 5 and one
	 * on the right gives 6; update passes any non-zero value to handleAction.
	 */
	int menuAction;
	int pendingAction;
	private Node currentScreen;
	/**
	 * Root of the pause overlay; a non-null value makes update set overlayActive, which stops the
	 * screen below from updating and painting.
	 */
	private Node overlayScreen;
	private Image buttonImages[];
	private boolean buttonEnabled[];
	private String buttonLabels[];
	/**
	 * Copies of the soft-key state taken when the overlay opens, restored by hideOverlay so the
	 * screen below gets its own buttons back.
	 */
	private boolean savedButtonEnabled[];
	private String savedButtonLabels[];
	private TowerGameScreen gameplayView;
	private static GameEngine instance;
	private boolean transitioning;
	private boolean overlayActive;
	/**
	 * Kind of content in the overlay: 0 is the pause menu, 6 the sound menu and 9 message 58;
	 * setOverlayKind clears the old kind before building the new one.
	 */
	private int overlayKind;
	/**
	 * Overlay kind requested by a command, or -1; it is applied at the start of the overlay update
	 * so the rebuild happens outside the command callback.
	 */
	private int pendingOverlay;
	/**
	 * Loading step counter during a transition; paint also turns it into the spinner angle.
	 */
	private int animationFrame;
	private int animationLength;
	/**
	 * Bit 1 makes paint fill the screen with fillColor before drawing; gameplay clears it.
	 */
	private int drawFlags;
	private long stateStartTime;
	private long lastFrameTime;
	private long stateElapsed;
	public long frameDelta;
	private int fillColor;
	private boolean soundOn;
	private int musicTrack;
	private boolean musicLoop;
	private boolean unlockCheat;
	public boolean powerUpCheat;
	public boolean leftButtonPressed;
	public boolean rightButtonPressed;
	private boolean hasMoreGames;
	private boolean hasExit;
	private boolean isFullVersion;
	private String labelText;
	private String urlText;
	private String versionString;
	public byte resultRank;
	public short resultScore;
	/**
	 * Position within langIndices of the entry highlighted in the language menu.
	 */
	private byte langIndex;
	public boolean touchMode;
	private boolean hasNavigationKeys;
	private Node menuNode;
	/**
	 * Level names indexed as [world][stage], read from the level file; levelScores and levelRanks
	 * share this shape and are filled from saved progress.
	 */
	private String levelNames[][];
	short levelScores[][];
	byte levelRanks[][];
	/**
	 * Packs world and stage as (world << 16) + stage; world 1, stage 2 gives 65538, read back with
	 * >> 16 and & 0xff.
	 */
	int selectedLevel;
	private int langIndices[];
	private static byte stringData[];
	/**
	 * Index into langCodes of the loaded string table, or -1 before any language is loaded;
	 * softKeyName checks for -1 to choose its fallback.
	 */
	private static byte langCode = -1;
	private static DataInputStream stringStream;
	private static String langCodes[] =
	{
		"en-GB",
		"fr-FR",
		"de-DE",
		"it-IT",
		"es-ES",
		"pt-PT"

	};
	/**
	 * Three rows of built-in text indexed by language: language names, the word for select, and
	 * one key letter; readString returns row id for ids 0 to 2.
	 */
	private static String localizedText[][] =
	{
		{"ENGLISH", "FRANÇAIS", "DEUTSCH", "ITALIANO", "ESPAÑOL", "PORTUGUÊS"},
		{
			"Select", "Sélectionner", "Auswählen", "Seleziona",
			"Seleccionar", "Seleccionar"
		},
		{"Q", "A", "Q", "Q", "Q", "Q"}
	};
	/**
	 * Sets every flag and request field to its idle value and registers this object as the shared
	 * instance; init must run afterwards before update or paint, since they use the arrays it
	 * creates.
	 */
	GameEngine(GameCanvas canvas)
	{
		screenState = 0;
		pendingState = -1;
		previousState = -1;
		queuedState = -1;
		pendingRequest = -1;
		pendingOverlay = -1;
		soundOn = false;
		musicTrack = -1;
		musicLoop = false;
		unlockCheat = false;
		powerUpCheat = false;
		hasMoreGames = false;
		hasExit = false;
		isFullVersion = false;
		langIndex = 0;
		touchMode = false;
		hasNavigationKeys = true;
		levelNames = null;
		levelScores = null;
		levelRanks = null;
		host = canvas;
		instance = this;
	}

	/**
	 * Hides the overlay first so its saved soft-key state is restored, then runs the exit logic of
	 * the current state before releasing the screen and dropping the shared instance.
	 */
	final void release()
	{
		hideOverlay();
		leaveState();
		currentScreen.release();
		instance = null;
	}

	/**
	 * Creates the root node and the two-slot soft-key arrays, decides the full-version flag from
	 * the demo property, and switches to touch mode when the device has no arrow keys, no number
	 * keys and no keypad.
	 */
	final void init()
	{
		currentScreen = new Node();
		currentScreen.setSelected(true);
		buttonImages = new Image[2];
		buttonEnabled = new boolean[2];
		buttonLabels = new String[2];
		savedButtonEnabled = new boolean[2];
		savedButtonLabels = new String[2];
		buttonImages[0] = Resources.getImage((short) 9);
		buttonImages[1] = Resources.getImage((short) 9);
		String demoProperty;
		// only one specific property value switches the flag off
		isFullVersion = (demoProperty = getAppProperty2("C2M-Demo")) != null && demoProperty.length() != 0 ? demoProperty.trim().hashCode() != -1657742682 : true;
		versionString = getAppProperty2("MIDlet-Version");
		lastFrameTime = System.currentTimeMillis();
		hasNavigationKeys = Device.hasArrowKeys || Device.hasNumberKeys;
		if(!hasNavigationKeys && !Device.hasKeypad)
			touchMode = true;
	}

	final Node getScreen()
	{
		return currentScreen;
	}

	/**
	 * Runs one frame: input, frame timing, the action for this frame, any state change, one
	 * loading step, then either the overlay or the current state's logic, music and the node tree.
	 */
	final void update()
	{
		if(touchMode)
		{
			TouchInput.getInstance().poll();
			// a touch skips the splash screen and the logos
			if(TouchInput.state == 2)
			{
				// Repeats the touchMode check already made above; the tap only counts when no
				// transition is running.
				if(touchMode && !transitioning)
				{
					if(screenState == 4)
					{
						if(!overlayActive)
							pendingState = 5;
					} else
					if(screenState == 1)
					{
						handleAction(5);
					}
				}
			}
		}
		// A new delta more than ten times the previous one is dropped to 0, so a pause does not
		// jump timers; with 40 ms before and 500 ms now, this frame advances by 0.
		long previousDelta = frameDelta;
		frameDelta = System.currentTimeMillis() - lastFrameTime;
		if(previousDelta > 0L && previousDelta * 10L < frameDelta)
			frameDelta = 0L;
		// Devices flagged to limit deltas also drop any delta above Device.maxFrameDelta to 0
		// rather than clamping it.
		if(Device.limitFrameDelta && frameDelta > Device.maxFrameDelta)
			frameDelta = 0L;
		lastFrameTime = System.currentTimeMillis();
		overlayActive = false;
		if(overlayScreen != null)
			overlayActive = true;
		if(touchMode)
		{
			// In gameplay the action is cleared every touch frame unless it is a soft-key action,
			// so an old swipe code is not handled again.
			if(screenState == 12 && !overlayActive && menuAction != 5 && menuAction != 6)
				menuAction = 0;
			// Soft-key hit areas are 150 by 76 pixel boxes at the left and right edges starting at
			// softKeyY; after a hit the touch state is reset.
			if(buttonEnabled[0] && TouchInput.isTappedIn(0, GameCanvas.softKeyY, 150, 76))
			{
				menuAction = 5;
				TouchInput.getInstance().reset();
			} else
			if(buttonEnabled[1] && TouchInput.isTappedIn(GameCanvas.width - 150, GameCanvas.softKeyY, 150, 76))
			{
				menuAction = 6;
				TouchInput.getInstance().reset();
			}
		}
		if(touchMode)
		{
			// Swipe directions 3, 4, 1 and 2 become action codes 1, 2, 3 and 4, the same codes key
			// navigation uses.
			if(TouchInput.isSwiped(3))
				menuAction = 1;
			else
			if(TouchInput.isSwiped(4))
				menuAction = 2;
			else
			if(TouchInput.isSwiped(1))
				menuAction = 3;
			else
			if(TouchInput.isSwiped(2))
				menuAction = 4;
		}
		if(menuAction != 0)
			handleAction(menuAction);
		// leaveState must run before screenState changes because it switches on the state being
		// left.
		if(pendingState != -1)
		{
			leaveState();
			previousState = screenState;
			screenState = pendingState;
			pendingState = -1;
			animationFrame = 0;
			fillColor = 0;
			transitioning = true;
			drawFlags = 1;
		}
		if(pendingRequest != -1)
		{
			queuedState = pendingRequest;
			pendingRequest = -1;
		}
		if(transitioning)
		{
			// resources are loaded one step per frame while the spinner is shown
			animationLength = 10;
			boolean loading = true;
			switch(screenState)
			{
			// Boot loading runs one task per frame: collision boxes, logo images, fonts, level
			// names, saved progress, then sounds; progress must load after the level file because
			// loadProgress checks saved sizes against those arrays.
			case 1:
				switch(animationFrame)
				{
				case 1:
					Resources.loadBoxes("bbox.bin");
					break;

				case 2:
					Resources.loadImages(new short[] {
						276, 296
					});
					break;

				case 3:
				{
					byte fontIds[] = {
						0, 1, 2
					};
					// The id table maps each slot to itself, so every slot either keeps a font
					// already loaded or loads one from its folder.
					for(int index = 0; index < fontIds.length; index++)
						if(fonts[fontIds[index]] != null)
						{
							fonts[index] = fonts[fontIds[index]];
						} else
						{
							fonts[index] = new BitmapFont(fontFolders[index]);
							fonts[index].load(-1);
						}

					break;
				}

				case 4:
					loadLevels("stages.bin");
					break;

				case 5:
					loadProgress();
					break;

				case 6:
				{
					byte tracks[] = {
						0, 1, 2, 3, 4, 5
					};
					if(Device.singleMusic)
					{
						tracks[1] = 0;
						tracks[2] = 0;
						tracks[3] = 0;
					}
					String files[] = new String[tracks.length];
					boolean effects[] = new boolean[tracks.length];
					for(int index = 0; index < tracks.length; index++)
					{
						trackIds[index] = tracks[index];
						// Only tracks that map to themselves get a file and effect flag; remapped
						// tracks keep null and play their target's sound through trackIds.
						if(tracks[index] == index)
						{
							files[index] = soundFiles[index];
							effects[index] = effectFlags[index];
						}
					}

					Device.loadSounds(files, effects);
					break;
				}

				case 7:
					loading = false;
					break;

				default:
					break;
				}
				break;

			// Menu and level select wait for image 308: frame 0 fetches image 309 and frame 2
			// fetches 308, and loading ends once 308 is loaded or the ten frames run out.
			case 5:
			case 13:
				if(Resources.isLoaded((short) 308))
				{
					loading = false;
				} else
				if(animationFrame == 0)
				{
					Resources.getImage((short) 309);
				} else
				if(animationFrame == 2)
					Resources.getImage((short) 308);
				break;

			// Frame 0 frees images and creates the gameplay view for the packed selectedLevel;
			// later frames each run one view.loadStep. Steps 0 to 7 run on frames 1 to 8, and
			// later frames hit the default case, so any new step must still fit in the ten-frame
			// budget.
			case 12:
				if(animationFrame == 0)
				{
					Resources.releaseImages();
					gameplayView = new TowerGameScreen(this, levelNames[selectedLevel >> 16][selectedLevel & 0xff]);
				} else
				{
					TowerGameScreen view = gameplayView;
					boolean stepped = true;
					switch(view.loadStep)
					{
					case 0:
						view.loadStyles("styles.bin");
						break;

					case 1:
						view.loadCombos("combo.bin");
						break;

					case 2:
						// The HUD padding is 4 below 800 pixels of height, half the height of
						// image 279 on screens up to 480 wide, and otherwise half the space under
						// the view top; height 854 with top 600 gives (854 - 600) >> 1 = 127.
						if(GameCanvas.height < 800)
							TowerGameScreen.hudPad = 4;
						else
						if(GameCanvas.width <= 480)
							TowerGameScreen.hudPad = Resources.getImageHeight((short) 279) >> 1;
						else
							TowerGameScreen.hudPad = GameCanvas.height - view.getTop() >> 1;
						break;

					case 3:
						// The item table holds one row of four slots; only slots 1 to 3 are loaded
						// here and slot 0 stays null.
						StageInfo.items = new StageInfo[1][4][];
						StageInfo.items[0][1] = TowerGameScreen.loadItems("ClothingItems_Female_Shirts");
						StageInfo.items[0][2] = TowerGameScreen.loadItems("ClothingItems_Female_Pants");
						StageInfo.items[0][3] = TowerGameScreen.loadItems("ClothingItems_Female_Shoes");
						break;

					case 4:
						view.loadLevel(view.levelName);
						break;

					case 5:
					{
						view.playLayer = new Node();
						view.playLayer.setSelected(true);
						view.gamePanel = new Node();
						view.gamePanel.setSelected(true);
						view.boardNode = new Node();
						view.boardNode.setSelected(true);
						view.boardNode.setOffset(0, 0);
						view.gamePanel.addChild(view.boardNode, false, null);
						// Narrow screens use image 266 as a backdrop, tile image 4 under it down
						// to the view top, and fill with a colour below the rack image if space is
						// left; wider screens use three solid fills instead.
						if(GameCanvas.width <= 480)
						{
							view.boardNode.addComponent(new Sprite((short) 266, 0, 20));
							if(view.getTop() > Resources.getImageHeight((short) 266))
							{
								int centerX = GameCanvas.centerX;
								int top = Resources.getImageHeight((short) 266);
								int tileHeight = Resources.getImageHeight((short) 4);
								for(int row = 0; row * tileHeight + top < view.getTop(); row++)
									view.boardNode.addComponent(new Sprite((short) 4, 17, centerX, row * tileHeight + top));

							}
							int groundY;
							if((groundY = view.getTop() + Resources.getImageHeight((short) 279)) < GameCanvas.height)
								view.boardNode.addChild(new Node().setOffset(0, groundY).addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height - groundY, 12754307, true)), false, null);
						} else
						{
							view.boardNode.addChild(new Node().addComponent(new Group(0, 20).setRect(GameCanvas.width, view.stageTop, 0, true)), false, null);
							view.boardNode.addChild(new Node().setOffset(0, view.stageTop).addComponent(new Group(0, 20).setRect(GameCanvas.width, view.getTop(), 6001773, true)), false, null);
							view.boardNode.addChild(new Node().setOffset(0, view.getTop()).addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height - view.getTop(), 6001773, true)), false, null);
						}
						view.slotsNode = new Node((byte) 22);
						view.slotButtons = new Node();
						view.slotButtons.addComponent(new ListLayout((byte) 0));
						view.slotButtons.setEnabled(false);
						view.boardNode.addChild(view.slotButtons, false, null);
						view.boardNode.addChild(view.slotsNode, false, view.slotButtons);
						// Three stage widgets are laid out from the width w of image 24: gap = (W
						// - 3w) / 3 and x = (W - (w + gap)) / 2 * stage. With W = 480 and w = 120
						// the gap is 40 and the stage x values are 20, 180 and 340.
						for(int stage = 0; stage < 3; stage++)
						{
							int width = Resources.getImage((short) 24).getWidth();
							int gap = (GameCanvas.width - width * 3) / 3;
							int x = (GameCanvas.width - (width + gap)) / 2 * stage;
							int top = view.stageTop;
							int stageX = x + (gap >> 1);
							Node stageWidget = new Node((byte) 23);
							stageWidget.setOffset(stageX, top);
							Node shelf = new Node((byte) 24);
							shelf.addComponent(new Sprite((short) 24, 0, 20));
							int shelfWidth = Resources.getImageWidth((short) 24);
							int labelWidth = shelfWidth - shelfWidth / 12;
							stageWidget.addChild(shelf, false, null);
							Node label = TowerGameScreen.buildTextNode("lala", (byte) 5, 79, 23, 3, (byte) 0, labelWidth, -1, false);
							TextPainter.of(label).layout();
							shelf.addChild(label, false, null);
							stageWidget.addComponent(new StageComponent(view));
							Attributes.setAttr(stageWidget, "stage", stage);
							// Each stage gets a disabled button at stageX + 152, top + 30 carrying
							// the same "stage" attribute, so a tap or command can tell which stage
							// it targets.
							Node button = TowerGameScreen.buildButton(null, (byte) 26, stageX + 152, top + 30, new short[] {
								12, 12, 12
							}, view, 24, (byte) 1);
							button.addComponent(new BlinkEffect(false));
							Attributes.setAttr(button, "stage", stage);
							button.setEnabled(false);
							view.slotButtons.addChild(button, false, null);
							stageWidget.addChild(new Node((byte) 30).setOffset(5, 30), false, null);
							view.updateStageButton(stageWidget, false);
							view.slotsNode.addChild(stageWidget, false, null);
						}

						view.rack = new Node((byte) 21);
						view.rack.setOffset(GameCanvas.centerX, view.getTop());
						view.boardNode.addChild(view.rack, false, null);
						view.rack.addComponent(new ListLayout((byte) 1, GameCanvas.width - GameCanvas.width / 10, GameCanvas.height, GameCanvas.width / 5));
						if(GameCanvas.width <= 480)
							view.rack.addComponent(new Sprite((short) 279, 0, 17));
						else
							view.rack.addComponent(new Group().setRect(GameCanvas.width, 2, 4949085, true));
						// fill the rack, always adding the item type it holds the fewest of
						while(TowerGameScreen.countMatching(view.rack, 1, -1) < view.rackCapacity)
						{
							// A random type is picked, then replaced by any type with strictly
							// fewer items in the rack; with counts {2, 1, 1} and a pick of type 0,
							// type 1 wins, since the later equal count does not replace it.
							int pick = Random.range(0, view.itemTypes.length);
							byte itemType = view.itemTypes[pick];
							int fewest = TowerGameScreen.countMatching(view.rack, 1, itemType);
							for(int index = 0; index < view.itemTypes.length; index++)
							{
								byte candidate = view.itemTypes[index];
								int count;
								if((count = TowerGameScreen.countMatching(view.rack, 1, candidate)) < fewest)
								{
									fewest = count;
									itemType = candidate;
								}
							}

							view.addItem(view.rack, itemType, null);
						}

						view.powerUpButton = TowerGameScreen.buildButton(null, (byte) 31, GameCanvas.width - Resources.getImageWidth((short) 284), 0, new short[] {
							284, 284, 284
						}, view, 20, (byte) 1);
						Node menuIcon = new Node();
						menuIcon.addComponent(new Sprite((short) 290));
						menuIcon.setOffset(30, 35);
						view.powerUpCountLabel = new Node();
						view.powerUpCountLabel.addComponent(new TextPainter(""));
						view.powerUpCountLabel.setOffset(68, 38);
						view.powerUpButton.addChild(menuIcon, false, null);
						view.powerUpButton.addChild(view.powerUpCountLabel, false, null);
						view.powerUpButton.addComponent(new BlinkEffect());
						view.boardNode.addChild(view.powerUpButton, false, null);
						view.powerUpBar = new Node();
						view.powerUpBar.addComponent(new ListLayout((byte) 2, 3));
						view.powerUpBar.addComponent(new Sprite((short) 295, 0, 17));
						view.powerUpBar.setOffset(GameCanvas.centerX, GameCanvas.centerY);
						view.powerUpBar.setActive(false);
						view.powerUpButton.setEnabled(false);
						// The power-up cheat grants six fixed power-ups instead of the level's
						// start list.
						if(powerUpCheat)
						{
							view.addPowerUp(6);
							view.addPowerUp(8);
							view.addPowerUp(1);
							view.addPowerUp(2);
							view.addPowerUp(3);
							view.addPowerUp(4);
						} else
						if(view.startPowerUps != null)
						{
							for(int index = 0; index < view.startPowerUps.length; index++)
								view.addPowerUp(view.startPowerUps[index]);

						}
						Node scoreBoard = new Node();
						scoreBoard.addComponent(new Sprite((short) 280, 0, 20));
						view.boardNode.addChild(scoreBoard, false, null);
						// The time label shows whole seconds, so 90000 ms shows "90".
						view.timeLeft = view.levelDuration;
						view.timeLabel = new Node();
						view.timeLabel.setOffset(110, 29);
						view.timeLabel.addComponent(new TextPainter((new StringBuffer()).append("").append(view.timeLeft / 1000).toString()));
						scoreBoard.add(view.timeLabel);
						view.remainingLabel = new Node();
						view.remainingLabel.setOffset(44, 29);
						view.remainingLabel.addComponent(new TextPainter("0"));
						scoreBoard.add(view.remainingLabel);
						view.streakLabel = new Node();
						view.streakLabel.setOffset(74, 63);
						int boardWidth = Resources.getImageWidth((short) 280);
						int goalWidth = boardWidth - boardWidth / 5;
						view.streakLabel.addComponent(new TextPainter("", (byte) 0, 0, 3).setWidth(goalWidth).layout());
						scoreBoard.add(view.streakLabel);
						view.doublePointsLabel = new Node();
						view.doublePointsLabel.setOffset(GameCanvas.centerX, 144);
						view.doublePointsLabel.addComponent(new TextPainter(getString(33), (byte) 1));
						view.rushLabel = new Node();
						view.rushLabel.setOffset(GameCanvas.centerX, 144);
						view.rushLabel.addComponent(new TextPainter(getString(51), (byte) 1));
						view.boardNode.add(view.doublePointsLabel);
						view.boardNode.add(view.rushLabel);
						view.doublePointsLabel.setVisible(false);
						view.rushLabel.setVisible(false);
						view.resultPanel = new Node();
						view.resultPanel.addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height, 0, true));
						view.resultPanel.addComponent(new Sprite((short) 298, 17, GameCanvas.centerX, 0));
						if(GameCanvas.width <= 480)
							view.resultPanel.addComponent(new Sprite((short) 297, 20, 0, (GameCanvas.height << 8) / 800 * 320 >> 8));
						view.scorePanel = new Node();
						view.resultPanel.add(view.scorePanel);
						view.popupLayer = new Node();
						view.resultPanel.add(view.popupLayer);
						currentScreen.add(view.resultPanel);
						view.resultPanel.setEnabled(false);
						view.resultPanel.setVisible(false);
						view.fillSlots(false);
						// Focus groups are moved in this order by moveFocus; the rack starts with
						// the focus.
						view.focusGroups = (new Node[] {
							view.rack, view.slotButtons, view.powerUpButton
						});
						view.focusGroups[0].setSelected(true);
						view.playLayer.add(view.gamePanel);
						view.playLayer.add(view.powerUpBar);
						currentScreen.add(view.playLayer);
						break;
					}

					case 6:
						Resources.getImage((short) 305);
						Resources.getImage((short) 306);
						break;

					case 7:
						break;

					default:
						stepped = false;
						break;
					}
					// Memory is collected after every gameplay loading step, and stepped stops
					// loadStep from growing past the last step.
					collectGarbage();
					if(stepped)
						view.loadStep++;
				}
				break;

			default:
				loading = false;
				break;
			}
			boolean done;
			// Loading continues while a case still has work and the frame counter is below the
			// limit; in every other case the state is entered and transitioning ends.
			if(loading && animationFrame < animationLength)
			{
				animationFrame++;
				done = false;
			} else
			{
				done = true;
			}
			if(done)
			{
				if(transitioning)
				{
					enterState();
					transitioning = false;
				}
			}
		}
		// While the overlay is shown, only the overlay updates and the method returns early, so
		// state logic, state timers and music timing are paused.
		if(overlayActive)
		{
			if(pendingOverlay != -1)
			{
				setOverlayKind(pendingOverlay);
				pendingOverlay = -1;
			}
			if(overlayScreen != null)
			{
				overlayScreen.update(this);
				return;
			}
		} else
		if(!transitioning)
		{
			stateElapsed = System.currentTimeMillis() - stateStartTime;
			if(musicTrack >= 0 && overlayScreen == null)
			{
				if(musicTimer >= -1)
					musicTimer = (int)(musicTimer - frameDelta);
				// Timed music replays the track as a one-shot whenever musicTimer runs out,
				// resetting it to the track length when looping; otherwise the device is asked to
				// loop (-1) or play once whenever the track is not already playing.
				if(Device.timedMusic)
				{
					if(soundOn && Device.musicEnabled && musicTimer <= 0)
					{
						stopMusic();
						Device.playSound(trackIds[musicTrack], 1);
						if(musicLoop)
							musicTimer = trackLengths[trackIds[musicTrack]] * 1000;
						else
							musicTrack = -1;
					}
				} else
				{
					if(soundOn && Device.musicEnabled && !Device.isPlaying(trackIds[musicTrack]))
						Device.playSound(trackIds[musicTrack], musicLoop ? -1 : 1);
					if(!musicLoop)
						musicTrack = -1;
				}
			}

			switch(screenState)
			{
			// State 0 only requests state 1, whose transition does the boot loading and whose
			// screen shows the logos.
			case 0:
				pendingState = 1;
				break;

			case 1:
			{
				Node logos[] = currentScreen.children();
				// The first logo shows for two seconds, then the second with a different fill
				// colour until four seconds have passed, then the language state starts.
				if(stateElapsed > 4000L)
				{
					pendingState = 2;
					break;
				}
				if(stateElapsed > 2000L)
				{
					fillColor = 2008279;
					logos[0].setVisible(false);
					logos[1].setVisible(true);
					break;
				}
				logos[0].setVisible(true);
				logos[1].setVisible(false);
				break;
			}

			case 2:
			{
				// with a single language the menu is never built
				if(menuNode == null)
					break;
				Node list = menuNode.findChild((byte) 27);
				// The highlighted language is read from the list each frame to set the keyboard
				// layout flag and show that language's select word on the left soft key.
				langIndex = (byte)ListLayout.of(list).getSelectedIndex(list);
				if(langIndex >= 0)
				{
					Device.setAzerty(langIndices[langIndex] == 1);
					setButtonLabels(localizedText[1][langIndices[langIndex]], null);
				}
				if(touchMode)
					buttonEnabled[0] = false;
				break;
			}

			case 8:
				// In state 8 the canvas cheat code toggles the unlock cheat or the power-up cheat,
				// and the code is reset to 0 so it toggles only once.
				if(host.cheatCode == 338174)
				{
					host.cheatCode = 0;
					unlockCheat = !unlockCheat;
					break;
				}
				if(host.cheatCode == 338175)
				{
					host.cheatCode = 0;
					powerUpCheat = !powerUpCheat;
				}
				break;

			case 12:
			{
				TowerGameScreen view = gameplayView;
				// The displayed score counts up by 40 a frame and stops at the real score, so 100
				// behind takes three frames.
				if(view.displayedScore < view.score)
				{
					view.displayedScore += 40;
					if(view.displayedScore > view.score)
						view.displayedScore = view.score;
				}
				if(view.tappedNode != null)
				{
					// In play mode a tap on a stage slot (kind 11) moves the rack's selected item
					// into that stage's holder and places it; a tap on kind 28 selects its
					// grandparent in the rack.
					if(view.mode == 1)
					{
						if(view.tappedNode.kind == 11)
						{
							Node target = view.slotsNode.children()[Attributes.getAttr(view.tappedNode, "stage", -1)].findChild((byte) 11);
							Node item = TowerGameScreen.getSelected(view.rack).findChild((byte) 12);
							view.moveItem(target, item, TowerGameScreen.getSelected(view.rack));
							view.placeItem(item);
						} else
						if(view.tappedNode.kind == 28)
						{
							ListLayout.of(view.rack).select(view.tappedNode.parent.parent);
							ListLayout.of(view.rack).selected.setSelected(true);
							TouchInput.getInstance().reset();
						}
					} else
					if((view.mode == 6 || view.mode == 7) && view.tappedNode.kind == 11)
						view.selectStage(Attributes.getAttr(view.tappedNode, "stage", -1));
					view.tappedNode = null;
				}
				switch(view.mode)
				{
				case 1:
					if(view.gamePanel.hasFlag(Node.ENABLED))
					{
						int previousTime = view.timeLeft;
						// Game, double-points and rush timers count down only while the game panel
						// is enabled; negative values are set back to 0 and hide the matching
						// label.
						view.timeLeft = (int)(view.timeLeft - frameDelta);
						view.doublePointsTimer = (int)(view.doublePointsTimer - frameDelta);
						view.rushTimer = (int)(view.rushTimer - frameDelta);
						if(view.doublePointsTimer <= 0)
						{
							if(BlinkEffect.of(view.doublePointsLabel) != null)
								BlinkEffect.of(view.doublePointsLabel).setState(2);
							view.doublePointsTimer = 0;
							view.doublePointsLabel.setVisible(false);
						} else
						{
							view.doublePointsLabel.setVisible(true);
							if(BlinkEffect.of(view.doublePointsLabel) == null)
								view.doublePointsLabel.addComponent(new BlinkEffect(true));
						}
						if(view.rushTimer <= 0)
						{
							if(BlinkEffect.of(view.rushLabel) != null)
								BlinkEffect.of(view.rushLabel).setState(2);
							view.rushTimer = 0;
							view.rushLabel.setVisible(false);
						} else
						if(view.rushTimer <= 10000)
						{
							view.rushLabel.setVisible(true);
							if(BlinkEffect.of(view.rushLabel) == null)
								view.rushLabel.addComponent(new BlinkEffect(true));
						} else
						{
							view.rushLabel.setVisible(true);
						}
						// Hurry mode starts at 15000 ms left and is switched off again once time
						// is at or below zero.
						if(view.timeLeft <= 15000)
							view.setHurry(true);
						if(view.timeLeft <= 0)
						{
							view.timeLeft = 0;
							view.setHurry(false);
						}
						// The label is rebuilt only when the whole second changes; going from
						// 15990 to 15950 ms keeps "15".
						if(view.timeLeft / 1000 != previousTime / 1000)
							TowerGameScreen.setLabelText(view.timeLabel, (new StringBuffer()).append("").append(view.timeLeft / 1000).toString());
					}
					break;

				default:
					break;
				}
				// An item in the chosen holder is sent to the slot findSlotFor returns, and the
				// holder is cleared so this happens once.
				if(view.chosenHolder != null)
				{
					Node item;
					if((item = view.chosenHolder.findChild((byte) 12)) != null)
						view.moveItem(view.findSlotFor(item), item, view.chosenHolder);
					view.chosenHolder = null;
				}
				break;
			}

			case 19:
				// The exit screen stays for 3000 ms, then the app exits.
				if(stateElapsed > 3000L)
					host.exit();
				break;

			default:
				break;
			}
			if(currentScreen != null)
				currentScreen.update(this);
		}
	}

	/**
	 * Draws the enabled soft keys: with images, the left image ends 150 + offset pixels from the
	 * left with its label centred at x 75, and the right mirrors it; without images, labels are
	 * aligned to the screen edges. Pressed keys drop by one pixel for this frame only.
	 */
	private void drawButtons(Graphics graphics)
	{
		int imageWidth = 0;
		int offset = 0;
		if(Device.showKeyHints)
			offset = 25;
		if(buttonImages != null)
		{
			imageWidth = buttonImages[0].getWidth();
		}
		graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		if(buttonEnabled[0])
			if(buttonImages != null)
			{
				graphics.drawImage(buttonImages[0], -(imageWidth - 150 - offset), GameCanvas.softKeyY + (leftButtonPressed ? 1 : 0), 0);
				fonts[0].drawString(graphics, buttonLabels[0], 75, GameCanvas.height - 38, 3);
			} else
			{
				fonts[0].drawString(graphics, buttonLabels[0], 1, GameCanvas.height - 38, 6);
			}
		if(buttonEnabled[1])
			if(buttonImages != null)
			{
				graphics.drawImage(buttonImages[1], GameCanvas.width - 150 - offset, GameCanvas.softKeyY + (rightButtonPressed ? 1 : 0), 0);
				fonts[0].drawString(graphics, buttonLabels[1], GameCanvas.width - 75, GameCanvas.height - 38, 3);
			} else
			{
				fonts[0].drawString(graphics, buttonLabels[1], GameCanvas.width - 1, GameCanvas.height - 38, 10);
			}
		leftButtonPressed = false;
		rightButtonPressed = false;
	}

	/**
	 * Device.skipGc devices skip the explicit collection.
	 */
	public static void collectGarbage()
	{
		if(!Device.skipGc)
			System.gc();
	}

	/**
	 * Draws the fill, then only the spinner during a transition, then the overlay or the screen
	 * with its HUD, and the soft keys last.
	 */
	final void paint(Graphics graphics)
	{
		if((drawFlags & 1) != 0)
		{
			graphics.setColor(fillColor);
			graphics.fillRect(0, 0, GameCanvas.width, GameCanvas.height);
		}
		if(transitioning)
		{
			// loading spinner
			int size = GameCanvas.width / 8;
			graphics.setColor(3178544);
			// The spinner is a 45 degree wedge, W / 8 wide, advancing 45 degrees each loading
			// frame; frame 3 starts at 135 degrees.
			graphics.fillArc(GameCanvas.centerX - size / 2, GameCanvas.centerY - size / 2, size, size, animationFrame % 8 * 45 % 360, 45);
			return;
		}
		if(overlayActive)
		{
			if(overlayScreen == null)
				return;
			Node.paint(overlayScreen, graphics);
		} else
		{
			if(currentScreen != null)
				Node.paint(currentScreen, graphics);
			switch(screenState)
			{
			case 12:
			{
				TowerGameScreen view = gameplayView;
				if(view.mode != 1 && view.mode != 2)
					break;
				drawHud(graphics, GameCanvas.centerX, 10, view.rank, view.displayedScore);
				break;
			}

			case 14:
			case 15:
				// Result screens store the score divided by ten, so 123 shows as 1230.
				drawHud(graphics, GameCanvas.centerX, 10, resultRank, resultScore * 10);
				break;

			default:
				break;
			}
		}
		drawButtons(graphics);
	}

	final void setPendingState(int state)
	{
		pendingState = state;
	}

	final void repaint()
	{
		host.repaint();
	}

	/**
	 * Clears the overlay for the kinds it knows and builds the new one; the pause menu shows ids
	 * 45, 6 and 9 in gameplay and only 45 elsewhere, which onCommand maps to close, sound menu and
	 * message 58.
	 */
	private void setOverlayKind(int kind)
	{
		switch(overlayKind)
		{
		case 0:
			overlayScreen.clear();
			break;

		case 6:
			overlayScreen.clear();
			break;

		case 9:
			overlayScreen.clear();
			break;

		default:
			break;
		}
		switch(kind)
		{
		case 0:
		{
			String labels[];
			byte ids[];
			if(screenState == 12)
			{
				labels = new String[] {
					getString(29), getString(4), getString(30)
				};
				ids = new byte[] {
					45, 6, 9
				};
				showButtonLabels(1, -1);
			} else
			{
				labels = new String[] {
					getString(29)
				};
				ids = new byte[] {
					45
				};
				showButtonLabels(1, -1);
			}
			overlayScreen.addChild(buildMenu(labels, ids, 76, true), false, null);
			// On touch screens the left soft key is hidden because menu items are tapped directly.
			if(touchMode)
				buttonEnabled[0] = false;
			break;
		}

		case 6:
			showStateButtonLabels(6);
			overlayScreen.addChild(buildSoundMenu(), false, null);
			break;

		case 9:
			overlayScreen.addChild(TowerGameScreen.buildMessage(58, this), false, null);
			break;

		default:
			break;
		}
		overlayKind = kind;
	}

	/**
	 * Opens the overlay only past state 2 and only once: a new overlay saves the current soft-key
	 * state before showing the pause menu, and music is stopped either way.
	 */
	final void showPauseMenu()
	{
		if(screenState > 2)
		{
			stopMusic();
			if(overlayScreen == null)
			{
				overlayScreen = new Node();
				overlayScreen.addComponent(new Group(0, 20).setRect(GameCanvas.width, GameCanvas.height, 0, true));
				overlayScreen.setSelected(true);
				savedButtonEnabled[0] = buttonEnabled[0];
				savedButtonEnabled[1] = buttonEnabled[1];
				savedButtonLabels[0] = buttonLabels[0];
				savedButtonLabels[1] = buttonLabels[1];
				setOverlayKind(0);
			}
			clearMenuAction();
		}
	}

	/**
	 * Restores the soft keys saved when the overlay opened, releases it and clears the pending
	 * action so the closing tap is not used again.
	 */
	private void hideOverlay()
	{
		if(overlayScreen != null)
		{
			buttonEnabled[0] = savedButtonEnabled[0];
			buttonEnabled[1] = savedButtonEnabled[1];
			buttonLabels[0] = savedButtonLabels[0];
			buttonLabels[1] = savedButtonLabels[1];
			overlayScreen.release();
		}
		overlayScreen = null;
		clearMenuAction();
	}

	public static GameEngine getInstance()
	{
		return instance;
	}

	private String buildSoundLabel()
	{
		// The label is string 18 followed by string 19 when sound is on, or string 20 when it is
		// off.
		return new StringBuffer().append(getString(18)).append(getString(soundOn ? 19 : 20)).toString();
	}

	/**
	 * Flips sound, stops music when it turns off, and updates the text child (kind 5) of the
	 * pressed button; on touch the button's parent is deselected.
	 */
	private void toggleSound(Node button)
	{
		soundOn = !soundOn;
		if(!soundOn)
			stopMusic();
		if(button != null)
		{
			String label = buildSoundLabel();
			Node text;
			if((text = button.findChild((byte) 5)) != null)
				TowerGameScreen.setLabelText(text, label);
			if(touchMode)
				button.parent.setSelected(false);
		}
	}

	private Node buildSoundMenu()
	{
		Node menu;
		(menu = buildMenu(new String[] {
			buildSoundLabel()
		}, new byte[] {
			39
		}, 76, true)).setSelected(true);
		if(touchMode)
			buttonEnabled[0] = false;
		return menu;
	}

	/**
	 * Resets per-state timing and actions, plays the menu sound, shows the state's default soft
	 * keys, then builds the screen for the new state; music starts from state 4, using track 1 in
	 * gameplay and track 0 elsewhere.
	 */
	private void enterState()
	{
		drawFlags = 1;
		stateStartTime = System.currentTimeMillis();
		stateElapsed = 0L;
		fillColor = 0;
		menuAction = 0;
		playEffect(4);
		// The default labels need the string table, which is empty until a language is loaded.
		if(stringData != null)
			showStateButtonLabels(screenState);
		if(screenState >= 4)
			if(screenState == 12)
				startMusic(1, true);
			else
				startMusic(0, true);
		switch(screenState)
		{
		case 1:
			fillColor = 16777215;
			currentScreen.addChild(TowerGameScreen.buildIcon((short) 276, GameCanvas.centerX, GameCanvas.centerY, 3, 0), false, null);
			currentScreen.addChild(TowerGameScreen.buildIcon((short) 296, GameCanvas.centerX, GameCanvas.centerY, 3, 0), false, null);
			return;

		case 2:
			langIndices = getLanguageList();
			// With a single language the table is loaded right away and the menu step is skipped.
			if(langIndices.length == 1)
			{
				loadLanguage("/language", langCodes[langIndices[0]], -1);
				pendingState = 3;
			} else
			{
				String labels[] = new String[langIndices.length];
				byte ids[] = new byte[langIndices.length];
				for(int index = 0; index < ids.length; index++)
				{
					labels[index] = localizedText[0][langIndices[index]];
					ids[index] = (byte)langIndices[index];
				}

				setButtonLabels(localizedText[1][langIndices[0]], null);
				menuNode = buildMenu(labels, ids, 76, true);
				currentScreen.add(menuNode);
			}
			if(touchMode)
			{
				buttonEnabled[0] = false;
				return;
			}
			break;

		case 3:
			currentScreen.add(TowerGameScreen.buildMessage(11, this));
			return;

		case 4:
		{
			fillColor = 16777215;
			currentScreen.addChild(buildHeader(0), false, null);
			String prompt = getString(touchMode ? 561 : 27);
			currentScreen.addChild(TowerGameScreen.buildTextNode(prompt, (byte) 0, GameCanvas.centerX, GameCanvas.height - GameCanvas.height / 4, 3, (byte) 1, GameCanvas.width - 5, -1, false).addComponent(new BlinkEffect(true)), false, null);
			String property;
			String label;
			// A per-language label property replaces the default label strings 556 or 557 when
			// set.
			if((property = getAppProperty2((new StringBuffer()).append("C2M-Label-").append(langCodes[langCode]).toString())) != null && property.length() != 0)
			{
				if(property.indexOf("\\u") >= 0)
				{
					// decode \\uXXXX escapes written in the property
					StringBuffer stringbuffer = new StringBuffer(property);
					int position = 0;
					char digits[] = new char[4];
					do
					{
						// At each backslash followed by u, the four hex digits after it become one
						// character written over the backslash, and the u and digits are deleted;
						// the result is cut to 16 characters.
						if(stringbuffer.charAt(position++) == '\\' && stringbuffer.charAt(position) == 'u')
						{
							stringbuffer.getChars(position + 1, position + 5, digits, 0);
							stringbuffer.setCharAt(position - 1, (char)Integer.parseInt(new String(digits), 16));
							stringbuffer.delete(position, position + 5);
						}
					} while(position < stringbuffer.length());
					String decoded;
					int length = (decoded = stringbuffer.toString()).length();
					label = decoded.substring(0, length < 16 ? length : 16);
				} else
				{
					int length = property.length();
					label = property.substring(0, length < 16 ? length : 16);
				}
			} else
			{
				label = isFullVersion ? readString(556) : readString(557);
			}
			labelText = label;
			String url;
			// The link is taken from the per-language URL property, or null when it is missing or
			// empty.
			urlText = (url = getAppProperty2((new StringBuffer()).append("C2M-URL-").append(langCodes[langCode]).toString())) != null && url.length() != 0 ? url : null;
			hasMoreGames = hasPurchaseButton(true);
			hasExit = hasPurchaseButton(false);
			return;
		}

		case 5:
		{
			fillColor = 16777215;
			menuNode = new Node();
			menuNode.setSelected(true);
			menuNode.add(buildHeader(1));
			String labels[];
			byte ids[];
			// Menu ids are the widget kinds onCommand dispatches on; id 47 is added only when the
			// property setup allows a menu entry.
			if(hasMoreGames)
			{
				labels = new String[] {
					getString(3), getString(4), getString(5), getString(6), labelText
				};
				ids = new byte[] {
					1, 6, 7, 8, 47
				};
			} else
			{
				labels = new String[] {
					getString(3), getString(4), getString(5), getString(6)
				};
				ids = new byte[] {
					1, 6, 7, 8
				};
			}
			menuNode.add(buildMenu(labels, ids, 200, true));
			if(isFullVersion)
				menuNode.add(TowerGameScreen.buildLabelNode(getString(54), (byte) 0, GameCanvas.width, 1, 24, (byte) 1).addComponent(new BlinkEffect(true)));
			currentScreen.add(menuNode);
			if(touchMode)
				buttonEnabled[0] = false;
			return;
		}

		case 6:
			currentScreen.add(buildSoundMenu());
			return;

		// Help text replaces {moregames} with a paragraph holding labelText, or a single space,
		// then adds string 57 and the key help text from buildHelpText.
		case 7:
		{
			String helpTemplate = getString(15);
			String moreGames;
			if(hasMoreGames)
			{
				String moreTemplate;
				if(isFullVersion)
					moreTemplate = getString(552);
				else
					moreTemplate = getString(553);
				String moreText = replaceAll("{more}", labelText, moreTemplate);
				moreGames = (new StringBuffer()).append("\n").append(moreText).append("\n").toString();
			} else
			{
				moreGames = " ";
			}
			String helpText = replaceAll("{moregames}", moreGames, helpTemplate);
			helpText = (new StringBuffer()).append(helpText).append("\n\n").toString();
			helpText = (new StringBuffer()).append(helpText).append(getString(57)).toString();
			helpText = (new StringBuffer()).append(helpText).append("\n\n").toString();
			helpText = (new StringBuffer()).append(helpText).append(buildHelpText()).toString();
			currentScreen.add(TowerGameScreen.buildTextBox(helpText, -1, 12, (byte) 37, this, (byte) 1, 3, 1069072, 14737632, 3).setSelected(true));
			return;
		}

		case 8:
		{
			String aboutTemplate = getString(17);
			// About text is string 16, then string 17 with {ver} replaced by the version, plus
			// string 54 for the full version.
			String aboutText = (new StringBuffer()).append(getString(16)).append("\n\n").append(replaceAll("{ver}", (new StringBuffer()).append(versionString).append(isFullVersion ? (new StringBuffer()).append(" ").append(getString(54)).toString() : "").toString(), aboutTemplate)).toString();
			currentScreen.add(TowerGameScreen.buildTextBox(aboutText, -1, 12, (byte) 37, this, (byte) 1, 3, 1069072, 14737632, 3).setSelected(true));
			return;
		}

		case 9:
			currentScreen.add(TowerGameScreen.buildMessage(13, this));
			return;

		case 12:
			// Gameplay draws its own background, so the full-screen fill is turned off.
			drawFlags = 0;
			Resources.releaseImages();
			if(gameplayView.introStyles != null)
				gameplayView.transition(4);
			return;

		case 13:
			buildLevelSelect();
			return;

		case 14:
		case 15:
			// States 14 and 15 play tracks 2 and 3 once and swap the soft keys: state 14 gets ids
			// 21 and 24, state 15 gets 24 and 7.
			startMusic(screenState == 14 ? 2 : 3, false);
			fillColor = 16777215;
			currentScreen.add(buildInfoPanel(getString(screenState == 14 ? 23 : 22)));
			showButtonLabels(screenState == 14 ? 21 : 24, screenState == 14 ? 24 : 7);
			return;

		case 16:
			fillColor = 16777215;
			// The intro title and subtitle are picked by world, as strings 369 + world and 377 +
			// world.
			currentScreen.add(buildInfoPanel(getString(369 + (selectedLevel >> 16)), getString(377 + (selectedLevel >> 16))));
			return;

		case 17:
		{
			fillColor = 16777215;
			int pageCount = 4;
			// Ten dialog pages are built only for the last stage of the last world; other levels
			// get four.
			if(selectedLevel >> 16 == levelNames.length - 1 && (selectedLevel & 0xff) == levelNames[levelNames.length - 1].length - 1)
				pageCount = 10;
			dialogCount = 0;
			Node pages = (new Node((byte) 43)).setSelected(true);
			int textWidth = GameCanvas.width - GameCanvas.width / 8;
			for(int page = 0; page < pageCount; page++)
			{
				String line;
				if(pageCount > 4)
					line = getString(page + 541);
				else
					line = getString(385 + indexOfLevel(selectedLevel) * pageCount + page);
				if(line != null && line.length() > 4)
				{
					dialogCount++;
					Node dialog = new Node();
					if(page == 0)
						dialog.setSelected(true);
					else
						dialog.setSelected(false);
					int portraitHeight = Resources.getImageHeight(speakerPortrait(line));
					String text;
					int textHeight = TowerGameScreen.fitHeight(text = line.substring(2, line.length()), (byte) 2, 19, textWidth, GameCanvas.softKeyY - portraitHeight);
					dialog.add(TowerGameScreen.buildIcon(speakerPortrait(line), GameCanvas.width / 12, 0, 20, 0));
					dialog.add(TowerGameScreen.buildTextPanel(text, 21, 12, (byte) 37, this, (byte) 2, 17, textWidth, textHeight, 14737632, 14737632, 3).setSelected(true).setOffset(GameCanvas.centerX, textHeight / 2 + portraitHeight));
					pages.add(dialog);
					// Even pages sit at x 0 and odd pages one width plus a sixth to the right,
					// matching the alternating slide handleAction applies when the pages advance.
					if(page % 2 == 0)
						dialog.setOffset(0, 0);
					else
						dialog.setOffset(GameCanvas.width + GameCanvas.width / 6, 0);
					if(page == 0)
						dialog.setActive(true);
					else
						dialog.setActive(false);
				}
			}

			System.out.println((new StringBuffer()).append("numDialogs: ").append(dialogCount).toString());
			pages.setOffset(GameCanvas.width, 0);
			pages.addComponent(new SlideEffect(0, 0, 10));
			currentScreen.add(buildHeader(2));
			currentScreen.add(pages);
			return;
		}

		case 18:
			fillColor = 16777215;
			currentScreen.add(buildInfoPanel(getString(56)));
			showButtonLabels(21, -1);
			return;

		case 19:
			fillColor = 16777215;
			// Music is stopped and images freed; soft keys for the purchase link appear only when
			// exit-time buying is allowed.
			startMusic(-1, false);
			Resources.releaseImages();
			currentScreen.add(TowerGameScreen.buildIcon((short) 276, GameCanvas.centerX, GameCanvas.centerY, 3, 0));
			buttonImages = null;
			if(hasExit)
			{
				setButtonLabels(labelText, getString(7));
				return;
			}
			break;

		case 20:
			currentScreen.add(TowerGameScreen.buildTextBox(getString(isFullVersion ? 554 : 555), isFullVersion ? 559 : 8, isFullVersion ? 12 : 9, (byte) 37, this, (byte) 1, 3, 1069072, 14737632, 3).setSelected(true));
			return;

		case 21:
			currentScreen.add(TowerGameScreen.buildTextBox(getString(hasMoreGames ? 554 : 558), -1, 12, (byte) 37, this, (byte) 1, 3, 1069072, 14737632, 3).setSelected(true));
			if(hasMoreGames)
			{
				showButtonLabels(559, 7);
				return;
			}
			showButtonLabels(-1, 7);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds a panel that slides in from the left when coming from state 17 and from the right
	 * otherwise. Image 277 is tiled down from y 76 while the next tile fits above height - 152,
	 * and the text height subtracts one font line, plus two more when there is a subtitle.
	 */
	private Node buildInfoPanel(String text, String subtitle)
	{
		Node panel;
		(panel = new Node()).setSelected(true);
		panel.addChild(buildHeader(2), false, null);
		Node content = new Node();
		int top = 76 + Resources.getImageHeight((short) 278);
		int textHeight = GameCanvas.height - 152 - top - fonts[1].getHeight() - (subtitle == null ? 0 : fonts[1].getHeight() << 1);
		int textWidth = Resources.getImageWidth((short) 277) - Resources.getImageWidth((short) 277) / 6;
		content.setSelected(true);
		content.setOffset(previousState == 17 ? -GameCanvas.width : GameCanvas.width, 0);
		content.addComponent(new SlideEffect(0, 0, 10));
		Node frame = new Node();
		int frameWidth = Resources.getImageWidth((short) 277);
		int tileHeight = Resources.getImageHeight((short) 277);
		int row = 0;
		int centerX = GameCanvas.centerX;
		for(; (row + 1) * tileHeight < GameCanvas.height - 152; row++)
			frame.addComponent(new Sprite((short) 277, 17, centerX, row * tileHeight + 76));

		frame.addComponent(new Sprite((short) 278, 17, centerX, 76));
		frame.addComponent(new Sprite((short) 23, 40, centerX + frameWidth / 2, row * tileHeight + 76));
		content.addChild(frame, false, null);
		if(subtitle != null)
			content.addChild(new Node().addComponent(new TextPainter(subtitle, (byte) 1, 0, 3).setWidth(textWidth).setHeight(fonts[1].getHeight() << 1)).setOffset(GameCanvas.centerX, top + fonts[1].getHeight()), false, null);
		Node textBox = TowerGameScreen.buildTextPanel(text, 21, 12, (byte) 37, this, (byte) 2, 5, textWidth, textHeight, 1069072, 14737632, 17).setSelected(true).setOffset(GameCanvas.centerX, top + textHeight / 2 + (subtitle == null ? 0 : fonts[1].getHeight() << 1));
		textBox.addChild((Node)TowerGameScreen.buildIconNode((short) 3, 0, textHeight / 2 + 5, 24, 0, (byte) 41).setVisible(false), false, null);
		textBox.addChild((Node)TowerGameScreen.buildIconNode((short) 0, 0, textHeight / 2 + 5, 20, 0, (byte) 42).setVisible(false), false, null);
		content.addChild(textBox, false, null);
		panel.addChild(content, false, null);
		return panel;
	}

	private Node buildInfoPanel(String text)
	{
		return buildInfoPanel(text, null);
	}

	/**
	 * Picks a portrait image by the first letter of a dialog line; unknown letters fall back to
	 * 274, the same as 'R'.
	 */
	private static short speakerPortrait(String line)
	{
		if(line.charAt(0) == 'R')
			return 274;
		if(line.charAt(0) == 'J')
			return 273;
		if(line.charAt(0) == 'A')
			return 270;
		if(line.charAt(0) == 'C')
			return 271;
		if(line.charAt(0) == 'H')
			return 272;
		return 274;
	}

	/**
	 * Returns the position of a packed level when all stages are counted in order; with worlds of
	 * 5 and 5 stages, world 1 stage 2 gives 7, and an unknown level gives -1.
	 */
	private int indexOfLevel(int level)
	{
		int index = 0;
		for(int world = 0; world < levelNames.length; world++)
		{
			for(int stage = 0; stage < levelNames[world].length; stage++)
			{
				if(world == level >> 16 && stage == (level & 0xff))
					return index;
				index++;
			}

		}

		return -1;
	}

	final void clearMenuAction()
	{
		menuAction = 0;
		if(touchMode)
			TouchInput.getInstance().reset();
	}

	/**
	 * Frees what the old state owned, then always resets the root node and the gameplay view and
	 * collects garbage.
	 */
	private void leaveState()
	{
		clearMenuAction();
		switch(screenState)
		{
		case 1:
			Resources.releaseImages();
			break;

		case 2:
		case 5:
			menuNode = null;
			break;

		case 12:
			StageInfo.items = null;
			gameplayView = null;
			Resources.releaseImages();
			break;

		default:
			currentScreen = new Node();
			currentScreen.setSelected(true);
			break;
		}
		gameplayView = null;
		currentScreen = new Node();
		currentScreen.setSelected(true);
		collectGarbage();
	}

	/**
	 * Handles one action for the current state. Nothing happens during a transition, and the
	 * overlay takes only 5 and 6. Cases that break from the state switch end by returning to
	 * previousState, such as action 6 in states 17 and 20.
	 */
	private void handleAction(int action)
	{
		if(transitioning)
			return;
		if(overlayActive)
		{
			// Back from the sound menu or message 58 requests the pause menu again.
			if(action == 6)
			{
				switch(overlayKind)
				{
				case 6:
					pendingOverlay = 0;
					return;

				case 9:
					pendingOverlay = 0;
					break;

				default:
					break;
				}
				return;
			}
			if(action == 5)
			{
				switch(overlayKind)
				{
				// Confirming message 58 closes the overlay and returns to the main menu.
				case 9:
					hideOverlay();
					pendingState = 5;
					break;

				default:
					break;
				}
			}
			return;
		}
		switch(screenState)
		{
		case 1:
			pendingState = 2;
			return;

		case 3:
			if(action == 6)
			{
				soundOn = false;
			} else
			{
				if(action != 5)
					return;
				soundOn = true;
			}
			pendingState = 4;
			return;

		case 4:
			if(!touchMode)
				pendingState = 5;
			return;

		case 5:
			if(action == 6)
				pendingState = 9;
			return;

		case 6:
		case 7:
			if(action == 6)
				pendingState = 5;
			return;

		case 8:
			if(action == 6)
				pendingState = 5;
			return;

		case 9:
			if(action == 5)
				pendingState = 19;
			if(action == 6)
				pendingState = 5;
			return;

		case 12:
		{
			TowerGameScreen view = gameplayView;
			// Back in play mode first closes an open power-up bar; otherwise it opens the pause
			// menu.
			if(action == 6)
			{
				boolean handled = false;
				switch(view.mode)
				{
				case 1:
					if(view.powerUpBar.hasFlag(Node.ENABLED))
					{
						view.showPowerUps(false);
						handled = true;
					}
					break;

				default:
					break;
				}
				if(!handled)
				{
					showPauseMenu();
					return;
				}
			}
			switch(view.mode)
			{
			case 1:
				if(!touchMode && view.gamePanel.hasFlag(Node.ENABLED))
				{
					// With keys, while an item is picked up, actions 1 and 2 move it to the
					// previous or next free slot; otherwise 3 and 4 move the focus between groups.
					if(view.pendingNode != null)
					{
						if(action == 1)
						{
							view.moveItem(view.findNextSlot(true, view.pendingNode), view.pendingNode, view.pendingOwner);
							return;
						}
						if(action == 2)
						{
							view.moveItem(view.findNextSlot(false, view.pendingNode), view.pendingNode, view.pendingOwner);
							return;
						}
						break;
					}
					switch(action)
					{
					case 3:
						view.focusIndex = view.moveFocus(view.focusGroups, 1, view.focusIndex, -1);
						break;

					case 4:
						view.focusIndex = view.moveFocus(view.focusGroups, 2, view.focusIndex, -1);
						return;

					default:
						return;
					}
				}
				break;

			case 2:
				if(view.resultPanel.hasFlag(Node.ENABLED) && action == 5)
				{
					// Confirm walks the result steps 2, 3, 4, 5, 8, then 6; step 7 resets the step
					// to 1 and returns to play.
					switch(view.step)
					{
					case 2:
						view.showResultStep(3);
						break;

					case 3:
						view.showResultStep(4);
						break;

					case 4:
						view.showResultStep(5);
						break;

					case 5:
						view.showResultStep(8);
						break;

					case 7:
						view.step = 1;
						view.transition(1);
						return;

					case 8:
						view.showResultStep(6);
						break;

					default:
						return;
					}
				}
				break;

			case 3:
			case 8:
				return;

			case 4:
				if(action == 5)
				{
					view.showNextIntro();
					return;
				}
				break;

			case 5:
				if(action == 5)
					view.transition(1);
				break;

			case 6:
			case 7:
				if(!touchMode)
				{
					if(action == 1)
					{
						view.moveSlot(false);
						view.focusStage(view.slotCursor);
						return;
					}
					if(action == 2)
					{
						view.moveSlot(true);
						view.focusStage(view.slotCursor);
						return;
					}
					if(action == 5)
					{
						view.selectStage(view.slotCursor);
						return;
					}
				}
				break;

			default:
				break;
			}
			return;
		}

		case 13:
			if(action == 6)
				pendingState = 5;
			return;

		case 14:
			if(action == 5)
			{
				openLevelSelect(true);
				return;
			}
			if(action == 6)
				pendingState = 12;
			return;

		case 15:
			if(action == 5)
			{
				pendingState = 12;
				return;
			}
			if(action == 6)
				pendingState = 5;
			return;

		case 16:
			if(action == 5)
			{
				pendingState = 17;
				return;
			}
			if(action == 6)
				pendingState = 13;
			return;

		case 17:
			if(action == 5)
			{
				// show the next dialog page, or start the level after the last one
				Node pages;
				Node dialogs[] = (pages = currentScreen.findChild((byte) 43)).children();
				for(int page = 0; page < dialogs.length; page++)
				{
					if(dialogs[page].isSelected())
					{
						dialogs[page].setSelected(false);
						if(page < dialogs.length - 1)
						{
							dialogs[page + 1].setSelected(true);
							pages.getComponent((byte) 44).setState(2);
							// Even pages slide the strip left by one page and odd pages slide it
							// back to 0, so each new page comes into view; the page before the
							// previous one is deactivated.
							if(page % 2 == 0)
								pages.addComponent(new SlideEffect(-(GameCanvas.width + GameCanvas.width / 6), 0, 10));
							else
								pages.addComponent(new SlideEffect(0, 0, 10));
							dialogs[page + 1].setActive(true);
							if(page > 0)
								dialogs[page - 1].setActive(false);
							return;
						}
						pendingState = 12;
					}
				}
				return;
			}
			if(action == 6)
				break;
			return;

		case 18:
			if(action == 5)
				pendingState = 5;
			return;

		case 19:
		case 20:
		case 21:
			// Confirm opens the purchase link and exits, from states 20 and 21 when the menu entry
			// is allowed or from state 19 when exit buying is allowed.
			if(action == 5 && (hasMoreGames && (screenState == 20 || screenState == 21) || hasExit && screenState == 19))
			{
				host.midlet.launchUrl = urlText;
				host.exit();
			}
			if(action == 6)
			{
				if(screenState == 19)
				{
					if(hasExit)
						host.exit();
					return;
				}
				if(screenState == 21)
				{
					host.exit();
					return;
				}
				break;
			}
			return;

		default:
			return;
		}
		pendingState = previousState;
	}

	/**
	 * Sets selectedLevel to the last unlocked level in order. When asked to check, finishing the
	 * very last level with everything unlocked leads to state 18 instead of level select.
	 */
	private boolean openLevelSelect(boolean checkLast)
	{
		boolean allUnlocked = true;
		int previousLevel = selectedLevel;
		for(int world = 0; world < levelNames.length; world++)
		{
			for(int stage = 0; stage < levelNames[world].length; stage++)
			{
				if(isLevelUnlocked(world, stage))
					selectedLevel = (world << 16) + stage;
				else
					allUnlocked = false;
			}

		}

		if(checkLast && allUnlocked && previousLevel >> 16 == levelNames.length - 1 && (previousLevel & 0xff) == levelNames[levelNames.length - 1].length - 1)
		{
			pendingState = 18;
			return false;
		}
		pendingState = 13;
		return true;
	}

	/**
	 * Kind 0 puts image 308 at the top on narrow screens or centred on wider ones, kind 1 at the
	 * top, and kind 2 shows no title; narrow screens also get image 309 at the bottom right.
	 */
	private static Node buildHeader(int kind)
	{
		Node header = new Node();
		if(GameCanvas.width <= 480)
			header.addChild(TowerGameScreen.buildIcon((short) 309, GameCanvas.width - 480, GameCanvas.height, 36, 0), false, null);
		if(kind == 0)
		{
			if(GameCanvas.width <= 480)
				header.addChild(TowerGameScreen.buildIcon((short) 308, GameCanvas.centerX, 0, 17, 0), false, null);
			else
				header.addChild(TowerGameScreen.buildIcon((short) 308, GameCanvas.centerX, GameCanvas.centerY, 3, 0), false, null);
		} else
		if(kind != 2)
			header.addChild(TowerGameScreen.buildIcon((short) 308, GameCanvas.centerX, 0, 17, 0), false, null);
		return header;
	}

	private Node buildMenu(String labels[], byte ids[], int top, boolean center)
	{
		return buildMenuWithListener(labels, ids, top, true, this);
	}

	/**
	 * Builds a vertical button list between top and softKeyY, with item height equal to image 8's
	 * height plus height / 30. When the items fit they are centred: a 400 pixel area with three 60
	 * pixel items gives an offset of 110.
	 */
	final Node buildMenuWithListener(String labels[], byte ids[], int top, boolean center, NodeListener listener)
	{
		Node menu = new Node();
		Node list = new Node((byte) 27);
		int height = GameCanvas.softKeyY - top;
		int itemHeight = Resources.getImage((short) 8).getHeight() + GameCanvas.height / 30;
		ListLayout layout = new ListLayout((byte) 3, height, Resources.getImage((short) 8).getWidth(), itemHeight);
		if(touchMode)
			layout.touchMode = true;
		layout.measure();
		list.addComponent(layout);
		list.setX(GameCanvas.centerX);
		int offset = 0;
		if(center && itemHeight * ids.length < height)
			offset = (height - itemHeight * ids.length) / 2;
		list.setY(top + height / 2 + offset);
		menu.addChild((Node)TowerGameScreen.buildIconNode((short) 3, GameCanvas.width, top, 24, 0, (byte) 41).setVisible(false), false, null);
		menu.addChild((Node)TowerGameScreen.buildIconNode((short) 0, GameCanvas.width, top + height, 40, 0, (byte) 42).setVisible(false), false, null);
		int count = ids.length;
		for(int index = 0; index < count; index++)
		{
			list.addChild(TowerGameScreen.buildButton(labels[index], ids[index], 0, 0, new short[] {
				8, 10, 9
			}, listener, 3, (byte) 1), false, null);
		}

		list.setSelected(true);
		menu.addChild(list, false, null);
		menu.setSelected(true);
		return menu;
	}

	/**
	 * Reads a byte world count, then for each world a byte stage count and that many UTF names;
	 * scores and ranks start at 0, and any read error returns false.
	 */
	private boolean loadLevels(String path)
	{
		DataInputStream input = Resources.openResource(path);
		try
		{
			short worldCount = input.readByte();
			levelNames = new String[worldCount][];
			levelScores = new short[worldCount][];
			levelRanks = new byte[worldCount][];
			for(int world = 0; world < worldCount; world++)
			{
				short stageCount = input.readByte();
				levelNames[world] = new String[stageCount];
				levelScores[world] = new short[stageCount];
				levelRanks[world] = new byte[stageCount];
				for(int stage = 0; stage < stageCount; stage++)
				{
					levelNames[world][stage] = input.readUTF();
					levelScores[world][stage] = 0;
					levelRanks[world][stage] = 0;
				}

			}

			input.close();
			return true;
		}
		catch(Exception exception)
		{
			return false;
		}
	}

	/**
	 * A stage unlocks when the previous stage has rank 3 or more; a world's first stage needs the
	 * last stage of the world before. The cheat unlocks everything, and indices out of range are
	 * locked.
	 */
	private boolean isLevelUnlocked(int world, int stage)
	{
		if(unlockCheat)
			return true;
		if(world >= levelRanks.length)
			return false;
		if(stage >= levelRanks[world].length)
			return false;
		if(stage == 0)
		{
			if(world == 0)
				return true;
			if(levelRanks[world - 1][levelRanks[world - 1].length - 1] < 3)
				return false;
			return true;
		}
		if(levelRanks[world][stage - 1] < 3)
			return false;
		return true;
	}

	private static String repeatStars(int count)
	{
		String stars = new String();
		for(int index = 0; index < count; index++)
		{
			stars = new StringBuffer().append(stars).append("*").toString();
		}

		return stars;
	}

	/**
	 * Builds a horizontal list of world titles over a horizontal list of per-world vertical button
	 * lists, both starting on the selected world. Each unlocked button shows string 329 + flat
	 * index, stars for its rank and its score times ten. Locked buttons get image 7 and a lock
	 * sprite and are disabled.
	 */
	private void buildLevelSelect()
	{
		int titleY = Resources.getImageHeight((short) 15) / 2;
		Node root;
		(root = new Node()).setSelected(true);
		currentScreen.addChild(root, false, null);
		Node lists;
		(lists = new Node()).setSelected(true);
		ListLayout listsLayout = new ListLayout((byte) 1, GameCanvas.width, GameCanvas.width, GameCanvas.width);
		lists.addComponent(listsLayout);
		Node titles;
		(titles = new Node()).setSelected(true);
		ListLayout titlesLayout = new ListLayout((byte) 1, GameCanvas.width, GameCanvas.width, Resources.getImageWidth((short) 15) - Resources.getImageWidth((short) 15) / 8);
		titles.addComponent(titlesLayout);
		titles.setOffset(GameCanvas.centerX, titleY);
		int headerY = titleY + titleY + GameCanvas.height / 15;
		Node header;
		(header = new Node()).addComponent(new Sprite((short) 297));
		header.addComponent(new TextPainter(getString(26), (byte) 1));
		header.setOffset(GameCanvas.centerX, headerY);
		Node leftArrow = (Node)TowerGameScreen.buildIconNode((short) 1, -GameCanvas.centerX, 0, 6, 0, (byte) 41).setVisible(false);
		Node rightArrow = (Node)TowerGameScreen.buildIconNode((short) 2, GameCanvas.centerX, 0, 10, 0, (byte) 42).setVisible(false);
		header.addChild(leftArrow, false, null);
		header.addChild(rightArrow, false, null);
		titlesLayout.setArrows(leftArrow, rightArrow, true);
		root.addChild(header, false, null);
		root.addChild(titles, false, null);
		int listTop = headerY + GameCanvas.height / 15;
		int listHeight = GameCanvas.softKeyY - listTop;
		Node upArrow = (Node)TowerGameScreen.buildIconNode((short) 3, GameCanvas.width, listTop, 24, 0, (byte) 41).setVisible(false);
		Node downArrow = (Node)TowerGameScreen.buildIconNode((short) 0, GameCanvas.width, listTop + listHeight, 40, 0, (byte) 42).setVisible(false);
		root.addChild(upArrow, false, null);
		root.addChild(downArrow, false, null);
		lists.setOffset(GameCanvas.centerX, listTop + listHeight / 2);
		int stringIndex = 0;
		for(int world = 0; world < levelNames.length; world++)
		{
			Node list = new Node();
			ListLayout layout = new ListLayout((byte) 3, listHeight, Resources.getImage((short) 8).getWidth(), Resources.getImage((short) 8).getHeight() + 5);
			if(touchMode)
				layout.touchMode = true;
			layout.setArrows(upArrow, downArrow, true);
			layout.measure();
			list.addComponent(layout);
			lists.addChild(list, false, null);
			Node title = TowerGameScreen.buildIcon((short) (world + 15), 0, 0, 3, 0);
			if(!isLevelUnlocked(world, 0))
				title.addComponent(new Sprite((short) 275));
			titles.addChild(title, false, null);
			if(selectedLevel >> 16 == world)
			{
				titlesLayout.select(title);
				listsLayout.select(list);
			}
			if(!isLevelUnlocked(world, 0))
			{
				list.setEnabled(false);
				title.setEnabled(false);
			}
			for(int stage = 0; stage < levelNames[world].length; stage++)
			{
				String text = isLevelUnlocked(world, stage) ? new StringBuffer().append(getString(stringIndex + 329)).append("\n").append(repeatStars(levelRanks[world][stage])).append(" ").append(levelScores[world][stage] * 10).toString() : "";
				Node button;
				Node label;
				if((label = (button = TowerGameScreen.buildButton(text, (byte) 40, 0, 0, new short[] {
					8, 10, 9
				}, this, 3, (byte) 1)).findChild((byte) 5)) != null)
				{
					TextPainter textComponent = TextPainter.of(label);
					label.setOffset(0, 2);
					textComponent.setWidth(Resources.getImageWidth((short) 8) - Resources.getImageWidth((short) 8) / 8);
					textComponent.layout();
				}
				list.add(button);
				root.update(this);
				if(!isLevelUnlocked(world, stage))
				{
					TowerGameScreen.setButtonImages(button, new short[] {
						7, 7, 7
					});
					Node lockIcon;
					(lockIcon = new Node()).addComponent(new Sprite((short) 275));
					button.add(lockIcon);
					button.setEnabled(false);
				}
				if(selectedLevel >> 16 == world && (selectedLevel & 0xff) == stage)
					layout.select(button);
				// The packed level in the "level" attribute is what onCommand reads when a button
				// is chosen.
				Attributes.setAttr(button, "level", (world << 16) + stage);
				stringIndex++;
			}

		}

		root.add(lists);
		if(touchMode)
			buttonEnabled[0] = false;
	}

	/**
	 * Draws image 305, then image 306 clipped to the earned stars: 22 pixels per star, plus 5 when
	 * any star is earned and 5 more at five stars, so 3 stars show 71 pixels. The score is drawn
	 * at a fixed y of 30 and skipped when negative.
	 */
	static void drawHud(Graphics graphics, int x, int y, int stars, int score)
	{
		graphics.drawImage(Resources.getImage((short) 305), x, y, 3);
		graphics.setClip(x - (Resources.getImage((short) 305).getWidth() >> 1), y - (Resources.getImage((short) 305).getHeight() >> 1), (stars > 0 ? 5 : 0) + stars * 22 + (stars >= 5 ? 5 : 0), Resources.getImage((short) 305).getHeight());
		graphics.drawImage(Resources.getImage((short) 306), x, y, 3);
		graphics.setClip(0, 0, GameCanvas.width, GameCanvas.height);
		if(score >= 0)
		{
			fonts[1].drawString(graphics, new StringBuffer().append("").append(score).toString(), x, 30, 3);
		}
	}

	/**
	 * Handles widget commands. The overlay handles only confirm and then clears the action. The
	 * language menu's widget kind is the language index, and the main menu disables itself before
	 * acting on a choice.
	 */
	public final void onCommand(Node widget, int action)
	{
		if(overlayActive)
		{
			switch(action)
			{
			case 5:
				if(widget.kind == 45)
					hideOverlay();
				else
				if(widget.kind == 6)
					pendingOverlay = 6;
				else
				if(widget.kind == 9)
					pendingOverlay = 9;
				else
				if(widget.kind == 39)
					toggleSound(widget);
				break;

			default:
				break;
			}
			clearMenuAction();
			return;
		}
		switch(screenState)
		{
		case 2:
			loadLanguage("/language", langCodes[widget.kind], -1);
			Device.setAzerty(langCode == 1);
			pendingState = 3;
			return;

		case 5:
			switch(action)
			{
			case 5:
				menuNode.setEnabled(false);
				if(widget.kind == 1)
					openLevelSelect(false);
				else
				if(widget.kind == 9)
					host.exit();
				else
				if(widget.kind == 7)
					pendingState = 7;
				else
				if(widget.kind == 8)
					pendingState = 8;
				else
				if(widget.kind == 6)
					pendingState = 6;
				else
				if(widget.kind == 47)
					pendingState = 20;
				else
					pendingState = 5;
				break;

			default:
				break;
			}
			return;

		case 6:
			if(widget.kind == 39 && action == 5)
			{
				toggleSound(widget);
				clearMenuAction();
				return;
			}
			break;

		case 13:
			if(widget.kind == 40)
			{
				selectedLevel = Attributes.getAttr(widget, "level", -1);
				// The full version with a packed level above 1 goes to state 21; otherwise a
				// world's first stage shows the intro (16) and other stages show the dialog (17).
				if(isFullVersion && selectedLevel > 1)
					pendingState = 21;
				else
				if((selectedLevel & 0xff) == 0)
					pendingState = 16;
				else
					pendingState = 17;
			}
			break;

		default:
			break;
		}
	}

	private void showStateButtonLabels(int state)
	{
		// The table holds two entries per state; state 6 reads indices 12 and 13, giving ids 1 and
		// 12.
		showButtonLabels(stateButtonLabels[state << 1], stateButtonLabels[(state << 1) + 1]);
	}

	/**
	 * A negative id hides that soft key.
	 */
	final void showButtonLabels(int left, int right)
	{
		setButtonLabels(left >= 0 ? getString(left) : null, right >= 0 ? getString(right) : null);
	}

	/**
	 * With key hints on, the left label becomes "(key) text" and the right "text (key)".
	 */
	private void setButtonLabels(String left, String right)
	{
		if(left == null)
		{
			buttonEnabled[0] = false;
		} else
		{
			buttonEnabled[0] = true;
			if(Device.showKeyHints)
				buttonLabels[0] = (new StringBuffer()).append("(").append(softKeyName(48)).append(") ").append(left).toString();
			else
				buttonLabels[0] = left;
		}
		if(right == null)
		{
			buttonEnabled[1] = false;
		} else
		{
			buttonEnabled[1] = true;
			if(Device.showKeyHints)
				buttonLabels[1] = (new StringBuffer()).append(right).append(" (").append(softKeyName(49)).append(")").toString();
			else
				buttonLabels[1] = right;
		}
	}

	static String getString(int id)
	{
		if(Device.cacheStrings)
			return cachedStrings[id];
		else
			return readString(id);
	}

	/**
	 * Only records the track to play; update starts it. A new track stops the old one and zeroes
	 * the timer so it starts on the next frame, and nothing changes when music is disabled.
	 */
	private void startMusic(int track, boolean loop)
	{
		if(Device.musicEnabled)
		{
			if(musicTrack != track)
			{
				stopMusic();
				musicTimer = 0;
			}
			musicTrack = track;
			musicLoop = loop;
		}
	}

	public final void playEffect(int track)
	{
		// An effect is skipped while the same slot is still playing.
		if(soundOn && Device.sfxEnabled && !Device.isPlaying(trackIds[track]))
			Device.playSound(trackIds[track], 1);
	}

	private void stopMusic()
	{
		musicTimer = 0;
		Device.stopAllSounds();
	}

	/**
	 * The record holds a version byte 4, the world count, then for each world its stage count and
	 * a short score and byte rank per stage; errors are printed and not rethrown.
	 */
	final void saveProgress()
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(bytes);
		try
		{
			output.writeByte(4);
			output.writeByte(levelScores.length);
			for(byte world = 0; world < levelScores.length; world++)
			{
				output.writeByte(levelScores[world].length);
				for(byte stage = 0; stage < levelScores[world].length; stage++)
				{
					output.writeShort(levelScores[world][stage]);
					output.writeByte(levelRanks[world][stage]);
				}

			}

			Resources.saveRecord("jojo3rms", bytes);
		}
		catch(Exception exception)
		{
			exception.printStackTrace();
		}
	}

	/**
	 * A record is ignored unless its version is 4 and its world count matches; reading stops at
	 * the first world whose stage count differs, keeping earlier worlds.
	 */
	private void loadProgress()
	{
		DataInputStream input;
		if((input = Resources.loadRecord("jojo3rms")) == null)
			return;
		try
		{
			if(input.readByte() != 4)
			{
				return;
			}
			if(input.readByte() == levelScores.length)
				for(byte world = 0; world < levelScores.length && input.readByte() == levelScores[world].length; world++)
					for(byte stage = 0; stage < levelScores[world].length; stage++)
					{
						levelScores[world][stage] = input.readShort();
						levelRanks[world][stage] = input.readByte();
					}

			input.close();
		}
		catch(Exception exception)
		{
			return;
		}
	}

	/**
	 * Adds the key name string id to an existing list, separated by "/ ".
	 */
	private static String appendKeyName(String names, int id)
	{
		String text = "";
		if(names != null)
			text = new StringBuffer().append(names).append("/ ").toString();
		return new StringBuffer().append(text).append(getString(id)).toString();
	}

	/**
	 * Once a language is loaded, the left key name is string 2 or 48 and the right is 50 or 49,
	 * depending on key hints; before that only the left key has a name, taken from row 2 for the
	 * highlighted language.
	 */
	private String softKeyName(int key)
	{
		String name = "";
		if(langCode >= 0)
			switch(key)
			{
			case 48:
				name = getString(Device.showKeyHints ? 2 : 48);
				break;

			default:
				name = getString(Device.showKeyHints ? 50 : 49);
				break;
			}
		else
		if(Device.showKeyHints && key == 48)
			name = localizedText[2][langIndices[langIndex]];
		return name;
	}

	/**
	 * Replaces each key token in the help string with the names of the keys for this device.
	 */
	final String buildHelpText()
	{
		String tokens[] = {
			"{left}", "{right}", "{up}", "{down}", "{ok}", "{rsk}"
		};
		int keys[] = {
			37, 38, 39, 40, 45, 49
		};
		String text = getString(touchMode ? 560 : 36);
		for(int index = 0; index < tokens.length; index++)
		{
			String token = tokens[index];
			int key = keys[index];
			String keyName = null;
			if(key == 45)
			{
				keyName = softKeyName(48);
				if(Device.hasSelectKey)
					keyName = appendKeyName(keyName, 46);
				if(Device.hasFireKey)
					keyName = appendKeyName(keyName, 45);
				if(Device.hasNumberKeys)
					keyName = appendKeyName(keyName, 47);
			} else
			if(key == 49)
			{
				keyName = softKeyName(49);
			} else
			{
				// arrow key names, then the matching number key names four ids further
				if(Device.hasArrowKeys)
					keyName = appendKeyName(null, key);
				if(Device.hasNumberKeys)
					keyName = appendKeyName(keyName, key + 4);
			}
			text = replaceAll(token, keyName == null ? "NULL!! SET KEYS IN BOXGEN!" : keyName, text);
		}

		return text;
	}

	/**
	 * Replaces every occurrence by rebuilding the text around the first match until none is left.
	 */
	private static String replaceAll(String token, String replacement, String text)
	{
		int position;
		for(; (position = text.indexOf(token)) >= 0; text = (new StringBuffer()).append(text.substring(0, position)).append(replacement).append(text.substring(position + token.length())).toString());
		return text;
	}

	/**
	 * Splits the comma-separated language property, maps en-US to en-GB and keeps every known code
	 * each part contains; "fr-FR,en-US" gives [1, 0]. When the property is missing or nothing
	 * matches, all languages are offered.
	 */
	private int[] getLanguageList()
	{
		String property;
		if((property = host.midlet.getAppProperty("C2M-LangList")) == null)
		{
			int all[] = new int[langCodes.length];
			for(int index = 0; index < all.length; index++)
				all[index] = index;

			return all;
		}
		String separator = ",";
		String rest = property;
		Vector parts = new Vector();
		for(int position = rest.indexOf(separator); position >= 0; position = (rest = rest.substring(position + separator.length())).indexOf(separator))
			parts.addElement(rest.substring(0, position));

		parts.addElement(rest);
		String codes[] = new String[parts.size()];
		if(parts.size() > 0)
		{
			for(int index = 0; index < parts.size(); index++)
				codes[index] = (String)parts.elementAt(index);

		}
		for(int index = 0; index < codes.length; index++)
			if(codes[index].indexOf("en-US") >= 0)
				codes[index] = "en-GB";

		Vector languages = new Vector();
		for(int index = 0; index < codes.length; index++)
		{
			for(int language = 0; language < langCodes.length; language++)
				if(codes[index].indexOf(langCodes[language]) >= 0)
					languages.addElement(Integer.toString(language));

		}

		if(languages.size() == 0)
		{
			int all[] = new int[langCodes.length];
			for(int index = 0; index < all.length; index++)
				all[index] = index;

			return all;
		}
		int result[] = new int[languages.size()];
		for(int index = 0; index < result.length; index++)
			result[index] = Integer.parseInt((String)languages.elementAt(index));

		return result;
	}

	/**
	 * Needs both the buy setup and the per-language URL property to be non-empty; the menu entry
	 * then depends on "menu" in the setup, and the exit screen on "exit".
	 */
	private boolean hasPurchaseButton(boolean menu)
	{
		String s = getAppProperty2("C2M-BuySetup");
		String s1 = getAppProperty2((new StringBuffer()).append("C2M-URL-").append(langCodes[langCode]).toString());
		if(s == null || s.length() == 0 || s1 == null || s1.length() == 0)
			return false;
		if(menu)
		{
			if(s.indexOf("menu") >= 0)
				return true;
			return false;
		}
		if(s.indexOf("exit") >= 0)
			return true;
		return false;
	}

	private String getAppProperty2(String key)
	{
		return ((MIDlet)host.midlet).getAppProperty(key);
	}

	private static void loadLanguage(String path, String locale, int index)
	{
		int languageIndex = -1;
		try
		{
			// An unmatched locale falls back to language 0.
			if(languageIndex < 0 && (languageIndex = findLanguageIndex(locale)) == -1)
				languageIndex = 0;
			// bit 15 only marks a match on the language part of the locale
			langCode = (byte)(languageIndex & 0x7fff);
			String resource = (new StringBuffer()).append(path).append(".").append(langCodes[langCode]).toString();
			DataInputStream input = new DataInputStream(resource.getClass().getResourceAsStream(resource));
			int length;
			stringData = new byte[length = input.readInt()];
			int read = 0;
			while((read += input.read(stringData, read, length - read)) < length);
			input.close();
		}
		catch(IOException exception) { }
		// With caching on, all 562 strings are read once and the stream is dropped, after which
		// getString uses only the cache.
		stringStream = new DataInputStream(new ByteArrayInputStream(stringData));
		collectGarbage();
		if(Device.cacheStrings)
		{
			cachedStrings = new String[562];
			for(int id = 0; id < cachedStrings.length; id++)
				cachedStrings[id] = readString(id);

			try
			{
				stringStream.close();
			}
			catch(Exception exception) { }
			stringStream = null;
		}
		Device.setAzerty(langCode == 1);
	}

	/**
	 * Matches the locale, or the device locale when it is null, against langCodes ignoring case.
	 * Without an exact match, the first entry with the same two-letter prefix is returned with bit
	 * 15 set, so "fr-CA" gives 1 | 0x8000 = 32769.
	 */
	private static int findLanguageIndex(String locale)
	{
		int found = -1;
		try
		{
			if(locale == null)
				locale = System.getProperty("microedition.locale");
		}
		catch(Exception exception)
		{
			locale = null;
		}
		if(locale != null)
		{
			for(int language = 0; language < langCodes.length; language++)
				if(langCodes[language].toLowerCase().compareTo(locale.toLowerCase()) == 0)
				{
					found = language;
					break;
				}

			if(found == -1)
			{
				for(int language = 0; language < langCodes.length; language++)
					if(langCodes[language].toLowerCase().substring(0, 2).compareTo(locale.toLowerCase().substring(0, 2)) == 0)
						return language | 0x8000;

			}
		}
		return found;
	}

	private static String readString(int id)
	{
		try
		{
			// Ids 0 to 2 come from the built-in rows, and table entries start at id 3.
			if(id <= 2)
				return localizedText[id][langCode];
			id -= 3;
			// the string table starts with one offset per entry
			stringStream.reset();
			// Seeks to the four-byte entry for the id, reads the offset, skips it and two more
			// bytes, then reads a UTF string; entry 2, for id 5, sits at byte 8.
			stringStream.skip(id << 2);
			stringStream.skip(stringStream.readInt());
			stringStream.skip(2L);
			return stringStream.readUTF();
		}
		catch(IOException exception)
		{
			return null;
		}
	}
}
