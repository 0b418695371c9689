/*
 * Runs one slot machine screen for machine levels 0 to 4. The constructor loads that level's
 * images and sprites, shuffles its reel strip into three reels and sets the credit target. A spin
 * starts with setGamePhase(1), which picks stop positions, plans each reel's travel and takes the
 * bet. From then on paintReelSymbols calls updateReels once per paint, so reel motion and the
 * phases 1 (spinning), 2 (win lights), 3 (pause), 0 (idle) and 4 (talk bubble) move forward only
 * as frames are painted. When the reels settle, evaluateWins scores the visible 3x3 symbols
 * against payTable through reelLayouts, and paintWinText later adds the win to credits. The paint
 * methods read shared state such as gamePhase, gameState, winTier and credits, and painting clears
 * flags like talkActive when their animations end.
 */
package game.slots;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import z.playw.slotmachine.Mid;

public final class SlotMachineScreen
{
	/**
	 * Draws the per-row reel lights on levels 0 and 1; the time passed for each row is lineLit[c]
	 * * 110, so a lit row (1) and an unlit row (0) get different animation times.
	 */
	private AnimatedSprite lightSprite;
	private AnimatedSprite lightSprite2;
	private AnimatedSprite sidelightSprite;
	private AnimatedSprite effectSprite;
	private AnimatedSprite barSprite;
	private AnimatedSprite ledSprite;
	private AnimatedSprite powerSprite;
	private AnimatedSprite interfaceSprite;
	private AnimatedSprite handSprite;
	private AnimatedSprite buttonSprite;
	private AnimatedSprite crossSprite;



	/**
	 * Frame index for handSprite: paintReelArea sets it to 1 while a bar or talk button animation
	 * plays and back to 0 when that animation finishes.
	 */
	public int lightState;

	/**
	 * Set by resetRound at each spin start; paintReelArea clears it once the talk button's
	 * playOnce reports 0.
	 */
	public boolean talkActive;
	/**
	 * Cleared by paintReelArea when the left bar's playOnce returns 0; while set, lightState is
	 * held at 1.
	 */
	public boolean leftBarAnimating;
	/**
	 * Cleared by paintReelArea when the right bar's playOnce returns 0; while set, lightState is
	 * held at 1.
	 */
	public boolean rightBarAnimating;



	/**
	 * Base names of the resources loaded in the constructor, which picks them by position, so
	 * reordering this array changes which file each sprite gets.
	 */
	private final String[]	spriteNames			= {"light", "sidelight", "effect", "wheel", "bar", "led", "coinA", "power", "interface", "hand",
										"button", "cross"};

	// one row of payouts per bet level
	private final int[][][]	payTable			= {
													// Level 1
													{
													{600, 300, 150, 75, 50, 25, 5},
													{1200, 600, 300, 150, 100, 50, 10},
													{1800, 900, 450, 225, 150, 75, 15}
													},
													// Level 2
													{
													{250, 150, 100, 50, 25, 25, 20, 0},
													{450, 250, 200, 150, 75, 75, 40, 60},
													{750, 500, 400, 350, 300, 300, 80, 250}
													},
													// Level 3
													{
													{250, 150, 100, 50, 40, 30, 20, 0},
													{450, 250, 200, 150, 125, 100, 85, 60},
													{750, 500, 400, 350, 300, 250, 200, 120}
													},
													// Level 4
													{
													{100, 80, 70, 50, 40, 20, 10},
													{150, 125, 100, 75, 50, 40, 20},
													{200, 175, 150, 125, 100, 80, 40},
													{350, 300, 250, 200, 150, 125, 100},
													{600, 500, 450, 350, 300, 250, 200}
													},
													// Level 5
													{
													{100, 80, 70, 50, 40, 20, 10},
													{150, 125, 100, 75, 50, 40, 20},
													{200, 175, 150, 125, 100, 80, 40},
													{350, 300, 250, 200, 150, 125, 100},
													{600, 500, 450, 350, 300, 250, 200}
													}
												};

	/**
	 * Per level, the symbol id for each pay table row. countPayout maps a symbol to the first
	 * column holding it and reads that column of payTable, so symbol 5 on level 0 (index 3) pays
	 * 75 at bet 1. Levels 1 and 2 have an eighth entry used for pair wins.
	 */
	private final int[][]	reelLayouts			= {
													{2, 3, 4, 5, 6, 5, 4},
													{4, 3, 2, 1, 7, 6, 5, 6},
													{1, 2, 6, 5, 3, 4, 7, 3},
													{7, 2, 3, 4, 5, 6, 1},
													{6, 7, 2, 1, 3, 5, 4}
												};




	/*
	 * State varaibles
	 */
	private int					animCounter;
	/**
	 * Per-row light values that paintReelArea uses as animation times (times 110); updateReels
	 * rewrites them each frame according to the phase.
	 */
	private int[]				lineLit				= new int[3];
	/**
	 * Set to 15, 10 or 5 by evaluateWins for a winning row and decremented each frame of phase 2;
	 * its parity makes the row light blink. The other two row timers work the same, and both
	 * diagonals on levels 3 and 4 share lineThreeState.
	 */
	private int					lineOneState;			// line count down timer
	private int					lineTwoState;
	private int					lineThreeState;

	/**
	 * Frames left in phase 2; evaluateWins sets it to 15, 10 or 5, and phase 3 begins when it
	 * reaches 0.
	 */
	private int					phaseTimer;
	/**
	 * Frames left in phase 3, set in phase 2 from the win tier: 30, 20 or 10.
	 */
	private int					pauseTimer;
	private int					winTier;				// winSymbol amount level. Used for animations
	/**
	 * Winning symbol id per line or 0: indices 0 to 2 are the rows, 3 and 4 the diagonals used on
	 * levels 3 and 4.
	 */
	private int[]				lineSymbols			= new int[5];
	/**
	 * Pixels per frame the girl image slides in phase 4; the bubble moves twice as far per frame.
	 */
	private int					slideStep			= 20;
	private int					girlShownX			= 0;

	/**
	 * 1-based bet level. It picks payTable row betLevel - 1, sets the bet to betLevel * 5 (doubled
	 * by bonusMultiplier), and on levels 2 and 4 it is the number of lines that pay.
	 */
	public int					betLevel			= 1;
	/**
	 * 1-based; picks which betPositions x the hand sprite sits under.
	 */
	public int					selectedLine		= 1;
	/**
	 * 0 or 1, added to 1 as a factor on every prize and on the bet, so 1 doubles both.
	 * requestStop(true) sets it in gameState 1, and the next scored spin resets it to 0.
	 */
	public int					bonusMultiplier;
	/**
	 * Lets gameState 7 be raised at most once, on the first win while SlotGameCanvas.progressLevel
	 * is -1.
	 */
	public boolean				bonusTriggered;
	/**
	 * In the bonus round, true from a stop press until that reel settles, so further presses are
	 * ignored and reels stop one at a time.
	 */
	public boolean				reelsBusy;

	/**
	 * Index into messageIds for the talk bubble, or -1 for none; any other value in phase 0 moves
	 * the screen to phase 4. Starting at 0 makes the screen open on message 0's bubble.
	 */
	public int					gameState			= 0;

	/**
	 * String ids indexed by gameState; for state 6 paintTalkBubble adds randomOffset (0 to 5), so
	 * the id runs from 44 to 49.
	 */
	private final int[]			messageIds			= {40, 41, 42, 51, 52, 50, 44, 53, 54};
	private int					randomOffset;	 										// a string offset so the same bonus phrase is not repeated

	private Image				backgroundImage;
	private Image				wheelImage;
	/**
	 * Four strips scrolled by paintSideLights; the constructor loads three images and reuses the
	 * third for the fourth.
	 */
	private Image[]				lineImages			= new Image[4];
	/**
	 * Start x of each strip on the top band, which moves left by lineSpeed pixels per frame.
	 */
	private int[]				lineLeftX			= {138, 180, 170, 210};
	/**
	 * Start x of each strip on the bottom band, which moves right by the same amount.
	 */
	private int[]				lineRightX			= {-38, 60, 30, 10};
	private int[]				lineY				= {10, 47, 38, 25};
	private int					lineYOffset			= 150;
	private int[]				lineSpeed			= {10, 20, 15, 15};
	/**
	 * Frame counter per strip, shared by its top and bottom copies and reset when either copy
	 * leaves the screen.
	 */
	private int[]				lineScrollPos		= new int[4];
	/**
	 * Winning-line flags, three rows then two diagonals; set by evaluateWins, cleared by
	 * resetRound, and read by paintStatusBar to blink the line buttons in phase 2.
	 */
	private boolean[]			winLines			= {false, false, false, false, false};
	/**
	 * Indexed by symbol id minus 1, since reel ids run from 1 to 7.
	 */
	private Image[]				symbolImages		= new Image[7];

	/**
	 * Source strip per level; copyReelStrip shuffles it into each of the three reels. The shuffle
	 * rearranges this array in place, so it changes further on every reshuffle.
	 */
	private final int[][]		reelStrips			= {
															// Level 1
															{2, 3, 4, 3, 4, 5, 5, 6, 6, 5, 5, 2},
															// Level 2
															{4, 4, 6, 7, 3, 2, 6, 5, 7, 1, 1, 7, 2, 5, 5, 6, 1, 3},
															// Level 3
															{1, 1, 2, 2, 6, 6, 6, 5, 5, 5, 4, 4, 4, 3, 3, 7, 7, 7},
															// Level 4
															{7, 7, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 1, 1, 1},
															// Level 5
															{6, 6, 7, 7, 2, 2, 1, 1, 1, 3, 3, 3, 5, 5, 5, 4, 4, 4}
														};

	/**
	 * Current symbol order of each reel, allocated in the constructor at the strip's length and
	 * refilled on each reshuffle.
	 */
	private int[][]				reelContents		= new int[3][];
	/**
	 * Symbols per reel; reel indices are taken modulo this.
	 */
	private int					symbolCount;
	/**
	 * 0 idle, 1 spinning, 2 win lights, 3 pause after a win, 4 talk bubble; updateReels switches
	 * on it each frame.
	 */
	public int					gamePhase;


	private boolean[]			reelStopped			= new boolean[3];									// a flag to let the arriving code know which reel is stopped

	/**
	 * Strip index each reel should land on in the center row, chosen by setGamePhase(1).
	 */
	private int[]				stopPositions		= new int[3];

	/**
	 * Indexed [reel][row], row 0 above the center, 1 the center and 2 below; refreshed on every
	 * paint and read by evaluateWins.
	 */
	private int[][]				visibleSymbols		= new int[3][3];									// the symbols that are visible to the player

	/**
	 * Only [reel][0] is written: the strip index drawn above the center, which bonus stops use as
	 * the next landing index.
	 */
	private int[][]				reelStopRows		= new int[3][3];									// gives us a handle on where the reels are right now

	/**
	 * Pixel scroll position per reel, kept in 0 to reelStripLength - 1 by advanceReel; an offset
	 * of n * symbolHeight is the resting position for strip index n in the center row.
	 */
	private int[]				reelOffsets			= new int[3];

	/**
	 * Remaining full-speed frames, frames at speed minus one, and frames of the decelerating tail;
	 * setReelStop fills all three so the reel lands exactly on its target.
	 */
	private int[]				reelSpinLaps		= new int[3];
	private int[]				reelSlowSteps		= new int[3];
	private int[]				reelBounceSteps		= new int[3];

	private static final int[]	fastSpinSteps		= {13, 14, 15};										// the number of pixels arriving reels move each update

	/**
	 * Pixels per frame of reels held spinning during the bonus round.
	 */
	private static final int[]	holdSteps			= {2, 2, 2};

	private static final int[]	slowSteps			= {1, 1, 1};										// the number of pixels arriving reels move each update in bonus mode

	/**
	 * True for reels spinning freely in the bonus round until a press or the countdown releases
	 * them.
	 */
	private boolean[]			reelHeld			= {false, false, false};
	private int					symbolWidth;

	private int					symbolHeight;

	/**
	 * Size of the reel window clip used by paintReelSymbols.
	 */
	private int					reelClipWidth		= 120;
	private int					reelClipHeight		= 51;

	/**
	 * Total strip height in pixels, symbolCount * symbolHeight; reel offsets wrap at this value.
	 */
	private int					reelStripLength;

	/**
	 * When true, paintReelSymbols leaves the reels where they are and paintReelArea passes time 0
	 * to its sprites.
	 */
	public boolean				skipAnimations;
	/**
	 * When true there is no credit target: the status bar shows credits alone and phase 3 caps
	 * credits at 99990.
	 */
	public boolean				hideTargetAmount;
	/**
	 * True during the bonus round, started by a spin taken when bonusSpinCount is 5 and ended when
	 * all three reels have stopped.
	 */
	public boolean				bonusActive;
	/**
	 * Set when the bonus round begins, so the next winning spin raises gameState 6.
	 */
	public boolean				bonusPending;
	/**
	 * Frames left in the bonus round; at 0 every unstopped reel is released toward its next
	 * symbol. It also picks powerSprite frames 6 to 10 (6 + 149 / 30 = 10 at the start).
	 */
	private int					bonusCountdown		= 149;

	/**
	 * Winning spins since the last bonus, shown as powerSprite frame 0 to 5; at 5 the next spin
	 * starts the bonus round, and it returns to 0 when that round ends.
	 */
	private int					bonusSpinCount		= 0;
	private int					machineLevel;
	/**
	 * Player balance; starts at 100 unless the constructor carries over earlier credits.
	 */
	public long					credits				= 100;
	/**
	 * Credits needed to clear this level, set by level in the constructor from 2000 to 6000.
	 */
	private long				targetAmount;
	private Image				coinImage;
	private Image				girlImage;
	private Image				talkImage;
	private int					girlX;
	/**
	 * Starts at 177, just right of the 176-pixel screen, so the bubble slides in from off screen.
	 */
	private int					talkX				= 177;
	/**
	 * symbolIndex % 3 of the middle reel, updated on each paint; picks which row light is on while
	 * reels spin.
	 */
	private int					centerRow;

	/**
	 * Prize of the last spin; zeroed by resetRound and added to credits by paintWinText.
	 */
	private int					winAmount;
	/**
	 * Spins taken; the first spin uses the constructor's shuffle and later spins reshuffle.
	 */
	private int					spinCounter;
	private Random				random;
	private int					pulseOffset;
	/**
	 * x of the three wheel images, then their shared y.
	 */
	private int[]				wheelPositions		= {44, 76, 107, 76};
	/**
	 * Position of the credits text in the status bar, which is also where the flying win text
	 * ends.
	 */
	private int					creditsTextX		= 116;
	private int					creditsTextY		= 2;
	/**
	 * Current position of the flying win text, reset to the win column of textPositions by
	 * resetRound.
	 */
	private int					winTextX;
	private int					winTextY;
	/**
	 * 0 while the win text flies; after it lands it counts frames up to 11, blinking the credits
	 * text, then resets.
	 */
	private int					winAnimFrame;
	private boolean				showWinText;
	/**
	 * Per level: y of each of the three rows, then the x of the left and right light columns.
	 */
	private int[][]				iconPositions		= {
															{80, 95, 117, 14, 136},
															{80, 97, 115, 21, 136},
															{78, 93, 115, 18, 138},
															{79, 96, 116, 33, 135},
															{79, 96, 116, 34, 135}
														};
	/**
	 * Only levels 0 and 2 have entries: two x positions and a y for the big-win effect; level 2
	 * takes its y from level 0's entry.
	 */
	private int[][]				payoutPositions		= {
															{32, 86, 70},
															{},
															{35, 86, 70},
															{},
															{}
														};
	/**
	 * x and y of the LED badge per level.
	 */
	private int[][]				badgePositions		= {
															{47, 34},
															{47, 130},
															{44, 39},
															{44, 133},
															{57, 21}
														};
	private int[]				buttonXs			= {38, 84, 101, 118};
	/**
	 * x of the left and right side lights on level 0, then their shared y.
	 */
	private int[]				lineXs				= {19, 138, 35};
	/**
	 * Per level: x of the three bar buttons, then their y; the hand sprite is placed under entry
	 * selectedLine - 1.
	 */
	private int[][]				betPositions		= {
															{18, 41, 66, 154},
															{31, 60, 87, 154},
															{25, 55, 87, 155},
															{57, 81, 106, 170},
															{61, 81, 101, 157}
														};
	private int					symbolGap			= 15;
	/**
	 * Talk button x and y for levels other than 2, then x and y for level 2.
	 */
	private int[]				talkButtonPositions	= {150, 152, 201, 228};
	/**
	 * Bottom-left and bottom-right anchors for the two labels shown in gameState 1.
	 */
	private int[][]				arrowPositions		= {
															{10, 205},
															{166, 205}
														};
	/**
	 * Level 0 draws black scanlines every 2 pixels from y 2 while y stays below this value minus
	 * 5.
	 */
	private int					paytableRowLimit	= 36;
	/**
	 * Six x, y pairs for the level 1 win lamps, frame c at pair c.
	 */
	private int[]				winLampPositions	= {0, 89, -4, 5, 45, 0, 161, 89, 131, 5, 88, 0};
	/**
	 * Six x, y pairs for the level 3 lamps, frame c at pair c.
	 */
	private int[]				bonusLampPositions	= {0, 0, 88, 0, 0, 58, 167, 58, 10, 20, 150, 20};
	/**
	 * Two x, y pairs for the level 4 side sprites.
	 */
	private int[]				bonusTextPositions	= {18, 105, 148, 105};
	/**
	 * x where the bubble stops, putting its right edge at the screen edge; computed in the
	 * constructor.
	 */
	private int					talkShownX;
	/**
	 * y that puts the girl image's bottom at the 208-pixel screen bottom; talkBottomY does the
	 * same for the bubble.
	 */
	private int					girlBottomY;
	private int					talkBottomY;
	/**
	 * Set by requestStop and cleared by resetRound; in phase 4 it turns the slide-in into a
	 * slide-out.
	 */
	private boolean				stopRequested;
	/**
	 * Per level: x of the bet, win and credits columns, then their shared y; the labels are drawn
	 * 10 pixels above.
	 */
	private int[][]				textPositions		= {
															{32, 75, 122, 135},
															{32, 75, 119, 58},
															{35, 75, 117, 136},
															{31, 75, 119, 57},
															{38, 75, 118, 50}
														};



	/**
	 * Heights of the dark bands painted by paintSideLights at the top and from bottomPanelY down.
	 */
	private int					topPanelHeight		= 69;
	private int					bottomPanelHeight	= 80;
	private int					bottomPanelY		= 132;

	private int					reelClipX			= 47;
	private int					reelClipY			= 86;

	/**
	 * Selects the second page of the pay table on levels 1 to 4.
	 */
	public boolean				lowerRowsShown;
	/**
	 * x of the symbol column, then of the three payout columns.
	 */
	public int[]				columnXs			= {5, 61, 95, 134};
	public int					panelWidth			= 170;
	public int					rowStartY			= 31;
	public int					panelY				= 2;
	public int					rowHeight			= 15;
	public int					headerHeight		= 20;
	public int					rowGap				= 5;
	/**
	 * Centers the 170-pixel panel on the 176-pixel screen: (176 - 170) / 2 = 3.
	 */
	public int					panelX				= (176 - panelWidth) / 2;
	/**
	 * Extra y added to every payout number in the pay table.
	 */
	public int					rowScrollOffset		= 0;

	



	/**
	 * Fills the top and bottom bands, then scrolls each strip left on the top band and right on
	 * the bottom band. Example: strip 0 is drawn at x = 138 - 10 * n on top and -38 + 10 * n
	 * below, where n is lineScrollPos[0].
	 */
	public final void paintSideLights(Graphics g)
	{
		g.setColor(0x111111);
		g.fillRect(0, 0, 176, topPanelHeight);

		g.fillRect(0, bottomPanelY, 176, bottomPanelHeight);

		int x;
		for (int i = 0; i < lineImages.length; i++)
		{
			x = lineLeftX[i] - (lineSpeed[i] * lineScrollPos[i]);
			// Once a copy is fully off screen the shared counter restarts; this frame still draws
			// at the old x and the increment below means the next frame starts one step in.
			if (x < -lineImages[i].getWidth())
			{
				lineScrollPos[i] = 0;
			}
			g.drawImage(lineImages[i], x, lineY[i], Graphics.TOP | Graphics.LEFT);

			x = lineRightX[i] + (lineSpeed[i] * lineScrollPos[i]);
			if (x > lineImages[i].getWidth() + 176)
			{
				lineScrollPos[i] = 0;
			}
			g.drawImage(lineImages[i], x, lineY[i] + lineYOffset, Graphics.TOP | Graphics.LEFT);

			lineScrollPos[i]++;
		}

		buttonSprite.draw(g, 0, System.currentTimeMillis(), 78, 138, true);
		
	}

	public final void paintReelArea(Graphics g)
	{
		// A time of 0 freezes every sprite animation drawn below when skipAnimations is set.
		final long elapsedTime = skipAnimations ? 0 : System.currentTimeMillis();

		g.drawImage(backgroundImage, -1, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

		for (int c = 0; c < 3; c++)
		{
			g.drawImage(wheelImage, wheelPositions[c], wheelPositions[3], Graphics.TOP | Graphics.LEFT);
		}

		// Levels 0 and 1 draw a light beside each row on both sides. The frame is c plus a base:
		// level 0 uses base 0 on the left and 3 on the right, level 1 uses 6 on both, so row 1 on
		// level 0 shows frames 1 and 4.
		if (machineLevel < 2)
		{
				for (int c = 0; c < 3; c++) {
					int letterIndex = machineLevel * 3;
					if (machineLevel == 4) {
						letterIndex = 9;
					}
					if (machineLevel > 0) {
						letterIndex += 3;
					}
					lightSprite.draw(g, c + letterIndex, lineLit[c] * 110,
							iconPositions[machineLevel][3],
							iconPositions[machineLevel][c], true);

					if (machineLevel == 0) {
						letterIndex += 3;
					}
					lightSprite.draw(g, c + letterIndex, lineLit[c] * 110,
							iconPositions[machineLevel][4],
							iconPositions[machineLevel][c], true);
				}
		}

		// The idle badge shows only with no win tier and outside the bonus round; tier frames are
		// drawn further down.
		if (winTier == 0 && !bonusActive)
		{
			ledSprite.draw(g, machineLevel == 1 ? 4 : 0, elapsedTime, badgePositions[machineLevel][0], badgePositions[machineLevel][1], true);
		}

		// Each level owns three bar frames from machineLevel * 3 + 2: left, right and the one by
		// the talk button. playOnce returning 0 ends an animation, clearing its flag and
		// lightState so later frames draw the still frame.
		if (leftBarAnimating)
		{
			lightState = 1;
			int status =
					barSprite.playOnce(g, machineLevel * 3 + 2, elapsedTime, betPositions[machineLevel][0], betPositions[machineLevel][3], (byte) 0, true);
			if (status == 0)
			{
				lightState = 0;
				leftBarAnimating = false;
			}
		}
		else
		{
			barSprite.draw(g, machineLevel * 3 + 2, 0, betPositions[machineLevel][0], betPositions[machineLevel][3], false);
		}

		if (rightBarAnimating)
		{
			lightState = 1;
			int status =
					barSprite.playOnce(g, machineLevel * 3 + 3, elapsedTime, betPositions[machineLevel][1], betPositions[machineLevel][3], (byte) 0, true);
			if (status == 0)
			{
				lightState = 0;
				rightBarAnimating = false;
			}
		}
		else
		{
			barSprite.draw(g, machineLevel * 3 + 3, 0, betPositions[machineLevel][1], betPositions[machineLevel][3], false);
		}

		// Level 2's side light only animates at tier 3; otherwise it is drawn at time 0.
		if (machineLevel == 2)
		{
			if (winTier > 2)
			{
				sidelightSprite.draw(g, 0, elapsedTime, 158, 249, true);
			}
			else
			{
				sidelightSprite.draw(g, 0, 0, 158, 249, true);
			}
		}

		// The talk button animation plays once per spin after resetRound sets talkActive; level 2
		// uses frame 0 at the second talkButtonPositions pair, other levels frame 1 at the first
		// pair.
		if (talkActive)
		{
			lightState = 1;
			barSprite.draw(g, machineLevel * 3 + 4, elapsedTime, betPositions[machineLevel][2], betPositions[machineLevel][3], false);
			boolean talkDone;
			if (machineLevel == 2)
			{
				talkDone = barSprite.playOnce(g, 0, elapsedTime, talkButtonPositions[2], talkButtonPositions[3], (byte) 0, true) == 0;
			}
			else
			{
				talkDone = barSprite.playOnce(g, 1, elapsedTime, talkButtonPositions[0], talkButtonPositions[1], (byte) 0, true) == 0;
			}
			if (talkDone)
			{
				talkActive = false;
				lightState = 0;
			}
		}
		else
		{
			if (machineLevel == 2)
			{
				barSprite.draw(g, 0, 0, talkButtonPositions[2], talkButtonPositions[3], false);
			}
			else
			{
				barSprite.draw(g, 1, 0, talkButtonPositions[0], talkButtonPositions[1], false);
			}
			barSprite.draw(g, machineLevel * 3 + 4, 0, betPositions[machineLevel][2], betPositions[machineLevel][3], false);
		}

		switch (machineLevel)
		{
			case 0:
				// At tier 3 animCounter steps each frame; scanlines are drawn only below 2 and the
				// counter wraps after passing 5, so they appear on 1 frame in 6. Outside tier 3
				// the counter stops, and the lines stay on only if it rests below 2.
				if (winTier == 3 && !skipAnimations)
				{
					animCounter++;
				}

				if (animCounter < 2)
				{
					for (int y = 2; y < paytableRowLimit - 5; y += 2)
					{
						g.setColor(0x000000);
						g.drawLine(20, y, 156, y);
					}
				}
				else
				{
					if (animCounter > 5)
					{
						animCounter = 0;
					}
				}

				// From tier 2 up the side lights switch to frames 2 and 3.
				if (winTier > 1)
				{
					sidelightSprite.draw(g, 2, elapsedTime, lineXs[0], lineXs[2], true);
					sidelightSprite.draw(g, 3, elapsedTime, lineXs[1], lineXs[2], true);
				}
				else
				{
					sidelightSprite.draw(g, 0, elapsedTime, lineXs[0], lineXs[2], true);
					sidelightSprite.draw(g, 1, elapsedTime, lineXs[1], lineXs[2], true);
				}

				if (winTier > 0 && winTier < 3)
				{
					ledSprite.draw(g, 2, elapsedTime, badgePositions[machineLevel][0], badgePositions[machineLevel][1], true);
				}

				if (winTier == 3)
				{
					ledSprite.draw(g, 1, elapsedTime, badgePositions[machineLevel][0], badgePositions[machineLevel][1], true);
					effectSprite.draw(g, 0, elapsedTime, payoutPositions[0][0], payoutPositions[0][2], true);
					effectSprite.draw(g, 1, elapsedTime, payoutPositions[0][1], payoutPositions[0][2], true);
				}
				break;
			case 1:
				// Tier 3 on level 1 fades in red lines: red is animCounter * 40 capped at 255
				// (full from count 7), drawn for counts 1 to 14, and the counter resets once it
				// passes 15, a 16-frame cycle.
				if (winTier == 3)
				{
					if (!skipAnimations)
					{
						animCounter++;
					}

					if (animCounter < 15)
					{
						int r = animCounter * 40;
						if (r > 255)
						{
							r = 255;
						}
						// red flashing lights on a big win
						g.setColor(r, 0, 0);
						SlotGameCanvas.drawDot(g, 117, 56, 1);
						SlotGameCanvas.drawDot(g, 131, 57, 1);
						g.drawLine(4, 28, 4, 33);
						g.drawLine(235, 28, 235, 33);
						g.drawLine(19, 33, 19, 36);
						g.drawLine(20, 34, 20, 39);
						g.drawLine(220, 33, 220, 36);
						g.drawLine(221, 34, 221, 39);
					}
					else
					{
						if (animCounter > 15)
						{
							animCounter = 0;
						}
					}

				}
				// Lamps animate only from tier 2; below that they are drawn at time 0.
				long animationTime = winTier > 1 ? elapsedTime : 0;
				for (int c = 0; c < 6; c++)
				{
					sidelightSprite.draw(g, c, animationTime, winLampPositions[c * 2], winLampPositions[c * 2 + 1], true);
				}
				break;
			case 2:
				animationTime = winTier > 1 ? elapsedTime : 0;
				int pulseX = 13 + pulseOffset;
				lightSprite2.draw(g, 0, animationTime, pulseX, 0, true);

				if (winTier == 3)
				{
					effectSprite.draw(g, 0, elapsedTime, payoutPositions[2][0], payoutPositions[0][2], true);
					effectSprite.draw(g, 0, elapsedTime, payoutPositions[2][1], payoutPositions[0][2], true);
				}
				break;
			case 3:
				animationTime = winTier > 1 ? elapsedTime : 0;
				for (int c = 0; c < 6; c++)
				{
					sidelightSprite.draw(g, c, animationTime, bonusLampPositions[c * 2], bonusLampPositions[c * 2 + 1], true);
				}
				break;
			case 4:
				animationTime = winTier > 1 ? elapsedTime : 0;
				lightSprite2.draw(g, 0, animationTime, 27, 5, true);
				for (int i = 0; i < 2; i++)
				{
					sidelightSprite.draw(g, i, animationTime, bonusTextPositions[i * 2], bonusTextPositions[i * 2 + 1], true);
				}
				break;
		}

		// Levels 1 to 4 draw their tier badge frames here; level 1 uses its own frame numbers, 5
		// and 3, the others 1 and 2.
		if (machineLevel != 0)
		{
			if (winTier > 0 && winTier < 3)
			{
				ledSprite.draw(g, machineLevel == 1 ? 5 : 1, elapsedTime, badgePositions[machineLevel][0], badgePositions[machineLevel][1], true);
			}

			if (winTier == 3)
			{
				ledSprite.draw(g, machineLevel == 1 ? 3 : 2, elapsedTime, badgePositions[machineLevel][0], badgePositions[machineLevel][1], true);
			}
		}

		// The hand sits 6 pixels right of the selected bet button and 4 below; its frame is
		// lightState, so it changes while a button animates.
		handSprite.draw(g, lightState, 0, betPositions[machineLevel][selectedLine - 1] + 6, betPositions[machineLevel][3] + 4, true);
	}





	/*
	 * Reel painting code
	 * @param g Graphics context to paint the reels
	 */
	public final void paintReelSymbols(Graphics g)
	{
		// Advances the reels through updateReels before drawing unless skipAnimations is set, so
		// reel motion and every game phase move one step per paint.
		try
		{
			g.setClip(0, 0, 176, 208);

			if (!skipAnimations)
			{
				updateReels();
			}

			g.setColor(0xffffff);

			if (!bonusActive)
			{
				SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.strings[62], textPositions[machineLevel][0], textPositions[machineLevel][3] - 10, 18, 18,
						Graphics.TOP | Graphics.LEFT);
				SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.strings[63], textPositions[machineLevel][1], textPositions[machineLevel][3] - 10, 18, 18,
						Graphics.TOP | Graphics.LEFT);
				SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.strings[64], textPositions[machineLevel][2], textPositions[machineLevel][3] - 10, 18, 18,
						Graphics.TOP | Graphics.LEFT);

				// Shows the same bet setGamePhase(1) will take: betLevel * 5 * (bonusMultiplier +
				// 1), capped at credits; bet 3 with the multiplier shows 30.
				int showBet = betLevel * 5 * (bonusMultiplier + 1);
				if (showBet > credits)
				{
					showBet = (int) credits;
				}

				SlotGameCanvas.largeFont.drawBoxed(g, "" + showBet, textPositions[machineLevel][0], textPositions[machineLevel][3], 18, 55, Graphics.TOP
						| Graphics.LEFT);
				SlotGameCanvas.largeFont.drawBoxed(g, "" + winAmount, textPositions[machineLevel][1], textPositions[machineLevel][3], 18, 55, Graphics.TOP
						| Graphics.LEFT);
				SlotGameCanvas.largeFont.drawBoxed(g, "" + credits, textPositions[machineLevel][2], textPositions[machineLevel][3], 18, 55, Graphics.TOP
						| Graphics.LEFT);
			}

			// The clip starts 10 pixels above reelClipY so the row above the center is partly
			// visible.
			g.setClip(reelClipX, reelClipY - 10, reelClipWidth, reelClipHeight);
			for (int col = 0; col < 3; col++)
			{
				// Adding half a symbol rounds the offset to the nearest strip index. Example with
				// 30-pixel symbols: offset 50 becomes 65, index 2, drawn 5 pixels below reelClipY;
				// growing offsets move symbols down and bring higher indices in from above.
				int offset = reelOffsets[col] + symbolHeight / 2;
				int left = reelClipX + col * (symbolWidth + symbolGap);
				int symbolIndex = offset / symbolHeight;
				int centerIndex = symbolIndex % symbolCount;
				int symbolTopOffset = offset % symbolHeight;
				int centerY = reelClipY + symbolTopOffset;

				visibleSymbols[col][1] = reelContents[col][centerIndex];
				g.drawImage(symbolImages[visibleSymbols[col][1] - 1], left, centerY, Graphics.TOP | Graphics.LEFT);

				// The next strip index is drawn above the center, 2 pixels apart.
				int aboveIndex = (centerIndex + 1) % symbolCount;

				int aboveY = centerY - symbolHeight - 2;
				visibleSymbols[col][0] = reelContents[col][aboveIndex];
				reelStopRows[col][0] = aboveIndex;
				g.drawImage(symbolImages[visibleSymbols[col][0] - 1], left, aboveY, Graphics.TOP | Graphics.LEFT);

				// Adding the reel length before subtracting 1 keeps the index non-negative when
				// the center is index 0.
				int belowIndex = (centerIndex + reelContents[col].length - 1) % symbolCount;

				int belowY = centerY + symbolHeight + 1;
				visibleSymbols[col][2] = reelContents[col][belowIndex];
				g.drawImage(symbolImages[visibleSymbols[col][2] - 1], left, belowY, Graphics.TOP | Graphics.LEFT);

				if (col == 1)
				{
					// Uses the unwrapped index, so centerRow cycles 0, 1, 2 as the middle reel
					// passes each symbol.
					centerRow = symbolIndex % 3;
				}
			}
		}
		catch (Exception e)
		{
			// painting errors are ignored
		}
	}

	/*
	 * Talk bubble painting code
	 * @param g Graphics context to paint the talk bubble
	 */
	public final void paintTalkBubble(Graphics g)
	{
		// Drawn only in phase 4; the text appears once the bubble has reached talkShownX.
		if (gamePhase != 4)
		{
			return;
		}

		g.setClip(0, 0, 176, 208);
		g.drawImage(girlImage, girlX, girlBottomY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(talkImage, talkX, talkBottomY, Graphics.TOP | Graphics.LEFT);

		if (talkX == talkShownX)
		{
			// gameState 6 adds randomOffset to its string id; every other state uses its id as
			// listed.
			if (gameState == 6)
			{
				SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.strings[messageIds[gameState] + randomOffset], 7, talkBottomY + 3, 172,
						talkImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.strings[messageIds[gameState]], 7, talkBottomY + 3, 172, talkImage.getHeight(),
						Graphics.TOP | Graphics.LEFT);
			}

			// In gameState 1 two labels replace the usual buttons; while that state holds,
			// requestStop(true) sets bonusMultiplier to 1 for the next spin.
			if (gameState == 1)
			{
				SlotGameCanvas.largeFont.drawString(g, SlotGameCanvas.strings[19], arrowPositions[0][0], arrowPositions[0][1], Graphics.BOTTOM | Graphics.LEFT);
				SlotGameCanvas.largeFont.drawString(g, SlotGameCanvas.strings[20], arrowPositions[1][0], arrowPositions[1][1], Graphics.BOTTOM | Graphics.RIGHT);
			}
			else
			{
				SlotGameCanvas.drawButtons(g, 1);
			}
		}
	}

	/*
	 * Paints the status bar, the line buttons and the flying win text
	 */
	public final void paintStatusBar(Graphics g)
	{
		// Outside the bonus round the power meter frame is bonusSpinCount (0 to 5); during it, 6 +
		// bonusCountdown / 30 counts down from 10 to 6.
		final long elapsedTime = System.currentTimeMillis();
		int indicatorIndex;

		g.setClip(0, 0, 176, 208);

		if (!bonusActive)
		{
			powerSprite.draw(g, bonusSpinCount, elapsedTime, 0, 0, true);
		}
		else
		{
			powerSprite.draw(g, 6 + bonusCountdown / 30, elapsedTime, 0, 0, true);
		}

		powerSprite.draw(g, 11, elapsedTime, 95, 0, true);

		// While winAnimFrame runs 1 to 10 after the win text lands, the credits are drawn only on
		// frames 3, 6 and 9, so they blink.
		if (winAnimFrame == 0 || (winAnimFrame % 3 == 0))
		{
			if (!hideTargetAmount)
			{
				SlotGameCanvas.largeFont.drawString(g, "$" + credits + "/" + targetAmount, creditsTextX, creditsTextY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				SlotGameCanvas.largeFont.drawString(g, "$" + credits, creditsTextX + 10, creditsTextY, Graphics.TOP | Graphics.LEFT);
			}
		}

		// The two interface sprites are hidden while the bubble is up and during the bonus round.
		if ((gamePhase != 4) && !bonusActive)
		{
			interfaceSprite.draw(g, 0, System.currentTimeMillis(), 5, 193, true);
			interfaceSprite.draw(g, 1, System.currentTimeMillis(), 159, 193, true);
		}

		// Active lines show only when idle with no pending message; in phase 2 only the winning
		// lines are drawn, blinking.
		if (gamePhase == 0 && gameState == -1)
		{
			paintActiveLines(g);
		}

		if (gamePhase == 2)
		{
			for (indicatorIndex = 0; indicatorIndex < winLines.length; indicatorIndex++)
			{
				if (!winLines[indicatorIndex])
				{
					continue;
				}
				paintLineButton(g, indicatorIndex + 1, true, elapsedTime);
			}
		}

		if (showWinText)
		{
			paintWinText(g);
		}
	}

	/**
	 * Level 0 marks the middle line only, level 1 all three rows, level 3 all five lines, and
	 * levels 2 and 4 as many lines as betLevel, the same lines evaluateWins pays.
	 */
	private void paintActiveLines(Graphics g)
	{
		int limit;

		switch (machineLevel)
		{
			case 0:
				paintLineButton(g, 2, false, 0);
				break;
			case 1:
				for (int i = 1; i < 4; i++)
				{
					paintLineButton(g, i, false, 0);
				}

				break;
			case 2:
			case 3:
			case 4:
				limit = machineLevel == 3 ? 5 : betLevel;
				for (int i = 1; i <= limit; i++)
				{
					paintLineButton(g, i, false, 0);
				}

				break;
		}
	}

	private void paintLineButton(Graphics g, int line, boolean blink, long elapsedTime)
	{
		switch (line)
		{
			case 1:
				crossSprite.draw(g, 0, elapsedTime, buttonXs[0], buttonXs[1], blink);
				break;
			case 2:
				crossSprite.draw(g, 0, elapsedTime, buttonXs[0], buttonXs[2], blink);
				break;
			case 3:
				crossSprite.draw(g, 0, elapsedTime, buttonXs[0], buttonXs[3], blink);
				break;
			case 4:
				crossSprite.draw(g, 1, elapsedTime, buttonXs[0], buttonXs[1], blink);
				break;
			case 5:
				crossSprite.draw(g, 2, elapsedTime, buttonXs[0], buttonXs[3], blink);
				break;
		}
	}

	/*
	 * Paints the pay table screen
	 */
	public final void paintPayTable(Graphics g)
	{
		int prizesToPaint = 0;
		final int width = 10;

		// Raises the row height to fit a symbol; the public field keeps the new value on later
		// calls.
		if (rowHeight < symbolHeight)
		{
			rowHeight = symbolHeight + 2;
		}

		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);
		g.setColor(0x454546);
		g.fillRect(panelX, panelY, panelWidth, headerHeight);
		g.fillRect(panelX, panelY + headerHeight + 2, panelWidth, 1);

		int startRow = 0;
		int rows = reelLayouts[machineLevel].length;

		// Levels 1 and 2 have eight rows, shown as rows 0 to 4 or, on the lower page, rows 5 to 7
		// (8 - 5 = 3 rows).
		if (machineLevel > 0 && machineLevel < 3)
		{
			startRow = lowerRowsShown ? 5 : 0;
			prizesToPaint = lowerRowsShown ? reelLayouts[machineLevel].length - 5 : 5;
			rows = prizesToPaint;
		}

		for (int y = 0; y < rows; y++)
		{
			g.fillRect(panelX, rowStartY + y * (rowHeight + rowGap), panelWidth, rowHeight);
			g.fillRect(panelX, rowStartY + y * (rowHeight + rowGap) - 3, panelWidth, 1);
			g.fillRect(panelX, rowStartY + y * (rowHeight + rowGap) + rowHeight + 2, panelWidth, 1);

			for (int x = 0; x < 3; x++)
			{
				if (machineLevel == 0)
				{
					// Level 0 rows 5 and 6 draw two symbols and one, for the pair-of-5 and
					// single-4 prizes evaluateWins pays on that level.
					if (x == 2 && y == 5 || (x > 0 && y == 6))
					{
						break;
					}
					g.drawImage(symbolImages[reelLayouts[machineLevel][y + startRow] - 1], columnXs[0] + x * symbolWidth, rowStartY + 1 + y
							* (rowHeight + rowGap), Graphics.TOP | Graphics.LEFT);
				}

				if (machineLevel == 1 || machineLevel == 2)
				{
					// Absolute row 7, the pair row, draws only two symbols on either page.
					if (y == 7 - startRow && x == 2)
					{
						break;
					}
					g.drawImage(symbolImages[reelLayouts[machineLevel][y + startRow] - 1], columnXs[0] + x * symbolWidth, rowStartY + 1 + y
							* (rowHeight + rowGap), Graphics.TOP | Graphics.LEFT);
				}

				if (machineLevel == 3 || machineLevel == 4)
				{
					g.drawImage(symbolImages[reelLayouts[machineLevel][y + startRow] - 1], columnXs[0] + x * symbolWidth, rowStartY + 1 + y
							* (rowHeight + rowGap), Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		// The lower page on levels 3 and 4 heads columns 2 and 3 with a coin and *4 or *5 for bet
		// levels 4 and 5; otherwise column c + 1 gets c + 1 coins, 5 pixels apart, for bet levels
		// 1 to 3.
		if (lowerRowsShown && machineLevel >= 3)
		{
			if (machineLevel > 2)
			{
				for (int i = 0; i < 2; i++)
				{
					g.drawImage(coinImage, columnXs[i + 2], panelY + 2, Graphics.TOP | Graphics.LEFT);
					SlotGameCanvas.smallFont.drawString(g, "*" + (i + 4), columnXs[i + 2] + coinImage.getWidth() + 5, panelY + 5,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		else
		{
			for (int c = 0; c < 3; c++)
			{
				for (int d = 3; d > 0; d--)
				{
					if (d - c <= 1)
					{
						g.drawImage(coinImage, columnXs[c + 1] + 5 * (d - 1), panelY + 2, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}

		// Levels 1 and 2 print five or three prize rows to match the symbol rows; other levels
		// print every column of the table.
		prizesToPaint = payTable[machineLevel][0].length;

		if (machineLevel > 0 && machineLevel < 3)
		{
			prizesToPaint = lowerRowsShown ? payTable[machineLevel][0].length - 5 : 5;
		}

		// The lower page on levels 3 and 4 prints payTable rows 3 and 4 (bet levels 4 and 5) under
		// columns 2 and 3; otherwise rows 0 to 2 go under columns 1 to 3, shifted by startRow.
		if (lowerRowsShown && machineLevel >= 3)
		{
			if (machineLevel > 2)
			{
				for (int i = 3; i < 5; i++)
				{
					for (int k = 0; k < payTable[machineLevel][0].length; k++)
					{
						SlotGameCanvas.smallFont.drawString(g, "" + payTable[machineLevel][i][k], columnXs[i - 1], rowStartY + 1 + k * (rowHeight + rowGap)
								+ rowScrollOffset, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
		else
		{
			for (int i = 1; i < 4; i++)
			{
				for (int k = 0; k < prizesToPaint; k++)
				{
					SlotGameCanvas.smallFont.drawString(g, "" + payTable[machineLevel][i - 1][k + startRow], columnXs[i], rowStartY + 1 + k
							* (rowHeight + rowGap) + rowScrollOffset, Graphics.TOP | Graphics.LEFT);
				}
			}
		}

		g.setColor(0xffffff);

		// Draws a five-line triangle, widths 10 down to 2, centered by (176 - width) >> 1; it
		// points up at the top on the lower page and down at the bottom otherwise. Level 0 has one
		// page and no triangle.
		for (int i = 0; i < 5; i++)
		{
			int lineWidth = width - 2 * i;
			int lineX = 176 - lineWidth >> 1;
			if (machineLevel != 0)
			{
				if (lowerRowsShown)
				{
					g.drawLine(lineX, 7 - i - 1, lineX + lineWidth - 1, 7 - i - 1);
				}
				else
				{
					g.drawLine(lineX, 191 + i, lineX + lineWidth - 1, 191 + i);
				}
			}
		}

		SlotGameCanvas.drawButtons(g, 4);
	}


	/**
	 * Moves the win text a tenth of the way from the win column toward the credits text each
	 * frame. Example on level 0: x steps (116 - 75) / 10 = 4 from 75 and y steps (135 - 2) / 10 =
	 * 13 from 135, so after 11 frames both are clamped to 116, 2.
	 */
	private void paintWinText(Graphics g)
	{
		int stepX = (creditsTextX - textPositions[machineLevel][1]) / 10;
		int stepY = (textPositions[machineLevel][3] - creditsTextY) / 10;

		// The amount is visible only while flying; after landing the blinking credits text takes
		// over.
		if (winAnimFrame == 0)
		{
			SlotGameCanvas.smallFont.drawString(g, "$" + winAmount, winTextX, winTextY, Graphics.TOP | Graphics.LEFT);
		}

		if (winTextX != creditsTextX)
		{
			winTextX = winTextX + stepX;
		}
		if (winTextX > creditsTextX)
		{
			winTextX = creditsTextX;
		}

		if (winTextY != creditsTextX)
		{
			winTextY = winTextY - stepY;
		}
		if (winTextY < creditsTextY)
		{
			winTextY = creditsTextY;
		}

		// Credits are added once, on landing; winAnimFrame then counts past 10 and the text is
		// turned off.
		if (winTextX == creditsTextX && winTextY == creditsTextY)
		{
			if (winAnimFrame == 0)
			{
				credits += winAmount;
			}
			winAnimFrame++;
		}

		if (winAnimFrame > 10)
		{
			showWinText = false;
			winAnimFrame = 0;
		}
	}

	/**
	 * During the bonus round a call stops only the first still-moving reel, sending it at 1 pixel
	 * per frame to the index drawn above its center; while a reel is still settling it returns
	 * without changing gamePhase. Outside the bonus, phase 1 starts a spin, and the phase is then
	 * stored.
	 */
	public final void setGamePhase(int phase)
	{
		if (bonusActive)
		{
			if (reelsBusy)
			{
				return;
			}
			for (int i = 0; i < 3; i++)
			{
				if (!reelStopped[i])
				{
					setReelStop(i, reelStopRows[i][0] * symbolHeight, slowSteps);
					reelHeld[i] = false;
					reelsBusy = true;
					break;
				}
			}
			SlotGameCanvas.playSound(SlotGameCanvas.soundTime);
		}
		else if (phase == 1)
		{
			for (int i = 0; i < 3; i++)
			{
				reelStopped[i] = false;
			}

			// The first spin keeps the reels shuffled by the constructor; later spins reshuffle
			// them.
			if (spinCounter != 0)
			{
				copyReelStrip(reelStrips[machineLevel]);
			}

			// 2 chances in 10 line up a symbol from 2 to 6 through pickStops; otherwise each reel
			// stops at an independent random index.
			int chance = randomInt(10);
			if (chance < 2)
			{
				int prize = randomInt(5) + 2;
				stopPositions = pickStops(prize);
			}
			else
			{
				for (int i = 0; i < stopPositions.length; i++)
				{
					stopPositions[i] = randomInt(symbolCount);
				}
			}

			// The spin after the fifth win starts the bonus round instead: no stops are set and
			// the reels stay held, advancing holdSteps pixels per frame until released.
			if (bonusSpinCount != 5)
			{
				setStops(stopPositions[0], stopPositions[1], stopPositions[2], fastSpinSteps);
				SlotGameCanvas.playSound(SlotGameCanvas.soundSpin);
			}
			else
			{
				SlotGameCanvas.playSound(SlotGameCanvas.soundTime);
				bonusActive = true;
				bonusPending = true;
				for (int i = 0; i < reelHeld.length; i++)
				{
					reelHeld[i] = true;
				}
			}

			spinCounter++;
			// The bet, doubled by a multiplier, is capped at the remaining credits.
			long bet = betLevel * 5 * (bonusMultiplier + 1) > credits ? credits : betLevel * 5 * (bonusMultiplier + 1);
			credits = credits - bet;
			// Emptying the balance on this spin sets gameState 5; if the spin then wins, phase 3
			// turns it into 6.
			if (credits <= 0)
			{
				gameState = 5;
			}

			// Clears the last round's win data and re-arms the talk button and bubble before the
			// phase changes.
			resetRound();
		}
		gamePhase = phase;
	}

	/**
	 * Records the stop request before any check, which makes phase 4 slide the bubble out. With
	 * fastStop in gameState 1 it also sets bonusMultiplier to 1, doubling the next bet and prizes;
	 * other states leave it unchanged.
	 */
	public final void requestStop(boolean fastStop)
	{
		stopRequested = true;
		if (fastStop)
		{
			if (gameState == 0)
			{
				return;
			}
			else if (gameState == 1)
			{
				bonusMultiplier = 1;
			}
		}
	}

	private boolean allReelsStopped()
	{
		if (reelStopped[0] && reelStopped[1] && reelStopped[2])
		{
			return true;
		}
		return false;
	}

	/**
	 * Moves a reel down its strip, wrapping at reelStripLength so offsets stay in range for
	 * paintReelSymbols.
	 */
	private void advanceReel(int reel, int offset)
	{
		reelOffsets[reel] = (reelOffsets[reel] + offset) % reelStripLength;
	}

	/**
	 * Runs one frame of the phase machine for paintReelSymbols. Phase 1 moves the reels and, once
	 * all have settled, scores them and goes to 2 on a win or 0 on a loss; 2 blinks winning lines
	 * for phaseTimer frames, 3 pauses for pauseTimer frames and checks the target, 0 clears the
	 * lights.
	 */
	private void updateReels()
	{
		int i;

		switch (gamePhase)
		{
			case 0:
				this.lineLit[0] = 0;
				this.lineLit[1] = 0;
				this.lineLit[2] = 0;

				pauseTimer = 0;
				phaseTimer = 0;
				lineOneState = 0;
				lineTwoState = 0;
				lineThreeState = 0;
				winTier = 0;

				// A pending message opens the talk bubble.
				if (gameState != -1)
				{
					setGamePhase(4);
				}
				
				break;
			case 1:
				// While reels spin only the row named by the middle reel's centerRow is lit, so
				// the light steps between rows as symbols pass.
				switch (centerRow)
				{
					case 0:
						this.lineLit[0] = 1;
						this.lineLit[1] = 0;
						this.lineLit[2] = 0;
						break;
					case 1:
						this.lineLit[0] = 0;
						this.lineLit[1] = 1;
						this.lineLit[2] = 0;
						break;
					case 2:
						this.lineLit[0] = 0;
						this.lineLit[1] = 0;
						this.lineLit[2] = 1;
						break;
				}

				lineOneState = this.lineLit[0];
				lineTwoState = this.lineLit[1];
				lineThreeState = this.lineLit[2];

				boolean stopsComplete = true;

				// The bonus countdown ticks once per frame; at 0 every reel still spinning is
				// released toward its next symbol.
				if (bonusActive)
				{
					bonusCountdown--;
					if (bonusCountdown == 0)
					{
						for (i = 0; i < 3; i++)
						{
							if (!reelStopped[i])
							{
								setReelStop(i, reelStopRows[i][0] * symbolHeight, slowSteps);
								reelHeld[i] = false;
							}
						}
					}
				}

				// Each moving reel goes through held spin, full-speed frames, frames at speed
				// minus one, then the decelerating tail; stopsComplete stays true only if no reel
				// moved this frame.
				for (i = 0; i < 3; i++)
				{
					if (reelStopped[i])
					{
						continue;
					}
					if (reelHeld[i])
					{
						stopsComplete = false;
						advanceReel(i, holdSteps[i]);
						continue;
					}

					// Reels released in the bonus round move at slowSteps, 1 pixel per frame.
					int[] steps = bonusActive || bonusCountdown <= 0 ? slowSteps : fastSpinSteps;
					if (reelSpinLaps[i] > 0)
					{
						stopsComplete = false;
						advanceReel(i, steps[i]);
						reelSpinLaps[i]--;
						continue;
					}
					if (reelSlowSteps[i] > 0)
					{
						stopsComplete = false;
						advanceReel(i, steps[i] - 1);
						reelSlowSteps[i]--;
						continue;
					}
					if (reelBounceSteps[i] > 0)
					{
						stopsComplete = false;
						// The tail advances ceil(reelBounceSteps / 4) pixels: at speed 13 it
						// starts at 48 and moves 12 four times, then 11 four times, down to 1, 312
						// pixels in all, as setReelStop planned.
						advanceReel(i, (reelBounceSteps[i] + 4 - 1) / 4);
						reelBounceSteps[i]--;
						continue;
					}

					reelStopped[i] = true;
					reelsBusy = false;

					// The last reel to stop in the bonus round ends it, resetting the win count
					// and the countdown.
					if (allReelsStopped() && bonusActive)
					{
						bonusActive = false;
						bonusSpinCount = 0;
						bonusCountdown = 149;
					}
				}
				
				// Scoring happens once, on the first frame in which no reel moved.
				if (stopsComplete)
				{
					winAmount = evaluateWins(machineLevel);

					// The doubled spin is one-shot: a win with it raises gameState 6 with a random
					// phrase offset from 0 to 5, and the multiplier is cleared either way.
					if (bonusMultiplier == 1)
					{
						if (winAmount != 0)
						{
							gameState = 6;
							randomOffset = randomInt(6);
						}
						bonusMultiplier = 0;
					}
					
					// Each winning spin counts toward the bonus, and the fifth sets gameState 8.
					// On the run where progressLevel is -1, the first win with credits left raises
					// gameState 7 once.
					if (winAmount != 0)
					{
						bonusSpinCount++;

						if (bonusSpinCount == 5)
						{
							gameState = 8;
						}

						if (!bonusTriggered && SlotGameCanvas.progressLevel == -1 && bonusSpinCount == 1 && credits > 0)
						{
							bonusTriggered = true;
							gameState = 7;
						}
					}
					else
					{
						// After a loss with no message pending, rollBonus may raise gameState 1;
						// the fail sound plays if any message is pending afterwards.
						if (gamePhase != 0 && gameState == -1)
						{
							gameState = rollBonus();
						}


						setGamePhase(0);

						if (gameState != -1)
						{
							SlotGameCanvas.playSound(SlotGameCanvas.soundFail);
						}
						break;
					}

					// The first win after the bonus round began shows message 6.
					if (bonusPending)
					{
						gameState = 6;
						bonusPending = false;
						
					}

					// Credits grow only through paintWinText, so a win made at 99990 credits or
					// more is not credited.
					if (credits < 99990)
					{
						showWinText = true;
					}

					setGamePhase(2);
				}
				break;
			case 2:

				// Pre-decrement and parity make a winning row's light alternate 1, 0 as its timer
				// counts down from the evaluateWins value.
				this.lineLit[0] = --lineOneState % 2;
				this.lineLit[1] = --lineTwoState % 2;
				this.lineLit[2] = --lineThreeState % 2;

				// The tier sets the phase 3 pause and the size of the win effects: over 225 is
				// tier 3, over 5 tier 2, anything else tier 1. Example: a 300 win gives tier 3 and
				// a 30-frame pause.
				if (winAmount > 225)
				{
					winTier = 3;

					SlotGameCanvas.playSound(SlotGameCanvas.soundWin2);
					pauseTimer = 30;
				}
				else if (winAmount > 5)
				{
					winTier = 2;

					SlotGameCanvas.playSound(SlotGameCanvas.soundWin1);
					pauseTimer = 20;
				}
				else
				{
					winTier = 1;
					pauseTimer = 10;
				}

				if (--phaseTimer <= 0)
				{
					setGamePhase(3);
				}
				break;

			case 3:

				// Every row takes the falling pauseTimer as its light time during the pause.
				this.lineLit[0] = pauseTimer;
				this.lineLit[1] = pauseTimer;
				this.lineLit[2] = pauseTimer;

				if (--pauseTimer <= 0)
				{
					// Reaching the target queues the level-cleared message: 4 on the last machine,
					// 3 on the others.
					if (!hideTargetAmount)
					{
						if (credits >= targetAmount)
						{
							if (machineLevel == 4)
							{
								gameState = 4;
							}
							else
							{
								gameState = 3;
							}
						}
					}
					else if (credits >= 99990)
					{
						credits = 99990;
					}
					// A spin that emptied the balance but won shows message 6 instead of the
					// out-of-credits state.
					if (gameState == 5)
					{
						gameState = 6;
					}

					setGamePhase(0);
				}
				break;
			// The girl slides in from the left and the bubble from the right until both reach their
			// shown positions. After a stop request they slide back out. Once the bubble is past
			// x = 177, a game end state raises levelUnlocked and any other state returns to idle.
			case 4:
				if (!stopRequested)
				{
					if (girlX != girlShownX)
					{
						girlX += slideStep;
					}

					if (girlX > girlShownX)
					{
						girlX = girlShownX;
					}

					if (talkX != talkShownX)
					{
						talkX -= slideStep * 2;
					}

					if (talkX < talkShownX)
					{
						talkX = talkShownX;
					}
				}
				else
				{
					if (girlX >= -girlImage.getHeight())
					{
						girlX -= slideStep;
					}
					if (talkX <= 177)
					{
						talkX += slideStep * 2;
					}
					if (talkX > 177)
					{
						if (gameState == 4 || gameState == 3 || gameState == 5)
						{
							SlotGameCanvas.levelUnlocked = true;
						}
						else
						{
							// Clearing the message before phase 0 keeps that phase from reopening
							// the bubble.
							gameState = -1;
							setGamePhase(0);
						}
					}
				}
		}
	}

	/**
	 * Converts strip indices to pixel targets, index times symbolHeight, the resting offset for
	 * each index.
	 */
	private void setStops(int s1, int s2, int s3, int[] steps)
	{
		setReelStop(0, s1 * symbolHeight, steps);
		setReelStop(1, s2 * symbolHeight, steps);
		setReelStop(2, s3 * symbolHeight, steps);
	}

	/**
	 * Splits the travel into full-speed frames (speed pixels), slow frames (speed - 1 pixels) and
	 * a tail covering 4 * s(s + 1) / 2 pixels with s = speed - 1. Example at speed 13 from offset
	 * 0 to target 400: tail 312, distance 88, steps 7, slow frames 91 - 88 = 3, full frames 4, and
	 * 4 * 13 + 3 * 12 + 312 = 400.
	 */
	private void setReelStop(int reel, int target, int[] speeds)
	{
		int bounceOffset = 0;
		int slowleft = speeds[reel] - 1;
		if (slowleft > 0)
		{
			bounceOffset = 4 * slowleft * (slowleft + 1) / 2;
		}
		reelBounceSteps[reel] = (speeds[reel] - 1) * 4;

		// When the target lies behind the reel or too close to fit the slow frames, it moves one
		// whole strip further and the split is redone; advanceReel's wrap makes the landing offset
		// the target modulo the strip length.
		for (;;)
		{
			int distance = target - reelOffsets[reel] - bounceOffset;
			if (distance >= 0)
			{
				int steps = (distance + speeds[reel] - 1) / speeds[reel];
				reelSlowSteps[reel] = steps * speeds[reel] - distance;
				reelSpinLaps[reel] = steps - reelSlowSteps[reel];
				if (reelSpinLaps[reel] >= 0)
				{
					return;
				}
			}
			target += reelStripLength;
		}
	}

	/**
	 * Clears the previous round before a spin so evaluateWins and the line buttons start from no
	 * wins, puts the win text back at the win column, and re-arms the talk button and the bubble's
	 * slide-in.
	 */
	private void resetRound()
	{
		winAmount = 0;
		winTier = 0;
		talkActive = true;
		stopRequested = false;

		for (int i = 0; i < winLines.length; i++)
		{
			winLines[i] = false;
			if (i < lineSymbols.length)
				lineSymbols[i] = 0;
		}

		winTextX = textPositions[machineLevel][1];
		winTextY = textPositions[machineLevel][3];
	}

	/**
	 * Maps credits to overall completion: up to 20 for this level plus 20 per earlier level.
	 * Example: level 2 with 2000 of 4000 credits gives 2000 * 20 / 4000 = 10, plus 40, so 50. At
	 * the target the level part is capped at 20 and the level is unlocked.
	 */
	public final void updateWinProgress()
	{
		// Running out of credits blocks unlocking and leaves completion as it was.
		if (gameState == 5)
		{
			SlotGameCanvas.levelUnlocked = false;
			return;
		}

		int progressToWin = (int) (credits * 20 / targetAmount);
		if (progressToWin >= 20)
		{
			progressToWin = 20;
			SlotGameCanvas.levelUnlocked = true;
		}

		progressToWin += machineLevel * 20;
		if (credits >= targetAmount && progressToWin == 99)
		{
			progressToWin = 100;
		}

		// Completion only rises; when it does a save is flagged, and the credits are kept for
		// carrying over if this is the level after SlotGameCanvas.progressLevel and subState is 4.
		if (progressToWin > SlotGameCanvas.completion)
		{
			if (SlotGameCanvas.progressLevel == machineLevel - 1 && SlotGameCanvas.subState == 4)
			{
				SlotGameCanvas.pendingCredits = credits;
			}
			SlotGameCanvas.completion = (byte) progressToWin;
			SlotGameCanvas.hasPendingSave = true;
		}
	}

	/**
	 * Scores the visible 3x3 grid for the given level, arms the win lights and phaseTimer, and
	 * returns the total prize, 0 for no win. Table prizes are payTable[level][betLevel -
	 * 1][column] times (bonusMultiplier + 1).
	 */
	private int evaluateWins(int level)
	{
		int prize = 0;

		switch (level)
		{
			case 1:
			case 2:
				// Levels 1 and 2 first check a triple on each row; level 2 pays only the first
				// betLevel rows, level 1 all three.
				for (int i = 0; i < 3; i++)
				{
					lineSymbols[i] = matchAll(visibleSymbols[0][i], visibleSymbols[1][i], visibleSymbols[2][i]);

					if (lineSymbols[i] > 0)
					{
						if (level == 2 && i < betLevel || level == 1)
						{
							prize += countPayout(level, 8, lineSymbols[i]);
						}
						else
						{
							lineSymbols[i] = 0;
						}
					}
				}

				for (int i = 0; i < 3; i++)
				{
					if (lineSymbols[i] != 0)
					{
						continue;
					}

					lineSymbols[i] = matchPair(visibleSymbols[0][i], visibleSymbols[1][i], visibleSymbols[2][i]);

					// Column 7 of the layout is the only pair result that pays on levels 1 and 2, on
					// the same rows as triples. Rows that already hold a triple are skipped.
					if (lineSymbols[i] == reelLayouts[level][7] && (level == 2 && i < betLevel || level == 1))
					{
						prize += payTable[level][betLevel - 1][7] * (bonusMultiplier + 1);
					}
					else
					{
						lineSymbols[i] = 0;
					}
				}

				if (lineSymbols[0] > 0)
				{
					lineOneState = 10;
					winLines[0] = true;
					lineLit[0] = 1;
				}

				if (lineSymbols[1] > 0)
				{
					lineTwoState = 10;
					winLines[1] = true;
					lineLit[1] = 1;
				}

				if (lineSymbols[2] > 0)
				{
					lineThreeState = 10;
					winLines[2] = true;
					lineLit[2] = 1;
				}

				phaseTimer = 10;
				break;
			// Level 0 checks only the middle row and takes the first match: a triple among the
			// first five layout symbols, then a pair of 4 or 5, then a single 4. Example: 2, 2, 4
			// is a pair of 2, which does not pay, so the single 4 pays 5 * betLevel.
			case 0:
				lineSymbols[1] = matchAll(visibleSymbols[0][1], visibleSymbols[1][1], visibleSymbols[2][1]);
				if (lineSymbols[1] > 0)
				{
					prize = countPayout(0, 5, lineSymbols[1]);

					lineTwoState = 15;
					phaseTimer = 15;
					winLines[1] = true;
					break;
				}

				lineSymbols[1] = matchPair(visibleSymbols[0][1], visibleSymbols[1][1], visibleSymbols[2][1]);
				if (lineSymbols[1] > 0)
				{
					// These inline prizes equal payTable[0] columns 6 and 5 for bets 1 to 3: 5,
					// 10, 15 and 25, 50, 75.
					if (lineSymbols[1] == 4 || lineSymbols[1] == 5)
					{
						switch (lineSymbols[1])
						{
							case 4:
								prize = 5 * betLevel * (bonusMultiplier + 1);
								break;
							case 5:
								prize = (betLevel != 3 ? 25 * betLevel : 75) * (bonusMultiplier + 1);
								break;
						}

						lineTwoState = 10;
						phaseTimer = 10;
						winLines[1] = true;
						break;
					}
				}

				lineSymbols[1] = matchOne(4, visibleSymbols[0][1], visibleSymbols[1][1], visibleSymbols[2][1]);
				if (lineSymbols[1] > 0)
				{
					prize = 5 * betLevel * (bonusMultiplier + 1);

					lineTwoState = 5;
					phaseTimer = 5;
					winLines[1] = true;
				}
				break;
			case 3:
			case 4:
				for (int i = 0; i < 5; i++)
				{
					if (i < 3)
					{
						lineSymbols[i] = matchAll(visibleSymbols[0][i], visibleSymbols[1][i], visibleSymbols[2][i]);
					}
					else if (i == 3)
					{
						lineSymbols[3] = matchAll(visibleSymbols[0][0], visibleSymbols[1][1], visibleSymbols[2][2]);
						lineSymbols[4] = matchAll(visibleSymbols[0][2], visibleSymbols[1][1], visibleSymbols[2][0]);
					}

					if (lineSymbols[i] > 0)
					{
						if (level == 4 && i < betLevel || level == 3)
						{
							prize += countPayout(level, 7, lineSymbols[i]);
						}
						else
						{
							lineSymbols[i] = 0;
						}
					}
				}

				if (lineSymbols[0] > 0)
				{
					lineOneState = 10;
					winLines[0] = true;
					lineLit[0] = 1;
				}

				if (lineSymbols[1] > 0)
				{
					lineTwoState = 10;
					winLines[1] = true;
					lineLit[1] = 1;
				}

				if (lineSymbols[2] > 0)
				{
					lineThreeState = 10;
					winLines[2] = true;
					lineLit[2] = 1;
				}

				// Diagonals share lineThreeState for their blink timer and have no row light of
				// their own.
				if (lineSymbols[3] > 0)
				{
					lineThreeState = 10;
					winLines[3] = true;
				}

				if (lineSymbols[4] > 0)
				{
					lineThreeState = 10;
					winLines[4] = true;
				}

				phaseTimer = 10;
				break;

		}

		return prize;
	}

	/**
	 * Returns gameState 1, the doubled-spin offer, with chance 2 in 7, else -1 for no message.
	 */
	private int rollBonus()
	{

		int chance = randomInt(7);

		if (chance < 2)
		{
			return 1;
		}

		return -1;
	}

	/**
	 * Searches the first slotCount slots of the level's layout for the symbol. The payout is the
	 * table entry at that slot's position.
	 */
	private int countPayout(int level, int slotCount, int symbolId)
	{
		int prize = 0;
		// Example: level 0, bet 2, symbol 4 is first found at slot 2, so payTable[0][1][2] = 300,
		// or 600 with the multiplier. A symbol not in the first slotCount slots pays 0, and one
		// listed twice pays at its first slot.
		for (int i = 0; i < slotCount; i++)
		{
			if (symbolId == reelLayouts[level][i])
			{
				prize = payTable[level][betLevel - 1][i] * (bonusMultiplier + 1);
				break;
			}
		}
		return prize;
	}

	/**
	 * Returns the shared symbol of three equal ids, else 0; symbol ids start at 1, so 0 means no
	 * triple.
	 */
	private static int matchAll(int a, int b, int c)
	{

		if (a == b && a == c)
		{
			return a;
		}
		return 0;
	}

	/**
	 * Returns the symbol of exactly two equal ids, in any positions, else 0; a triple returns 0.
	 * Example: 3, 5, 3 returns 3.
	 */
	private static int matchPair(int a, int b, int c)
	{
	
		if (a == b && a != c)
		{
			return a;
		}
		else if (a == c && a != b)
		{
			return a;
		}
		else if (b == c && a != b)
		{
			return b;
		}

		return 0;
	}

	/**
	 * Returns symbolId when exactly one of the three ids equals it, else 0; only one can match, so
	 * the order of the checks does not change the result.
	 */
	private static int matchOne(int symbolId, int a, int b, int c)
	{
	
		if (b == symbolId && a != symbolId && c != symbolId)
		{
			return b;
		}
	
		if (a == symbolId && b != symbolId && c != symbolId)
		{
			return a;
		}
		else if (c == symbolId && a != symbolId && b != symbolId)
		{
			return c;
		}
		else
		{
			return 0;
		}
	}

	/**
	 * Runs 51 swaps of positions placed symmetrically around a random center, then swaps the first
	 * two entries with the last two, in straight or crossed order. The array is changed in place
	 * and returned, so the caller's strip changes too.
	 */
	private int[] shuffleReel(int[] original)
	{
		int shufflesNum = 50;
		int[] shuffled = original;
		for (int pass = 0; pass <= shufflesNum; pass++)
		{
			// randomPos is at most nine tenths of half the length and i at most randomPos, so the
			// swapped indices randomPos - i and randomPos + i + 1 stay within 0 and 2 * randomPos
			// + 1. Example with length 18 and both draws 5: randomPos = 9 * 5 / 10 = 4, i = 5 * 5
			// / 10 = 2, swapping entries 2 and 7.
			int randomPos = shuffled.length / 2 * randomInt(10) / 10;
			int i = (randomPos + 1) * randomInt(10) / 10;
			int tmp = shuffled[randomPos - i];
			shuffled[randomPos - i] = shuffled[randomPos + i + 1];
			shuffled[randomPos + i + 1] = tmp;
		}

		int tmp;
		if (randomInt(2) != 0)
		{
			tmp = shuffled[0];
			shuffled[0] = shuffled[original.length - 2];
			shuffled[original.length - 2] = tmp;

			tmp = shuffled[1];
			shuffled[1] = shuffled[original.length - 1];
			shuffled[original.length - 1] = tmp;
		}
		else
		{
			tmp = shuffled[0];
			shuffled[0] = shuffled[original.length - 1];
			shuffled[original.length - 1] = tmp;

			tmp = shuffled[1];
			shuffled[1] = shuffled[original.length - 2];
			shuffled[original.length - 2] = tmp;
		}

		return shuffled;
	}

	/**
	 * Shifting off the sign bit gives a non-negative int, so the result is in 0 to bound - 1.
	 */
	private int randomInt(int bound)
	{
		return (random.nextInt() >>> 1) % bound;
	}

	/**
	 * Returns the first or, with even chance, the last index of the symbol on the reel; 0 if it is
	 * absent.
	 */
	private int findSymbolIndex(int symbolId, int[] reel)
	{
		if (randomInt(2) != 0)
		{
			for (int i = 0; i < reel.length; i++)
			{
				if (reel[i] == symbolId)
				{
					return i;
				}
			}
			return 0;
		}

		for (int i = reel.length - 1; i >= 0; i--)
		{
			if (reel[i] == symbolId)
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Draws the intro screen on black: girl and bubble at x 0 with the first high score string in
	 * the bubble.
	 */
	public final void paintIntro(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, 176, 208);

		g.drawImage(girlImage, 0, girlBottomY, 0);
		g.drawImage(talkImage, 0, talkBottomY, 0);

		SlotGameCanvas.largeFont.drawBoxed(g, SlotGameCanvas.highScoreStrings[0], 7, talkBottomY + 3, 172, talkImage.getHeight(), Graphics.TOP | Graphics.LEFT);

		SlotGameCanvas.drawButtons(g, 5);
	}

	/**
	 * Picks stops that bring symbolId onto one line. Each reel stops at an index holding the
	 * symbol, in the center row; on levels 1 to 4 a shift k of +1 or -1 (1 in 5 each) moves it to
	 * the row below or above. On levels 3 and 4, draws 2 and 3 shift reels 0 and 2 oppositely so
	 * the symbols form a diagonal.
	 */
	private int[] pickStops(int symbolId)
	{
		int[] stops = new int[3];
		int k = 0;
		int chance;

		chance = randomInt(5);
		if (machineLevel > 0)
		{
			if (chance == 0)
			{
				k = 1;
			}
			else if (chance == 1)
			{
				k = -1;
			}
		}

		for (int i = 0; i < stops.length; i++)
		{
			stops[i] = findSymbolIndex(symbolId, reelContents[i]) + k;
		}

		if (machineLevel > 2)
		{
			if (chance == 2)
			{
				stops[0] = stops[0] - 1;
				stops[2] = stops[2] + 1;
			}
			else if (chance == 3)
			{
				stops[2] = stops[2] - 1;
				stops[0] = stops[0] + 1;
			}
		}
		return stops;
	}

	/**
	 * Gives each reel its own shuffle of the level strip; the shuffle works in place, so the three
	 * reels get successive arrangements of the same array. The reelContents rows must already have
	 * the strip's length.
	 */
	private void copyReelStrip(int[] strip)
	{
		for (int i = 0; i < reelContents.length; i++)
		{
			int[] reel = shuffleReel(strip);
			for (int y = 0; y < reel.length; y++)
			{
				reelContents[i][y] = reel[y];
			}
		}
	}

	public SlotMachineScreen(int machineLevel, long lastCredits, boolean hideTargetAmount)
	{

		this.machineLevel = machineLevel;

		// Credits carry over only into the level after SlotGameCanvas.progressLevel and only when
		// nonzero; otherwise play starts with 100.
		if (SlotGameCanvas.progressLevel == machineLevel - 1 && lastCredits != 0)
		{
			credits = lastCredits;
		}
		this.hideTargetAmount = hideTargetAmount;

		random = new Random();
		gamePhase = 0;


		// All reels count as stopped until the first spin.
		for (int i = 0; i < 3; i++)
		{
			reelStopped[i] = true;
		}

		backgroundImage = ResourceStore.getInstance().loadImage("m" + (machineLevel + 1) + ".png");

		wheelImage = ResourceStore.getInstance().loadImage(spriteNames[3] + ".png");
		Mid.instance.flush();

		for (int i = 0; i < lineImages.length; i++)
		{
			lineImages[i] = i < 3 ? ResourceStore.getInstance().loadImage("line" + (i + 1) + ".png") : lineImages[2];
		}

		interfaceSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[8] + ".ajo"), 0);
		handSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[9] + ".ajo"), 0);

		lightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[0] + ".ajo"), 0);
		lightSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[0] + ".aejsprTrans");
		if (machineLevel < 2)
		{
			ledSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[5] + ".ajo"), 0);
			ledSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[5] + ".aejsprTrans");
		}
		else
		{
			ledSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[5] + machineLevel + ".ajo"), 0);
		}

		Mid.instance.flush();

		barSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[4] + ".ajo"), 0);
		new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[6] + ".ajo"), 0);
		powerSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[7] + ".ajo"), 0);
		buttonSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[10] + ".ajo"), 0);
		crossSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[11] + ".ajo"), 0);
		crossSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[11] + ".aejsprTrans");

		// File names join level + 1 and the image slot, so level 0 loads 11.png to 15.png for
		// slots 1 to 5.
		symbolImages[1] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "1.png");
		symbolImages[2] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "2.png");
		symbolImages[3] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "3.png");
		symbolImages[4] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "4.png");
		symbolImages[5] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "5.png");

		// Level 0's strip holds only ids 2 to 6, so slots 0 and 6 reuse slot 5's image.
		if (machineLevel != 0)
		{
			symbolImages[0] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "0.png");
			symbolImages[6] = ResourceStore.getInstance().loadImage(machineLevel + 1 + "6.png");
		}
		else
		{
			symbolImages[0] = symbolImages[5];
			symbolImages[6] = symbolImages[0];
		}
		Mid.instance.flush();

		coinImage = ResourceStore.getInstance().loadImage("coin.png");
		girlImage = ResourceStore.getInstance().loadImage("girl.png");
		talkImage = ResourceStore.getInstance().loadImage("talk.png");
		// The girl starts off screen to the left; phase 4 slides her in.
		girlX = -girlImage.getHeight();
		girlBottomY = 208 - girlImage.getHeight();
		talkBottomY = 208 - talkImage.getHeight();
		talkShownX = 176 - talkImage.getWidth();

		// Rows are allocated before copyReelStrip, which copies into them element by element.
		for (int i = 0; i < reelContents.length; i++)
		{
			reelContents[i] = new int[reelStrips[machineLevel].length];
		}

		copyReelStrip(reelStrips[machineLevel]);

		Mid.instance.flush();

		switch (machineLevel)
		{
			case 0:
				sidelightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[1] + "1.ajo"), 0);
				effectSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[2] + "1.ajo"), 0);
				sidelightSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[1] + "1.aejsprTrans");
				effectSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[2] + "1.aejsprTrans");
				targetAmount = 20 * 100;
				break;
			case 1:
				sidelightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[1] + "2.ajo"), 0);
				sidelightSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[1] + "2.aejsprTrans");
				targetAmount = 30 * 100;
				break;
			case 2:
				lightSprite2 = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[0] + "2.ajo"), 0);
				sidelightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[1] + "3.ajo"), 0);
				effectSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[2] + "3.ajo"), 0);
				lightSprite2.transform = ResourceStore.getInstance().loadBytes(spriteNames[0] + "2.aejsprTrans");
				targetAmount = 40 * 100;
				break;
			case 3:
				sidelightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[1] + "4.ajo"), 0);
				sidelightSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[1] + "4.aejsprTrans");
				targetAmount = 50 * 100;
				break;
			case 4:
				lightSprite2 = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[0] + "5.ajo"), 0);
				sidelightSprite = new AnimatedSprite(ResourceStore.getInstance().loadBytes(spriteNames[1] + "5.ajo"), 0);
				sidelightSprite.transform = ResourceStore.getInstance().loadBytes(spriteNames[1] + "5.aejsprTrans");
				targetAmount = 60 * 100;
				break;
		}
		Mid.instance.flush();

		// Symbol size is read from slot 1's image and used for every symbol's layout and for the
		// reel math, so the strip length is symbolCount * symbolHeight.
		symbolWidth = symbolImages[1].getWidth();
		symbolHeight = symbolImages[1].getHeight();
		symbolCount = reelContents[0].length;
		reelStripLength = symbolCount * symbolHeight;

		// The win text starts at the win column, as resetRound also sets on each spin.
		winTextX = textPositions[machineLevel][1];
		winTextY = textPositions[machineLevel][3];

		if (SlotGameCanvas.progressLevel == -1)
		{
			ResourceStore.getInstance().loadImage("mask.png");
		}

		Mid.instance.flush();
	}



}
