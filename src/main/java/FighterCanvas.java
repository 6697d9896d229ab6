/*
 * Runs a two-fighter arcade game on a MIDP canvas. A background thread in run() ticks the game
 * logic about every frameDelay milliseconds and then forces a synchronous repaint. paint() picks a
 * screen drawer from the state field, moving through the logo, title reveal, menu, character
 * select, stage name, versus and fight screens. Each fighter's whole condition lives in one row of
 * the fighters int array, and player and opponent pick the two live rows; input handling, the AI,
 * animation in updateFighter, collision checks and the HUD all read and write those rows.
 * keyPressed only stores a key, handleInput acts on it on the next tick, and during a fight
 * recordKey builds a short timed key history that checkCombo turns into actions. loadAssets runs
 * from the stage-name screen and must come before the fight screen, because it loads the two
 * fighters' images, animation tables and key history that the fight code reads.
 */
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Acts both as the visible canvas and as the Runnable body of the game thread, so game state is
 * written by run(), by paint() and by the key callbacks.
 */
public class FighterCanvas extends Canvas implements Runnable
{
    /**
     * Static owner set in the constructor; handleInput calls its exitGame from the main menu, the
     * pause menu and the ending screen.
     */
    protected static FighterMIDlet midlet;
    /**
     * Thread created by startThread at the end of the constructor to run the game loop.
     */
    protected static Thread gameThread;
    /**
     * run() loops while this stays false; resetGame writes false, so a reset does not stop the
     * loop.
     */
    protected boolean stopRequested = false;
    /**
     * Target length of one tick in milliseconds; run() sleeps for whatever part of it the tick did
     * not use. checkRoundEnd raises it to 200 for the knock-down animation, and updateFighter puts
     * it back to 80 when that animation ends.
     */
    protected short frameDelay = 80;
    protected Random random = new Random();
    protected SoundPlayer soundPlayer = null;
    protected final short startX;
    /**
     * Facing value stored in fighter slot 6 for a fighter turned to the left; drawImageFlipped
     * maps it to a mirrored draw. The same 8192 is written as a literal case label in
     * chooseAiAction and drawImageFlipped, so those must change together with this field.
     */
    protected final short mirrorFlag;
    protected final short baseSpeed;
    /**
     * Number of matches won in the current run. It indexes opponentHistory (length 5), reaching 5
     * leads to the ending screen, and it also raises the AI's reach and attack odds.
     */
    protected short round;
    /**
     * Counts rounds inside the current match: loadAssets sets it to 0 and each startRound adds
     * one, so the first round is fought with stage 1. chooseAiAction uses it for reach and attack
     * odds.
     */
    protected short stage;
    /**
     * 0, 1 or 2, cycled from the main menu; it scales the AI's reach, attack odds and move
     * variety.
     */
    protected byte difficulty;
    protected final long tickMillis;
    /**
     * Set at the start of every paint; all draw helpers draw through it, so they are meant to run
     * inside paint.
     */
    protected Graphics graphics;
    /**
     * Stage layer images. loadAssets replaces the array with the images of resource 6 + opponent,
     * and drawFightScene takes its length as the number of layers.
     */
    protected Image[] backgroundImages;
    protected final short maxRounds;
    /**
     * Drawing code also places text and images at fixed coordinates, so these fields alone do not
     * set the screen size.
     */
    protected final short screenWidth;
    protected final short screenHeight;
    protected final short canvasWidth;
    protected final short bannerWidth;
    protected final short gap;
    /**
     * Offset added to world x to get screen x. The world is 704 wide and the screen 176, so it
     * stays between -528 (right end shown) and 0 (left end shown); startRound sets -264 to show
     * the middle.
     */
    protected short cameraX;
    /**
     * Top of the 128-pixel band where the stage and fighters are drawn; the HUD sits above and
     * below it.
     */
    protected final short stageTop;
    /**
     * Width of the fight world, four screens of 176; updateCamera and updateFighter keep fighters
     * inside it.
     */
    protected final short worldWidth;
    /**
     * Selected entry, shared by the main menu (0 to 7) and the pause menu (0 to 4); resetGame sets
     * it back to 0.
     */
    protected short menuIndex;
    protected short menuDirection;
    protected final short hudHeight;
    /**
     * Number of main-menu entries; handleInput wraps menuIndex over 0 to menuItemCount - 1.
     */
    protected byte menuItemCount;
    protected Font font;
    /**
     * While true, paint draws the wipe in place of the current screen and handleInput ignores
     * keys. drawWipe clears it once frameCounter passes 16, so a state change made together with
     * this flag appears when the wipe ends.
     */
    protected boolean transitioning;
    protected boolean pendingReset;
    /**
     * Checked before every sound call; toggled from the main menu and the pause menu, and
     * resetGame leaves it unchanged.
     */
    protected boolean soundMuted;
    /**
     * Screen states. Their values 1 to 13 also appear as literal case labels in run, paint and
     * handleInput, so a value changed here has to change there too.
     */
    protected final short logoState;
    protected final short titleState;
    protected final short menuState;
    protected final short helpState;
    protected final short creditsState;
    protected final short selectState;
    protected final short versusState;
    protected final short stageNameState;
    protected final short fightState;
    protected final short optionLow;
    protected final short optionMid;
    protected final short optionHigh;
    protected final short pauseMenuState;
    protected final short pausedState;
    protected final short endingState;
    protected final short loadingScreenState;
    /**
     * Current screen; it starts at the logo.
     */
    protected short state;
    /**
     * 1: the AI drives only the opponent; 2: the AI drives neither fighter; 3: the AI drives both.
     * run() reads it on each fight tick, and main-menu entries 0, 1 and 2 set it.
     */
    protected short fightMode;
    /**
     * Fight sub-phase: 0 countdown, 1 a single tick that starts the clock, 2 fighting (the only
     * phase that takes fight keys, runs the AI and counts time), 3 round result.
     */
    protected short fightPhase;
    /**
     * Device key codes for the navigation and soft keys. handleInput switches on the same negative
     * numbers as literals, so these fields and those labels have to agree.
     */
    protected final short keyUp;
    protected final short keyUpAlt;
    protected final short keyDown;
    protected final short keyLeft;
    protected final short keyRight;
    protected final short keySelect;
    protected final short keyRightSoft;
    protected final short keyLeftSoft;
    protected final short key0;
    protected final short key1;
    protected final short key2;
    protected final short key3;
    protected final short key4;
    protected final short key5;
    protected final short key6;
    protected final short key9;
    /**
     * Last key code stored by keyPressed, after the fight remapping. handleInput reads it on the
     * next tick, so a second press before that tick replaces the first.
     */
    protected short keyState;
    /**
     * Set on press and cleared on release. run() calls handleInput on every tick while it is set.
     * Most screens clear it at once so a key acts only once, but the fight screen leaves it set,
     * so a held key is recorded again on each tick.
     */
    protected boolean keyPressedFlag;
    /**
     * Result of the last checkCombo scan; a match skips the purge of old keys for that tick.
     */
    protected boolean comboTriggered;
    /**
     * Cleared while resetGame and loadAssets rebuild the arrays, so keyPressed drops keys during
     * that time.
     */
    protected boolean inputEnabled;
    /**
     * Start time of the current tick, used to size the sleep at its end.
     */
    protected long tickTime;
    protected byte fighterCount;
    /**
     * Fighter sprite images by fighter and image index; only the player's and opponent's rows are
     * filled, by loadAssets.
     */
    protected Image[][] fighterFrames;
    // per fighter: 0 x, 1 y, 2 action, 3 frame, 4 width, 5 height, 6 facing, 7 super move, 8 super step,
    // 9 saved x, 10 blink counter, 11 health, 12 power, 13 attack start, 14-18 attack box, 19 damage dealt,
    // 20 hit effect, 21 damage trail, 22 effect on, 23 jump direction, 24 round result, 25 rounds won
    protected int[][] fighters;
    /**
     * Fighter number chosen on the select screen; its row in fighters is the one driven by keys
     * and checkCombo.
     */
    protected short player;
    /**
     * Fighter number of the opponent. It also picks the stage: background resource 6 + opponent,
     * the sky colours, the stage name and the music.
     */
    protected short opponent;
    /**
     * Up to three recent fight key codes stored as decimal strings, with keyTimes holding the
     * matching press times as strings. Both are trimmed and cleared together, so one index means
     * the same press in both. loadAssets creates them.
     */
    protected Vector keyHistory;
    protected Vector keyTimes;
    /**
     * Full health; the HUD scales bar widths by it.
     */
    protected final short maxHealth;
    /**
     * Full power. The power bar is drawn as three segments of 10, and a super move needs exactly
     * this value.
     */
    protected final short maxPower;
    /**
     * Screen y of the fighters' feet when standing; updateFighter snaps back to it at the end of
     * jumps and falls.
     */
    protected short groundY;
    /**
     * Per fighter and action, the list of image indexes into fighterFrames; the list's length is
     * the action's duration in ticks.
     */
    byte[][][] animFrames;
    /**
     * Per fighter, action and frame, a {dx, dy} step added to the fighter's position on that
     * frame.
     */
    byte[][][][] animOffsets;
    /**
     * Display names indexed by fighter number, used on the select, versus, help and result
     * screens.
     */
    String[] fighterNames;
    long spareTime;
    /**
     * Tick counter shared by every timed screen and by the fight overlay. Each screen sets it back
     * to 0 when it hands over, so the next screen starts counting from zero.
     */
    short frameCounter;
    /**
     * Seconds left in the round, computed in run() as 99 minus the whole seconds since
     * fightStartTime.
     */
    int timeLeft;
    /**
     * Help page 0 to 8; the help screen wraps over these nine pages.
     */
    byte helpPage;
    /**
     * Opponent chosen for each match of the run, indexed by round, so chooseOpponents can avoid
     * repeats; resetGame fills it with -1.
     */
    byte[] opponentHistory;
    /**
     * Time the fighting phase began. Resuming from a pause adds the paused span to it, so paused
     * time does not count against the clock.
     */
    long fightStartTime;
    /**
     * Time a pause began; it is read when the fight resumes.
     */
    long pauseTime;
    short spareCounter;
    /**
     * Single screen image held by the logo, title and menu screens. It is set to null when a
     * screen is left, so the memory can be freed and the next screen loads its own image.
     */
    Image currentImage;
    /**
     * Digit images 0 to 9 from resource 15, used by drawNumber for the timer.
     */
    Image[] digitImages;
    /**
     * Portraits. The select screen fills it with the first image of each fighter's resource, while
     * loadAssets replaces it with the six images of resource 14 that the HUD uses.
     */
    Image[] portraitImages;
    /**
     * Hit-effect images from resource 18; index 7 is the spark image.
     */
    Image[] effectImages;
    /**
     * HUD frame images from resource 19, loaded once in the constructor and kept across resets.
     */
    Image[] hudImages;
    /**
     * Tile for the framed menu background, loaded once in the constructor; resetGame leaves it
     * alone.
     */
    Image backgroundTile;

    /**
     * Sets every field to its start value, loads the images that survive resets and starts the
     * title music. The game thread is started only as the last step, so run() begins after every
     * field it reads has been set.
     */
    public FighterCanvas(FighterMIDlet owner)
    {
        startX = 0;
        mirrorFlag = 8192;
        baseSpeed = 5;
        round = 0;
        stage = 0;
        difficulty = 1;
        tickMillis = 1000L;
        graphics = null;
        backgroundImages = new Image[12];
        maxRounds = 3;
        screenWidth = 176;
        screenHeight = 208;
        canvasWidth = 176;
        bannerWidth = 128;
        gap = 4;
        cameraX = -88;
        stageTop = 47;
        worldWidth = 704;
        menuIndex = 0;
        menuDirection = 1;
        hudHeight = 18;
        menuItemCount = 8;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        transitioning = false;
        pendingReset = false;
        soundMuted = false;
        logoState = 1;
        titleState = 2;
        menuState = 3;
        helpState = 4;
        creditsState = 5;
        selectState = 6;
        versusState = 7;
        stageNameState = 8;
        fightState = 9;
        optionLow = 1;
        optionMid = 2;
        optionHigh = 3;
        pauseMenuState = 10;
        pausedState = 11;
        endingState = 12;
        loadingScreenState = 13;
        state = logoState;
        fightMode = 1;
        fightPhase = 0;
        keyUp = -1;
        keyUpAlt = -1;
        keyDown = -6;
        keyLeft = -2;
        keyRight = -5;
        keySelect = -20;
        keyRightSoft = -22;
        keyLeftSoft = -21;
        key0 = KEY_NUM0;
        key1 = KEY_NUM1;
        key2 = KEY_NUM2;
        key3 = KEY_NUM3;
        key4 = KEY_NUM4;
        key5 = KEY_NUM5;
        key6 = KEY_NUM6;
        key9 = KEY_NUM9;
        keyState = 0;
        keyPressedFlag = false;
        comboTriggered = false;
        inputEnabled = true;
        tickTime = 0L;
        fighterCount = 6;
        fighterFrames = new Image[fighterCount][21];
        fighters = new int[fighterCount][26];
        player = 0;
        opponent = 5;
        maxHealth = 100;
        maxPower = 30;
        groundY = 159;
        animFrames = new byte[fighterCount][][];
        animOffsets = new byte[fighterCount][][][];
        fighterNames = new String[] {
            "\u4E1C\u65B9\u4E0D\u8D25", "\u9999\u5E05", "\u9756\u513F", "\u94C1\u5C38", "\u5C0F\u6842\u5B50", "\u9F99\u513F"
        };
        spareTime = 0L;
        frameCounter = 0;
        timeLeft = 0;
        helpPage = 0;
        opponentHistory = new byte[5];
        fightStartTime = 0L;
        pauseTime = 0L;
        spareCounter = 0;
        currentImage = null;
        digitImages = new Image[10];
        portraitImages = new Image[fighterCount];
        effectImages = new Image[8];
        hudImages = new Image[5];
        backgroundTile = loadFirstImage(16);
        setFullScreenMode(true);
        midlet = owner;
        soundPlayer = new SoundPlayer(this);
        // Replaces the five-slot array with all images of resource 19; its size table lists two
        // images, 476 and 393 bytes long.
        hudImages = loadImageSet(19, (byte)1);
        // soundMuted was set to false above, so the music always starts here.
        if(!soundMuted)
        {
            soundPlayer.stopMusic();
            soundPlayer.playMusic(6, 1);
        }
        startThread();
    }

    /**
     * Called by the platform when the canvas leaves the screen. A running fight goes into the
     * paused state with its start time noted, so the clock can be corrected on resume. The main
     * menu falls back to the title state, whose reveal then runs again from its first step. Other
     * states are left as they are.
     */
    public void hideNotify()
    {
        if(state == fightState && fightPhase == 2)
        {
            state = pausedState;
            pauseTime = now();
            if(!soundMuted)
                soundPlayer.stopMusic();
        }
        else
        if(state == menuState)
        {
            currentImage = null;
            frameCounter = 0;
            state = titleState;
        }
    }

    /**
     * Game loop. Each tick advances both blink counters, handles a pending key, runs the fight
     * logic when fighting, forces a synchronous repaint (which also advances the animation) and
     * then sleeps for the rest of frameDelay.
     */
    public void run()
    {
        try
        {
            while(!stopRequested)
            {
                tickTime = now();
                // Blink counter (slot 10) cycles 1, 2, 3, 4, 1; the HUD power flash and the stage
                // flicker key off the value 1. A fresh row holds 0 and becomes 1 on the first
                // tick.
                fighters[player][10] = fighters[player][10] < 4 ? fighters[player][10] + 1 : 1;
                fighters[opponent][10] = fighters[opponent][10] < 4 ? fighters[opponent][10] + 1 : 1;
                if(keyPressedFlag)
                    handleInput();
                switch(state)
                {
                // 9 is fightState. The fight logic runs only in phase 2, so during the countdown
                // and the result screen no actions are chosen and no time is counted.
                case 9:
                    if(fightPhase == 2)
                    {
                        // Player keys become an action first, then the AI moves according to
                        // fightMode; mode 2 matches neither case, so no AI call is made.
                        checkCombo();
                        switch(fightMode)
                        {
                        case 3:
                            chooseAiAction(opponent);
                            chooseAiAction(player);
                            break;

                        case 1:
                            chooseAiAction(opponent);
                            break;
                        }
                        // The long division floors whole seconds: 30,500 ms elapsed gives 99 - 30
                        // = 69.
                        timeLeft = (int)(99L - (now() - fightStartTime) / 1000L);
                        // Collisions run before the round check, so damage from this tick can end
                        // the round in the same tick.
                        resolveCollisions();
                        checkRoundEnd();
                    }
                    break;
                }
                // serviceRepaints waits until paint has finished, so drawing and the animation
                // step inside it happen once per tick, before the frame time is measured.
                repaint();
                serviceRepaints();
                long frameEnd = now();
                // Sleeps only for what is left: a 30 ms tick with frameDelay 80 sleeps 50 ms, and
                // a tick longer than frameDelay does not sleep.
                if(frameEnd - tickTime < frameDelay)
                    Thread.sleep(frameDelay - (frameEnd - tickTime));
            }
        }
        catch(Exception exception)
        {
            System.out.println("The error is run()");
            exception.printStackTrace();
            resetGame();
        }
    }

    /**
     * Draws the current screen into g. While a wipe is running the wipe is drawn in place of the
     * screen; otherwise the state picks one drawer.
     */
    public void paint(Graphics g)
    {
        try
        {
            // Kept so the helper methods draw into this frame.
            graphics = g;
            g.setFont(font);
            if(transitioning)
            {
                drawWipe();
            } else
            {
                switch(state)
                {
                case 1:
                    drawLogo();
                    break;

                case 2:
                    drawTransition();
                    break;

                case 3:
                    drawMainMenu();
                    break;

                case 4:
                    drawHelp();
                    break;

                case 5:
                    drawCredits();
                    break;

                case 6:
                    drawCharacterSelect();
                    break;

                case 7:
                    drawVersusScreen();
                    break;

                case 8:
                    drawStageName();
                    break;

                case 9:
                    // drawFightScene runs first because it moves cameraX, which the fighters are
                    // drawn against. The opponent is drawn before the player, so the player's
                    // sprite ends up on top.
                    drawFightScene();
                    updateFighter(opponent);
                    updateFighter(player);
                    // Slot 20 is set when a hit is resolved; drawHitEffect draws the effect and
                    // clears it.
                    if(fighters[opponent][20] != 0)
                        drawHitEffect(opponent);
                    if(fighters[player][20] != 0)
                        drawHitEffect(player);
                    // The HUD and the overlay go last so they cover the fighters.
                    drawHud();
                    drawFightOverlay();
                    break;

                case 10:
                    drawPauseMenu();
                    break;

                case 11:
                    drawPausedScreen();
                    break;

                case 12:
                    drawEnding();
                    break;

                case 13:
                    drawLoadingScreen();
                    break;
                }
            }
        }
        catch(Exception exception)
        {
            System.out.println("paint() have error!");
            exception.printStackTrace();
        }
    }

    /**
     * Leaves the clip set to the whole screen, and later drawing in the same frame relies on that.
     */
    protected void fillScreen(int color)
    {
        graphics.setColor(color);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Black screen with one line of green text anchored at the bottom-right corner. handleInput
     * also calls it directly before slow loading steps.
     */
    protected void drawLoadingScreen()
    {
        fillScreen(0);
        graphics.setColor(65280);
        graphics.drawString("\u6570\u636E\u8F7D\u5165\u4E2D...", 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the logo once on frame 0 and draws nothing on the following frames. At frame 20, about
     * 1.6 s at 80 ms ticks, it frees the image and moves to the title.
     */
    protected void drawLogo()
    {
        if(frameCounter == 0)
        {
            fillScreen(0xffffff);
            currentImage = loadImage("/logo.png");
            drawImage(currentImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        } else
        if(frameCounter == 20)
        {
            state = titleState;
            currentImage = null;
            frameCounter = 0;
        }
        frameCounter++;
    }

    /**
     * Title reveal: image 12 is uncovered from the left over 16 ticks, then image 17 is drawn on
     * top and the menu takes over.
     */
    protected void drawTransition()
    {
        int steps = 16;
        int edgeWidth = 17;
        int panelHeight = 102;
        int panelWidth = 128;
        int left = 2;
        int top = 22;
        if(currentImage == null)
            currentImage = loadFirstImage(12);
        // On the 17th call the full title is drawn once more and the state moves to the menu.
        if(++frameCounter > steps)
        {
            fillScreen(0);
            drawImage(currentImage, left, top, Graphics.LEFT | Graphics.TOP);
            frameCounter = 0;
            // Image 17 is drawn over the title and released at once; currentImage is left null, so
            // the menu loads its own image.
            currentImage = loadFirstImage(17);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawImage(currentImage, 2, 2, Graphics.LEFT | Graphics.TOP);
            currentImage = null;
            // Frees the title images before the menu loads, then lets other threads run.
            System.gc();
            Thread.yield();
            state = menuState;
        } else
        {
            fillScreen(0);
            // Each tick widens the uncovered part by 128 / 16 = 8 pixels; on tick 1 it spans x 2
            // to 27.
            graphics.setClip(left, top, edgeWidth + frameCounter * (panelWidth / steps), panelHeight);
            drawImage(currentImage, left, top, Graphics.LEFT | Graphics.TOP);
            // A 17-pixel strip just right of the uncovered part shows the image's right edge,
            // drawn right-anchored so that it lands there. On tick 1 the strip spans x 27 to 44
            // and the image ends at x 44.
            graphics.setClip(left + edgeWidth + frameCounter * (panelWidth / steps), top, edgeWidth, panelHeight);
            drawImage(currentImage, left + 2 * edgeWidth + frameCounter * (panelWidth / steps), top, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Static ending screen over the framed background; in handleInput's ending case, -22 or -20
     * returns to the title and -21 exits.
     */
    protected void drawEnding()
    {
        fillScreen(0);
        drawBackground();
        graphics.setColor(0xff0000);
        graphics.drawString("\u6E38\u620F\u901A\u5173\uFF01", 88, 48, Graphics.HCENTER | Graphics.BOTTOM);
        graphics.setColor(65280);
        graphics.drawString("\u611F\u8C22\u60A8\u4F7F\u7528\u661F", 60, 87, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u8FB0\u6E38\u620F\u5DE5\u4F5C\u5BA4", 24, 107, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u51FA\u54C1\u7684\u6E38\u620F\uFF0C\u8C22\u8C22", 24, 127, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString("\u60A8\u7684\u5927\u529B\u652F\u6301\uFF01", 24, 147, Graphics.LEFT | Graphics.BOTTOM);
        drawSoftKeys(3, 4);
    }

    /**
     * Shows only the selected menu entry, centred in a 103 x 29 box near the bottom; the box
     * starts at x = (176 - 103) / 2 = 36. Up and down in handleInput change which entry is shown.
     */
    protected void drawMainMenu()
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        String menuItems[] = {
            "\u65b0  \u6e38  \u620f", "\u7ec3\u4e60\u6a21\u5f0f", "\u81ea\u52a8\u6f14\u7ec3", "\u5e2e        \u52a9", "\u96be\u5ea6\uff1a", "\u97f3\u6548:", "\u5173        \u4e8e", "\u9000\u51fa\u6e38\u620f"
        };
        int boxWidth = 103;
        int boxHeight = 29;
        int boxX = (screenWidth - boxWidth) / 2;
        int boxY = 162;
        int steps = 7;
        if(currentImage == null)
            currentImage = loadFirstImage(13);
        graphics.setClip(boxX, boxY, boxWidth, boxHeight);
        drawImage(currentImage, boxX, boxY, Graphics.LEFT | Graphics.TOP);
        // The clip is inset by 2 pixels so the text stays inside the box border.
        graphics.setClip(boxX + 2, boxY + 2, boxWidth - 4, boxHeight - 4);
        // Entries 4 and 5 are rebuilt on each frame to show the current difficulty and sound
        // setting.
        menuItems[4] = difficulty != 0 ? difficulty != 1 ? "\u96be\u5ea6\uFF1A\u96be" : "\u96be\u5ea6\uFF1A\u4E2D" : "\u96be\u5ea6\uFF1A\u6613";
        menuItems[5] = soundMuted ? "\u97F3\u6548\uFF1A\u5173" : "\u97F3\u6548\uFF1A\u5F00";
        graphics.setFont(font);
        graphics.setColor(0x9e7301);
        // The text top is 162 + 14 - 11 = 165, roughly centred in the box.
        graphics.drawString(menuItems[menuIndex], boxX + boxWidth / 2 + 1, (boxY + boxHeight / 2) - 9 - 2, Graphics.HCENTER | Graphics.TOP);
        // Counts up to 7 and then holds; handleInput sets it back to 0 on each move.
        if(frameCounter < steps)
            frameCounter++;
    }

    /**
     * Covers the screen with black rectangles on a 16 x 16 grid of 11 x 13 cells, each one growing
     * by one pixel in width and height per call. Once frameCounter passes 16 the wipe ends and the
     * screen underneath is drawn again.
     */
    protected void drawWipe()
    {
        int steps = 16;
        int cellWidth = screenWidth / steps;
        int cellHeight = screenHeight / steps;
        graphics.setColor(0);
        for(int col = 0; col < steps; col++)
        {
            for(int row = 0; row < steps; row++)
                graphics.fillRect(col * cellWidth, row * cellHeight, col + frameCounter, row + frameCounter);

        }

        if(++frameCounter > steps)
        {
            transitioning = false;
            frameCounter = 0;
            System.gc();
            Thread.yield();
        }
    }

    /**
     * Two rows of three 40-pixel cells, where cell row * 3 + col is the fighter number, so the
     * grid order matches player. The selected fighter gets a red frame, a large copy of its
     * portrait and its name.
     */
    protected void drawCharacterSelect()
    {
        // Slot 0 serves as the loaded marker. Each portrait is the first image of resource 0 to 5,
        // so only that image is decoded, and leaving the screen nulls them so the next visit
        // reloads them.
        if(portraitImages[0] == null)
        {
            for(short index = 0; index < fighterCount; index++)
                portraitImages[index] = loadImageSet(index, (byte)0)[0];

        }
        int left = 34;
        int top = 40;
        int cellWidth = 40;
        int cellHeight = 40;
        int padX = 8;
        int padY = 8;
        drawBackground();
        for(int row = 0; row < 2; row++)
        {
            for(int col = 0; col < 3; col++)
            {
                graphics.setColor(row * 3 + col != player ? 0xffffff : 0xff0000);
                // The selected cell's red frame is one pixel bigger on each side than the white
                // frames of the other cells.
                graphics.fillRect((left - 1) + col * cellWidth + (row * 3 + col != player ? 0 : -1), (top - 1) + row * cellHeight + (row * 3 + col != player ? 0 : -1), cellWidth - padX + (row * 3 + col != player ? 0 : 2), cellHeight - padY + (row * 3 + col != player ? 0 : 2));
                graphics.setColor(0xffff00);
                graphics.fillRect(left + col * cellWidth, top + row * cellHeight, cellWidth - padX - 2, cellHeight - padY - 2);
                graphics.setClip(left + 2 + col * cellWidth, top + 2 + row * cellHeight, cellWidth - padX - 4, cellHeight - padY - 4);
                drawImage(portraitImages[row * 3 + col], (left + 2 + col * cellWidth + (cellWidth - padX) / 2) - 2, top + 2 + row * cellHeight, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if(row * 3 + col == player)
                {
                    // randomInt(2) adds 0 or 1 pixel on each frame, so the large portrait
                    // trembles.
                    drawImage(portraitImages[row * 3 + col], 64 + randomInt(2), 176 + randomInt(2), Graphics.HCENTER | Graphics.BOTTOM);
                    graphics.setColor(0xffffff);
                    graphics.drawString(fighterNames[player], 112, 152, Graphics.HCENTER | Graphics.TOP);
                }
            }

        }

        drawSoftKeys(1, 2);
    }

    /**
     * Draws both fighters only on frame 0 and moves to the fight after 16 calls. It uses the
     * fighterFrames that loadAssets filled during the stage-name screen.
     */
    protected void drawVersusScreen()
    {
        if(frameCounter == 0)
        {
            int frameWidth = 24;
            int frameHeight = 32;
            drawBackground();
            graphics.setColor(0x993300);
            graphics.setClip(42 - frameWidth / 2, (104 - frameHeight) - 2, frameWidth + 4, frameHeight + 4);
            drawImage(fighterFrames[player][0], 44, 104 - frameHeight, Graphics.HCENTER | Graphics.TOP);
            graphics.drawRect(42 - frameWidth / 2, (104 - frameHeight) - 2, frameWidth + 3, frameHeight + 3);
            graphics.setColor(0x993300);
            graphics.setClip(132 - frameWidth / 2 - 2, (104 - frameHeight) - 2, frameWidth + 4, frameHeight + 4);
            // The opponent is mirrored so the two fighters face each other.
            drawImageFlipped(fighterFrames[opponent][0], 133, (104 - frameHeight) + 1, Graphics.HCENTER | Graphics.TOP, mirrorFlag);
            graphics.drawRect(132 - frameWidth / 2 - 2, (104 - frameHeight) - 2, frameWidth + 3, frameHeight + 3);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(0xffffff);
            graphics.drawString("\u5BF9", 88, 86, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(fighterNames[player], 50, 104 + frameHeight / 2, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(fighterNames[opponent], 126, 104 + frameHeight / 2, Graphics.HCENTER | Graphics.TOP);
        }
        if(++frameCounter >= 16)
        {
            frameCounter = 0;
            state = fightState;
        }
    }

    /**
     * Frame 0 loads everything for the match, so only the background shows on that frame; later
     * frames show the stage name chosen by opponent. After 17 calls the versus screen follows.
     */
    protected void drawStageName()
    {
        String stageNames[] = {
            "\u9ed1    \u6728    \u5d16", "\u5927    \u6f20", "\u6843    \u82b1    \u5c9b", "\u4e71    \u846c    \u5c97", "\u592a    \u548c    \u6bbf", "\u7edd    \u60c5    \u8c37"
        };
        drawBackground();
        if(frameCounter == 0)
        {
            // Loads the two fighters, the stage and the HUD images, then calls startRound to place
            // the fighters; with no wins yet, startRound leaves the state alone.
            loadAssets();
        } else
        {
            graphics.setColor(0xffffff);
            graphics.drawString(stageNames[opponent], 88, 104, Graphics.HCENTER | Graphics.BOTTOM);
        }
        if(++frameCounter > 16)
        {
            state = versusState;
            frameCounter = 0;
        }
    }

    /**
     * The text is drawn relative to an origin translated to (24, 40).
     */
    protected void drawCredits()
    {
        drawBackground();
        graphics.translate(24, 40);
        graphics.setColor(0xffff00);
        graphics.drawString("\u4e91\u5e06\u79fb\u52a8\u4ee3\u7406\u53d1\u884c", 6, 4, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("http://games.example", 6, 44, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("000-00000000", 6, 84, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u661f\u8fb0\u6e38\u620f\u5de5\u4f5c\u5ba4", 6, 124, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.drawString("\u53d1\u884c\u5546\u7f51\u7ad9\uff1a", 18, 24, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u5ba2\u670d\u7535\u8bdd:", 18, 64, Graphics.LEFT | Graphics.TOP);
        graphics.drawString("\u5185\u5bb9\u63d0\u4f9b\u5546\uff1a", 18, 104, Graphics.LEFT | Graphics.TOP);
        // Subtracting the current translation returns the origin to (0, 0), so later drawing in
        // this frame uses screen coordinates.
        graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
        drawSoftKeys(0, 2);
    }

    /**
     * Pages are rebuilt on each call; the six fighter pages take their titles from fighterNames in
     * fighter order.
     */
    protected void drawHelp()
    {
        String pages[][] = {
            {
                "\u6e38\u620f\u7b80\u4ecb", "        \u6b66\u4fa0\u5de8\u8457\u4e2d", "\u7ecf\u5178\u4eba\u7269\u3001\u573a\u666f", "\u5728\u624b\u673a\u4e0a\u7684\u5b8c\u7f8e", "\u518d\u73b0\u3002\u77e5\u9053\u8c01\u624d", "\u662f\u6b66\u6797\u81f3\u5c0a\u5417\uFF1F", "\u7b2c1/9\u9875"
            }, {
                "\u6e38\u620f\u64cd\u4f5c", "\u524d\u8fdb: 5    \u540e\u9000: 4", "\u8df3: 1        \u9632\u5fa1: 4", "\u62f3: 3        \u817f: 6", "", "\u7b2c2/9\u9875"
            }, {
                fighterNames[0], "\u7ee3\u82b1\u9488: \u77ed9+3", "\u9488\u523a\u7a81: \u77ed9+6", "\u8475\u82b1\u4e71\u821e: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c3/9\u9875"
            }, {
                fighterNames[1], "\u7075\u5c61\u4e00\u6307: \u77ed9+3", "\u51e4\u821e\u4e5d\u5929: \u77ed9+6", "\u5f39\u6307\u795e\u529f: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c4/9\u9875"
            }, {
                fighterNames[2], "\u4ea2\u9f99\u62f3: \u77ed9+3", "\u964d\u9f99\u62f3: \u77ed9+6", "\u53cc\u624b\u4e92\u640f: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c5/9\u9875"
            }, {
                fighterNames[3], "\u6467\u5fc3\u638c: \u77ed9+3", "\u6bd2\u9f99\u97ad: \u77ed9+6", "\u4e5d\u9634\u9aa8\u722a: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c6/9\u9875"
            }, {
                fighterNames[4], "\u6492\u77f3\u7070: \u77ed9+3", "\u6295\u5315\u9996: \u77ed9+6", "\u542b\u6c99\u5c04\u5f71: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c7/9\u9875"
            }, {
                fighterNames[5], "\u7389\u5973\u62f3: \u77ed9+3", "\u7d20\u7ec3\u91d1\u94c3: \u77ed9+6", "\u7389\u8702\u4e4b\u821e: \u957f9+3", "\u8d85\u5fc5\u6740: \u957f9+6", "\u7b2c8/9\u9875"
            }, {
                "\u4e91\u5e06\u5ba2\u670d\u4fe1\u606f", "\u7535\u8bdd:", "000-00000000", "email\uff1a support@", "mail.example", "\u7b2c9/9\u9875"
            }
        };
        fillScreen(0);
        drawBackground();
        // The first and last lines of a page are centred at x 88 and the last is red; the others
        // start at x 36. Lines are 22 pixels apart from y 36, so a six-line page ends at y 146.
        for(short line = 0; line < pages[helpPage].length; line++)
        {
            graphics.setColor(line == pages[helpPage].length - 1 ? 0xff0000 : 0xffffff);
            graphics.drawString(pages[helpPage][line], line == pages[helpPage].length - 1 || line == 0 ? 88 : 36, 36 + line * 22, (line == pages[helpPage].length - 1 || line == 0 ? Graphics.HCENTER : Graphics.LEFT) | Graphics.TOP);
        }

        drawSoftKeys(0, 2);
    }

    /**
     * Both arguments are indexes into the label table, the right label first; the labels sit in
     * the bottom corners at x 2 and x 174.
     */
    protected void drawSoftKeys(int rightLabel, int leftLabel)
    {
        String labels[] = {
            "", "\u786E\u5B9A", "\u8FD4\u56DE", "\u83DC\u5355", "\u9000\u51FA", "\u6682\u505C"
        };
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xffffff);
        graphics.drawString(labels[leftLabel], 2, 206, Graphics.LEFT | Graphics.BOTTOM);
        graphics.drawString(labels[rightLabel], 174, 206, Graphics.RIGHT | Graphics.BOTTOM);
    }

    /**
     * Draws the stage for the current opponent as parallax: a sky of colour bands, then image
     * layers scrolled by a sixth, a third or all of cameraX. Every table is indexed by scene =
     * opponent and then by layer; layerPositions holds the {x, y} of each copy and layerWidths the
     * width of each layer.
     */
    protected void drawFightScene()
    {
        short layerPositions[][][][] = {{{{40, 41}, {81, 47}, {40, 63}}, {{-9, 56}, {29, 49}, {65, 54}, {118, 59}, {37, 71}},
                {{2, 16}}, {{4, 59}}, {{23, 86}, {66, 88}}, {{-15, 64}, {113, 64}, {86, 68}}},
                {{{1, 22}, {64, 29}, {-65, 29}}, {{3, 43}, {43, 50}}, {{3, 58}, {94, 47}},
                {{32, 64}, {104, 61}, {111, 66}}, {{2, 94}, {72, 84}, {79, 87}}},
                {{{0, 33}, {15, 36}, {73, 38}}, {{61, 15}}, {{0, 84}, {50, 84}, {57, 84}, {70, 84}},
                {{0, 73}, {23, 72}, {74, 70}, {94, 73}}, {{1, 114}, {14, 121}, {100, 118}, {107, 119}}},
                {{{9, 26}, {100, 32}, {40, 5}}, {{9, -26}}, {{0, 61}, {34, 53}, {99, 54}},
                {{18, 52}, {63, 45}, {73, 51}, {96, 60}}, {{7, 66}, {58, 59}, {88, 67}, {108, 63}},
                {{6, 111}, {48, 112}, {71, 112}, {106, 111}}, {{13, 121}, {81, 117}}},
                {{{20, 11}, {60, 18}, {90, 23}}, {{16, 28}, {0, 39}, {49, 39}, {84, 38}},
                {{0, 60}, {32, 60}, {64, 60}, {96, 60}, {128, 60}, {160, 60}}, {{27, 0}, {27, 32}, {91, 0}, {91, 32}},
                {{25, 64}, {89, 64}}, {{0, 119}, {64, 119}, {128, 119}}},
                {{{0, 45}, {14, 21}, {48, 43}, {30, 25}, {62, 47}, {88, 31}, {98, 51}}, {{60, 65}},
                {{0, 52}, {35, 60}, {23, 64}, {73, 57}, {90, 64}}, {{9, 93}, {5, 102}, {56, 83}}, {{11, 80}, {15, 82}}}};
        short layerWidths[][] = {{43, 39, 46, 46, 26, 42}, {73, 59, 39, 13, 13}, {48, 28, 7, 36, 11},
                {20, 20, 25, 22, 15, 15, 21}, {19, 45, 32, 13, 17, 64}, {29, 33, 38, 20, 12}};
        // Per scene {a, b}: layers below a scroll by cameraX / 6, layers above b by the full
        // cameraX, and the rest by cameraX / 3.
        short layerSplits[][] = {{2, 1}, {1, 2}, {2, 3}, {3, 4}, {2, 1}, {1, 0}};
        // Layers that may drop out on the blink tick.
        short flickerLayers[][] = {{12}, {12}, {1}, {0}, {20}, {20}};
        int skyColors[][] = {{13428468, 11459572, 13428468, 11459572, 13428468, 11459572, 9422049, 11459572, 9422049, 8615531},
                {13097696, 12176851, 11846342, 15046976, 15837008, 15775329},
                {12842751, 14155775, 15269118, 14155775, 8243441, 6468318, 4101828, 10262609},
                {0, 1902592, 4067328, 4067328}, {12248831, 9623551, 9878221, 16759654, 16744267, 9878221},
                {16252927, 13759482, 16252927, 13759482, 16252927, 13759482, 10605293, 13759482, 10605293, 13759482,
                10605293, 13352332}};
        // Band i of the sky runs from skyBands[i] to skyBands[i + 1] below stageTop, so each row
        // has one more edge than there are colours; the last edge, 208, runs past the 128-pixel
        // clip.
        int skyBands[][] = {{0, 12, 13, 14, 15, 16, 54, 55, 56, 89, 208}, {0, 16, 31, 50, 83, 100, 208},
                {0, 18, 32, 41, 46, 62, 73, 88, 208}, {0, 93, 100, 109, 208}, {0, 55, 76, 91, 95, 120, 208},
                {0, 22, 23, 25, 26, 27, 47, 48, 51, 52, 53, 76, 208}};
        // The player is handled first because only the player's position pulls the camera by 4;
        // the opponent moves it only by 2 at the screen edges.
        updateCamera(player);
        updateCamera(opponent);
        fillScreen(0x996600);
        // While either fighter is in a super move, the stage is replaced by the black and red
        // flash at the end.
        if(fighters[player][7] != 1 && fighters[opponent][7] != 1)
        {
            // During a knock-down (action 12) the stage flashes white on even frames.
            if(fighters[player][2] == 12 && modulo(fighters[player][3], 2) == 0 || fighters[opponent][2] == 12 && modulo(fighters[opponent][3], 2) == 0)
            {
                graphics.setColor(0xffffff);
                graphics.fillRect(0, stageTop, screenWidth, 128);
                return;
            }
            short scene = opponent;
            graphics.setClip(0, stageTop, screenWidth, 128);
            for(short band = 0; band < skyColors[scene].length; band++)
            {
                graphics.setColor(skyColors[scene][band]);
                graphics.fillRect(0, stageTop + skyBands[scene][band], screenWidth, skyBands[scene][band + 1] - skyBands[scene][band]);
            }

            graphics.setClip(0, stageTop, screenWidth, 128);
            // The loop runs over as many layers as loadAssets loaded for this stage, so
            // layerPositions and layerWidths need an entry for each of them.
            for(short layer = 0; layer < backgroundImages.length; layer++)
            {
                if(layer < layerSplits[scene][0])
                {
                    for(short item = 0; item < layerPositions[scene][layer].length; item++)
                    {
                        // Far layers are drawn twice, one screen width apart. A copy is drawn when
                        // its left or right edge lies strictly inside the screen: with cameraX
                        // -264 the offset is -44, so a copy at x 40 with width 43 spans -4 to 39
                        // and is drawn.
                        for(short repeat = 0; repeat < 2; repeat++)
                            if((cameraX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && cameraX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0) || (cameraX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && cameraX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0))
                                drawImage(backgroundImages[layer], cameraX / 6 + repeat * screenWidth + layerPositions[scene][layer][item][0], stageTop + layerPositions[scene][layer][item][1], Graphics.LEFT | Graphics.TOP);

                    }

                } else
                if(layer > layerSplits[scene][1])
                {
                    for(short item = 0; item < layerPositions[scene][layer].length; item++)
                    {
                        // Near layers repeat four times, covering the 704-pixel world.
                        for(short repeat = 0; repeat < 4; repeat++)
                        {
                            // On blink value 1, one time in four, a listed layer ends the whole
                            // method, so it and every later layer are missing for that frame.
                            for(short flicker = 0; flicker < flickerLayers[scene].length; flicker++)
                                if(layer == flickerLayers[scene][flicker] && fighters[player][10] == 1 && randomInt(4) == 1)
                                    return;

                            if((cameraX + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && cameraX + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0) || (cameraX + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && cameraX + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0))
                                drawImage(backgroundImages[layer], cameraX + repeat * screenWidth + layerPositions[scene][layer][item][0], stageTop + layerPositions[scene][layer][item][1], Graphics.LEFT | Graphics.TOP);
                        }

                    }

                } else
                {
                    // Middle layers repeat twice and scroll by a third of cameraX.
                    for(short item = 0; item < layerPositions[scene][layer].length; item++)
                    {
                        for(short repeat = 0; repeat < 2; repeat++)
                            if((cameraX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] < screenWidth && cameraX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] > 0) || (cameraX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] < screenWidth && cameraX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0] + layerWidths[scene][layer] > 0))
                                drawImage(backgroundImages[layer], cameraX / 3 + repeat * screenWidth + layerPositions[scene][layer][item][0], stageTop + layerPositions[scene][layer][item][1], Graphics.LEFT | Graphics.TOP);

                    }

                }
            }
            // Skips the super-move flash below.
            return;
        }
        // Blink values 1 and 4 give black and 2 and 3 give red, so the band alternates every two
        // ticks.
        graphics.setColor(modulo(fighters[player][10], 4) < 2 ? 0 : 0xff0000);
        graphics.fillRect(0, stageTop, screenWidth, 128);
    }

    /**
     * Keeps a fighter inside the world and the camera following. For a right-facing fighter x is
     * its left edge and for a mirrored one its right edge, so each test first finds the edge it
     * needs.
     */
    protected void updateCamera(short who)
    {
        // Only the player pulls the camera: 4 pixels a tick toward a player whose x has left the
        // screen.
        if(who == player && fighters[who][0] + cameraX < 0)
            cameraX += 4;
        if(who == player && fighters[who][0] + cameraX > screenWidth)
            cameraX -= 4;
        // When a fighter's right edge crosses the right screen edge, the camera moves 2 pixels a
        // tick; at the far end the camera is pinned at -528 and the fighter at the world edge.
        if((fighters[who][6] == 0 ? fighters[who][0] + fighters[who][4] + cameraX : fighters[who][0] + cameraX) > screenWidth)
        {
            if(cameraX <= -526)
            {
                cameraX = -528;
                fighters[who][0] = fighters[who][6] == 0 ? worldWidth - fighters[who][4] : worldWidth;
            } else
            {
                cameraX -= 2;
            }
        } else
        if((fighters[who][6] == 0 ? cameraX + fighters[who][0] : cameraX - fighters[who][4] + fighters[who][0]) <= 0)
        {
            // At the left end the camera is pinned at 0 and the fighter at the world's left edge:
            // x 0 when facing right, x equal to its width when mirrored.
            if(cameraX >= 0)
            {
                cameraX = 0;
                fighters[who][0] = fighters[who][6] == 0 ? 0 : fighters[who][4];
            } else
            {
                cameraX += 2;
            }
        }
        // Clamp inside the world by facing: a 30-wide right-facing fighter at x 690 is moved back
        // to 704 - 30 = 674.
        if(fighters[who][6] == 0)
        {
            if(fighters[who][0] <= 0)
            {
                fighters[who][0] = 0;
            } else
            if(fighters[who][0] >= worldWidth - fighters[who][4])
            {
                fighters[who][0] = worldWidth - fighters[who][4];
            }
            // Each branch bounds the camera on one side only: 0 for right-facing fighters and -528
            // for mirrored ones.
            if(cameraX >= 0)
                cameraX = 0;
        } else
        {
            if(fighters[who][0] <= fighters[who][4])
            {
                fighters[who][0] = fighters[who][4];
            } else
            if(fighters[who][0] >= worldWidth)
            {
                fighters[who][0] = worldWidth;
            }
            if(cameraX <= -528)
                cameraX = -528;
        }
    }

    /**
     * Per-tick step for one fighter, run from paint. It ends or loops the current action, applies
     * its movement, turns the fighters around when they cross, draws the shadow, the sprite and
     * any attack effect, advances the frame and drives super-move sequences.
     */
    protected void updateFighter(short who)
    {
        short jumpSpeeds[][] = {{7, 7, 9, 9, 11, 9, 9, 7, 7}, {7, 7, 9, 9, 11, 9, 9, 7, 7}, {5, 5, 7, 7, 9, 7, 7, 5, 5},
                {7, 7, 9, 9, 11, 9, 9, 7, 7}, {5, 5, 7, 7, 9, 7, 7, 5, 5}, {7, 7, 9, 9, 11, 9, 9, 7, 7}};
        int dir = fighters[who][6] == 0 ? 1 : -1;
        // The frame index has run past the action's image list.
        if(fighters[who][3] >= animFrames[who][fighters[who][2]].length)
        {
            // The knock-down animation holds its last frame and hands over to the result phase at
            // normal speed.
            if(fighters[who][2] == 12)
            {
                fightPhase = 3;
                frameDelay = 80;
                fighters[who][3] = animFrames[who][fighters[who][2]].length - 1;
            } else
            {
                // The idle action's first x step takes the first step of the walk that just ended,
                // so the fighter keeps moving for one more tick; after any other action it is 0.
                // This writes into the table built by initAnimationData.
                if(fighters[who][2] == 1)
                    animOffsets[who][0][0][0] = animOffsets[who][1][0][0];
                else
                if(fighters[who][2] == 2)
                    animOffsets[who][0][0][0] = animOffsets[who][2][0][0];
                else
                    animOffsets[who][0][0][0] = 0;
                fighters[who][3] = 0;
                fighters[who][2] = 0;
                // 500000 ms marks that no attack is under way; it is later than any time in a
                // 99-second round (99000 ms), so resolveCollisions never treats it as the earlier
                // attack.
                fighters[who][13] = 500000;
                fighters[who][23] = 0;
                // Clears the attack box so that an ended attack cannot still hit.
                setAttackBox(who, 0, 0, 0, 0, 0);
            }
        }
        // Width and height follow the image shown; the camera, clamping and collision code all use
        // them.
        fighters[who][4] = fighterFrames[who][animFrames[who][fighters[who][2]][fighters[who][3]]].getWidth();
        fighters[who][5] = fighterFrames[who][animFrames[who][fighters[who][2]][fighters[who][3]]].getHeight();
        // Actions 4 and up step along the facing direction (dir is -1 when mirrored). A jump (3)
        // drifts by the per-fighter jump speeds, right for direction 1 and left for 2, with no
        // drift otherwise; actions 0 to 2 step in screen direction. Fighter 0 on jump frame 4
        // drifts 11 pixels.
        if(fighters[who][2] >= 4)
            fighters[who][0] += animOffsets[who][fighters[who][2]][fighters[who][3]][0] * dir;
        else
        if(fighters[who][2] == 3)
            switch(fighters[who][23])
            {
            case 1:
                fighters[who][0] += jumpSpeeds[who][fighters[who][3]];
                break;

            case 2:
                fighters[who][0] -= jumpSpeeds[who][fighters[who][3]];
                break;
            }
        else
            fighters[who][0] += animOffsets[who][fighters[who][2]][fighters[who][3]][0];
        // Keeps room at the world edge for the other fighter, whose width enters the limit.
        if(fighters[who][6] == 0)
            fighters[who][0] = fighters[who][0] <= 0 ? 0 : fighters[who][0] >= worldWidth - fighters[otherFighter(who)][4] ? worldWidth - fighters[otherFighter(who)][4] : fighters[who][0];
        else
            fighters[who][0] = fighters[who][0] <= fighters[who][4] + fighters[otherFighter(who)][4] ? fighters[who][4] + fighters[otherFighter(who)][4] : fighters[who][0];
        fighters[who][1] += animOffsets[who][fighters[who][2]][fighters[who][3]][1];
        // A jump ends on the ground, and actions 11 and 12 land 8 frames before their end, which
        // for their 13-frame lists is frame 5.
        if(fighters[who][2] == 3 && fighters[who][3] == animFrames[who][fighters[who][2]].length - 1)
            fighters[who][1] = groundY;
        if(fighters[who][2] == 11 && fighters[who][3] == animFrames[who][fighters[who][2]].length - 8)
            fighters[who][1] = groundY;
        if(fighters[who][2] == 12 && fighters[who][3] == animFrames[who][fighters[who][2]].length - 8)
            fighters[who][1] = groundY;
        if(fighters[who][2] == 0)
            fighters[who][1] = groundY;
        // turn both fighters around once they have walked past each other
        if(fighters[who][2] <= 3 && fighters[otherFighter(who)][2] <= 3 && (fighters[who][6] == 0 ? fighters[who][0] + fighters[who][4] / 2 : fighters[who][0] - fighters[who][4] / 2) > (fighters[otherFighter(who)][6] == 0 ? fighters[otherFighter(who)][0] + fighters[otherFighter(who)][4] / 2 : fighters[otherFighter(who)][0] - fighters[otherFighter(who)][4] / 2) && fighters[who][6] == 0)
        {
            fighters[who][6] = mirrorFlag;
            fighters[who][0] += fighters[who][4];
            fighters[otherFighter(who)][6] = 0;
            fighters[otherFighter(who)][0] -= fighters[otherFighter(who)][4];
            dir = fighters[who][6] == 0 ? 1 : -1;
        }
        graphics.setColor(0x666666);
        // Shadow: an 18 x 8 ellipse centred under the middle of the sprite.
        graphics.fillArc((fighters[who][0] + cameraX + dir * fighters[who][4] / 2) - 9, groundY - 4, 18, 8, 0, 360);
        // Anchored left when facing right and right when mirrored, so x is always the fighter's
        // back edge.
        drawImageFlipped(fighterFrames[who][animFrames[who][fighters[who][2]][fighters[who][3]]], fighters[who][0] + cameraX, fighters[who][1], (fighters[who][6] == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, fighters[who][6]);
        int effectFrame = 0;
        // Frames that the cases below do not list keep these defaults.
        int effectOffset = -100;
        int effectRise = -100;
        // While the effect flag (slot 22) is on, some fighter and action pairs draw an extra
        // image, and drawFighterFrame makes that image the fighter's attack box, so the effect is
        // what hits. The outer switch is on the fighter number, not on whether who is the player
        // or the opponent.
        if(fighters[who][22] == 1)
            switch(who)
            {
            case 0:
                switch(fighters[who][2])
                {
                case 6:
                    // Fighter 0, action 6: image 13 travels 24 pixels further ahead on each frame,
                    // so on frame 2 it is 48 pixels in front.
                    drawFighterFrame(who, dir, 13, fighters[who][3] * 24, 24);
                    break;
                }
                break;

            case 1:
                switch(fighters[who][2])
                {
                case 6:
                    // On frames 0 and 1 images 13 and 14 are only drawn, so no attack box is set;
                    // from frame 2 on, image 9 moves ahead and carries the box.
                    if(fighters[who][3] < 2)
                        drawImageFlipped(fighterFrames[who][13 + fighters[who][3]], fighters[who][0] + cameraX + dir * (fighters[who][4] - 10), fighters[who][1] - fighters[who][4] / 2, (fighters[who][6] == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER, fighters[who][6]);
                    else
                        drawFighterFrame(who, dir, 9, (fighters[who][3] + 1) * 16, 20);
                    break;

                case 7:
                    // A rise of 1000 on odd frames puts the image and its box far above the
                    // screen, so the effect blinks and can hit only on even frames.
                    drawFighterFrame(who, dir, 7, fighters[who][3] * 12, modulo(fighters[who][3], 2) == 0 ? 0 : 1000);
                    break;

                case 8:
                    drawImageFlipped(fighterFrames[who][13 + modulo(fighters[who][3], 2)], fighters[who][0] + cameraX + dir * (fighters[who][4] - 10), fighters[who][1] - fighters[who][4] / 2, (fighters[who][6] == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.VCENTER, fighters[who][6]);
                    drawFighterFrame(who, dir, 9, (modulo(fighters[who][3], 4) + 2) * 24, 20);
                    break;
                }
                break;

            case 2:
                switch(fighters[who][2])
                {
                case 7:
                    drawFighterFrame(who, dir, 15, fighters[who][3] * 16, 12);
                    break;

                case 8:
                    drawFighterFrame(who, dir, 17 + modulo(fighters[who][3], 2), 31, modulo(fighters[who][3], 2) == 0 ? 21 : 5);
                    break;
                }
                break;

            case 3:
                switch(fighters[who][2])
                {
                case 7:
                    switch(fighters[who][3])
                    {
                    case 0:
                        effectFrame = 8;
                        effectOffset = 0;
                        effectRise = 28;
                        break;

                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        effectFrame = 13;
                        effectOffset = 19;
                        effectRise = 16;
                        break;

                    case 5:
                        effectFrame = 9;
                        effectOffset = 22;
                        effectRise = 23;
                        break;

                    case 6:
                    case 7:
                        effectFrame = 8;
                        effectOffset = 0;
                        effectRise = 28;
                        break;
                    }
                    drawFighterFrame(who, dir, effectFrame, effectOffset, effectRise);
                    break;

                case 8:
                    // Random jitter in distance and height on each frame.
                    drawFighterFrame(who, dir, 15 + modulo(fighters[who][3], 2), 40 + modulo(fighters[who][3], 4) * 10 + randomInt(4), 22 + randomInt(10));
                    break;
                }
                break;

            case 4:
                switch(fighters[who][2])
                {
                case 6:
                    switch(fighters[who][3])
                    {
                    case 0:
                        effectFrame = 4;
                        effectOffset = 13;
                        effectRise = 6;
                        break;

                    case 1:
                    case 2:
                        effectFrame = 4;
                        effectOffset = 33;
                        effectRise = 6;
                        break;

                    case 3:
                    case 4:
                        effectFrame = 8;
                        effectOffset = 41;
                        effectRise = 5;
                        break;

                    case 5:
                        effectFrame = 8;
                        effectOffset = 60;
                        effectRise = 10;
                        break;
                    }
                    drawFighterFrame(who, dir, effectFrame, effectOffset, effectRise);
                    break;

                case 7:
                    switch(fighters[who][3])
                    {
                    case 1:
                    case 4:
                        effectFrame = 6;
                        break;

                    case 2:
                    case 5:
                        effectFrame = 7;
                        break;

                    case 3:
                    case 6:
                        effectFrame = 11;
                        break;
                    }
                    drawFighterFrame(who, dir, effectFrame, fighters[who][3] * 18, 7);
                    break;

                case 8:
                    drawFighterFrame(who, dir, 3, fighters[who][3] * 24, 7);
                    break;
                }
                break;

            case 5:
                switch(fighters[who][2])
                {
                case 7:
                    drawFighterFrame(who, dir, 12 + modulo(fighters[who][3], 2), fighters[who][3] * 16, 13);
                    break;

                case 8:
                    drawFighterFrame(who, dir, modulo(fighters[who][3], 2) == 0 ? 9 : 15, fighters[who][3] * 16, 0);
                    break;
                }
                break;
            }
        // Actions above 10 play the fourth sound on frames 5 and 9, and a jump plays it on its
        // landing frame 8.
        if(fighters[who][2] > 10 && (fighters[who][3] == 5 || fighters[who][3] == 9) && !soundMuted)
        {
            soundPlayer.stopAll();
            soundPlayer.playFourth();
        }
        if(fighters[who][2] == 3 && fighters[who][3] == 8 && !soundMuted)
        {
            soundPlayer.stopAll();
            soundPlayer.playFourth();
        }
        // Advances after drawing, so drawHitEffect later in this paint reads one frame ahead and
        // subtracts 1.
        fighters[who][3]++;
        // During a super move the fighter is placed each tick at the opponent's x minus dir *
        // (width + width / 4), where width is the opponent's; a 32-wide opponent gives 40 pixels.
        if(fighters[who][7] == 1)
        {
            short superSequence[][] = {{0, 6, 4, 6, 5, 8, 5, 8}, {0, 4, 5, 6, 4, 8, 4, 8}, {0, 4, 5, 6, 4, 7, 4, 7},
                    {0, 5, 6, 5, 4, 8, 4, 8}, {0, 4, 5, 6, 4, 8, 4, 8}, {0, 6, 4, 7, 5, 8, 5, 8}};
            fighters[who][0] = fighters[otherFighter(who)][0] - dir * (fighters[otherFighter(who)][4] + fighters[otherFighter(who)][4] / 4);
            // When a step's animation has run out, the damage flag is cleared so the next step can
            // hit again, and the next action of superSequence starts.
            if(fighters[who][3] == animFrames[who][fighters[who][2]].length)
            {
                fighters[who][3] = 0;
                fighters[who][19] = 0;
                fighters[who][22] = 1;
                fighters[who][8]++;
                // After the last step the saved x (slot 9) is restored, the fighter goes idle and
                // the opponent is put into action 11 from frame 0. Each sequence has 8 entries and
                // starts with 0, the idle action the move begins in.
                if(fighters[who][8] == superSequence[who].length)
                {
                    fighters[who][7] = 0;
                    fighters[who][8] = 0;
                    fighters[who][2] = 0;
                    fighters[who][0] = fighters[who][9];
                    fighters[who][19] = 0;
                    fighters[otherFighter(who)][2] = 11;
                    fighters[otherFighter(who)][3] = 0;
                } else
                {
                    fighters[who][2] = superSequence[who][fighters[who][8]];
                }
            }
        }
    }

    /**
     * Draws effect image frame offset pixels ahead along the fighter's facing and rise pixels
     * above its feet, and records that image's screen rectangle as the fighter's active attack
     * box. For a mirrored fighter the rectangle's left edge is x minus the image width, since the
     * image is right-anchored. The box includes cameraX, matching the screen-space body boxes in
     * resolveCollisions.
     */
    protected void drawFighterFrame(int who, int dir, int frame, int offset, int rise)
    {
        drawImageFlipped(fighterFrames[who][frame], fighters[who][0] + cameraX + dir * offset, fighters[who][1] - rise, (fighters[who][6] == 0 ? Graphics.LEFT : Graphics.RIGHT) | Graphics.BOTTOM, fighters[who][6]);
        setAttackBox(who, 1, fighters[who][6] == 0 ? fighters[who][0] + cameraX + dir * offset : fighters[who][0] + cameraX + dir * offset - fighterFrames[who][frame].getWidth(), (fighters[who][1] - rise) - fighterFrames[who][frame].getHeight(), fighterFrames[who][frame].getWidth(), fighterFrames[who][frame].getHeight());
    }

    /**
     * Draws the hit mark for a fighter whose hit was resolved: type 1 is the spark image and type
     * 2 a grey flash with a sound.
     */
    protected void drawHitEffect(short who)
    {
        // Per fighter and sprite image, the {dx, dy, width, height} of the striking area; a height
        // of 0 means the image has none. It is indexed by the image shown, not by the action.
        short hitBoxes[][][] = {{{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 27, 44},
                {0, 0, 32, 44}, {0, 0, 0, 0}, {17, 2, 32, 30}, {17, 0, 24, 32}, {26, 0, 8, 35}, {24, 0, 29, 35},
                {0, 0, 0, 0}, {0, 0, 59, 3}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {13, 0, 29, 36}, {16, 0, 29, 35},
                {13, 0, 22, 35}, {0, 0, 0, 0}, {0, 0, 14, 3}, {16, 0, 24, 35}, {0, 0, 0, 0}, {16, 0, 30, 33},
                {0, 0, 30, 21}, {0, 0, 22, 29}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {17, 5, 23, 26}, {0, 0, 0, 0},
                {23, 3, 22, 22}, {13, 7, 22, 17}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {6, 0, 16, 48},
                {0, 0, 0, 0}, {0, 0, 0, 0}, {8, 0, 17, 28}, {0, 0, 15, 13}, {0, 0, 21, 11}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {13, 5, 20, 15}, {0, 0, 9, 14}, {0, 0, 0, 0}, {0, 0, 50, 31},
                {0, 0, 0, 0}, {0, 0, 26, 16}, {0, 0, 25, 30}, {0, 0, 0, 0}, {4, 0, 24, 22}, {16, 3, 24, 20},
                {0, 0, 61, 6}, {0, 0, 0, 0}, {0, 0, 20, 20}, {0, 0, 20, 20}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 53, 21}, {0, 0, 29, 22}, {29, 0, 7, 29},
                {0, 0, 22, 29}, {0, 0, 29, 22}, {0, 0, 33, 33}, {21, 0, 30, 18}, {0, 0, 0, 0}, {0, 0, 22, 29},
                {0, 0, 0, 0}, {18, 9, 27, 14}, {0, 0, 0, 0}},
                {{0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {0, 0, 0, 0}, {22, 10, 8, 11}, {14, 11, 26, 13},
                {0, 0, 0, 0}, {0, 0, 0, 0}, {5, 0, 34, 39}, {0, 0, 23, 17}, {0, 0, 27, 35}, {0, 0, 29, 34},
                {0, 0, 15, 14}, {0, 0, 15, 14}, {0, 0, 25, 36}, {0, 0, 22, 16}, {0, 0, 0, 0}, {21, 7, 22, 28}}};
        int dir = fighters[who][6] == 0 ? 1 : -1;
        // Clamped at 0 for a frame index that has just been reset.
        int frame = fighters[who][3] - 1 < 0 ? 0 : fighters[who][3] - 1;
        // With an active attack box the mark goes at the box centre, and the box and the effect
        // flag are switched off, so an effect hits only once.
        if(fighters[who][14] == 1)
        {
            // setColor ignores the top byte of the value, so this flash is 0xcccccc and the one
            // below 0x666666.
            if(fighters[who][20] == 1)
                drawSpark(fighters[who][15] + fighters[who][17] / 2, fighters[who][16] + fighters[who][18] / 2);
            else
            if(fighters[who][20] == 2)
                drawHitFlash(fighters[who][15] + fighters[who][17] / 2, fighters[who][16] + fighters[who][18] / 2, 0xcccccccc);
            fighters[who][14] = 0;
            fighters[who][22] = 0;
        } else
        if(hitBoxes[who][animFrames[who][fighters[who][2]][frame]][3] != 0)
        {
            if(fighters[who][20] == 1)
                drawSpark(cameraX + fighters[who][0] + dir * hitBoxes[who][animFrames[who][fighters[who][2]][frame]][0] + dir * hitBoxes[who][animFrames[who][fighters[who][2]][frame]][2], (fighters[who][1] - fighters[who][5]) + hitBoxes[who][animFrames[who][fighters[who][2]][frame]][1] + hitBoxes[who][animFrames[who][fighters[who][2]][frame]][3] / 2);
            else
            if(fighters[who][20] == 2)
                drawHitFlash(cameraX + fighters[who][0] + dir * hitBoxes[who][animFrames[who][fighters[who][2]][frame]][0] + dir * hitBoxes[who][animFrames[who][fighters[who][2]][frame]][2], (fighters[who][1] - fighters[who][5]) + hitBoxes[who][animFrames[who][fighters[who][2]][frame]][1] + hitBoxes[who][animFrames[who][fighters[who][2]][frame]][3] / 2, 0x66666666);
        }
        fighters[who][20] = 0;
    }

    /**
     * Mode 0 draws a filled circle whose diameter is 20 for size 0 and 40 for any larger size,
     * since size + 1 is capped at 2; other modes draw the spark image.
     */
    protected void drawEffectAt(Graphics g, int x, int y, int size, int color, int mode)
    {
        if(mode == 0)
        {
            g.setColor(color);
            g.fillArc(x - (size + 1 > 2 ? 2 : size + 1) * 10, y - (size + 1 > 2 ? 2 : size + 1) * 10, (size + 1 > 2 ? 2 : size + 1) * 20, (size + 1 > 2 ? 2 : size + 1) * 20, 0, 360);
        } else
        {
            drawImage(effectImages[7], x, y, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    protected void drawSpark(int x, int y)
    {
        drawImage(effectImages[7], x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Nine random bars in one of six colours across the play band: x from -3 to 4, width 168 to
     * 183, height 1 or 2, at any of the 128 rows.
     */
    protected void drawRainStreaks()
    {
        int colors[] = {
            0xff0000, 0xffff00, 0xff00ff, 65280, 65535, 255
        };
        for(short streak = 0; streak < 9; streak++)
        {
            graphics.setColor(colors[randomInt(6)]);
            int x = 4 - randomInt(8);
            int y = randomInt(128);
            int width = 168 + randomInt(16);
            int height = 1 + randomInt(2);
            graphics.fillRect(x, y + stageTop, width, height);
        }

    }

    /**
     * Resets the clip to the whole screen first, since the stage drawing leaves it narrowed to the
     * play band; the 12 x 18 ellipse starts 6 pixels left of and 8 above the point.
     */
    protected void drawHitFlash(int x, int y, int color)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillArc(x - 6, y - 8, 12, 18, 0, 360);
        if(!soundMuted)
        {
            soundPlayer.stopAll();
            soundPlayer.playThird();
        }
    }

    /**
     * Health bars at the top and power bars at the bottom, plus portraits, round wins, timer and
     * soft keys, laid out for the 176 x 208 screen. Bars are 77 x 7, the right ones start at x 176
     * - 77 - 1 = 98, and the power bars at y 208 - 7 - 18 - 6 = 177.
     */
    protected void drawHud()
    {
        int leftHpWidth = 77;
        int leftHpHeight = 7;
        int leftHpX = 0;
        int leftHpY = 32;
        int rightHpWidth = 77;
        int rightHpHeight = 7;
        int rightHpX = screenWidth - rightHpWidth - 1;
        int rightHpY = 32;
        int leftPowerWidth = 77;
        int leftPowerHeight = 7;
        int leftPowerX = 0;
        int leftPowerY = screenHeight - leftPowerHeight - 18 - 6;
        int rightPowerWidth = 77;
        int rightPowerHeight = 7;
        int rightPowerX = screenWidth - rightPowerWidth - 1;
        int rightPowerY = screenHeight - rightPowerHeight - 18 - 6;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // The damage trail (slot 21) shrinks by one per frame and stops at 0.
        fighters[player][21]--;
        fighters[player][21] = fighters[player][21] <= 0 ? 0 : fighters[player][21];
        fighters[opponent][21]--;
        fighters[opponent][21] = fighters[opponent][21] <= 0 ? 0 : fighters[opponent][21];
        drawImage(hudImages[1], 0, leftPowerY + 6, Graphics.LEFT | Graphics.TOP);
        drawImage(hudImages[0], 0, leftHpY - 38, Graphics.LEFT | Graphics.TOP);
        graphics.setColor(0xffffff);
        graphics.fillRect(leftHpX + 1, leftHpY + 1, leftHpWidth - 1, leftHpHeight - 1);
        graphics.fillRect(rightHpX + 1, rightHpY + 1, rightHpWidth - 1, rightHpHeight - 1);
        graphics.setColor(0xff0000);
        // Red shows health plus trail and yellow shows health on top of it, so recent damage
        // appears as a shrinking red tail: health 60 with trail 10 gives red 70 * 74 / 100 = 51
        // pixels and yellow 44.
        graphics.fillRect(leftHpX + 2, leftHpY + 2, ((fighters[player][11] + fighters[player][21]) * (leftHpWidth - 3)) / maxHealth, leftHpHeight - 3);
        // The right bars grow leftward from the bar's right end.
        graphics.fillRect((rightHpX - 1 + rightHpWidth) - ((fighters[opponent][11] + fighters[opponent][21]) * (rightHpWidth - 3)) / maxHealth, rightHpY + 2, ((fighters[opponent][11] + fighters[opponent][21]) * (rightHpWidth - 3)) / maxHealth, rightHpHeight - 3);
        graphics.setColor(0xffff00);
        graphics.fillRect(leftHpX + 2, leftHpY + 2, (fighters[player][11] * (leftHpWidth - 3)) / maxHealth, leftHpHeight - 3);
        graphics.fillRect((rightHpX - 1 + rightHpWidth) - (fighters[opponent][11] * (rightHpWidth - 3)) / maxHealth, rightHpY + 2, (fighters[opponent][11] * (leftHpWidth - 3)) / maxHealth, rightHpHeight - 3);
        graphics.setColor(0x999999);
        graphics.drawRoundRect(leftHpX, leftHpY, leftHpWidth, leftHpHeight, 2, 2);
        graphics.drawRoundRect(rightHpX, rightHpY, rightHpWidth, rightHpHeight, 2, 2);
        graphics.setColor(0xffffff);
        graphics.fillRect(leftPowerX + 1, leftPowerY + 1, leftPowerWidth - 1, leftPowerHeight - 1);
        graphics.fillRect(rightPowerX + 1, rightPowerY + 1, rightPowerWidth - 1, rightPowerHeight - 1);
        graphics.setColor(0x441bdc);
        // Power fills 74 pixels when full: 15 power gives 15 * 74 / 30 = 37.
        graphics.fillRect(leftPowerX + 2, leftPowerY + 2, (fighters[player][12] * (leftPowerWidth - 3)) / maxPower, leftPowerHeight - 3);
        graphics.fillRect((rightPowerX + rightPowerWidth) - (fighters[opponent][12] * (rightPowerWidth - 3)) / maxPower - 1, rightPowerY + 2, (fighters[opponent][12] * (rightPowerWidth - 3)) / maxPower, rightPowerHeight - 3);
        // Each full 10 points of power lights a 24-pixel segment; the player's segments take the
        // bar colour when the blink counter is 1, so they blink.
        graphics.setColor(fighters[player][10] == 1 ? 0x441bdc : 0x66ffcc);
        for(int level = 0; level < fighters[player][12] / 10; level++)
            graphics.fillRect(leftPowerX + 2 + level * (((leftPowerWidth - 3) / 3) + 1), leftPowerY + 2, (leftPowerWidth - 3) / 3, leftPowerHeight - 3);

        for(int level = 0; level < fighters[opponent][12] / 10; level++)
            graphics.fillRect((rightPowerX + rightPowerWidth) - level * (((rightPowerWidth - 3) / 3) + 1) - (((rightPowerWidth - 3) / 3) + 1), rightPowerY + 2, (rightPowerWidth - 3) / 3, rightPowerHeight - 3);

        graphics.setColor(0xffffff);
        // White lines mark the thirds of each power bar.
        graphics.drawLine(leftPowerX + 2 + (leftPowerWidth - 3) * 1 / 3, leftPowerY + 2, leftPowerX + 2 + (leftPowerWidth - 3) * 1 / 3, (leftPowerY + 2 + leftPowerHeight) - 3);
        graphics.drawLine(leftPowerX + 2 + (leftPowerWidth - 3) * 2 / 3, leftPowerY + 2, leftPowerX + 2 + (leftPowerWidth - 3) * 2 / 3, (leftPowerY + 2 + leftPowerHeight) - 3);
        graphics.drawLine(rightPowerX + 2 + (rightPowerWidth - 3) * 1 / 3, rightPowerY + 2, rightPowerX + 2 + (rightPowerWidth - 3) * 1 / 3, (rightPowerY + 2 + rightPowerHeight) - 3);
        graphics.drawLine(rightPowerX + 2 + (rightPowerWidth - 3) * 2 / 3, rightPowerY + 2, rightPowerX + 2 + (rightPowerWidth - 3) * 2 / 3, (rightPowerY + 2 + rightPowerHeight) - 3);
        graphics.setColor(0x999999);
        graphics.drawRoundRect(leftPowerX, leftPowerY, leftPowerWidth, leftPowerHeight, 2, 2);
        graphics.drawRoundRect(rightPowerX, rightPowerY, rightPowerWidth, rightPowerHeight, 2, 2);
        // portraits
        drawImageFlipped(portraitImages[player], 3, (leftHpY - 22) / 2, Graphics.LEFT | Graphics.TOP, 0);
        // Portraits come from resource 14 through loadAssets; the opponent's is mirrored to face
        // the player.
        drawImageFlipped(portraitImages[opponent], 173, (rightHpY - 22) / 2, Graphics.RIGHT | Graphics.TOP, mirrorFlag);
        graphics.setColor(0xffffff);
        graphics.drawRect(2, (leftHpY - 22) / 2, 22, 22);
        graphics.drawRect(151, (rightHpY - 22) / 2, 22, 22);
        graphics.setColor(0xff0000);
        // Round wins as 6-pixel red squares 9 pixels apart: the player's run rightward from x 30,
        // the opponent's leftward from x 141.
        for(int win = 0; win < fighters[player][25]; win++)
            graphics.fillRect(leftHpX + 8 + 22 + win * 9, (leftHpY + 24) / 2 - 6, 6, 6);

        for(int win = 0; win < fighters[opponent][25]; win++)
            graphics.fillRect(141 - win * 9, (rightHpY + 24) / 2 - 6, 6, 6);

        // drawNumber draws the ones digit at the given x, so x is the position of the rightmost
        // digit.
        drawNumber(timeLeft, timeLeft < 100 ? 88 : 92, leftHpY - 6);
        drawSoftKeys(5, 3);
    }

    /**
     * Draws all five entries in red, 22 pixels apart from y 52, then draws the selected one again
     * in white over it.
     */
    protected void drawPauseMenu()
    {
        String menuItems[] = {
            "\u8fd4\u56de\u6e38\u620f", "\u8fd4\u56de\u83dc\u5355", "\u97f3\u6548:", "\u5e2e        \u52a9", "\u9000\u51fa\u6e38\u620f"
        };
        drawBackground();
        menuItems[2] = soundMuted ? "\u97f3\u6548\uff1a\u5173" : "\u97f3\u6548\uff1a\u5f00";
        graphics.setColor(0xff0000);
        for(short item = 0; item < menuItems.length; item++)
            graphics.drawString(menuItems[item], 88, 52 + item * 22, Graphics.HCENTER | Graphics.TOP);

        graphics.setColor(0xffffff);
        graphics.drawString(menuItems[menuIndex], 88, 52 + menuIndex * 22, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(1, 2);
    }

    /**
     * In handleInput only -21 leaves this screen, back into the fight.
     */
    protected void drawPausedScreen()
    {
        drawBackground();
        graphics.setColor(0xffffff);
        graphics.drawString("\u6682\u505C\u2026\u2026", 88, 92, Graphics.HCENTER | Graphics.TOP);
        drawSoftKeys(0, 2);
    }

    /**
     * Draws value from right to left, one 7-pixel step per digit: 57 puts 7 at x and 5 at x - 7.
     * Zero or a negative value draws nothing.
     */
    protected void drawNumber(int value, int x, int y)
    {
        int digit = 0;
        while(value > 0)
        {
            drawImage(digitImages[value >= 10 ? modulo(value, 10) : value], x - digit * 7, y, 0);
            value /= 10;
            digit++;
        }

    }

    /**
     * Framed panel: an outer fill, an inner colour, a tiled picture clipped 16 pixels in from each
     * edge, then corner squares and a double border on top.
     */
    protected void drawBackground()
    {
        fillScreen(0xcc9933);
        int border = 8;
        int borderY = 8;
        graphics.setColor(0xcc6600);
        graphics.fillRect(border / 2 + 1, borderY / 2 + 1, (175 - border) - 1, (207 - borderY) - 1);
        graphics.setClip(border * 2, borderY * 2, screenWidth - border * 4, screenHeight - borderY * 4);
        int width = backgroundTile.getWidth();
        int height = backgroundTile.getHeight();
        // Counting up to and including screen size / tile size adds one tile for the remainder: a
        // 32-pixel tile gives columns 0 to 5, 192 pixels across the 176-pixel screen.
        for(int col = 0; col <= screenWidth / width; col++)
        {
            for(int row = 0; row <= screenHeight / height; row++)
                drawImage(backgroundTile, col * width, row * height, Graphics.LEFT | Graphics.TOP);

        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0x993300);
        graphics.drawRect(border / 2, borderY / 2, border, borderY);
        graphics.drawRect(175 - border * 3 / 2, borderY / 2, border, borderY);
        graphics.drawRect(border / 2, 207 - 3 * borderY / 2, border, borderY);
        graphics.drawRect(175 - border * 3 / 2, 207 - borderY * 3 / 2, border, borderY);
        graphics.drawRect(border / 2, borderY / 2, 175 - border, 207 - borderY);
        graphics.drawRect(border, borderY, 175 - border * 2, 207 - borderY * 2);
    }

    /**
     * Overlay text for each fight phase; phase 2 draws nothing here.
     */
    protected void drawFightOverlay()
    {
        switch(fightPhase)
        {
        case 0:
            graphics.setColor(0xff0000);
            graphics.drawString("\u51c6\u5907\u2026\u2026", 88, 98, Graphics.HCENTER | Graphics.BOTTOM);
            // The countdown shows 3 on ticks 0 to 7, 2 on 8 to 15 and 1 on 16 to 23; tick 24 moves
            // to phase 1 and starts the music for the opponent's stage.
            graphics.drawString((3 - frameCounter / 8) + "", 88, 116, Graphics.HCENTER | Graphics.BOTTOM);
            if(++frameCounter >= 24)
            {
                fightPhase = 1;
                frameCounter = 0;
                if(!soundMuted)
                {
                    soundPlayer.stopMusic();
                    soundPlayer.playMusic(opponent, -1);
                }
            }
            break;

        case 1:
            // Phase 1 lasts one tick. The clock starts here, so the countdown does not count
            // against the 99 seconds.
            fightPhase = 2;
            fightStartTime = now();
            frameCounter = 0;
            break;

        case 3:
        {
            int boxWidth = 32;
            int boxHeight = 32;
            // Result phase: ticks 0 to 23 show win or loss, and ticks 24 to 36 show the match
            // winner only if someone has two wins (otherwise it jumps to tick 37). Later ticks are
            // black, and tick 48 starts the next round.
            if(frameCounter < 24)
            {
                // Wins are counted once, on tick 1, from the player's result slot: 1 is a win and
                // 2 a loss.
                if(frameCounter == 1)
                {
                    if(fighters[player][24] == 2)
                        fighters[opponent][25]++;
                    else
                    if(fighters[player][24] == 1)
                        fighters[player][25]++;
                }
                graphics.setColor(0xff0000);
                graphics.drawString(fighters[player][24] != 1 ? "\u672C\u573A\u5931\u8D25" : "\u672C\u573A\u80DC\u5229", 88, 98, Graphics.HCENTER | Graphics.BOTTOM);
            } else
            if(frameCounter > 36)
                fillScreen(0);
            else
            if(fighters[player][25] != 2 && fighters[opponent][25] != 2)
            {
                frameCounter = 37;
            } else
            {
                drawBackground();
                graphics.setColor(0xffffff);
                graphics.drawRect((screenWidth - boxWidth) / 2 - 2, 66, boxWidth + 3, boxHeight + 3);
                graphics.setColor(0xffff00);
                graphics.fillRect((screenWidth - boxWidth) / 2, 68, boxWidth, boxHeight);
                graphics.setClip((screenWidth - boxWidth) / 2 + 1, 69, boxWidth - 2, boxHeight - 2);
                drawImage(fighterFrames[fighters[player][24] != 1 ? opponent : player][0], (screenWidth - boxWidth) / 2 + boxWidth / 2, 68, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xff0000);
                graphics.drawString(fighters[player][24] != 1 ? fighterNames[opponent] + ":\u80DC\u5229" : fighterNames[player] + ":\u80DC\u5229", 88, 116, Graphics.HCENTER | Graphics.TOP);
            }
            if(++frameCounter == 48)
            {
                if(!soundMuted)
                    soundPlayer.stopMusic();
                // startRound checks the win counts and either moves to the next match, goes back
                // to the title or starts another round.
                startRound();
            }
            break;
        }
        }
    }

    protected void setPinkColor()
    {
        graphics.setColor(0xff00ff);
    }

    /**
     * Slot 14 switches the box on; slots 15 to 18 hold its screen x, y, width and height. While it
     * is on, resolveCollisions tests this box for the fighter's attacks.
     */
    protected void setAttackBox(int who, int active, int x, int y, int width, int height)
    {
        fighters[who][14] = active;
        fighters[who][15] = x;
        fighters[who][16] = y;
        fighters[who][17] = width;
        fighters[who][18] = height;
    }

    /**
     * Applies the hit of who's current action to the other fighter, once per attack: slot 19 marks
     * that damage has been dealt. Actions 4 to 9 map to table columns 0 to 5, and other actions do
     * nothing.
     */
    protected void applyDamage(short who)
    {
        byte damageTable[][] = {{4, 8, 12, 15, 20, 30}, {6, 8, 12, 15, 20, 32}, {5, 9, 12, 15, 20, 32}, {5, 10, 15, 20, 20, 30},
                {4, 8, 15, 18, 15, 28}, {5, 9, 18, 22, 18, 32}};
        if(fighters[who][2] - 4 >= 0 && fighters[who][2] - 4 < damageTable[who].length)
        {
            if(fighters[who][19] == 0)
            {
                if(!soundMuted)
                {
                    soundPlayer.stopAll();
                    soundPlayer.playThird();
                }
                fighters[who][19] = 1;
                // The defender loses half the table value, and its damage trail grows by the same
                // amount unless health reached 0. The attacker gains an eighth and the defender a
                // quarter as power, both capped at 30. Fighter 3 in action 7 (value 20): 10 health
                // lost, 10 trail, 2 power to the attacker and 5 to the defender.
                fighters[otherFighter(who)][11] -= damageTable[who][fighters[who][2] - 4] / 2;
                fighters[otherFighter(who)][11] = fighters[otherFighter(who)][11] <= 0 ? 0 : fighters[otherFighter(who)][11];
                fighters[otherFighter(who)][21] += fighters[otherFighter(who)][11] <= 0 ? 0 : damageTable[who][fighters[who][2] - 4] / 2;
                fighters[who][12] += damageTable[who][fighters[who][2] - 4] / 8;
                fighters[who][12] = fighters[who][12] >= maxPower ? maxPower : fighters[who][12];
                fighters[otherFighter(who)][12] += damageTable[who][fighters[who][2] - 4] / 4;
                fighters[otherFighter(who)][12] = fighters[otherFighter(who)][12] >= maxPower ? maxPower : fighters[otherFighter(who)][12];
            }
            return;
        }
    }

    /**
     * Decides a round when time runs out or a fighter's health reaches 0. On time the player wins
     * only with strictly more health, so a tie is a loss.
     */
    protected void checkRoundEnd()
    {
        if(timeLeft <= 0)
        {
            if(fighters[player][11] > fighters[opponent][11])
            {
                fighters[player][24] = 1;
                fighters[opponent][24] = 2;
            } else
            {
                fighters[player][24] = 2;
                fighters[opponent][24] = 1;
            }
            fightPhase = 3;
            frameCounter = 0;
        } else
        if(fighters[player][11] <= 0)
        {
            fighters[player][24] = 2;
            fighters[opponent][24] = 1;
            // A knock-out starts the knock-down action only once, since this check repeats every
            // tick until that animation ends. Ticks slow to 200 ms and super moves are cancelled;
            // updateFighter then moves to the result phase.
            if(fighters[player][2] != 12)
            {
                setFighterAction(player, 12, 0, 0, 0, 0, 0);
                frameDelay = 200;
                frameCounter = 0;
                fighters[opponent][7] = 0;
                fighters[player][7] = 0;
            }
        } else
        if(fighters[opponent][11] <= 0)
        {
            fighters[player][24] = 1;
            fighters[opponent][24] = 2;
            if(fighters[opponent][2] != 12)
            {
                setFighterAction(opponent, 12, 0, 0, 0, 0, 0);
                frameDelay = 200;
                frameCounter = 0;
                fighters[opponent][7] = 0;
                fighters[player][7] = 0;
            }
        }
    }

    /**
     * Picks a random opponent other than the player and stores it for this round. Then, while any
     * stored entry repeats an earlier one or is the player, it rerolls that entry and restarts the
     * scan. With at most five rounds and five other fighters, a free choice exists.
     */
    protected void chooseOpponents()
    {
        opponent = (short)randomInt(fighterCount);
        while(opponent == player)
            opponent = (short)randomInt(fighterCount);
        opponentHistory[round] = (byte)opponent;
        for(short current = 0; current <= round; current++)
        {
            for(short earlier = 0; earlier < current; earlier++)
                if(opponentHistory[current] == opponentHistory[earlier] || opponentHistory[current] == player)
                {
                    opponent = (short)randomInt(fighterCount);
                    opponentHistory[current] = (byte)opponent;
                    // Set to 0 so that, after the loop's increment, the scan restarts at entry 1;
                    // entry 0 has nothing earlier to compare with.
                    current = 0;
                }

        }

    }

    /**
     * Only stores the key for the game thread; handleInput acts on it on the next tick.
     */
    public void keyPressed(int keyCode)
    {
        if(!inputEnabled)
            return;
        // during a fight the navigation keys stand in for number keys
        if(state == fightState)
        {
            // Number key 2 becomes 9, the first key of the longer combos, and up, left and right
            // become 1, 4 and 5.
            keyCode = keyCode != key2 ? keyCode : key9;
            keyCode = keyCode != keyUp ? keyCode : key1;
            keyCode = keyCode != keyLeft ? keyCode : key4;
            keyCode = keyCode != keyRight ? keyCode : key5;
        }
        keyState = (short)keyCode;
        keyPressedFlag = true;
    }

    /**
     * Any release stops the key repeat and cancels the player's jump drift.
     */
    public void keyReleased(int keyCode)
    {
        keyPressedFlag = false;
        fighters[player][23] = 0;
    }

    /**
     * Acts on keyState by screen. On the menus -22 and -20 both choose the selected entry, -6 and
     * -1 move down and up, and -21 mostly goes back. Most screens clear keyPressedFlag at once so
     * a key acts only once, and nothing happens while a wipe runs.
     */
    protected void handleInput()
    {
        if(transitioning)
        {
            return;
        }
        switch(state)
        {
        case 3:
            keyPressedFlag = false;
            switch(keyState)
            {
            case -22:
            case -20:
                switch(menuIndex)
                {
                case 0:
                    // The loading screen is shown by forcing a repaint in that state before
                    // switching on, so it stays visible while the next screen loads.
                    state = loadingScreenState;
                    drawLoadingScreen();
                    repaint();
                    serviceRepaints();
                    state = selectState;
                    // Entries 0, 1 and 2 set fightMode to 1, 2 and 3.
                    fightMode = 1;
                    frameCounter = 0;
                    break;

                case 1:
                    state = loadingScreenState;
                    drawLoadingScreen();
                    repaint();
                    serviceRepaints();
                    state = selectState;
                    fightMode = 2;
                    frameCounter = 0;
                    break;

                case 2:
                    state = loadingScreenState;
                    drawLoadingScreen();
                    repaint();
                    serviceRepaints();
                    state = selectState;
                    fightMode = 3;
                    frameCounter = 0;
                    break;

                case 3:
                    state = loadingScreenState;
                    drawLoadingScreen();
                    repaint();
                    serviceRepaints();
                    transitioning = true;
                    state = helpState;
                    break;

                case 4:
                    // Cycles 0, 1, 2, 0.
                    difficulty = (byte)(difficulty < 2 ? difficulty + 1 : 0);
                    break;

                case 5:
                    soundMuted = !soundMuted;
                    break;

                case 6:
                    state = loadingScreenState;
                    drawLoadingScreen();
                    repaint();
                    serviceRepaints();
                    transitioning = true;
                    state = creditsState;
                    break;

                case 7:
                    midlet.exitGame();
                    break;
                }
                // The menu image is released on every choice; drawMainMenu reloads it when the
                // menu shows again.
                currentImage = null;
                System.gc();
                Thread.yield();
                break;

            case -6:
                // Down wraps from the last entry (7) to 0, and up wraps from 0 to 7.
                menuIndex = (short)(menuIndex < menuItemCount - 1 ? menuIndex + 1 : 0);
                menuDirection = 1;
                frameCounter = 0;
                break;

            case -1:
                menuIndex = menuIndex > 0 ? (short)(menuIndex - 1) : (short)(menuItemCount - 1);
                menuDirection = -1;
                frameCounter = 0;
                break;
            }
            // Every handled menu key plays the first sound.
            switch(keyState)
            {
            case -22:
            case -20:
            case -6:
            case -1:
                if(!soundMuted)
                {
                    soundPlayer.stopAll();
                    soundPlayer.playFirst();
                }
                break;
            }
            break;

        case 4:
            keyPressedFlag = false;
            switch(keyState)
            {
            case -21:
                transitioning = true;
                // A non-zero timeLeft means a fight is under way, so back returns to the pause
                // menu; otherwise the game resets to the title.
                if(timeLeft != 0)
                    state = pauseMenuState;
                else
                    resetGame();
                break;

            case -6:
                // Nine pages, wrapping both ways.
                helpPage = (byte)(helpPage >= 8 ? 0 : helpPage + 1);
                break;

            case -1:
                helpPage = (byte)(helpPage > 0 ? helpPage - 1 : 8);
                break;
            }
            break;

        case 5:
            keyPressedFlag = false;
            if(keyState == keyLeftSoft)
            {
                transitioning = true;
                resetGame();
            }
            break;

        case 6:
            keyPressedFlag = false;
            switch(keyState)
            {
            case -22:
            case -20:
                state = loadingScreenState;
                drawLoadingScreen();
                repaint();
                serviceRepaints();
                // Picks the first opponent before the stage-name screen, which loads assets for
                // that opponent.
                chooseOpponents();
                state = stageNameState;
                currentImage = null;
                frameCounter = 0;
                // The select portraits are dropped; loadAssets loads the HUD portraits in their
                // place.
                for(short index = 0; index < portraitImages.length; index++)
                    portraitImages[index] = null;

                System.gc();
                Thread.yield();
                break;

            case -21:
                transitioning = true;
                resetGame();
                break;

            case -6:
            case -5:
                // The current fighter's sprites are released before the selection moves; -6 and -5
                // step forward with a wrap from 5 to 0, and -2 and -1 step backward.
                for(short index = 0; index < fighterFrames[player].length; index++)
                    fighterFrames[player][index] = null;

                player = (short)(player >= fighterCount - 1 ? 0 : player + 1);
                frameCounter = 0;
                break;

            case -2:
            case -1:
                for(short index = 0; index < fighterFrames[player].length; index++)
                    fighterFrames[player][index] = null;

                player = (short)(player > 0 ? player - 1 : fighterCount - 1);
                frameCounter = 0;
                break;
            }
            // The click plays for any key on this screen.
            if(!soundMuted)
            {
                soundPlayer.stopAll();
                soundPlayer.playFirst();
            }
            break;

        case 9:
            // Fight keys count only while fighting, not during the countdown or the results.
            if(fightPhase != 2)
                return;
            switch(keyState)
            {
            // -22 pauses without a menu and -21 opens the pause menu; both note the time so that
            // resuming can shift fightStartTime.
            case -22:
                keyPressedFlag = false;
                pauseTime = now();
                transitioning = true;
                state = pausedState;
                if(!soundMuted)
                    soundPlayer.stopMusic();
                break;

            case -21:
                keyPressedFlag = false;
                pauseTime = now();
                transitioning = true;
                state = pauseMenuState;
                if(!soundMuted)
                    soundPlayer.stopMusic();
                break;

            // Key 0 ends the match as a win: the next opponent is chosen, or the ending shows
            // after five.
            case KEY_NUM0:
                round++;
                if(round >= 5)
                {
                    state = endingState;
                } else
                {
                    chooseOpponents();
                    state = stageNameState;
                    transitioning = true;
                }
                break;

            default:
                // Every other key, including the remapped navigation keys, goes into the combo
                // history.
                recordKey();
                break;
            }
            break;

        case 10:
            keyPressedFlag = false;
            switch(keyState)
            {
            case -22:
            case -20:
                switch(menuIndex)
                {
                case 0:
                    if(!soundMuted)
                    {
                        soundPlayer.stopMusic();
                        soundPlayer.playMusic(opponent, -1);
                    }
                    transitioning = true;
                    // Adds the paused span to the start time: paused at 40000 ms and resumed at
                    // 43000 ms moves fightStartTime 3000 ms later, so timeLeft is unchanged.
                    fightStartTime += now() - pauseTime;
                    state = fightState;
                    break;

                case 1:
                    transitioning = true;
                    resetGame();
                    break;

                case 2:
                    soundMuted = !soundMuted;
                    break;

                case 3:
                    transitioning = true;
                    state = helpState;
                    break;

                case 4:
                    midlet.exitGame();
                    break;
                }
                break;

            case -21:
                if(!soundMuted)
                {
                    soundPlayer.stopMusic();
                    soundPlayer.playMusic(opponent, -1);
                }
                transitioning = true;
                fightStartTime += now() - pauseTime;
                state = fightState;
                break;

            case -6:
                // Five pause entries, wrapping both ways.
                menuIndex = (short)(menuIndex < 4 ? menuIndex + 1 : 0);
                break;

            case -1:
                menuIndex = (short)(menuIndex > 0 ? menuIndex - 1 : 4);
                break;
            }
            switch(keyState)
            {
            case -22:
            case -21:
            case -20:
                if(!soundMuted)
                {
                    soundPlayer.stopAll();
                    soundPlayer.playFirst();
                }
                break;

            case -6:
            case -5:
            case -2:
            case -1:
                if(!soundMuted)
                {
                    soundPlayer.stopAll();
                    soundPlayer.playFirst();
                }
                break;
            }
            break;

        case 11:
            keyPressedFlag = false;
            // Only -21 resumes, with the same clock shift as the pause menu.
            if(keyState == keyLeftSoft)
            {
                transitioning = true;
                fightStartTime += now() - pauseTime;
                state = fightState;
                if(!soundMuted)
                {
                    soundPlayer.stopAll();
                    soundPlayer.playFirst();
                }
                if(!soundMuted)
                {
                    soundPlayer.stopMusic();
                    soundPlayer.playMusic(opponent, -1);
                }
            }
            break;

        case 12:
            keyPressedFlag = false;
            switch(keyState)
            {
            case -22:
            case -20:
                transitioning = true;
                resetGame();
                break;

            case -21:
                midlet.exitGame();
                break;
            }
            break;
        }
    }

    /**
     * During a jump, keys are not recorded: 4 and 5 only set the drift direction (2 left, 1 right,
     * read by updateFighter) and other keys are ignored. Otherwise the key is stored together with
     * its time.
     */
    protected void recordKey()
    {
        if(fighters[player][2] == 3)
        {
            switch(keyState)
            {
            case KEY_NUM4:
                fighters[player][23] = 2;
                break;

            case KEY_NUM5:
                fighters[player][23] = 1;
                break;
            }
        } else
        {
            keyHistory.addElement(intToString(keyState));
            keyTimes.addElement(longToString(now()));
        }
        // Only the last three presses are kept, which is enough for the longest combo.
        if(keyHistory.size() > 3)
        {
            keyHistory.removeElementAt(0);
            keyTimes.removeElementAt(0);
        }
    }

    /**
     * AI choice for who. The health band (health / 20), the other fighter's action and the
     * distance between them pick a weighted random action, which then starts only if who is idle.
     */
    protected void chooseAiAction(short who)
    {
        // Reach widens the close range with stage, round and difficulty: stage 1, round 0 and
        // difficulty 1 give 12 + 20 + 0 + 10 = 42 pixels.
        short reach = (short)(12 + stage * 20 + round * 10 + difficulty * 10);
        // randomInt(chance) == 1 is a one-in-chance event, so a lower value means more frequent
        // picks: the same case gives 12 - 1 - 3 - 0 = 8, one in eight.
        short chance = (short)(12 - stage - difficulty * 3 - round / 3);
        // How many neighbouring attack actions the random offsets can reach: 1 + difficulty.
        short spread = (short)(1 + difficulty);
        short action = 0;
        // Health bands are 0 to 39, 40 to 79 and 80 to 100 (100 / 20 = 5 falls in the last).
        // Inside each band, close means the gap is at most both widths plus reach, far means at
        // least both widths plus 8 * reach, and anything else is mid range.
        switch(fighters[who][11] / 20)
        {
        case 0:
        case 1:
            switch(fighters[otherFighter(who)][2])
            {
            case 0:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    // Walking uses action 1 or 2 picked by facing; per the walk offsets, 1 steps
                    // left and 2 steps right on the screen.
                    action = (short)(randomInt(chance) == 1 ? 5 + randomInt(spread) : randomInt(chance) == 1 ? 6 + randomInt(spread * 2) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 6);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 0 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 1:
            case 2:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance * 2) == 1 ? 3 : randomInt(chance) == 1 ? 6 + randomInt(spread) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread) : fighters[otherFighter(who)][2] == 2 ? 2 : 1);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? randomInt(2 * spread) + 5 : 0);
                break;

            case 3:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread) : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : randomInt(chance) == 1 ? 6 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 4:
            case 5:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : fighters[who][6] == 0 ? 1 : 2);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 7 + randomInt(spread) : fighters[who][6] == 0 ? 1 : 2);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread * 2) : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 6:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 7 + randomInt(spread * 2) : randomInt(chance / 2) == 1 ? 3 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 8 + randomInt(spread) : 0);
                    break;
                }
                action = (short)(randomInt(2) == 1 ? 3 : 9);
                break;

            case 7:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 7 + randomInt(spread * 2) : randomInt(chance / 2) == 1 ? 3 : 9);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 8 + randomInt(spread) : 0);
                    break;
                }
                action = (short)(randomInt(2) == 1 ? 3 : 9);
                break;

            case 8:
                action = (short)(randomInt(3 * chance) == 1 ? 10 : 9);
                break;

            case 9:
            case 10:
            case 11:
                action = (short)(randomInt(2) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                break;
            }
            break;

        case 2:
        case 3:
            switch(fighters[otherFighter(who)][2])
            {
            case 0:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance * 2) == 1 ? 5 + randomInt(spread) : randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : randomInt(chance) == 1 ? 6 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 6 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 1:
            case 2:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance * 2) == 1 ? 3 : randomInt(chance) == 1 ? 6 + randomInt(spread) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 0 : fighters[otherFighter(who)][2] == 2 ? 2 : 1);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? randomInt(2 * spread) + 5 : 0);
                break;

            case 3:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? randomInt(chance) == 1 ? 6 + randomInt(spread) : fighters[who][6] == 0 ? 1 : 2 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 4:
            case 5:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread) : randomInt(chance) == 1 ? 3 : fighters[who][6] == 0 ? 1 : 2);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 : randomInt(chance) == 1 ? 9 : fighters[who][6] == 0 ? 2 : 1);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : randomInt(4 * chance) == 1 ? 11 : 9);
                break;

            case 6:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread * 2) : fighters[who][6] == 0 ? 3 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 9 : randomInt(chance) == 1 ? 3 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 3 : 9);
                break;

            case 7:
            case 8:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : fighters[who][6] == 0 ? 3 : 9);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 9 : randomInt(chance) == 1 ? 3 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 3 : 9);
                break;

            case 9:
                action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 6);
                break;

            case 10:
            case 11:
                action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                break;
            }
            break;

        case 4:
        case 5:
            switch(fighters[otherFighter(who)][2])
            {
            case 0:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance * 2) == 1 ? 5 + randomInt(spread) : randomInt(chance) == 1 ? 5 + randomInt(spread) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 0 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 1:
            case 2:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance * 2) == 1 ? 3 : randomInt(chance) == 1 ? 6 + randomInt(spread) : randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 0 : fighters[otherFighter(who)][2] == 2 ? 2 : 1);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? randomInt(2 * spread) + 5 : 0);
                break;

            case 3:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread) : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 2 : 1 : randomInt(chance) == 1 ? 6 : 0);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? fighters[who][6] == 0 ? 1 : 2 : fighters[who][6] == 0 ? 2 : 1);
                break;

            case 4:
            case 5:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance / 2) == 1 ? 4 + randomInt(2 * spread) : randomInt(chance) == 1 ? 6 + randomInt(spread) : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 0 : fighters[otherFighter(who)][6] == 0 ? 2 : 1);
                    break;
                }
                action = (short)(randomInt(chance) == 1 ? 6 : fighters[otherFighter(who)][6] == 0 ? 1 : 2);
                break;

            case 6:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 7 + randomInt(spread) : randomInt(chance) == 1 ? 3 : 0);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread) : 0);
                    break;
                }
                action = (short)(randomInt(2) == 1 ? 3 : randomInt(2) == 1 ? 6 : 9);
                break;

            case 7:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : randomInt(chance) == 1 ? 3 : 9);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 8 + randomInt(spread) : 0);
                    break;
                }
                action = (short)(randomInt(2) == 1 ? 3 : randomInt(spread) == 1 ? 6 : 9);
                break;

            case 8:
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 6 + randomInt(spread + 1) : randomInt(chance) == 1 ? 3 : 9);
                    break;
                }
                if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= fighters[otherFighter(who)][4] + fighters[who][4] + 8 * reach)
                {
                    action = (short)(randomInt(chance) == 1 ? 8 + randomInt(spread) : 9);
                    break;
                }
                action = (short)(randomInt(2) == 1 ? 3 : randomInt(spread) == 1 ? 6 : 9);
                break;

            case 9:
            case 10:
            case 11:
                action = (short)(randomInt(2) == 1 ? fighters[who][6] == 0 ? 1 : 2 : 0);
                break;
            }
            break;
        }
        // close to the screen edge: try to break out
        if(fighters[who][11] > 0 && absolute(fighters[otherFighter(who)][0] - fighters[who][0]) <= fighters[otherFighter(who)][4] + fighters[who][4] + reach)
        {
            // When close and within 10 pixels of the left screen edge facing right, or at world x
            // 694 or more facing left, the choice is replaced: attack 6 or 7 with odds of one in
            // three, else a jump with odds of one in three, else action 4 or 5.
            switch(fighters[who][6])
            {
            case 0:
                if(fighters[who][0] + cameraX <= 10)
                    action = (short)(randomInt(3) == 1 ? 6 + randomInt(2) : randomInt(3) == 1 ? 3 : 4 + randomInt(2));
                break;

            case 8192:
                if(fighters[who][0] >= 694)
                    action = (short)(randomInt(3) == 1 ? 6 + randomInt(2) : randomInt(3) == 1 ? 3 : 4 + randomInt(2));
                break;
            }
        }
        // More than a screen apart, the fighter walks toward the other one.
        if(absolute(fighters[otherFighter(who)][0] - fighters[who][0]) >= screenWidth)
            action = (short)(fighters[who][6] == 0 ? 2 : 1);
        // No new action while the other fighter performs a super move.
        if(fighters[otherFighter(who)][7] == 1)
            return;
        // A jump gets a random drift of 1 to 3 if none is set; only 1 and 2 move it.
        if(action == 3)
            fighters[who][23] = fighters[who][23] == 0 ? 1 + randomInt(3) : fighters[who][23];
        // The chosen action starts only from idle; a busy fighter keeps its current action.
        if(fighters[who][2] == 0)
        {
            if(action >= 10)
            {
                // 10 and up: a super move if power is full, which spends all of it and saves x in
                // slot 9 for the end of the move; otherwise action 7.
                if(fighters[who][12] == maxPower)
                {
                    fighters[who][7] = 1;
                    fighters[who][8] = 0;
                    fighters[who][9] = fighters[who][0];
                    fighters[who][19] = 1;
                    fighters[who][12] -= maxPower;
                } else
                {
                    fighters[who][2] = 7;
                }
            } else
            if(action == 8)
            {
                // Action 8 costs 10 power; without it, action 6 plays.
                if(fighters[who][12] >= 10)
                {
                    fighters[who][2] = 8;
                    fighters[who][12] -= 10;
                } else
                {
                    fighters[who][2] = 6;
                }
            } else
            if(action == 1)
                fighters[who][2] = fighters[who][6] == 0 ? fighters[otherFighter(who)][2] > 3 && fighters[otherFighter(who)][2] < 10 ? 2 : 1 : 1;
            else
            if(action == 2)
                fighters[who][2] = fighters[who][6] == mirrorFlag ? fighters[otherFighter(who)][2] > 3 && fighters[otherFighter(who)][2] < 10 ? 1 : 2 : 2;
            else
            {
                // Actions 4 to 9 note their start time, in ms since the fight began, for the
                // earlier-attack test in resolveCollisions; other actions get the 500000 no-attack
                // mark. Actions 4 to 8 also play the second sound.
                fighters[who][2] = action;
                if(action > 3 && action < 10)
                {
                    fighters[who][13] = (int)(now() - fightStartTime);
                    if(!soundMuted && action > 3 && action < 9)
                        soundPlayer.playSecond();
                } else
                {
                    fighters[who][13] = 500000;
                }
            }
            // Restarts the animation, switches on the effect and clears the damage flag so the new
            // action can hit.
            fighters[who][3] = 0;
            fighters[who][22] = 1;
            fighters[who][19] = 0;
        }
    }

    /**
     * Settles contact between the two fighters for this tick, all in screen coordinates: a body
     * box starts at x (or x - width when mirrored) plus cameraX and reaches height pixels up from
     * the feet. The outer switch is on the player's attack-box flag and the inner one on the
     * opponent's.
     */
    protected void resolveCollisions()
    {
        switch(fighters[player][14])
        {
        case 0:
            switch(fighters[opponent][14])
            {
            case 0:
                // The bodies touch and neither fighter has an effect box, so the earlier attack
                // start (slot 13) is checked first. An attack (4 to 8) hits when its action number
                // is at least the other's, and a higher-numbered counter-attack makes both
                // fighters take a hit. Meeting action 9 sends the attacker to idle with the grey
                // mark and pushes the action-9 fighter back 5 pixels. For example, action 5
                // started at 3000 ms against action 6 started at 3200 ms hits both.
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    if(fighters[player][13] < fighters[opponent][13])
                    {
                        if(fighters[player][2] >= 4 && fighters[player][2] < 9)
                        {
                            if(fighters[opponent][2] < 9)
                            {
                                if(fighters[player][2] >= fighters[opponent][2])
                                {
                                    applyDamage(player);
                                    // The struck fighter reacts with action 10 if the attack was
                                    // below 6 and it stood on the ground, else with 11.
                                    setFighterAction(opponent, fighters[player][2] < 6 ? fighters[opponent][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                                    // The striker keeps its action and frame and gets the spark
                                    // mark (type 1).
                                    setFighterAction(player, fighters[player][2], fighters[player][3], 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                                } else
                                {
                                    applyDamage(player);
                                    applyDamage(opponent);
                                    setFighterAction(opponent, fighters[opponent][1] < groundY ? 11 : 10, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                                    setFighterAction(player, fighters[player][1] < groundY ? 11 : 10, 0, 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                                }
                            } else
                            if(fighters[opponent][2] == 9)
                            {
                                setFighterAction(player, 0, 0, 0, 0, 2, 0);
                                fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                            }
                        } else
                        if(fighters[player][2] == 9)
                        {
                            setFighterAction(opponent, 0, 0, 0, 0, 2, 0);
                            fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                        } else
                        if(fighters[player][2] >= 0 && fighters[player][2] < 4 && fighters[opponent][2] >= 4 && fighters[opponent][2] < 9)
                        {
                            if(fighters[opponent][2] >= fighters[player][2])
                            {
                                applyDamage(opponent);
                                setFighterAction(player, fighters[opponent][2] < 6 ? fighters[player][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 0, 0);
                                setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                            } else
                            {
                                applyDamage(player);
                                applyDamage(opponent);
                                setFighterAction(opponent, fighters[opponent][1] < groundY ? 11 : 10, 0, 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                                setFighterAction(player, fighters[player][1] < groundY ? 11 : 10, 0, 1, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                            }
                        }
                    } else
                    if(fighters[opponent][13] < fighters[player][13])
                    {
                        if(fighters[opponent][2] >= 4 && fighters[opponent][2] < 9)
                        {
                            if(fighters[player][2] < 9)
                            {
                                if(fighters[opponent][2] >= fighters[player][2])
                                {
                                    applyDamage(opponent);
                                    setFighterAction(player, fighters[opponent][2] < 6 ? fighters[player][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 0, 0);
                                    setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                                } else
                                {
                                    applyDamage(player);
                                    applyDamage(opponent);
                                    setFighterAction(opponent, fighters[opponent][1] < groundY ? 11 : 10, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                                    setFighterAction(player, fighters[player][1] < groundY ? 11 : 10, 0, 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                                }
                            } else
                            if(fighters[player][2] == 9)
                            {
                                setFighterAction(opponent, 0, 0, 0, 0, 2, 0);
                                fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                            }
                        } else
                        if(fighters[opponent][2] == 9)
                        {
                            setFighterAction(player, 0, 0, 0, 0, 2, 0);
                            fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                        } else
                        if(fighters[opponent][2] >= 0 && fighters[opponent][2] < 4 && fighters[player][2] >= 4 && fighters[player][2] < 9)
                        {
                            applyDamage(player);
                            setFighterAction(opponent, fighters[player][2] < 6 ? fighters[opponent][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(player, fighters[player][2], fighters[player][3], 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                        }
                    } else
                    if(fighters[opponent][13] == fighters[player][13])
                    {
                        // Equal start times include both fighters holding the 500000 mark; two
                        // non-attacking fighters then push each other 5 pixels apart.
                        if(fighters[player][2] >= 4 && fighters[player][2] < 9)
                        {
                            if(fighters[opponent][2] < 4)
                            {
                                applyDamage(player);
                                setFighterAction(opponent, fighters[player][2] < 6 ? fighters[opponent][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                                setFighterAction(player, fighters[player][2], fighters[player][3], 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                            } else
                            if(fighters[opponent][2] >= 4 && fighters[opponent][2] < 9)
                            {
                                applyDamage(player);
                                applyDamage(opponent);
                                setFighterAction(opponent, fighters[opponent][1] < groundY ? 11 : 10, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                                setFighterAction(player, fighters[player][1] < groundY ? 11 : 10, 0, 0, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                            }
                        } else
                        if(fighters[player][2] < 4)
                        {
                            if(fighters[opponent][2] < 4)
                            {
                                fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                                fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                            } else
                            if(fighters[opponent][2] >= 4 && fighters[opponent][2] < 9)
                            {
                                applyDamage(opponent);
                                setFighterAction(player, fighters[opponent][2] < 6 ? fighters[player][1] < groundY ? 11 : 10 : 11, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 0, 0);
                                setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 0, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                            }
                        }
                    }
                }
                break;

            case 1:
                // The opponent's effect box meets the player's body: the player is hit in every
                // action except 9, which instead gives the effect the grey mark and pushes the
                // player back 5 pixels.
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)fighters[opponent][15], (short)fighters[opponent][16], (short)fighters[opponent][17], (short)fighters[opponent][18]))
                {
                    if(fighters[player][13] <= fighters[opponent][13])
                    {
                        if(fighters[player][2] > 3 && fighters[player][2] < 9)
                        {
                            applyDamage(opponent);
                            setFighterAction(player, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                            break;
                        }
                        if(fighters[player][2] == 9)
                        {
                            setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 2, 0);
                            fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                            break;
                        }
                        if(fighters[player][2] >= 0 && fighters[player][2] < 4)
                        {
                            applyDamage(opponent);
                            setFighterAction(player, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                        }
                        break;
                    }
                    if(fighters[player][13] > fighters[opponent][13])
                    {
                        if(fighters[player][2] < 9)
                        {
                            applyDamage(opponent);
                            setFighterAction(player, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                        } else
                        if(fighters[player][2] == 9)
                        {
                            setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 0, fighters[opponent][7] == 1 ? 1 : 0, 2, 0);
                            fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                        }
                    }
                    break;
                }
                // The effect missed, so bodies are compared: a player attack (4 to 8) hits the
                // opponent, and player actions 0 to 3 push both apart.
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    if(fighters[player][2] > 3 && fighters[player][2] < 9)
                    {
                        applyDamage(player);
                        setFighterAction(opponent, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                        setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                    } else
                    if(fighters[player][2] != 9 && fighters[player][2] >= 0 && fighters[player][2] < 4)
                    {
                        fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                        fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                    }
                }
                break;
            }
            break;

        case 1:
            switch(fighters[opponent][14])
            {
            case 0:
                // Mirror of the case above: the player's effect box meets the opponent's body, and
                // the opponent's action 9 gives the grey mark and pushes the opponent back.
                if(rectsOverlap((short)fighters[player][15], (short)fighters[player][16], (short)fighters[player][17], (short)fighters[player][18], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    if(fighters[opponent][13] <= fighters[player][13])
                    {
                        if(fighters[opponent][2] < 9)
                        {
                            applyDamage(player);
                            setFighterAction(opponent, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                            break;
                        }
                        if(fighters[opponent][2] == 9)
                        {
                            setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 2, 0);
                            fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                        }
                        break;
                    }
                    if(fighters[player][13] < fighters[opponent][13])
                    {
                        if(fighters[opponent][2] < 9)
                        {
                            applyDamage(player);
                            setFighterAction(opponent, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                            setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                        } else
                        if(fighters[opponent][2] == 9)
                        {
                            setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 2, 0);
                            fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                        }
                    }
                    break;
                }
                // The effect missed, so bodies are compared; when the opponent is not attacking,
                // only the player is pushed.
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    if(fighters[opponent][2] > 3 && fighters[opponent][2] < 9)
                    {
                        applyDamage(opponent);
                        setFighterAction(player, 11, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 0, 0);
                        setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                    } else
                    if(fighters[opponent][2] != 9 && fighters[opponent][2] >= 0 && fighters[opponent][2] < 4)
                    {
                        fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                    }
                }
                break;

            case 1:
                // Both fighters have effect boxes. Touching effects cancel each other with sparks
                // and push both fighters back; otherwise the first match among player effect on
                // opponent body, opponent effect on player body and body contact is applied.
                if(rectsOverlap((short)fighters[player][15], (short)fighters[player][16], (short)fighters[player][17], (short)fighters[player][18], (short)fighters[opponent][15], (short)fighters[opponent][16], (short)fighters[opponent][17], (short)fighters[opponent][18]))
                {
                    setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, 0, 1, 0);
                    setFighterAction(player, fighters[player][2], fighters[player][3], 1, 0, 1, 0);
                    fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                    fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                    break;
                }
                if(rectsOverlap((short)fighters[player][15], (short)fighters[player][16], (short)fighters[player][17], (short)fighters[player][18], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    applyDamage(player);
                    setFighterAction(opponent, 11, 0, 0, fighters[player][7] == 1 ? 1 : 0, 0, 0);
                    setFighterAction(player, fighters[player][2], fighters[player][3], 1, fighters[player][7] == 1 ? 1 : 0, 1, 0);
                    break;
                }
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)fighters[opponent][15], (short)fighters[opponent][16], (short)fighters[opponent][17], (short)fighters[opponent][18]))
                {
                    applyDamage(opponent);
                    setFighterAction(player, 11, 0, 0, fighters[opponent][7] == 1 ? 1 : 0, 0, 0);
                    setFighterAction(opponent, fighters[opponent][2], fighters[opponent][3], 1, fighters[opponent][7] == 1 ? 1 : 0, 1, 0);
                    break;
                }
                if(rectsOverlap((short)(cameraX + (fighters[player][6] == 0 ? fighters[player][0] : fighters[player][0] - fighters[player][4])), (short)(fighters[player][1] - fighters[player][5]), (short)fighters[player][4], (short)fighters[player][5], (short)(cameraX + (fighters[opponent][6] == 0 ? fighters[opponent][0] : fighters[opponent][0] - fighters[opponent][4])), (short)(fighters[opponent][1] - fighters[opponent][5]), (short)fighters[opponent][4], (short)fighters[opponent][5]))
                {
                    fighters[opponent][0] += fighters[opponent][6] == 0 ? -5 : 5;
                    fighters[player][0] += fighters[player][6] == 0 ? -5 : 5;
                }
                break;
            }
            break;
        }
    }

    /**
     * Sets who's action, frame, box flag, damage flag, hit-mark type and effect flag, then pushes
     * both fighters 3 pixels backward relative to their facing. A hit sets two fighters this way,
     * so each moves back 6 pixels.
     */
    protected void setFighterAction(short who, int action, int frame, int boxActive, int damageDealt, int hitEffect, int effectOn)
    {
        fighters[who][2] = action;
        fighters[who][3] = frame;
        fighters[who][14] = boxActive;
        fighters[who][19] = damageDealt;
        fighters[who][20] = hitEffect;
        fighters[who][22] = effectOn;
        // Right-facing fighters move left and mirrored ones move right.
        fighters[who][0] += fighters[who][6] == 0 ? -3 : 3;
        fighters[otherFighter(who)][0] += fighters[otherFighter(who)][6] == 0 ? -3 : 3;
    }

    /**
     * Edges are inclusive, so boxes that only touch count: x 0 with width 10 and x 10 overlap.
     */
    protected boolean rectsOverlap(short x1, short y1, short width1, short height1, short x2, short y2, short width2, short height2)
    {
        return x1 + width1 >= x2 && x1 <= x2 + width2 && y1 + height1 >= y2 && y1 <= y2 + height2;
    }

    protected void startThread()
    {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Returns to the title reveal and drops all match data; the sound setting, the difficulty, the
     * tile and the HUD images stay. Elements are nulled before each array is replaced, and input
     * stays off until the end.
     */
    protected void resetGame()
    {
        inputEnabled = false;
        stopRequested = false;
        frameDelay = 80;
        groundY = 159;
        round = 0;
        stage = 0;
        for(short index = 0; index < backgroundImages.length; index++)
            backgroundImages[index] = null;

        backgroundImages = new Image[12];
        cameraX = -88;
        menuIndex = 0;
        menuDirection = 1;
        menuItemCount = 8;
        transitioning = false;
        pendingReset = false;
        state = titleState;
        fightMode = 1;
        fightPhase = 0;
        keyState = 0;
        keyPressedFlag = false;
        comboTriggered = false;
        tickTime = 0L;
        for(short index = 0; index < fighterFrames.length; index++)
            fighterFrames[index] = null;

        fighterFrames = new Image[fighterCount][21];
        for(short index = 0; index < fighters.length; index++)
            fighters[index] = null;

        fighters = new int[fighterCount][26];
        player = 0;
        opponent = 5;
        for(short index = 0; index < animFrames.length; index++)
            animFrames[index] = null;

        animFrames = new byte[fighterCount][][];
        for(short index = 0; index < animOffsets.length; index++)
            animOffsets[index] = null;

        animOffsets = new byte[fighterCount][][][];
        spareTime = 0L;
        frameCounter = 0;
        timeLeft = 0;
        helpPage = 0;
        for(short index = 0; index < opponentHistory.length; index++)
            opponentHistory[index] = -1;

        fightStartTime = 0L;
        pauseTime = 0L;
        spareCounter = 0;
        currentImage = null;
        for(short index = 0; index < digitImages.length; index++)
            digitImages[index] = null;

        digitImages = new Image[10];
        for(short index = 0; index < effectImages.length; index++)
            effectImages[index] = null;

        effectImages = new Image[8];
        for(short index = 0; index < portraitImages.length; index++)
            portraitImages[index] = null;

        portraitImages = new Image[fighterCount];
        inputEnabled = true;
    }

    /**
     * Loads one match. It drops the old images and tables, then loads only the player's and
     * opponent's sprites and animation data, the stage, the HUD portraits, the digits and the
     * effects. It zeroes every fighter row (health, power, wins), creates the key history and
     * calls startRound; the fight code needs all of this.
     */
    protected void loadAssets()
    {
        inputEnabled = false;
        for(short index = 0; index < backgroundImages.length; index++)
            backgroundImages[index] = null;

        for(short index = 0; index < fighterFrames.length; index++)
            fighterFrames[index] = null;

        for(short index = 0; index < fighters.length; index++)
            fighters[index] = null;

        for(short index = 0; index < animFrames.length; index++)
            animFrames[index] = null;

        for(short index = 0; index < animOffsets.length; index++)
            animOffsets[index] = null;

        for(short index = 0; index < portraitImages.length; index++)
            portraitImages[index] = null;

        for(short index = 0; index < digitImages.length; index++)
            digitImages[index] = null;

        for(short index = 0; index < effectImages.length; index++)
            effectImages[index] = null;

        currentImage = null;
        // The 100-wide rows are placeholders; the two live rows are replaced by the loaded arrays
        // with their own lengths.
        fighterFrames = new Image[fighterCount][100];
        fighterFrames[opponent] = loadImageSet(opponent, (byte)1);
        fighterFrames[player] = loadImageSet(player, (byte)1);
        backgroundImages = new Image[100];
        // The stage is resource 6 + opponent, and its image count becomes the layer count in
        // drawFightScene: opponent 0 loads resource 6, whose size table lists six images, matching
        // the six layer lists of scene 0.
        backgroundImages = loadImageSet(6 + opponent, (byte)1);
        portraitImages = new Image[fighterCount];
        portraitImages = loadImageSet(14, (byte)1);
        digitImages = loadImageSet(15, (byte)1);
        effectImages = loadImageSet(18, (byte)1);
        animFrames = new byte[fighterCount][][];
        animOffsets = new byte[fighterCount][][][];
        initAnimationData();
        fighters = new int[fighterCount][26];
        for(short who = 0; who < fighterCount; who++)
        {
            for(short slot = 0; slot < fighters[who].length; slot++)
                fighters[who][slot] = 0;

        }

        keyHistory = new Vector(5);
        keyTimes = new Vector(5);
        // startRound adds one, so the first round is fought with stage 1.
        stage = 0;
        frameCounter = 0;
        keyPressedFlag = false;
        startRound();
        inputEnabled = true;
    }

    /**
     * Starts a round or handles a finished match. Health, result and pose are reset: cameraX -264
     * shows world x 264 to 440, the player at 276 (screen x 12) faces right, and the opponent,
     * whose right edge is at 428 (screen x 164), faces left. Win counts are kept.
     */
    protected void startRound()
    {
        frameCounter = 0;
        fightPhase = 0;
        timeLeft = 0;
        stage++;
        cameraX = -264;
        fighters[player][0] = 264 + 12;
        fighters[player][1] = groundY;
        fighters[player][2] = 0;
        fighters[player][3] = 0;
        fighters[player][6] = 0;
        fighters[player][11] = maxHealth;
        fighters[player][24] = 0;
        fighters[opponent][0] = 428;
        fighters[opponent][1] = groundY;
        fighters[opponent][2] = 0;
        fighters[opponent][3] = 0;
        fighters[opponent][6] = mirrorFlag;
        fighters[opponent][11] = maxHealth;
        fighters[opponent][24] = 0;
        // Two wins end the match: the player moves on to the next opponent or, after five, to the
        // ending; two opponent wins go back to the title.
        if(fighters[player][25] >= 2)
        {
            round++;
            if(round >= 5)
            {
                state = endingState;
            } else
            {
                chooseOpponents();
                state = stageNameState;
                transitioning = true;
            }
        } else
        if(fighters[opponent][25] >= 2)
            resetGame();
    }

    /**
     * Builds the animation tables for all six fighters and keeps only the player's and the
     * opponent's. Each fighter has 13 actions; an image list's length is the action's length in
     * ticks, and each {dx, dy} list must match it. The jump's dy values sum to 0 (-48 up, then
     * +48), so the jump lands at its starting height.
     */
    protected void initAnimationData()
    {
        byte frameTables[][][] = {{{0, 1, 0}, {2, 3}, {3, 2}, {0, 7, 7, 7, 7, 7, 7, 7, 7}, {9, 9, 9}, {8, 8, 8},
                {10, 10, 10, 10, 10, 10}, {11, 11, 11, 11, 11}, {0, 5, 6, 5, 6, 5, 6}, {4, 4, 4}, {4, 4, 4},
                {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12},
                {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12}},
                {{0, 1, 0}, {2, 3}, {3, 2}, {0, 4, 4, 4, 4, 4, 4, 4, 4}, {5, 5, 5}, {12, 12, 12},
                {6, 6, 6, 6, 6, 6, 6, 6}, {0, 0, 0, 0, 0, 0, 0}, {6, 6, 6, 10, 10, 10, 6, 6, 6}, {11, 11, 11},
                {11, 11, 11}, {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}, {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8}},
                {{0, 0, 0}, {1, 2}, {1, 2}, {0, 4, 4, 4, 4, 4, 4, 4, 4}, {9, 9, 9}, {3, 5, 5},
                {16, 16, 13, 13, 13, 12, 12}, {10, 6, 10, 7, 7, 7, 7, 7}, {6, 6, 6, 6, 6, 6, 6}, {11, 11, 11},
                {11, 11, 11}, {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14}},
                {{0, 1, 0}, {1, 2}, {1, 2}, {0, 10, 10, 10, 10, 10, 10, 10, 10}, {3, 3, 3}, {12, 12, 12},
                {3, 11, 11, 6, 6, 6, 6, 11}, {7, 7, 7, 7, 7, 7, 7, 7}, {11, 11, 3, 3, 3, 3, 3}, {5, 5, 5}, {5, 5, 5},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14},
                {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14}},
                {{0, 1, 0}, {2, 1}, {2, 1}, {0, 14, 14, 14, 14, 14, 14, 14, 14}, {13, 13, 13}, {9, 9, 9},
                {0, 5, 5, 5, 5, 5}, {0, 5, 5, 5, 5, 5, 5}, {0, 5, 5, 5, 5}, {10, 10, 10}, {10, 10, 10},
                {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12},
                {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12}},
                {{0, 1, 0}, {2, 3}, {2, 3}, {0, 6, 6, 6, 6, 6, 6, 6, 6}, {5, 5, 5}, {17, 17, 17},
                {0, 8, 8, 8, 8, 8, 8, 8}, {0, 0, 4, 4, 4, 4, 4, 4}, {10, 10, 11, 11, 14, 14, 14}, {7, 7, 7}, {7, 7, 7},
                {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16},
                {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16}}};
        byte offsetTables[][][][] = {{{{0, 0}, {0, 0}, {0, 0}}, {{-4, 0}, {-5, 0}}, {{4, 0}, {5, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {-6, 0}},
                {{18, 0}, {12, 0}, {6, 0}, {3, 0}, {0, 0}}, {{0, -4}, {0, 0}, {0, 0}, {0, 0}, {20, 0}, {16, 0}, {0, 4}},
                {{-4, 0}, {2, 0}, {-2, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}},
                {{{0, 0}, {0, 0}, {0, 0}}, {{-2, 0}, {-3, 0}}, {{2, 0}, {3, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {-6, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-4, 0}, {2, 0}, {-2, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}},
                {{{0, 0}, {0, 0}, {0, 0}}, {{-4, 0}, {-5, 0}}, {{4, 0}, {5, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{2, 0}, {-2, 0}, {0, 0}}, {{2, 0}, {-2, 0}, {0, 0}},
                {{16, -4}, {8, -10}, {6, -16}, {2, 0}, {0, 0}, {0, 12}, {0, 18}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}},
                {{{0, 0}, {0, 0}, {0, 0}}, {{-2, 0}, {-3, 0}}, {{2, 0}, {3, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{2, 0}, {-2, 0}, {0, 0}}, {{2, 0}, {-2, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {16, 0}, {16, 0}, {8, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}},
                {{{0, 0}, {0, 0}, {0, 0}}, {{-5, 0}, {-6, 0}}, {{5, 0}, {6, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {0, 0}, {-6, 0}}, {{6, 0}, {0, 0}, {-6, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{-4, 0}, {2, 0}, {-2, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}},
                {{{0, 0}, {0, 0}, {0, 0}}, {{-3, 0}, {-4, 0}}, {{3, 0}, {4, 0}},
                {{0, 0}, {0, -20}, {0, -12}, {0, -8}, {0, -8}, {0, 0}, {0, 12}, {0, 16}, {0, 20}},
                {{6, 0}, {-6, 0}, {0, 0}}, {{2, 0}, {-2, 0}, {0, 0}},
                {{4, 0}, {4, 0}, {8, 0}, {12, 0}, {12, 0}, {6, 0}, {6, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}},
                {{0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}}, {{-6, 0}, {3, 0}, {-3, 0}},
                {{-6, 0}, {3, 0}, {-3, 0}},
                {{-5, -12}, {-8, -8}, {-8, -4}, {-5, 12}, {-5, 12}, {-2, -4}, {0, 4}, {0, -2}, {0, 2}, {0, 0}, {0, 0},
                {0, 0}, {0, 0}},
                {{-5, -24}, {-8, -16}, {-8, -8}, {-5, 24}, {-5, 24}, {-2, 0}, {0, -8}, {0, 8}, {0, -4}, {0, 4}, {0, 0},
                {0, 0}, {0, 0}}}};
        // The rows are shared by reference and updateFighter writes into their idle entry, but
        // each call builds fresh tables.
        animFrames[player] = frameTables[player];
        animFrames[opponent] = frameTables[opponent];
        animOffsets[player] = offsetTables[player];
        animOffsets[opponent] = offsetTables[opponent];
    }

    /**
     * Turns the recent key history into a player action. Table entry i holds the keys for action
     * i, except that entries 1 and 2 can become action 9, entry 8 falls back to 6 without power,
     * and entry 9 is the super move. Entries are tried from the last to the first, so three-key
     * sequences come before the shorter ones they end with.
     */
    protected void checkCombo()
    {
        // No input is read while the opponent performs a super move.
        if(fighters[opponent][7] == 1)
            return;
        short combos[][][] = {
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}},
            {{key4}, {key5}, {key1}, {key3}, {key6}, {key9, key3}, {key9, key6}, {key9, key9, key3}, {key9, key9, key6}}
        };
        for(short combo = (short)combos[player].length; combo >= 1; combo--)
        {
            for(short start = 0; start <= keyHistory.size() - combos[player][combo - 1].length; start++)
            {
                for(short step = 0; step < combos[player][combo - 1].length; step++)
                {
                    if(combos[player][combo - 1][step] != stringToInt((String)keyHistory.elementAt(start + step)))
                    {
                        comboTriggered = false;
                        break;
                    }
                    comboTriggered = true;
                }

                if(!comboTriggered)
                    break;
                // The action starts only from idle, but the matched keys are cleared either way.
                if(fighters[player][2] == 0)
                {
                    if(combo == combos[player].length)
                    {
                        if(fighters[player][12] == maxPower)
                        {
                            fighters[player][7] = 1;
                            fighters[player][8] = 0;
                            fighters[player][9] = fighters[player][0];
                            fighters[player][19] = 1;
                            fighters[player][12] = 0;
                        } else
                        {
                            fighters[player][2] = 7;
                        }
                    } else
                    {
                        // Entry 8 costs 10 power and falls back to action 6 without it. Entries 1
                        // and 2 walk, but walking away from the opponent while its action is above
                        // 2 becomes action 9.
                        if(combo == 8)
                        {
                            if(fighters[player][12] >= 10)
                            {
                                fighters[player][2] = 8;
                                fighters[player][12] -= 10;
                            } else
                            {
                                fighters[player][2] = 6;
                            }
                        } else
                        if(combo == 1)
                            fighters[player][2] = fighters[player][6] == 0 ? fighters[opponent][2] > 2 ? 9 : 1 : 1;
                        else
                        if(combo == 2)
                            fighters[player][2] = fighters[player][6] == mirrorFlag ? fighters[opponent][2] > 2 ? 9 : 2 : 2;
                        else
                        if(fighters[opponent][7] != 1)
                            fighters[player][2] = combo;
                        // The start time for resolveCollisions depends on the entry number:
                        // entries 4 to 8 get the current time and the others the 500000 no-attack
                        // mark.
                        if(combo > 3 && combo < 10)
                            fighters[player][13] = (int)(now() - fightStartTime);
                        else
                            fighters[player][13] = 500000;
                        if(!soundMuted && combo > 3 && combo < 9)
                            soundPlayer.playSecond();
                    }
                    fighters[player][3] = 0;
                    fighters[player][22] = 1;
                    fighters[player][19] = 0;
                }
                // Clearing the history leaves the remaining loops nothing to compare, and
                // comboTriggered stays true, so the purge below is skipped.
                keyHistory.removeAllElements();
                keyTimes.removeAllElements();
            }

        }

        // Without a match, presses older than 1000 ms are dropped; index-- revisits the slot the
        // next entry has shifted into.
        if(!comboTriggered)
        {
            for(short index = 0; index < keyTimes.size(); index++)
                if(now() - stringToLong((String)keyTimes.elementAt(index)) > 1000L)
                {
                    keyHistory.removeElementAt(index);
                    keyTimes.removeElementAt(index);
                    index--;
                }

            return;
        }
    }

    /**
     * Returns the opponent for the player and the player for any other index.
     */
    protected short otherFighter(short who)
    {
        return who == player ? opponent : player;
    }

    protected long now()
    {
        return System.currentTimeMillis();
    }

    protected int absolute(int value)
    {
        return value < 0 ? -value : value;
    }

    /**
     * Remainder with the sign of value, like %: modulo(-7, 2) is -1.
     */
    protected int modulo(int value, int divisor)
    {
        return value - (value / divisor) * divisor;
    }

    protected String intToString(int value)
    {
        return Integer.toString(value);
    }

    protected String longToString(long value)
    {
        return Long.toString(value);
    }

    protected int stringToInt(String text)
    {
        return Integer.parseInt(text);
    }

    protected long stringToLong(String text)
    {
        return Long.parseLong(text);
    }

    /**
     * Clearing the sign bit keeps the result between 0 and bound - 1; a bound of 0 throws
     * ArithmeticException.
     */
    protected int randomInt(int bound)
    {
        return (random.nextInt() & 0x7fffffff) % bound;
    }

    /**
     * Returns null after logging when the image cannot be created.
     */
    protected Image loadImage(String path)
    {
        Image image = null;
        try
        {
            image = Image.createImage(path);
        }
        catch(Exception exception)
        {
            System.out.println("The error code is 11.\n " + exception);
        }
        return image;
    }

    protected void drawImage(Image image, int x, int y, int anchor)
    {
        graphics.drawImage(image, x, y, anchor);
    }

    /**
     * Only 0 and 8192 draw anything; 8192 draws the whole image mirrored through drawRegion with
     * Sprite.TRANS_MIRROR.
     */
    protected void drawImageFlipped(Image image, int x, int y, int anchor, int flip)
    {
        switch(flip)
        {
        case 0:
            graphics.drawImage(image, x, y, anchor);
            break;

        case 8192:
            graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), Sprite.TRANS_MIRROR, x, y, anchor);
            break;
        }
    }

    /**
     * Returns length bytes of resource name from offset on, exactly as stored: the bytes stay
     * raised by shift. SoundPlayer.createSound handles the exception.
     */
    protected byte[] readResourceBytes(String name, int shift, int offset, int length) throws Exception
    {
        byte data[] = new byte[length];
        InputStream stream = getClass().getResourceAsStream(name);
        // Skips offset bytes, one read at a time.
        for(int index = 0; index < offset; index++)
            stream.read();

        // Past the end of the stream, read returns -1, which is stored as the byte -1.
        for(int index = 0; index < length; index++)
            data[index] = (byte)stream.read();

        stream.close();
        return data;
    }

    /**
     * Loads the resource file /<resource>.png, which holds several PNG images one after another.
     * fileSizes gives the total length and imageSizes each image's length in order, and they add
     * up: resource 19 is 476 + 393 = 869 bytes. With loadAll 0 only the first image is decoded.
     */
    protected Image[] loadImageSet(int resource, byte loadAll)
    {
        int fileSizes[] = {6783, 7480, 9055, 6381, 6947, 8022, 1997, 1492, 1251, 1656, 1372, 1338, 4002, 372, 2737, 2072, 902,
                204, 1592, 869};
        int imageSizes[][] = {{449, 446, 453, 454, 369, 638, 684, 478, 559, 529, 557, 550, 422, 195},
                {548, 547, 571, 550, 529, 614, 636, 607, 465, 146, 606, 490, 669, 261, 241},
                {547, 549, 552, 521, 519, 659, 536, 592, 253, 537, 540, 501, 459, 519, 485, 313, 485, 238, 250},
                {437, 431, 428, 469, 245, 369, 511, 402, 276, 255, 425, 477, 476, 233, 356, 297, 294},
                {538, 531, 531, 308, 307, 584, 357, 356, 394, 610, 476, 356, 525, 542, 532},
                {475, 478, 459, 480, 497, 548, 491, 435, 661, 274, 461, 475, 263, 260, 467, 270, 419, 609},
                {302, 253, 479, 373, 192, 398}, {408, 311, 329, 235, 209}, {308, 191, 199, 369, 184},
                {244, 239, 245, 298, 257, 187, 186}, {230, 310, 232, 155, 258, 187}, {232, 286, 345, 258, 217}, {4002},
                {372}, {452, 479, 443, 424, 460, 479}, {208, 204, 211, 209, 208, 209, 208, 207, 202, 206}, {902}, {204},
                {153, 153, 153, 153, 153, 153, 153, 521}, {476, 393}};
        int count = loadAll == 0 ? 1 : imageSizes[resource].length;
        Image images[] = new Image[count];
        int offset = 0;
        byte data[] = new byte[fileSizes[resource]];
        try
        {
            InputStream stream = getClass().getResourceAsStream("/" + resource + ".png");
            // each resource byte is stored shifted up by 5
            for(int index = 0; index < fileSizes[resource]; index++)
                data[index] = (byte)(stream.read() - 5);

            for(int index = 0; index < count; index++)
            {
                // Each image starts where the previous one ended.
                images[index] = Image.createImage(data, offset, imageSizes[resource][index]);
                offset += imageSizes[resource][index];
            }

            stream.close();
            data = null;
            stream = null;
            // Drops the read buffer and requests a collection before the caller loads more.
            System.gc();
            Thread.yield();
            return images;
        }
        catch(Exception exception)
        {
            // On failure the array comes back with only the images made so far; the rest stay
            // null.
            System.out.println("createImage1:" + resource + ".png");
            exception.printStackTrace();
        }
        return images;
    }

    /**
     * Uses the same tables as loadImageSet, and the two copies have to be kept in step. It reads
     * the whole file but decodes only the first image, and returns null after logging on failure.
     */
    protected Image loadFirstImage(int resource)
    {
        Image image = null;
        int fileSizes[] = {6783, 7480, 9055, 6381, 6947, 8022, 1997, 1492, 1251, 1656, 1372, 1338, 4002, 372, 2737, 2072, 902,
                204, 1592, 869};
        int imageSizes[][] = {{449, 446, 453, 454, 369, 638, 684, 478, 559, 529, 557, 550, 422, 195},
                {548, 547, 571, 550, 529, 614, 636, 607, 465, 146, 606, 490, 669, 261, 241},
                {547, 549, 552, 521, 519, 659, 536, 592, 253, 537, 540, 501, 459, 519, 485, 313, 485, 238, 250},
                {437, 431, 428, 469, 245, 369, 511, 402, 276, 255, 425, 477, 476, 233, 356, 297, 294},
                {538, 531, 531, 308, 307, 584, 357, 356, 394, 610, 476, 356, 525, 542, 532},
                {475, 478, 459, 480, 497, 548, 491, 435, 661, 274, 461, 475, 263, 260, 467, 270, 419, 609},
                {302, 253, 479, 373, 192, 398}, {408, 311, 329, 235, 209}, {308, 191, 199, 369, 184},
                {244, 239, 245, 298, 257, 187, 186}, {230, 310, 232, 155, 258, 187}, {232, 286, 345, 258, 217}, {4002},
                {372}, {452, 479, 443, 424, 460, 479}, {208, 204, 211, 209, 208, 209, 208, 207, 202, 206}, {902}, {204},
                {153, 153, 153, 153, 153, 153, 153, 521}, {476, 393}};
        byte data[] = new byte[fileSizes[resource]];
        try
        {
            InputStream stream = getClass().getResourceAsStream("/" + resource + ".png");
            for(int index = 0; index < fileSizes[resource]; index++)
                data[index] = (byte)(stream.read() - 5);

            image = Image.createImage(data, 0, imageSizes[resource][0]);
            stream.close();
            data = null;
            stream = null;
            System.gc();
            Thread.yield();
            return image;
        }
        catch(Exception exception)
        {
            System.out.println("createImage2:" + resource + ".png");
            exception.printStackTrace();
        }
        return image;
    }

}
