/**
 * Base for game characters. It holds byte state codes and public fields for position, size,
 * drawing offsets, stats and animation counters. tick, update and setState are empty, so
 * subclasses such as Enemy supply the logic, drawing and state changes.
 */
public abstract class Actor {
	/**
	 * The codes are sparse: 8, 16, 20, 25 and 30 have no constant, and STATE_VANISH is declared
	 * ahead of lower codes.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_RUN = 2;
	public static final byte STATE_JUMP = 3;
	public static final byte STATE_FALL = 4;
	public static final byte STATE_LAND = 5;
	public static final byte STATE_HURT = 6;
	public static final byte STATE_DEAD = 7;
	public static final byte STATE_ATTACK_START = 9;
	public static final byte STATE_ATTACK = 10;
	public static final byte STATE_CHARGE = 11;
	public static final byte STATE_GUARD = 12;
	public static final byte STATE_STUN = 13;
	public static final byte STATE_RECOVER = 14;
	public static final byte STATE_TURN = 15;
	public static final byte STATE_SPAWN = 17;
	public static final byte STATE_PATROL = 18;
	public static final byte STATE_SHOOT = 19;
	public static final byte STATE_CHASE = 21;
	public static final byte STATE_RELOAD = 22;
	public static final byte STATE_CLIMB = 23;
	public static final byte STATE_DROP = 24;
	public static final byte STATE_EXPLODE = 26;
	
	public static final byte STATE_VANISH = 32;
	public static final byte STATE_REST = 27;
	public static final byte STATE_FLEE = 28;
	public static final byte STATE_SLEEP = 29;
	public static final byte STATE_WAKE = 31;
	public static final byte STATE_BLOCK = 33;
	public static final byte STATE_PARRY = 34;
	public static final byte STATE_TAUNT = 35;
	public static final byte STATE_SWIM = 36;
	public static final byte STATE_FLY = 37;
	/**
	 * Enemy changes this through setState, which also zeroes frameTimer.
	 */
	public byte state;
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Enemy rebuilds these each tick as x and y plus a vertical bob.
	 */
	public int drawX;
	public int drawY;
	public int hitOffsetX;
	public int hitOffsetY;
	public short health;
	public short lives;
	public short speed;
	public short damage;
	public short frameRate;
	public short armor;
	public boolean facingLeft;
	public byte moveStep;
	public int frameTimer;
	public int actionTimer;
	public byte frameIndex;
	public byte[] frameData;
	/**
	 * The patrol turns around when the centre x falls below leftBound or passes leftBound + range.
	 */
	public short leftBound;
	public short range;

	public byte kind;

	public void tick() {
	}

	public void update() {
	}

	public void setState(byte newState) {
	}
}
