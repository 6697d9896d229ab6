/*
 * Walks each job of the game from the start screen as a player meets it. It uses GameHarness to
 * paint frames and press keys on the stopped canvas, and runLoop where the AI or the clock must
 * run in real time. The tests check canvas.state codes as screens change (1 logo, 2 title, 3 menu,
 * 4 help, 5 credits, 6 fighter select, 9 fight, 10 pause menu, 11 paused, 12 ending). They also
 * check the fighter arrays for movement and moves, and the soundPlayer states for what plays.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each through the screens as a player reaches them.
 */
public class GameJobsTest extends GameHarness
{
    @Test
    public void startShowsLogoThenTitleThenMenu()
    {
        assertEquals(1, canvas.state);
        // Each screen advances by painting alone, without any key.
        paintUntil(() -> canvas.state != 1);
        assertEquals(2, canvas.state);
        paintUntil(() -> canvas.state != 2);
        assertEquals(3, canvas.state);
    }

    @Test
    public void mainMenuWrapsAndSelectOrRightSoftKeyConfirms()
    {
        toMenu();
        for(int item = 1; item <= 8; item++)
        {
            // The eight items wrap: the eighth press of down returns to 0, and up from 0 goes to
            // 7.
            press(canvas.keyDown);
            assertEquals(item % 8, canvas.menuIndex);
        }
        press(canvas.keyUp);
        assertEquals(7, canvas.menuIndex);
        press(canvas.keyDown);
        // From 7, down wraps to 0, and select opens fighter select.
        press(canvas.keySelect);
        assertEquals(6, canvas.state);
        press(canvas.keyLeftSoft);
        toMenu();
        // The right soft key confirms like select.
        press(canvas.keyRightSoft);
        assertEquals(6, canvas.state);
    }

    @Test
    public void newGameSelectsFighterThenFightsTheAi() throws Exception
    {
        toMenu();
        choose(0);
        assertEquals(6, canvas.state);
        int keys[] = {canvas.keyRight, canvas.keyLeft, canvas.keyLeft, canvas.keyDown, canvas.keyUp, canvas.keyRight};
        // The six fighters wrap both ways, and down and up step like right and left: 0 to 1 to 0
        // to 5, down 5 to 0, up 0 to 5, right 5 to 0.
        int players[] = {1, 0, 5, 0, 5, 0};
        for(int index = 0; index < keys.length; index++)
        {
            press(keys[index]);
            assertEquals(players[index], canvas.player);
        }
        press(canvas.keyLeftSoft);
        assertEquals(2, canvas.state);
        toMenu();
        choose(0);
        press(canvas.keyRight);
        press(canvas.keySelect);
        // With fighter 1 chosen the game goes to state 8 with an opponent other than 1. It then
        // passes state 7, after which the opponent's frames are loaded, and reaches the fight.
        assertEquals(8, canvas.state);
        assertNotEquals(1, canvas.opponent);
        paintUntil(() -> canvas.state != 8);
        assertEquals(7, canvas.state);
        assertNotNull(canvas.fighterFrames[canvas.opponent][0]);
        paintUntil(() -> canvas.state != 7);
        assertEquals(9, canvas.state);
        paintUntil(() -> canvas.fightPhase == 2);
        // 428 is the opponent's starting x, as the practice test shows. No keys are pressed, so a
        // change means the AI moved it.
        runLoop(10000, () -> fighter(false)[0] != 428);
        assertNotEquals(428, fighter(false)[0]);
        // at full power the AI's super move ends with it back where it started
        int opponent[] = fighter(false);
        canvas.difficulty = 2;
        opponent[11] = 30;
        // Rolls the AI from the same spot (x 320, idle, 30 power, 30 health) at difficulty 2 until
        // it picks the super move, which sets slot 7.
        for(int roll = 0; roll < 1000 && opponent[7] == 0; roll++)
        {
            opponent[0] = 320;
            opponent[2] = 0;
            opponent[12] = 30;
            canvas.chooseAiAction(canvas.opponent);
        }
        assertEquals(1, opponent[7]);
        // Paint plays the move out until slot 7 clears, and the fighter ends back at 320.
        paintUntil(() -> opponent[7] == 0);
        assertEquals(320, opponent[0]);
    }

    @Test
    public void practiceRunsNoAi() throws Exception
    {
        startFight(1);
        assertEquals(2, canvas.fightMode);
        // Practice is mode 2 and has no AI: with no keys pressed, the player stays at 276 and the
        // opponent at 428 for a second.
        runLoop(1000, () -> fighter(true)[0] != 276 || fighter(false)[0] != 428);
        assertEquals(276, fighter(true)[0]);
        assertEquals(428, fighter(false)[0]);
    }

    @Test
    public void demoRunsAiForBothFighters() throws Exception
    {
        startFight(2);
        // Waits until both fighters have left their starts, since in the demo the AI drives each.
        runLoop(10000, () -> fighter(true)[0] != 276 && fighter(false)[0] != 428);
        assertNotEquals(276, fighter(true)[0]);
        assertNotEquals(428, fighter(false)[0]);
    }

    @Test
    public void helpPagesWrapAndReturnWhereOpened()
    {
        toMenu();
        choose(3);
        assertEquals(4, canvas.state);
        for(int page = 1; page <= 9; page++)
        {
            press(canvas.keyDown);
            // The nine help pages wrap like the menu.
            assertEquals(page % 9, canvas.helpPage);
        }
        press(canvas.keyUp);
        assertEquals(8, canvas.helpPage);
        // Help opened from the main menu returns to the title.
        press(canvas.keyLeftSoft);
        assertEquals(2, canvas.state);
        canvas.timeLeft = 80;
        // Help opened from the pause menu, state 10, returns to 10.
        canvas.state = 10;
        choose(3);
        assertEquals(4, canvas.state);
        press(canvas.keyLeftSoft);
        assertEquals(10, canvas.state);
    }

    @Test
    public void difficultyCyclesAndTheAiFollowsIt()
    {
        toMenu();
        // Each choice of item 4 steps the difficulty 1 to 2 to 0 to 1.
        int expected[] = {2, 0, 1};
        for(int index = 0; index < 3; index++)
        {
            choose(4);
            assertEquals(expected[index], canvas.difficulty);
        }
        canvas.resetGame();
        startFight(0);
        int attacks[] = new int[3];
        for(byte level = 0; level < 3; level++)
        {
            canvas.difficulty = level;
            // Every level uses the same seed, so only the difficulty differs. An action of 4 or
            // more counts as an attack, and the counts must rise with the level.
            canvas.random = new Random(3);
            fighter(false)[0] = 330;
            for(int roll = 0; roll < 300; roll++)
            {
                fighter(false)[2] = 0;
                canvas.chooseAiAction(canvas.opponent);
                attacks[level] += fighter(false)[2] >= 4 ? 1 : 0;
            }
        }
        assertTrue(attacks[0] < attacks[1] && attacks[1] < attacks[2]);
    }

    @Test
    public void soundOffPlaysNothingAndOnPlaysAgain()
    {
        // As the Sound class keeps them, state 0 means playing and 1 stopped, so music plays from
        // launch.
        assertEquals(0, canvas.soundPlayer.music.getState());
        toMenu();
        choose(5);
        assertTrue(canvas.soundMuted);
        canvas.soundPlayer.stopAll();
        // While muted, moving in the menu leaves firstSound stopped.
        press(canvas.keyUp);
        press(canvas.keyDown);
        assertEquals(1, canvas.soundPlayer.firstSound.getState());
        choose(5);
        assertFalse(canvas.soundMuted);
        // Unmuting plays firstSound at once.
        assertEquals(0, canvas.soundPlayer.firstSound.getState());
        // Clearing music checks that a new fight creates it and starts it again.
        canvas.soundPlayer.music = null;
        canvas.resetGame();
        startFight(0);
        assertEquals(0, canvas.soundPlayer.music.getState());
        press(canvas.keyLeftSoft);
        paintUntil(() -> !canvas.transitioning);
        // The left soft key in a fight opens the pause menu and stops the music.
        assertEquals(1, canvas.soundPlayer.music.getState());
        choose(2);
        assertTrue(canvas.soundMuted);
        choose(0);
        assertEquals(9, canvas.state);
        // Resuming while muted leaves the music stopped.
        assertEquals(1, canvas.soundPlayer.music.getState());
    }

    @Test
    public void creditsOpenAndReturn()
    {
        toMenu();
        choose(6);
        assertEquals(5, canvas.state);
        press(canvas.keyLeftSoft);
        assertEquals(2, canvas.state);
    }

    @Test
    public void exitEndsTheMidlet()
    {
        toMenu();
        choose(7);
        // Exit sets stopRequested and calls notifyDestroyed, so the emulator drops the MIDlet.
        assertTrue(canvas.stopRequested);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void fightKeysStartTheirMoves()
    {
        startFight(0);
        canvas.soundPlayer.stopAll();
        int player[] = fighter(true);
        // keys pressed in turn, then the player's power, then the action that follows
        int moves[][] = {{canvas.key4, 0, 1}, {canvas.key5, 0, 2}, {canvas.key1, 0, 3}, {canvas.key3, 0, 4},
                {canvas.key6, 0, 5}, {canvas.key9, canvas.key3, 0, 6}, {canvas.key9, canvas.key6, 0, 7},
                {canvas.key9, canvas.key9, canvas.key3, 10, 8}, {canvas.key9, canvas.key9, canvas.key3, 9, 6},
                {canvas.key9, canvas.key9, canvas.key6, 29, 7}, {canvas.keyLeft, 0, 1}, {canvas.keyRight, 0, 2},
                {canvas.keyUp, 0, 3}, {canvas.key2, canvas.key3, 0, 6}};
        // Three-key rows need power: 9 9 3 gives action 8 at 10 power but only 6 at 9, and 9 9 6
        // at 29 falls back to 7. Key2 leads a combo like key9.
        for(int index = 0; index < moves.length; index++)
        {
            int move[] = moves[index];
            player[2] = 0;
            player[12] = move[move.length - 2];
            for(int key = 0; key < move.length - 2; key++)
                press(move[key]);
            canvas.checkCombo();
            assertEquals("move " + index, move[move.length - 1], player[2]);
        }
        // Every move played the second sound.
        assertEquals(0, canvas.soundPlayer.secondSound.getState());
        assertEquals(0, player[12]);
        player[2] = 0;
        player[12] = 30;
        press(canvas.key9);
        press(canvas.key9);
        press(canvas.key6);
        canvas.checkCombo();
        // With 30 power, 9 9 6 sets slot 7 and spends all 30.
        assertEquals(1, player[7]);
        assertEquals(0, player[12]);
        player[7] = 0;
        fighter(false)[2] = 5;
        player[2] = 0;
        press(canvas.key4);
        canvas.checkCombo();
        // While the opponent is in attack 5, key4 blocks with action 9.
        assertEquals(9, player[2]);
        press(canvas.key1);
        canvas.checkCombo();
        player[2] = 3;
        // These keys stay held, with no release, during action 3: key4 sets slot 23 to 2 and key5
        // sets it to 1.
        canvas.keyPressed(canvas.key4);
        canvas.handleInput();
        assertEquals(2, player[23]);
        canvas.keyPressed(canvas.key5);
        canvas.handleInput();
        assertEquals(1, player[23]);
    }

    @Test
    public void pauseStopsTheClockAndPauseMenuOffersItsItems() throws Exception
    {
        startFight(0);
        press(canvas.keyRightSoft);
        assertEquals(11, canvas.state);
        paintUntil(() -> !canvas.transitioning);
        // 10 s fought, then 30 s paused
        canvas.fightStartTime = canvas.now() - 40000;
        // Resuming discounts the 30 s spent paused, so the clock counts only the 10 s fought and
        // reads 89 once the loop updates it.
        canvas.pauseTime = canvas.now() - 30000;
        press(canvas.keyLeftSoft);
        assertEquals(9, canvas.state);
        paintUntil(() -> !canvas.transitioning);
        runLoop(10000, () -> canvas.timeLeft != 0);
        assertEquals(89, canvas.timeLeft);
        press(canvas.keyLeftSoft);
        assertEquals(10, canvas.state);
        paintUntil(() -> !canvas.transitioning);
        choose(0);
        assertEquals(9, canvas.state);
        int results[] = {2, 10, 4};
        // Pause menu items 1 to 3 lead to the title, to a sound toggle that stays in the menu, and
        // to help. Only item 2 changes soundMuted.
        for(int item = 1; item <= 3; item++)
        {
            canvas.state = 10;
            canvas.menuIndex = 0;
            boolean muted = canvas.soundMuted;
            choose(item);
            assertEquals(results[item - 1], canvas.state);
            assertEquals(item == 2, muted != canvas.soundMuted);
        }
        canvas.state = 10;
        choose(4);
        // Pause menu item 4 exits the MIDlet, like the main menu's exit.
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void keyZeroSkipsOpponentsUntilTheEnding()
    {
        startFight(0);
        Set<Short> met = new HashSet<Short>();
        met.add(canvas.opponent);
        for(int round = 1; round < 5; round++)
        {
            // Key 0 skips the current opponent: the round count goes up and state 8 shows an
            // opponent not met yet.
            press(canvas.key0);
            assertEquals(round, canvas.round);
            assertEquals(8, canvas.state);
            assertTrue(met.add(canvas.opponent));
            paintUntil(() -> canvas.state == 9 && canvas.fightPhase == 2);
        }
        // The player never appears among the opponents.
        assertFalse(met.contains(canvas.player));
        press(canvas.key0);
        // A fifth press, after round 4, goes to the ending.
        assertEquals(12, canvas.state);
    }

    @Test
    public void endingConfirmGoesToTitleAndLeftSoftKeyExits()
    {
        toMenu();
        canvas.state = 12;
        // Paints the ending once before any key is pressed.
        canvas.paint(screen);
        press(canvas.keySelect);
        assertEquals(2, canvas.state);
        canvas.state = 12;
        press(canvas.keyLeftSoft);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void hidingPausesAFightAndSendsTheMenuToTheTitle()
    {
        startFight(0);
        // hideNotify during a fight pauses it and records pauseTime. Elsewhere it returns to the
        // title.
        canvas.hideNotify();
        assertEquals(11, canvas.state);
        assertTrue(canvas.pauseTime > 0);
        canvas.resetGame();
        toMenu();
        canvas.hideNotify();
        assertEquals(2, canvas.state);
    }
}
