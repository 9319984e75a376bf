/*
 * Models one grid-based tank unit: stats looked up per kind, drawing relative to a camera, key and
 * pointer input, enemy AI, tile-aware movement and firing of projectiles. Each tick update()
 * counts down timers, derives the hit box from the facing, and lets a path, the AI or the last
 * input set direction, queuedDirection and state. It then checks the tiles under the unit and
 * calls tryMove. The input handlers only write those same three fields, so their effect shows up
 * on the next update(). Positions are world pixels on a 20-pixel grid that indexes the GameEngine
 * layers, and static bonus, marker and cached-target fields are shared by every instance.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class Creature {
    /**
     * Top-left corner in world pixels; draw() subtracts the camera, and dividing by 20 gives the
     * grid cell.
     */
    public int posX;
    public int posY;
    /**
     * Size of one frame of the kind's sprite sheet; the height is a third of the image height
     * because the sheet stacks three frames, with 0 and 1 used while moving and 2 while firing.
     */
    public int frameWidth;
    public int frameHeight;
    /**
     * The frame size with width and height swapped while facing left or right, recomputed at the
     * start of each update().
     */
    public int hitWidth;
    public int hitHeight;
    /**
     * Index 0..17 into the per-kind tables, which each hold 18 entries; any other value throws
     * when a table is read.
     */
    public byte kind;
    /**
     * Taken from instanceCount at construction, so each new Creature gets the next number; setKind
     * keeps it.
     */
    public int serial;
    public static int instanceCount;
    /**
     * Pixels covered by one tryMove step, overwritten from speedTable whenever the kind is set.
     */
    public int speed = 5;
    /**
     * Source frame row in the sprite sheet: toggles 0/1 while moving, is set to 2 by attack() and
     * goes back to 0 after one draw.
     */
    private int animFrame;
    public int state = -1;      // -1=idle, 0=moving, 1=firing
    /**
     * The same value is passed to drawRegion as the MIDP Sprite transform: 0 none, 3 rotate 180, 5
     * rotate 90, 6 rotate 270, so the sheet is drawn facing up and rotated for the other
     * directions.
     */
    public byte direction = 0;  // 0=Up,3=Down,5=Right,6=Left
    public boolean isAlly = true;
    /**
     * The direction tryMove steps in while state is 0 or 1; -1 matches no case in tryMove, so the
     * unit stays put.
     */
    public byte queuedDirection = -1;
    /**
     * Set by checkTile while the unit's centre is on base tile 40; while it is set, update() moves
     * in direction every tick whatever the state, and direction input is ignored.
     */
    public boolean onSpecialTile = false;
    /**
     * Ticks left of the shield overlay; allies start with 100 and update() removes one per tick.
     */
    public int shieldTimer = 0;
    private int flashFrame = 0;
    public int maxHp;
    public int hp;
    /**
     * Remaining draws in which the health bar is shown; drawHealthBar removes one per draw.
     */
    public byte healthBarTimer;
    /**
     * Base defence per kind, filled in the static block below.
     */
    private static byte[] defenceTable;
    /**
     * Entry 12 of the defence table is never assigned and stays 0.
     */
    private static final int[] attackTable;

    static {
        // The 18 slots match the kind range 0..17.
        byte[] t = new byte[18];
        t[0] = 8;
        t[1] = 18;
        t[2] = 26;
        t[3] = 34;

        t[4] = 7;
        t[5] = 17;
        t[6] = 25;
        t[7] = 33;

        t[8] = 40;
        t[9] = 50;
        t[10] = 60;
        t[11] = 70;

        t[13] = 8;
        t[14] = 16;
        t[15] = 32;
        t[16] = 44;
        t[17] = 55;
        defenceTable = t;

        // Base attack per kind, also handed to every projectile the unit fires.
        attackTable = new int[]{13, 19, 35, 70, 14, 22, 38, 80, 40, 50, 70, 100, 10, 20, 30, 40, 50, 80};
    }

    /**
     * Base hit points per kind, raised for enemies by twice their bonus sum.
     */
    private static final int[] maxHpTable = {100, 120, 140, 200, 115, 135, 155, 175, 130, 150, 180, 250, 100, 120, 130, 140, 150, 200};
    /**
     * Pixels per step per kind; public so other code can read the same values.
     */
    public static final byte[] speedTable = {5, 5, 6, 6, 7, 7, 8, 8, 10, 10, 10, 10, 5, 5, 6, 6, 7, 7};
    /**
     * Added to every enemy built or re-kinded after they are set; creatures that already exist
     * keep the values they copied.
     */
    public static int sharedAttackBonus;
    public static int sharedDefenceBonus;
    /**
     * The unit's own copy of the shared bonuses, 0 for a newly built ally, used for maxHp and for
     * the stack icons in drawStack.
     */
    public int attackBonus;
    public int defenceBonus;
    public int defence;
    public int attackPower;
    /**
     * While positive, draw() adds the image 155 overlay; nothing in this class counts it down.
     */
    public byte auraTimer;
    public byte poisonDamage;
    public byte auraFrame;
    /**
     * Frame row 0..2 of marker image 160, advanced on every draw.
     */
    public byte spriteRow;
    /**
     * Static, so every construction overwrites it from image 160 for all units.
     */
    public static byte markerWidth;
    public static byte markerHeight;
    /**
     * When set, update() walks a path to the selected cell, and reachedGoal places a tower next to
     * that cell.
     */
    public boolean chasing = false;
    /**
     * Shots in hand, at most 8; attack() spends one and update() restores one at a time.
     */
    private byte charges = 8;
    /**
     * Countdown between regains: it is reset to 5 and counts down to 0, so a charge returns every
     * sixth tick.
     */
    private byte regenTimer;
    /**
     * Set to 0 by tryMove when an enemy in game mode 1 runs into tile 94 or 95.
     */
    public byte bumpDirection = -1;
    /**
     * Set by a pointer tap outside the unit; update() then follows a path to GameEngine's selected
     * cell until the last waypoint clears it.
     */
    public boolean following = false;
    public boolean firing = false;
    /**
     * Countdown from 10 used by wander() to pace direction changes and shot rolls.
     */
    private int thinkTimer = 0;
    /**
     * Enemy behaviour chosen in chooseAction: 0 wander, 1 follow the cached target, 2 approach, 3
     * attack on sight; allies keep -1, which matches no case.
     */
    public byte aiMode = -1;
    /**
     * Waypoints as [row, column] grid cells from Pathfinder; null means there is no path and
     * followPath will build one.
     */
    public int[][] path = null;
    public boolean pathDone = false;
    /**
     * Index of the waypoint currently steered toward; followPath never moves it past the last
     * entry.
     */
    private int pathIndex = 0;
    /**
     * Read by followPath as the goal row and column for modes 2 and 3.
     */
    public int targetX;
    public int targetY;
    /**
     * Counts 10 down to 0 between targeting refreshes in approach and attackOnSight, and also
     * times the shots in attackOnSight.
     */
    private int fireCooldown;
    public boolean hasTarget;
    /**
     * Static, so every mode-1 enemy heads for the same cell; it is looked up again whenever one of
     * them has no path.
     */
    private static int cachedTargetX = -1;
    private static int cachedTargetY = -1;

    /**
     * kind must be 0..17. Allies get a 100-tick shield and no bonuses. Enemies get an AI mode and
     * the shared bonuses. Example: an enemy of kind 3 with both shared bonuses at 10 gets defence
     * 34+10 = 44, attack 70+10 = 80 and maxHp 200 + 20*2 = 240.
     */
    public Creature(int kind, boolean isAlly) {
        this.following = false;
        this.kind = (byte) kind;
        this.isAlly = isAlly;
        this.defence = defenceTable[kind];
        this.attackPower = attackTable[kind];
        this.speed = speedTable[kind];
        if (this.isAlly) this.shieldTimer = 100;
        else {
            // Kind 17 always approaches. Other enemies attack on sight when randomInRange(0, 100)
            // returns 40 or less, and otherwise wander.
            if (kind == 17) this.aiMode = 2;
            else if (DrawUtil.randomInRange(0, 100) <= 40) this.aiMode = 3;
            else this.aiMode = 0;
            this.defence += sharedDefenceBonus;
            this.attackPower += sharedAttackBonus;
            this.attackBonus = sharedAttackBonus;
            this.defenceBonus = sharedDefenceBonus;
        }
        // Post-increment: this unit gets the old count and the next unit gets one more.
        this.serial = instanceCount++;
        this.maxHp = maxHpTable[kind] + (this.attackBonus + this.defenceBonus) * 2;
        this.hp = this.maxHp;
        // Kinds below 12 load their image through getImage before reading its size. Kinds 12 and
        // up read the stored size directly. Both branches take a third of the height as one frame.
        if (kind >= 12) {
            this.frameWidth = ImageManager.imageWidths[ImageManager.tankIndices[kind]];
            this.frameHeight = ImageManager.imageHeights[ImageManager.tankIndices[kind]] / 3;
        } else {
            ImageManager.getImage(ImageManager.tankIndices[kind]);
            this.frameWidth = ImageManager.imageWidths[ImageManager.tankIndices[kind]];
            this.frameHeight = ImageManager.imageHeights[ImageManager.tankIndices[kind]] / 3;
        }
        // Marker size is static and refreshed on every construction from image 160, which holds
        // three stacked frames.
        markerWidth = (byte) ImageManager.imageWidths[160];
        markerHeight = (byte) (ImageManager.imageHeights[160] / 3);
    }

    /**
     * Re-applies every per-kind stat as the constructor does, with a 30 rather than 40 threshold
     * for attack-on-sight, and refills hp. The serial is unchanged. For an ally the bonus fields
     * keep their earlier values, so maxHp still includes them.
     */
    public final void setKind(int kind) {
        this.kind = (byte) kind;
        this.defence = defenceTable[kind];
        this.attackPower = attackTable[kind];
        this.speed = speedTable[kind];
        if (this.isAlly) this.shieldTimer = 100;
        else {
            if (kind == 17) this.aiMode = 2;
            else if (DrawUtil.randomInRange(0, 100) <= 30) this.aiMode = 3;
            else this.aiMode = 0;
            this.defence += sharedDefenceBonus;
            this.attackPower += sharedAttackBonus;
            this.attackBonus = sharedAttackBonus;
            this.defenceBonus = sharedDefenceBonus;
        }
        this.maxHp = maxHpTable[kind] + (this.attackBonus + this.defenceBonus) * 2;
        this.hp = this.maxHp;
        if (kind >= 12) {
            this.frameWidth = ImageManager.imageWidths[ImageManager.tankIndices[kind]];
            this.frameHeight = ImageManager.imageHeights[ImageManager.tankIndices[kind]] / 3;
        } else {
            ImageManager.getImage(ImageManager.tankIndices[kind]);
            this.frameWidth = ImageManager.imageWidths[ImageManager.tankIndices[kind]];
            this.frameHeight = ImageManager.imageHeights[ImageManager.tankIndices[kind]] / 3;
        }
    }

    /**
     * Translates by the negative camera so world coordinates can be drawn directly. The
     * translation is undone at the end, so calls made in between must not leave the origin
     * changed.
     */
    public final void draw(Graphics g, int camX, int camY) {
        g.translate(-camX, -camY);
        // The clip rectangle starts at the camera and spans 176 by 208 world pixels, so parts of
        // the unit outside that area are not drawn.
        g.setClip(camX, camY, 176, 208);
        if (this.kind < 12) {
            // A null image slot is loaded again through getImage and the frame size refreshed
            // before drawing, so kinds below 12 survive an image being dropped.
            if (ImageManager.images[ImageManager.tankIndices[this.kind]] == null) {
                ImageManager.getImage(ImageManager.tankIndices[this.kind]);
                this.frameWidth = ImageManager.imageWidths[ImageManager.tankIndices[this.kind]];
                this.frameHeight = ImageManager.imageHeights[ImageManager.tankIndices[this.kind]] / 3;
            }
            g.drawRegion(ImageManager.images[ImageManager.tankIndices[this.kind]], 0, this.animFrame * this.frameHeight, this.frameWidth, this.frameHeight, this.direction, this.posX, this.posY, 0);
            if (this.shieldTimer > 0) {
                // Image 142 holds four frames side by side. Shift has lower precedence than minus,
                // so the overlay is centred as (hitWidth - shieldWidth) >> 1; for example,
                // hitWidth 24 and shieldWidth 20 put it 2 px in.
                int shieldWidth = ImageManager.imageWidths[142] >> 2;
                // The negative x offset selects a frame. With a frame width of 20 and flashFrame 2
                // the strip is shifted by -40, showing the third frame.
                DrawUtil.drawClippedImage(g, ImageManager.images[142], this.posX + (this.hitWidth - shieldWidth >> 1), this.posY + (this.hitHeight - ImageManager.imageHeights[142] >> 1), shieldWidth, ImageManager.imageHeights[142], -this.flashFrame * shieldWidth, 0);
                this.flashFrame = ++this.flashFrame > 3 ? 0 : this.flashFrame;
            }
        } else {
            g.drawRegion(ImageManager.images[ImageManager.tankIndices[this.kind]], 0, this.animFrame * this.frameHeight, this.frameWidth, this.frameHeight, this.direction, this.posX, this.posY, 0);
        }
        // While moving, two markers are drawn just outside the trailing edge, 2 px in from each
        // side. Facing up they go below the sprite, facing down above it, facing right to its left
        // and facing left to its right. The sideways cases use frameHeight as the horizontal
        // extent because the sprite is rotated.
        if (this.state == 0) {
            g.setClip(camX, camY, 176, 208);
            switch (this.direction) {
                case 0:
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + 2, this.posY + this.frameHeight, 0);
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + this.frameWidth - 2 - markerWidth, this.posY + this.frameHeight, 0);
                    break;
                case 3:
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + 2, this.posY - markerHeight, 0);
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + this.frameWidth - 2 - markerWidth, this.posY - markerHeight, 0);
                    break;
                case 5:
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX - markerHeight, this.posY + 2, 0);
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX - markerHeight, this.posY + this.frameWidth - 2 - markerWidth, 0);
                    break;
                case 6:
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + this.frameHeight, this.posY + 2, 0);
                    g.drawRegion(ImageManager.images[160], 0, this.spriteRow * markerHeight, markerWidth, markerHeight, this.direction, this.posX + this.frameHeight, this.posY + this.frameWidth - 2 - markerWidth, 0);
                    break;
            }
        }
        // The marker frame cycles 0, 1, 2 on every draw, including when no markers are shown.
        this.spriteRow = (byte) (++this.spriteRow > 2 ? 0 : this.spriteRow);
        // Same four-frame layout and centring as the shield, using image 155.
        if (this.auraTimer > 0) {
            int auraWidth = ImageManager.imageWidths[155] >> 2;
            DrawUtil.drawClippedImage(g, ImageManager.images[155], this.posX + (this.hitWidth - auraWidth >> 1), this.posY + (this.hitHeight - ImageManager.imageHeights[155] >> 1), auraWidth, ImageManager.imageHeights[155], -this.auraFrame * auraWidth, 0);
            this.auraFrame = (byte) (++this.auraFrame > 3 ? 0 : this.auraFrame);
        }
        // Sets the frame back after the firing frame 2 has been drawn once; state stays 1.
        if (this.state == 1) this.animFrame = 0;
        this.drawHealthBar(g);
        this.drawStack(g);
        g.translate(camX, camY);
    }

    /**
     * Draws one image 164 icon per 10 points of combined bonus, at most 4, stacked down the right
     * edge of the frame. Example: bonuses 15 and 20 give 35/10 = 3 icons at heights 0, 1 and 2
     * icon-heights below posY.
     */
    private void drawStack(Graphics g) {
        int stack = (this.defenceBonus + this.attackBonus) / 10;
        // Below 10 combined bonus points no icon is drawn.
        if (stack == 0) return;
        if (stack > 4) stack = 4;
        int i = stack;
        while (i > 0) {
            g.setClip(this.posX + this.frameWidth, this.posY + ImageManager.imageHeights[164] * (i - 1), ImageManager.imageWidths[164], ImageManager.imageHeights[164]);
            g.drawImage(ImageManager.images[164], this.posX + this.frameWidth, this.posY + ImageManager.imageHeights[164] * (i - 1), 0);
            --i;
        }
    }

    /**
     * The bar is 30 px wide, centred over the hit box and 5 px above it, and the fill is in
     * proportion to hp. Example: hp 60 of maxHp 120 fills 30*60/120 = 15 px.
     */
    private void drawHealthBar(Graphics g) {
        if (this.healthBarTimer > 0) {
            // 31 px wide because drawRect covers width + 1 pixels, so the outline's right edge
            // needs that extra column.
            g.setClip(this.posX + (this.hitWidth - 30 >> 1), this.posY - 5, 31, 5);
            g.setColor(14882326);
            g.fillRect(this.posX + (this.hitWidth - 30 >> 1), this.posY - 5, 30 * this.hp / this.maxHp, 4);
            g.setColor(13436116);
            g.drawRect(this.posX + (this.hitWidth - 30 >> 1), this.posY - 5, 30, 4);
            --this.healthBarTimer;
        }
    }

    /**
     * Order matters: the hit box must match the facing before path sampling, tile checks and
     * tryMove use it, and tile checks run before the move so a unit leaving tile 40 is stopped
     * first.
     */
    public final void update() {
        // Charge regain is paced by regenTimer; it runs every tick, even when nothing is fired.
        if (this.regenTimer > 0) --this.regenTimer;
        else {
            if (this.charges < 8) ++this.charges;
            this.regenTimer = 5;
        }
        if (this.shieldTimer > 0) --this.shieldTimer;
        // Left and right facings draw the sheet rotated 90 degrees, so the hit box swaps the
        // frame's width and height.
        switch (this.direction) {
            case 0:
            case 3:
                this.hitWidth = this.frameWidth;
                this.hitHeight = this.frameHeight;
                break;
            case 5:
            case 6:
                this.hitWidth = this.frameHeight;
                this.hitHeight = this.frameWidth;
        }
        // A pointer-started walk or a chase to GameEngine's selected cell takes priority over the
        // AI.
        if (this.following) this.followPath(GameEngine.selectedRow, GameEngine.selectedCol);
        else if (this.chasing) this.followPath(GameEngine.selectedRow, GameEngine.selectedCol);
        else this.chooseAction();
        // Only a moving or firing unit checks the base tile under its centre and the object tiles
        // under its corners.
        switch (this.state) {
            case 0:
            case 1:
                this.checkTile(this.posX + this.hitWidth / 2, this.posY + this.hitHeight / 2);
                this.clearTiles();
        }
        // On tile 40 the unit keeps moving in its facing direction, even when idle, and skips
        // animation and queuedDirection.
        if (this.onSpecialTile) {
            this.tryMove(this.direction);
            return;
        }
        // The animation advances only while moving; tryMove uses queuedDirection, which is -1
        // after a key release.
        switch (this.state) {
            case 0:
            case 1:
                this.nextFrame();
                this.tryMove(this.queuedDirection);
        }
    }

    /**
     * A chase is cancelled before the switch, so one direction key both ends the chase and starts
     * the new move.
     */
    public final void handleKeyPress() {
        if (this.chasing) this.stopChasing();
        // Each case pairs a negative device key code with the matching MIDP digit key.
        switch (GameCanvas.lastKey) {
            // Fire key: attack() spends a charge or picks up or builds, depending on the kind.
            case -5:
            case Canvas.KEY_NUM5:
                this.attack();
                return;
            case -4:
            case Canvas.KEY_NUM6:
                // Direction keys are ignored on tile 40, where the unit keeps its forced movement.
                if (this.onSpecialTile) return;
                this.direction = 5;
                this.queuedDirection = 5;
                this.state = 0;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (this.onSpecialTile) return;
                this.direction = 6;
                this.queuedDirection = 6;
                this.state = 0;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (this.onSpecialTile) return;
                this.direction = 3;
                this.queuedDirection = 3;
                this.state = 0;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.onSpecialTile) return;
                this.direction = 0;
                this.queuedDirection = 0;
                this.state = 0;
                return;
            default:
        }
    }

    /**
     * Releases move the unit back to idle only when they match what is queued.
     */
    public final void handleKeyRelease() {
        switch (GameCanvas.lastKeyReleased) {
            case -5:
            case Canvas.KEY_NUM5:
                // Releasing fire while on tile 40 goes back to moving rather than idle, so the
                // forced movement keeps its animation.
                if (this.onSpecialTile) {
                    this.state = 0;
                    return;
                }
                this.state = -1;
                return;
            case -4:
            case Canvas.KEY_NUM6:
                if (this.onSpecialTile) return;
                // The queue is cleared only when the released key is the queued one. Example: hold
                // 6 (right), press 8 (queued 3), release 6, and the unit keeps moving down.
                if (this.queuedDirection != 5) return;
                this.queuedDirection = -1;
                this.state = -1;
                return;
            case -3:
            case Canvas.KEY_NUM4:
                if (this.onSpecialTile) return;
                if (this.queuedDirection != 6) return;
                this.queuedDirection = -1;
                this.state = -1;
                return;
            case -2:
            case Canvas.KEY_NUM8:
                if (this.onSpecialTile) return;
                if (this.queuedDirection != 3) return;
                this.queuedDirection = -1;
                this.state = -1;
                return;
            case -1:
            case Canvas.KEY_NUM2:
                if (this.onSpecialTile) return;
                if (this.queuedDirection != 0) return;
                this.queuedDirection = -1;
                this.state = -1;
                return;
        }
    }

    /**
     * px and py are screen pixels. The selected cell is worked out first for every tap, from world
     * coordinates over 20. Example: py 50 with cameraY 100 gives row 150/20 = 7.
     */
    public final void handlePointer(int px, int py) {
        GameEngine.selectedRow = (py + GameEngine.cameraY) / 20;
        GameEngine.selectedCol = (px + GameEngine.cameraX) / 20;
        // A tap inside the hit box changes facing or attacks but never starts movement.
        if (px >= this.posX - GameEngine.cameraX && py >= this.posY - GameEngine.cameraY && px <= this.posX - GameEngine.cameraX + this.hitWidth && py <= this.posY - GameEngine.cameraY + this.hitHeight) {
            if (this.onSpecialTile) {
                this.attack();
                return;
            }
            // Each edge band is 5 px deep and stops 5 px short of the corners, so corner taps
            // match no band and fall through to attack(). The bands are tried in the order top,
            // bottom, left, right.
            if (px >= this.posX - GameEngine.cameraX + 5 && py >= this.posY - GameEngine.cameraY && px <= this.posX - GameEngine.cameraX + this.hitWidth - 5 && py <= this.posY - GameEngine.cameraY + 5) {
                this.direction = 0;
                return;
            }
            if (px >= this.posX - GameEngine.cameraX + 5 && py >= this.posY - GameEngine.cameraY + this.hitHeight - 5 && px <= this.posX - GameEngine.cameraX + this.hitWidth - 5 && py <= this.posY - GameEngine.cameraY + this.hitHeight) {
                this.direction = 3;
                return;
            }
            if (px >= this.posX - GameEngine.cameraX && py >= this.posY - GameEngine.cameraY + 5 && px <= this.posX - GameEngine.cameraX + 5 && py <= this.posY - GameEngine.cameraY + this.hitHeight - 5) {
                this.direction = 6;
                return;
            }
            if (px >= this.posX - GameEngine.cameraX + this.hitWidth - 5 && py >= this.posY - GameEngine.cameraY + 5 && px <= this.posX - GameEngine.cameraX + this.hitWidth && py <= this.posY - GameEngine.cameraY + this.hitHeight - 5) {
                this.direction = 5;
                return;
            }
            // A tap in the middle of the unit fires.
            this.attack();
            return;
        }
        // Setting lastKey to KEY_NUM2 makes stopChasing's switch match, so a tap away from the
        // unit always ends a chase and starts nothing else.
        if (this.chasing) {
            GameCanvas.lastKey = Canvas.KEY_NUM2;
            this.stopChasing();
            return;
        }
        if (this.onSpecialTile) return;
        // The walk to the tapped cell starts only when GameEngine.canEnterCell() agrees; update()
        // then paths there.
        if (GameEngine.canEnterCell()) this.following = true;
    }

    public final void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * For each direction it probes both corners of the leading edge one step ahead. If both read
     * -2 it takes the full step. Otherwise it snaps flush to the grid and may slide 1 px sideways
     * to ease round corners. Unknown directions such as -1 do nothing.
     */
    public final void tryMove(int dir) {
        switch (dir) {
            case 0: {
                // When checkCollision returns the same direction being moved in, the step is
                // skipped completely.
                if (GameEngine.checkCollision(this) == 0) return;
                int next = this.posY - this.speed;
                int tileId;
                // Thanks to the && short-circuit, tileId holds the first probe if that failed and
                // the second probe otherwise; that is the tile tested below.
                if ((tileId = GameEngine.getTileAt(this.posX, next)) == -2 && (tileId = GameEngine.getTileAt(this.posX + this.hitWidth - 1, next)) == -2) {
                    this.posY -= this.speed;
                    return;
                }
                // In game mode 1 an enemy stopped by tile 94 or 95 stays where it is, without
                // snapping, and records the bump.
                if (GameEngine.gameMode == 1 && !this.isAlly) {
                    switch (tileId) {
                        case 94:
                        case 95:
                            this.bumpDirection = 0;
                            return;
                    }
                }
                // Integer division truncates toward zero, so a negative next would otherwise snap
                // to 20. For example, next = -3 gives -3/20*20 + 20 = 20; the clamp pins posY to 0
                // instead.
                if (next < 0) {
                    this.posY = 0;
                } else {
                    // Puts the top edge on the bottom of the blocked row. Example: posY 43, speed
                    // 5, next 38, so 38/20*20 + 20 = 40.
                    this.posY = next / 20 * 20 + 20;
                }
                // A snap against a blocking tile also ends any forced movement from tile 40.
                this.onSpecialTile = false;
                // After snapping upward, it shifts 1 px left when the cell above the left edge and
                // the pixel just left of it are both open, and otherwise 1 px right on the same
                // test at the right edge.
                if (GameEngine.getTileAt(this.posX, this.posY - this.speed) == -2 && GameEngine.getTileAt(this.posX - 1, this.posY) == -2) {
                    --this.posX;
                    return;
                }
                if (GameEngine.getTileAt(this.posX + this.hitWidth, this.posY - this.speed) == -2 && GameEngine.getTileAt(this.posX + this.hitWidth, this.posY) == -2) {
                    ++this.posX;
                    return;
                }
                break;
            }
            case 3: {
                if (GameEngine.checkCollision(this) == 3) return;
                // The probe is one step past the bottom edge.
                int next = this.posY + this.hitHeight + this.speed;
                int tileId;
                if ((tileId = GameEngine.getTileAt(this.posX, next)) == -2 && (tileId = GameEngine.getTileAt(this.posX + this.hitWidth - 1, next)) == -2) {
                    this.posY += this.speed;
                    return;
                }
                if (GameEngine.gameMode == 1 && !this.isAlly) {
                    switch (tileId) {
                        case 94:
                        case 95:
                            this.bumpDirection = 0;
                            return;
                    }
                }
                // Places the top edge 20 px above the blocked row. Example: posY 17, hitHeight 20,
                // speed 5, next 42, so 40 - 20 = 20.
                this.posY = next / 20 * 20 - 20;
                this.onSpecialTile = false;
                // Same sideways slide as moving up, probed below the bottom edge.
                if (GameEngine.getTileAt(this.posX, this.posY + this.hitHeight + this.speed) == -2 && GameEngine.getTileAt(this.posX - 1, this.posY + this.hitHeight) == -2) {
                    --this.posX;
                    return;
                }
                if (GameEngine.getTileAt(this.posX + this.hitWidth, this.posY + this.hitHeight + this.speed) == -2 && GameEngine.getTileAt(this.posX + this.hitWidth, this.posY + this.hitHeight - this.speed) == -2) {
                    ++this.posX;
                    return;
                }
                break;
            }
            case 5: {
                if (GameEngine.checkCollision(this) == 5) return;
                // The probe is one step past the right edge.
                int next = this.posX + this.hitWidth + this.speed;
                int tileId;
                if ((tileId = GameEngine.getTileAt(next, this.posY)) == -2 && (tileId = GameEngine.getTileAt(next, this.posY + this.hitHeight - 1)) == -2) {
                    this.posX += this.speed;
                    break;
                }
                if (GameEngine.gameMode == 1 && !this.isAlly) {
                    switch (tileId) {
                        case 94:
                        case 95:
                            this.bumpDirection = 0;
                            return;
                    }
                }
                // Puts the left edge 20 px before the blocked column, so the right edge meets it
                // when hitWidth is 20. Example: posX 37, hitWidth 20, speed 5 gives next 62, so 60
                // - 20 = 40.
                this.posX = next / 20 * 20 - 20;
                this.onSpecialTile = false;
                // After snapping, it shifts 1 px up or down when the matching side of the column
                // ahead is open.
                if (GameEngine.getTileAt(this.posX + this.hitWidth + this.speed, this.posY) == -2 && GameEngine.getTileAt(this.posX + this.hitWidth, this.posY - 1) == -2) {
                    --this.posY;
                    return;
                }
                if (GameEngine.getTileAt(this.posX + this.hitWidth + this.speed, this.posY + this.hitHeight) == -2 && GameEngine.getTileAt(this.posX + this.hitWidth - this.speed, this.posY + this.hitHeight) == -2) {
                    ++this.posY;
                    return;
                }
                break;
            }
            case 6: {
                if (GameEngine.checkCollision(this) == 6) return;
                // The probe is one step past the left edge.
                int next = this.posX - this.speed;
                int tileId;
                if ((tileId = GameEngine.getTileAt(next, this.posY)) == -2 && (tileId = GameEngine.getTileAt(next, this.posY + this.hitHeight - 1)) == -2) {
                    this.posX -= this.speed;
                    return;
                }
                if (GameEngine.gameMode == 1 && !this.isAlly) {
                    switch (tileId) {
                        case 94:
                        case 95:
                            this.bumpDirection = 0;
                            return;
                    }
                }
                // Same clamp as moving up. Without it a negative next would truncate toward zero
                // and snap to 20.
                if (next < 0) {
                    this.posX = 0;
                } else {
                    // Puts the left edge on the right side of the blocked column. Example: posX
                    // 43, speed 5 gives next 38, so 38/20*20 + 20 = 40.
                    this.posX = next / 20 * 20 + 20;
                }
                this.onSpecialTile = false;
                // Same 1 px vertical slide, probed left of the left edge.
                if (GameEngine.getTileAt(this.posX - this.speed, this.posY) == -2 && GameEngine.getTileAt(this.posX, this.posY - 1) == -2) {
                    --this.posY;
                    return;
                }
                if (GameEngine.getTileAt(this.posX - this.speed, this.posY + this.hitHeight) == -2 && GameEngine.getTileAt(this.posX, this.posY + this.hitHeight) == -2) {
                    ++this.posY;
                    return;
                }
                break;
            }
        }
    }

    /**
     * While moving, the frame alternates 0, 1, 0, 1. While firing it is left alone, so frame 2
     * from attack() stays until draw() clears it.
     */
    public final void nextFrame() {
        switch (this.state) {
            case 0: {
                this.animFrame = ++this.animFrame > 1 ? 0 : this.animFrame;
            }
            case 1:
        }
    }

    /**
     * x and y are the pixel centre of the hit box. Points off the map change nothing, including
     * the onSpecialTile flag.
     */
    public final void checkTile(int x, int y) {
        int r;
        int c = x / 20;
        if ((r = y / 20) < 0 || r >= GameEngine.mapRows || c < 0 || c >= GameEngine.mapCols) return;
        switch (GameEngine.baseLayer[r][c]) {
            case 40: {
                this.onSpecialTile = true;
                return;
            }
        }
        // Leaving tile 40 stops the unit completely, so movement forced by that tile ends on the
        // first other cell.
        if (!this.onSpecialTile) return;
        this.onSpecialTile = false;
        this.queuedDirection = -1;
        this.state = -1;
    }

    /**
     * Checks the object-layer cells under the four corners of the hit box, in the order top-left,
     * top-right, bottom-left, bottom-right. For each cell where isAtCellForUnit agrees and the
     * tile is 51, 52 or 53 it calls checkChainAt. A corner off the map stops the rest of the
     * checks. Note that row holds the column index and col the row index.
     */
    private void clearTiles() {
        int col;
        int row = this.posX / 20;
        if ((col = this.posY / 20) < 0 || row < 0 || col >= GameEngine.mapRows) return;
        if (row >= GameEngine.mapCols) return;
        byte tile = GameEngine.objectLayer[col][row];
        // The tile is read before isAtCellForUnit, so the switch tests the tile as it was before
        // that call.
        boolean hasMonster = GameEngine.isAtCellForUnit(this, col, row);
        if (hasMonster) {
            switch (tile) {
                case 51:
                case 52:
                case 53: {
                    GameEngine.checkChainAt(col, row, 0);
                }
                default:
            }
        }
        // A box that sits inside one column or row checks the same cell more than once.
        row = (this.posX + this.hitWidth - 1) / 20;
        if ((col = this.posY / 20) >= 0) {
            if (row >= 0) {
                if (col >= GameEngine.mapRows) return;
                if (row >= GameEngine.mapCols) return;
                byte tile2 = GameEngine.objectLayer[col][row];
                hasMonster = GameEngine.isAtCellForUnit(this, col, row);
                if (hasMonster) {
                    switch (tile2) {
                        case 51:
                        case 52:
                        case 53: {
                            GameEngine.checkChainAt(col, row, 0);
                        }
                        default:
                    }
                }
                row = this.posX / 20;
                if ((col = (this.posY + this.hitHeight - 1) / 20) >= 0) {
                    if (row >= 0) {
                        if (col >= GameEngine.mapRows) return;
                        if (row >= GameEngine.mapCols) return;
                        byte tile3 = GameEngine.objectLayer[col][row];
                        hasMonster = GameEngine.isAtCellForUnit(this, col, row);
                        if (hasMonster) {
                            switch (tile3) {
                                case 51:
                                case 52:
                                case 53: {
                                    GameEngine.checkChainAt(col, row, 0);
                                }
                                default:
                            }
                        }
                        row = (this.posX + this.hitWidth - 1) / 20;
                        if ((col = (this.posY + this.hitHeight - 1) / 20) >= 0) {
                            if (row >= 0) {
                                if (col >= GameEngine.mapRows) return;
                                if (row >= GameEngine.mapCols) return;
                                byte tile4 = GameEngine.objectLayer[col][row];
                                hasMonster = GameEngine.isAtCellForUnit(this, col, row);
                                if (hasMonster) {
                                    switch (tile4) {
                                        case 51:
                                        case 52:
                                        case 53: {
                                            GameEngine.checkChainAt(col, row, 0);
                                        }
                                        default:
                                    }
                                }
                                return;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builder kinds 8 to 11 on the ally side first try to pick up an item ahead; a successful
     * pickup costs no charge.
     */
    private void attack() {
        if (this.isAlly && this.kind >= 8 && this.kind <= 11 && this.pickUpItem()) {
            return;
        }
        // A charge is spent first. If there was none, the count goes back to 0 and nothing
        // happens. Example: charges 1 gives 0 and fires, while charges 0 gives -1, which is reset
        // to 0 with no shot.
        --this.charges;
        if (this.charges < 0) {
            this.charges = 0;
            return;
        }
        // Shows firing frame 2, which draw() clears after one frame.
        this.state = 1;
        this.animFrame = 2;
        // Twin-barrel kinds fire two shots 6 px either side of centre. Kind 17 matches no case, so
        // it spends a charge and shows the firing frame without a projectile.
        switch (this.kind) {
            case 0: 
            case 12: {
                this.spawnBullet(0, 0);
                return;
            }
            case 1: 
            case 13: {
                this.spawnBullet(0, -6);
                this.spawnBullet(0, 6);
                return;
            }
            case 2: {
                this.spawnBullet(1, 0);
                return;
            }
            case 3: {
                this.spawnBullet(1, -6);
                this.spawnBullet(1, 6);
                return;
            }
            case 4: 
            case 14: {
                this.spawnBullet(4, 0);
                return;
            }
            case 5: {
                this.spawnBullet(5, 0);
                return;
            }
            case 6: {
                this.spawnBullet(6, 0);
                return;
            }
            case 7: {
                this.spawnBullet(7, 0);
                return;
            }
            // Builder kinds place a tile instead of shooting.
            case 8: 
            case 9: 
            case 10: 
            case 11: {
                this.buildWall();
                return;
            }
            case 15: {
                this.spawnBullet(4, -6);
                this.spawnBullet(4, 6);
                return;
            }
            case 16: {
                this.spawnBullet(2, 0);
                return;
            }
        }
    }

    /**
     * Aims one 20-px cell beyond the centre of the leading edge and places object tile 52 there.
     * It does nothing if that point does not read -2 or the cell already holds tile 47 to 50 or
     * 100.
     */
    private void buildWall() {
        int c = 0;
        int r = 0;
        switch (this.direction) {
            case 0: {
                c = this.posX + this.frameWidth / 2;
                r = this.posY - 20;
                break;
            }
            case 3: {
                c = this.posX + this.frameWidth / 2;
                r = this.posY + this.frameHeight - 1 + 20;
                break;
            }
            case 5: {
                c = this.posX + this.frameWidth - 1 + 20;
                r = this.posY + this.frameHeight / 2;
                break;
            }
            case 6: {
                c = this.posX - 20;
                r = this.posY + this.frameHeight / 2;
            }
        }
        if (GameEngine.getTileAt(c, r) != -2) return;
        // Pixel coordinates become grid indices: x is the column and y the row into objectLayer.
        int x = c / 20;
        int y = r / 20;
        switch (GameEngine.objectLayer[y][x]) {
            case 47:
            case 48:
            case 49:
            case 50:
            case 100: {
                return;
            }
        }
        GameEngine.objectLayer[y][x] = 52;
    }

    /**
     * Probes the same point one cell ahead as buildWall. An object tile from 51 to 63 there is
     * cleared to 0, and a kind-1 SpriteEffect is added at the cell's top-left pixel. Returns true
     * only when something was cleared.
     */
    public final boolean pickUpItem() {
        int c = 0;
        int r = 0;
        switch (this.direction) {
            case 0: {
                c = this.posX + this.frameWidth / 2;
                r = this.posY - 20;
                break;
            }
            case 3: {
                c = this.posX + this.frameWidth / 2;
                r = this.posY + this.frameHeight - 1 + 20;
                break;
            }
            case 5: {
                c = this.posX + this.frameWidth - 1 + 20;
                r = this.posY + this.frameHeight / 2;
                break;
            }
            case 6: {
                c = this.posX - 20;
                r = this.posY + this.frameHeight / 2;
            }
        }
        // A point off the map, past an edge the creature faces, holds nothing to pick up.
        if (GameEngine.getTileAt(c, r) == -1) return false;
        int x = c / 20;
        int y = r / 20;
        if (GameEngine.objectLayer[y][x] < 51 || GameEngine.objectLayer[y][x] > 63) return false;
        // Clearing happens before the effect is added, so the item is gone even if the effect does
        // nothing more.
        GameEngine.objectLayer[y][x] = 0;
        SpriteEffect effect = new SpriteEffect(1);
        effect.setPosition(x * 20, y * 20);
        GameEngine.addEffect(effect);
        return true;
    }

    private void spawnBullet(int kind, int offset) {
        int x = 0;
        int y = 0;
        // The shooter's attackPower is handed to the projectile.
        Actor shot = new Actor(this.attackPower);
        // The kind is set before positioning because the box size it sets is used to centre the
        // shot.
        shot.setKind(kind, this.direction);
        switch (this.direction) {
            case 0: {
                // Centres the shot across the barrel, shifted by offset/2, with its middle on the
                // leading edge. Example: hitWidth 20, shot width 6, offset 6 gives (20 + 6 - 6) >> 1
                // = 10, against 7 with offset 0.
                x = this.posX + (this.hitWidth + offset - shot.boxWidth >> 1);
                // The shot's middle sits on the top edge so it starts half outside the unit.
                y = this.posY - shot.boxHeight / 2;
                break;
            }
            case 3: {
                x = this.posX + (this.hitWidth + offset - shot.boxWidth >> 1);
                y = this.posY + this.hitHeight - shot.boxHeight / 2;
                break;
            }
            case 5: {
                x = this.posX + this.hitWidth - shot.boxWidth / 2;
                // For sideways shots the offset spreads the barrels vertically, centred as
                // (hitHeight + offset - boxHeight) >> 1.
                y = this.posY + (this.hitHeight + offset - shot.boxHeight >> 1);
                break;
            }
            case 6: {
                x = this.posX - shot.boxWidth / 2;
                y = this.posY + (this.hitHeight + offset - shot.boxHeight >> 1);
            }
        }
        // Allies create shots with harmless set; enemies create them with it cleared.
        shot.harmless = this.isAlly;
        shot.setPosition(x, y);
        GameEngine.addProjectile(shot);
    }

    /**
     * Runs only when the unit is neither following nor chasing; allies, with mode -1, do nothing
     * here.
     */
    private void chooseAction() {
        switch (this.aiMode) {
            case 0: {
                this.wander();
                return;
            }
            case 1: {
                this.followCachedTarget();
                return;
            }
            case 2: {
                this.approach(300);
                return;
            }
            case 3: {
                this.attackOnSight(200);
            }
        }
    }

    /**
     * With a target, targeting is refreshed on every 11th tick, since the cooldown counts 10 down
     * to 0 and is then reset, and the unit walks toward targetX and targetY. Without one it
     * wanders and asks for targeting every tick. detectionRange goes straight to updateTargeting.
     */
    private void approach(int detectionRange) {
        if (this.hasTarget) {
            if (this.fireCooldown == 0) {
                GameEngine.updateTargeting(this, detectionRange);
                this.fireCooldown = 10;
            } else {
                --this.fireCooldown;
            }
            this.followPath(this.targetX, this.targetY);
            return;
        }
        this.wander();
        GameEngine.updateTargeting(this, detectionRange);
    }

    /**
     * Same pacing as approach, but once the unit is within 5 waypoints of the path's end it fires
     * on ticks where fireCooldown % 5 is 1, that is at 6 and at 1: two tries per 11-tick cycle,
     * each still limited by charges. Example: path length 12 and pathIndex 7 give 12 - 1 - 7 = 4,
     * which is in range.
     */
    private void attackOnSight(int detectionRange) {
        if (this.hasTarget) {
            if (this.fireCooldown == 0) {
                GameEngine.updateTargeting(this, detectionRange);
                this.fireCooldown = 10;
            } else {
                --this.fireCooldown;
            }
            this.followPath(this.targetX, this.targetY);
            // Checked after followPath, which may just have built a new path and reset pathIndex
            // to 0.
            if (this.path != null && this.path.length - 1 - this.pathIndex <= 5) {
                if (this.fireCooldown % 5 != 1) return;
                this.attack();
            }
        } else {
            this.wander();
            GameEngine.updateTargeting(this, detectionRange);
        }
    }

    /**
     * The target cell is looked up only when this unit has no path. The result goes into static
     * fields, so it also moves the goal for every other mode-1 unit on its next rebuild.
     */
    private void followCachedTarget() {
        if (this.path == null) {
            int[] target = GameEngine.findByteInArrays(GameEngine.objectLayer, new byte[]{94, 95});
            cachedTargetX = target[0];
            cachedTargetY = target[1];
        }
        this.followPath(cachedTargetX, cachedTargetY);
    }

    /**
     * A new random direction comes every 11 ticks. A shot roll happens whenever the countdown is
     * 10, 5 or 0, three per cycle, and each roll fires when randomInRange(0, 100) is 30 or less.
     */
    private void wander() {
        if (this.thinkTimer == 0) {
            this.pickRandomDirection();
            this.thinkTimer = 10;
        } else {
            --this.thinkTimer;
        }
        if (this.thinkTimer % 5 != 0) return;
        if (DrawUtil.randomInRange(0, 100) > 30) return;
        this.attack();
    }

    /**
     * Every test draws fresh numbers rather than splitting one roll, and right is what is left
     * when the first three fail. On tile 40 the facing stays as it is.
     */
    private void pickRandomDirection() {
        if (DrawUtil.randomInRange(0, 100) <= 25) {
            if (this.onSpecialTile) return;
            this.direction = 0;
            this.queuedDirection = 0;
            this.state = 0;
            return;
        }
        if (DrawUtil.randomInRange(0, 100) > 25 && DrawUtil.randomInRange(0, 100) <= 50) {
            if (this.onSpecialTile) return;
            this.direction = 3;
            this.queuedDirection = 3;
            this.state = 0;
            return;
        }
        if (DrawUtil.randomInRange(0, 100) > 50 && DrawUtil.randomInRange(0, 100) <= 75) {
            if (this.onSpecialTile) return;
            this.direction = 6;
            this.queuedDirection = 6;
            this.state = 0;
            return;
        }
        if (this.onSpecialTile) return;
        this.direction = 5;
        this.queuedDirection = 5;
        this.state = 0;
    }

    /**
     * Builds a path from the cell under the hit-box centre and restarts at its first waypoint.
     * Returns false when Pathfinder gives null.
     */
    public final boolean findPath(int toR, int toC) {
        int fromR = (this.posY + this.hitHeight / 2) / 20;
        int fromC = (this.posX + this.hitWidth / 2) / 20;
        this.path = new Pathfinder(fromR, fromC, toR, toC).buildPath();
        this.pathIndex = 0;
        if (this.path == null) {
            return false;
        }
        return true;
    }

    /**
     * Samples the unit's cell at a point shifted toward its rear, so a cell counts as reached only
     * once the unit has nearly entered it. Example: facing up with hitHeight 20, the sample point
     * is posY + 16, so row 2 is reached at posY 43. toR and toC are used only when a new path is
     * built; while a path is active, a changed goal is ignored.
     */
    private void followPath(int toR, int toC) {
        int fromR = 0;
        int fromC = 0;
        switch (this.direction) {
            case 0: {
                fromR = (this.posY + this.hitHeight * 4 / 5) / 20;
                fromC = (this.posX + this.hitWidth / 2) / 20;
                break;
            }
            case 3: {
                fromR = (this.posY + this.hitHeight / 5) / 20;
                fromC = (this.posX + this.hitWidth / 2) / 20;
                break;
            }
            case 5: {
                fromR = (this.posY + this.hitHeight / 2) / 20;
                fromC = (this.posX + this.hitWidth / 5) / 20;
                break;
            }
            case 6: {
                fromR = (this.posY + this.hitHeight / 2) / 20;
                fromC = (this.posX + this.hitWidth * 4 / 5) / 20;
            }
        }
        // With a path in hand the unit steers; otherwise this tick only builds a new path and does
        // not steer.
        if (this.path != null && !this.pathDone) {
            // Before leaving the first waypoint the unit lines up with its row or column, and
            // returns while still lining up.
            if (this.pathIndex == 0 && this.avoidObstacle()) return;
            // On reaching the current waypoint it moves on to the next one, except on the last,
            // where the unit stops below.
            if (fromR == this.path[this.pathIndex][0] && fromC == this.path[this.pathIndex][1]) {
                if (this.reachedGoal()) return;
                if (this.pathIndex < this.path.length - 1) ++this.pathIndex;
            }
            // Rows are matched before columns, so the unit moves vertically first, then
            // horizontally.
            if (fromR > this.path[this.pathIndex][0]) {
                this.direction = 0;
                this.queuedDirection = 0;
                this.state = 0;
                return;
            }
            if (fromR < this.path[this.pathIndex][0]) {
                this.direction = 3;
                this.queuedDirection = 3;
                this.state = 0;
                return;
            }
            if (fromC > this.path[this.pathIndex][1]) {
                this.direction = 6;
                this.queuedDirection = 6;
                this.state = 0;
                return;
            }
            if (fromC < this.path[this.pathIndex][1]) {
                this.direction = 5;
                this.queuedDirection = 5;
                this.state = 0;
                return;
            }
            // Standing on the final waypoint ends the walk. Mode 2 also drops its target so it
            // goes back to wandering until targeting finds one again.
            this.queuedDirection = -1;
            this.state = -1;
            if (this.aiMode == 2) {
                this.hasTarget = false;
            }
            this.following = false;
            return;
        }
        // If Pathfinder returns null, the next tick tries again.
        this.path = new Pathfinder(fromR, fromC, toR, toC).buildPath();
        this.pathIndex = 0;
        this.pathDone = false;
    }

    /**
     * Used only while chasing. At the second-to-last waypoint it stops the unit, places a tower on
     * the last cell and turns to face it. It then deducts that tower's price for the current menu
     * choice from money. Example: path length 5 and pathIndex 3 place the tower at path[4].
     */
    private boolean reachedGoal() {
        if (!this.chasing) return false;
        if (this.pathIndex == this.path.length - 2) {
            this.following = false;
            this.chasing = false;
            this.queuedDirection = -1;
            this.state = -1;
            GameEngine.placeTower(this.path[this.pathIndex + 1][0], this.path[this.pathIndex + 1][1]);
            // Facing is worked out from the step between the two final waypoints: a higher row
            // means down, a lower row up, then the column decides right or left.
            if (this.path[this.pathIndex + 1][0] > this.path[this.pathIndex][0]) {
                this.direction = 3;
            } else if (this.path[this.pathIndex + 1][0] < this.path[this.pathIndex][0]) {
                this.direction = 0;
            } else if (this.path[this.pathIndex + 1][1] > this.path[this.pathIndex][1]) {
                this.direction = 5;
            } else if (this.path[this.pathIndex + 1][1] < this.path[this.pathIndex][1]) {
                this.direction = 6;
            }
            GameEngine.money -= Turret.basePrices[GameEngine.menuChoice];
            return true;
        }
        return false;
    }

    /**
     * Aligns the unit to the first waypoint before it leaves: to its row when the next step is
     * horizontal, to its column otherwise. Returns true while the unit still needs to move toward
     * that line, and false once it snaps onto the line or is already on it.
     */
    private boolean avoidObstacle() {
        // The paired <= and >= tests mean the next waypoint is in the same row, so the step is
        // horizontal.
        if (this.path[this.pathIndex + 1][0] <= this.path[this.pathIndex][0] && this.path[this.pathIndex + 1][0] >= this.path[this.pathIndex][0]) {
            if (this.path[this.pathIndex + 1][1] > this.path[this.pathIndex][1] || this.path[this.pathIndex + 1][1] < this.path[this.pathIndex][1]) {
                if (this.posY < this.path[this.pathIndex][0] * 20) {
                    this.direction = 3;
                    this.queuedDirection = 3;
                    this.state = 0;
                    // Snaps when the step would reach the line. Example: waypoint row 3 is at y
                    // 60, and posY 57 with speed 5 gives 61 > 60, so posY becomes 60 and normal
                    // steering goes on this tick.
                    if (this.posY + this.speed - 1 > this.path[this.pathIndex][0] * 20) {
                        this.posY = this.path[this.pathIndex][0] * 20;
                        return false;
                    }
                    return true;
                }
                // A posY just 1 px below the line counts as aligned and is not corrected.
                if (this.posY - 1 > this.path[this.pathIndex][0] * 20) {
                    this.direction = 0;
                    this.queuedDirection = 0;
                    this.state = 0;
                    if (this.posY - this.speed < this.path[this.pathIndex][0] * 20) {
                        this.posY = this.path[this.pathIndex][0] * 20;
                        return false;
                    }
                    return true;
                }
            }
        } else {
            // Same alignment on x for a vertical next step, using the waypoint's column.
            if (this.posX < this.path[this.pathIndex][1] * 20) {
                this.direction = 5;
                this.queuedDirection = 5;
                this.state = 0;
                if (this.posX + this.speed - 1 > this.path[this.pathIndex][1] * 20) {
                    this.posX = this.path[this.pathIndex][1] * 20;
                    return false;
                }
                return true;
            }
            if (this.posX - 1 > this.path[this.pathIndex][1] * 20) {
                this.direction = 6;
                this.queuedDirection = 6;
                this.state = 0;
                if (this.posX - this.speed < this.path[this.pathIndex][1] * 20) {
                    this.posX = this.path[this.pathIndex][1] * 20;
                    return false;
                }
                return true;
            }
        }
        // Already aligned, so followPath steers normally.
        return false;
    }

    /**
     * Only direction keys end a chase; a fire key keeps it going.
     */
    private void stopChasing() {
        switch (GameCanvas.lastKey) {
            case -4:
            case -3:
            case -2:
            case -1:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8: {
                this.chasing = false;
                this.queuedDirection = -1;
                this.state = -1;
                // Sets GameEngine's clue index to 3 and its timer to 20.
                GameEngine.clueIndex = 3;
                GameEngine.clueTimer = 20;
            }
        }
    }
}
