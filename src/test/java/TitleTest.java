/*
 * Starts the game in the headless emulator and drives the title menu: the splash and loading bar,
 * stepping through entries, opening and closing pages, the options and what is stored after exit,
 * the high-score defaults, the levels list, the Resume entry and the first secret code. Each test
 * starts a Phone and the @After method stops it. Some tests stop and restart it to check what
 * survives.
 */
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The start and the title menu's pages, played on the headless emulator.
 */
public class TitleTest {
    /**
     * Each test assigns this before using it.
     */
    Phone phone;

    @After
    public void stop() throws Exception {
        phone.stop();
    }

    @Test
    public void startShowsSplashThenFillsBarThenTitleWithMusic() throws Exception {
        // Deleting HOME before launching makes the game start with nothing stored on the device.
        Phone.delete(Phone.HOME);
        phone = Phone.launch();
        // Waits until the first sprite is loaded, so that state 0 is read while the game is still
        // loading.
        phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.get("MainScreen.sprites[0]") != null;
            }
        });
        assertEquals(0, phone.num("MainScreen.state"));
        // Once loadState is 1024 the title is up: state 1, with a full bar of 126.
        phone.awaitValue("MainScreen.loadState", 1024);
        assertEquals(1, phone.num("MainScreen.state"));
        assertEquals(126, phone.num("MainScreen.progress"));
        assertEquals(803, phone.num("MainScreen.imageIds[2]"));
        assertNotNull(phone.get("MainScreen.images[2].images[0]"));
        assertEquals(true, phone.get("MainScreen.menuOpen"));
        assertEquals("New game", phone.get("MainScreen.menus[0].items[0]"));
        assertSame(phone.get("GameScreen.sounds[0]"), phone.get("GameScreen.currentSound"));
    }

    @Test
    public void arrowsChangeEntrySelectOpensPageBackReturns() throws Exception {
        // Without a save the menu has six entries, and the arrows wrap around. From index 0, RIGHT
        // gives Options, and then two LEFTs give Exit at index 5.
        phone = Phone.fresh();
        phone.tap(Phone.RIGHT);
        assertEquals("Options", phone.get("MainScreen.menus[0].items[" + phone.num("MainScreen.menus[0].selected") + "]"));
        phone.tap(Phone.LEFT, Phone.LEFT);
        assertEquals("Exit", phone.get("MainScreen.menus[0].items[" + phone.num("MainScreen.menus[0].selected") + "]"));
        // Three more LEFTs go to index 2. SOFT1 then opens it, like FIRE does, as page 8.
        phone.tap(Phone.LEFT, Phone.LEFT, Phone.LEFT);
        phone.tap(Phone.SOFT1);
        // The asserted page values double with the entry's index: 2, 4, 8, 16 and 32 for indexes 0
        // to 4.
        assertEquals(8, phone.num("MainScreen.selection"));
        // DOWN and UP scroll this page, moving its top index between 1 and 0.
        phone.tap(Phone.DOWN);
        assertEquals(1, phone.num("MainScreen.menus[3].topIndex"));
        phone.tap(Phone.UP);
        assertEquals(0, phone.num("MainScreen.menus[3].topIndex"));
        // SOFT2 goes back to the menu (selection 1) and keeps the entry. Two RIGHTs from index 2
        // then reach index 4, and '5' opens it.
        phone.tap(Phone.SOFT2);
        assertEquals(1, phone.num("MainScreen.selection"));
        phone.tap(Phone.RIGHT, Phone.RIGHT, '5');
        assertEquals(32, phone.num("MainScreen.selection"));
        assertEquals("About", phone.get("MainScreen.menus[5].title"));
        phone.tap(Phone.SOFT2);
        assertEquals(1, phone.num("MainScreen.selection"));
    }

    @Test
    public void optionsToggleApplyAndSurviveExit() throws Exception {
        phone = Phone.fresh();
        // Options is at index 1, which gives page 4.
        phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals(4, phone.num("MainScreen.selection"));
        // FIRE toggles the first entry. DOWN, DOWN, FIRE toggles the third. The checkmarks change
        // at once, but optionMusic changes only on SOFT2.
        phone.tap(Phone.FIRE, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(false, phone.get("MainScreen.menus[2].checked[0]"));
        assertEquals(true, phone.get("MainScreen.optionMusic"));
        phone.tap(Phone.SOFT2);
        assertEquals(false, phone.get("MainScreen.optionMusic"));
        assertEquals(true, phone.get("MainScreen.optionSound"));
        assertEquals(false, phone.get("MainScreen.optionVibration"));
        // Turning off music leaves no current sound.
        assertNull(phone.get("GameScreen.currentSound"));

        // Two LEFTs from Options wrap around to Exit. Leaving through exit is what makes the
        // options last past the restart.
        phone.tap(Phone.LEFT, Phone.LEFT);
        phone.exit();
        phone.stop();
        phone = Phone.restart();
        assertEquals(false, phone.get("MainScreen.optionMusic"));
        assertEquals(false, phone.get("MainScreen.menus[2].checked[0]"));
        assertEquals(true, phone.get("MainScreen.menus[2].checked[1]"));
        assertEquals(false, phone.get("MainScreen.menus[2].checked[2]"));
        assertNull(phone.get("GameScreen.currentSound"));

        // Turns music back on, and the title tune, sounds[0], plays again.
        phone.tap(Phone.RIGHT, Phone.FIRE, Phone.FIRE, Phone.SOFT2);
        assertSame(phone.get("GameScreen.sounds[0]"), phone.get("GameScreen.currentSound"));
    }

    @Test
    public void highScoresShowTheDefaults() throws Exception {
        phone = Phone.fresh();
        // Three LEFTs from index 0 land on index 3, the high-score page.
        phone.tap(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE);
        assertEquals(16, phone.num("MainScreen.selection"));
        assertEquals(4, phone.num("MainScreen.menus[4].count"));
        assertEquals("Ann - 80", phone.get("MainScreen.menus[4].items[0]"));
        assertEquals("Bob - 68", phone.get("MainScreen.menus[4].items[1]"));
        assertEquals("Cid - 55", phone.get("MainScreen.menus[4].items[2]"));
        assertEquals("Dee - 32", phone.get("MainScreen.menus[4].items[3]"));
    }

    @Test
    public void levelsListTheReachedLevelsThenTheClosingEntry() throws Exception {
        phone = Phone.fresh();
        // FIRE on "New game" opens the levels list. After a fresh start it holds only level 1 and
        // then "Reset".
        phone.tap(Phone.FIRE);
        assertEquals(2, phone.num("MainScreen.selection"));
        assertEquals(2, phone.num("MainScreen.menus[1].count"));
        assertEquals("Level 1", phone.get("MainScreen.menus[1].items[0]"));
        assertEquals("Reset", phone.get("MainScreen.menus[1].items[1]"));
        phone.tap(Phone.SOFT2);
        assertEquals(1, phone.num("MainScreen.selection"));
    }

    @Test
    public void resumeShowsOnlyWithASave() throws Exception {
        phone = Phone.fresh();
        // Six entries without a save. Starting level 1 writes one, and after the restart there are
        // seven.
        assertEquals(6, phone.num("MainScreen.menus[0].count"));
        phone.tap(Phone.FIRE, Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
        phone.stop();
        phone = Phone.restart();
        assertEquals(7, phone.num("MainScreen.menus[0].count"));
        assertEquals("Resume", phone.get("MainScreen.menus[0].items[0]"));
        // With Resume at the front, "New game" moves to index 1.
        phone.tap(Phone.RIGHT, Phone.FIRE);
        assertEquals("New game", phone.get("MainScreen.menus[1].title"));
    }

    @Test
    public void firstSecretShowsTheOverlayUntilTheNextKey() throws Exception {
        phone = Phone.fresh();
        // The overlay bit, 64, is still clear after five of the six keys and is set by the sixth.
        phone.tap('1', '3', '0', '1', '3');
        assertEquals(0, phone.num("MainScreen.selection") & 64);
        phone.tap('0');
        assertEquals(64, phone.num("MainScreen.selection") & 64);
        assertEquals(0, phone.num("MainScreen.menus[0].selected"));
        // The first key after the overlay only closes it. The menu entry stays where it was.
        phone.tap(Phone.RIGHT);
        assertEquals(1, phone.num("MainScreen.selection"));
        assertEquals(0, phone.num("MainScreen.menus[0].selected"));
    }
}
