/*
 * Unit tests of TextBuffer: growth past the initial capacity, ranged char search, plain and
 * trimmed substrings with their bound checks, clear, ensureCapacity, and null or negative input.
 */
package com.meltatia.text.buffer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

@SuppressWarnings("deprecation")
public class TextBufferTest {

    @Test
    public void appendsAndReadsBackPastInitialCapacity() {
        // Capacity 2 forces growth: 1 + 5 + 1 + 6 chars give length 13, with '=' at index 5, and "
        // value\t" in [6, 13) trims to "value".
        TextBuffer buffer = new TextBuffer(2);
        buffer.append(' ');
        buffer.append("key =");
        buffer.append(' ');
        buffer.append("value\t");

        assertEquals(13, buffer.length());
        assertEquals(5, buffer.indexOf('='));
        assertEquals("key", buffer.substring(1, 4));
        assertEquals("value", buffer.trimmedSubstring(6, 13));
        assertEquals(" key = value\t", buffer.toString());
    }

    @Test
    public void indexOfClampsItsRangeAndNeverExaminesTo() {
        TextBuffer buffer = new TextBuffer(8);
        buffer.append("abcab");

        // Ranges are end-exclusive and clamped to the buffer: from -5 starts at 0, and 99 stops at
        // length 5. 'c' at index 2 lies outside [0, 2), and a from past to finds nothing.
        assertEquals(0, buffer.indexOf('a', -5, 99));
        assertEquals(4, buffer.indexOf('b', 2, 99));
        assertEquals(-1, buffer.indexOf('c', 0, 2));
        assertEquals(-1, buffer.indexOf('a', 4, 1));
        assertEquals(-1, buffer.indexOf('z'));
    }

    @Test
    public void substringsRejectEachBadBound() {
        TextBuffer buffer = new TextBuffer(4);
        buffer.append("abc");

        // Each call breaks one rule: a negative start, an end past length 3, or a start above the
        // end.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(-1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(0, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(2, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.trimmedSubstring(-1, 2));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.trimmedSubstring(0, 4));
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.trimmedSubstring(2, 1));
    }

    @Test
    public void allWhitespaceRangeTrimsToEmpty() {
        TextBuffer buffer = new TextBuffer(4);
        buffer.append("a \n\t b");

        // Indices 1 to 3 hold a space, a newline and a tab, so the trimmed range is empty.
        assertEquals("", buffer.trimmedSubstring(1, 4));
    }

    @Test
    public void clearEmptiesAndLaterAppendsStillWork() {
        TextBuffer buffer = new TextBuffer(4);
        buffer.append("abc");
        buffer.clear();

        assertEquals("", buffer.toString());
        assertEquals(-1, buffer.indexOf('a'));
        // After clear, bounds are checked against length 0, so even [0, 1) is rejected.
        assertThrows(IndexOutOfBoundsException.class, () -> buffer.substring(0, 1));
        buffer.append("xy");
        assertEquals("xy", buffer.toString());
    }

    @Test
    public void ensureCapacityCountsBeyondTheLength() {
        TextBuffer buffer = new TextBuffer(10);
        buffer.append("0123456789");
        buffer.ensureCapacity(25);

        // Room for 25 more chars after the 10 present: the array reaches index 34.
        assertEquals('\0', buffer.charAt(34));
        assertEquals("0123456789", buffer.toString());
    }

    @Test
    public void appendNullAddsNullAndNegativeCapacityThrows() {
        // Capacity 0 is accepted, and a null String is appended as the four chars "null".
        TextBuffer buffer = new TextBuffer(0);
        buffer.append((String) null);

        assertEquals("null", buffer.toString());
        assertThrows(IllegalArgumentException.class, () -> new TextBuffer(-1));
    }
}
