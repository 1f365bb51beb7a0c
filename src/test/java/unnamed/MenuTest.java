/*
 * Walks the game's menus through a Phone, checking which screen each key reaches, that sound stays
 * off on a fresh Phone, that help pages turn and then return, and that exit stops the canvas loop.
 */
package unnamed;

import app.GameMIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(EmulatorRunner.class)
public class MenuTest {
    @Test
    public void mainMenuLeadsToPlayHelpAboutAndBack() {
        Phone phone = new Phone();
        phone.toMainMenu();
        // The top item opens screen 5, then screen 9; each right soft key steps back one screen,
        // to 5 and then to the main menu, screen 2.
        phone.choose(0, 5);
        phone.choose(0, 9);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(5);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(2);
        phone.choose(2, 3);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(2);
        phone.choose(3, 4);
        phone.press(Phone.RIGHT_SOFT);
        phone.until(2);
    }

    @Test
    public void soundStaysOffAfterRestart() throws Exception {
        Phone phone = new Phone();
        phone.toMainMenu();
        assertTrue(GameMIDlet.sSound);
        // The item just below the top toggles sSound.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(GameMIDlet.sSound);
        new Phone().until(1);
        assertFalse(GameMIDlet.sSound);
        // This class has no cleanup after each test, so the store is removed here.
        RecordStore.deleteRecordStore("petanca_movilenio_sfx");
    }

    @Test
    public void helpPagesTurnThenReturn() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.choose(2, 3);
        assertEquals(0, Petanca.firstLine);
        assertTrue(Petanca.pageCount > 1);
        phone.press(Phone.FIRE);
        assertEquals(Petanca.linesPerPage, Petanca.firstLine);
        // The first press showed page two; pageCount minus 2 more presses reach the last page, one
        // press with three pages, and the next press returns to screen 2.
        for (int page = 2; page < Petanca.pageCount; page++) {
            phone.press(Phone.FIRE);
        }
        phone.press(Phone.FIRE);
        phone.until(2);
    }

    @Test
    public void exitEndsTheLoop() {
        Phone phone = new Phone();
        phone.toMainMenu();
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(phone.canvas.quit);
        // It is called on the test's own thread, so the test ends only if run returns once quit is
        // set.
        phone.canvas.run();
    }
}
