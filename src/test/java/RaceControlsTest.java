import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Job 5: race controls: pedal, brake, steering within the lane limits, and the team rotation. */
public class RaceControlsTest {
    @Test
    public void pedalBrakeSteerAndRotateTheTeamBetweenTheLines() throws Exception {
        GameScreen screen = GameHarness.start();
        // A practice race takes its stage and team from randomGen. This one always gives stage
        // index 3 (/map4.bin, a team time trial: trackMode 2, three riders, no car contact) and
        // team 3.
        screen.randomGen = new Random() {
            public int nextInt() {
                return 1;
            }
        };
        GameHarness.practiceRace();
        assertEquals(3, GameScreen.currentLevel);
        assertEquals(2, GameScreen.trackMode);
        assertEquals(3, GameScreen.riderCount);

        // Controls work only past the start line.
        long end = System.currentTimeMillis() + 20000;
        while (front(GameScreen.carX) < GameScreen.startSegment * 40) {
            assertTrue("never reached the start line", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        GameHarness.waitState(9);
        int lead = GameScreen.carLane[0][0];

        // Brake: -200 a beat on top of the 1% drag (about 40 a beat here).
        int speed = GameScreen.carSpeed[0];
        GameHarness.hold(GameHarness.LEFT, 500);
        assertTrue("brake: " + speed + " -> " + GameScreen.carSpeed[0], GameScreen.carSpeed[0] < speed - 500);

        // Steering: 3 px a beat for this team, so from 75 the rider reaches 46 only through the
        // limit, and stays there. The trap on segment 20 lies at y 45..55, so the rider ends on the
        // low side (106) before reaching it.
        assertEquals(75, front(GameScreen.carY));
        steer(GameHarness.UP, 46);
        GameHarness.hold(GameHarness.UP, 300);
        assertEquals(46, front(GameScreen.carY));
        steer(GameHarness.DOWN, 106);
        GameHarness.hold(GameHarness.DOWN, 300);
        assertEquals(106, front(GameScreen.carY));

        // Pedal: +100 a beat against the drag, paid with 70 health of the front rider a beat.
        speed = GameScreen.carSpeed[0];
        int health = GameScreen.carHealth[0][lead];
        GameHarness.hold(GameHarness.RIGHT, 500);
        assertTrue("pedal: " + speed + " -> " + GameScreen.carSpeed[0], GameScreen.carSpeed[0] > speed);
        assertTrue("health: " + health + " -> " + GameScreen.carHealth[0][lead], GameScreen.carHealth[0][lead] < health);

        // Rotation: the 22-beat relay sends the leader to the back.
        assertArrayEquals(new int[]{0, 1, 2}, GameScreen.carLane[0]);
        GameHarness.hold(GameHarness.FIRE, 300);
        assertEquals(1, GameScreen.rotationPhase);
        end = System.currentTimeMillis() + 10000;
        while (GameScreen.rotationPhase != 0) {
            assertTrue("the relay did not end", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertArrayEquals(new int[]{1, 2, 0}, GameScreen.carLane[0]);
    }

    /** Holds a steering key until the front rider reaches or passes the lane y. */
    private static void steer(int key, int y) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        int start = front(GameScreen.carY);
        while (key == GameHarness.UP ? front(GameScreen.carY) > y : front(GameScreen.carY) < y) {
            assertTrue("lane " + start + " -> " + front(GameScreen.carY), System.currentTimeMillis() < end);
            GameHarness.hold(key, 200);
        }
        assertEquals(y, front(GameScreen.carY));
    }

    /** The value of the player's front rider in a per-rider table. */
    private static int front(int[][] table) {
        return table[0][GameScreen.carLane[0][0]];
    }
}
