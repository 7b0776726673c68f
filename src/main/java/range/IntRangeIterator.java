package range;

import java.util.NoSuchElementException;

import kotlin.collections.IntIterator;

/**
 * An iterator over a sequence of values of type `Int` with a constant difference between them.
 *
 */
public final class IntRangeIterator extends IntIterator {

	private final int step;
	private final int end;
	private boolean hasNext;
	private int next;

	public IntRangeIterator(int start, int end, int step) {
		this.step = step;
		this.end = end;
		// An empty range starts exhausted: a positive step needs start <= end, otherwise start >=
		// end. Zero step counts as descending.
		boolean valid = (step > 0) ? (start <= end) : (start >= end);
		this.hasNext = valid;
		this.next = (valid) ? start : end;
	}

	@Override
	public boolean hasNext() {
		return hasNext;
	}

	@Override
	public int nextInt() {
		int value = this.next;
		// Stopping relies on hitting end exactly; the final value is returned once, then further
		// calls throw.
		if (value == end) {
			if(!hasNext) {
				throw new NoSuchElementException();
			}
			hasNext = false;
		} else {
			this.next = step + value;
		}
		return value;
	}

}
