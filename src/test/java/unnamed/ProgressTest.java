/*
 * Tests challenge and tournament progress, some by pressing keys on a Phone and some by setting
 * Petanca's static fields and calling the methods that read them. Saved progress is checked by
 * playing a fresh Phone to screen 1, and every record store is deleted after each test.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(EmulatorRunner.class)
public class ProgressTest {
    /**
     * Set by each test or by startChallenge; throwAt presses keys on it.
     */
    private Phone phone;

    @After
    public void forgetProgress() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null when no store exists, hence the null test.
        for (int n = 0; stores != null && n < stores.length; n++) {
            RecordStore.deleteRecordStore(stores[n]);
        }
    }

    // the challenge of the level and round, started the way the character select starts it
    private Petanca startChallenge(int level, int round) {
        phone = new Phone();
        phone.frames(1);
        Petanca.challengeMode = true;
        Petanca.teamCount = 1;
        Petanca.humanTeam[0] = 1;
        // Level and field take the same number, so level 2 plays on field 2; round picks the rule
        // that checkChallenge applies.
        Petanca.challengeLevel = (byte) level;
        Petanca.fieldIndex = (byte) level;
        Petanca.round = (byte) round;
        phone.canvas.startGame();
        return Petanca.gameInstance;
    }

    private static void place(Petanca ball, int x, int z) {
        ball.active = true;
        ball.pos[0] = x;
        ball.pos[1] = 0;
        ball.pos[2] = z;
    }

    private static boolean check(Petanca game, int round) {
        // Cleared before every call so no earlier check's flag carries over.
        game.collided = false;
        return game.checkChallenge(round);
    }

    // skips the camera and the challenge's text, then throws with the gauges stopped at the given levels
    private void throwAt(Petanca game, int power, int lift) {
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.stopGauges(game, power, lift);
        // Plays at most 400 frames, ending early at gameState 8 or once gameInstance is replaced,
        // as when a passed round starts the next.
        for (int n = 0; n < 400 && Petanca.gameInstance == game && Petanca.gameState != 8; n++) {
            phone.frames(1);
        }
    }

    @Test
    public void aPassedChallengeLeadsToTheNextAndAFailedOneAsksToRetry() {
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(0, 5);
        phone.choose(2, 11);
        assertEquals(1, Petanca.challengeLevel);
        phone.frames(40);
        phone.press(Phone.FIRE);
        // Waits until Platform.mode leaves 0, as play begins.
        for (int n = 0; n < 100 && Platform.mode == 0; n++) {
            phone.frames(1);
        }
        Petanca game = Petanca.gameInstance;
        assertEquals(-1, Petanca.gameState);
        // Gauges stopped at 3584 and 2048 pass round 0 and a new game starts at round 1; stopped
        // at 1638 each, the next throw fails.
        throwAt(game, 3584, 2048);
        assertEquals(1, Petanca.round);
        assertEquals(-1, Petanca.gameState);
        throwAt(Petanca.gameInstance, 1638, 1638);
        assertEquals(8, Petanca.gameState);
        // The left soft key retries from round 0, back in play in mode 1.
        phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Petanca.round);
        assertEquals(-1, Petanca.gameState);
        assertEquals(1, Platform.mode);
    }

    @Test
    public void eachRulePassesAndFailsOnBallsPlacedForIt() {
        Petanca game = startChallenge(1, 0);
        // Each pair changes one thing: ball 1 at x 12288 plus 3000 passes and plus 6000 fails, so
        // this rule's limit lies between; later pairs bound 1000 to 4000 and 2000 to 5000.
        place(game.balls[1], 12288 + 3000, 20480);
        assertTrue(check(game, 0));
        place(game.balls[1], 12288 + 6000, 20480);
        assertFalse(check(game, 0));

        game = startChallenge(2, 1);
        // A contact count of 1 at index 2 on ball 1 passes only while landed is false.
        game.balls[1].contacts[2] = 1;
        game.balls[1].landed = false;
        assertTrue(check(game, 1));
        game.balls[1].landed = true;
        assertFalse(check(game, 1));

        game = startChallenge(2, 0);
        place(game.balls[2], 12288 + 3000, 20480);
        game.balls[1].contacts[2] = 1;
        assertTrue(check(game, 0));
        game.balls[1].contacts[2] = 0;
        assertFalse(check(game, 0));

        game = startChallenge(2, 2);
        place(game.balls[1], 12288 + 1000, 20480);
        assertTrue(check(game, 2));
        place(game.balls[1], 12288 + 4000, 20480);
        assertFalse(check(game, 2));

        game = startChallenge(3, 1);
        place(game.balls[1], 12288 + 2000, 20480);
        assertTrue(check(game, 1));
        place(game.balls[1], 12288 + 5000, 20480);
        assertFalse(check(game, 1));
    }

    @Test
    public void aPassedLevelUnlocksItsFieldAcrossARestart() {
        Petanca game = startChallenge(2, 2);
        assertTrue(Petanca.fieldLocked[2]);
        // Ending a stopped throw in round 2 of level 2 unlocks field 2 and asks for screen 13; a
        // restart keeps field 2 open and field 3 locked.
        game.stopped = true;
        game.endThrow();
        assertFalse(Petanca.fieldLocked[2]);
        assertEquals(0, Platform.mode);
        assertEquals(13, game.nextState);
        new Phone().until(1);
        assertFalse(Petanca.fieldLocked[2]);
        assertTrue(Petanca.fieldLocked[3]);
    }

    @Test
    public void tournamentOpponentsAreDifferentOpenCharactersButTheLastMatchsThird() {
        new Phone().until(1);
        // teams[0] takes 0 to 3 in turn, and matchNumber is reset per tournament; each
        // setupTournament call moves on one match, as fieldIndex following match shows.
        for (int tournament = 0; tournament < 30; tournament++) {
            Petanca.teams[0] = (byte) (tournament % 4);
            Petanca.matchNumber = 0;
            for (int match = 0; match < 4; match++) {
                Petanca.setupTournament();
                assertEquals(match < 2 ? 2 : 3, Petanca.teamCount);
                assertEquals(match, Petanca.fieldIndex);
                for (int team = 1; team < Petanca.teamCount; team++) {
                    assertEquals(0, Petanca.humanTeam[team]);
                    // Opponents are CPU teams distinct from every earlier team, teams[0] included,
                    // and only the third team of the fourth match is a locked character.
                    assertEquals(match == 3 && team == 2, Petanca.characterLocked[Petanca.teams[team]]);
                    for (int other = 0; other < team; other++) {
                        assertTrue(Petanca.teams[team] != Petanca.teams[other]);
                    }
                }
            }
        }
    }

    @Test
    public void theTournamentStartsAgainstTheCpuOnTheFirstField() {
        phone = new Phone();
        phone.toMainMenu();
        phone.choose(0, 5);
        // The second item of screen 5 leads to screen 13 set for match 1 against one CPU team;
        // FIRE then starts play on field 0.
        phone.choose(1, 11);
        phone.frames(40);
        phone.press(Phone.FIRE);
        phone.until(13);
        assertEquals(2, Petanca.teamCount);
        assertEquals(0, Petanca.humanTeam[1]);
        assertEquals(1, Petanca.matchNumber);
        phone.press(Phone.FIRE);
        assertEquals(1, Platform.mode);
        assertEquals(0, Petanca.fieldIndex);
    }

    @Test
    public void losingAMatchEndsTheTournament() {
        phone = new Phone();
        phone.frames(1);
        Petanca.tournament = true;
        Petanca.matchNumber = 2;
        Petanca.teamCount = 2;
        Petanca.round = 2;
        // Team 1, not the human team 0, wins, so FIRE returns to the main menu and resets
        // matchNumber.
        Petanca.winnerTeam = 1;
        Petanca.totalScores[1] = 5;
        phone.canvas.openMenu(13);
        phone.press(Phone.FIRE);
        assertEquals(2, phone.canvas.menuState);
        assertEquals(0, Petanca.matchNumber);
        assertEquals(0, Platform.mode);
    }

    @Test
    public void winningTheTournamentUnlocksACharacterAcrossARestart() {
        new Phone().until(1);
        assertTrue(Petanca.characterLocked[4]);
        // Team 0 wins with matchNumber 4 and three teams; one frame on screen 13 unlocks character
        // 4, which survives a restart while character 5 stays locked.
        Petanca.tournament = true;
        Petanca.matchNumber = 4;
        Petanca.teamCount = 3;
        Petanca.round = 2;
        Petanca.winnerTeam = 0;
        Petanca.totalScores[0] = 3;
        phone = new Phone();
        phone.frames(1);
        phone.canvas.openMenu(13);
        phone.frames(1);
        assertFalse(Petanca.characterLocked[4]);
        new Phone().until(1);
        assertFalse(Petanca.characterLocked[4]);
        assertTrue(Petanca.characterLocked[5]);
    }

    @Test
    public void theCheatTakesItsSequenceTypedQuicklyOnly() {
        Petanca game = startChallenge(1, 0);
        int[] sequence = {Phone.UP, Phone.DOWN, Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT, Phone.LEFT, Phone.RIGHT};
        for (int n = 0; n < sequence.length; n++) {
            phone.press(sequence[n]);
            // A press plays two frames, so with 30 more between keys each gap is 32 frames and the
            // cheat stays off; pressed back to back, the gaps are 2 frames.
            phone.frames(30);
        }
        assertFalse(game.cheatEnabled);
        for (int n = 0; n < sequence.length; n++) {
            phone.press(sequence[n]);
        }
        assertTrue(game.cheatEnabled);
    }
}
