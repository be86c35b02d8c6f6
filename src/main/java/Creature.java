/**
 * Represents a movable character (player or computer-controlled enemy) in the game world.
 * Contains logic for movement, animation, collision handling, and rendering calculations.
 */
public final class Creature {

    /** Toggle that lets enemies advance their animation every second update. */
    boolean flipFlag;

    /** Current animation. */
    byte frame;

    /** Frame counter within the current animation. */
    byte frameTimer;

    /** Previous animation. */
    byte prevFrame;

    /** Copied from the host's fixed mode flag. */
    final boolean isFixed;


    /** Confusion timer; counts down while the creature is not returning home. */
    short delay;
    /** Wobble animation amplitude. */
    byte wobble;

    /** Wobble animation direction (+1 or -1). */
    byte wobbleStep;
    /** The owning game host. */
    AppHost world;

    /** True while the creature is returning to its home tile. */
    boolean alerted;

    /** Current movement direction of the creature (1=right,2=down,3=left,4=up). */
    int direction;

    /** Lookup table for reciprocal tile sizes. */
    final int[] reciprocals;

    /** Animation offset used while returning home. */
    int alertTimer;

    /** Number of skip events remaining. */
    byte skipCount = 0;

    /** Countdown during which the creature blinks. */
    byte blockTimer;

    /** Blink phase counter. */
    byte phase;

    /** Counter that cycles up to 10 between chase signals. */
    short reloadTimer;

    /** Index of this creature among all creatures. */
    byte slot;

    /** Pathfinding utility instance. */
    RenderUtil pathFinder;

    /** X coordinate of the creature's next tile destination. */
    int targetX;

    /** Y coordinate of the creature's next tile destination. */
    int targetY;

    /** Input flags: bits 0-3 are directions, bit 4 is the action. */
    byte moveFlags;

    /** Screen position from the last draw. */
    short drawX = 0;
    short drawY = 0;

    /** Absolute pixel X coordinate in the maze. */
    int pixelX;

    /** Current tile X coordinate. */
    short tileX;

    /** Home tile X coordinate. */
    int homeX;

    /** Horizontal drawing offset. */
    final int offsetX;

    /** Absolute pixel Y coordinate in the maze. */
    int pixelY;

    /** Current tile Y coordinate. */
    short tileY;

    /** Home tile Y coordinate. */
    int homeY;

    /** Vertical drawing offset. */
    final int offsetY;

    /** The hop height. */
    int hopTimer;

    /** Horizontal pixel movement of the last update. */
    short scrollX;

    /** Whether the player is sprinting. */
    boolean isSprinting;

    /** Vertical pixel movement of the last update. */
    short scrollY;

    /** Frames to wait before the creature starts moving. */
    short cooldownTimer = 0;

    /** Accumulated start delay shared by the enemies. */
    static short sharedBonus = 0;

    /** Creature kind; 0 for players, 1 and up for enemies. */
    byte tier;

    /** Set once the creature has hopped; the next hop start or landing stamps the tile. */
    boolean wasActive;

    // Core characteristics
    // ────────────────────────────────────────
    /** Tile width in pixels. */
    static int tileWidth = 32;

    /** Base horizontal speed in pixels per update. */
    int extentX;
    /** Tile height in pixels. */
    static int tileHeight = 24;
    /** Base vertical speed in pixels per update. */
    int extentY;
    /** Current vertical hop velocity. */
    int hopVelocity;
    /** The jump step for each jump. */
    int hopStep;

    /** Updates left during which enemies are slowed. */
    short slowTimer;
    /** Constructor for creating creatures.
     * @param world The owning game host.
     * @param x Spawn X coordinate.
     * @param y Spawn Y coordinate.
     * @param width Base horizontal speed.
     * @param height Base vertical speed.
     * @param speed Creature kind (0 for players).
     * @param slot Creature index.
     */
    public Creature(AppHost world, int x, int y, int width, int height, int speed, int slot) {
        this.delay = 0;
        this.wobble = 0;
        this.wobbleStep = 1;
        this.reciprocals = AppHost.reciprocalTable;
        this.isFixed = AppHost.fixedMode;
        this.tileX = 0;
        this.tileY = 0;
        this.moveFlags = 0;
        this.offsetX = AppHost.displayMode == 1 ? -4 : (AppHost.displayMode == 2 ? -2 : -3);
        this.offsetY = AppHost.displayMode == 1 ? 2 : (AppHost.displayMode == 2 ? 1 : -1);
        this.extentX = 0;
        this.extentY = 0;
        this.hopStep = 0;
        this.hopVelocity = 1;
        this.tier = 0;
        this.frame = 7;
        this.prevFrame = 7;
        this.frameTimer = 0;
        this.direction = 0;
        this.alertTimer = 0;
        this.alerted = false;
        this.reloadTimer = 0;
        this.blockTimer = 0;
        this.slot = 0;
        this.slowTimer = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.isSprinting = false;
        this.wasActive = false;
        this.flipFlag = false;

        this.world = world;               // Reference to the world.
        this.pathFinder = this.world.pathFinder; // Pathfinding utility class.
        this.slot = (byte)slot;          // Index in the host's creature array.
        cooldownTimer = computeBonus(); // Random delay before moving.

        // Set the creatures maze position.
        setPosition(x, y);
        reloadTimer = (short) -this.world.randomInt(10);

        // Store the base speeds.
        this.extentX = width;
        this.extentY = height;
        this.hopStep = tileHeight >> 3;
        this.tier = (byte)speed;
    }

    /**
     * Sets the movement input flags from user controls.
     * Only valid for the player creatures (slot 0 and 1).
     */
    public final void setMoveInput(boolean left, boolean up, boolean right, boolean down, boolean action) {
        // Swap the controls while power 17 is active.
        if ( slot <= 1 && tier == 0 && world.playerPowers[slot] == 17 ) {
            // Swap left and right.
            boolean lr = left;  left = right;   right = lr;
            // Swap up and down.
            boolean ud = down;  down = up;      up = ud;
        }

        // Don't process any movement if this is the fixed character.
        if ( isFixed && world.fixedSlot >= 0 && tier == 0 && slot == world.fixedSlot ) return;

        // Only adjust moveFlags if there's actual directional input.
        if ( left || up || right || down ) {
            // Clear all directional flags.
            moveFlags = 0;

            // Prevent conflicting LEFT/RIGHT input.
            if ( left && right ) {
                left = false;
                right = false;
            }
            // Prevent conflicting UP/DOWN input.
            if ( up && down ) {
                up = false;
                down = false;
            }

            // Apply left input if set.
            if ( left ) {
                moveFlags |= 1; // Set left bit.
                moveFlags &= 0xfb; // Clear right bit.
            }
            // Apply up input if set.
            if ( up ) {
                moveFlags |= 2; // Set up bit.
                moveFlags &= 0xf7; // Clear down bit.
            }
            // Apply right input if set.
            if ( right ) {
                moveFlags |= 4; // Set right bit.
                moveFlags &= 0xfe; // Clear left bit.
            }
            // Apply down input if set.
            if ( down ) {
                moveFlags |= 8; // Set down bit.
                moveFlags &= 0xfd; // Clear up bit.
            }
        }

        // Handle the action input.
        if (action)  moveFlags |= 0x10;  // Set action flag.
        else    moveFlags &= 0xef;  // Clear action flag.
    }


    // ═══════════════════════════════════════════════════════════════════════════
    // POSITION & FRAME MANAGEMENT
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Update this.tileX and this.tileY based on pixels.
     */
    private void updateTile() {
        int worldWidth = world.mazeWidth;
        // Also equals this.pixelX / tileWidth rounded down and then modulo worldWidth.
        int tx      = ((pixelX + 1) * reciprocals[tileWidth] ) >> 16;
        // The y lookup adds tileHeight>>3 (3 pixels at height 24) before dividing, so a creature
        // counts as being on the next row slightly before its centre reaches it.
        int ty      = ((pixelY + (tileHeight >> 3) + 1 ) * reciprocals[tileHeight] ) >> 16;
        // Horizontal tiles wrap around the maze width, for example -1 becomes worldWidth-1,
        // matching the pixel wrap in update(); vertical tiles are clamped instead.
        tx          = tx < 0 ? tx + worldWidth : tx >= worldWidth ? tx - worldWidth : tx;
        ty          = ty < world.maze[0].length ? ty : world.maze[0].length - 1;
        ty          = ty < 0 ? 0 : ty;
        this.tileX   = (short)tx;
        this.tileY   = (short)ty;
    }

    /**
     * Ensures that each role keeps an individual waiting time, but is increased
     * if several creatures are waiting at the same time.
     */
    private final short computeBonus() {
        this.skipCount = (byte)world.randomInt(4);
        // The first enemy slot after the players, slot 1 or slot 2 when isFixed, restarts the
        // shared sum, so each round of spawns builds its delays afresh.
        if ( slot <= (isFixed ? 1 : 0) + 1 ) return sharedBonus = 0;
        // From level 9 on the multiplier is 1; before that it shrinks as the level rises, for
        // example level 0 gives 5 and level 4 gives 3.
        int multiplier  = world.level > 8 ? 1 : (4 - (world.level>>1) + 1 );
        // Each later enemy adds its share on top of the earlier ones, so starts are staggered. At
        // level 0 one step adds 75 plus a jitter from -3 to +3.
        sharedBonus    += ((multiplier * 15) + (world.randomInt(7) - 3));
        return sharedBonus;
    }

    /**
     * Sets the creature's alert state.
     */
    public final void setState(int state) {
        if ( state == 2 ) {
            world.triggerEvent(2);
            this.alertTimer = 0;
            setFrame(15);
            this.alerted = false;
            this.delay   = 0;
            return;
        }
        if ( state == 1 ) {
            if ( !alerted ) {
                // delay is raised to at least 1 so the countdown in update() reaches the frame
                // restore at delay == 1; while alerted it does not count down.
                if ( this.delay <= 1 ) this.delay = 1;
                this.targetX = this.tileX;
                this.targetY = this.tileY;
                // alertTimer is used as the animation offset, so frames 17 to 23 are shown while
                // the creature heads home.
                this.alertTimer = 10;
                this.alerted = true;
                setFrame(15);
            }
            return;
        }
        if ( state == 0 ) {
            // Reverses the direction: 1 and 3 swap, 2 and 4 swap, and any other value stays as it
            // is.
            this.direction  = direction == 1 ? 3 : direction == 3 ? 1 : direction == 2 ? 4 : direction == 4 ? 2 : direction;
            // Confusion lasts 130 updates. The target is reset to the current tile so that a new
            // wander goal is chosen on the next update.
            this.delay      = 130;
            this.targetX    = this.tileX;
            this.targetY    = this.tileY;
        }
    }

    /**
     * Starts and advances the player's hop; enemies are not affected.
     */
    final void updateHop() {
        // Power 19 raises the initial hop velocity from 5 to 7.
        int verticalVelocity = 5 + (tier == 0 && world.playerPowers[slot] == 19 ? 2 : 0);
        if ( tier == 0 ) {
            boolean touchedEnemy = false;
            // touchedEnemy takes the result of the power-14 test; with power 14 it is true, so the
            // hop starts without input. Otherwise power 12 starts a hop when any enemy is within
            // one tile, which is 32 by 24 pixels.
            if ( (touchedEnemy = slot <= 1 && tier == 0 && world.playerPowers[slot] == 14)  == false && world.playerPowers[slot] == 12 ) {
                Creature[] runDN = world.creatures;
                for ( int i = 0; touchedEnemy == false && i < runDN.length; i++ ) {
                    if ( runDN[i].tier >= 1 ) {
                        if ( Math.abs(this.pixelX-runDN[i].pixelX) <= 32 ) {
                            if ( Math.abs(this.pixelY-runDN[i].pixelY) <= 24 ) {
                                touchedEnemy = true;
                            }
                        }
                    }
                }
            }
            // A hop starts only from the ground (hopTimer 0). A pending hop from the host is used
            // up even when the action key also asked for a hop.
            if ( ((moveFlags & 16) > 0 || touchedEnemy || world.pendingHops > 0 ) && this.hopTimer == 0 ) {
                if ( world.pendingHops > 0 ) world.pendingHops--;
                world.triggerEvent( 0 );
                this.hopTimer       = 1;
                this.hopVelocity     = verticalVelocity;
                // When the previous hop set wasActive, starting a new hop stamps the tile being
                // left.
                if ( this.wasActive ) world.stampTile(this.tileX, this.tileY, 1, slot);
                this.wasActive = true;
            }
            // When the creature lands with a downward speed stronger than -2, it bounces with half
            // that speed minus one; velocity -6 becomes a bounce of 2.
            if ( this.hopTimer == 0 && this.hopVelocity < -2 ) {
                this.hopTimer    = 1;
                this.hopVelocity = (Math.abs(this.hopVelocity) >> 1) - 1;
                if ( this.wasActive ) {
                    world.stampTile(this.tileX, this.tileY, 1, slot);
                    this.wasActive = false;
                }
            }
            if ( this.hopTimer != 0 ) {
                // hopTimer acts as the height: it rises by velocity times hopStep and is clamped
                // at 0, which marks landing.
                this.hopTimer = this.hopTimer + (this.hopVelocity * this.hopStep );
                this.hopVelocity--;
                if ( this.hopTimer < 0 ) this.hopTimer = 0;
            }
        }
    }

    /**
     * Sets the creature's position and updates both tile and pixel coordinates.
     *
     * @param shortXIn New X tile coordinate.
     * @param shortYIn New Y tile coordinate.
     */
    private final void setPosition(int shortXIn, int shortYIn) {
        this.tileX    = (short)shortXIn;    // Store X using the object.
        this.targetX  = (short)shortXIn;    // Set target X tile.
        this.homeX    = (short)shortXIn;    // Store home X.

        this.tileY    = (short)shortYIn;    // Store Y using the object.
        this.targetY  = (short)shortYIn;    // Set target Y tile.
        this.homeY    = (short)shortYIn;    // Store home Y.

        moveFlags  = 0;      // Initialize move flags to stationary.

        // Calculate pixel coordinates using the object.
        this.pixelX = this.tileX * tileWidth  + ( tileWidth  >> 1);  // Center horizontally.
        this.pixelY = this.tileY * tileHeight + ( tileHeight >> 1);  // Center vertically.

        hopTimer  = 0;
    }


    /**
     * Advances the creature's animation frame.
     */
    public final void advanceFrame() {
        if ( this.tier <= 0 ) {             // Players advance every update.
            this.frameTimer++;              // Advance to the next frame index.
        } else {                            // Enemies advance every second update.
            if ( this.flipFlag ) {          // Check wait tick.
                this.frameTimer++;          // Advance to next frame.
                this.flipFlag = false;      // Reset wait tick.
            } else {
                this.flipFlag = true;       // Set wait tick.
            }
        }
        // Row frame+1 of animTable holds the frame count for each tier, so this wraps the frame
        // index back to 0.
        if ( this.frameTimer >= world.animTable[this.frame + 1][this.tier] )  this.frameTimer = 0;
    }

    /**
     * Update creature movement and animation each frame.
     */
    public final void update() {
        // The cooldown counts down even for the fixed player, before the early return.
        if ( cooldownTimer > 0 ) cooldownTimer--;   // Handle cooldown delay.

        int worldWidth  = world.mazeWidth;           // Get maze width in tiles.

        // Exclude the fixed player.
        if ( isFixed && world.fixedSlot >= 0 && tier == 0 && slot == world.fixedSlot ) return;

        // delay == 1 is the last confused update, so the animation that was saved by setFrame
        // comes back.
        if ( this.delay == 1 ) setFrame(this.prevFrame);              // Restore the previous animation when confusion ends.
        if ( this.delay > 0 && this.alerted == false ) this.delay--;  // Count down confusion.
        if ( this.blockTimer > 0 ) this.blockTimer--;

        updateTile();

        // Check whether the creature has to stand still.
        boolean elimed = false;
        if ( cooldownTimer > 0 )    elimed = true;

        // Enemies stand still while a player has power 16 or 20.
        if ( tier != 0 && ( world.playerPowers[0] == 16 || world.playerPowers[1] == 16 || world.playerPowers[0] == 20 || world.playerPowers[1] == 20 ) ) {
            elimed = true;
        }

        // Update the animation of a standing enemy.
        if ( tier != 0 && elimed ) {
            int eliimedFrame = 0;                            // Start with no frame offset for animations.
            if ( this.alertTimer  > 0 )     eliimedFrame = this.alertTimer;   // Show alert frames if timer active.
            else if ( this.delay  > 0 ) {
                eliimedFrame = alerted ? 10 : 20;           // Show confused frames.
            }
            // Apply wobble animation near the end of confusion.
            if ( eliimedFrame == 20 && this.delay < 32 ) {
                this.wobble            = (byte)(this.wobble + this.wobbleStep);   // Apply wobble motion.
                if ( Math.abs(this.wobble) > 1 )  this.wobbleStep = (byte)-this.wobble;  // Reverse motion at limits.
                if ( this.wobble < 0 )    eliimedFrame = 0;   // Show normal frame during wobble motion.
            }

            // The frame is normalised into 7..16, which removes any earlier alert or confusion
            // offset. Values that are not one of the four facings (7, 9, 11, 13) become 9, the
            // down-facing frame.
            int fme = this.frame;
            while ( fme > 16 )  fme -= 10;
            while ( fme < 07 )  fme += 10;
            if(fme!=11&&fme!=7&&fme!=9&&fme!=13)fme = 9;

            if ( fme >= 7 && fme <= 13 ) {
                this.frame             = (byte)(fme + eliimedFrame);
            }
        }

        if ( elimed ) return;   // Don't move in any direction.

        int creatureCenterX = this.targetX * tileWidth  + ( tileWidth  >> 1);   // Pixel center of the target tile.
        int creatureCenterY = this.targetY * tileHeight + ( tileHeight >> 1);


        // Enemies pick their next target once close to the current one.
        if ( tier != 0 && Math.abs(creatureCenterX - this.pixelX) < this.extentX * 2 && Math.abs(creatureCenterY - this.pixelY) < this.extentY * 2 ) {
            Object obj      = null;                 // Unused object placeholder.
            int state       = 1;                    // Assume chase state.
            int targetTileX = -1;                   // Target tile X coordinate.
            int targetTileY = -1;                   // Target tile Y coordinate.

            // Wander while confused.
            if ( this.delay > 0 ) {
                state = 0;
            }
            // Returning home takes priority over confusion. When the enemy reaches home, state 2
            // clears the alert and it chases again.
            if ( this.alerted ) {
                if ( this.tileX == this.homeX && this.tileY == this.homeY ) {
                    state = 1;
                    setState( 2 );
                } else {
                    state = 2;
                }
            }

            // Check if we should skip a chase.
            if ( this.skipCount > 0 && state == 1 ) {
                this.skipCount--;
                state = 0;  // Wander instead.
            }

            switch ( state ) {
                case 0: // Random movement when confused.
                    // A random tile is chosen, never row or column 0. It uses maze.length for x
                    // and maze[0].length for y.
                    targetTileX = 1 + world.randomInt( world.maze.length - 1 );
                    targetTileY = 1 + world.randomInt( world.maze[0].length - 1 );
                    break;

                case 1: // Target player creature.
                    targetTileX = world.creatures[0].tileX;
                    targetTileY = world.creatures[0].tileY;

                    // Some creatures target the second player instead.
                    if ( isFixed ) {
                        // With isFixed, even slots, or every enemy when the fixed player is slot
                        // 0, chase creatures[1] instead.
                        if (  world.fixedSlot < 0 && RenderUtil.isEven( slot )
                                || world.fixedSlot == 0 ) {
                            targetTileX = world.creatures[1].tileX;
                            targetTileY = world.creatures[1].tileY;
                        }
                    }

                    // Check proximity to target.
                    if ( Math.abs( targetTileX - this.targetX ) <= 1 &&
                            Math.abs( targetTileY - this.targetY ) <= 1 ) {
                        targetTileX = 1 + world.randomInt( world.maze.length - 1 );
                        targetTileY = 1 + world.randomInt( world.maze[0].length - 1 );
                    } else {
                        world.signalChase( slot );  // Signal the chase.
                        // The chasers array grows by 5 whenever fewer than 3 slots remain, so the
                        // write below stays in range.
                        if ( world.chaserCount + 2 >= world.chasers.length ) {
                            world.chasers = RenderUtil.resizeBytes( world.chasers, (int) ( world.chasers.length + 5 ) );
                        }
                        world.chasers[world.chaserCount] = (byte) slot;
                        world.chaserCount++;
                    }
                    break;

                case 2: // Return to home position.
                    targetTileX = this.homeX;
                    targetTileY = this.homeY;
                    break;

                default:
                    break;
            }

            // Cycle the chase counter.
            if ( this.reloadTimer < 10 ) {
                this.reloadTimer++;
            } else {
                this.reloadTimer = 0;
                world.signalChase( -1 );
            }

            // Find a path for the creature.
            int goalX = targetTileX;                        // Set X position for path end point.
            int goalY = targetTileY;                        // Set Y position for path end point.
            short[] path = pathFinder.findPath(
                AppHost.pathMap, AppHost.pathWork,               // Path grid.
                this.tileX, this.tileY,                         // Start tile.
                goalX, goalY,                                   // Goal tile.
                direction, true, state == 1 && this.reloadTimer <=
                ( 10 >> ( world.level < 4 ? 2 : 1 ) ) *                   // calculate skip threshold
                ( world.level < 4 ? 3 : 1 ),
                !world.pathSearched && state != 0 ? state == 2 ? 10000 : 500 : 10 // Set scan cost.
            );

            // Mark that a costly search was made.
            if ( state != 0 ) world.pathSearched = true;

            // Handle failed pathfinding.
            if ( path == null ) {
                // The same search is run again with the fourth flag false when the first search
                // finds no path.
                path  = pathFinder.findPath(
                            AppHost.pathMap, AppHost.pathWork,               // Fallback to alternate.
                            this.tileX, this.tileY,                         // Start tile.
                            goalX, goalY,                                   // Keep same goal.
                            direction, false, state == 1 && this.reloadTimer <=
                            ( 10 >> ( world.level < 4 ? 2 : 1 ) ) *                   // calculate skip threshold
                            ( world.level < 4 ? 3 : 1 ),
                            !world.pathSearched && state != 0 ? state == 2 ? 10000 : 500 : 10 // Set traversal cost.
                        );
            }

            // Ensure path is valid.
            if ( path != null && path.length >= 2 ) {
                this.targetX = path[0];    // Set next X tile.
                this.targetY = path[1];    // Set next Y tile.
            }


        }

        if ( this.tier == 0 ) {
            // Only when the player is on the ground or low in a hop does the tile count as
            // visited; during blink the last argument is false.
            if ( this.hopTimer < this.hopStep * 2 )  world.visitTile(this.tileX, this.tileY, this.slot, this.blockTimer <= 0);
        }

        int creatureFrame = 0;                                            // Animation offset.
        if ( this.alertTimer > 0 ) creatureFrame = this.alertTimer;                         // Alert frame if active.
        else if ( this.delay  > 0  ) creatureFrame = 20;                    // Confused frame.

        // Apply wobble animation near the end of confusion.
        if ( creatureFrame == 20 && this.delay < 32 ) {
            this.wobble             += this.wobbleStep;                         // Apply wobble motion.
            if ( Math.abs(this.wobble) > 1 ) this.wobbleStep  = (byte)-this.wobble;   // Reverse motion at limits.
            if ( this.wobble < 0 )     creatureFrame = 0;                          // Show normal frame during wobble motion.
        }

        // Calculate movement speed for the next frame.
        int movementSpeed  = this.extentX + (this.alerted ? (this.extentX >> 1) : -(this.delay <= 0 ? 0 : (this.extentX >> 1)));  // horizontal speed.
        int movementSpeedY = this.extentY + (this.alerted ? (this.extentY >> 1) : -(this.delay <= 0 ? 0 : (this.extentY >> 1)));  // Y speed.
        this.isSprinting        = false;                                                           // Reset sprint state.

        // Check if special power adjusts this.player's movement.
        if ( this.slot <= 1 && this.tier == 0 ) {
            if ( world.playerPowers[this.slot]== 10 ) {
                movementSpeed  += (this.extentX>>1) + (this.extentX >> 2);            // Increase X speed.
                movementSpeedY += (this.extentY>>1) + (this.extentY >> 2);            // Increase Y speed.
                this.isSprinting    = true;                                               // Set sprint state.
            } else if ( world.playerPowers[this.slot]== 15 ) {
                movementSpeed  -= this.extentX>>1;                                        // Decrease X speed.
                movementSpeedY -= this.extentY>>1;                                        // Decrease Y speed.
            }
        }

        // Adjust enemy speed based on level.
        if ( this.tier >= 1 ) {
            int levelOffset           = 0;                                      // Initialize level speed adjustment.
            // The threshold is three quarters of levelCount. With 16 levels it is 12, so below
            // level 3 the offset is -2, below 6 it is -1, and from 12 on it is +1. Levels 9 to 11
            // fall through to 0.
            int levelThreshold  = (AppHost.levelCount) - ((AppHost.levelCount)>>2); // Get level difficulty threshold.
            if ( world.level < ( levelThreshold >> 2 ) ) levelOffset  = -2;          // Very slow.
            else if ( world.level < ( levelThreshold >> 1 ) ) levelOffset  = -1;          // Slow.
            else if ( world.level < ( levelThreshold - (levelThreshold >> 2) ) ) levelOffset  = 0;  // Normal.
            else if ( world.level >= levelThreshold ) levelOffset  = 1;           // Fast.

            if ( this.slowTimer > 0 ) {
                this.slowTimer--;
                // The slowdown applies only when the slowest axis stays at 2 or more, so enemies
                // never stop because of it.
                if ( Math.min(movementSpeed, movementSpeedY) + levelOffset >= 2 ) levelOffset--;  // Slow down while the timer runs.
            }
            movementSpeed  += levelOffset;   // Apply level speed to X.
            movementSpeedY += levelOffset;   // Apply level speed to Y.
        }

        if ( world.boostAll && tier == 0 ) {
            // boostAll replaces every other player speed change with 1.5 times the extent.
            movementSpeed  = this.extentX + (this.extentX >> 1);        // Increase sprint X speed.
            movementSpeedY = this.extentY + (this.extentY >> 1);        // Increase sprint Y speed.
            isSprinting    = true;    // Set sprint state.
        }

        int originalX = this.pixelX;               // Cache current X position.
        int originalY = this.pixelY;               // Cache current Y position.

        // Move creature according to horizontal movement intentions.
        if ( this.pixelX < creatureCenterX ) {                             // Check if moving right.
            this.pixelX += movementSpeed;                  // Move right by calculated speed.
            this.frame        = (byte)(7 + creatureFrame);                   // Set this.frame to right-facing.
            this.direction    = 1;                             // Set movement direction to right.
            // Each axis clamps to the target centre so the creature never overshoots. The vertical
            // checks come after the horizontal ones, so their frame and direction win.
            if ( this.pixelX > creatureCenterX )  this.pixelX  = creatureCenterX;    // Clamp position to center.
        }
        if ( this.pixelX > creatureCenterX ) {                             // Check if moving left.
            this.pixelX -= movementSpeed;                  // Move left by calculated speed.
            this.frame        = (byte)(11 + creatureFrame);                       // Set this.frame to left-facing.
            this.direction    = 3;                             // Set movement direction to left.
            if ( this.pixelX < creatureCenterX )  this.pixelX  = creatureCenterX;    // Clamp position to center.
        }

        // Move creature according to vertical movement intentions.
        if ( this.pixelY < creatureCenterY ) {                             // Check if moving down.
            this.pixelY += movementSpeedY;                 // Move down by calculated speed.
            this.frame        = (byte)(9 + creatureFrame);                   // Set this.frame to down-facing.
            this.direction    = 2;                             // Set movement direction to down.
            if ( this.pixelY > creatureCenterY )  this.pixelY  = creatureCenterY;    // Clamp position to center.
        }
        if ( this.pixelY > creatureCenterY ) {                             // Check if moving up.
            this.pixelY -= movementSpeedY;                 // Move up by calculated speed.
            this.frame        = (byte)(13 + creatureFrame);                       // Set this.frame to up-facing.
            this.direction    = 4;                             // Set movement direction to up.
            if ( this.pixelY < creatureCenterY )  this.pixelY  = creatureCenterY;    // Clamp position to center.
        }

        this.scrollX = (short)(-originalX  + this.pixelX);                             // Pixel movement on X.
        this.scrollY = (short)(-originalY  + this.pixelY);                             // Pixel movement on Y.

        // Wrapping uses a fixed 32 pixels per tile, while the view scroll moves by the screen tile
        // width.
        int worldWidthPixels = worldWidth * 32;                     // Calculate maze width in pixels (32 pixels per Tile).
        int tileWidthPixels  = worldWidth * AppHost.tileScreenWidth; // Calculate delta for wrapping game world.
        if ( this.pixelX < 0 ) {                                           // Check if moving off left edge.
            this.pixelX += worldWidthPixels;                                          // Wrap to right edge.
            // The view follows the wrap for the creature being watched when there is no fixed
            // player; when there is one, it follows every creature other than the fixed slot.
            if ( world.viewSlot == this.slot && world.fixedSlot < 0 ||                      // Check whether the player should be scrolled
                    world.fixedSlot >= 0 && world.fixedSlot != this.slot ) world.scrollX += tileWidthPixels;    // Scroll View to right for wrapping.
            updateTile();
        } else if ( this.pixelX >= worldWidthPixels ) {               // Check if moving off right edge.
            this.pixelX -= worldWidthPixels;                                          // Wrap to left edge.
            if ( world.viewSlot == this.slot && world.fixedSlot < 0 ||                      // Check whether the player should be scrolled
                    world.fixedSlot >= 0 && world.fixedSlot != this.slot  ) world.scrollX -= tileWidthPixels;         // Scroll view to left for wrapping.
            updateTile();
        }

        // Run this code only for the player.
        if ( this.tier == 0 ) {
            // Extend the target along the held direction.
            if ( ( moveFlags & 0x0f ) > 0 ) {
                if ( world.isWalkable(this.tileX, this.tileY, 0) ) {
                    if ( Math.abs( this.tileX * tileWidth + ( tileWidth >> 1 ) - this.pixelX ) < this.extentX * 2 &&
                            Math.abs( this.tileY * tileHeight + ( tileHeight >> 1 ) - this.pixelY ) < this.extentY * 2 ) {
                        int dx = 0;                                 // Calculate horizontal direction.
                        // Bit 0, the left key, gives dx = +1 and bit 2 gives -1. This matches the
                        // swapped sense used elsewhere, as the code has it. Horizontal input wins
                        // over vertical.
                        if ( ( moveFlags & 0x01 ) > 0 ) dx = 1;
                        if ( ( moveFlags & 0x04 ) > 0 ) dx = -1;

                        int dy = 0;                                 // Calculate vertical direction.
                        if ( ( moveFlags & 0x02 ) > 0 ) dy = 1;
                        if ( ( moveFlags & 0x08 ) > 0 ) dy = -1;

                        if ( dx != 0 )  dy = 0;

                        // Cache current position.
                        int tx = this.tileX;
                        int ty = this.tileY;

                        // Find furthest valid position in input direction.
                        while ( world.isWalkable(tx + dx, ty + dy, 0) ) { // Continue while path is clear.
                            tx += dx;                               // Move to next tile.
                            ty += dy;                               // Move to next tile.
                        }

                        // Update target if position changed.
                        if ( tx != this.tileX || ty != this.tileY ) {
                            this.targetX  = tx;                           // Store new target X coordinate.
                            this.targetY  = ty;                           // Store new target Y coordinate.
                        }
                    }
                }
            }
        }

        updateHop();
    }

    /**
     * Collects the draw entries of the creature without heap allocations.
     *
     * @param out The output buffer.
     * @return The index pointing after the element data.
     */
    final int collectCandidates(short[][] out, int i, int hopTimer, int vOffset) {
        if ( isFixed && world.fixedSlot >= 0 && tier == 0 && slot == world.fixedSlot ) return i;
        // While blinking, phase cycles 0 to 4 and the sprite is drawn only when phase is at least
        // 1, which skips one frame in five.
        if ( blockTimer > 0 )   phase = (byte)(phase > 3 ? 0 : phase + 1 );
        else                    phase = 0;
        if ( blockTimer > 0 && phase < 1 ) return i;
        short[][] cM    = world.animTable;
        short[][] aj    = world.spriteParts;
        short[][] ak    = world.shadowTable;
        int idx         = cM[0][this.tier] + cM[this.frame][this.tier] + frameTimer;
        int yOff        = 24 * tileY - pixelY;
            // In viewMode 0 a fixed offset of -21 replaces the per-row offset.
            yOff        = AppHost.viewMode == 0 ? -21 : yOff;
        int baseX       = pixelX + (( Math.abs( yOff ) >> 1 ) * (yOff > 0 ? 1 : -1 )) + offsetX + ( tileWidth >> 1 );
        int baseY       = pixelY + offsetY - tileHeight;
        baseY           = AppHost.viewMode == 0 ? baseY + 6 : baseY;
        int x           = AppHost.projectX(baseX) + hopTimer - world.scrollX;
        int y           = AppHost.projectY(baseY) - world.scrollY;

        this.drawX  = (short) (x + (AppHost.tileScreenWidth));
        this.drawY  = (short) y;

        int j;
        if ( world.showShadows ) {
            // A shadow entry is added only when the hop height leaves more than 1 pixel of gap.
            // Its index steps down from 74 while the table value is below the scaled gap.
            if ( ( j = cM[1][this.tier] - AppHost.projectY((this.hopTimer + vOffset) >> 1) ) > 1 ) {
                j = j + (j>>1);
                int k = 74;
                for (int l = 1; l < 6 && ak[2][k] < j; l++) {
                    k = 74 - (l-1);
                }
                out[i][0] = (short)k;
                out[i][1] = (short)x;
                out[i][2] = (short)y;
                i++;
            }
        }

        // Add the sprite parts of the current animation frame.
        for ( int h = 0; h < aj.length && aj[h+2][idx] != 0; h += 3  ) {
            int k  = aj[h+2][idx];
            if ( k != 0 ) {
                int x1 = AppHost.projectX(baseX) + aj[h][idx] + hopTimer - world.scrollX;
                int y1 = AppHost.projectY(baseY - this.hopTimer) - aj[h + 1][idx] - world.scrollY - vOffset;

                k    = aj[h+2][idx];
                if ( k != 0 ) {
                    out[i][0] = (short)-k;
                    out[i][1] = (short)x1;
                    out[i][2] = (short)y1;
                    i++;
                }
            }
        }

        return i;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // RESET & FRAME HELPERS
    // ═══════════════════════════════════════════════════════════════════════════

    /**
     * Returns the creature to its home tile and restarts its state.
     */
    public final void reset() {
        setPosition(this.homeX, this.homeY);    // Reset the position to home.
        this.frameTimer    = 0;                 // Reset the frame counter.
        this.frame         = this.prevFrame;    // Reset back to base frame.
        // The first enemy resets the shared delay, so the staggering starts again after every
        // reset.
        if ( slot == (isFixed ? 2 : 1)) sharedBonus      = 0; // Reset shared start delay.
        this.cooldownTimer     = computeBonus(); // Reset the start delay.
    }

    /**
     * Sets the frame.
     */
    public final void setFrame(int f) {
        this.prevFrame  = this.frame;
        this.frameTimer = 0;
        this.frame      = (byte)f;
    }

    /**
     * Restores the frame to the original.
     */
    public final void restoreFrame() {
        setFrame(prevFrame);
    }

    /**
     * Resets the shared start delay.
     */
    static final void resetBonus() {
        sharedBonus = 0;
    }
}
