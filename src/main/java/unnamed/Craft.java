/*
 * Simulates one racing craft per frame in fixed point, where 1024 stands for 1.0, headings are
 * scaled degrees and positions are scaled world units. update saves the pose and applies the hits
 * queued in the previous frame. It then advances effects, integrates steering, speed, drift and
 * spin, and tests the four body corners against the track; a track hit restores the saved pose,
 * otherwise the other crafts in arena.crafts are tested for box overlap and resolveCollision
 * queues hits on both crafts, each applied on that craft's next update. Hits become spin, speed
 * changes, damage (eight slots for the player at index 0, one pool for an enemy) and possibly an
 * explosion, while input comes through readInput or applyInput and the draw methods map positions
 * to the screen through the arena view.
 */
package unnamed;

// A single racing craft: driving physics, collisions, damage and drawing.
public final class Craft {
	
	private int index; // 0 for player and >= 1 for an enemy.
	private Arena arena; // arena in which the craft is stored
	/**
	 * Index into the per-type GameTables arrays for size, speed caps, steering, friction and hit
	 * responses.
	 */
	private int type;
	/**
	 * Set to 8 for every craft; enemies still keep damage arrays of one entry, and getDamageLevel
	 * reads entry 0 for them whatever slot is asked.
	 */
	private final int slotCount; // number of damage slots
								
	/**
	 * Fixed-point world positions; integrate places the front point width units ahead of the rear
	 * along the heading, and the center used everywhere is their midpoint. saveState writes the
	 * saved copies at the start of update and restoreState copies them back after a hit.
	 */
	public int frontX, frontY, // coordinates of the front and rear points
		rearX, rearY,   
		savedFrontX, savedFrontY, // for collision detection
		savedRearX, savedRearY,
		speed, // forward speed
		sideSpeed, // sideways speed
		spinSpeed, // spin caused by impacts
		heading, // body heading
		cosHeading, sinHeading, // cosine / sine of the body heading
		speedCap; // max. speed of the craft

	/**
	 * width runs along the heading (rear to front) and length across it, as the half body vectors
	 * are built in integrate.
	 */
	public final int width, length; // width/length of the body of the craft

	/**
	 * angularVel is held within the type's steerLimits and drops to zero as soon as turnDir is 0;
	 * savedHeading pairs with the saved points.
	 */
	private int angularVel, // steering rate
		savedHeading,
		reverseCap; // max. reverse speed

	private int	driftRate,
		boostCap, forwardAccel;

	/**
	 * Created only for the player in restore, so enemies never get the periodic repair in
	 * tickDamageTimer.
	 */
	private Stopwatch timer;

	public boolean exploding;
	
	public int damagedSlot;
	
	/**
	 * Multiplier on collision damage; updateEffects and resolveCollision set it to 0 or 2, and
	 * every applied hit resets it to 1.
	 */
	private int damageFactor = 1;

	/**
	 * Fixed-point damage per slot, eight entries for the player and one for an enemy, each capped
	 * by the matching damageMax entry.
	 */
	public int[] damageLevels; // damage is split into slots

	private int[] damageMax; // max amount of damage per slot

	/**
	 * Fixed-point multipliers on the damage the player deals when ramming; 1024 is 1.0, and
	 * powerups 3 to 6 raise them to 1280, which is 1.25.
	 */
	private int leftRamFactor = 1024,
				rightRamFactor = 1024;

	/**
	 * Queued hits, set by detectCollisions or by resolveCollision (also on the other craft) and
	 * consumed by clearCollisionFlags at the start of the next update.
	 */
	private boolean
				 leftHitPending, rightHitPending;

	/**
	 * X and Y hold the push vector of a queued hit and Z its depth, which drives damage.
	 */
	private int
				leftHitX, leftHitY,
			    rightHitX, rightHitY,
				
				rightHitZ, leftHitZ,
				leftHitTime, rightHitTime;
	
	/**
	 * Index into arena.crafts, written on both crafts by overlapsCraft and kept after the contact
	 * ends; -1 after restore.
	 */
	public int collidingWith; // craft we are colliding with
		
	/**
	 * Which body corners landed on a blocked track point in the last detectCollisions; each side's
	 * pair is cleared when that side's hit is applied.
	 */
	public boolean hitCorner1, hitCorner0, hitCorner3, hitCorner2;
	
	private int relStepX, relStepY; // impact step relative to the heading

	/**
	 * colliding holds whether the last corner test hit the track; update clears it only after
	 * queued hits are applied, so applyCollisionForce and playHitSprite still see the previous
	 * frame's value. The prev flags feed the wall check in integrate.
	 */
	public boolean colliding, prevRearHit, prevFrontHit, prevSideHit1, prevSideHit2, collidedWithOther, collidedLeft;

	/**
	 * Four timed effects indexed 0 to 3, each running until its timer reaches 10000 ticks.
	 */
	private boolean[] effectActive;
	private int[] effectTimer;

	/**
	 * The status text of the last triggered effect is drawn while flashTime stays below 3000
	 * ticks.
	 */
	private boolean flashing;

	private int flashTime, flashIndex;

	/**
	 * Indexed by flashIndex, which is an effect index from 0 to 3.
	 */
	private static final int[] statusTextIds = { 219, 221, 220, 218 };

	/**
	 * Half body vectors in world space, recomputed in integrate from the current heading and read
	 * by the corner test, the overlap test and drawing.
	 */
	private int halfWidthX, halfWidthY, halfLengthX, halfLengthY;

	/**
	 * World-space velocity built from forward and sideways speed; velocity is its length.
	 */
	public int relX, relY, velocity;

	/**
	 * When set, any hit applied while collidingWith is 0 makes this craft explode.
	 */
	public boolean autoDestruct;
		
	/**
	 * Per-corner scratch arrays for detectCollisions; corner offsets are relative to the center.
	 */
	private int[] cornerProjX, cornerProjY, cornerDepth,
					cornerWorldX, cornerWorldY;

	/**
	 * One row per separating axis: the other craft's heading axis and its perpendicular, then this
	 * craft's two; the columns hold cos, sin and the axis owner's half extent.
	 */
	public int[][] cornerMatrix;

	/**
	 * Hit strength flags chosen from speed; they pick the impact sprites and are cleared whenever
	 * a queued hit is applied.
	 */
	public boolean severeProximity, nearProximity;

	/**
	 * True when this craft was more than 25 percent faster than the other in the last
	 * resolveCollision.
	 */
	public boolean dominant;

	/**
	 * Camera lead added to the center by getCameraX and getCameraY.
	 */
	private int camOffsetX, camOffsetY;

	private boolean camSnapping;

	/**
	 * camSnapTimer counts down from 1024 ticks after a hit, and while it runs camera steps are
	 * clamped to camMaxOffset.
	 */
	private int camSnapTimer, camMaxOffset;

	/**
	 * -1 left, 0 none, 1 right.
	 */
	private int turnDir;
		
	private boolean reversing, brakesOn, boosting;
		
	/**
	 * Fixed-point bounds on the absolute cosine of the heading, scanned in order by
	 * computeIconIndex; the last two are 2.0, so the scan always stops by index 4. The array is
	 * static, yet every constructor rebuilds it.
	 */
	private static int[] headingThresholds;
	
	/**
	 * Frame offset of the heading icons: 0 for the player, 16 for enemies.
	 */
	private static final int[] arrowIconBase = { 0, 16 };

	/**
	 * The sprite slots that hold a player; the null slots are never advanced or stopped.
	 */
	private static final int[] updatableSlots = { 0, 1, 2, 3, 4, 5, 6, 7, 10, 11 };
	
	/**
	 * Slots 0 to 3 are hit sprites drawn at the front end and 4 to 7 at the rear end; slot 10
	 * plays once when an explosion starts and slot 11 loops while exploding.
	 */
	private AnimationPlayer sprites[];

	/**
	 * Label text over the craft, shown for 1000 ticks; labelTarget is the craft it was aimed at.
	 */
	private boolean labelActive;

	private int labelTarget, labelTime;

	private String labelText;
	
	/**
	 * String ids picked at random for the label, one list for the player and one for enemies.
	 */
	private static final int[] playerLabelIds = { 199, 200, 201, 202, 203, 204 };

	private static final int[] enemyLabelIds = { 182, 184, 186, 188, 190, 192, 194 };
		
	/**
	 * When true, updateSprites starts sprite 10 once on the next exploding frame.
	 */
	private boolean firstExplodeFrame;
		
	/**
	 * blinkOffset toggles between 0 and 1 to bob the heading icon by one pixel.
	 */
	public int blinkCounter, blinkOffset;

	/**
	 * Allocates per-craft buffers and sprites, sizes the damage slots from initialDamage, then
	 * places the craft through restore.
	 */
	public Craft(int craftType, int index, Arena arena, int initialDamage) {
		cornerProjX = new int[4];
		cornerProjY = new int[4];
		cornerDepth = new int[4];
		cornerWorldX = new int[4];
		cornerWorldY = new int[4];
		cornerMatrix = new int[4][3];
		severeProximity = false;
		nearProximity = false;
		camOffsetX = 0;
		camOffsetY = 0;
		camSnapping = false;
		camSnapTimer = -1;
		blinkCounter = 0;
		blinkOffset = 0;
		
		sprites = new AnimationPlayer[] {
			new AnimationPlayer(0), new AnimationPlayer(0),
			new AnimationPlayer(0), new AnimationPlayer(0),
			new AnimationPlayer(0), new AnimationPlayer(0),
			new AnimationPlayer(0), new AnimationPlayer(0), null,
			null,
			
			new AnimationPlayer(5),
			
			new AnimationPlayer(9),
			
			null, null, null, null, null, null, null
		};
		
		// Shared by all crafts; each constructor writes a fresh copy with the same values.
		headingThresholds = new int[] { FixedMath.parseFixed("0.195"),
										FixedMath.parseFixed("0.555"),
										FixedMath.parseFixed("0.831"),
										FixedMath.parseFixed("0.981"),
										FixedMath.parseFixed("2.0"),
										FixedMath.parseFixed("2.0") };

		this.arena = arena;
		this.type = craftType;
		this.index = index; // 0 for player >= 1 for enemies

		effectActive = new boolean[4];
		effectTimer = new int[4];

		this.width = GameTables.craftWidths[craftType]; 
		this.length = GameTables.craftLengths[craftType];

		// initialDamage << 10 makes the slot maximum fixed point; the player gets eight separate
		// maxima, an enemy one.
		if(this.index == 0) {
			this.slotCount = 8;
			this.damageMax = new int[this.slotCount];
			for (int i = 0; i < this.slotCount; i++)
				this.damageMax[i] = initialDamage << 10;
		} else { // enemy
			this.slotCount = 8;
			this.damageMax = new int[1];
			this.damageMax[0] = initialDamage << 10;
		}
		// restore needs arena, type, width and damageMax, which are all set above.
		this.restore();
	}

	/**
	 * Resets speeds, caps, pose, damage, effects and sprites to race start; it is called from the
	 * constructor.
	 */
	private void restore() {
		this.reverseCap = GameTables.reverseCaps[this.type];
		this.speedCap = GameTables.speedCaps[this.type];
		this.boostCap = GameTables.boostCaps[this.type];
		this.forwardAccel = GameTables.forwardAccels[this.type];
		this.camSnapping = false;
		this.driftRate = GameTables.driftRates[this.type];
		// Crafts beyond the spawn point count wrap onto the same points and shift 10.0 units
		// diagonally per wrap: with 4 spawn points, index 5 uses spawn 1 with offset 10240.
		int offset = this.index / this.arena.track.spawnPointCount * 10240;
		this.frontX = this.arena.track.spawnX[this.index % this.arena.track.spawnPointCount] + offset;
		this.frontY = this.arena.track.spawnY[this.index % this.arena.track.spawnPointCount] + offset;
		this.rearX = this.frontX - FixedMath.mul(this.width, this.cosHeading);
		this.rearY = this.frontY - FixedMath.mul(this.width, this.sinHeading);
		this.speed = 0;
		this.sideSpeed = 0;
		this.spinSpeed = 0;
		this.angularVel = 0;
		this.turnDir = 0;
		this.brakesOn = false;
		this.reversing = false;
		this.velocity = 0;
		// Direction 0 starts the heading at 90 and any other value at 330, both in scaled degrees.
		if (this.arena.direction == 0) // clockwise
			this.heading = FixedMath.toFixed(90);
		else
			this.heading = FixedMath.toFixed(330);
		this.cosHeading = FixedMath.cos(this.heading);
		this.sinHeading = FixedMath.sin(this.heading);
		int[] powerups = SaveData.powerups;
		if (this.index == 0) {
			this.damageLevels = new int[this.slotCount];
			for (int i = 0; i < this.slotCount; i++)
				this.damageLevels[i] = 0;
			
			// The timer must exist before the powerup loop, because powerup 13 resets and starts
			// it.
			this.timer = new Stopwatch();
			
			// Caps and drift rate were reset from the tables above, so the powerups add to base
			// values here.
			for (int i = 0; i < powerups.length; i++) {
				if (powerups[i] == 1)
					applyPowerup(i);
			}
			
			int[] savedDamage = SaveData.savedDamage;
			// In a championship the saved damage counts quarters of the maximum: a saved 2 with a
			// maximum of 4096 gives 2 * 1024 = 2048.
			if (this.arena.championship != 0) {
				for (int i = 0; i < this.slotCount; i++)
					this.damageLevels[i] = savedDamage[i] * (this.damageMax[i] / 4);
			}
		} else { // enemy
			this.damageLevels = new int[1];
			this.damageLevels[0] = 0;
		}
		firstExplodeFrame = true;
		exploding = false;
		damagedSlot = -1;
		collidingWith = -1;
		// Only the non-null sprite slots are stopped.
		for (int i = 0; i < updatableSlots.length; i++)
			sprites[updatableSlots[i]].stop();
		for (int i = 0; i < 4; i++) { // number of effects
			effectActive[i] = false;
			effectTimer[i] = 0;
		}
		this.flashTime = 0;
		this.flashing = false;
		// The camera step limit is about 5 percent of the body width: a width of 20480 gives 1000.
		camMaxOffset = width * 50 >> 10;
		camOffsetX = 0;
		camOffsetY = 0;
	}

	public final void update(int ticks) {
		// The pose is saved before any movement so a hit this frame can undo the whole step.
		this.saveState();
		// Applies the hits queued in the previous frame, including any that another craft's
		// resolveCollision queued on this one.
		this.clearCollisionFlags(ticks);
		
		this.colliding = false;
		
		this.collidedWithOther = false;
		this.collidedLeft = false;
		updateEffects(ticks);
		// 1024000 is 1000 in this scale, so dt is ticks divided by 1000 in fixed point: 50 ticks
		// give about 51, or 0.05.
		this.integrate(FixedMath.div(ticks << 10, 1024000));
		// Cleared only after integrate, which reads them as the previous frame's wall contact;
		// detectCollisions sets them again.
		this.prevRearHit = false;
		this.prevFrontHit = false;
		this.prevSideHit1 = false;
		this.prevSideHit2 = false;
		// Crafts are tested only when no corner hit the track; the loop skips this craft and
		// starts at the next index, so with 3 crafts index 2 checks 0 and then 1, stopping at the
		// first overlap.
		if(!this.detectCollisions()) {
			for (int i = 1; i < this.arena.craftCount; i++) {
				if (this.overlapsCraft((this.index + i) % this.arena.craftCount)) {
					// The pose is restored first, so resolveCollision works on the positions from
					// before this frame's move.
					this.restoreState();
					this.resolveCollision();
					break;
				}
			}
		} else
			this.restoreState(); // we hit the track, go back to the last position
		tickDamageTimer();
		updateSprites(ticks);
	}
	
	/**
	 * Effect 0 repairs once and ends at once, effect 1 doubles damage unless effect 3 is active,
	 * and effect 3 cancels damage; effect 2 has no step here and is read by integrate.
	 */
	private void updateEffects(int ticks) {
		for (int i = 0; i < effectActive.length; i++) {
			if (effectActive[i]) {
				// The timer advances only while below 10000, so an effect ends on the first frame
				// that finds it at or above 10000 ticks.
				if (effectTimer[i] < 10000) {
					switch(i) {
						case 0: // repair once
							if (index == 0)
								repairSlot(findMaxDamageSlot());
							else
								repairSlot(0);
							effectActive[i] = false;
						break;
						case 1:
							// Effect 3 overrides effect 1: while it is active damageFactor stays 0.
							if(!effectActive[3])
								damageFactor = 2;
						break;
						case 3:
							damageFactor = 0;
						break;
						default:
						break;
					}
					effectTimer[i] += ticks;
				} else {
					effectTimer[i] = 0;
					effectActive[i] = false;
				}
			}
		}
		if (flashing) {
			flashTime += ticks;
			// flashing stops once 3000 ticks have passed since triggerEffect.
			flashing = flashTime < 3000;
		}
	}

	private void saveState() {
		this.savedRearX = this.rearX;
		this.savedRearY = this.rearY;
		this.savedFrontX = this.frontX;
		this.savedFrontY = this.frontY;
		this.savedHeading = this.heading;
	}

	private void restoreState() {
		this.rearX = this.savedRearX;
		this.rearY = this.savedRearY;
		this.frontX = this.savedFrontX;
		this.frontY = this.savedFrontY;
		this.heading = this.savedHeading;
	}

	/**
	 * Integrates steering, forward and sideways speed, spin and position over dt, then rebuilds
	 * the cached trigonometry, half body vectors and world velocity that the other methods read.
	 */
	private void integrate(int dt) {
		int maxSpeed = reverseCap;
		// These flags hold the corner hits of the previous frame, because update clears them only
		// after this call; the forward and reverse pushes are skipped while the craft is against
		// a wall.
		boolean againstWall = prevRearHit || prevFrontHit || prevSideHit1 || prevSideHit2;

		// Turning accumulates steerAccel * dt each frame; releasing the turn drops the rate to
		// zero at once.
		this.angularVel = (this.turnDir != 0 ? this.angularVel
				+ this.turnDir
				* FixedMath.mul(GameTables.steerAccels[type], dt) : 0);
		int angularLimit = GameTables.steerLimits[this.type];
		this.angularVel = FixedMath.min(this.angularVel, angularLimit);
		this.angularVel = FixedMath.max(this.angularVel, -angularLimit);

		// boosting raises the forward cap from speedCap to boostCap.
		int sideLimit = boosting ? boostCap : speedCap;
		
		// Without touch input, effect 2 also raises the cap to boostCap.
		if(!GameContext.isTouchEnabled()) {
			sideLimit = this.hasEffect(2) ? boostCap : sideLimit;
		}
		// forceX is speed as a fraction of the cap and forceY the steering rate as a fraction of
		// its limit; both are 1024 at the limit.
		int forceX = FixedMath.div(this.speed, sideLimit);
		int forceY = FixedMath.div(angularVel, angularLimit);
		if ((brakesOn || exploding)) {
			int brakeForce = GameTables.brakeForces[type];
			// Only the player with arena.fullBrakes gets the full brake force; every other case
			// gets a quarter.
			if(index != 0 || !arena.fullBrakes)
				brakeForce >>= 2;
			int signSpeed = FixedMath.sign(this.speed);
			this.speed -= signSpeed * FixedMath.mul(brakeForce, dt);
			// Braking moves speed toward zero and never past it: speed 100 with a brake step of
			// 300 ends at 0, not -200.
			this.speed = (signSpeed > 0 ? FixedMath.max(this.speed, 0) : FixedMath.min(this.speed, 0));
		} else {
			if (!againstWall) {
				// The forward push shrinks linearly with speed: at half the cap forceX is 512 and
				// the push is half of forwardAccel; at the cap it is zero.
				int frictionPhase = 1024 - forceX;
				if(!reversing) {
					int friction = FixedMath.mul(this.forwardAccel, frictionPhase);
					this.speed += FixedMath.mul(friction, dt);
				} else {
					// In reverse the push shrinks as the speed approaches -maxSpeed; reverseCap is used
					// as the reverse limit.
					int boostPhase = -FixedMath.div(maxSpeed + this.speed, maxSpeed);
					// The brake force applies while still rolling forward, forwardAccel once
					// moving backward.
					int atAccel = this.speed >= 0 ? GameTables.brakeForces[type] : this.forwardAccel;
					int braking = FixedMath.mul(atAccel, boostPhase);
					this.speed += FixedMath.mul(braking, dt);	
				}
			}
		}
		int steeringDrop = 0;
		if(angularVel != 0) {
			// The turn radius grows from baseTurnRadii toward fullTurnRadii with speed and is
			// divided by the steering fraction, so a light steer gives a wider turn; the heading
			// then changes by speed over that radius.
			int maxRotation = GameTables.fullTurnRadii[type] - GameTables.baseTurnRadii[type];
			int rotationPhase = FixedMath.mul(FixedMath.abs(forceX), maxRotation);
			int baseRotation = GameTables.baseTurnRadii[type];
			int inset = baseRotation + FixedMath.div(rotationPhase, FixedMath.abs(forceY));
			steeringDrop = FixedMath.sign(angularVel) * FixedMath.div(FixedMath.abs(this.speed), inset);
		}
		
		// Steering at speed pushes the craft sideways in proportion to the speed fraction, the
		// steering fraction and driftRate, half as much in reverse.
		int totalForce = FixedMath.mul(forceX, forceY);
		totalForce = FixedMath.mul(FixedMath.mul(driftRate, totalForce), dt);
		if (this.speed < 0) {
			totalForce = totalForce >> 1;
		}
		this.sideSpeed -= totalForce;

		int signSide = FixedMath.sign(this.sideSpeed);
		int frictionSide = FixedMath.mul(GameTables.sideFrictions[type], dt);
		// Side friction moves sideSpeed toward zero without crossing it.
		this.sideSpeed -= signSide * frictionSide;
		this.sideSpeed = (signSide > 0 ? FixedMath.max(this.sideSpeed, 0)
				: FixedMath.min(this.sideSpeed, 0));
				
		// Any sideways slide costs forward speed through driftDrags.
		int signInertia = FixedMath.mul(FixedMath.abs(this.sideSpeed),
				GameTables.driftDrags[type]);
		this.speed -= FixedMath.mul(signInertia, dt);
		
		this.speed = FixedMath.min(this.speed, sideLimit);
		// Forward speed is held between -reverseCap and the current cap.
		this.speed = FixedMath.max(this.speed, -maxSpeed);

		// The rear point moves by forward speed along the heading and by sideways speed across it;
		// the front point is then rebuilt from it.
		this.heading += FixedMath.mul(steeringDrop, dt);
		this.cosHeading = FixedMath.cos(this.heading);
		this.sinHeading = FixedMath.sin(this.heading);

		int forwardX = FixedMath.mul(this.speed, this.cosHeading);
		int sideX = FixedMath.mul(this.sideSpeed, this.sinHeading);
		this.rearX += FixedMath.mul(forwardX, dt) - FixedMath.mul(sideX, dt);

		int forwardY = FixedMath.mul(this.speed, this.sinHeading);
		int sideY = FixedMath.mul(this.sideSpeed, this.cosHeading);
		this.rearY += FixedMath.mul(forwardY, dt) + FixedMath.mul(sideY, dt);

		this.frontX = this.rearX + FixedMath.mul(this.width, this.cosHeading);
		this.frontY = this.rearY + FixedMath.mul(this.width, this.sinHeading);
		
		// impact spin rotates the body around its center
		if(this.spinSpeed != 0) {
			// Front and rear are rebuilt around the center of the points just moved, so spin turns
			// the body in place; spin then decays by spinFrictions without crossing zero.
			this.heading += FixedMath.mul(this.spinSpeed, dt);
			this.cosHeading = FixedMath.cos(this.heading);
			this.sinHeading = FixedMath.sin(this.heading);

			int signSpin = FixedMath.sign(this.spinSpeed);
			this.spinSpeed -= signSpin
					* FixedMath.mul(GameTables.spinFrictions[this.type], dt);
			this.spinSpeed = (signSpin > 0 ? FixedMath.max(this.spinSpeed, 0)
					: FixedMath.min(this.spinSpeed, 0));
			
			this.frontX = this.getCenterX()
					+ FixedMath.mul(this.width >> 1, this.cosHeading);
			this.frontY = this.getCenterY()
					+ FixedMath.mul(this.width >> 1, this.sinHeading);

			this.rearX = this.getCenterX()
					- FixedMath.mul(this.width >> 1, this.cosHeading);
			this.rearY = this.getCenterY()
					- FixedMath.mul(this.width >> 1, this.sinHeading);
		}

		// 368640 is 360 in this scale; Java's % keeps the sign, so -1024 stays -1024 and then
		// becomes 367616.
		this.heading %= 368640;
		if(this.heading < 0)
			this.heading += 368640;
		
		// width is laid along the heading and length across it.
		this.halfWidthX = FixedMath.mul(this.width >> 1, this.cosHeading);
		this.halfWidthY = FixedMath.mul(this.width >> 1, this.sinHeading);

		this.halfLengthX = FixedMath.mul(this.length >> 1, -this.sinHeading);
		this.halfLengthY = FixedMath.mul(this.length >> 1, this.cosHeading);

		// World velocity combining forward and sideways speed.
		this.relX = FixedMath.mul(this.speed, this.cosHeading) - FixedMath.mul(this.sideSpeed, this.sinHeading);
		this.relY = FixedMath.mul(this.speed, this.sinHeading) + FixedMath.mul(this.sideSpeed, this.cosHeading);
		
		this.velocity = FixedMath.mul(this.relX, this.relX)
				+ FixedMath.mul(this.relY, this.relY);
		this.velocity = (this.velocity != 0 ? FixedMath.sqrt(this.velocity) : 0);
	}

	/**
	 * Advances the sprites and expires the label after 1000 ticks; once exploding, sprite 10
	 * starts if firstExplodeFrame was set and sprite 11 is played every frame.
	 */
	private void updateSprites(int ticks) {
		for (int i = 0; i < updatableSlots.length; i++)
			sprites[updatableSlots[i]].advance(ticks);
		if (labelActive) {
			labelTime += ticks;
			labelActive = labelTime < 1000;
		}
		if (exploding) {
			if (firstExplodeFrame) {
				sprites[10].play(false);
				firstExplodeFrame = false;
			}
			sprites[11].play(true);
		}
	}

	/**
	 * Player only, since enemies have no timer: each time more than 20000 has elapsed outside a
	 * finished race, the most damaged slot loses one quarter and the timer restarts at 0.
	 */
	private void tickDamageTimer() {
		if (timer != null && timer.getElapsed() > 20000 && !arena.raceOver) {
			repairSlot(findMaxDamageSlot());
			timer.setElapsed(0L);
		}
	}

	/**
	 * Keyboard only; masks 1, 2, 4 and 8 are read as up, down, left and right. Up and down
	 * together give neither boost nor reverse, left and right together give no turn, and brakesOn
	 * is left as it is.
	 */
	public final void readInput() {
		if (!GameContext.isTouchEnabled()) {
			boolean uPressed = GameContext.instance.isActive(1L);
			boolean dPressed = GameContext.instance.isActive(2L);
			boolean lPressed = GameContext.instance.isActive(4L);
			boolean rPressed = GameContext.instance.isActive(8L);
			this.reversing = (dPressed && !uPressed);
			this.boosting = (uPressed && !dPressed);
			this.turnDir = (lPressed == rPressed ? 0 : lPressed ? -1 : 1);
		}
	}
	
	private void addDamage(boolean left, int damage, boolean lateral) {
		// Damage is ignored while the craft is inactive or touch input is on.
		if (this.isActive() && !GameContext.isTouchEnabled()) {
			if (index != 0) {
				// An enemy explodes as soon as its single pool passes its maximum, and the pool is
				// capped there.
				this.damageLevels[0] += damage;
				if (this.damageLevels[0] > this.damageMax[0]) {
					this.damageLevels[0] = this.damageMax[0];
					explode();
				}
			} else {
				// The player's outer slot on the hit side (0 left, 7 right) fills first; once it
				// is full, a random inner slot takes the hit.
				int slot = left ? 0 : 7;
				int index; // inner slot
				if(this.damageLevels[slot] < this.damageMax[slot])
					index = slot;
				else {
					if(lateral) {
						// With 8 slots a lateral hit picks 1 to 3 on the left and 4 to 6 on the
						// right; other hits pick any of 1 to 6.
						index = Random.nextInt() % ((this.slotCount >> 1) - 1) + 1 + (left ? 0 : (this.slotCount >> 1) - 1);
					} else
						index = Random.nextInt() % (this.slotCount - 2) + 1;
				}
				int previousLevel = getDamageLevel(index);
				this.damageLevels[index] += damage;
				// damagedSlot records a slot only when the hit moved it into a new quarter.
				if(previousLevel != getDamageLevel(index))
					this.damagedSlot = index;
				// Capping comes after the quarter check, which already saturates at level 4.
				this.damageLevels[index] = FixedMath.min(this.damageLevels[index], this.damageMax[index]);
				// The player explodes when slot 1, 4 or 5 reaches its fourth quarter.
				if(getDamageLevel(1) == 4
						|| getDamageLevel(4) == 4
						|| getDamageLevel(5) == 4)
					explode();
			}
		}
	}

	/**
	 * Restarts the effect's timer even if it was already running and shows its status text;
	 * ignored while inactive.
	 */
	public final void triggerEffect(int index) {
		if (this.isActive()) {
			effectActive[index] = true;
			effectTimer[index] = 0;
			flashing =  true;
			flashTime = 0;
			flashIndex = index;
		}
	}

	private boolean detectCollisions() { // does any corner of this craft hit the track?
		// Corners 0 and 1 sit on the +halfWidth end and build the left hit; corners 2 and 3 mirror
		// them through the center and build the right hit.
		this.cornerWorldX[0] = this.halfWidthX + this.halfLengthX;
		this.cornerWorldY[0] = this.halfWidthY + this.halfLengthY;
		this.cornerWorldX[1] = this.halfWidthX - this.halfLengthX;
		this.cornerWorldY[1] = this.halfWidthY - this.halfLengthY;
		this.cornerWorldX[2] = -this.cornerWorldX[1];
		this.cornerWorldY[2] = -this.cornerWorldY[1];
		this.cornerWorldX[3] = -this.cornerWorldX[0];
		this.cornerWorldY[3] = -this.cornerWorldY[0];
		for (int i = 0; i < 4; i++) {
			if (this.arena.track.isBlocked(this.getCenterX()
					+ this.cornerWorldX[i], this.getCenterY()
					+ this.cornerWorldY[i])) {
				// For a blocked corner, depth is the absolute part of the world velocity along the
				// direction given by track.slope, read right after isBlocked for this corner, and
				// the push vector is that depth along the same direction.
				int wallCos = FixedMath.cos(this.arena.track.slope);
				int wallSin = FixedMath.sin(this.arena.track.slope);
				this.cornerDepth[i] = FixedMath.abs(FixedMath.mul(this.relX, wallCos) + FixedMath.mul(this.relY, wallSin));
				this.cornerProjX[i] = FixedMath.mul(this.cornerDepth[i], wallCos);
				this.cornerProjY[i] = FixedMath.mul(this.cornerDepth[i], wallSin);
				if (i == 0)
					this.hitCorner0 = true;
				else if (i == 1)
					this.hitCorner1 = true;
				else if (i == 2)
					this.hitCorner2 = true;
				else if (i == 3)
					this.hitCorner3 = true;
			} else {
				// Free corners contribute zero, so they drop out of the sums below.
				this.cornerProjX[i] = 0;
				this.cornerProjY[i] = 0;
				this.cornerDepth[i] = 0;
			}
		}
		if (this.hitCorner0
				|| this.hitCorner1) { // left collision check
			this.leftHitX = this.cornerProjX[0] + this.cornerProjX[1];
			// Two touching corners are averaged and one alone keeps its full value: 300 and 0 give
			// 300, 300 and 500 give 400.
			if(this.cornerProjX[0] * this.cornerProjX[1] != 0)
				this.leftHitX = this.leftHitX >> 1;
			this.leftHitY = this.cornerProjY[0] + this.cornerProjY[1];
			if(this.cornerProjY[0] * this.cornerProjY[1] != 0)
				this.leftHitY = this.leftHitY >> 1;
			this.leftHitZ = this.cornerDepth[0] + this.cornerDepth[1];
			if (this.cornerDepth[0] * this.cornerDepth[1] != 0)
				this.leftHitZ = this.leftHitZ >> 1;
			this.leftHitPending = true;
		}
		if (this.hitCorner2
				|| this.hitCorner3) { // right collision check
			this.rightHitX = this.cornerProjX[2] + this.cornerProjX[3];
			if(this.cornerProjX[2] * this.cornerProjX[3] != 0)
				this.rightHitX = this.rightHitX >> 1;
			this.rightHitY = this.cornerProjY[2] + this.cornerProjY[3];
			if(this.cornerProjY[2] * this.cornerProjY[3] != 0)
				this.rightHitY = this.rightHitY >> 1;
			this.rightHitZ = this.cornerDepth[2] + this.cornerDepth[3];
			if(this.cornerDepth[2] * this.cornerDepth[3] != 0)
				this.rightHitZ = this.rightHitZ >> 1;
			this.rightHitPending = true;
		}
		// 1536 is 1.5: above the full speedCap a hit counts as severe, above two thirds of it as
		// near.
		if (FixedMath.mul(this.velocity, 1024) > GameTables.speedCaps[this.type]) {
			this.severeProximity = true;
		} else if (FixedMath.mul(this.velocity, 1536) > GameTables.speedCaps[this.type])
			this.nearProximity = true;
				
		this.prevRearHit = this.hitCorner1;
		this.prevFrontHit = this.hitCorner0;
		this.prevSideHit1 = this.hitCorner3;
		this.prevSideHit2 = this.hitCorner2;
		// Also true when another craft's resolveCollision queued a hit on this craft after its
		// clearCollisionFlags ran, which makes update restore the pose as for a track hit.
		return this.colliding = (this.leftHitPending
			|| this.rightHitPending);
	}
	
	// separating axis test against another craft
	private boolean overlapsCraft(int index) {
		// The parameter index names the other craft; this.index is this craft's own.
		Craft other = this.arena.crafts[index];
		boolean hit = false;
		cornerMatrix[0][0] = other.cosHeading; cornerMatrix[1][0] = -other.sinHeading;
		cornerMatrix[2][0] = this.cosHeading; cornerMatrix[3][0] = -this.sinHeading;
		
		cornerMatrix[0][1] = other.sinHeading; cornerMatrix[1][1] = other.cosHeading;
		cornerMatrix[2][1] = this.sinHeading; cornerMatrix[3][1] = this.cosHeading;

		// half width then half length
		cornerMatrix[0][2] = (other.width >> 1); cornerMatrix[1][2] = other.length >> 1;
		cornerMatrix[2][2] = (this.width >> 1); cornerMatrix[3][2] = (this.length >> 1);

		int axis;
		// On each axis the boxes overlap when both half extents projected onto it reach the
		// projected distance between centers; axes 0 and 1 belong to the other craft, so this
		// craft's extent is projected and the other's half size is added, and the reverse holds
		// for axes 2 and 3.
		for (axis = 0; axis < 4; axis++) {
			int side;
			if(axis < 2)
				side = collisionDepth(cornerMatrix[axis][0], cornerMatrix[axis][1]);
			else
				side = other.collisionDepth(cornerMatrix[axis][0], cornerMatrix[axis][1]);
			side += cornerMatrix[axis][2];
			if ((side -= FixedMath.abs(FixedMath.mul(this.getCenterX() - other.getCenterX(), cornerMatrix[axis][0]) + FixedMath.mul(this.getCenterY() - other.getCenterY(), cornerMatrix[axis][1]))) < 0)
				break;
		}
		// The crafts record each other only on a hit.
		if (axis == 4) {
			hit = true;
			this.collidingWith = index;
			other.collidingWith = this.index;
		}
		return hit;
	}

	// impact response between this craft and the one at collidingWith
	private void resolveCollision() {
		// Relies on collidingWith having just been set by overlapsCraft.
		Craft other = this.arena.crafts[this.collidingWith];
		int mySpeed = FixedMath.abs(this.speed);
		int otherSpeed = FixedMath.abs(other.speed);
		int totalSpeed = mySpeed + otherSpeed;
		int dx = this.getCenterX() - other.getCenterX();
		int dy = this.getCenterY() - other.getCenterY();
		int distSq = FixedMath.mul(dx, dx) + FixedMath.mul(dy, dy);
		int dist = (distSq == 0 ? 0 : FixedMath.sqrt(distSq));
		// Unit normal from the other center to this one; coincident centers give a zero normal and
		// so a zero impact.
		int normalX = (dist == 0 ? 0 : FixedMath.div(dx, dist));
		int normalY = (dist == 0 ? 0 : FixedMath.div(dy, dist));
		// impact is the closing speed along the normal, and each craft is pushed away from the
		// other by it.
		int impact = FixedMath.abs(FixedMath.mul(this.relX - other.relX, normalX) + FixedMath.mul(this.relY - other.relY, normalY));
		int pushX = -FixedMath.mul(impact, normalX);
		int pushY = -FixedMath.mul(impact, normalY);
		// Only the sign matters: it is positive when the other center lies ahead along this
		// heading, for example heading 0 with the other at larger x, and that case is filed as a
		// left hit.
		if (-dx * cosHeading - dy * sinHeading > 0) {
			this.leftHitX = -pushX;
			this.leftHitY = -pushY;
			this.leftHitZ = -impact;
			this.leftHitPending = true;
			if (totalSpeed > 0 && !other.exploding)
				this.leftHitTime = FixedMath.div(FixedMath.abs(other.speed), totalSpeed);
		} else {
			this.rightHitX = -pushX;
			this.rightHitY = -pushY;
			this.rightHitZ = -impact;
			this.rightHitPending = true;
			if (totalSpeed > 0 && !other.exploding)
				this.rightHitTime = FixedMath.div(FixedMath.abs(other.speed), totalSpeed);
		}
		this.collidedWithOther = true; // we collided with another craft
		this.collidedLeft = this.leftHitPending;
		// Dominant means more than 25 percent faster: 130 against 100 gives 1040 > 1000, while 120
		// against 100 does not.
		this.dominant = mySpeed * 8 > otherSpeed * 10;
		// The same side test, from the other craft's heading; that craft gets the push with the
		// opposite sign.
		if (dx * other.cosHeading + dy * other.sinHeading > 0) {
			other.leftHitX = pushX;
			other.leftHitY = pushY;
			other.leftHitZ = impact;
			other.leftHitPending = true;
			if (totalSpeed > 0 && !this.exploding)
				other.leftHitTime = FixedMath.div(FixedMath.abs(this.speed), totalSpeed);
		} else {
			other.rightHitX = pushX;
			other.rightHitY = pushY;
			other.rightHitZ = impact;
			other.rightHitPending = true;
			if (totalSpeed > 0 && !this.exploding)
				other.rightHitTime = FixedMath.div(FixedMath.abs(this.speed), totalSpeed);
		}
		other.collidedWithOther = true; // we collided with another craft
		other.collidedLeft = other.leftHitPending;
		other.dominant = otherSpeed * 8 > mySpeed * 10;
		// Here severity is measured against the other craft: more than 1.5 times its velocity is
		// severe, more than its velocity is near.
		if (this.velocity > FixedMath.mul(other.velocity, 1536)) {
			this.severeProximity = true;
		} else if (this.velocity > FixedMath.mul(other.velocity, 1024))
			this.nearProximity = true;
		if (other.velocity > FixedMath.mul(this.velocity, 1536))
			other.severeProximity = true;
		else if (other.velocity > FixedMath.mul(this.velocity, 1024))
			other.nearProximity = true;
		// Effect 1 on one craft switches the other's damageFactor to 2 unless that craft has effect
		// 3.
		if(!other.hasEffect(3)
				&& this.hasEffect(1))
			other.damageFactor = 2;
		if(!this.hasEffect(3)
				&& other.hasEffect(1))
			this.damageFactor = 2;
	}

	/**
	 * Half extent of this body projected on the axis (cos, sin): the sum of the absolute
	 * projections of the half width and half length vectors.
	 */
	private int collisionDepth(int cos, int sin) {
		return FixedMath.abs(
			FixedMath.mul(this.halfWidthX, cos) + FixedMath.mul(this.halfWidthY, sin))
			+ FixedMath.abs(FixedMath.mul(this.halfLengthX, cos) + FixedMath.mul(this.halfLengthY, sin));
	}
	
	/**
	 * Turns a queued hit into spin, sideways and forward speed changes and damage.
	 */
	private void applyCollisionForce(boolean left, int stepX, int stepY, int depth) { 
		// relStepX is the push along the heading and relStepY the part across it.
		relStepX = FixedMath.mul(stepX, this.cosHeading) + FixedMath.mul(stepY, this.sinHeading);
		relStepY = FixedMath.mul(stepX, this.sinHeading) - FixedMath.mul(stepY, this.cosHeading);
		// lateral is decided from the raw components, before the floor below.
		boolean lateral = FixedMath.abs(relStepX) > FixedMath.abs(relStepY);
		// Each component's magnitude is raised to at least 20.0 with its sign kept, so small
		// pushes still move the craft: 5000 becomes 20480.
		if (FixedMath.abs(relStepX) < (20 << 10))
			relStepX = FixedMath.sign(relStepX) * (20 << 10);
		if (FixedMath.abs(relStepY) < (20 << 10))
			relStepY = FixedMath.sign(relStepY) * (20 << 10);

		// Spin comes from the part across the heading, with opposite sign for left and right hits.
		this.spinSpeed += (left ? -FixedMath.mul(relStepY, GameTables.hitSpins[this.type]) : FixedMath.mul(relStepY, GameTables.hitSpins[this.type]));
		this.sideSpeed -= FixedMath.mul(relStepY, GameTables.hitDrifts[this.type]);
		this.speed += FixedMath.mul(relStepX, GameTables.hitPushes[this.type]);
		
		// The player always takes damage while the race runs; an enemy takes none when colliding,
		// which still holds the previous frame's track result.
		if ((index == 0 || (index != 0 && !this.colliding)) && !arena.raceOver) {
			// Damage is |depth| * hitDamage / 200: depth 10240 (10.0) with hitDamage 40 gives
			// 2048, or 2.0.
			int collisionDamage = FixedMath.mul(FixedMath.abs(depth),
					GameTables.hitDamage << 10);
			collisionDamage = FixedMath.div(collisionDamage, 200 << 10);
			// When collidingWith is 0, the player's ram powerups scale the damage: lateral hits
			// use leftRamFactor (powerups 5 and 6), other hits rightRamFactor (powerups 3 and 4),
			// so 2048 becomes 2560 at 1280.
			if (this.collidingWith == 0) {
				if (lateral) {
					if (left) {
						if (SaveData.powerups[5] == 1)
							collisionDamage = FixedMath.mul(collisionDamage, arena.crafts[0].leftRamFactor);
					} else {
						if (SaveData.powerups[6] == 1)
							collisionDamage = FixedMath.mul(collisionDamage, arena.crafts[0].leftRamFactor);
					}
				} else {
					if (left) {
						if (SaveData.powerups[3] == 1)
							collisionDamage = FixedMath.mul(collisionDamage, arena.crafts[0].rightRamFactor);
					} else {
						if (SaveData.powerups[4] == 1)
							collisionDamage = FixedMath.mul(collisionDamage, arena.crafts[0].rightRamFactor);
					}
				}
			}
			// damageFactor multiplies the damage: 0 cancels it, 2 doubles it.
			addDamage(left, collisionDamage * damageFactor, lateral);
		}
		if (this.autoDestruct && this.collidingWith == 0)
			explode();
	}

	private void playHitSprite(boolean left, int x, int y) {
		// Severe hits start sprite 1 or 3 on the left and 5 or 7 on the right, the first of each
		// pair when colliding is set; near hits use 0, 2, 4 and 6 the same way.
		if(this.severeProximity) {
			int spriteId = pickSpriteIndex(x, y);
			if(left)
				sprites[(this.colliding ? 1 : 3)].start(false, spriteId);
			else
				sprites[(this.colliding ? 5 : 7)].start(false, spriteId);
			// A label appears only for a hit that is not against the track and involves the
			// player, while this craft is active and dominant and the other craft accepts it.
			if(!this.colliding
					&& (this.index == 0 || this.collidingWith == 0)
					&& this.isActive()
					&& this.arena.crafts[collidingWith].canTarget(this.index)
					&& this.dominant) {
				this.labelTarget = this.collidingWith;
				this.labelTime = 0;
				// A new text is chosen only when no label is showing, but the time and target
				// always restart.
				if(index == 0) {
					if (!this.labelActive)
						this.labelText = StringTable.getString(playerLabelIds[Random.nextInt() % playerLabelIds.length]);
				} else if (!labelActive)
					this.labelText = StringTable.getString(enemyLabelIds[Random.nextInt() % enemyLabelIds.length]);
				this.labelActive = true;
			}
		} else if(this.nearProximity) {
			int spriteId = pickSpriteIndex(x, y);
			if(left)
				sprites[(this.colliding ? 0 : 2)].start(false, spriteId);
			else
				sprites[(this.colliding ? 4 : 6)].start(false, spriteId);
		}
	}

	/**
	 * Applies the left hit, then the right one; when both are queued, the right hit runs after the
	 * left branch has reset damageFactor to 1 and cleared the strength flags, so it plays no
	 * impact sprite.
	 */
	private void clearCollisionFlags(int ticks) {
		if (this.leftHitPending) {
			applyCollisionForce(true, this.leftHitX, this.leftHitY,
					this.leftHitZ);
			playHitSprite(true, this.leftHitX, this.leftHitY);
			this.leftHitPending = false;
			this.hitCorner0 = false;
			this.hitCorner1 = false;
			// Hit values reset to -1, the hit time to 1.0, and damageFactor back to 1 after each
			// applied hit.
			this.leftHitX = -1;
			this.leftHitY = -1;
			this.leftHitZ = -1;
			this.leftHitTime = 1024;
			this.damageFactor = 1;
			this.severeProximity = false;
			this.nearProximity = false;
		}
		if (this.rightHitPending) {
			applyCollisionForce(false, this.rightHitX, this.rightHitY,
					this.rightHitZ);
			playHitSprite(false, this.rightHitX, this.rightHitY);
			this.rightHitPending = false;
			this.hitCorner2 = false;
			this.hitCorner3 = false;
			this.rightHitX = -1;
			this.rightHitY = -1;
			this.rightHitZ = -1;
			this.rightHitTime = 1024;
			this.damageFactor = 1;
			this.severeProximity = false;
			this.nearProximity = false;
		}
		// Spin and sideways speed are clamped every frame, with or without a hit.
		if(this.spinSpeed > GameTables.maxSpin)
			this.spinSpeed = GameTables.maxSpin;
		if(this.spinSpeed < -GameTables.maxSpin)
			this.spinSpeed = -GameTables.maxSpin;
		if(this.sideSpeed > GameTables.maxDrift)
			this.sideSpeed = GameTables.maxDrift;
		if(this.sideSpeed < -GameTables.maxDrift)
			this.sideSpeed = -GameTables.maxDrift;
	}

	/**
	 * Damage, effects and labels all require the craft to be active.
	 */
	private boolean isActive() {
		if (!arena.hasFinished(index) && !exploding && !arena.raceOver)
			return true;
		return false;
	}

	private boolean canTarget(int index) {
		// damageFactor is 0 while effect 3 runs, and a label already aimed at the given craft
		// blocks a new one.
		if (this.isActive() && this.damageFactor != 0 && (!this.labelActive || this.labelTarget != index))
				return true;
		return false;
	}
	
	public final boolean hasEffect(int effectId) {
		return effectActive[effectId];
	}

	// most damaged slot, ties are picked at random
	private int findMaxDamageSlot() {
		// Each tie replaces the pick with chance 1/count, so with a uniform random source every
		// tied slot is equally likely: for levels 2, 2, 1, 2, slot 1 replaces with chance 1/2 and
		// slot 3 with 1/3.
		int best = 0;
		int count = 1;
		int level = getDamageLevel(0);
	    for (int i = 1; i < this.slotCount; i++) {
	        int l;
			if ((l = getDamageLevel(i)) > level) {
	            best = i;
				count = 1;
				level = l;
	        } else if (l == level) {
				count++;
				if (Random.nextInt() % count == 0)
					best = i;
			}
	    }
	    return best;
	}

	/**
	 * A player slot drops to the start of the quarter below: maximum 4096 and damage 3000 (level
	 * 2) become 1024; an enemy loses 1/32 of its maximum, floored at 0.
	 */
	private void repairSlot(int slot) {
		if (index == 0)
			setDamageSlot(slot, getDamageLevel(slot) - 1);
		else {
			this.damageLevels[0] -= this.damageMax[0] >> 5;
			if (this.damageLevels[0] < 0)
				this.damageLevels[0] = 0;
		}
	}

	private void setDamageSlot(int slot, int factor) {
		if(factor < 0) factor = 0;
		// factor quarters of the maximum; level 0 clears the slot.
		this.damageLevels[slot] = FixedMath.mul(factor << 10, this.damageMax[slot] / 4);
	}

	// damage of a slot in quarters of its maximum, 0..4
	public final int getDamageLevel(int slot) {
		// Compares four times the damage with multiples of the maximum: maximum 4096 and damage
		// 2100 give 8400, which lies between 8192 and 12288, so level 2; full damage gives 4.
		int limit, derivated;
		if (index == 0) {
			limit = this.damageMax[slot];
			derivated = (this.damageLevels[slot] * 4);
		} else {
			limit = this.damageMax[0];
			derivated = (this.damageLevels[0] * 4);
		}
		if (derivated < limit) return 0;
		if (derivated < 2 * limit) return 1;
		if (derivated < 3 * limit) return 2;
		if (derivated < 4 * limit) return 3;
		return 4;
	}
	
	public final int getCenterX() {
		return (this.frontX + this.rearX) >> 1;
	}
	
	public final int getCenterY() {
		return (this.frontY + this.rearY) >> 1;
	}
	
	public final int getCameraX() {
		return this.getCenterX() + this.camOffsetX;
	}
	
	public final int getCameraY() {
		return this.getCenterY() + this.camOffsetY;
	}
	
    public final void updateCamera(int ticks) {
		// move the camera offset towards the velocity, limited for a while after an impact
		int camStepX, camStepY;
		// Shifting first drops fractions; boostCap must be at least 1024 or the division fails.
		camStepX = relX * (width >> 10) / (boostCap >> 10) - camOffsetX;
		camStepY = relY * (width >> 10) / (boostCap >> 10) - camOffsetY;
		// Any hit, against the track or another craft, restarts 1024 ticks of clamped steps toward
		// a lead of velocity scaled by width over boostCap.
		if(collidedWithOther || colliding) {
			camSnapping = true;
			camSnapTimer = 1024;
		}
		if(camSnapping) {
			if (camStepX > camMaxOffset)
				camStepX = camMaxOffset;
			else if (camStepX < -camMaxOffset)
				camStepX = -camMaxOffset;
			if (camStepY > camMaxOffset)
				camStepY = camMaxOffset;
			else if (camStepY < -camMaxOffset)
				camStepY = -camMaxOffset;
			camSnapTimer -= ticks;
			if(camSnapTimer < 0)
				camSnapping = false;
		}
		// Without snapping each step is the whole difference, so the offset reaches its target
		// lead in one frame.
		camOffsetX += camStepX;
		camOffsetY += camStepY;
	}
	
	private int getScreenX() {
		// Subtraction binds tighter than >>, so the offset from the view is shifted down to whole
		// pixels.
		return ((this.frontX + this.rearX) >> 1) - arena.viewX() >> 10;
	}
	
	private int getScreenY() {
		return ((this.frontY + this.rearY) >> 1) - arena.viewY() >> 10;
	}
	
	public final void explode() {
		startExplosion(true);
	}
	
	/**
	 * Only the first call has effect; hard decides whether sprite 10 plays, and brake sets brakes
	 * and reverse so integrate slows the craft.
	 */
	private void startExplosion(boolean hard) {
		if(!exploding) {
			this.firstExplodeFrame = hard;
			exploding = true;
			brake();
		}
	}
	
	// Powerups
	private void applyPowerup(int index) {
		// The index matches an entry of SaveData.powerups; the percentages are taken of table
		// values, not of current ones.
		switch(index) {
			case 1:
			addDamageMax(0, 25);
			break;	
				
			case 8:
			case 7:
			addDriftRate(30);
			break;
			
			case 12:
			addDamageMax(0, 300);
			addDriftRate(50);
			break;
			
			case 9:
			addDamageMax(5, 100);
			break;
				
			case 3:
			case 4:
			rightRamFactor = 1280;
			break;
				
			case 5:
			case 6:
			leftRamFactor = 1280;
			break;
			
			case 10:
			break;
				
			case 13:
			// Resets and starts the player's repair timer.
			timer.setElapsed(0L); timer.start();
			break;
				
			case 2:
			addDamageMax(7, 25);
			break;
				
			case 0:
			addDamageMax(1, 100);
			break;
				
			case 11:
			addBoostCap(25);
			break;

			default:
			break;
		}
	}
	
	/**
	 * Adds a percentage of the type's base drift rate, so boosts add up rather than compound: base
	 * 2048 plus 30 percent adds about 614.
	 */
	private void addDriftRate(int percentage) {
		this.driftRate += FixedMath.mul(
			GameTables.driftRates[this.type],
			FixedMath.div(percentage << 10, 100 << 10));
	}
	
	/**
	 * Adds a percentage of GameTables.playerDamageMax in fixed point; 100 adds one full base
	 * amount.
	 */
	private void addDamageMax(int slot, int percentage) {
		this.damageMax[slot] += FixedMath.mul(
			GameTables.playerDamageMax << 10,
			FixedMath.div(percentage << 10, 100 << 10));
	}
	
	private void addBoostCap(int percentage) {
		this.boostCap += FixedMath.mul(
			GameTables.boostCaps[this.type],
			FixedMath.div(percentage << 10, 100 << 10));
	}
	
	public final void startBoost() {
		this.brakesOn = false; this.boosting = true;
	}
	
    public final void stopBoost() {
		this.boosting = false;
	}
	
    public final void brake() {
		this.brakesOn = true; this.boosting = false; this.reversing = true;
	}
	
	// low byte: drive command, second byte: steering
    public final void applyInput(int input) {
		// The steering byte is masked but not shifted, so its cases are 256, 512 and 1024: input
		// 0x0204 means command 4 with a right turn.
		this.applyControl(0xff & input, 0xff00 & input);
	}
	
	private void applyControl(int buttons, int dir) {
		// Codes not listed leave the state unchanged; command 3 clears brake and reverse but keeps
		// boosting.
		switch(buttons) {
			case 1: // braking
			this.brakesOn = true; this.reversing = false; this.boosting = false;
			break;
				
			case 2:
			this.brakesOn = false; this.reversing = true;
			break;
			
			case 3:
			this.brakesOn = false; this.reversing = false;
			break;
				
			case 4:
			this.brakesOn = false; this.reversing = false; this.boosting = true;
			break;

			default:
			break;
		}
		
		switch(dir) {
			case 1024: // no steering
			this.turnDir = 0;
			break;
			
			case 256: // left
			this.turnDir = -1;
			break;
				
			case 512: // right
			this.turnDir = 1;
			break;

			default:
			break;
		}
	}
	
	public final boolean isOffscreen() {
		// Allows a 30-pixel margin beyond each edge.
		if (this.getScreenX() < -30 || this.getScreenX() > Screen.getScreenWidth() + 30
				|| this.getScreenY() < -30
				|| this.getScreenY() > Screen.getScreenHeight() + 30)
			return true;
		return false;
	}
	
	// one of 16 directions for the heading icon
	private int computeIconIndex() {
		// The first threshold at or above |cos| gives i; a negative cosine mirrors i to 16 - i,
		// and a negative sine reflects it: with cosHeading 0, a positive sine gives 0 and a
		// negative one (0 + 8) % 16 = 8.
		int iconIndex = 0;
		for (int i = 0; i < 6; i++) {
			if ((FixedMath.abs(this.cosHeading) <= headingThresholds[i])) {
				int arrowMult = this.cosHeading < 0
						? 16 - i
						: i;
				int arrowFactor = this.cosHeading < 0
						? -1 : 1;
				if (this.sinHeading < 0)
					iconIndex = (arrowMult + arrowFactor * (4 - i) * 2) % 16;
				else
					iconIndex = arrowMult % 16;
				break;
			}
		}
		return iconIndex;
	}
	
	private void drawIcon(Painter canvas) {
		int arrowId = computeIconIndex();
		// The icon bobs by a pixel after a random number of frames and stays still while
		// exploding; paletteKey goes back to -1 after drawing.
		if (!exploding && ++blinkCounter > (Random.nextInt() % 6)) {
			blinkOffset = blinkOffset > 0 ? 0 : 1;
			blinkCounter = 0;
		}
		canvas.paletteKey = 0;
		canvas.drawFrame(arrowIconBase[index == 0 ? 0 : 1] + arrowId,
			this.getScreenX(),
			this.getScreenY() - blinkOffset, 3);
		canvas.paletteKey = -1;
	}
	
	private void drawHud(Painter canvas) {
		int gasHeight, hudColor;
		// The enemy bar width is the damage fraction of 24 pixels, coloured by damage quarter.
		if (index != 0) {
			gasHeight = (exploding ? 24 : (damageLevels[0] >> 10)
					* 24 / (damageMax[0] >> 10));
			switch (getDamageLevel(0)) {
				case 0:
				hudColor = 0x29C200;
				break;
					
				case 1:
				hudColor = 0xFFCE00;
				break;
					
				case 2:
				hudColor = 0xFF7A00;
				break;
					
				case 3:
				hudColor = 0xF70400;
				break;
					
				default:
				hudColor = 0;
				break;
			}
		} else {
			// The player's damage sums the worst level of three groups, slots 1/4/5, 2/3/6 and
			// 0/7, to 0..12; the bar is chunks * 2 pixels, so levels 2, 1 and 0 give 3 chunks, 6
			// pixels and the second colour.
			int gasChunks = FixedMath.max(getDamageLevel(1), FixedMath.max(getDamageLevel(4), getDamageLevel(5)))
				+ FixedMath.max(getDamageLevel(6), FixedMath.max(getDamageLevel(3), getDamageLevel(2))) 
				+ FixedMath.max(getDamageLevel(0), getDamageLevel(7));
			
			gasHeight = (exploding
				? 24
				: gasChunks * 24 / (4 * 3));
			hudColor = gasChunks < 3
				? 0x29C200 : (gasChunks < 6
					? 0xFFCE00 : (gasChunks < 9
						? 0xFF7A00 : gasChunks < 12
							? 0xF70400 : 0));
		}
		
		canvas.fillMode = 1;
		canvas.fillColor = hudColor;
		
		// The full bar is drawn in the colour, then a black box of gasHeight is laid over it from
		// the left; exploding covers all 24 pixels.
		canvas.drawBox(getScreenX() - (24 >> 1),
			this.getScreenY() - 18 - (4 >> 1), 24, 2);
		canvas.fillColor = 0;
		canvas.drawBox(getScreenX() - (24 >> 1),
			this.getScreenY() - 18 - (4 >> 1),
			gasHeight, 2);
		
		// border
		canvas.fillMode = 2;
		canvas.color = 0;
		
		canvas.drawBox(getScreenX() - 12 - 1, getScreenY() - 20 - 1, 26, 4);
		// Extra outline rings mark effects 1 and 3, nested when both are active.
		if (hasEffect(1) && hasEffect(3)) {
			canvas.color = 0xFF7800;
			canvas.drawBox(getScreenX() - 12 - 2, getScreenY() - 20 - 2, 28, 6);
			canvas.color = 0x00DEA7;
			canvas.drawBox(getScreenX() - 12 - 3, getScreenY() - 20 - 3, 30, 8);
		} else if (hasEffect(1)) {
			canvas.color = 0xFF7800;
			canvas.drawBox(getScreenX() - 12 - 2, getScreenY() - 20 - 2, 28, 6);
		} else if (hasEffect(3)) {
			canvas.color = 0x00DEA7;
			canvas.drawBox(getScreenX() - 12 - 2, getScreenY() - 20 - 2, 28, 6);
		}
	}
	
	/**
	 * Draws the explosion sprites and frame, the label, the damage bar and the effect status text,
	 * in that order.
	 */
	public final void drawCraft(Painter canvas) {
		int screenX = getScreenX();
		int screenY = getScreenY();
		int offX = halfWidthX >> 10;
		int offY = halfWidthY >> 10;
		
		sprites[10].draw(canvas, screenX + offX, screenY + offY);
		// body
		sprites[11].draw(canvas, screenX, screenY);

		if(exploding) {
			canvas.drawFrame(209, screenX + offX, screenY + offY, 3);
		}
		
		if (labelActive) {
			canvas.setFont(1);
			canvas.drawString(this.labelText, screenX, screenY, 17);
		}
		drawHud(canvas);
		
		if (flashing) {
			canvas.setFont(1);
			canvas.drawString(StringTable.getString(statusTextIds[this.flashIndex]), getScreenX(), getScreenY() - 10, 3);
		}
	}
	
	/**
	 * Hit sprites 0 to 3 are drawn at the front end and 4 to 7 at the rear, then the heading icon
	 * on top.
	 */
	public final void drawSprites(Painter canvas) {
		int screenX = getScreenX();
		int screenY = getScreenY();
		int offX = halfWidthX >> 10;
		int offY = halfWidthY >> 10;
		
		sprites[0].draw(canvas, screenX + offX, screenY + offY);
		sprites[1].draw(canvas, screenX + offX, screenY + offY);
		sprites[2].draw(canvas, screenX + offX, screenY + offY);
		sprites[3].draw(canvas, screenX + offX, screenY + offY);
		
		sprites[4].draw(canvas, screenX - offX, screenY - offY);
		sprites[5].draw(canvas, screenX - offX, screenY - offY);
		sprites[6].draw(canvas, screenX - offX, screenY - offY);
		sprites[7].draw(canvas, screenX - offX, screenY - offY);
		drawIcon(canvas);
	}
	
	// arrow at the screen edge pointing towards this craft
	public final void drawOffscreenMarker(Painter canvas) {
		int screenW = Screen.getScreenWidth();
		int screenH = Screen.getScreenHeight();
		int halfW = screenW >> 1;
		int halfH = screenH >> 1;
		
		// vector from screen center
		int dx = this.getScreenX() - halfW;
		int dy = this.getScreenY() - halfH;

		int absDx = dx >= 0
				? dx
				: -dx;
		int absDy = dy >= 0
				? dy
				: -dy;

		canvas.fillMode = 1;
		int len;
		int intensity = 255;
		int thickness = 6;
		if (exploding) {
			canvas.fillColor = 0;
		} else if (this.arena.hasFinished(index)) {
			canvas.fillColor = 12583167;
		} else {
			// Each full threshold that len exceeds shrinks the arrow by a pixel, down to 2, and
			// cuts intensity by a quarter: 255, then 192, then 144.
			len = absDx * halfH + absDy * halfW;
			int threshold = screenH * halfW;
			// farther crafts get a smaller, darker arrow
			while ((len -= threshold) > 0) {
				if (thickness != 2)
					thickness--;
				intensity -= intensity >> 2;
			}
			// 65792 is 0x10100, so intensity fills the red and green bytes and blue stays 0x80.
			canvas.fillColor = intensity * 65792 + 0x80;
		}
		// Picks the left or right edge when the direction is flatter than the screen diagonal,
		// else the top or bottom; a true result also keeps absDx nonzero for the division below.
		boolean horizontal = absDx * screenH > screenW * absDy ? true : false;
		if (horizontal) {
			// The marker sits where the line from the screen center toward the craft meets that
			// edge.
			int projectedY = halfH + dy * halfW / absDx;
			int arrowX = dx < 0
					? 0 + thickness : screenW - 1 - thickness;
			int arrowXBase = dx < 0
					? 0 : screenW - 1;
			canvas.drawTriangle(arrowX, projectedY - thickness, 
				arrowX, projectedY + thickness, 
				arrowXBase, projectedY);
		} else {
			int projectedX = halfW + dx * halfH / absDy;
			int arrowY = dy < 0
					? thickness : screenH - 0 - thickness;
			int arrowYBase = dy < 0
					? 0 : screenH - 0;
			canvas.drawTriangle(projectedX - thickness, arrowY,
				projectedX + thickness, arrowY,
				projectedX, arrowYBase);
		}
	}
	
	// impact sprite frame from the impact direction and the heading
	private int pickSpriteIndex(int x, int y) {
			// 184320 is 180 in the heading scale and the hit angle is split into sectors of 45
			// units; each pair of sectors returns one of two frames, chosen by comparing the
			// heading with the hit angle.
			int phase = FixedMath.atan2(y, x);
			switch(((phase >> 10) / 45)) {
				case 2:
				case 1:
					if(this.heading - 184320 < phase)
						return 4;
				return 0;
					
				case 4:
				case 3:
					if(this.heading > phase)
						return 5;
				return 1;
					
				case 6:
				case 5:
					if(this.heading < (phase - 184320))
						return 6;
				return 2;
					
				case 0:
				default:
					if(this.heading - 184320 < phase)
						return 7;
				return 3;
			}
		}
}
