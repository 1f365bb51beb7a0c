package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Petanca;
import unnamed.Platform;

/*
 * The MIDlet the phone starts: it makes the two bitmap fonts and the canvas, and runs the canvas's loop.
 */
public class GameMIDlet extends MIDlet {
    public static boolean sSound;
    public static Petanca font;
    public static Petanca sFontBig;
    public Platform canvas;

    protected void startApp() {
        if (canvas == null) {
            font = new Petanca("/fuente.fnt");
            sFontBig = new Petanca("/fuente_g.fnt");
            canvas = new Platform(this);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(canvas).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.quit = true;
    }
}
