/*
 * Runs a Bluetooth (JSR-82) link between two phones on its own thread, which the constructor
 * starts. The caller polls state and status as the link moves through its stages: host waiting
 * (1), inquiry (2), list of phones ready (10), connecting (3), connected (6) and failed (-1). At
 * state 10, select() lets the thread go on. Once connected, the thread reads fixed-size packets:
 * team choices go straight into Petanca's static fields, and every other packet goes to the
 * running game. close() may be called from any thread; it wakes a waiting search and closes the
 * streams so that a blocked read or accept ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/*
 * The Bluetooth link between two phones (JSR-82). The host offers a serial port service and waits for the other
 * phone; the joining phone searches for phones, connects to the one chosen, and both then trade fixed-size packets.
 */
public class BluetoothLink implements Runnable, DiscoveryListener {
    /**
     * The host registers its service under this UUID and the joining phone searches for it; false
     * builds a 128-bit UUID from the hex text.
     */
    public static final UUID SERVICE = new UUID("5e7a6ca0b1d2e3f4a5b6c7d8e9f00132", false);
    /**
     * Static, so every link writes the same text, and the last one to set it wins; LinkTest reads
     * it as the reason for a failure.
     */
    public static String status = "";
    /**
     * Set only by run and send: 1 host waiting, 2 inquiry, 10 phones listed, 3 connecting, 6
     * connected, -1 failed.
     */
    public int state;
    public int deviceCount;
    public String[] deviceNames;
    public boolean isServer;
    public boolean isClient;
    public boolean active;
    // extra parameters for the connection URLs, such as ";authenticate=true"
    public String parameters;
    /**
     * Each read takes exactly this many bytes and each send writes this many, so both phones need
     * the same size for packets to keep their boundaries.
     */
    public int size;
    /**
     * Filled by deviceDiscovered on the Bluetooth stack's thread while the inquiry runs.
     */
    public Vector devices = new Vector();
    /**
     * Index into devices, set by select; it stays -1 until the user picks a phone.
     */
    public int chosen = -1;
    /**
     * Set by servicesDiscovered; it stays null when the chosen phone offers no matching service.
     */
    public String url;
    /**
     * True while run waits in waitSearch; cleared under this object's lock by the completion
     * callbacks or by select.
     */
    public boolean searching;
    // volatile: a close() from the menu and the link's thread each see what the other has set or opened
    public volatile boolean closed;
    public volatile StreamConnectionNotifier notifier;
    public volatile StreamConnection connection;
    public volatile DataInputStream input;
    public volatile OutputStream output;

    public BluetoothLink(String parameters, int size, boolean server) {
        this.parameters = parameters;
        this.size = size;
        isServer = server;
        isClient = !server;
        active = true;
        // The thread starts at once, so state and status begin to change as soon as the object
        // exists.
        new Thread(this).start();
    }

    public void run() {
        try {
            LocalDevice local = LocalDevice.getLocalDevice();
            if (isServer) {
                local.setDiscoverable(DiscoveryAgent.GIAC);
                notifier = (StreamConnectionNotifier) Connector.open("btspp://localhost:" + SERVICE + parameters);
                // close() may have run while Connector.open was blocking; throwing here sends
                // control to the catch, which closes the new notifier.
                if (closed) {
                    throw new IOException();
                }
                status = "Esperando al rival";
                state = 1;
                // Blocks until the other phone connects; if close() closes the notifier first,
                // this throws and ends the thread through the catch.
                connection = notifier.acceptAndOpen();
            } else {
                status = "Buscando moviles";
                state = 2;
                searching = true;
                // The inquiry is asynchronous; inquiryCompleted clears searching and wakes
                // waitSearch.
                local.getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
                waitSearch();
                deviceCount = devices.size();
                if (deviceCount == 0) {
                    throw new IOException("No hay moviles");
                }
                deviceNames = new String[deviceCount];
                for (int n = 0; n < deviceCount; n++) {
                    RemoteDevice device = (RemoteDevice) devices.elementAt(n);
                    try {
                        // The false argument lets the stack use a cached name instead of asking
                        // the remote phone; if that fails, the address is listed instead.
                        deviceNames[n] = device.getFriendlyName(false);
                    } catch (IOException e) {
                        deviceNames[n] = device.getBluetoothAddress();
                    }
                }
                searching = true;
                // With searching set again, state 10 parks the thread until select picks a phone.
                state = 10;
                waitSearch();
                status = "Conectando";
                state = 3;
                searching = true;
                // Looks for records with SERVICE on the chosen phone; servicesDiscovered stores
                // the URL and serviceSearchCompleted ends the wait.
                local.getDiscoveryAgent().searchServices(null, new UUID[]{SERVICE}, (RemoteDevice) devices.elementAt(chosen), this);
                waitSearch();
                // A host that closed before registering its service leaves url null, which is what
                // LinkTest's no-game case checks.
                if (url == null) {
                    throw new IOException("No hay partida");
                }
                connection = (StreamConnection) Connector.open(url + parameters);
            }
            input = connection.openDataInputStream();
            output = connection.openOutputStream();
            // close() may have run during the connect; checking here keeps a closed link from
            // reporting itself connected.
            if (closed) {
                throw new IOException();
            }
            status = "Conectado";
            state = 6;
            // The same array is passed on every read, so what it holds changes with the next
            // packet.
            byte[] data = new byte[size];
            while (!closed) {
                input.readFully(data);
                // Type 3 carries a team choice: data[1] is the team index and data[2] its value.
                // Team 0's packet also carries the field in data[3]; for example, {3, 0, 6, 2}
                // sets teams[0] = 6 and fieldIndex = 2. It is handled even when no game exists.
                if (data[0] == 3) {
                    Petanca.teams[data[1]] = data[2];
                    if (data[1] == 0) {
                        Petanca.fieldIndex = data[3];
                    }
                } else if (Petanca.gameInstance != null) {
                    Petanca.gameInstance.receive(data);
                }
            }
        } catch (Exception e) {
            // After close() a failing read or accept is expected, so status and state keep what
            // they had and only an unexpected failure is reported.
            if (!closed) {
                status = "Error: " + e.getMessage();
                state = -1;
            }
            close();
        }
    }

    /**
     * Throws InterruptedException once closed, so run leaves through its catch, where closed
     * suppresses the error report.
     */
    private synchronized void waitSearch() throws InterruptedException {
        while (searching && !closed) {
            wait();
        }
        if (closed) {
            throw new InterruptedException();
        }
    }

    // chooses a phone of the list; the connection is made on the link's own thread
    public synchronized void select(int index) {
        // A call made before the phone list is ready, or after the choice, is ignored.
        if (state == 10) {
            chosen = index;
            searching = false;
            notifyAll();
        }
    }

    public boolean isConnected() {
        return state == 6;
    }

    /**
     * Synchronized so that packets sent from different threads are not interleaved; it writes the
     * first size bytes of data, and before a connection exists the packet is dropped.
     */
    public synchronized void send(byte[] data) {
        try {
            if (output != null) {
                output.write(data, 0, size);
                output.flush();
            }
        } catch (IOException e) {
            status = "Error: " + e.getMessage();
            state = -1;
            close();
            // With output null, every later send drops its packet instead of writing again.
            output = null;
        }
    }

    /**
     * Sets closed before closing anything, so the reader's resulting failure is not reported as an
     * error; it can be called more than once.
     */
    public void close() {
        closed = true;
        // Wakes run if it is parked in waitSearch, whether in the inquiry, the phone list or the
        // service search.
        synchronized (this) {
            notifyAll();
        }
        try {
            if (notifier != null) {
                notifier.close();
            }
            if (connection != null) {
                connection.close();
            }
            // the connection ends only when its streams are closed too
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * Called on the Bluetooth stack's thread during the inquiry.
     */
    public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
        devices.addElement(device);
    }

    public void servicesDiscovered(int transaction, ServiceRecord[] records) {
        // Only the first record is used; the URL asks for no authentication or encryption, and
        // false means this side need not be master.
        url = records[0].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
    }

    /**
     * Ends the wait for the service search whether or not a record was found; run then decides by
     * url.
     */
    public synchronized void serviceSearchCompleted(int transaction, int response) {
        searching = false;
        notifyAll();
    }

    /**
     * Ends the inquiry wait; run then counts devices, and zero devices is an error.
     */
    public synchronized void inquiryCompleted(int type) {
        searching = false;
        notifyAll();
    }
}
