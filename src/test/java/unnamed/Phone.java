package unnamed;

import app.GameMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import static org.junit.Assert.assertTrue;

// A phone for the tests: the game's canvas run a frame at a time, as its loop runs it, with keys pressed in between.
public class Phone {
    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public final GameMIDlet midlet = new GameMIDlet();
    public final Platform canvas;
    public final Graphics graphics = Image.createImage(176, 220).getGraphics();

    public Phone() {
        GameMIDlet.font = new Petanca("/fuente.fnt");
        GameMIDlet.sFontBig = new Petanca("/fuente_g.fnt");
        Platform.mode = 0;
        canvas = new Platform(midlet);
    }

    public void frames(int count) {
        for (int n = 0; n < count; n++) {
            canvas.frame(graphics, 204);
        }
    }

    public void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(1);
    }

    // plays frames until the menu shows the given screen: at most 15 seconds of play
    public void until(int menuState) {
        for (int n = 0; n < 300 && (Platform.mode != 0 || canvas.menuState != menuState); n++) {
            frames(1);
        }
        assertTrue("menu " + menuState + " not reached, at " + canvas.menuState, Platform.mode == 0 && canvas.menuState == menuState);
    }

    // stops the game's power gauge, then its lift gauge, once each has risen to the given level
    public void stopGauges(Petanca game, int power, int lift) {
        while (game.shiftB < power) {
            frames(1);
        }
        press(FIRE);
        while (game.aimAngle < lift) {
            frames(1);
        }
        press(FIRE);
    }

    // the menu item so many places down, then the screen it opens
    public void choose(int down, int menuState) {
        for (int n = 0; n < down; n++) {
            press(DOWN);
        }
        press(FIRE);
        until(menuState);
    }

    // from the start to the main menu: the splash, then the title, skipped with a key, and the title sliding out
    public void toMainMenu() {
        until(1);
        frames(5);
        press(FIRE);
        frames(5);
        press(FIRE);
        until(2);
        frames(25);
    }
}
