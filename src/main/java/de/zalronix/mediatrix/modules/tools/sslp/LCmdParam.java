/*
 * Holds one typed command parameter. Each constructor and setter stores a value and sets the type
 * tag to the matching code, and toString prints the tag's name and the value. The getters do not
 * check the tag, so reading a different kind than was last set returns that field's old value or
 * its Java default.
 */
package de.zalronix.mediatrix.modules.tools.sslp;

public class LCmdParam {
	/**
	 * Type codes start at 100, so the default tag 0 and any other number fall into toString's
	 * UNKNOWN branch.
	 */
	public static final int STRING = 100;

	public static final int INTEGER = 101;

	public static final int DOUBLE = 102;

	public static final int LONG = 103;

	public static final int BOOLEAN = 104;

	private int type = 0;

	private boolean boolValue;

	private int intNumber;

	private long longNumber;

	private double doubleNumber;

	private String string;

	public LCmdParam() {
	}

	public LCmdParam(long value) {
		setLong(value);
	}

	public LCmdParam(int value) {
		setInteger(value);
	}

	public LCmdParam(boolean value) {
		setBoolean(value);
	}

	public LCmdParam(String value) {
		setString(value);
	}

	public LCmdParam(double value) {
		setDouble(value);
	}

	/**
	 * Changes the tag without storing a value, so the getter for the new type returns whatever
	 * that field already holds.
	 */
	public void setType(int i) {
		type = i;
	}

	public int getType() {
		return type;
	}

	/**
	 * Each setter changes only the tag and its own field; values stored by earlier setters stay in
	 * their fields.
	 */
	public void setBoolean(boolean value) {
		type = BOOLEAN;
		boolValue = value;
	}

	public boolean getBoolean() {
		return boolValue;
	}

	public void setLong(long value) {
		type = LONG;
		longNumber = value;
	}

	public long getLong() {
		return longNumber;
	}

	public void setDouble(double value) {
		type = DOUBLE;
		doubleNumber = value;
	}

	public double getDouble() {
		return doubleNumber;
	}

	public void setInteger(int value) {
		type = INTEGER;
		intNumber = value;
	}

	public int getInteger() {
		return intNumber;
	}

	public void setString(String value) {
		type = STRING;
		string = value;
	}

	public String getString() {
		return string;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();

		switch (type) {
		case STRING:
			sb.append("Paramtype STRING\n");
			sb.append("<" + getString() + ">\n");
			break;
		case INTEGER:
			sb.append("Paramtype INTEGER\n");
			sb.append("<" + getInteger() + ">\n");
			break;
		case DOUBLE:
			sb.append("Paramtype DOUBLE\n");
			sb.append("<" + getDouble() + ">\n");
			break;
		case LONG:
			sb.append("Paramtype LONG\n");
			sb.append("<" + getLong() + ">\n");
			break;
		case BOOLEAN:
			sb.append("Paramtype BOOLEAN\n");
			sb.append("<" + getBoolean() + ">\n");
			break;
		default:
			sb.append("Paramtype UNKNOWN\n");
		}
		return sb.toString();
	}

}
