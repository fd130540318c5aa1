/*
 * Plays level 1 through the headless emulator and checks the results: walking, the camera,
 * collisions, coins, stones, damage, the switch and its bridge, checkpoint saves, the pause and
 * game-over menus, finishing levels, restarts and tile decoding. Each test gets its own Phone,
 * most through newGame, and the @After method stops it. The helpers hold or tap keys and then read
 * game fields by their dotted path. walkTo, defeatMonster and crossTheBridge build routes along
 * level 1 out of these helpers, and later tests reuse those routes.
 */
import java.io.DataInputStream;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The levels, played on the headless emulator. Level 1 (the first layout): the hero starts at
 * x 26 on the ground (y 162), coins lie at x 83 and 115, a checkpoint at 160, a monster walks
 * on the platform above (monsters[0]) and another from 256 on the ground (monsters[1]), the
 * switch stands at 322 before a pit at 352 to 416 that its bridge covers, a second checkpoint at
 * 560 and the exit at 752.
 */
public class PlayTest {
    /**
     * Each test assigns this, either through newGame or directly, before it touches the game.
     */
    Phone phone;

    /**
     * Runs after every test, including failed ones, so the emulated MIDlet of one test does not
     * run into the next.
     */
    @After
    public void stop() throws Exception {
        phone.stop();
    }

    /**
     * The first FIRE picks "New game" and the second picks "Level 1" from the levels list that
     * TitleTest shows. Keys go through at once, so the test then waits for state 2, the value that
     * every play test expects during play.
     */
    void newGame() throws Exception {
        phone = Phone.fresh();
        phone.tap(Phone.FIRE, Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
    }

    /**
     * Builds a stop condition that holds once the field reaches atLeast or goes past it. Positions
     * move in steps, so an exact match could be skipped over.
     */
    Callable<Boolean> when(final String path, final int atLeast) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num(path) >= atLeast;
            }
        };
    }

    /**
     * The condition uses >=, so the hero can end a few pixels past x. Callers must not expect an
     * exact position.
     */
    void walkTo(int x) throws Exception {
        phone.hold(Phone.RIGHT, when("MainScreen.hero.posX", x));
    }

    /**
     * Walks right until monster i is less than 80 px ahead, which also holds once it is behind. A
     * single stone is then thrown, and the method waits for mode 3, which the tests read as
     * defeated. Example: monsters[1] starts at 256 and the hero at 26, so the first throw comes
     * once the hero passes about x 176.
     */
    void defeatMonster(final int i) throws Exception {
        phone.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("MainScreen.monsters[" + i + "].posX") - phone.num("MainScreen.hero.posX") < 80;
            }
        });
        phone.tap(Phone.FIRE);
        phone.awaitValue("MainScreen.monsters[" + i + "].mode", 3);
    }

    /**
     * Monster 1 walks from 256 and stands between the hero and the switch at 322, so it has to be
     * defeated first. The hero then stops at about 306, next to the switch. FIRE flips the switch
     * and shows state 10 for a while. walkTo(430) only succeeds if the bridge now covers the pit
     * from 352 to 416.
     */
    void crossTheBridge() throws Exception {
        defeatMonster(1);
        walkTo(306);
        phone.tap(Phone.FIRE);
        // Checked straight after the tap, before the game returns to state 2.
        assertEquals(10, phone.num("MainScreen.state"));
        phone.awaitValue("MainScreen.state", 2);
        walkTo(430);
    }

    @Test
    public void newGameLoadsLevelOneWithHudAndCamera() throws Exception {
        newGame();
        assertEquals(0, phone.num("MainScreen.level"));
        assertEquals(3, phone.num("MainScreen.lives"));
        assertEquals(0, phone.num("Actor.copper"));
        assertEquals(10, phone.num("Actor.strength"));
        // The view trails the hero by 5 px: the hero starts at 26, so viewX is 21.
        assertEquals(21, phone.num("MainScreen.viewX"));
        assertTrue(phone.num("MainScreen.layerFar.pixelWidth") < phone.num("MainScreen.layerMain.pixelWidth"));
        walkTo(200);
        // Gives the camera time to catch up with the hero's last step before it is compared.
        Thread.sleep(200);
        assertEquals(phone.num("MainScreen.hero.posX") - 5, phone.num("MainScreen.viewX"));
    }

    @Test
    public void heroWalksStopsJumpsLooksDownAndStaysOnTheMap() throws Exception {
        newGame();
        walkTo(60);
        int x = phone.num("MainScreen.hero.posX");
        // After the key is let go, the position must stay the same for 300 ms, so the hero has no
        // slide or drift.
        Thread.sleep(300);
        assertEquals(x, phone.num("MainScreen.hero.posX"));

        phone.hold(Phone.UP, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Holds UP until the hero is more than 40 px above the ground, meaning y below
                // 122. The test then waits for the landing back at 162 and mode 0.
                return phone.num("MainScreen.hero.posY") < 162 - 40;
            }
        });
        phone.awaitValue("MainScreen.hero.posY", 162);
        assertEquals(0, phone.num("MainScreen.hero.mode"));

        // While '8' is held, the view lines up with the hero and drops the usual 5 px offset.
        phone.press('8');
        assertEquals(true, phone.get("Actor.lookDown"));
        assertEquals(phone.num("MainScreen.hero.posX"), phone.num("MainScreen.viewX"));
        phone.release('8');

        // -6 is the leftmost position. Pressing LEFT for a further 300 ms must not move the hero
        // past it.
        phone.hold(Phone.LEFT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("MainScreen.hero.posX") == -6;
            }
        });
        phone.press(Phone.LEFT);
        Thread.sleep(300);
        assertEquals(-6, phone.num("MainScreen.hero.posX"));
    }

    @Test
    public void headStopsUnderAPlatformAndFeetLandOnIt() throws Exception {
        newGame();
        walkTo(100);
        // Presses UP straight on the display, with no stop condition, so that the highest point
        // can be sampled. Forty reads 20 ms apart cover about 800 ms.
        phone.display().keyPressed(Phone.UP);
        int top = 162;
        for (int i = 0; i < 40; i++) {
            top = Math.min(top, phone.num("MainScreen.hero.posY"));
            Thread.sleep(20);
        }
        phone.release(Phone.UP);
        // Under the platform at x 100 the jump peaks only 8 px up (162 to 154), because the head
        // stops there.
        assertEquals(154, top);
        // Walks back left to x 60 or less to get clear of the platform, so the next jump does not
        // hit its underside again.
        phone.hold(Phone.LEFT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("MainScreen.hero.posX") <= 60;
            }
        });
        phone.awaitValue("MainScreen.hero.posY", 162);
        phone.hold('3', new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Landing on the platform puts the feet at y 114, which is 48 px above the ground
                // line of 162.
                return phone.num("MainScreen.hero.posY") == 114;
            }
        });
    }

    @Test
    public void coinsAddCopperLeaveASparkleAndAreGone() throws Exception {
        newGame();
        int count = phone.num("MainScreen.bonusCount");
        // The first coin, at x 83, gives one copper. Picking it up leaves one sparkle effect and
        // removes it from the bonus list.
        phone.hold(Phone.RIGHT, when("Actor.copper", 1));
        assertEquals(1, phone.num("MainScreen.effectCount"));
        assertEquals(count - 1, phone.num("MainScreen.bonusCount"));
        walkTo(130);
        assertEquals(2, phone.num("Actor.copper"));
        // The list has two entries fewer now. None of the remaining entries may still lie on the
        // ground to the left of x 130, which checks that both coins left the list.
        for (int i = 0; i < count - 2; i++) {
            assertTrue(phone.num("MainScreen.bonuses[" + i + "].posY") < 179 || phone.num("MainScreen.bonuses[" + i + "].posX") > 130);
        }
    }

    @Test
    public void stonesFlyOneAtATimeAndDefeatMonsters() throws Exception {
        newGame();
        // A second FIRE while a stone is still in flight must not launch another, so the count
        // stays at 1. The test waits for that stone to run out before it goes after the monster.
        phone.tap(Phone.FIRE, Phone.FIRE);
        assertEquals(1, phone.num("MainScreen.stoneCount"));
        phone.awaitValue("MainScreen.stoneCount", 0);
        defeatMonster(1);
        assertEquals(1, phone.num("Actor.defeated"));
        // A defeated monster is hidden, the stone that hit it is gone, and one effect is shown.
        assertEquals(false, phone.get("MainScreen.monsters[1].visible"));
        assertEquals(0, phone.num("MainScreen.stoneCount"));
        assertEquals(1, phone.num("MainScreen.effectCount"));
    }

    @Test
    public void monstersHurtUntilNoStrengthIsLeftThenKill() throws Exception {
        newGame();
        phone.hold(Phone.RIGHT, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Walks into a monster until exactly one point of strength is lost, from 10 to 9.
                return phone.is("Actor.strength", 9);
            }
        });
        // Mode 8 follows a hit, and the position check that follows shows the hero is pushed back
        // to the left.
        assertEquals(8, phone.num("MainScreen.hero.mode"));
        int x = phone.num("MainScreen.hero.posX");
        Thread.sleep(200);
        assertTrue(phone.num("MainScreen.hero.posX") < x);
        // The field is a short, so the value is given as a short. With zero strength the next hit
        // has to give mode 3 and leave strength at 0.
        phone.set("Actor.strength", (short)0);
        // Waits for the hurt mode to end. Otherwise the following hold could stop at once on the
        // leftover mode 8.
        phone.await(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return phone.num("MainScreen.hero.mode") < 8;
            }
        });
        phone.hold(Phone.RIGHT, when("MainScreen.hero.mode", 3));
        assertEquals(3, phone.num("MainScreen.hero.mode"));
        assertEquals(0, phone.num("Actor.strength"));
    }

    @Test
    public void switchMovesItsBridgeOverThePit() throws Exception {
        newGame();
        crossTheBridge();
        // The bridge now sits at the start of the pit. The hero stands on ground level (y 162) at
        // about x 430, past the pit, and not in a mode of 2 or more.
        assertEquals(352, phone.num("MainScreen.bridges[0].posX"));
        assertEquals(1, phone.num("MainScreen.switches[0].mode"));
        assertEquals(162, phone.num("MainScreen.hero.posY"));
        assertTrue(phone.num("MainScreen.hero.mode") < 2);
    }

    @Test
    public void checkpointWritesTheSave() throws Exception {
        newGame();
        int bonuses = phone.num("MainScreen.bonusCount");
        // lastSegment reaches 1 at the first checkpoint, at x 160. The test then reads the save
        // record back through the game's own reader.
        phone.hold(Phone.RIGHT, when("MainScreen.lastSegment", 1));
        // The reads below follow the record's layout as this test expects it: level (short), lives
        // (byte), 40 bytes skipped, the bonus count (short), 10 bytes for each bonus plus 2, the
        // hero's x (short), 6 bytes, and copper (short).
        DataInputStream save = (DataInputStream)phone.call("Game.readRecordStream", "albo2sv");
        assertEquals(0, save.readShort());
        assertEquals(3, save.readByte());
        save.skip(40);
        assertEquals(bonuses - 2, save.readShort());
        // Example: with 5 bonuses at the start, 3 are stored and 32 bytes are skipped.
        save.skip(10 * (bonuses - 2) + 2);
        // The saved x is checked only loosely, as somewhere past the second coin at 115.
        assertTrue(save.readShort() > 130);
        save.skip(6);
        assertEquals(2, save.readShort());
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() throws Exception {
        newGame();
        // SOFT1 opens a three-entry pause menu in state 3. DOWN then FIRE picks the second entry,
        // which returns to play.
        phone.tap(Phone.SOFT1);
        assertEquals(3, phone.num("MainScreen.state"));
        assertEquals(3, phone.num("MainScreen.menus[0].count"));
        phone.tap(Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.num("MainScreen.state"));

        phone.hold(Phone.RIGHT, when("Actor.copper", 1));
        // FIRE on the first entry restarts the level: the coin is lost and the hero is back at x
        // 26.
        phone.tap(Phone.SOFT1, Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(0, phone.num("Actor.copper"));
        assertEquals(26, phone.num("MainScreen.hero.posX"));

        // UP wraps around from the first entry to the last one, which quits to state 5.
        phone.tap(Phone.SOFT1, Phone.UP, Phone.FIRE);
        assertEquals(5, phone.num("MainScreen.state"));
        assertEquals(125, phone.num("MainScreen.selection"));
    }

    @Test
    public void deathRestartsFromTheSaveWithOneLifeLess() throws Exception {
        newGame();
        // With monster 1 out of the way, the hero walks on into the pit. Mode 3 comes with a y
        // below 224, so he fell rather than being hit.
        defeatMonster(1);
        phone.hold(Phone.RIGHT, when("MainScreen.hero.mode", 3));
        assertTrue(phone.num("MainScreen.hero.posY") > 224);
        phone.awaitValue("MainScreen.state", 4);
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(2, phone.num("MainScreen.lives"));
        // Play resumes from the save written at the checkpoint at 160, with one life less.
        assertTrue(phone.num("MainScreen.hero.posX") > 100 && phone.num("MainScreen.hero.posX") < 200);
    }

    @Test
    public void noLivesInTheSaveEndsInTheGameOverMenu() throws Exception {
        newGame();
        // With no lives and no strength, the next monster hit is fatal. It comes after the
        // checkpoint at 160, so lastSegment is 1.
        phone.set("MainScreen.lives", (byte)0);
        phone.set("Actor.strength", (short)0);
        phone.hold(Phone.RIGHT, when("MainScreen.hero.mode", 3));
        assertEquals(1, phone.num("MainScreen.lastSegment"));
        // Because the save holds no lives, the game goes to state 6 and does not restart.
        phone.awaitValue("MainScreen.state", 6);
        assertEquals(2, phone.num("MainScreen.menus[0].count"));
        assertEquals("Restart", phone.get("MainScreen.menus[0].items[1]"));
    }

    @Test
    public void exitShowsResultThenConversionThenNextLevel() throws Exception {
        newGame();
        crossTheBridge();
        // The exit is at x 752. Only monster 1 was defeated, which gives "Monsters 1/2".
        phone.hold(Phone.RIGHT, when("MainScreen.state", 7));
        assertEquals("Level complete", phone.get("MainScreen.menus[0].items[0]"));
        assertEquals("Monsters 1/2", phone.get("MainScreen.menus[0].items[2]"));
        assertTrue(((String)phone.get("MainScreen.menus[0].items[3]")).matches("Time 0:0:\\d+"));
        int strength = phone.num("Actor.strength");
        assertEquals(6, phone.num("Actor.copper"));
        // '5' moves from the result screen to the conversion screen, state 13.
        phone.tap('5');
        assertEquals(13, phone.num("MainScreen.state"));
        assertEquals("0 lives", phone.get("MainScreen.menus[0].items[0]"));
        assertEquals("1 strength", phone.get("MainScreen.menus[0].items[1]"));
        // The next '5' starts level 2. Copper drops from 6 to 1 and strength rises by one, and
        // lives are back at 3.
        phone.tap('5');
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(1, phone.num("MainScreen.level"));
        assertEquals(3, phone.num("MainScreen.lives"));
        assertEquals(1, phone.num("Actor.copper"));
        assertEquals(strength + 1, phone.num("Actor.strength"));
        // The second layout's tiles come from gr1.pak, after walking past the end of gr0.pak
        assertEquals(20, phone.num("MainScreen.imageIds[12]"));
        assertEquals(21, phone.num("MainScreen.imageIds[13]"));
        // The main layer draws with the very tile images that are loaded into image slot 12.
        assertSame(phone.get("MainScreen.images[12].images"), phone.get("MainScreen.layerMain.tileImages"));
    }

    @Test
    public void resumeAfterARestartRestoresTheSavedLevelAndObjects() throws Exception {
        newGame();
        crossTheBridge();
        // lastSegment 2 is the second checkpoint, at x 560, so the save holds the bridge and the
        // switch after they were used.
        phone.hold(Phone.RIGHT, when("MainScreen.lastSegment", 2));
        int x = phone.num("MainScreen.hero.posX");
        int bonuses = phone.num("MainScreen.bonusCount");
        phone.stop();
        phone = Phone.restart();
        // On a restart with a save, the first title entry is Resume, so one FIRE picks it.
        phone.tap(Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(0, phone.num("MainScreen.level"));
        // The game resumes with two lives, one fewer than a new game starts with.
        assertEquals(2, phone.num("MainScreen.lives"));
        assertEquals(4, phone.num("Actor.copper"));
        assertEquals(1, phone.num("Actor.defeated"));
        // Passes 4 as the delta, so the restored x may differ from the saved one by up to 4 px.
        assertEquals(x, phone.num("MainScreen.hero.posX"), 4);
        assertEquals(bonuses, phone.num("MainScreen.bonusCount"));
        assertEquals(3, phone.num("MainScreen.monsters[1].mode"));
        assertEquals(0, phone.num("MainScreen.monsters[0].mode"));
        assertEquals(352, phone.num("MainScreen.bridges[0].posX"));
        assertEquals(1, phone.num("MainScreen.switches[0].mode"));
    }

    @Test
    public void secretCodesToggleSoundFinishLevelsAndAddATwelfth() throws Exception {
        phone = Phone.fresh();
        // The secret sequence is typed on the title screen before the menu keys that start the
        // game.
        phone.tap('1', '3', '0', '1', '3', '0', Phone.FIRE, Phone.FIRE, Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
        // Each '#' flips soundOn.
        phone.tap('#');
        assertEquals(false, phone.get("MainScreen.soundOn"));
        phone.tap('#');
        assertEquals(true, phone.get("MainScreen.soundOn"));
        // For each of the first 11 levels, '*' jumps straight to the result screen (state 7) and
        // '5' moves on.
        for (int level = 0; level < 11; level++) {
            phone.awaitValue("MainScreen.state", 2);
            assertEquals(level, phone.num("MainScreen.level"));
            phone.tap('*');
            assertEquals(7, phone.num("MainScreen.state"));
            phone.tap('5');
        }
        // After level 11 the game goes to state 8, and the next '5' leads to state 5.
        assertEquals(8, phone.num("MainScreen.state"));
        phone.tap('5');
        assertEquals(5, phone.num("MainScreen.state"));
        // The keys typed before SOFT1 set the name that appears in the top high-score entry, "bd -
        // 125".
        phone.tap('2', '2', '3', Phone.SOFT1);
        phone.awaitValue("MainScreen.state", 1);
        assertEquals("bd - 125", phone.get("MainScreen.menus[4].items[0]"));

        // This key sequence makes sounds[6] the current sound.
        phone.tap('6', '2', '3', '7', '8', '5');
        assertSame(phone.get("GameScreen.sounds[6]"), phone.get("GameScreen.currentSound"));
        // Opens the levels list and picks the entry at index 10, which starts level 11. The
        // twelfth level then follows it, and finishing that one also ends in state 8.
        phone.tap(Phone.RIGHT, Phone.FIRE, Phone.UP, Phone.UP, Phone.FIRE);
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(10, phone.num("MainScreen.level"));
        phone.tap('*', '5');
        phone.awaitValue("MainScreen.state", 2);
        assertEquals(11, phone.num("MainScreen.level"));
        phone.tap('*', '5');
        assertEquals(8, phone.num("MainScreen.state"));
        phone.tap('5', Phone.SOFT1);
        phone.awaitValue("MainScreen.menus[0].ready", true);
        phone.tap(Phone.LEFT);
        // This time the game is left through its exit, so the restart below reads back what was
        // stored.
        phone.exit();

        phone.stop();
        phone = Phone.restart();
        assertEquals("bd - 125", phone.get("MainScreen.menus[4].items[0]"));
        assertEquals(" - 125", phone.get("MainScreen.menus[4].items[1]"));
        // The levels list now holds 13 entries: all 12 levels, then the closing entry.
        assertEquals(13, phone.num("MainScreen.menus[1].count"));
    }

    @Test
    public void tileSetsDecodeFramesTrimsAndColours() throws Exception {
        newGame();
        Object hero = phone.get("MainScreen.hero.view.tiles");
        // The frame's cell is 28 px wide, but the stored image is 16 px wide and drawn 6 px in, so
        // the cell is trimmed.
        assertEquals(28, phone.num("MainScreen.hero.view.tiles.cellWidth"));
        assertEquals(6, phone.num("MainScreen.hero.view.tiles.dx[0]"));
        // The images field is read through reflection by its name.
        Image[] images = (Image[])Phone.field(hero.getClass(), "images").get(hero);
        assertEquals(4, images.length);
        assertEquals(16, images[0].getWidth());
        assertEquals(30, images[0].getHeight());
        // getRGB fills the array row by row with a scan length of 16, so pixel (x, y) sits at
        // index y * 16 + x.
        int[] rgb = new int[16 * 30];
        images[0].getRGB(rgb, 0, 16, 0, 0, 16, 30);
        // The pixel at column 15 of row 5 is fully transparent: its alpha, in the top 8 bits, is
        // 0.
        assertEquals(0, rgb[5 * 16 + 15] >>> 24);
        assertEquals(0xFF2222EE, rgb[6 * 16]);
        // 30 * 16 - 1 is the bottom-right pixel of the 16 x 30 frame.
        assertEquals(0xFF2222EE, rgb[30 * 16 - 1]);
        images[3].getRGB(rgb, 0, 16, 0, 0, 16, 30);
        assertEquals(0xFF888888, rgb[29 * 16 + 7]);
    }
}
