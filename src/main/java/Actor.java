import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A level object. MainScreen keeps one array per group and calls the group's method each frame:
 * the hero update, monsters tick, thrown stones step, effects effectTick, bonuses animate, extras
 * spin, switches react and bridges move. frame holds the animation << 5 | its step; facing true
 * means facing left. The hero's animation is its mode (0 stand, 1 walk, 2 air, 3 dead, 8 hurt),
 * once update has acted on what setAnim asked (5 jump, 4 throw or use).
 */
class Actor {
    static boolean lookDown, action, left, right, jump;
    static short copper, defeated, strength;
    // Templates of the thrown stone, the hit flash and the pickup sparkle
    static Actor stoneKind, flashKind, sparkleKind;
    // The level's object types, in the order loadAll read them
    static Actor[] kinds;

    short type;
    int posX, posY, index, mode, frame, home, speedY;
    boolean facing, visible;
    long hurtTime;
    // Collision rectangle in the frame: x, y, width, height
    byte[] box;
    // Per animation, its frame numbers
    byte[][] anims;
    ScrollBar view;
    // The bridge the hero stands on
    Actor platform;

    Actor() {
    }

    Actor(Actor kind) {
        type = kind.type;
        box = kind.box;
        anims = kind.anims;
        view = new ScrollBar(kind.view.tiles, kind.view.width, kind.view.height);
        view.setCollisionRect(box[0], box[1], box[2], box[3]);
    }

    /**
     * Reads the level's type list and each type from obj.pak: image id, collision rectangle and
     * animations. The first three types listed are the templates.
     */
    static void loadAll(DataInputStream stream) throws Exception {
        kinds = new Actor[stream.readShort()];
        for (int i = 0; i < kinds.length; i++) {
            Actor kind = kinds[i] = new Actor();
            kind.type = stream.readShort();
            DataInputStream in = Game.openFileStream("/obj.pak", kind.type);
            TileSet tiles = MainScreen.getImage(in.readShort());
            kind.view = new ScrollBar(tiles, tiles.cellWidth, tiles.cellHeight);
            Game.readBytes(in, kind.box = new byte[4], 0, 4);
            kind.anims = new byte[in.readByte()][];
            for (int anim = 0; anim < kind.anims.length; anim++) {
                Game.readBytes(in, kind.anims[anim] = new byte[in.readByte()], 0, kind.anims[anim].length);
            }
            in.close();
        }
        stoneKind = kinds[0];
        flashKind = kinds[1];
        sparkleKind = kinds[2];
    }

    static void resetAll() {
        lookDown = action = left = right = jump = false;
    }

    /**
     * The record starts with the type, which load reads again: the level and save streams both
     * sit on byte arrays, so mark and reset work.
     */
    static Actor readActor(DataInputStream stream) throws Exception {
        stream.mark(2);
        short type = stream.readShort();
        stream.reset();
        int i = kinds.length;
        while (kinds[--i].type != type) {
        }
        Actor actor = new Actor(kinds[i]);
        actor.load(stream);
        actor.home = actor.posX;
        return actor;
    }

    static Actor create(Actor kind, int x, int y) {
        Actor actor = new Actor(kind);
        actor.posX = x;
        actor.posY = y;
        actor.show();
        return actor;
    }

    /**
     * A point is solid where the main layer has a tile; beside the map counts as solid, above and
     * below it does not.
     */
    static boolean solid(int x, int y) {
        TileMap map = MainScreen.layerMain;
        if (x < 0 || x >= map.pixelWidth) {
            return true;
        }
        return y >= 0 && y < map.pixelHeight && map.cells[y / map.tileHeight * map.mapWidth + x / map.tileWidth] != 0;
    }

    void setAnim(int anim) {
        if (frame >> 5 != anim) {
            frame = anim << 5;
        }
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Flips a switch's lever.
     */
    void reset() {
        mode ^= 1;
    }

    /**
     * Moves to the animation's next step; true when it wrapped to the first.
     */
    boolean animateStep() {
        if ((++frame & 31) < anims[frame >> 5].length) {
            return false;
        }
        frame &= ~31;
        return true;
    }

    void show() {
        view.setPosition(posX, posY);
        view.frame = anims[frame >> 5][frame & 31];
    }

    boolean inView() {
        return Game.overlaps(posX, posY, posX + view.width, posY + view.height, MainScreen.viewX, MainScreen.viewY, MainScreen.viewRight, MainScreen.viewBottom);
    }

    void load(DataInputStream in) throws Exception {
        in.readShort();
        posX = in.readShort();
        posY = in.readShort();
        index = in.readShort();
        mode = in.readByte();
        facing = in.readBoolean();
        if (this == MainScreen.hero) {
            copper = in.readShort();
            defeated = in.readShort();
            strength = in.readShort();
        }
        view.setPosition(posX, posY);
    }

    void save(DataOutputStream out) throws Exception {
        out.writeShort(type);
        out.writeShort(posX);
        out.writeShort(posY);
        out.writeShort(index);
        out.writeByte(mode);
        out.writeBoolean(facing);
        if (this == MainScreen.hero) {
            out.writeShort(copper);
            out.writeShort(defeated);
            out.writeShort(strength);
        }
    }

    void paint(Graphics g) {
        view.paint(g);
    }

    void release() {
        if (view != null) {
            view.release();
        }
        view = null;
        platform = null;
        anims = null;
        box = null;
    }

    void die() {
        mode = 3;
        MainScreen.timerStart = Clock.now;
    }

    /**
     * The hero: walks 2 px with left or right, jumps from the ground, falls, lands on tiles and on
     * bridge tops, throws a stone or uses a switch, and is hurt by live monsters.
     */
    void update() {
        if (mode == 3) {
            return;
        }
        int request = frame >> 5;
        TileMap map = MainScreen.layerMain;
        if (mode == 8 && Clock.now - hurtTime > 500L) {
            mode = 2;
        }
        // Knocked back while hurt, away from where the hero faces
        int dx = mode == 8 ? (facing ? 2 : -2) : left ? -2 : right ? 2 : 0;
        if (mode != 8 && dx != 0) {
            facing = dx < 0;
        }
        int side = posX + dx + box[0] + (dx < 0 ? 0 : box[2] - 1);
        int top = posY + box[1];
        if (dx != 0 && !solid(side, top) && !solid(side, top + box[3] / 2) && !solid(side, top + box[3] - 1)) {
            posX += dx;
        }

        if (mode < 2 && request == 5) {
            speedY = -11;
        }
        speedY = speedY < 6 ? speedY + 1 : 6;
        // Letting go of jump ends the rise early
        if (speedY < -2 && !jump) {
            speedY = -2;
        }
        posY += speedY;
        int boxLeft = posX + box[0];
        int boxRight = boxLeft + box[2] - 1;
        top = posY + box[1];
        int bottom = top + box[3];
        boolean landed = false;
        platform = null;
        if (speedY < 0 && (solid(boxLeft, top) || solid(boxRight, top))) {
            posY += map.tileHeight - top % map.tileHeight;
            speedY = 0;
        } else if (speedY > 0) {
            if (solid(boxLeft, bottom - 1) || solid(boxRight, bottom - 1)) {
                posY -= (bottom - 1) % map.tileHeight + 1;
                landed = true;
            }
            for (int i = MainScreen.bridgeCount; --i >= 0 && !landed;) {
                Actor bridge = MainScreen.bridges[i];
                int bridgeTop = bridge.posY + bridge.box[1];
                int bridgeLeft = bridge.posX + bridge.box[0];
                if (bottom - speedY <= bridgeTop && bottom >= bridgeTop && boxLeft < bridgeLeft + bridge.box[2] && boxRight >= bridgeLeft) {
                    posY -= bottom - bridgeTop;
                    landed = true;
                    platform = bridge;
                }
            }
            if (landed) {
                speedY = 0;
            }
        }

        if (request == 4) {
            boolean atSwitch = false;
            for (int i = MainScreen.switchCount; --i >= 0;) {
                atSwitch |= view.collides(MainScreen.switches[i].view);
            }
            if (!atSwitch && MainScreen.stoneCount == 0) {
                Actor stone = create(stoneKind, posX + (facing ? 0 : box[2]), posY + box[1] + box[3] / 2);
                stone.facing = facing;
                MainScreen.stones = MainScreen.appendActor(MainScreen.stones, MainScreen.stoneCount++, stone);
            }
        }

        if (mode != 8) {
            mode = landed ? (dx != 0 ? 1 : 0) : 2;
        }
        setAnim(mode);
        animateStep();
        show();
        if (posY > map.pixelHeight) {
            die();
            return;
        }
        for (int i = MainScreen.monsterCount; --i >= 0 && mode != 8;) {
            Actor monster = MainScreen.monsters[i];
            if (monster.visible && view.collides(monster.view)) {
                if (strength == 0) {
                    die();
                    return;
                }
                strength--;
                mode = 8;
                hurtTime = Clock.now;
                speedY = -4;
                facing = monster.posX < posX;
                resetAll();
                GameScreen.vibrate();
                if (MainScreen.optionSound && MainScreen.soundOn) {
                    Clock.playSound(2);
                }
            }
        }
    }

    /**
     * A monster walks 1 px and turns at walls and at edges.
     */
    void tick() {
        if (mode == 3) {
            return;
        }
        int ahead = facing ? posX + box[0] - 1 : posX + box[0] + box[2];
        int feet = posY + box[1] + box[3];
        if (solid(ahead, feet - 1) || !solid(ahead, feet)) {
            facing = !facing;
        } else {
            posX += facing ? -1 : 1;
        }
        setAnim(facing ? 1 : 0);
        animateStep();
        show();
        visible = inView();
    }

    /**
     * A thrown stone flies until a wall, a live monster or the view's edge, then removes itself;
     * a monster it hits is defeated.
     */
    void step() {
        posX += facing ? -4 : 4;
        show();
        boolean hit = posX + box[0] < MainScreen.viewX || posX + box[0] + box[2] > MainScreen.viewRight
            || solid(posX + box[0] + box[2] / 2, posY + box[1] + box[3] / 2);
        for (int i = MainScreen.monsterCount; --i >= 0 && !hit;) {
            Actor monster = MainScreen.monsters[i];
            if (monster.visible && view.collides(monster.view)) {
                monster.mode = 3;
                monster.visible = false;
                defeated++;
                MainScreen.effects = MainScreen.appendActor(MainScreen.effects, MainScreen.effectCount++, create(flashKind, monster.posX, monster.posY));
                hit = true;
            }
        }
        if (hit) {
            MainScreen.stoneCount = MainScreen.removeActor(MainScreen.stones, MainScreen.stoneCount, this);
        }
    }

    /**
     * An effect plays its animation once, then removes itself.
     */
    void effectTick() {
        if (animateStep()) {
            MainScreen.effectCount = MainScreen.removeActor(MainScreen.effects, MainScreen.effectCount, this);
            return;
        }
        show();
    }

    /**
     * A bonus, touched by the hero, adds its index to copper, leaves a sparkle and removes itself.
     */
    void animate() {
        spin();
        if (visible && view.collides(MainScreen.hero.view)) {
            copper += index;
            MainScreen.effects = MainScreen.appendActor(MainScreen.effects, MainScreen.effectCount++, create(sparkleKind, posX, posY));
            if (MainScreen.optionSound && MainScreen.soundOn) {
                Clock.playSound(1);
            }
            MainScreen.bonusCount = MainScreen.removeActor(MainScreen.bonuses, MainScreen.bonusCount, this);
        }
    }

    void spin() {
        animateStep();
        show();
        visible = inView();
    }

    /**
     * A switch, touched with action pressed during play, hands MainScreen the sequence that moves
     * its bridge; the press is used up.
     */
    void react() {
        setAnim(mode);
        show();
        visible = inView();
        if (MainScreen.state == 2 && action && view.collides(MainScreen.hero.view)) {
            action = false;
            MainScreen.activeActor = this;
            MainScreen.animStep = 0;
            MainScreen.state = 10;
        }
    }

    /**
     * A bridge travels index px sideways from home in mode 4, back home in mode 0, carrying the
     * hero that stands on it.
     */
    void move() {
        int target = home + (mode == 4 ? index : 0);
        int dx = target > posX ? Math.min(2, target - posX) : -Math.min(2, posX - target);
        posX += dx;
        if (MainScreen.hero.platform == this) {
            MainScreen.hero.posX += dx;
        }
        setAnim(dx != 0 ? 9 : 0);
        spin();
    }
}
