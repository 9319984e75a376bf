/*
 * Models one defence tower on a 20-pixel tile grid: it builds up over ticks, then attacks
 * creatures listed in GameEngine.units and draws its own overlays with MIDP Graphics. update is
 * the per-tick driver; while buildProgress climbs to 200 in build state 0 nothing fires, and
 * finishing raises upgradeLevel and reloads stats through applyLevelStats. After that, a cooldown
 * gates one attack routine chosen by type. The three projectile routines store the turret's facing
 * in its own cell of GameEngine.objectLayer, so one attack cycle turns the turret and a later one
 * fires Actor projectiles through GameEngine.addProjectile. Type 1 instead writes poison values
 * straight onto creatures, and paint reads the same fields that update changes; gradientColors and
 * platform are static and shared by every turret.
 */
import javax.microedition.lcdui.Graphics;

public final class Turret {
    /**
     * posX and posY are treated as the turret's pixel centre, and its grid cell is posY / 20, posX
     * / 20. type 0 to 3 selects the attack and the upgradeCosts row, while basePrices also has an
     * entry for 4.
     */
    public int posX, posY, type;
    /**
     * Ticks left before the next attack; update counts it down by one per tick.
     */
    private int cooldown;
    public int range, hp, maxHp;
    /**
     * While positive, the health bar is shown, and each paint that draws the bar lowers it by one.
     */
    public byte healthFlashTimer;
    public boolean selected;
    private int damage;
    private static int[] gradientColors;
    private static String platform;
    /**
     * Sweep angle in degrees for the range ring, advanced on every ring paint.
     */
    private int angle;
    /**
     * Runs from 0 to 200; below 200, paint shows the build bar, and in build state 0 update skips
     * attacking.
     */
    public short buildProgress;
    /**
     * In state 0 the turret builds up; in state 1 buildProgress drops by 5 per tick until it
     * reaches zero or below, then the state becomes 2.
     */
    public byte buildState;
    /**
     * It is -1 until the first build finishes, and each finished build adds one.
     */
    public byte upgradeLevel;
    /**
     * Read by getUpgradeCost as [type][upgradeLevel], so it covers types 0 to 3 and levels 0 to 2.
     */
    public static final short[][] upgradeCosts = new short[][]{
            {50, 60, 70},
            {60, 80, 100},
            {80, 120, 180},
            {120, 150, 200}
    };
    public static final short[] basePrices = new short[]{50, 150, 140, 110, 10};

    public Turret(int x, int y, int type) {
        selected = false;
        angle = 0;
        buildProgress = 0;
        buildState = 0;
        // -1 marks a turret whose first build has not finished; that completion brings it to 0.
        upgradeLevel = -1;
        posX = x;
        posY = y;
        this.type = type;
        // Level 0 stats are loaded now, so range, damage and hp already hold values while the
        // first build runs.
        applyLevelStats(0);
    }

    public final void paint(Graphics g) {
        drawHealthBar(g);
        if (selected) {
            paintRangeRing(g);
        }
        if (buildProgress < 200) {
            drawBuildBar(g);
        }
        // One icon is drawn per level, so a level 0 turret shows none.
        if (upgradeLevel > 0) {
            drawLevelIcons(g);
        }
    }

    private final void paintRangeRing(Graphics g) {
        // The clip is 4 pixels wider than the ring's diameter.
        g.setClip(posX - range, posY - range, (range * 2) + 4, (range * 2) + 4);
        // A null platform property also takes the single sweeping-line branch; only "j2me" or
        // names starting with "Sony" get the gradient arcs.
        if (platform == null || !(platform.equals("j2me") || platform.startsWith("Sony"))) {
            g.setColor(16725218);
            // The X index runs 90 degrees ahead of the Y index, the usual way to read a cosine
            // from a sine table. Dividing by 1000 scales the table entry down to the ring's radius
            // in pixels.
            int endX = LogoScreen.sinTable[(450 - angle) % 360] * range / 1000;
            int endY = -((LogoScreen.sinTable[angle] * range) / 1000);
            g.drawLine(posX, posY, posX + endX, posY + endY);
            // Keeping angle below 360 keeps sinTable[angle] in bounds on the next paint, because
            // this branch is the only one that indexes the table.
            angle = (angle + 15) % 360;
        } else {
            if (gradientColors == null) {
                // Built once on first use and shared by all turrets.
                gradientColors = DrawUtil.colorGradient(16706796, 16725218, 15);
            }
            // Each colour covers two neighbouring 2-degree slices, since i >> 1 maps i = 2k and 2k
            // + 1 to the same entry. The slices start at angle + i, so they fan out into a short
            // trail behind the sweep.
            for (int i = gradientColors.length * 2 - 1; i >= 0; i--) {
                g.setColor(gradientColors[i >> 1]);
                g.fillArc(posX - range, posY - range, range << 1, range << 1, 0 + i + angle, 2);
            }
            // This branch never wraps angle, which only feeds fillArc start angles here.
            angle += 5;
        }
        g.setColor(16725218);
        // The full outline is drawn on both platforms over whichever sweep was painted.
        g.drawArc(posX - range, posY - range, range * 2, range * 2, 0, 360);
    }

    /**
     * The target level is passed in as an argument. The damage field is the strength handed to
     * projectiles and, for type 1, written onto creatures as poison. For example, type 0 at level 2
     * gets damage 40, range 90, maxHp 420 and cooldown 3.
     */
    private final void applyLevelStats(int level) {
        // Types outside 0 to 3 leave every stat unchanged, which for a new turret means zero.
        switch (type) {
            case 0:
                this.damage = ((level * 10) + 20);
                this.range = ((level * 15) + 60);
                this.maxHp = ((level * 60) + 300);
                this.hp = this.maxHp;
                this.cooldown = 5 - level;
                return;
            case 1:
                this.damage = 2;
                this.range = ((level * 15) + 50);
                this.maxHp = ((level * 45) + 350);
                this.hp = this.maxHp;
                this.cooldown = 6;
                return;
            case 2:
                this.damage = ((level * 18) + 40);
                this.range = ((level * 10) + 90);
                this.maxHp = ((level * 57) + 380);
                this.hp = this.maxHp;
                this.cooldown = 9 - level;
                return;
            case 3:
                this.damage = ((level * 15) + 50);
                this.range = ((level * 20) + 65);
                this.maxHp = ((level * 65) + 250);
                this.hp = this.maxHp;
                this.cooldown = 8 - level;
                break;
            default:
                break;
        }
    }

    public final void update() {
        switch (buildState) {
            case 0:
                if (buildProgress < 200) {
                    // Higher types and levels build more slowly. For example, a type 0 first build
                    // (level -1) adds 6 - 0 + 1 = 7 per tick, and a type 2 build toward level 2
                    // adds 6 - 2 - 1 = 3. The step never drops below 1.
                    int speed = 6 - type - upgradeLevel;
                    if (speed <= 0) {
                        speed = 1;
                    }
                    buildProgress = (short) (buildProgress + speed);
                    if (buildProgress >= 200) {
                        buildProgress = 200;
                        // Stats follow the level reached. For example, finishing the build that
                        // raises upgradeLevel from 1 to 2 calls applyLevelStats(2), and the first
                        // build keeps the constructor's level 0. hp is refilled to maxHp.
                        byte previousLevel = upgradeLevel;
                        upgradeLevel = (byte) (previousLevel + 1);
                        applyLevelStats(upgradeLevel);
                        // A first completion sets clue 4, and every later upgrade sets clue 2;
                        // either one shows for 20 ticks.
                        if (upgradeLevel == 0) {
                            GameEngine.clueIndex = 4;
                        } else {
                            GameEngine.clueIndex = 2;
                        }
                        GameEngine.clueTimer = 20;
                    }
                    // A turret still building in state 0 never reaches the attack code on that
                    // tick.
                    return;
                }
                break;
            case 1:
                // State 1 breaks out of the switch, so the turret keeps attacking while the count
                // runs down, and it keeps attacking in state 2 as well.
                if (buildProgress > 0) {
                    buildProgress = (short) (buildProgress - 5);
                } else {
                    buildState = 2;
                }
                break;
            default:
                break;
        }
        // When the count hits zero it restarts at 5 whatever the level, and the type's attack runs
        // on this same tick.
        if (cooldown > 0) {
            cooldown--;
            return;
        }
        cooldown = 5;
        switch (type) {
            case 0:
                fireCannon();
                return;
            case 1:
                applySlow();
                return;
            case 2:
                fireMissile();
                return;
            case 3:
                placeBlast();
                break;
            default:
                break;
        }
    }

    private final void fireCannon() {
        int dx;
        int dy;
        Actor shotA;
        Actor shotB;
        Actor shotC;
        Creature e = null;
        // Scanning runs from the last unit to the first and stops at the first one in range, so
        // one creature is engaged per attack.
        for (int i = GameEngine.units.size() - 1; i >= 0; i--) {
            e = (Creature) GameEngine.units.elementAt(i);
            // The range test is a square of half-width range around the turret. A creature with dx
            // = dy = range counts even though it lies outside the drawn circle.
            dx = Math.abs(posX - (e.posX + (e.hitWidth / 2)));
            dy = Math.abs(posY - (e.posY + (e.hitHeight / 2)));
            if (dx <= range && dy <= range) {
                // Turn toward the target first; fire only once already facing it.
                if (dy > dx) {
                    // Vertical distance wins when it is larger: 65 faces up when the creature's
                    // posY is above the turret, and 66 faces down. The horizontal branch uses 67
                    // for left and 68 for right. These comparisons use the creature's corner
                    // position, not its centre.
                    if (posY > e.posY) {
                        if (GameEngine.objectLayer[posY / 20][posX / 20] != 65) {
                            GameEngine.objectLayer[posY / 20][posX / 20] = 65;
                            return;
                        }
                    } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 66) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 66;
                        return;
                    }
                } else if (posX > e.posX) {
                    if (GameEngine.objectLayer[posY / 20][posX / 20] != 67) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 67;
                        return;
                    }
                } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 68) {
                    GameEngine.objectLayer[posY / 20][posX / 20] = 68;
                    return;
                }
                // The centre shot uses the damage field as strength. The two side shots use 20 plus
                // 10 per upgrade, and all three travel 10 further per upgrade.
                shotA = new Actor(this.damage);
                shotB = new Actor(20 + (upgradeLevel * 10));
                shotC = new Actor(20 + (upgradeLevel * 10));
                shotA.harmless = true;
                shotA.setKind(3, 0);
                shotB.harmless = true;
                shotB.setKind(3, 0);
                shotC.harmless = true;
                shotC.setKind(3, 0);
                shotA.range += upgradeLevel * 10;
                shotB.range += upgradeLevel * 10;
                shotC.range += upgradeLevel * 10;
                // The centre shot flies straight at 12 per tick and starts 10 pixels ahead of the
                // centre; the side shots move diagonally at 8 and 7.
                switch (GameEngine.objectLayer[posY / 20][posX / 20]) {
                    case 65:
                        shotA.setVelocity(0, -12);
                        shotA.setPosition(posX - (shotA.width / 2), (posY - shotA.height) - 10);
                        shotB.setVelocity(-8, -7);
                        shotB.setPosition(((posX - 10) - (shotB.width / 2)) - 2, (posY - 10) - (shotB.height / 2));
                        shotC.setVelocity(8, -7);
                        shotC.setPosition((posX + 10) - 2, (posY - 10) - (shotB.height / 2));
                        break;
                    case 66:
                        shotA.setVelocity(0, 12);
                        shotA.setPosition(posX - (shotA.width / 2), posY + 10);
                        shotB.setVelocity(8, 7);
                        shotB.setPosition((posX + 10) - 2, posY + 10);
                        shotC.setVelocity(-8, 7);
                        shotC.setPosition(((posX - 10) - (shotB.width / 2)) - 2, posY + 10);
                        break;
                    case 67:
                        shotA.setVelocity(-12, 0);
                        shotA.setPosition(((posX - 10) - shotA.width), posY - (shotA.height / 2));
                        shotB.setVelocity(-8, 7);
                        shotB.setPosition(((posX - 10) - (shotB.width / 2)) - 2, posY + 10);
                        shotC.setVelocity(-8, -7);
                        shotC.setPosition(((posX - 10) - (shotB.width / 2)) - 2, (posY - 10) - (shotB.height / 2));
                        break;
                    case 68:
                        shotA.setVelocity(12, 0);
                        shotA.setPosition(posX + 10, posY - (shotA.height / 2));
                        shotB.setVelocity(8, -7);
                        shotB.setPosition((posX + 10) - 2, (posY - 10) - (shotB.height / 2));
                        shotC.setVelocity(-8, 7);
                        shotC.setVelocity(8, 7);
                        shotC.setPosition((posX + 10) - 2, posY + 10);
                        break;
                    default:
                        break;
                }
                GameEngine.addProjectile(shotA);
                GameEngine.addProjectile(shotB);
                GameEngine.addProjectile(shotC);
                // Adding 4 moves the tile off its facing value. The next attack cycle therefore
                // re-sets the facing and returns, so firing happens only on every other cycle.
                GameEngine.objectLayer[posY / 20][posX / 20] += 4;
                return;
            }
        }
    }

    private final void applySlow() {
        int dx;
        int dy;
        Creature e = null;
        // There is no early return: every creature inside the square gets the timer and poison
        // values on each attack.
        for (int i = GameEngine.units.size() - 1; i >= 0; i--) {
            e = (Creature) GameEngine.units.elementAt(i);
            dx = Math.abs(posX - (e.posX + (e.hitWidth / 2)));
            dy = Math.abs(posY - (e.posY + (e.hitHeight / 2)));
            if (dx <= range && dy <= range) {
                // The value is cast to byte. For type 1 the damage field is always 2.
                e.auraTimer = (byte) (5 + upgradeLevel);
                e.poisonDamage = (byte) damage;
            }
        }
    }

    private final void fireMissile() {
        int dx;
        int dy;
        Creature e = null;
        for (int i = GameEngine.units.size() - 1; i >= 0; i--) {
            e = (Creature) GameEngine.units.elementAt(i);
            dx = Math.abs(posX - (e.posX + (e.hitWidth / 2)));
            dy = Math.abs(posY - (e.posY + (e.hitHeight / 2)));
            if (dx <= range && dy <= range) {
                // The facing tiles here are 78 up, 79 down, 80 left and 81 right, chosen by the
                // same rules as the cannon.
                if (dy > dx) {
                    if (posY > e.posY) {
                        if (GameEngine.objectLayer[posY / 20][posX / 20] != 78) {
                            GameEngine.objectLayer[posY / 20][posX / 20] = 78;
                            return;
                        }
                    } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 79) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 79;
                        return;
                    }
                } else if (posX > e.posX) {
                    if (GameEngine.objectLayer[posY / 20][posX / 20] != 80) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 80;
                        return;
                    }
                } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 81) {
                    GameEngine.objectLayer[posY / 20][posX / 20] = 81;
                    return;
                }
                // Two shots at the same target sit on either side of the firing axis, using
                // offsets of -10 and 10.
                placeShot(-10, e);
                placeShot(10, e);
                GameEngine.objectLayer[posY / 20][posX / 20] += 4;
                return;
            }
        }
    }

    private final void placeShot(int offset, Creature e) {
        int x = 0;
        int y = 0;
        Actor shot = new Actor(this.damage);
        // The offset is halved together with the box size. For example, with a box width of 8,
        // offset -10 gives posX - 9 and offset 10 gives posX + 1.
        switch (GameEngine.objectLayer[posY / 20][posX / 20]) {
            case 78:
                shot.setKind(10, 0);
                x = posX + ((offset - shot.boxWidth) >> 1);
                y = (posY - 10) - shot.boxHeight;
                break;
            case 79:
                shot.setKind(10, 3);
                x = posX + ((offset - shot.boxWidth) >> 1);
                y = posY + 10;
                break;
            case 80:
                shot.setKind(10, 6);
                x = (posX - 10) - shot.boxWidth;
                y = posY + ((offset - shot.boxHeight) >> 1);
                break;
            case 81:
                shot.setKind(10, 5);
                x = posX + 10;
                y = posY + ((offset - shot.boxHeight) >> 1);
                break;
            default:
                break;
        }
        // Each shot is given the creature it was fired at.
        shot.target = e;
        shot.harmless = true;
        shot.setPosition(x, y);
        GameEngine.addProjectile(shot);
    }

    private final void placeBlast() {
        Actor shot;
        Creature e = null;
        for (int i = GameEngine.units.size() - 1; i >= 0; i--) {
            e = (Creature) GameEngine.units.elementAt(i);
            int dx = Math.abs(posX - (e.posX + (e.hitWidth / 2)));
            int dy = Math.abs(posY - (e.posY + (e.hitHeight / 2)));
            if (dx <= range && dy <= range) {
                // The facing tiles are 86 to 89, in the same order as the other routines; each
                // cycle that fires launches one shot.
                if (dy > dx) {
                    if (posY > e.posY) {
                        if (GameEngine.objectLayer[posY / 20][posX / 20] != 86) {
                            GameEngine.objectLayer[posY / 20][posX / 20] = 86;
                            return;
                        }
                    } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 87) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 87;
                        return;
                    }
                } else if (posX > e.posX) {
                    if (GameEngine.objectLayer[posY / 20][posX / 20] != 88) {
                        GameEngine.objectLayer[posY / 20][posX / 20] = 88;
                        return;
                    }
                } else if (GameEngine.objectLayer[posY / 20][posX / 20] != 89) {
                    GameEngine.objectLayer[posY / 20][posX / 20] = 89;
                    return;
                }
                shot = new Actor(damage);
                shot.harmless = true;
                switch (GameEngine.objectLayer[posY / 20][posX / 20]) {
                    case 86:
                        shot.setKind(8, 0);
                        shot.setPosition(posX - (shot.width / 2), (posY - shot.height) - 10);
                        break;
                    case 87:
                        shot.setKind(8, 3);
                        shot.setPosition(posX - (shot.width / 2), posY + 10);
                        break;
                    case 88:
                        shot.setKind(8, 6);
                        shot.setPosition((posX - 10) - shot.width, posY - (shot.height / 2));
                        break;
                    case 89:
                        shot.setKind(8, 5);
                        shot.setPosition(posX + 10, posY - (shot.height / 2));
                        break;
                    default:
                        break;
                }
                GameEngine.addProjectile(shot);
                // The same +4 step as the cannon makes the next cycle re-face before this turret
                // fires again.
                GameEngine.objectLayer[posY / 20][posX / 20] += 4;
                return;
            }
        }
    }

    private final void drawHealthBar(Graphics g) {
        if (healthFlashTimer > 0 || selected) {
            g.setClip(posX - 15, (posY - 5) - 10, 31, 5);
            g.setColor(14882550);
            // The fill is scaled to 30 pixels, so hp 210 of maxHp 420 draws 15.
            g.fillRect(posX - 15, (posY - 5) - 10, (hp * 30) / maxHp, 4);
            g.setColor(13493460);
            g.drawRect(posX - 15, (posY - 5) - 10, 30, 4);
            // This counts down on every drawn frame, including frames where selection alone keeps
            // the bar visible.
            healthFlashTimer = (byte) (healthFlashTimer - 1);
        }
    }

    private final void drawBuildBar(Graphics g) {
        g.setClip(posX - 15, posY + 10, 31, 5);
        g.setColor(65526);
        // For example, buildProgress 100 fills 100 * 30 / 200 = 15 of the 30 pixels.
        g.fillRect(posX - 15, posY + 10, (buildProgress * 30) / 200, 4);
        g.setColor(13493492);
        g.drawRect(posX - 15, posY + 10, 30, 4);
    }

    private final void drawLevelIcons(Graphics g) {
        // Icons stack downward from posY - 7 to the right of the turret, one image height apart.
        for (int i = upgradeLevel; i > 0; i--) {
            g.setClip(posX + 10, (posY - 7) + (ImageManager.imageHeights[164] * (i - 1)), ImageManager.imageWidths[164], ImageManager.imageHeights[164]);
            g.drawImage(ImageManager.images[164], posX + 10, (posY - 7) + (ImageManager.imageHeights[164] * (i - 1)), 0);
        }
    }

    public final boolean isAtCell(int row, int col) {
        // Cells are 20 pixels, so posX 50 and posY 130 match row 6, column 2.
        return row == posY / 20 && col == posX / 20;
    }

    public final int getUpgradeCost() {
        // For example, a type 2 turret at level 1 costs 120. Only types 0 to 3 and levels 0 to 2
        // index the table.
        return upgradeCosts[type][upgradeLevel];
    }

    public final int getPrice() {
        // The price comes from the turret's type alone, ignoring its level.
        return basePrices[type];
    }

    static {
        gradientColors = null;
        // The platform property is read once at class load and decides which ring style every
        // turret paints.
        platform = System.getProperty("microedition.platform");
    }
}
