/*
 * Runs the whole game screen as one state machine: a splash sequence, a title menu with submenus,
 * loading that is spread over frames, play, a pause menu, and result, bonus and name-entry
 * screens, all chosen by the static field state. paintScreen runs every frame and both draws and
 * advances the current state, while keyPressed, keyReleased and commandAction only change flags,
 * menu selections and state. loadStep does one step per call: it first frees the previous screen's
 * data, then builds either the title menu or a level from resource files while a progress bar
 * grows. During play each frame moves every actor list, scrolls the camera, checks checkpoint
 * rectangles to autosave or end the level, and draws parallax layers with the status bar through
 * drawHud. Settings with high scores, and the running game, are kept in two saved records, written
 * by saveConfig and saveGame and read back in the same field order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

class MainScreen extends Clock implements CommandListener
{
    /**
     * Used-slot counts for the matching actor arrays, which can be longer than the count, so every
     * loop here runs on these counts and not on array lengths. lastSegment is the 1-based
     * checkpoint last saved at, or -1 after a level load.
     */
    static int lastSegment, monsterCount, bonusCount, switchCount, extraCount, bridgeCount;
    /**
     * state picks the screen: 0 splash, 1 title menu, 2 play, 3 pause, 4 and 9 loading, 5 name
     * entry, 6 game over, 7 level result, 8 final result, 10 cutscene, 11 one-frame hand-off, 12
     * image table load, 13 bonus screen. viewX and viewY are the top-left of the 128 by 144 play
     * window in level pixels.
     */
    static int stoneCount, effectCount, state, viewX, viewY, imageCount, viewRight, viewBottom;
    /**
     * Reused for unrelated jobs: a bitmask of open title submenus in state 1, the next state in
     * state 11, the score on the result and name-entry screens, and an image counter while
     * loading.
     */
    static int selection;
    static short level, bestLevel;
    /**
     * spriteCount numbers the next splash file to try and spriteIndex the last one shown, which
     * the menu loader reads again. animStep drives the cutscene in state 10.
     */
    static byte spriteIndex, animStep, spriteCount;
    // Secret key sequences typed on the title menu
    int[][] keyCodes =
        {
            {'1', '3', '0', '1', '3', '0'}, {'6', '2', '3', '7', '8', '5'}
        };
    /**
     * How many keys of each secret sequence have matched so far. Once a count reaches 6 it is
     * never updated again, so the unlock lasts for the session.
     */
    static int[] keyMatch = new int[2];
    /**
     * Slot 0 holds the splash image, later the HUD digits; slot 1 the title overlay, later the HUD
     * panel; slot 2 the menu cursor.
     */
    static ScrollBar[] sprites = new ScrollBar[3];
    static Actor[] bridges, monsters, bonuses, stones, effects, switches, extras;
    /**
     * Four shorts per rectangle (left, top, right, bottom). imageIds and images are parallel; the
     * first imageCount entries come from the shared image table and the rest belong to the current
     * level.
     */
    static short[] checkpoints, imageIds;
    /**
     * loadState is the loadStep step: 0 to 8 free data, 100 and up build, 1024 means done.
     * progress is the bar length in pixels, at most 126. A backColor of 0xFFFFFF skips the
     * background fill.
     */
    static int loadState, progress, backColor;
    /**
     * The actor the camera follows in scrollMode 0 during the state 10 cutscene.
     */
    static Actor activeActor;
    /**
     * Holds an open stream across frames, because loading reads it one step per call.
     */
    static DataInputStream dataStream;
    static Actor hero;
    static TileSet[] images;
    static TileMap layerFar, layerBack, layerMain, layerFront;
    /**
     * Kept in descending order, so index 3 is the lowest score; highNames is parallel to it.
     */
    static int[] highScores = new int[4];
    static String[] highNames = new String[4], texts, menuText;
    /**
     * levelChanged decides whether the level's images are freed and loaded again. hasBonus keeps
     * the current lives instead of the saved ones on the next loadGame. lockY stops vertical
     * scrolling.
     */
    static boolean levelChanged = true, hasSaveFlag, optionMusic, optionSound, optionVibration,
                   menuOpen, hasBonus, lockY, keyHeld, soundOn = true, loadingMenu;
    /**
     * Six lists in the menu build (main, levels, options, and three screens opened from the main
     * menu, with high scores at index 4), two in the level build (pause and result list, and name
     * entry).
     */
    static OptionList[] menus;
    /**
     * 0 centres the camera on activeActor, 1 follows the hero with a speed limit.
     */
    static byte lives, scrollMode;
    /**
     * timerStart is shared by the splash delay, the cutscene steps and the pause after the hero
     * dies.
     */
    static long startTime, lastChangeTime, elapsedTime, timerStart;
    static short startDefeated;

    MainScreen() throws Exception
    {
        super(false);
        // The string table in mn.bin supplies the default high-score names that loadConfig uses
        // when no config record can be read.
        DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
        String[] strings = Game.readStringArray(stream);
        stream.close();
        loadConfig(strings);
        // Starts on the splash screen, which paintScreen then drives.
        state = 0;
    }

    /**
     * Puts the entry at the first slot whose score is strictly lower and shifts the rest down, so
     * the old fourth entry drops off and a tie never displaces. Example: with 80, 68, 55, 32,
     * inserting 60 gives 80, 68, 60, 55.
     */
    static void insertScore(String name, int score)
    {
        for (int index = 0; index < 4; ++index)
        {
            if (score > highScores[index])
            {
                System.arraycopy(highScores, index, highScores, index + 1, 3 - index);
                System.arraycopy(highNames, index, highNames, index + 1, 3 - index);
                highNames[index] = name;
                highScores[index] = score;
                break;
            }
        }
    }

    /**
     * Grows the array by four slots when it is full. The caller must keep the returned array and
     * raise its own count, because only the slot is filled here.
     */
    static Actor[] appendActor(Actor[] actors, int count, Actor actor)
    {
        if (count == actors.length)
        {
            Actor[] grown = new Actor[count + 4];
            System.arraycopy(actors, 0, grown, 0, count);
            actors = grown;
        }

        actors[count] = actor;
        return actors;
    }

    /**
     * Sets hasSaveFlag from the game record. The byte after the level short is the saved lives
     * count, so a save with no lives left counts as no save, and a missing or unreadable record
     * gives false.
     */
    static void loadProgress()
    {
        try
        {
            DataInputStream stream = Game.readRecordStream("albo2sv");
            stream.readShort();
            hasSaveFlag = stream.readByte() > 0;
            stream.close();
        }
        catch (Exception e)
        {
            hasSaveFlag = false;
        }
    }

    /**
     * Soft-key handler; any exception is printed and the state stays as it was.
     */
    public void commandAction(Command command, Displayable displayable)
    {
        try
        {
            switch (state)
            {
                case 0:
                    // Moves the splash timer more than 1500 ms into the past, so the next paint
                    // loads the next splash at once.
                    timerStart = Clock.now - 1500L - 1L;
                    return;

                case 1:
                    // Bit 0 is the main menu. The first command only opens it, BACK closes it, and
                    // OK acts on the selected item.
                    if ((selection & 1) != 0)
                    {
                        if (!menuOpen)
                        {
                            menuOpen = true;
                            return;
                        }

                        if (command.getCommandType() == Command.BACK)
                        {
                            menuOpen = false;
                            return;
                        }

                        if (command.getCommandType() == Command.OK)
                        {
                            // Without a save the first item (continue) is left out of the list, so
                            // one is added to map the shown index back to a fixed item number.
                            int item = menus[0].selected + (hasSaveFlag ? 0 : 1);
                            switch (item)
                            {
                                case 0:
                                    // State 4 sends loadStep's level build into loadGame, which
                                    // restores the saved position after the level is read.
                                    state = 4;
                                    level = Game.readRecordStream("albo2sv").readShort();
                                    levelChanged = true;
                                    Clock.stopSound(0);
                                    Game.startLoading(false);
                                    return;

                                case 1:
                                    // Items 1 to 5 each open one submenu by setting its bit alone,
                                    // which also closes the main menu's bit.
                                    selection = 2;
                                    return;

                                case 2:
                                    selection = 4;
                                    return;

                                case 3:
                                    selection = 8;
                                    return;

                                case 4:
                                    selection = 16;
                                    return;

                                case 5:
                                    selection = 32;
                                    return;

                                case 6:
                                    Game.showVservAd();
                                    return;

                                default:
                                    return;
                            }
                        }

                        return;
                    }

                    // Bit 1 is the level list, filled with levels 0 up to bestLevel and then one
                    // last extra entry.
                    if ((selection & 2) != 0)
                    {
                        if (command.getCommandType() == Command.BACK)
                        {
                            selection = 1;
                            return;
                        }

                        if (command.getCommandType() == Command.OK)
                        {
                            int item = menus[1].selected;
                            if (item < menus[1].count - 1)
                            {
                                // Entries run from level 0 upward, so the selected index is the
                                // level number. Lives, strength and the counters are reset for a
                                // fresh start.
                                level = (short)menus[1].selected;
                                lives = 3;
                                Actor.strength = 10;
                                Actor.defeated = 0;
                                Actor.copper = 0;
                                Clock.stopSound(0);
                                state = 9;
                                levelChanged = true;
                                Game.startLoading(false);
                                return;
                            }

                            menus[1].items[1] = menus[1].items[item];
                            menus[1].count = 2;
                            menus[1].selected = 1;
                            menus[1].topIndex = 0;
                            return;
                        }
                    }

                    // The three plain screens (bits 3, 4 and 5) go back to the main menu on any
                    // command.
                    if ((selection & 56) != 0)
                    {
                        selection = 1;
                        return;
                    }

                    // On BACK the check boxes are copied into the options in the order music,
                    // sound, vibration, and the third only when the list has one.
                    if ((selection & 4) != 0)
                    {
                        if (command.getCommandType() == Command.BACK)
                        {
                            optionMusic = menus[2].checked[0];
                            optionSound = menus[2].checked[1];
                            if (menus[2].checked.length > 2)
                            {
                                optionVibration = menus[2].checked[2];
                            }

                            selection = 1;
                            Clock.updateSound();
                            return;
                        }

                        // keyHeld stops a nested call from passing the key on twice while the list
                        // handles it.
                        if (command.getCommandType() == Command.OK && !keyHeld)
                        {
                            keyHeld = true;
                            menus[2].keyPressed(1);
                            keyHeld = false;
                            return;
                        }
                    }

                    return;

                case 2:
                    // During play any command opens the pause menu.
                    showMenu();
                    state = 3;
                    return;

                case 3:
                    // No break: state 3 falls into the state 6 code, so OK in the pause or
                    // game-over menu also runs handleSelect.
                    if (command.getCommandType() == Command.BACK)
                    {
                        state = 2;
                    }

                case 6:
                    if (command.getCommandType() == Command.OK)
                    {
                        handleSelect();
                    }

                    break;

                case 5:
                    if (command.getCommandType() == Command.BACK)
                    {
                        menus[1].keyPressed(2);
                    }

                    if (command.getCommandType() == Command.OK)
                    {
                        // selection still holds the score worked out by handleSelect or the state
                        // 8 key, and the name is the text typed into the entry list.
                        insertScore(menus[1].items[0], selection);
                        state = 11;
                        // State 11 hands over to state 9 on the next paint, and the true argument
                        // asks for the menu build.
                        selection = 9;
                        Game.startLoading(true);
                    }

            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Fills the main list with four lines: the time and kill count when a level ends, or four
     * fixed texts for the final result.
     */
    static void showResult(boolean showTime)
    {
        OptionList list = menus[0];
        list.setItemCount(4);
        list.count = 0;
        list.title = "";
        list.type = 2;
        list.style = 90;
        if (showTime)
        {
            // Hours, minutes and seconds are not zero-padded. Example: 3725 s shows as 1:2:5 after
            // the texts[3] prefix.
            int seconds = (int)(elapsedTime / 1000L);
            String time = texts[3] + (seconds / 3600) + ":";
            int rest = seconds % 3600;
            time = time + (rest / 60) + ":";
            time = time + rest % 60;
            list.addItem(texts[0]);
            list.addItem(texts[1]);
            // Only monsters defeated in this level count, against this level's monster total.
            list.addItem(texts[2] + (Actor.defeated - startDefeated) + "/" + monsterCount);
            list.addItem(time);
        }
        else
        {
            list.addItem(texts[5]);
            list.addItem(texts[6]);
            list.addItem(texts[7]);
            list.addItem(texts[8]);
        }

        list.computeSize();
        // Sets jump and clears the walk flags, so the hero stands still under the panel.
        Actor.jump = true;
        Actor.right = false;
        Actor.left = false;
        hero.setAnim(0);
    }

    static void showMenu()
    {
        // Checks for a save first, so the menu shown next matches the current record.
        loadProgress();
        OptionList list = menus[0];
        list.count = 0;
        // Starts on the second item.
        list.selected = 1;
        list.addItem(menuText[2]);
        list.addItem(menuText[4]);
        // The third item exists only in the pause menu; on game over (state 6) the list has two
        // items, so handleSelect's last branch cannot be reached there.
        if (state != 6)
        {
            list.addItem(menuText[3]);
        }

        list.computeSize();
        // Caps the list at the 160-pixel screen height.
        if (list.height > 160)
        {
            list.height = 160;
        }
    }

    void paintScreen(Graphics graphics)
    {
        try
        {
            // Every frame starts with a full-screen clip, because drawHud leaves it narrowed to
            // the play area.
            graphics.setClip(0, 0, 128, 160);
            switch (state)
            {
                case 0:
                    // The first paint only starts the timer; each splash then stays for at least
                    // 1500 ms.
                    if (timerStart == 0L)
                    {
                        timerStart = Clock.now;
                        return;
                    }

                    if (Clock.now - timerStart > 1500L)
                    {
                        try
                        {
                            DataInputStream stream = new DataInputStream("L".getClass().getResourceAsStream("/sp" + spriteCount + ".bin"));
                            TileSet image = Clock.readTileSet((short)0, stream);
                            stream.close();
                            sprites[0] = new ScrollBar(image, image.cellWidth, image.cellHeight);
                            // Centres the image; minus binds tighter than the shift, so a
                            // 100-pixel-wide image sits at x (128 - 100) / 2 = 14.
                            sprites[0].setPosition(128 - image.cellWidth >> 1, 160 - image.cellHeight >> 1);
                            spriteIndex = spriteCount;
                            ++spriteCount;
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 128, 160);
                            drawProgressBar(graphics);
                            timerStart = System.currentTimeMillis();
                            return;
                        }
                        catch (Exception e)
                        {
                            // No more splash screens: start reading the image table
                            dataStream = new DataInputStream("L".getClass().getResourceAsStream("/gr.pak"));
                            imageCount = dataStream.readInt();
                            imageIds = new short[imageCount];
                            images = new TileSet[imageCount];

                            // loadState is borrowed as the loop index. Each table entry is an int
                            // id plus 8 bytes skipped here; the images themselves are read in
                            // state 12, one per frame.
                            for (loadState = 0; loadState < imageCount; ++loadState)
                            {
                                imageIds[loadState] = (short)dataStream.readInt();
                                dataStream.skip(8L);
                            }

                            state = 12;
                            loadState = 0;
                            return;
                        }
                    }

                    return;

                case 1:
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 128, 160);
                    sprites[0].paint(graphics);
                    if (menuOpen)
                    {
                        // Finds the highest set bit among bits 0 to 5 and paints only that menu,
                        // so a submenu draws over the main menu's slot.
                        int index = 6;

                        do
                        {
                            if (--index < 0)
                            {
                                break;
                            }
                        }
                        while ((selection & 1 << index) == 0);

                        if (index >= 0)
                        {
                            menus[index].paint(graphics);
                        }
                    }

                    // Bit 64 is set by the first secret sequence and shows the overlay image.
                    if ((selection & 64) != 0)
                    {
                        sprites[1].paint(graphics);
                    }

                    return;

                case 2:
                    break;

                case 7:
                case 13:
                    // While the result panel is up, a hero in mode 0 keeps its animation 5 going,
                    // and both states fall through to the panel drawing below.
                    if (hero.mode == 0)
                    {
                        hero.setAnim(5);
                    }

                    hero.update();

                case 3:
                case 6:
                case 8:
                    drawHud(graphics);
                    menus[0].paint(graphics);
                    // Only the final result adds texts[9] on the bottom row, which needs the full
                    // clip again because drawHud left it narrowed.
                    if (state == 8)
                    {
                        graphics.setColor(menus[0].textColor);
                        graphics.setClip(0, 0, 128, 160);
                        graphics.drawString(texts[9], 64, 160 - graphics.getFont().getHeight(), Graphics.TOP | Graphics.HCENTER);
                    }

                    return;

                case 4:
                case 9:
                    // One loading step, then the bar, every frame until loadStep leaves these
                    // states.
                    loadStep(graphics);
                    drawProgressBar(graphics);
                    return;

                case 5:
                    menus[1].paint(graphics);
                    return;

                case 10:
                    // Odd steps are waits: once 1000 ms pass, the step moves on to the next even
                    // step, which acts and restarts the timer.
                    if (now - timerStart > 1000L && (animStep & 1) == 1)
                    {
                        ++animStep;
                    }

                    switch (animStep)
                    {
                        case 0:
                            activeActor.reset();
                            ++animStep;
                            timerStart = now;
                            break;

                        case 2:
                            // The camera moves to the bridge whose array index is stored in the
                            // active actor, and scrollMode 0 centres on it.
                            activeActor = bridges[activeActor.index];
                            scrollMode = 0;
                            ++animStep;
                            timerStart = now;
                            break;

                        case 4:
                            // Switches the bridge between modes 0 and 4.
                            activeActor.setMode(activeActor.mode == 0 ? 4 : 0);
                            ++animStep;
                            timerStart = now;
                            break;

                        case 5:
                            if (activeActor.frame >> 5 == 9 && activeActor.mode != 0)
                            {
                                // While the bridge's frame >> 5 is 9 in a nonzero mode, the timer
                                // is pulled back to 333 ms ago every frame, so the wait cannot
                                // finish until that changes.
                                timerStart = now - 333L;
                            }
                            break;

                        case 6:
                            // Back to play with the camera on the hero; viewX jumps straight to
                            // the hero target, with no 16-pixel limit.
                            state = 2;
                            activeActor = null;
                            scrollMode = 1;
                            viewX = computeScrollX();
                            break;

                        default:
                            break;
                    }

                    break;

                case 11:
                    drawHud(graphics);
                    // One frame of the HUD, then the stored next state takes over.
                    state = selection;
                    return;

                case 12:
                    // Reads one shared image per frame. progress runs up to 63, half the bar.
                    // Example: 40 images, 20 read gives 63 * 20 / 40 = 31.
                    if (loadState < imageCount)
                    {
                        images[loadState] = Clock.readTileSet(imageIds[loadState], dataStream);
                        progress = 63 * (++loadState) / imageCount;
                        drawProgressBar(graphics);
                        return;
                    }

                    dataStream.close();
                    dataStream = null;
                    state = 9;
                    Game.startLoading(true);
                    // Step 100, skipped here, is where the title menu learns of a save.
                    loadProgress();
                    // Starts at 101. Nothing is loaded yet to free, and the menu path finds the last
                    // splash image is already in sprites[0].
                    loadState = 101;
                    return;

                default:
                    return;
            }

            // Only states 2 and 10 reach this update with break; every other case returns.
            int index = bridgeCount;

            while (--index >= 0)
            {
                bridges[index].move();
            }

            hero.update();
            switch (scrollMode)
            {
                case 0:
                {
                    int left = activeActor.posX;
                    left -= 128 / 2;
                    // Centres the 128-pixel window on the actor and clamps it to the main layer's
                    // width.
                    viewX = left > 0 ? left : 0;
                    viewX = viewX + 128 > layerMain.pixelWidth ? layerMain.pixelWidth - 128 : viewX;
                    viewY = computeScrollY(activeActor.posY);
                    break;
                }

                case 1:
                {
                    int heroX = hero.posX;
                    int oldX = viewX;
                    viewX = computeScrollX();
                    // The camera moves at most 16 pixels per frame on each axis. Example: old 100,
                    // target 140 gives 116.
                    if (Math.abs(viewX - oldX) > 16)
                    {
                        viewX = oldX + (oldX < viewX ? 16 : -16);
                    }

                    if (!lockY)
                    {
                        int oldY = viewY;
                        viewY = computeScrollY(hero.posY);
                        if (Math.abs(viewY - oldY) > 16)
                        {
                            viewY = oldY + (oldY < viewY ? 16 : -16);
                        }
                    }
                    break;
                }

                default:
                    break;
            }

            // The bottom 16 rows of the 160-pixel screen belong to the status bar, so the play
            // window is 144 high.
            viewRight = viewX + 128;
            viewBottom = viewY + 144;
            // The hero's collision box, 16 by 24 at offset 6,6, matches the box tested against
            // checkpoints below.
            hero.view.setCollisionRect(6, 6, 16, 24);

            // Each actor list gets its own per-frame update, run from the last slot down.
            for (index = monsterCount; --index >= 0; monsters[index].tick())
            {
            }

            for (index = stoneCount; --index >= 0; stones[index].step())
            {
            }

            for (index = bonusCount; --index >= 0; bonuses[index].animate())
            {
            }

            for (index = switchCount; --index >= 0; switches[index].react())
            {
            }

            for (index = extraCount; --index >= 0; extras[index].spin())
            {
            }

            for (index = effectCount; --index >= 0; effects[index].effectTick())
            {
            }

            int boxLeft = hero.posX + 6;
            int boxTop = hero.posY + 6;
            int boxRight = boxLeft + 16;
            int boxBottom = boxTop + 24;

            // The last rectangle is the level exit, the others are checkpoints
            int offset = 0;
            while (offset < checkpoints.length)
            {
                // Each call advances offset by four, so after a hit it points just past the
                // rectangle that was hit.
                if (!Game.overlaps(boxLeft, boxTop, boxRight, boxBottom, checkpoints[offset++], checkpoints[offset++], checkpoints[offset++], checkpoints[offset++]))
                {
                    continue;
                }

                // Reaching the array's end means the last rectangle, the exit, was hit: the level
                // time is added up and the result screen opens.
                if (offset == checkpoints.length)
                {
                    elapsedTime += now - startTime;
                    showResult(true);
                    state = 7;
                    if (optionSound)
                    {
                        Clock.stopSound(0);
                        Clock.playSound(7);
                    }
                }
                else
                {
                    // Example: a hit on the second rectangle leaves offset at 8, so segment is 2.
                    int segment = offset >> 2;
                    // Saves on entering a new checkpoint, or again after 60 s inside the same one.
                    if (lastSegment != segment || now - lastChangeTime > 60000L)
                    {
                        lastSegment = segment;
                        lastChangeTime = now;
                        saveGame();
                    }
                }
                break;
            }

            drawHud(graphics);
            // Mode 3 with 3 s gone since timerStart restarts from the save, or opens the game-over
            // menu when no usable save exists.
            if (hero.mode == 3 && now - timerStart > 3000L)
            {
                loadProgress();
                if (hasSaveFlag)
                {
                    resumeGame();
                    return;
                }

                state = 6;
                showMenu();
            }
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
    }

    static void drawHud(Graphics graphics)
    {
        // The panel is drawn before the clip shrinks to the play area, and the background fill
        // below stops at row 144, so the bar survives.
        sprites[1].paint(graphics);
        // Shows one more than the stored lives. Digits are right-aligned at x 23, 76 and 119.
        drawNumber(graphics, lives + 1, 23);
        drawNumber(graphics, Actor.copper, 76);
        drawNumber(graphics, Actor.strength, 119);

        if (backColor != 0xFFFFFF)
        {
            graphics.setColor(backColor);
            graphics.fillRect(0, 0, 128, 144);
        }

        // The far layer scrolls in proportion to the main layer. Example: main 1024 wide, far 512,
        // viewX 448 gives 448 * 384 / 896 = 192. A main layer exactly one screen wide gives 0 and
        // avoids division by zero.
        int farX = layerMain.pixelWidth - 128 == 0 ? 0 : viewX * (layerFar.pixelWidth - 128) / (layerMain.pixelWidth - 128);
        int farY = layerMain.pixelHeight - 144 == 0 ? 0 : viewY * (layerFar.pixelHeight - 144) / (layerMain.pixelHeight - 144);
        // Translating by minus the scroll and clipping at the scroll in layer coordinates keeps
        // the clip on the screen's 128 by 144 play area.
        graphics.translate(-farX, -farY);
        graphics.clipRect(farX, farY, 128, 144);
        layerFar.paint(graphics);
        graphics.translate(farX, farY);
        // Draw order, back to front: back layer, bridges, main layer, monsters, extras, bonuses,
        // stones, effects, hero, switches, front layer.
        graphics.translate(-viewX, -viewY);
        graphics.clipRect(viewX, viewY, 128, 144);
        layerBack.paint(graphics);
        int index = bridgeCount;

        Actor actor;
        while (--index >= 0)
        {
            if ((actor = bridges[index]).visible)
            {
                actor.view.paint(graphics);
            }
        }

        layerMain.paint(graphics);
        index = monsterCount;

        while (--index >= 0)
        {
            if ((actor = monsters[index]).visible)
            {
                actor.paint(graphics);
            }
        }

        index = extraCount;

        while (--index >= 0)
        {
            if ((actor = extras[index]).visible)
            {
                actor.view.paint(graphics);
            }
        }

        index = bonusCount;

        while (--index >= 0)
        {
            if ((actor = bonuses[index]).visible)
            {
                actor.view.paint(graphics);
            }
        }

        index = stoneCount;

        while (--index >= 0)
        {
            stones[index].view.paint(graphics);
        }

        index = effectCount;

        while (--index >= 0)
        {
            effects[index].view.paint(graphics);
        }

        hero.view.paint(graphics);
        index = switchCount;

        while (--index >= 0)
        {
            if ((actor = switches[index]).visible)
            {
                actor.view.paint(graphics);
            }
        }

        layerFront.paint(graphics);
        // Undoes the view translation but leaves the clip narrowed to the play area.
        graphics.translate(viewX, viewY);
    }

    static void drawProgressBar(Graphics graphics)
    {
        // Draws the centred splash or menu image behind the bar whenever slot 0 is filled.
        if (sprites != null && sprites[0] != null)
        {
            sprites[0].paint(graphics);
        }

        if (state != 0)
        {
            graphics.setColor(0);
            graphics.fillRect(0, 160 - 3, 128, 3);
            graphics.setColor(0xFF0000);
            graphics.drawLine(1, 160 - 2, progress, 160 - 2);
        }
    }

    /**
     * Draws from the last digit leftward, 8 pixels per digit. The do-while means 0 still prints
     * one digit. Example: 37 at x 76 puts 7 at 76 and 3 at 68.
     */
    static void drawNumber(Graphics graphics, int value, int x)
    {
        ScrollBar digits = sprites[0];

        do
        {
            digits.frame = value % 10;
            digits.setPosition(x, 149);
            digits.paint(graphics);
            x -= 8;
            value /= 10;
        }
        while (value > 0);
    }

    /**
     * Linear search from the end of the id table for the matching id.
     */
    static TileSet getImage(int id)
    {
        System.out.print("getImage(" + id + ")");
        int index = imageIds.length;

        while (--index >= 0 && id != imageIds[index])
        {
        }

        System.out.println(index < imageIds.length ? "-ok" : "-failed");
        return images[index];
    }

    /**
     * Keeps the hero leftMargin pixels from the screen's left edge, with margins picked by facing
     * and looking down. In every case leftMargin + rightMargin is 128, so both clamps meet the
     * middle formula with no jump. Example: facing false, not looking down, posX 300 on a
     * 1000-wide layer gives 295.
     */
    static int computeScrollX()
    {
        int leftMargin;
        int rightMargin;
        if (Actor.lookDown)
        {
            if (hero.facing)
            {
                leftMargin = 100;
                rightMargin = 28;
            }
            else
            {
                leftMargin = 0;
                rightMargin = 128;
            }
        }
        else if (hero.facing)
        {
            leftMargin = 95;
            rightMargin = 33;
        }
        else
        {
            leftMargin = 5;
            rightMargin = 123;
        }

        if (hero.posX <= leftMargin)
        {
            return 0;
        }
        else if (hero.posX >= layerMain.pixelWidth - rightMargin)
        {
            return layerMain.pixelWidth - 128;
        }
        else
        {
            return hero.posX - leftMargin;
        }
    }

    /**
     * Keeps y 72 pixels below the window top, the middle of the 144-pixel play area, with 0 and
     * height - 144 as limits; looking down shifts the target 72 pixels lower. Example: y 200 on a
     * 480-high layer gives 128, and y 450 gives 336.
     */
    static int computeScrollY(int y)
    {
        if (Actor.lookDown && y > 0)
        {
            y += 72;
        }

        int offset = y <= 72 ? 0 : y > 0 ? -(y - 72) : 0;
        return layerMain.pixelHeight - 72 <= y ? layerMain.pixelHeight - 144 : -offset;
    }

    protected void keyPressed(int keyCode)
    {
        try
        {
            // Key codes are mapped first; digit keys arrive as their character codes.
            int key = Clock.mapKey(keyCode);

            switch (state)
            {
                // Any key skips the rest of the current splash wait.
                case 0:
                    timerStart = now - 1500L - 1L;
                    return;

                case 1:
                    keyHeld = true;
                    if (!menuOpen)
                    {
                        menuOpen = true;
                        return;
                    }

                    if (menuOpen)
                    {
                        // Each key feeds both secret sequences. A mismatch resets that sequence to
                        // 0 without testing the key as a new first key.
                        int matched = 0;

                        int code = 2;
                        while (--code >= 0)
                        {
                            if (keyMatch[code] < 6)
                            {
                                if (keyCodes[code][keyMatch[code]] == key)
                                {
                                    ++keyMatch[code];
                                }
                                else
                                {
                                    keyMatch[code] = 0;
                                }

                                if (keyMatch[code] == keyCodes[code].length)
                                {
                                    // The first sequence sets the overlay bit; the second plays
                                    // sound 6. Either way the key goes no further.
                                    if (code == 0)
                                    {
                                        selection |= 64;
                                        return;
                                    }

                                    Clock.stopSound(0);
                                    Clock.playSound(6);
                                    return;
                                }

                                matched += keyMatch[code];
                            }
                        }

                        // A key that is part of an unfinished sequence is swallowed, so typing a
                        // sequence does not move the menu.
                        if (matched != 0)
                        {
                            return;
                        }

                        // While the overlay shows, the next key only hides it.
                        if ((selection & 64) != 0)
                        {
                            selection &= ~64;
                            return;
                        }

                        // Otherwise the key goes to the topmost open menu, found by the same bit
                        // search as the paint code.
                        int index = 6;

                        do
                        {
                            if (--index < 0)
                            {
                                return;
                            }
                        }
                        while ((selection & 1 << index) == 0);

                        menus[index].keyPressed(key);
                        return;
                    }

                    return;

                case 2:
                    // No input while the hero is in mode 3 or 8.
                    if (!(hero.mode == 3 || hero.mode == 8 || state == 10))
                    {
                        switch (key)
                        {
                            case 1:
                                // Mapped key 1 pauses the game.
                                showMenu();
                                state = 3;
                                return;

                            case 3:
                            // Digit keys arrive as their character codes, so 50 is '2'. '1' and
                            // '3' jump while moving left or right.
                            case 50:
                                Actor.jump = true;
                                hero.setAnim(5);
                                return;

                            // Mapped keys 4 to 7 and digits 8, 4, 6 and 5 set look-down, walk
                            // left, walk right and action.
                            case 4:
                            case 56:
                                Actor.lookDown = true;
                                return;

                            case 5:
                            case 52:
                                Actor.left = true;
                                hero.setAnim(10);
                                return;

                            case 6:
                            case 54:
                                Actor.right = true;
                                hero.setAnim(9);
                                return;

                            case 7:
                            case 53:
                                Actor.action = true;
                                hero.setAnim(4);
                                return;

                            // '#' toggles soundOn and '*' ends the level at once, both only after
                            // the first secret sequence.
                            case 35:
                                if (keyMatch[0] == 6)
                                {
                                    soundOn = !soundOn;
                                }

                                return;

                            case 42:
                                if (keyMatch[0] == 6)
                                {
                                    elapsedTime += now - startTime;
                                    showResult(true);
                                    state = 7;
                                }

                                return;

                            case 49:
                                Actor.left = true;
                                Actor.jump = true;
                                hero.setAnim(5);
                                return;

                            case 51:
                                Actor.right = true;
                                Actor.jump = true;
                                hero.setAnim(5);
                                return;

                            default:
                                return;
                        }
                    }

                    return;

                case 3:
                case 6:
                    menus[0].keyPressed(key);
                    return;

                case 5:
                    menus[1].keyPressed(key);
                    return;

                case 7:
                    // Under 5 copper nothing can be converted, so the bonus screen is skipped.
                    if (Actor.copper < 5)
                    {
                        advanceLevel();
                        return;
                    }

                    int extraLives = 0;
                    int extraStrength = 0;
                    // Every 25 copper becomes a life, then every 5 of the rest becomes one strength.
                    // Example: 37 copper gives 1 life and 2 strength, leaving 2.
                    if (Actor.copper >= 25)
                    {
                        extraLives = Actor.copper / 25;
                        Actor.copper %= 25;
                    }

                    if (Actor.copper >= 5)
                    {
                        extraStrength = Actor.copper / 5;
                        Actor.copper %= 5;
                    }

                    // A gained life marks hasBonus, so a later loadGame keeps the raised lives
                    // instead of the saved count.
                    if (extraLives > 0)
                    {
                        hasBonus = true;
                    }

                    lives = (byte)(lives + extraLives);
                    Actor.strength += extraStrength;
                    OptionList list = menus[0];
                    list.count = 0;
                    list.title = texts[10];
                    list.addItem(extraLives + texts[11]);
                    list.addItem(extraStrength + texts[12]);
                    list.computeSize();
                    // The bonus screen shows what was gained; the next key moves on to the next
                    // level.
                    state = 13;
                    return;

                case 8:
                    levelChanged = true;
                    // Same score formula as handleSelect; only a score above the lowest table
                    // entry opens name entry.
                    selection = Actor.copper + 5 * Actor.strength + 10 * Actor.defeated + 25 * lives;
                    if (selection > highScores[3])
                    {
                        state = 5;
                    }
                    else
                    {
                        state = 9;
                        Game.startLoading(true);
                    }

                    return;

                case 13:
                    advanceLevel();
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    protected void keyReleased(int keyCode)
    {
        try
        {
            Clock.mapKey(keyCode);
            switch (state)
            {
                case 1:
                    keyHeld = false;
                    return;

                case 2:
                    if (!(hero.mode == 3 || hero.mode == 8 || state == 10))
                    {
                        // Stopping a walk in hero mode 1 switches to animation 8.
                        if ((Actor.left || Actor.right) && hero.mode == 1)
                        {
                            hero.setAnim(8);
                        }

                        // Releasing any key clears every direction, jump and action flag, not only
                        // the one released.
                        Actor.lookDown = Actor.action = Actor.right = Actor.left = Actor.jump = false;
                    }

                default:
                    return;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Layout: short level, then optionSound, optionVibration, optionMusic, then four entries from index 3 down to
     * 0, each a UTF name followed by an int score. Any read failure, including a missing record,
     * falls back to the defaults.
     */
    static void loadConfig(String[] defaults)
    {
        try
        {
            DataInputStream stream = Game.readRecordStream("albo2cfg");
            bestLevel = stream.readShort();
            optionSound = stream.readBoolean();
            optionVibration = stream.readBoolean();
            optionMusic = stream.readBoolean();

            // The loop update reads each score after its name, so an entry is stored as name then
            // score.
            for (int index = 4; --index >= 0; highScores[index] = stream.readInt())
            {
                highNames[index] = stream.readUTF();
            }
        }
        catch (Exception e)
        {
            // Default names come from mn.bin and the default scores are fixed.
            bestLevel = 0;
            optionSound = optionVibration = optionMusic = true;
            highNames[0] = defaults[2];
            highNames[1] = defaults[3];
            highNames[2] = defaults[4];
            highNames[3] = defaults[5];
            highScores[0] = 80;
            highScores[1] = 68;
            highScores[2] = 55;
            highScores[3] = 32;
        }
    }

    /**
     * Reads the save record back into an already loaded level. The field
     * order must match saveGame exactly: level, lives, monsters, bridges, switches, bonus count
     * and bonuses, hero, play time. Each group must have the same count the level file just
     * produced.
     */
    static void loadGame() throws Exception
    {
        DataInputStream stream = Game.readRecordStream("albo2sv");
        // The level short is read by the caller before loading starts, so it is skipped here.
        stream.readShort();
        byte savedLives = stream.readByte();
        lives = hasBonus ? lives : savedLives;
        // Every restore from the record costs one life.
        --lives;

        int index;
        for (index = monsterCount; --index >= 0; monsters[index].load(stream))
        {
        }

        for (index = bridgeCount; --index >= 0; bridges[index].load(stream))
        {
        }

        for (index = switchCount; --index >= 0; switches[index].load(stream))
        {
        }

        // Bonuses are replaced, not patched, because collected ones are gone from the saved list,
        // so its count comes from the record.
        Game.releaseArray(bonuses, 2);
        bonusCount = stream.readShort();
        if (bonusCount > bonuses.length)
        {
            bonuses = new Actor[bonusCount];
        }

        for (index = bonusCount; --index >= 0; bonuses[index] = Actor.readActor(stream))
        {
        }

        hero.load(stream);
        elapsedTime = stream.readLong();
        startTime = now;
        viewY = computeScrollY(hero.posY);
        stream.close();
    }

    // Frees the previous screen step by step, then loads either the menu or a level
    static void loadStep(Graphics graphics) throws Exception
    {
        // Called once per frame in states 4 and 9. Each step does a small amount of work, then
        // collects garbage and yields before returning.
        System.out.println("Loading state = " + loadState + "; Free heap = " + Runtime.getRuntime().freeMemory());
        switch (loadState)
        {
            case 0:
                drawProgressBar(graphics);
                Clock.resetShortBuffer();
                checkpoints = null;
                Game.releaseArray(menus, 3);
                menus = null;
                Game.releaseArray(sprites, 1);
                progress = 1;
                ++loadState;
                break;

            case 1:
                Game.releaseArray(texts, 0);
                texts = null;
                Game.releaseArray(menuText, 0);
                menuText = null;
                progress = 2;
                ++loadState;
                break;

            // With no hero there is no level to free, as on the first load after the splash, so
            // steps 2 to 5 are skipped.
            case 2:
                if (hero == null)
                {
                    progress = 7;
                    loadState = 6;
                    return;
                }

                hero.release();
                hero = null;
                layerMain.release();
                layerBack.release();
                layerFar.release();
                if (layerFront != null)
                {
                    layerFront.release();
                }

                layerFront = null;
                layerFar = null;
                layerBack = null;
                layerMain = null;
                progress = 3;
                ++loadState;
                break;

            case 3:
                Game.releaseArray(monsters, 2);
                monsters = null;
                Game.releaseArray(bridges, 2);
                bridges = null;
                progress = 5;
                ++loadState;
                break;

            case 4:
                Game.releaseArray(bonuses, 2);
                bonuses = null;
                Game.releaseArray(effects, 2);
                effects = null;
                Game.releaseArray(extras, 2);
                extras = null;
                progress = 6;
                ++loadState;
                break;

            case 5:
                Game.releaseArray(switches, 2);
                switches = null;
                Game.releaseArray(stones, 2);
                stones = null;
                if (Actor.stoneKind != null)
                {
                    Actor.stoneKind.release();
                }

                if (Actor.flashKind != null)
                {
                    Actor.flashKind.release();
                }

                if (Actor.sparkleKind != null)
                {
                    Actor.sparkleKind.release();
                }

                Actor.sparkleKind = Actor.flashKind = Actor.stoneKind = null;
                progress = 7;
                ++loadState;
                break;

            case 6:
                if (levelChanged)
                {
                    Actor.resetAll();
                }

                progress = 10;
                ++loadState;
                break;

            case 7:
                // Level images are kept when the level is unchanged or no table exists yet, and
                // the build starts at step 100.
                if (!levelChanged || images == null)
                {
                    progress = 25;
                    loadState = 100;
                    break;
                }

                // Frees only the level's images, which sit after the imageCount shared ones, one
                // per call.
                selection = imageCount;
                ++loadState;
                break;

            case 8:
                if (selection < imageIds.length)
                {
                    if (images[selection] != null)
                    {
                        images[selection].release();
                    }

                    images[selection] = null;
                    ++selection;
                    // progress runs from about 10 to 25 percent of the 126-pixel bar. Example:
                    // imageCount 40, length 60, 10 freed gives 126 * (8 + 12 * 10 / 20) / 100 =
                    // 17.
                    progress = 126 * (8 + 12 * (selection - imageCount) / (imageIds.length - imageCount)) / 100;
                    return;
                }

                progress = 25;
                loadState = 100;
                return;

            default:
                break;
        }

        if (loadingMenu)
        {
            DataInputStream stream;
            switch (loadState)
            {
                case 100:
                {
                    // The save check must come before the menus are built, because it decides
                    // whether the continue item is listed.
                    loadProgress();
                    menuOpen = false;
                    stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/sp" + spriteIndex + ".bin"));
                    TileSet image = Clock.readTileSet((short)0, stream);
                    stream.close();
                    sprites[0] = new ScrollBar(image, image.cellWidth, image.cellHeight);
                    sprites[0].setPosition(128 - image.cellWidth >> 1, 160 - image.cellHeight >> 1);
                    progress = 63;
                    ++loadState;
                    break;
                }

                case 101:
                {
                    // The first image of the menu pack is the overlay, drawn centred; the second,
                    // with id 1024, becomes the list cursor.
                    stream = Game.openFileStream("/menu.pak", 0);
                    TileSet image = Clock.readTileSet((short)0, stream);
                    sprites[1] = new ScrollBar(image, image.cellWidth, image.cellHeight);
                    sprites[1].setPosition(128 - image.cellWidth >> 1, 160 - image.cellHeight >> 1);
                    TileSet cursor = Clock.readTileSet((short)1024, stream);
                    sprites[2] = new ScrollBar(cursor, cursor.cellWidth, cursor.cellHeight);
                    stream.close();
                    progress = 79;
                    ++loadState;
                    break;
                }

                case 102:
                {
                    stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/mn.bin"));
                    // The string table was already read in the constructor, so it is read again
                    // only to get past it.
                    Game.releaseArray(Game.readStringArray(stream), 0);
                    int color0 = stream.readInt();
                    int color1 = stream.readInt();
                    int color2 = stream.readInt();
                    int color3 = stream.readInt();
                    Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                    menus = new OptionList[6];

                    for (int menu = 0; menu < 6; ++menu)
                    {
                        String[] items = Game.readStringArray(stream);
                        // Each submenu's title is the main-menu item that opens it, taken with the
                        // same continue-item offset as commandAction.
                        menus[menu] = new OptionList(stream.readInt(), items.length, menu == 0 ? "" : menus[0].items[hasSaveFlag ? menu : menu - 1], stream.readInt(), font, color0, color3, color1, color2);
                        if (menu == 1)
                        {
                            int item = 0;

                            // Lists levels 0 to bestLevel, then always adds the table's last
                            // entry. Example: bestLevel 2 lists entries 0, 1, 2 and the last one.
                            while (item < items.length & item <= bestLevel)
                            {
                                menus[menu].addItem(items[item++]);
                            }

                            menus[menu].addItem(items[items.length - 1]);
                        }
                        else
                        {
                            int item = menu == 0 && !hasSaveFlag ? 1 : 0;

                            while (item < items.length)
                            {
                                menus[menu].addItem(items[item++]);
                            }
                        }

                        if (menu == 0)
                        {
                            // The main menu sits at the bottom left, at 4,140, and uses the cursor
                            // image.
                            menus[0].x = 4;
                            menus[0].y = 140;
                            menus[0].scrollBar = sprites[2];
                        }

                        menus[menu].computeSize();
                        menus[menu].listener = Game.canvas;
                        if (menus[menu].height > 160)
                        {
                            menus[menu].height = 160;
                        }
                    }

                    stream.close();
                    OptionList levelMenu = menus[1];
                    menus[3].width = 128;
                    levelMenu.width = 128;
                    // The options check boxes start from the loaded settings, the third only when
                    // present.
                    menus[2].checked[0] = optionMusic;
                    menus[2].checked[1] = optionSound;
                    if (menus[2].checked.length > 2)
                    {
                        menus[2].checked[2] = optionVibration;
                    }

                    progress = 94;
                    ++loadState;
                    break;
                }

                case 103:
                {
                    stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    // Skips the seven ints, four colours and three font values, that start gm.bin,
                    // then the menu string table, to reach the texts.
                    stream.skip(28L);
                    Game.readStringArray(stream);
                    texts = Game.readStringArray(stream);
                    stream.close();
                    int index = 0;
                    // Fills the high-score screen as "name - score" lines from the table.
                    menus[4].setItemCount(4);

                    for (; index < 4; index++)
                    {
                        menus[4].addItem(highNames[index] + " - " + highScores[index]);
                    }

                    menus[4].computeSize();
                    progress = 110;
                    ++loadState;
                    break;
                }

                case 104:
                    selection = 1;
                    menuOpen = true;
                    // Opens the title menu with the main menu shown; loadState 1024 ends loading.
                    if (state != 0)
                    {
                        state = 1;
                    }

                    loadState = 1024;
                    progress = 126;
                    break;

                default:
                    break;
            }
        }
        else
        {
            switch (loadState)
            {
                case 100:
                {
                    // Reaching a level unlocks it in the level menu once the config is saved.
                    if (level > bestLevel)
                    {
                        bestLevel = level;
                    }

                    DataInputStream stream = new DataInputStream(Game.instance.getClass().getResourceAsStream("/gm.bin"));
                    int color0 = stream.readInt();
                    // gm.bin starts with the same 28 bytes that the menu path skips.
                    int color1 = stream.readInt();
                    int color2 = stream.readInt();
                    int color3 = stream.readInt();
                    Font font = Font.getFont(stream.readInt(), stream.readInt(), stream.readInt());
                    menuText = Game.readStringArray(stream);
                    texts = Game.readStringArray(stream);
                    stream.close();
                    menus = new OptionList[2];
                    // Pause and result list, sized for all but the first two menu strings.
                    menus[0] = new OptionList(0, menuText.length - 2, menuText[0], 90, font, color0, color3, color1, color2);
                    menus[0].listener = Game.canvas;
                    OptionList nameEntry = menus[1] = new OptionList(3, 1, menuText[1], 410, font, color0, color3, color1, color2);
                    nameEntry.addItem(menuText[1]);
                    // Multi-tap characters for digit keys 0 to 9 in name entry.
                    nameEntry.digitChars = new String[] {" 0", ".,?!1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9"};
                    nameEntry.computeSize();
                    // The entry is laid out with the prompt text, then emptied so typing starts
                    // blank.
                    nameEntry.items[0] = "";
                    nameEntry.width = 120;
                    nameEntry.listener = Game.canvas;
                    progress = 30;
                    ++loadState;
                    break;
                }

                case 101:
                {
                    // Copies this level's block into memory, so later steps read it without the
                    // pack file staying open.
                    byte[] data = new byte[Game.findValue("/lev.pak", level)];
                    dataStream = Game.openFileStream("/lev.pak", level);
                    Game.readBytes(dataStream, data, 0, data.length);
                    dataStream.close();
                    dataStream = new DataInputStream(new ByteArrayInputStream(data));
                    ++loadState;
                    break;
                }

                case 102:
                    if (levelChanged)
                    {
                        // Grows both image tables by the level's image count and keeps the shared
                        // entries at the front.
                        int total = imageCount + dataStream.readShort();
                        short[] ids = new short[total];
                        TileSet[] loaded = new TileSet[total];

                        for (int index = imageCount; --index >= 0; images[index] = null)
                        {
                            ids[index] = imageIds[index];
                            loaded[index] = images[index];
                        }

                        imageIds = ids;
                        images = loaded;
                        Game.openPak("/gr0.pak");
                        selection = imageCount;
                        progress = 31;
                        ++loadState;
                        break;
                    }

                    // With the same level, its images stay loaded: the id list is skipped (two
                    // bytes per id) and loading jumps to step 105.
                    dataStream.skip(dataStream.readShort() << 1);
                    progress = 93;
                    loadState = 105;
                    break;

                case 103:
                    if (selection < imageIds.length)
                    {
                        short id = dataStream.readShort();
                        imageIds[selection] = id;
                        System.out.println("loading image, id = " + id);

                        // The pack is only read forward, so the level's image ids must appear in
                        // pack order.
                        while (id != Game.currentId)
                        {
                            Game.skipToNext();
                        }

                        images[selection] = Clock.readTileSet(id, Game.nextEntry());
                        // progress runs from 25 to 73 percent. Example: 20 level images, 10 read
                        // gives 126 * (25 + 48 * 10 / 20) / 100 = 61.
                        progress = 126 * (25 + 48 * (++selection - imageCount) / (imageIds.length - imageCount)) / 100;
                        break;
                    }

                    ++loadState;
                    break;

                case 104:
                    Game.closePak();
                    Clock.resetShortBuffer();
                    progress = 93;
                    ++loadState;
                    break;

                case 105:
                {
                    TileSet digits = getImage(802);
                    // HUD sprites come from fixed ids: 8 by 7 digits, the 128 by 16 panel at row
                    // 144, and an 18 by 19 cursor.
                    sprites[0] = new ScrollBar(digits, 8, 7);
                    sprites[0].setPosition(128, 160);
                    TileSet panel = getImage(803);
                    sprites[1] = new ScrollBar(panel, 128, 16);
                    sprites[1].setPosition(0, 160 - 16);
                    TileSet cursor = getImage(801);
                    sprites[2] = new ScrollBar(cursor, 18, 19);
                    progress = 95;
                    ++loadState;
                    break;
                }

                case 106:
                    Actor.loadAll(dataStream);
                    progress = 98;
                    ++loadState;
                    break;

                case 107:
                {
                    // Layers are stored in the order far, back, main, front; any layer past the
                    // fourth is read and dropped.
                    short layerCount = dataStream.readShort();

                    for (int index = 0; index < layerCount; ++index)
                    {
                        TileMap layer = new TileMap(dataStream.readShort(), dataStream.readShort(), getImage(dataStream.readShort()), dataStream.readShort(), dataStream.readShort());
                        Game.readBytes(dataStream, layer.cells, 0, layer.cells.length);
                        layer.offsetX = dataStream.readShort();
                        layer.offsetY = dataStream.readShort();
                        switch (index)
                        {
                            case 0:
                                layerFar = layer;
                                break;

                            case 1:
                                layerBack = layer;
                                break;

                            case 2:
                                layerMain = layer;
                                break;

                            case 3:
                                layerFront = layer;
                                break;

                            default:
                                break;
                        }
                    }

                    progress = 107;
                    ++loadState;
                    break;
                }

                case 108:
                    hero = Actor.readActor(dataStream);
                    monsterCount = dataStream.readShort();
                    monsters = new Actor[monsterCount];

                    for (int index = 0; index < monsterCount; ++index)
                    {
                        System.out.println("monster" + index);
                        monsters[index] = Actor.readActor(dataStream);
                    }

                    effectCount = 0;
                    stoneCount = 0;
                    // Stones and effects start empty with 24 slots each, to be filled during play.
                    stones = new Actor[24];
                    effects = new Actor[24];
                    progress = 110;
                    ++loadState;
                    break;

                case 109:
                    extraCount = dataStream.readShort();
                    extras = new Actor[extraCount];

                    for (int index = 0; index < extraCount; ++index)
                    {
                        System.out.println("monster" + index);
                        extras[index] = Actor.readActor(dataStream);
                    }

                    progress = 114;
                    ++loadState;
                    break;

                case 110:
                    bridgeCount = dataStream.readShort();
                    bridges = new Actor[bridgeCount];

                    for (int index = 0; index < bridgeCount; ++index)
                    {
                        System.out.println("bridge" + index);
                        bridges[index] = Actor.readActor(dataStream);
                    }

                    progress = 118;
                    ++loadState;
                    break;

                case 111:
                    switchCount = dataStream.readShort();
                    switches = new Actor[switchCount];

                    for (int index = 0; index < switchCount; ++index)
                    {
                        System.out.println("Switch" + index);
                        switches[index] = Actor.readActor(dataStream);
                    }

                    bonusCount = dataStream.readShort();
                    bonuses = new Actor[bonusCount];

                    for (int index = 0; index < bonusCount; ++index)
                    {
                        System.out.println("Bonus" + index);
                        bonuses[index] = Actor.readActor(dataStream);
                    }

                    progress = 122;
                    ++loadState;
                    break;

                case 112:
                {
                    // The stored count is rectangles; four shorts are kept per rectangle.
                    int checkpointValues = dataStream.readShort() << 2;
                    checkpoints = new short[checkpointValues];

                    // Stored as x, y, width, height; kept as left, top, right, bottom
                    for (int index = 0; index < checkpointValues; index += 4)
                    {
                        checkpoints[index] = dataStream.readShort();
                        checkpoints[index + 1] = dataStream.readShort();
                        checkpoints[index + 2] = (short)(checkpoints[index] + dataStream.readShort());
                        checkpoints[index + 3] = (short)(checkpoints[index + 1] + dataStream.readShort());
                    }

                    backColor = dataStream.readInt();
                    dataStream.close();
                    dataStream = null;
                    elapsedTime = 0L;
                    // Only the continue path (state 4) restores the saved state over the freshly
                    // read level.
                    if (state == 4)
                    {
                        loadGame();
                    }

                    lastSegment = -1;
                    startTime = now;
                    lockY = false;
                    // Writes the state at level start, so a death before any checkpoint returns
                    // here.
                    saveGame();
                    // Cleared only after loadGame has read it.
                    hasBonus = false;
                    scrollMode = 1;
                    viewX = computeScrollX();
                    viewRight = viewX + 128;
                    viewBottom = viewY + 144;
                    // The result screen shows the monsters defeated since this point.
                    startDefeated = Actor.defeated;
                    state = 2;
                    loadState = 1024;
                    progress = 126;
                    if (optionSound)
                    {
                        Clock.stopSound(0);
                        Clock.playSound(6);
                    }
                    break;
                }

                default:
                    break;
            }
        }

        System.gc();
        Thread.sleep(20L);
        Thread.yield();
    }

    static void advanceLevel()
    {
        ++level;
        // The game ends after level 10; the second secret sequence allows level 11, and level 12
        // always ends it. Example: finishing level 10 without it shows the final result.
        if (level >= 11 && (keyMatch[1] != 6 || level >= 12))
        {
            showResult(false);
            state = 8;
        }
        else
        {
            state = 9;
            levelChanged = true;
            // Moves the digit sprite below the 160-pixel screen, so drawProgressBar's paint of
            // slot 0 shows nothing during loading.
            sprites[0].setPosition(0, 160);
            Game.startLoading(false);
        }
    }

    static void resumeGame() throws Exception
    {
        // State 11 moves to selection (4) on the next paint. Loading in state 4 then calls
        // loadGame.
        state = 11;
        selection = 4;
        short savedLevel = Game.readRecordStream("albo2sv").readShort();
        // Level images are reloaded only when the saved level is not the one loaded now.
        levelChanged = savedLevel != level;
        level = savedLevel;
        Game.startLoading(false);
    }

    void handleSelect() throws Exception
    {
        // Item 0 ends the run with a score, item 1 restarts the current level, and any other item
        // resumes play.
        int item = menus[0].selected;
        if (item == 0)
        {
            // Final score: copper + 5*strength + 10*defeated + 25*lives. Example: 2 + 5*3 + 10*4
            // + 25*2 = 107. Only a score above the lowest table entry asks for a name.
            selection = Actor.copper + 5 * Actor.strength + 10 * Actor.defeated + 25 * lives;
            if (selection > highScores[3])
            {
                state = 5;
            }
            else
            {
                state = 11;
                selection = 9;
                levelChanged = true;
                Game.startLoading(true);
            }

        }
        else if (item == 1)
        {
            // Restarts the same level with fresh lives and counters; its images are kept because
            // levelChanged is false.
            state = 11;
            selection = 9;
            levelChanged = false;
            lives = 3;
            Actor.strength = 10;
            Actor.defeated = 0;
            Actor.copper = 0;
            Game.startLoading(false);
        }
        else if (state != 6)
        {
            // Resume applies only to the pause menu.
            state = 2;
        }
    }

    /**
     * Searches from the end, releases the actor, closes the gap and clears the freed last slot.
     * Returns the new count, or the same count when the actor is not found.
     */
    static int removeActor(Actor[] actors, int count, Actor actor)
    {
        int index = count;

        while (--index >= 0)
        {
            if (actors[index] != actor)
            {
                continue;
            }

            actors[index].release();
            System.arraycopy(actors, index + 1, actors, index, count - index - 1);
            --count;
            actors[count] = null;
            break;
        }

        return count;
    }

    /**
     * The field order must match loadConfig: level, optionSound, optionVibration, optionMusic, then the scores
     * from last to first, each as name then score.
     */
    static void saveConfig() throws Exception
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeShort(bestLevel);
        out.writeBoolean(optionSound);
        out.writeBoolean(optionVibration);
        out.writeBoolean(optionMusic);

        // The loop update writes each score after its name, to match loadConfig.
        for (int index = 4; --index >= 0; out.writeInt(highScores[index]))
        {
            out.writeUTF(highNames[index]);
        }

        Game.saveRecord("albo2cfg", buffer);
    }

    /**
     * The field order must match loadGame. The written time includes the current run, so a reload
     * resumes the running total.
     */
    static void saveGame() throws Exception
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeShort(level);
        out.writeByte(lives);

        int index;
        for (index = monsterCount; --index >= 0; monsters[index].save(out))
        {
        }

        for (index = bridgeCount; --index >= 0; bridges[index].save(out))
        {
        }

        for (index = switchCount; --index >= 0; switches[index].save(out))
        {
        }

        // Only the bonus count is stored, because bonuses are the one group whose size changes
        // during play.
        out.writeShort(bonusCount);

        for (index = bonusCount; --index >= 0; bonuses[index].save(out))
        {
        }

        hero.save(out);
        // Example: 50000 ms stored before this run plus 20000 ms since startTime writes 70000.
        out.writeLong(elapsedTime + now - startTime);
        Game.saveRecord("albo2sv", buffer);
    }
}
