package tool;

/**
 * This object is a mutable wrapper for the simple type (int). with this class we can pass an integer value<br>
 * as reference.
 */
public class JInteger extends Number implements Comparable {
	
	private static final long serialVersionUID = 7094572952067310518L;

	/**
	 * Mutable, so an instance used as a hash key must not be changed while it is in the table.
	 */
	private int _value = 0;

	/**
	 * initialize the value to 0.
	 */
	public JInteger() {
		super();
	}
	
	/**
	 * initialize the value to intValue.
	 * @param intValue
	 */
	public JInteger(int intValue) {
		_value = intValue;
	}
	
	/**
	 * initialize the value to 1 if true.
	 * @param booleanValue
	 */
	public JInteger(boolean booleanValue) {
		// Booleans are stored as 1 or 0, so equals(true) holds only for exactly 1, not for any
		// other non-zero value.
		_value = (booleanValue) ? 1 : 0;
	}

	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	public int compareTo(Object obj) throws ClassCastException {
		// A null argument throws NullPointerException and a non-Number throws ClassCastException.
		Number other = (Number)obj;
		// Any Number is accepted and compared by its intValue, so a Long or Double is truncated first.
		return Integer.compare(_value, other.intValue());
	}

	/* (non-Javadoc)
	 * @see java.lang.Number#doubleValue()
	 */
	public double doubleValue() {
		return (double)_value;
	}

	/**
	 * Compares this object to the specified integer.
	 * 
	 * @param otherInt
	 * @return
	 */
	public boolean equals(int otherInt) {
		if (_value == otherInt) {
			return true;
		}
		return false;
	}

	/**
	 * Represents true as 1 and false as 0.
	 *
	 * @param booleanValue
	 * 
	 * @return
	 */
	public static int ValueOf(boolean booleanValue) {
		return (booleanValue) ? 1 : 0;
	}

	/**
	 * Represents true as 1 and false as 0 and compares it with the , this object, value (int type).
	 * 
	 * @param otherBoolean
	 * @return
	 */
	public boolean equals(boolean otherBoolean) {
		if (_value == ValueOf(otherBoolean)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Compares this object to the specified JInteger object.
	 */
	public boolean equals(Object obj) {
		// An Integer holding the same value is not equal, although compareTo would return zero for
		// it.
		if (obj != null && obj instanceof JInteger) {
			if (_value == ((JInteger)obj).intValue()) {
				return true;
			}
			return false;
		}
		return false;
	}

	/* (non-Javadoc)
	 * @see java.lang.Number#floatValue()
	 */
	public float floatValue() {
		return (float)_value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		// Equal values give equal hashes, matching equals(Object), which only accepts other
		// JInteger instances.
		return _value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Number#intValue()
	 */
	public int intValue() {
		return _value;
	}

	/* (non-Javadoc)
	 * @see java.lang.Number#longValue()
	 */
	public long longValue() {
		return (long)_value;
	}

	/**
	 * Sets the new_value.
	 * 
	 * @param new_value
	 */
	public void set_value(int new_value) {
		_value = new_value;
	}
	
	/**
	 * Sets the new_value.
	 * 
	 * @param new_value
	 */
	public void set_value(boolean new_value) {
		_value = (new_value) ? 1 : 0;
	}
	
	/**
	 * @see java.lang.Object#toString()
	 */
	public String toString() {
		return String.valueOf(_value);
	}
}
