/*
 * Plays the game on an emulated phone, driving it through key presses and frames. startMatch
 * builds a two- or more-team match directly, and throwHalf throws with fixed gauge values and runs
 * frames until the ball rests. Other tests call the game's scoring and turn methods directly, or
 * feed it a throw packet and check that it comes to rest exactly as the thrower's throw did. Each
 * test starts from fresh static fields only because EmulatorRunner loads this class afresh; tests
 * within the class share them.
 */
package unnamed;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(EmulatorRunner.class)
public class MatchTest {
    /**
     * Replaced by every startMatch call, so a second match in one test starts on a new phone.
     */
    private Phone phone;

    // a friendly match of the given teams, all human, started the way the results screen starts it
    private Petanca startMatch(int teams) {
        phone = new Phone();
        Petanca.teamCount = (byte) teams;
        Petanca.humanTeam = new byte[]{1, 1, 1, 1};
        Petanca.firstTeam = 0;
        Petanca.lastTeam = 0;
        Petanca.fieldIndex = 0;
        phone.frames(1);
        phone.canvas.startGame();
        Petanca game = Petanca.gameInstance;
        // Places balls[0] at x 12288, z 20480; the later checks measure against these coordinates.
        game.balls[0].pos[0] = 12288;
        game.balls[0].pos[2] = 20480;
        phone.press(Phone.FIRE);
        return game;
    }

    // the ball to the fire key, its aim straight ahead, both gauges stopped about half full
    private Petanca throwHalf(Petanca game) {
        Petanca ball = game.ballView;
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // Both gauges stop at 1638, the same values each time, so the throw repeats exactly.
        phone.stopGauges(game, 1638, 1638);
        // Caps the wait at 300 frames in case the ball never rests.
        for (int n = 0; n < 300 && !(ball.landed && ball.stopped); n++) {
            phone.frames(1);
        }
        return ball;
    }

    @Test
    public void friendlyMatchFromThePlayMenuToTheGame() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(0, 5);
        phone.choose(0, 9);
        phone.press(Phone.FIRE);
        phone.frames(15);
        phone.choose(0, 11);
        phone.frames(40);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.frames(120);
        phone.press(Phone.RIGHT);
        phone.frames(30);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.until(12);
        assertEquals(0, Petanca.humanTeam[0]);
        assertEquals(1, Petanca.teams[1]);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertEquals(-1, Petanca.fieldIndex);
        phone.press(Phone.LEFT);
        phone.press(Phone.FIRE);
        phone.until(13);
        assertEquals(0, Petanca.fieldIndex);
        phone.press(Phone.FIRE);
        assertEquals(1, Platform.mode);
        assertEquals(2, Petanca.gameInstance.images.length);
    }

    @Test
    public void aThrowLandsAndComesToRestNearTheJack() {
        Petanca game = startMatch(2);
        Petanca ball = throwHalf(game);
        assertTrue(ball.landed);
        assertTrue(ball.stopped);
        // The ball must rest within 6144 of z 20480, that is between 14336 and 26624, and below
        // height 409.
        assertTrue("rests at " + ball.pos[2], Math.abs(ball.pos[2] - 20480) < 6144);
        assertTrue(ball.pos[1] < 409);
    }

    // the other team's ball, in the way of a throw straight ahead
    private static Petanca ballInTheWay(Petanca game) {
        Petanca other = game.balls[2];
        other.active = true;
        other.state = 1;
        // Same x as the throw line and z 16384, between where the throw starts and balls[0] at z
        // 20480.
        other.pos[0] = 12288;
        other.pos[2] = 16384;
        return other;
    }

    @Test
    public void aThrownBallKnocksAnother() {
        Petanca game = startMatch(2);
        Petanca other = ballInTheWay(game);
        // Exactly one contact with balls[2], which then moves on by more than 1024.
        assertEquals(1, throwHalf(game).contacts[2]);
        assertTrue(other.pos[2] > 16384 + 1024);
    }

    // the throw's packet, as updateLift sends it to the other phone of a Bluetooth match, with the thrower's mean
    // frame time: that of Phone.frames
    private static byte[] throwPacket(Petanca thrower) {
        byte[] packet = new byte[Petanca.packet.length];
        // Byte 0 is type 4; bytes 1-4 hold the timer, 5-8 relPos[0], 9-12 relPos[2] and 13-16 the
        // frame time, all big-endian. 204 is 50 ms at 4096 per second.
        packet[0] = 4;
        Platform.writeInt(thrower.timer, packet, 1);
        Platform.writeInt(thrower.relPos[0], packet, 5);
        Platform.writeInt(thrower.relPos[2], packet, 9);
        Platform.writeInt(204, packet, 13);
        return packet;
    }

    // the other phone gets the packet and runs the throw at a frame time of its own
    private void receive(Petanca game, byte[] packet) {
        game.receive(packet);
        for (int n = 0; n < 400; n++) {
            // At 90 per frame, against the thrower's 204, the result can only match if the throw
            // runs on the packet's frame time.
            phone.canvas.frame(phone.graphics, 90);
        }
    }

    @Test
    public void aReceivedThrowRestsWhereItRestedOnTheThrowersPhone() {
        Petanca game = startMatch(2);
        Petanca other = ballInTheWay(game);
        Petanca thrown = throwHalf(game);
        phone.frames(30);
        byte[] packet = throwPacket(game);
        // A fresh match set up the same way, so both throws start from identical states.
        game = startMatch(2);
        Petanca received = game.ballView;
        Petanca hit = ballInTheWay(game);
        receive(game, packet);
        assertEquals(1, received.contacts[2]);
        // Exact equality: the replayed throw and the ball it hits must end at the same coordinates
        // as on the thrower's phone.
        assertArrayEquals(thrown.pos, received.pos);
        assertArrayEquals(other.pos, hit.pos);
    }

    @Test
    public void aReceivedThrowWithThePowerGaugeAtTheTopIsLostAsOnTheThrowersPhone() {
        Petanca game = startMatch(2);
        Petanca thrown = game.ballView;
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        // 4014 puts the power gauge at the top.
        phone.stopGauges(game, 4014, 1638);
        byte[] packet = throwPacket(game);
        // Lets the lost throw finish before the second match replaces the phone.
        phone.frames(300);
        game = startMatch(2);
        Petanca received = game.ballView;
        receive(game, packet);
        assertTrue(thrown.animDone);
        assertTrue(received.animDone);
        assertArrayEquals(thrown.pos, received.pos);
    }

    @Test
    public void roundPointsGoToTheTeamWithTheClosestBalls() {
        Petanca game = startMatch(2);
        // Pairs of {team, x offset from 12288}, all at z 20480. Team 0's nearest ball (1000) beats
        // team 1's nearest (2000), and only that one ball is closer than 2000, so countPoints
        // gives 1 for team 0.
        int[][] places = {{0, 1000}, {0, 3000}, {0, 9000}, {1, 2000}, {1, 5000}, {1, 6000}};
        for (int n = 0; n < places.length; n++) {
            Petanca ball = game.balls[n + 1];
            ball.active = true;
            ball.state = (byte) places[n][0];
            ball.pos[0] = 12288 + places[n][1];
            ball.pos[1] = 0;
            ball.pos[2] = 20480;
        }
        assertEquals(1, game.countPoints());
        // Team 1's nearest is now 5000; team 0's balls at 1000 and 3000 are closer, so the result
        // is 2.
        game.balls[4].pos[0] = 12288 + 4000;
        assertEquals(2, game.countPoints());
        // Team 0's nearest is now 9000, and team 1's balls at 4000, 5000 and 6000 are all closer,
        // so team 1 gets 3: the team goes in the high 16 bits and the points in the low ones.
        game.balls[1].pos[0] = 12288 + 9500;
        game.balls[2].pos[0] = 12288 + 9800;
        assertEquals(1 << 16 | 3, game.countPoints());
        Petanca.round = 0;
        game.scoreRound();
        assertEquals(3, Petanca.totalScores[1]);
        assertEquals(3, Petanca.roundScores[1][0]);
        assertEquals(0, Petanca.totalScores[0]);
    }

    @Test
    public void turnsPassInOrderAndTheRoundEndsAfterTheLastBall() {
        Petanca game = startMatch(3);
        Petanca.round = 0;
        int[] order = new int[9];
        for (int n = 0; n < 9; n++) {
            order[n] = Petanca.currentTeam;
            assertEquals(1, Platform.mode);
            // Each call ends one throw; nine throws among three teams pass the turn in rotation.
            game.endThrow();
        }
        assertEquals("[0, 1, 2, 0, 1, 2, 0, 1, 2]", java.util.Arrays.toString(order));
        assertEquals(0, Platform.mode);
        // After the ninth throw the game has switched to the menu, with 13 as the next menu state;
        // the next round starts with team 1.
        assertEquals(13, game.nextState);
        assertEquals(1, Petanca.round);
        assertEquals(1, Petanca.firstTeam);
    }

    @Test
    public void pauseThenQuitReturnsToTheMainMenu() {
        startMatch(2);
        // The right soft key pauses; UP then FIRE picks the entry that leaves the match.
        phone.press(Phone.RIGHT_SOFT);
        assertTrue(Petanca.paused);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.until(2);
        // Passes once the game is either no longer paused or no longer in game mode.
        assertFalse(Petanca.paused && Platform.mode == 1);
    }
}
