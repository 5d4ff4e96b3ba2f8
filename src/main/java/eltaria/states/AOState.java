/*
 * Base state that stores the f-value. States of the same class are ordered by the subclass's
 * compare, and states of different classes by the hash codes of their canonical class names.
 */
package eltaria.states;

public abstract class AOState implements State {

	protected int fValue;


	@Override
	public int getFValue() {
		return fValue;
	}

	@Override
	public int compareTo(final State other) {
		if (this.getClass().equals(other.getClass())) {
			return compare(other);
		}
		return Integer.compare(other.getClass().getCanonicalName().hashCode(),
				this.getClass().getCanonicalName().hashCode());
	}

	protected abstract int compare(final State other);

}
