/*
 * Drives the phone's full-screen canvas: its thread calls frame about every 40 ms with the elapsed
 * time in 1/4096 s, then flushes the screen. Key events from the system thread fill bit masks
 * under a lock on the class. Each frame copies these into a snapshot that pressed and held read.
 * The frame paints either the menu (mode 0) or the game (mode 1) through a Petanca object and
 * swaps between them by what the paint returns. Static helpers read text, images and sounds from
 * resources and pack ints into packets.
 */
package unnamed;

import app.GameMIDlet;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/*
 * The full-screen canvas: its loop runs the menu screens and the game a frame at a time,
 * and it serves them the keys, the sounds and the resources.
 */
public class Platform extends GameCanvas implements Runnable {
    /**
     * Taken on the first frame, once full-screen mode gives the canvas its size.
     */
    public static int width;
    public static int height;
    public static Platform instance;
    public static boolean musicPlaying;
    /**
     * Key code of the latest press, kept while any key is held; it is 0 when nothing is held and
     * is cleared by startGame and openMenu.
     */
    public static int lastKey;
    /**
     * 0 for the menu, 1 for the game; the paint methods may change it, and frame reads it again
     * after painting.
     */
    public static int mode;
    public static boolean introMode;
    public static int transition;
    /**
     * Bits for keys that are down now, written by key().
     */
    private static int keysDown;
    /**
     * Bits for keys pressed since the last frame; a release does not clear them, so a tap shorter
     * than a frame is still seen.
     */
    private static int keysHit;
    private static int newKey;
    /**
     * The frame's snapshot of keysHit and of keysDown plus keysHit, read by pressed and held.
     */
    private static int pressedKeys;
    private static int heldKeys;
    public boolean quit;
    public GameMIDlet midlet;
    public Petanca menu;
    public Petanca game;
    public int menuState;

    public Platform(GameMIDlet midlet) {
        super(false);
        setFullScreenMode(true);
        this.midlet = midlet;
        instance = this;
    }

    public void run() {
        Graphics graphics = getGraphics();
        long last = System.currentTimeMillis();
        while (!quit) {
            long now = System.currentTimeMillis();
            // dt counts 4096 units per second; for example, 50 ms between frames gives 50 * 4096 /
            // 1000 = 204.
            frame(graphics, (int) ((now - last) * 4096 / 1000));
            flushGraphics();
            last = now;
            try {
                // The sleep comes after the paint, so one frame lasts 40 ms plus the time spent
                // painting.
                Thread.sleep(40);
            } catch (InterruptedException e) {
            }
        }
        // Reached once destroyApp sets quit; the loop ends before the MIDlet reports that it is
        // destroyed.
        midlet.notifyDestroyed();
    }

    // one frame: the keys since the last one, then the menu screen or the game
    public void frame(Graphics graphics, int dt) {
        // The same lock that key() takes, so a press cannot land between reading keysHit and
        // clearing it.
        synchronized (Platform.class) {
            pressedKeys = keysHit;
            heldKeys = keysDown | keysHit;
            keysHit = 0;
            // A new press replaces lastKey; with no press and nothing held it becomes 0; otherwise
            // the held key keeps it.
            if (newKey != 0) {
                lastKey = newKey;
            } else if (heldKeys == 0) {
                lastKey = 0;
            }
            newKey = 0;
        }
        // Happens only on the first frame; the canvas size is known by then.
        if (menu == null && game == null) {
            width = getWidth();
            height = getHeight();
            openMenu(0);
        }
        graphics.setClip(0, 0, width, height);
        if (mode == 0) {
            int next = menu.paintMenu(graphics, dt);
            // A paint that sets mode to 1 or returns -1 starts a game; -2 or the current menu
            // state keeps the screen.
            if (mode == 1 || next == -1) {
                startGame();
            } else if (next != -2 && next != menuState) {
                openMenu(next);
            }
            return;
        }
        // once thrown (animDone), a ball steps by the thrower's mean frame time (shiftBSpeed), which the throw's packet
        // brings to the other phone of a Bluetooth match, so that both phones compute the same throw
        int next = game.paintGame(graphics, game.animDone ? game.shiftBSpeed : dt);
        // A paint that returns -1 while still in mode 1 starts another game; if the paint set mode
        // 0, the returned value is the menu screen to open.
        if (mode == 1 && next == -1) {
            startGame();
        } else if (mode == 0) {
            openMenu(next);
        }
    }

    // a new game in place of the menu screen or of the game that ended; the key that started it is used up
    public void startGame() {
        // Releases the old objects before the new game loads its own.
        if (menu != null) {
            menu.releaseMenu();
            menu = null;
        }
        if (game != null) {
            game.releaseGame();
        }
        mode = 1;
        game = new Petanca(width, height);
        lastKey = 0;
    }

    /**
     * Opens menu screen state in place of the current screen or the game, releasing the old one
     * first; the key that led here is used up.
     */
    public void openMenu(int state) {
        if (menu != null) {
            menu.releaseMenu();
        }
        if (game != null) {
            game.releaseGame();
            game = null;
        }
        menuState = state;
        menu = new Petanca(state, width, height);
        lastKey = 0;
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    private void key(int keyCode, boolean down) {
        int bit = 0;
        // Key codes -6 and -7 map straight to bits 64 and 128; the other keys go through their
        // game action to 2, 4, 8, 16 or 32, and an unmapped key gives bit 0.
        if (keyCode == -6) {
            bit = 64;
        } else if (keyCode == -7) {
            bit = 128;
        } else {
            switch (getGameAction(keyCode)) {
                case UP:
                    bit = 2;
                    break;
                case DOWN:
                    bit = 4;
                    break;
                case LEFT:
                    bit = 8;
                    break;
                case RIGHT:
                    bit = 16;
                    break;
                case FIRE:
                    bit = 32;
                    break;
                default:
                    break;
            }
        }
        synchronized (Platform.class) {
            if (down) {
                keysDown |= bit;
                keysHit |= bit;
                // A press records the raw key code even when it maps to no bit, so lastKey still
                // turns nonzero.
                newKey = keyCode;
            } else {
                // A release clears only keysDown; keysHit keeps the press until the next frame
                // takes it.
                keysDown &= ~bit;
            }
        }
    }

    // keys count only while lastKey holds a key: clearing it ignores the keys until the next one goes down
    public static boolean pressed(int key) {
        return lastKey != 0 && (pressedKeys & key) != 0;
    }

    public static boolean held(int key) {
        return lastKey != 0 && (heldKeys & key) != 0;
    }

    // a text resource as lines; width > 0 wraps them to that many pixels; encoding null reads one byte as one character
    public static String[] readLines(String path, Petanca font, int width, String encoding) {
        // Reads the whole resource a byte at a time; lines split at '\n', with a '\r' just before
        // it dropped. Text after a final '\n' adds no empty line, so "a\r\nb\n" gives {"a", "b"}.
        Vector lines = new Vector();
        try {
            InputStream stream = Platform.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for (int read = stream.read(); read >= 0; read = stream.read()) {
                bytes.write(read);
            }
            stream.close();
            byte[] data = bytes.toByteArray();
            char[] chars = new char[data.length];
            for (int n = 0; n < data.length; n++) {
                // Each byte becomes the char of the same value, 0 to 255, so the text is read as
                // Latin-1.
                chars[n] = (char) (data[n] & 0xff);
            }
            String text = encoding == null ? new String(chars) : new String(data, encoding);
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                String line = text.substring(start, end > start && text.charAt(end - 1) == '\r' ? end - 1 : end);
                if (width > 0) {
                    wrap(lines, line, font, width);
                } else {
                    lines.addElement(line);
                }
                start = end + 1;
            }
        } catch (IOException e) {
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /**
     * Greedy wrap at spaces: words are added to the current line until it would pass width. A word
     * wider than width still gets a line of its own, since a word is never split. An empty line
     * yields one "" entry.
     */
    private static void wrap(Vector lines, String line, Petanca font, int width) {
        String current = "";
        int start = 0;
        while (start <= line.length()) {
            int end = line.indexOf(' ', start);
            if (end < 0) {
                end = line.length();
            }
            String word = line.substring(start, end);
            String joined = current.length() == 0 ? word : current + " " + word;
            // The check is skipped while current is empty, so the first word of each line is
            // always taken.
            if (current.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(current);
                current = word;
            } else {
                current = joined;
            }
            start = end + 1;
        }
        lines.addElement(current);
    }

    /**
     * With an archive, the image comes from Petanca.loadImage; without one, it is read as a plain
     * resource, and a failure gives null.
     */
    public static Image loadImage(String archive, String name) {
        if (archive != null) {
            return Petanca.loadImage(archive, name);
        }
        try {
            return Image.createImage(name);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The player is realized here so that a later start has less to do; any failure gives null,
     * which playSound, stopSound and freeSound accept.
     */
    public Object createPlayer(String path, String type) {
        try {
            Player player = Manager.createPlayer(getClass().getResourceAsStream(path), type);
            player.realize();
            return player;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * musicPlaying turns true only if start succeeded; a null or failing player leaves it
     * unchanged.
     */
    public void play(Object player, int loops) {
        try {
            ((Player) player).setLoopCount(loops);
            ((Player) player).start();
            musicPlaying = true;
        } catch (Exception e) {
        }
    }

    /**
     * Clears musicPlaying even when stopping fails.
     */
    public void stop(Object player) {
        stopSound(player);
        musicPlaying = false;
    }

    // plays a sound from the given media time (microseconds)
    public static void playSound(Object player, int from) {
        if (player != null) {
            try {
                ((Player) player).setMediaTime(from);
                ((Player) player).start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound(Object player) {
        if (player != null) {
            try {
                ((Player) player).stop();
            } catch (Exception e) {
            }
        }
    }

    /**
     * After close, the player cannot be started again; a new one needs createPlayer.
     */
    public static void freeSound(Object player) {
        if (player != null) {
            ((Player) player).close();
        }
    }

    /**
     * Big-endian; the & 0xff keeps each byte from sign-extending, so bytes {0, 0, 0, 204} give 204
     * and {-1, -1, -1, -1} give -1. writeInt is the inverse.
     */
    public static int readInt(byte[] data, int offset) {
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8 | data[offset + 3] & 0xff;
    }

    public static void writeInt(int value, byte[] data, int offset) {
        data[offset] = (byte) (value >> 24);
        data[offset + 1] = (byte) (value >> 16);
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 3] = (byte) value;
    }
}
