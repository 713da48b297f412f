/*
 * Tests LockTable and SortedQ. LockTable keeps one shared element per key and decides when the key
 * may be dropped. SortedQ maps sorted keys to lists of values kept in insertion order. It throws
 * NoSuchElementException when asked to remove a missing key or value, or for the first key of an
 * empty queue.
 */
package tool;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;
import java.util.NoSuchElementException;

import org.junit.jupiter.api.Test;

class LockTableSortedQTest
{
	@Test
	void theLockTableCountsReferencesPerKey()
	{
		LockTable table = new LockTable();
		Object first = new Object();
		// The first getElement stores the given object. Later calls for the same key return the
		// stored one and ignore their argument.
		assertSame(first, table.getElement("site", first));
		assertSame(first, table.getElement("site", new Object()));
		assertSame(first, table.getIfExits("site"));
		assertNull(table.getIfExits("other"));

		assertFalse(table.isNeedToDelete("site"));
		// After one stop the key reports it needs deleting, yet it is still in the table until it
		// is actually removed.
		table.stopElementLock("site");
		assertTrue(table.isNeedToDelete("site"));
		assertTrue(table.containsKey("site"));

		table.getElement("job", first);
		table.getElement("job", first);
		// "job" was fetched twice, so it takes two deleteAndCancelLock calls before the key leaves
		// the table.
		table.deleteAndCancelLock("job");
		assertTrue(table.containsKey("job"));
		table.deleteAndCancelLock("job");
		assertFalse(table.containsKey("job"));
	}

	@Test
	void theQueueKeepsKeysSortedAndValuesInOrder()
	{
		SortedQ queue = new SortedQ();
		queue.put(new Date(3000), "c");
		queue.put(new Date(1000), "a1");
		// Both values sit under the same date key, in the order they were put: a1, then a2.
		queue.put(new Date(1000), "a2");
		queue.put(new Date(2000), "b");
		assertEquals(new Date(1000), queue.firstKey());
		assertEquals(new Date(3000), queue.lastKey());
		assertEquals(List.of("a1", "a2"), queue.get(new Date(1000)));
		assertEquals(2, queue.keySize(new Date(1000)));

		assertTrue(queue.removeValue("a1"));
		// Removing the only value under 2000 drops that key entirely. A missing value under an
		// existing key throws instead of returning false.
		assertTrue(queue.removeValue(new Date(2000), "b"));
		assertFalse(queue.containsKey(new Date(2000)));
		assertThrows(NoSuchElementException.class, () -> queue.removeValue(new Date(1000), "zz"));

		SortedQ other = new SortedQ();
		other.put(new Date(1000), "a3");
		other.put(new Date(500), "z");
		// Values under a shared key are appended, giving a2 then a3. New keys such as 500 are
		// added and become first.
		assertTrue(queue.putAll(other));
		assertEquals(List.of("a2", "a3"), queue.get(new Date(1000)));
		assertEquals(new Date(500), queue.firstKey());

		assertTrue(queue.removeKey(new Date(500)));
		assertThrows(NoSuchElementException.class, () -> queue.removeKey(new Date(500)));
		// A key that is not a Date finds nothing. A queue keyed by strings cannot be merged into
		// this Date-keyed one, so putAll returns false.
		assertNull(queue.get("not a date"));
		SortedQ named = new SortedQ();
		named.put("name", "x");
		assertFalse(queue.putAll(named));
		queue.clear();
		assertTrue(queue.isEmpty());
		assertThrows(NoSuchElementException.class, () -> queue.firstKey());
	}
}
