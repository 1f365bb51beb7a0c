/*
 * Tests two BluetoothLinks against BlueCove's emulated radio, run in this JVM. startRadio brings
 * up the shared in-process server, each phone() makes a separate emulated stack, and open gives a
 * link whose thread adopts a given stack. connect walks the host to state 1, then the joining
 * phone through its list (10) to a choice and both to 6. Both links share one set of Petanca
 * statics here, so packets from either side land in the same fields.
 */
package unnamed;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// two phones' links, each on its own Bluetooth stack of BlueCove's emulator, in this JVM
@RunWith(EmulatorRunner.class)
public class LinkTest {
    @BeforeClass
    public static void startRadio() {
        // The in-process server links every emulated stack made afterwards, for the whole class.
        EmulatorTestsHelper.startInProcessServer();
    }

    @AfterClass
    public static void stopRadio() {
        EmulatorTestsHelper.stopInProcessServer();
    }

    // a phone: its own Bluetooth stack
    private static Object phone() throws Exception {
        // An array lets the anonymous Runnable hand the stack ID out; join waits for the thread,
        // so stack[0] is set before it is read.
        final Object[] stack = new Object[1];
        EmulatorTestsHelper.runNewEmulatorStack(new Runnable() {
            public void run() {
                try {
                    stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }).join();
        return stack[0];
    }

    // a phone's link: its own thread takes the phone's stack
    private static BluetoothLink open(final boolean server, final Object phone) {
        return new BluetoothLink("", Petanca.packet.length, server) {
            public void run() {
                // The stack is bound per thread, so the link's thread must adopt the phone's stack
                // before super.run reaches LocalDevice.
                BlueCoveImpl.setThreadBluetoothStackID(phone);
                super.run();
            }
        };
    }

    // the host's phone makes a game, the other phone finds it and connects
    private static BluetoothLink[] connect(Object hostPhone, Object joinPhone) throws Exception {
        BluetoothLink host = open(true, hostPhone);
        // The host reaches state 1 only after its service is open, so the join's later search can
        // find it.
        await(host, 1);
        BluetoothLink join = open(false, joinPhone);
        await(join, 10);
        // Exactly one other phone must be visible: the host.
        assertEquals(1, join.deviceCount);
        join.select(0);
        await(join, 6);
        await(host, 6);
        return new BluetoothLink[]{host, join};
    }

    private static void await(BluetoothLink link, int state) throws Exception {
        // Polls for up to 300 × 100 ms = 30 s and stops early on -1; a failed assertion shows
        // status as its message.
        for (int n = 0; n < 300 && link.state != state && link.state != -1; n++) {
            Thread.sleep(100);
        }
        assertEquals(BluetoothLink.status, state, link.state);
    }

    private static byte[] packet(int type, int team, int character, int field) {
        // send writes the link's size in bytes from this array, so the array has to be at least
        // Petanca.packet.length long.
        byte[] data = new byte[32];
        data[0] = (byte) type;
        data[1] = (byte) team;
        data[2] = (byte) character;
        data[3] = (byte) field;
        return data;
    }

    @Test
    public void joinFindsTheHostConnectsAndPacketsArrive() throws Exception {
        Object hostPhone = phone();
        Object joinPhone = phone();
        BluetoothLink[] links = connect(hostPhone, joinPhone);
        BluetoothLink host = links[0];
        BluetoothLink join = links[1];
        // The join sends team 1 = 5 and the host sends team 0 = 6 with field 2; each is read by
        // the other link's thread.
        join.send(packet(3, 1, 5, 0));
        host.send(packet(3, 0, 6, 2));
        // A game instance must exist first, or run drops the type-127 packet instead of passing it
        // to receive.
        Petanca.gameInstance = new Petanca(0, 0, 0, 0);
        join.send(packet(127, 0, 0, 0));
        // Waits up to 5 s for all three effects, since they arrive on the links' threads.
        for (int n = 0; n < 50 && !(Petanca.gameInstance.peerReady && Petanca.teams[0] == 6 && Petanca.teams[1] == 5); n++) {
            Thread.sleep(100);
        }
        assertTrue(Petanca.gameInstance.peerReady);
        assertEquals(5, Petanca.teams[1]);
        assertEquals(6, Petanca.teams[0]);
        assertEquals(2, Petanca.fieldIndex);
        // both phones leave the game for the play menu, which closes their links; the same two phones connect again
        Phone phone = new Phone();
        phone.frames(1);
        for (int n = 0; n < 2; n++) {
            Petanca.link = links[n];
            // Opening menu 5 is expected to close whichever link Petanca.link holds.
            phone.canvas.openMenu(5);
            assertTrue(links[n].closed);
        }
        // Pairing the same two phones again checks that the closed links released their services
        // and connections.
        links = connect(hostPhone, joinPhone);
        links[1].close();
        links[0].close();
    }

    // a host left at once, before its service is open, offers no game
    @Test
    public void aJoinThatFindsNoGameSaysSo() throws Exception {
        // Closed before the host's thread opens its service, so the phone is still discoverable
        // but offers no game.
        open(true, phone()).close();
        BluetoothLink join = open(false, phone());
        for (int n = 0; n < 300 && join.state != -1; n++) {
            // The join sits at state 10 until a phone is chosen, so the loop picks the only one.
            if (join.state == 10) {
                join.select(0);
            }
            Thread.sleep(100);
        }
        assertEquals(-1, join.state);
        // The service search on that phone finds no record, so url stays null.
        assertEquals("Error: No hay partida", BluetoothLink.status);
        join.close();
    }
}
