/**
 * Base for game entities, holding shared public fields for position, size, motion, animation and
 * life. update, reset and setState do nothing here.
 */
public abstract class GameObject {
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = 1;
	public static final byte STATE_2 = 2;
	public static final byte STATE_3 = 3;
	public static final byte STATE_4 = 4;
	public static final byte STATE_5 = 5;
	public static final byte STATE_6 = 6;
	public static final byte STATE_7 = 7;
	public static final byte STATE_9 = 9;
	public static final byte STATE_10 = 10;
	public static final byte STATE_11 = 11;
	public static final byte STATE_12 = 12;
	public static final byte STATE_13 = 13;
	public static final byte STATE_14 = 14;
	public static final byte STATE_15 = 15;
	public static final byte STATE_17 = 17;
	public static final byte STATE_18 = 18;
	public static final byte STATE_19 = 19;
	public static final byte STATE_21 = 21;
	public static final byte STATE_22 = 22;
	public static final byte STATE_23 = 23;
	public static final byte STATE_24 = 24;
	public static final byte STATE_26 = 26;
	public static final byte STATE_32 = 32;
	public static final byte STATE_27 = 27;
	public static final byte STATE_28 = 28;
	public static final byte STATE_29 = 29;
	public static final byte STATE_31 = 31;
	public static final byte STATE_33 = 33;
	public static final byte STATE_34 = 34;
	public static final byte STATE_35 = 35;
	public static final byte STATE_36 = 36;
	public static final byte STATE_37 = 37;
	public byte state;
	public int vx;
	public int vy;
	/**
	 * isColliding widens width by marginLeft and marginRight and starts the box at posX. posY and
	 * height (the body height) are passed through unchanged.
	 */
	public int width;
	public int height;
	public int posX;
	public int posY;
	public int marginRight;
	public int marginLeft;
	/**
	 * The draw point that subclasses rebuild on every update.
	 */
	public int drawX;
	public int drawY;
	public int energy;
	public byte kind;
	public byte pose;
	public int idleTicks;
	public short range;
	public short leftBound;
	public boolean facingLeft;
	public short frame;
	public short frameTimer;
	public short animIndex;
	public int life;
	public int maxLife;
	public int power;
	public boolean alive;
	public byte walkSpeed;
	public int timer;
	public int counter;
	public byte action;
	public byte[] data;
	public short originX;
	public short originY;
	public byte mode;

	public void update() {}

	public void reset() {}

	public void setState(byte newState) {}
}
