package com.meltatia.text.buffer;

import com.meltatia.text.shared.core.chars.CharClasses;

/**
 * A resizable-array implementation of the char sequence. As implied by the name,
 * this class is similar to {@link StringBuilder}. One can think of this class
 * as a modifiable {@link String}.
 * <p/>
 * The {@link #clear} method does not physically destroy the buffer array but
 * rather sets the length of the buffer to {@code 0}.
 */
@Deprecated
public final class TextBuffer {

    /**
     * The buffer content array
     */
    private char[] chars;

    /**
     * The length of the buffer
     */
    private int length;

    /**
     * Creates an unfilled buffer with {@code capacity} characters. This capacity is the initial size of the internal
     * buffer character array.
     *
     * @param capacity the requested buffer capacity.
     */
    public TextBuffer(final int capacity) {
        super();
        if (capacity < 0) {
            throw new IllegalArgumentException("Buffer capacity may not be negative");
        }
        this.chars = new char[capacity];
    }

    /**
     * Grows the internal buffer array to a given size.
     *
     * @param newcapacity the new capacity.
     */
    private void grow(int newcapacity) {
        // Doubling the old capacity keeps repeated single-char appends amortized linear;
        // newcapacity wins only when it is larger, e.g. 8 chars and 20 needed gives 20, 8 chars
        // and 9 needed gives 16. With capacity 0, doubling still yields 0, so newcapacity is what
        // makes room.
        char[] tmp = new char[Math.max(this.chars.length << 1, newcapacity)];
        // Only the first length chars are copied, since slots past length hold stale data left by
        // clear or earlier content.
        System.arraycopy(this.chars, 0, tmp, 0, this.length);
        this.chars = tmp;
    }

    /**
     * Returns the character at the specified position.
     *
     * @param i index of the character to return
     */
    public char charAt(int i) {
        // Only the array bounds are checked here, not length, so an index between length and
        // capacity returns a stale or zero char with no exception.
        return this.chars[i];
    }

    /**
     * Locates a given character {@code ch} in the range of {@code from} to {@code to} index.
     *
     * @param ch   a character to locate.
     * @param from start index.
     * @param to   end of index.
     * @return position of the located character if positive otherwise {@code -1} to indicate
     *         that the character has not been found.
     */
    public int indexOf(int ch, int from, int to) {
        // Out-of-range bounds are clamped rather than rejected, so a negative from starts at 0 and
        // a to past length stops at length.
        int beginIndex = from < 0 ? 0 : from;
        int endIndex = to > this.length ? this.length : to;
        if (beginIndex > endIndex) {
            return -1;
        }
        // The search range is half-open: index to itself is never examined.
        for (int i = beginIndex; i < endIndex; i++) {
            if (this.chars[i] == ch) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a substring with boundaries defined by {@code beginIndex}
     * and {@code endIndex} bounds. Throws IndexOutOfBoundsException
     * when the bounds don't match the buffer length.<br>
     * Please see {@link String#substring(int, int)} for more details.
     *
     * @param beginIndex the begin index, inclusive.
     * @param endIndex   the end index, exclusive.
     * @return the specified substring.
     * @throws IndexOutOfBoundsException when {@code beginIndex}
     *                                   is negative, or {@code endIndex}
     *                                   is larger than the length of the buffer, or
     *                                   {@code beginIndex} is larger than {@code endIndex}.
     */
    public String substring(int beginIndex, int endIndex) {
        // Unlike indexOf, bounds here are strict and checked against length, not capacity, so
        // stale chars after clear cannot leak out.
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (endIndex > this.length) {
            throw new IndexOutOfBoundsException();
        }
        if (beginIndex > endIndex) {
            throw new IndexOutOfBoundsException();
        }
        // Equal begin and end indices give an empty string.
        return new String(this.chars, beginIndex, endIndex - beginIndex);
    }

    /**
     * Resets the buffer, retains the underlying array and sets the buffer length to zero.
     */
    public void clear() {
        // The array is kept, so capacity is retained and later appends up to that size do not
        // reallocate.
        this.length = 0;
    }

    /**
     * Appends the given character to the buffer.
     *
     * @param ch a char
     */
    public void append(char ch) {
        // The buffer grows before the write, so the array always has room for index length.
        int newlen = this.length + 1;
        if (newlen > this.chars.length) {
            grow(newlen);
        }
        this.chars[this.length] = ch;
        this.length = newlen;
    }

    /**
     * Appends the given string to the buffer.
     *
     * @param str a String
     */
    public void append(String str) {
        if (str == null) {
            // A null string is stored as the four chars of "null", matching StringBuilder.append.
            str = "null";
        }
        int strlen = str.length();
        int newlen = this.length + strlen;
        if (newlen > this.chars.length) {
            grow(newlen);
        }
        // The chars are copied straight into the array at the current length; length is advanced
        // only after the copy.
        str.getChars(0, strlen, this.chars, this.length);
        this.length = newlen;
    }

    /**
     * Returns the valid number of chars appended to this buffer.
     *
     * @return length of the buffer
     */
    public int length() {
        return this.length;
    }

    /**
     * Returns a trimmed substring (no white spaces trailing the substring boundaries)
     * with boundaries defined by {@code beginIndex} and {@code endIndex} bounds.
     * Throws IndexOutOfBoundsException when the bounds don't match the buffer length.<br>
     * <p/>
     * Please see {@link String#substring(int, int)} for more details.
     *
     * @param beginIndex the begin index, inclusive.
     * @param endIndex   the end index, exclusive.
     * @return the specified substring.
     * @throws IndexOutOfBoundsException when {@code beginIndex}
     *                                   is negative, or {@code endIndex}
     *                                   is larger than the length of the buffer, or
     *                                   {@code beginIndex} is larger than {@code endIndex}.
     */
    public String trimmedSubstring(int beginIndex, int endIndex) {
        if (beginIndex < 0) {
            throw new IndexOutOfBoundsException();
        }
        if (endIndex > this.length) {
            throw new IndexOutOfBoundsException();
        }
        if (beginIndex > endIndex) {
            throw new IndexOutOfBoundsException();
        }
        // The leading scan stops at endIndex, so an all-whitespace range trims down to an empty
        // string.
        while (beginIndex < endIndex && CharClasses.isWhitespace(this.chars[beginIndex])) {
            beginIndex++;
        }
        // The trailing scan stops at beginIndex, so it never crosses the new start found by the
        // leading scan.
        while (endIndex > beginIndex && CharClasses.isWhitespace(this.chars[endIndex - 1])) {
            endIndex--;
        }
        return new String(this.chars, beginIndex, endIndex - beginIndex);
    }

    /**
     * Ensures that the buffer can accommodate at least additional {@code required} characters.
     *
     * @param required the capacity required.
     */
    public void ensureCapacity(int required) {
        // Required counts chars beyond the current length, not total size: with length 10,
        // capacity 16 and required 8, free space is 6, so the array grows to at least 18.
        if (required > this.chars.length - this.length) {
            grow(this.length + required);
        }
    }

    /**
     * Locates a given character {@code ch} and returns a valid index or -1 if not found.
     *
     * @param ch a characater to locate
     * @return location of {@code ch}
     */
    public int indexOf(int ch) {
        return indexOf(ch, 0, this.length);
    }

    /**
     * Returns the content of this buffer as a string.
     */
    @Override
    public String toString() {
        // Only the valid prefix is returned; anything past length is left out.
        return new String(this.chars, 0, this.length);
    }

}
