package drarania.util;

import java.util.LinkedList;

/**
 * A small synchronized FIFO queue.
 */
public class LighweightQueue<T> {
	private final LinkedList<T> items = new LinkedList<T>();

	public synchronized void enqueue(T item) {
		items.addLast(item);
	}

	/**
	 * This throws NoSuchElementException when the queue is empty. An isEmpty check followed by
	 * dequeue takes the lock twice, so another consumer may take the item in between.
	 */
	public synchronized T dequeue() {
		return items.removeFirst();
	}

	public synchronized boolean isEmpty() {
		return items.isEmpty();
	}
}
