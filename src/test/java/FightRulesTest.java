/*
 * Checks the single-step rules of a fight by calling canvas methods directly, after GameHarness
 * has loaded a real fight and stopped the game loop. Each test first positions both fighters with
 * place. It then edits slots of their int arrays (x in 0, action in 2, health in 11, power in 12)
 * and compares the slots a rule should change. Round results and the opponent schedule are played
 * through paint, as the game plays them.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * The fight rules that the jobs rest on, each group through a fight loaded as the game loads it.
 */
public class FightRulesTest extends GameHarness
{
    /**
     * Puts both fighters idle on the ground, 24 x 32, the player facing right at playerX and the
     * opponent mirrored with its right edge at opponentX.
     */
    private void place(int playerX, int opponentX)
    {
        // The opponent's slot 6 gets canvas.mirrorFlag so it faces left, while the player's 0
        // keeps it facing right.
        int values[][] = {{playerX, 0}, {opponentX, canvas.mirrorFlag}};
        for(int index = 0; index < 2; index++)
        {
            int who[] = fighter(index == 0);
            who[0] = values[index][0];
            who[1] = canvas.groundY;
            who[2] = 0;
            who[4] = 24;
            who[5] = 32;
            who[6] = values[index][1];
            // Health starts full at 100, and slot 19 at 0 lets the next hit count, as the damage
            // test shows by clearing it between hits.
            who[11] = 100;
            who[12] = 0;
            who[13] = 500000;
            who[14] = 0;
            who[19] = 0;
        }
    }

    @Test
    public void damageGivesPowerWithCapsOncePerAction()
    {
        startFight(0);
        place(300, 330);
        int player[] = fighter(true);
        int opponent[] = fighter(false);
        // fighter 0's action 6 has the entry 12
        player[2] = 6;
        canvas.soundPlayer.stopAll();
        // Action 6 takes 6 from the opponent's 100, records 6 in its slot 21, gives it 3 power and
        // the hitter 1, and plays the third sound.
        canvas.applyDamage(canvas.player);
        assertEquals(0, canvas.soundPlayer.thirdSound.getState());
        assertArrayEquals(new int[] {94, 6, 3, 1}, new int[] {opponent[11], opponent[21], opponent[12], player[12]});
        // Slot 19 is not cleared here, so the same action cannot land twice and health stays at
        // 94.
        canvas.applyDamage(canvas.player);
        assertEquals(94, opponent[11]);
        player[19] = 0;
        player[12] = 30;
        opponent[12] = 29;
        opponent[11] = 4;
        // With 4 health left, the 6 damage stops at 0 rather than going negative, and both power
        // gains stop at the cap: 29 + 3 and 30 + 1 both give 30.
        canvas.applyDamage(canvas.player);
        assertArrayEquals(new int[] {0, 6, 30, 30}, new int[] {opponent[11], opponent[21], opponent[12], player[12]});
        player[19] = 0;
        player[2] = 3;
        opponent[11] = 50;
        // Action 3 takes no health, even with slot 19 cleared.
        canvas.applyDamage(canvas.player);
        assertEquals(50, opponent[11]);
    }

    @Test
    public void collisionsHitBlockTradeAndPushApart()
    {
        startFight(0);
        // The player spans 300 to 324 and the opponent, with its right edge at 330 and width 24,
        // spans 306 to 330, so the boxes overlap.
        place(300, 330);
        int player[] = fighter(true);
        int opponent[] = fighter(false);
        player[2] = 4;
        player[13] = 100;
        // Attack 4 lands: the opponent loses 2 and goes to action 10, the attacker stays in 4 with
        // slot 20 at 1, and each is pushed 6 apart, 300 to 294 and 330 to 336.
        canvas.resolveCollisions();
        assertArrayEquals(new int[] {98, 10, 4, 1, 294, 336}, new int[] {opponent[11], opponent[2], player[2], player[20], player[0], opponent[0]});

        place(300, 330);
        player[2] = 4;
        player[13] = 100;
        opponent[2] = 9;
        // With the opponent in action 9 the hit is blocked: it loses no health, the attacker drops
        // to action 0 with slot 20 at 2, and they part by 3 and 8, to 297 and 338.
        canvas.resolveCollisions();
        assertArrayEquals(new int[] {100, 0, 2, 297, 338}, new int[] {opponent[11], player[2], player[20], player[0], opponent[0]});

        place(300, 330);
        player[2] = 4;
        opponent[2] = 4;
        player[13] = 100;
        opponent[13] = 100;
        // When both attack at once they trade hits: each loses health and both go to action 10.
        canvas.resolveCollisions();
        assertTrue(player[11] < 100 && opponent[11] < 100);
        assertArrayEquals(new int[] {10, 10}, new int[] {player[2], opponent[2]});

        place(300, 330);
        // Idle fighters that overlap are only separated, 5 each way. At 200 the player's box ends
        // at 224, clear of 306, so nothing moves.
        canvas.resolveCollisions();
        assertArrayEquals(new int[] {295, 335}, new int[] {player[0], opponent[0]});
        player[0] = 200;
        canvas.resolveCollisions();
        assertArrayEquals(new int[] {200, 335}, new int[] {player[0], opponent[0]});
    }

    @Test
    public void roundEndsOnKnockoutOrTimeWithTiesToTheOpponent()
    {
        startFight(0);
        place(300, 330);
        int player[] = fighter(true);
        int opponent[] = fighter(false);
        canvas.timeLeft = 0;
        player[11] = 50;
        opponent[11] = 50;
        // A time-out with equal health, 50 to 50, goes to the opponent: the player's result is 2,
        // the opponent's 1, and the phase becomes 3.
        canvas.checkRoundEnd();
        assertArrayEquals(new int[] {2, 1, 3}, new int[] {player[24], opponent[24], canvas.fightPhase});
        player[11] = 51;
        // A single point more health, 51 against 50, gives the player the round.
        canvas.checkRoundEnd();
        assertArrayEquals(new int[] {1, 2}, new int[] {player[24], opponent[24]});

        canvas.fightPhase = 2;
        canvas.timeLeft = 30;
        opponent[11] = 0;
        player[7] = 1;
        // A knockout in phase 2 with time left gives the win and puts the loser in action 12. It
        // also sets frameDelay to 200 and clears the winner's slot 7, yet leaves the phase at 2.
        canvas.checkRoundEnd();
        assertArrayEquals(new int[] {1, 12, 200, 0, 2}, new int[] {player[24], opponent[2], canvas.frameDelay, player[7], canvas.fightPhase});
        opponent[11] = 50;
        // The rule is symmetric: the player at 0 health loses and falls into action 12.
        player[11] = 0;
        canvas.checkRoundEnd();
        assertArrayEquals(new int[] {2, 12}, new int[] {player[24], player[2]});
    }

    /**
     * Plays out the result screen of a round in which the player won or lost, with the rounds
     * each side had won before.
     */
    private void finishRound(boolean playerWon, int playerWins, int opponentWins)
    {
        // Slot 24 holds the round result (1 won, 2 lost) and slot 25 the rounds won before. Phase
        // 3 from frame 0 is the result screen that paint plays out.
        fighter(true)[24] = playerWon ? 1 : 2;
        fighter(true)[25] = playerWins;
        fighter(false)[25] = opponentWins;
        canvas.fightPhase = 3;
        canvas.frameCounter = 0;
        paintUntil(() -> canvas.fightPhase != 3);
    }

    @Test
    public void twoWinsMoveOnTwoLossesResetAndTheFifthOpponentEnds()
    {
        startFight(0);
        place(300, 400);
        // A first win (0 to 1) against an opponent on 1 starts another round: back to state 9 and
        // phase 0, with health at 100 and both counts at 1.
        finishRound(true, 0, 1);
        assertArrayEquals(new int[] {9, 0, 100, 1, 1}, new int[] {canvas.state, canvas.fightPhase, fighter(true)[11], fighter(true)[25], fighter(false)[25]});
        short first = canvas.opponent;
        // A second win moves on to state 8, with round 1 and a different opponent.
        finishRound(true, 1, 1);
        assertArrayEquals(new int[] {8, 1}, new int[] {canvas.state, canvas.round});
        assertNotEquals(first, canvas.opponent);

        paintUntil(() -> canvas.state == 9 && canvas.fightPhase == 2);
        place(300, 400);
        // A second loss returns to the title, state 2.
        finishRound(false, 1, 1);
        assertEquals(2, canvas.state);

        startFight(0);
        place(300, 400);
        // Round 4 is the fifth opponent, so winning it leads to state 12.
        canvas.round = 4;
        finishRound(true, 1, 0);
        assertEquals(12, canvas.state);
    }

    @Test
    public void opponentsNeverRepeatNorEqualThePlayer()
    {
        for(int seed = 0; seed < 30; seed++)
        {
            // The test uses seeds 0 to 29, with each of the six fighters in turn as player. Five
            // rounds must give five distinct opponents, which together with the player covers all
            // six.
            canvas.random = new Random(seed);
            canvas.player = (short)(seed % 6);
            boolean met[] = new boolean[6];
            met[canvas.player] = true;
            for(short round = 0; round < 5; round++)
            {
                canvas.round = round;
                canvas.chooseOpponents();
                assertFalse(met[canvas.opponent]);
                met[canvas.opponent] = true;
            }
        }
    }

    @Test
    public void cameraFollowsThePlayerWithinTheWorld()
    {
        startFight(0);
        place(200, 400);
        canvas.cameraX = -264;
        canvas.updateCamera(canvas.player);
        // With the player at 200, the camera moves from -264 to -258.
        assertEquals(-258, canvas.cameraX);
        canvas.cameraX = 0;
        // A fighter past the left edge is pulled back to 0, and the camera stops at 0.
        fighter(true)[0] = -5;
        canvas.updateCamera(canvas.player);
        assertArrayEquals(new int[] {0, 0}, new int[] {canvas.cameraX, fighter(true)[0]});
        canvas.cameraX = -527;
        // At the right end the opponent's x is clamped to 704 and the camera to -528.
        fighter(false)[0] = 720;
        canvas.updateCamera(canvas.opponent);
        assertArrayEquals(new int[] {-528, 704}, new int[] {canvas.cameraX, fighter(false)[0]});
    }

    @Test
    public void boxesThatTouchOverlap()
    {
        // Edges count as touching: a box from 0 with size 10 overlaps one starting at 10, but a
        // gap of 1 at 11 on either axis does not.
        assertTrue(canvas.rectsOverlap((short)0, (short)0, (short)10, (short)10, (short)10, (short)10, (short)5, (short)5));
        assertFalse(canvas.rectsOverlap((short)0, (short)0, (short)10, (short)10, (short)11, (short)0, (short)5, (short)5));
        assertFalse(canvas.rectsOverlap((short)0, (short)0, (short)10, (short)10, (short)0, (short)11, (short)5, (short)5));
    }

    @Test
    public void comboHistoryKeepsThreeKeysAndDropsOldOnes()
    {
        startFight(0);
        place(300, 400);
        int player[] = fighter(true);
        // Four presses of key9 keep only the last three keys.
        for(int key = 0; key < 4; key++)
            press(canvas.key9);
        assertEquals(3, canvas.keyHistory.size());
        player[2] = 3;
        // A key pressed during action 3 still enters the history, which stays at three.
        press(canvas.key3);
        assertEquals(3, canvas.keyHistory.size());
        // Aging the two oldest entries by 1500 ms lets the two checkCombo calls drop them, leaving
        // one key and one time.
        canvas.keyTimes.setElementAt(Long.toString(canvas.now() - 1500), 0);
        canvas.keyTimes.setElementAt(Long.toString(canvas.now() - 1500), 1);
        canvas.checkCombo();
        canvas.checkCombo();
        assertEquals(1, canvas.keyHistory.size());
        assertEquals(1, canvas.keyTimes.size());
        player[2] = 4;
        // During action 4 the key6 combo is used up without starting a move: the history empties
        // and the action stays 4.
        press(canvas.key6);
        canvas.checkCombo();
        assertEquals(0, canvas.keyHistory.size());
        assertEquals(4, player[2]);
    }

    @Test
    public void soundDataIsReadAsStored() throws Exception
    {
        byte stored[] = new byte[60];
        new DataInputStream(FighterCanvas.class.getResourceAsStream("/12.png")).readFully(stored);
        // With offset 35 and length 22, readResourceBytes returns bytes 35 to 56 of the resource
        // as stored.
        assertArrayEquals(Arrays.copyOfRange(stored, 35, 57), canvas.readResourceBytes("/12.png", 5, 35, 22));
    }

    @Test
    public void missingResourcesLeaveNullsAndPrint() throws Exception
    {
        File image = new File(FighterCanvas.class.getResource("/19.png").toURI());
        File hidden = new File(image.getPath() + ".hidden");
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Renaming 19.png makes its loads fail. System.out is swapped so the error lines land in
        // printed rather than in the stream the harness scans after the test, and finally restores
        // both.
        assertTrue(image.renameTo(hidden));
        try
        {
            System.setOut(new PrintStream(printed, true));
            // Each failure leaves a null instead of throwing: a two-slot set of nulls, a null
            // first image, and a null image for a path that never existed.
            assertArrayEquals(new Object[2], canvas.loadImageSet(19, (byte)1));
            assertNull(canvas.loadFirstImage(19));
            assertNull(canvas.loadImage("/missing.png"));
        }
        finally
        {
            System.setOut(out);
            hidden.renameTo(image);
        }
        String text = printed.toString();
        // The printed lines name the file for both createImage paths and report error code 11.
        assertTrue(text, text.contains("createImage1:19.png") && text.contains("createImage2:19.png") && text.contains("The error code is 11"));
    }
}
