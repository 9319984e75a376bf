/*
 * Moves, collides and draws one projectile over the 20-pixel tile grid in GameEngine.objectLayer.
 * A caller builds it with a damage value, then calls setKind to pick its sprite, size and
 * direction, and setPosition to place it. After that, update advances it each tick and paint draws
 * it. The state byte drives both methods: flying kinds step straight, follow a velocity or home on
 * a target, and isFree both tests tiles and applies hits to blocks, towers and the core. explode
 * then switches to an explosion or effect animation, or straight to state 2. Some kinds also queue
 * twelve new projectiles through GameEngine.addProjectile.
 */
import javax.microedition.lcdui.Graphics;

// Controls projectiles.
public final class Actor
{
    /**
     * Top-left corner in map pixels; paint subtracts the view offset to get screen coordinates.
     */
    public int x;
    public int y;
    /**
     * Size of one animation frame of the current image; explode replaces it with the explosion or
     * effect frame size.
     */
    public int width;
    public int height;
    /**
     * Collision box set by setKind, equal to the frame size or swapped for sideways transforms;
     * advance, spawnBurst and explode use it rather than width and height.
     */
    public int boxWidth;
    public int boxHeight;
    /**
     * Projectile type from 0 to 10, set by setKind; it selects the image, the movement rule in
     * move, how much hitBlock adds to a block, and what explode does.
     */
    public int kind;
    /**
     * Index into ImageManager.images for the flying sprite; animate chooses the frame count by
     * this value.
     */
    private short imageId;
    /**
     * Column in the sprite strip while flying; in state 3 it cycles 0 to 3 through the effect
     * strip.
     */
    public int frame;
    /**
     * Row of the sprite sheet; chaseTarget sets 0 for a straight heading and 1 for a diagonal one.
     */
    public int frameRow;
    /**
     * Pixels moved per tick along direction by the straight-moving kinds.
     */
    public int speed;
    // The direction doubles as the drawRegion transform (0, 3, 5, 6).
    private int direction;
    /**
     * When true, hits on towers and the core still explode the projectile but deal no damage;
     * burst children copy it.
     */
    public boolean harmless;
    // 0 flying, 1 explosion animation, 2 finished, 3 effect animation.
    public byte state;
    /**
     * Ticks left in the state 3 effect; explode sets it to 30 for kind 7.
     */
    private int effectTimer;
    /**
     * Frame count of the state 1 explosion strip; update finishes the projectile when
     * explosionFrame reaches it.
     */
    private int explosionFrames;
    private int explosionFrame;
    private short explosionImage;
    /**
     * Per-tick step for kinds 3, 9 and 10, set by setVelocity or by chaseTarget.
     */
    private int velocityX;
    private int velocityY;
    /**
     * Grows by 5 on each tick the projectile moves, whatever its real step length. It explodes at
     * range for kind 3, at 70 for kind 9 and at 100 for kind 10.
     */
    private int traveled;
    /**
     * Travel limit read only by kind 3; the default 45 is reached on the ninth moving tick.
     */
    public int range;
    public int damage;
    /**
     * Creature that kind 10 homes on; while it is null, chaseTarget explodes the projectile.
     */
    public Creature target;
    /**
     * Ticks until chaseTarget aims again; it is reset to 3, so the aim is recomputed every fourth
     * tick.
     */
    public byte retargetDelay;
    
    /**
     * Starts in flight with speed 12 and range 45. setKind must follow, since the image, frame
     * size and collision box come from it.
     */
    public Actor(final int damage) {
        this.speed = 12;
        this.harmless = false;
        this.state = 0;
        this.range = 45;
        this.damage = damage;
    }
    
    /**
     * Draws according to state; state 2 and any other value draw nothing.
     */
    public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
        switch (this.state) {
            case 0: {
                // The clip starts at the sprite's corner and spans 176 by 208, so it only cuts
                // away what would fall above or left of that corner.
                graphics.setClip(this.x - offsetX, this.y - offsetY, 176, 208);
                graphics.drawRegion(ImageManager.images[this.imageId], this.frame * this.width, this.frameRow * this.height, this.width, this.height, this.direction, this.x - offsetX, this.y - offsetY, 0);
                return;
            }
            case 1: {
                // Explosion strips are drawn whole, shifted left by explosionFrame frame widths,
                // while the clip leaves a single frame-sized window. For example, frame 2 of a
                // strip with 20-pixel frames starts the image 40 pixels left of x.
                graphics.setClip(this.x - offsetX, this.y - offsetY, this.width, this.height);
                graphics.drawImage(ImageManager.images[this.explosionImage], this.x - offsetX - this.explosionFrame * this.width, this.y - offsetY, 0);
                return;
            }
            case 3: {
                graphics.setClip(this.x - offsetX, this.y - offsetY, this.width, this.height);
                // Same windowing over the effect strip, indexed by frame, which update keeps
                // within 0 to 3.
                graphics.drawImage(ImageManager.images[154], this.x - offsetX - this.frame * this.width, this.y - offsetY, 0);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * One tick: a flying projectile animates and then moves, an explosion steps one frame, and an
     * effect counts down.
     */
    public final void update() {
        switch (this.state) {
            case 0: {
                this.animate();
                this.move();
                return;
            }
            case 1: {
                // With 5 frames, paint shows frames 0 to 4, and the fifth increment reaches 5 and
                // ends the projectile.
                ++this.explosionFrame;
                if (this.explosionFrame == this.explosionFrames) {
                    this.state = 2;
                    return;
                }
                break;
            }
            case 3: {
                // Kind 7's effect runs for effectTimer ticks while frame loops 0, 1, 2, 3, 0. Once
                // the timer is zero, the effect finishes.
                if (this.effectTimer > 0) {
                    --this.effectTimer;
                    ++this.frame;
                    if (this.frame >= 4) {
                        this.frame = 0;
                        return;
                    }
                    break;
                }
                this.state = 2;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Moves one speed step in the direction only if both leading corners of the collision box lie
     * on free tiles, and returns true when it did not move. Any false result from isFree has
     * already applied its hit or marked the projectile finished. A direction other than 0, 3, 5 or
     * 6 leaves it in place and reports blocked.
     */
    private final boolean advance() {
        boolean blocked = true;
        switch (this.direction) {
            case 0: {
                // Direction 0 moves up, so it tests the top corners. The test uses the current
                // position, not the position after the step.
                if (this.isFree(this.x, this.y) && this.isFree(this.x + this.boxWidth, this.y)) {
                    this.y -= this.speed;
                    blocked = false;
                }
                break;
            }
            case 3: {
                // Moving down tests the bottom pixel row, at boxHeight - 1.
                if (this.isFree(this.x, this.y + this.boxHeight - 1) && this.isFree(this.x + this.boxWidth, this.y + this.boxHeight - 1)) {
                    this.y += this.speed;
                    blocked = false;
                }
                break;
            }
            case 5: {
                // Moving right tests the rightmost pixel column, at boxWidth - 1.
                if (this.isFree(this.x + this.boxWidth - 1, this.y) && this.isFree(this.x + this.boxWidth - 1, this.y + this.boxHeight)) {
                    this.x += this.speed;
                    blocked = false;
                }
                break;
            }
            case 6: {
                // Moving left tests the left edge at the top and bottom of the box.
                if (this.isFree(this.x, this.y) && this.isFree(this.x, this.y + this.boxHeight)) {
                    this.x -= this.speed;
                    blocked = false;
                }
                break;
            }
            default: {
                break;
            }
        }
        return blocked;
    }
    
    // Spawns 12 projectiles spread in a circle.
    private final void spawnBurst(final int kind) {
        // Child headings step by 30 degrees, giving twelve children.
        int i = 0;
        while (i < 12) {
            final int angle = 30 * i;
            // The index (450 - angle) % 360 equals 90 - angle moved into 0..359; for example,
            // angle 120 gives 330. stepY negates the entry at angle because screen y grows
            // downward. Both entries are multiplied by 10 and then divided by 1000.
            final int stepX = LogoScreen.sinTable[(450 - angle) % 360] * 10 / 1000;
            final int stepY = -(LogoScreen.sinTable[angle] * 10) / 1000;
            final Actor actor;
            (actor = new Actor(20)).setVelocity(stepX, stepY);
            actor.harmless = this.harmless;
            actor.setKind(kind, 0);
            // Looks up the tile under the centre of this box. If it holds a value from 54 to 99,
            // which isFree treats as obstacles, children are centred and then pulled back half a
            // speed step against the direction, 6 pixels at speed 12. Otherwise they are simply
            // centred on the parent's box.
            final int row = (this.y + this.boxHeight / 2) / 20;
            final int col = (this.x + this.boxWidth / 2) / 20;
            if (row >= 0 && row >= 0 && row < GameEngine.mapRows && col < GameEngine.mapCols && GameEngine.objectLayer[row][col] >= 54 && GameEngine.objectLayer[row][col] <= 99) {
                switch (this.direction) {
                    case 0: {
                        actor.setPosition(this.x + (this.boxWidth - actor.width >> 1), this.y + (this.boxHeight - actor.height >> 1) + this.speed / 2);
                        break;
                    }
                    case 3: {
                        actor.setPosition(this.x + (this.boxWidth - actor.width >> 1), this.y + (this.boxHeight - actor.height >> 1) - this.speed / 2);
                        break;
                    }
                    case 5: {
                        actor.setPosition(this.x + (this.boxWidth - actor.width >> 1) - this.speed / 2, this.y + (this.boxHeight - actor.height >> 1));
                        break;
                    }
                    case 6: {
                        actor.setPosition(this.x + (this.boxWidth - actor.width >> 1) + this.speed / 2, this.y + (this.boxHeight - actor.height >> 1));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            else {
                actor.setPosition(this.x + (this.boxWidth - actor.width >> 1), this.y + (this.boxHeight - actor.height >> 1));
            }
            // Each child goes to GameEngine.addProjectile, and this projectile keeps no reference
            // to it.
            GameEngine.addProjectile(actor);
            ++i;
        }
    }
    
    /**
     * Finishes the projectile once its corner leaves the map's pixel area of mapCols*20 by
     * mapRows*20; a corner exactly on the far edge still counts as inside.
     */
    private final void checkBounds() {
        if (this.x < 0 || this.x > GameEngine.mapCols * 20 || this.y < 0 || this.y > GameEngine.mapRows * 20) {
            this.state = 2;
        }
    }
    
    /**
     * Picks the movement rule by kind. Kinds 0, 1 and 4 to 8 take tile-checked straight steps.
     * Kind 2 flies straight without touching tiles and stops only at the map edge. Kinds 3 and 9
     * follow their velocity, and kind 10 homes on its target.
     */
    private final void move() {
        switch (this.kind) {
            case 0:
            case 1: {
                this.advance();
                return;
            }
            case 2: {
                switch (this.direction) {
                    case 0: {
                        this.y -= this.speed;
                        break;
                    }
                    case 3: {
                        this.y += this.speed;
                        break;
                    }
                    case 5: {
                        this.x += this.speed;
                        break;
                    }
                    case 6: {
                        this.x -= this.speed;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                this.checkBounds();
                return;
            }
            case 3: {
                // Velocity kinds test only the tile under the sprite centre. On a blocked tile
                // they stay put, and isFree has already exploded them or marked them finished.
                if (this.isFree(this.x + this.width / 2, this.y + this.height / 2)) {
                    this.x += this.velocityX;
                    this.y += this.velocityY;
                    this.traveled += 5;
                    if (this.traveled >= this.range) {
                        this.explode();
                    }
                }
                this.checkBounds();
                return;
            }
            case 4:
            case 5:
            case 6:
            case 7:
            case 8: {
                this.advance();
                return;
            }
            case 9: {
                if (this.isFree(this.x + this.width / 2, this.y + this.height / 2)) {
                    this.x += this.velocityX;
                    this.y += this.velocityY;
                    this.traveled += 5;
                    // Kind 9 ignores range and ends after 70, on its fourteenth moving tick.
                    if (this.traveled >= 70) {
                        this.explode();
                    }
                }
                this.checkBounds();
                return;
            }
            case 10: {
                this.chaseTarget();
                break;
            }
            default: {
                break;
            }
        }
    }
    
    // Homes in on the target, re-aiming every few ticks.
    private final void chaseTarget() {
        // With no target, the projectile explodes on this tick.
        if (this.target != null) {
            if (this.retargetDelay == 0) {
                // Aims from the centre of this collision box to the centre of the target's hit
                // box.
                final int targetX = this.target.posX + this.target.hitWidth / 2;
                final int targetY = this.target.posY + this.target.hitHeight / 2;
                final int centreX = this.x + this.boxWidth / 2;
                final int centreY = this.y + this.boxHeight / 2;
                // The differences are taken as absolute values. A zero distance is raised to 1, so
                // coincident centres don't divide by zero.
                final int dx = Math.abs(centreX - targetX);
                final int dy = Math.abs(centreY - targetY);
                int distance;
                if ((distance = (int)DrawUtil.sqrt(dx * dx + dy * dy)) == 0) {
                    distance = 1;
                }
                // The heading becomes a unit vector in 1/1024 fixed point and is then scaled to
                // about 10 pixels. For example, dx 30 and dy 40 give distance 50, unit values 614
                // and 819, and steps 5 and 7.
                final int unitX = (dx << 10) / distance;
                final int unitY = (dy << 10) / distance;
                int stepX = unitX * 10 >> 10;
                int stepY = unitY * 10 >> 10;
                // When the steps differ by 5 or more, the heading counts as straight: row 0 and
                // the transform of the larger axis. Otherwise diagonal row 1 is used, with one
                // rotation per quadrant. Steps 5 and 7 differ by 2, so they take the diagonal row.
                if (Math.abs(stepX - stepY) >= 5) {
                    this.frameRow = 0;
                    if (stepX > stepY) {
                        if (targetX < centreX) {
                            this.direction = 6;
                        }
                        else {
                            this.direction = 5;
                        }
                    }
                    else if (targetY < centreY) {
                        this.direction = 0;
                    }
                    else {
                        this.direction = 3;
                    }
                }
                else {
                    this.frameRow = 1;
                    if (targetX < centreX) {
                        if (targetY < centreY) {
                            this.direction = 6;
                        }
                        else {
                            this.direction = 3;
                        }
                    }
                    else if (targetY < centreY) {
                        this.direction = 0;
                    }
                    else {
                        this.direction = 5;
                    }
                }
                // Signs are restored only now, since the steps and the heading choice above worked
                // on absolute differences.
                if (targetX < centreX) {
                    stepX = -stepX;
                }
                if (targetY < centreY) {
                    stepY = -stepY;
                }
                this.velocityX = stepX;
                this.velocityY = stepY;
                // The aim holds for the next three ticks, which only count the delay down.
                this.retargetDelay = 3;
            }
            else {
                --this.retargetDelay;
            }
            // Moves only if the tile under the sprite centre is free; 100 units of travel, or
            // twenty moving ticks, end the chase.
            if (this.isFree(this.x + this.width / 2, this.y + this.height / 2)) {
                this.x += this.velocityX;
                this.y += this.velocityY;
                this.traveled += 5;
                if (this.traveled >= 100) {
                    this.explode();
                }
            }
            // A dead target ends the projectile even in mid-flight, checked after this tick's
            // move.
            if (this.target.hp <= 0) {
                this.explode();
            }
            return;
        }
        this.explode();
    }
    
    /**
     * Maps a pixel to its 20-pixel tile and reports whether the projectile may enter it. Each
     * blocking tile also applies its effect: blocks go through hitBlock, towers and the core take
     * damage unless harmless, and tile 64 only explodes the projectile. Integer division truncates
     * toward zero, so pixels -19 to -1 still land in row or column 0. A point outside the grid
     * marks the projectile finished.
     */
    private final boolean isFree(final int px, final int py) {
        final int col = px / 20;
        final int row = py / 20;
        if (col >= 0 && row >= 0 && col < GameEngine.mapCols && row < GameEngine.mapRows) {
            switch (GameEngine.objectLayer[row][col]) {
                case 54:
                case 55:
                case 56:
                case 57: {
                    // The last argument is the top value of the tile's band. hitBlock clears the
                    // block once its value passes that top; for example, tile 55 hit by kind 1
                    // becomes 58, which is above 57.
                    this.hitBlock(row, col, 57);
                    return false;
                }
                case 58:
                case 59:
                case 60: {
                    this.hitBlock(row, col, 60);
                    return false;
                }
                case 61:
                case 62: {
                    this.hitBlock(row, col, 62);
                    return false;
                }
                case 63: {
                    this.hitBlock(row, col, 63);
                    return false;
                }
                case 64: {
                    this.explode();
                    return false;
                }
                case 65:
                case 66:
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 85:
                case 86:
                case 87:
                case 88:
                case 89:
                case 90:
                case 91:
                case 92:
                case 93: {
                    if (!this.harmless) {
                        GameEngine.damageTower(row, col, this.damage);
                    }
                    this.explode();
                    return false;
                }
                case 94:
                case 95: {
                    if (!this.harmless) {
                        GameEngine.damageCore(row, col, this.damage);
                    }
                    this.explode();
                    return false;
                }
                case 96:
                case 97:
                case 98:
                case 99: {
                    this.hitBlock(row, col, 99);
                    return false;
                }
                default: {
                    return true;
                }
            }
        }
        this.state = 2;
        return false;
    }
    
    /**
     * Adds the kind's hit strength to the tile value, pushing the block up its band. Kinds not
     * listed add nothing, but still explode.
     */
    public final void hitBlock(final int row, final int col, final int bandTop) {
        switch (this.kind) {
            case 0: {
                GameEngine.objectLayer[row][col]++;
                break;
            }
            case 1: {
                GameEngine.objectLayer[row][col] += 3;
                break;
            }
            case 4: {
                GameEngine.objectLayer[row][col]++;
                break;
            }
            case 5: {
                GameEngine.objectLayer[row][col] += 2;
                break;
            }
            case 6: {
                GameEngine.objectLayer[row][col] += 3;
                break;
            }
            case 7: {
                GameEngine.objectLayer[row][col] += 4;
                break;
            }
            case 10: {
                GameEngine.objectLayer[row][col] += 2;
                break;
            }
            default: {
                break;
            }
        }
        // Passing the band top clears the tile to 0 and places a 20 by 20 SpriteEffect of type 1
        // at the tile's pixel position.
        if (GameEngine.objectLayer[row][col] > bandTop) {
            GameEngine.objectLayer[row][col] = 0;
            final SpriteEffect spriteEffect;
            (spriteEffect = new SpriteEffect(1)).setPosition(col * 20, row * 20);
            spriteEffect.setBox(20, 20);
            GameEngine.addEffect(spriteEffect);
        }
        // The projectile explodes whether or not the block broke.
        this.explode();
    }
    
    /**
     * Ends flight by kind. State 1 plays an explosion strip, state 3 starts a lingering effect,
     * and state 2 finishes at once.
     */
    public final void explode() {
        switch (this.kind) {
            case 0: {
                this.state = 1;
                this.explosionImage = 136;
                this.explosionFrames = 5;
                // Frame width is the strip width divided by the frame count. x and y then shift by
                // half the size difference, so the explosion stays centred on the collision box; a
                // box 10 wide with a 20-wide frame moves x by -5.
                this.width = ImageManager.imageWidths[this.explosionImage] / this.explosionFrames;
                this.height = ImageManager.imageHeights[this.explosionImage];
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                return;
            }
            case 1: {
                this.state = 1;
                this.explosionImage = 137;
                this.explosionFrames = 5;
                this.width = ImageManager.imageWidths[this.explosionImage] / this.explosionFrames;
                this.height = ImageManager.imageHeights[this.explosionImage];
                // The burst spawns before x and y shift to the explosion frame, so the children
                // centre on the original collision box.
                this.spawnBurst(3);
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                return;
            }
            case 2: {
                this.state = 2;
                return;
            }
            case 3: {
                this.state = 1;
                this.explosionImage = 136;
                this.explosionFrames = 5;
                this.width = ImageManager.imageWidths[this.explosionImage] / this.explosionFrames;
                this.height = ImageManager.imageHeights[this.explosionImage];
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                return;
            }
            case 4:
            case 5:
            case 6: {
                this.state = 2;
                return;
            }
            case 7: {
                // A second call during the effect changes nothing, so the timer is not restarted.
                if (this.state == 3) {
                    return;
                }
                // The effect frame is a quarter of its image's width, matching the four frames
                // that update cycles. The collision box grows to that size and damage becomes 50.
                this.width = ImageManager.imageWidths[154] >> 2;
                this.height = ImageManager.imageHeights[154];
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                this.boxWidth = this.width;
                this.boxHeight = this.height;
                this.effectTimer = 30;
                this.damage = 50;
                this.state = 3;
                return;
            }
            case 8: {
                this.state = 2;
                // Kind 8 vanishes at once and leaves twelve kind 9 projectiles, each on its own
                // 70-unit course.
                this.spawnBurst(9);
                return;
            }
            case 9: {
                this.state = 1;
                this.explosionImage = 136;
                this.explosionFrames = 5;
                this.width = ImageManager.imageWidths[this.explosionImage] / this.explosionFrames;
                this.height = ImageManager.imageHeights[this.explosionImage];
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                return;
            }
            case 10: {
                this.state = 1;
                this.explosionImage = 140;
                // Kind 10's explosion strip has six frames instead of five.
                this.explosionFrames = 6;
                this.width = ImageManager.imageWidths[this.explosionImage] / this.explosionFrames;
                this.height = ImageManager.imageHeights[this.explosionImage];
                this.x += this.boxWidth - this.width >> 1;
                this.y += this.boxHeight - this.height >> 1;
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Two-frame strips alternate 0 and 1, and image 127, used by kind 2, loops 0, 1, 2. Other
     * images keep their frame.
     */
    private final void animate() {
        switch (this.imageId) {
            case 125: case 126: case 128: case 129: case 130: case 131: case 132: case 133: case 134: case 135: {
                if (++this.frame > 1) {
                    this.frame = 0;
                }
                return;
            }
            case 127: {
                if (++this.frame > 2) {
                    this.frame = 0;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    public final void setPosition(final int x, final int y) {
        this.x = x;
        this.y = y;
    }
    
    /**
     * Frames are the image width split in two, or in three for kind 2. Kind 10's image is also
     * halved in height, giving the two rows that chaseTarget selects. An unknown kind keeps the
     * previous image and size.
     */
    public final void setKind(final int kind, final int transform) {
        this.kind = kind;
        switch (kind) {
            case 0: {
                this.imageId = 125;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 1: {
                this.imageId = 126;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 2: {
                this.imageId = 127;
                this.width = ImageManager.imageWidths[this.imageId] / 3;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 3: {
                this.imageId = 128;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 4: {
                this.imageId = 129;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 5: {
                this.imageId = 130;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 6: {
                this.imageId = 131;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 7: {
                this.imageId = 132;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 8: {
                this.imageId = 133;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 9: {
                this.imageId = 134;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId];
                break;
            }
            case 10: {
                this.imageId = 135;
                this.width = ImageManager.imageWidths[this.imageId] >> 1;
                this.height = ImageManager.imageHeights[this.imageId] >> 1;
                break;
            }
            default: {
                break;
            }
        }
        switch (transform) {
            case 0:
            case 3: {
                this.boxWidth = this.width;
                this.boxHeight = this.height;
                break;
            }
            // Transforms 5 and 6 rotate by 90 degrees, so the collision box swaps width and
            // height. Other values of transform leave the box as it was.
            case 5:
            case 6: {
                this.boxWidth = this.height;
                this.boxHeight = this.width;
                break;
            }
            default: {
                break;
            }
        }
        // Any transform is stored as direction. advance treats a value other than 0, 3, 5 or 6 as
        // blocked, and paint passes it on to drawRegion.
        this.direction = transform;
    }
    
    /**
     * Per-tick step for kinds 3, 9 and 10; kind 10 overwrites it each time it re-aims.
     */
    public final void setVelocity(final int x, final int y) {
        this.velocityX = x;
        this.velocityY = y;
    }
}
