package com.mellarel.security.libtlv;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A tag-length-value element, primitive or constructed, with its tag given by an enum T.
 * <p>
 * Layout (the FIDO UAF TLV layout, used for the reader protocol and for UAF assertions alike): the tag
 * number as UINT16 little-endian, the value length as UINT16 little-endian, then the value. A tag number
 * with bit 0x1000 set is constructed: its value is its child TLVs, concatenated.
 * <p>
 * An unknown tag number still parses: the raw number is kept and {@link #getTag()} gives null.
 */
public final class Tlv<T> {
    /** Maps a tag number to its enum value, or null when the number is unknown. */
    public interface TagResolver<T> {
        T resolve(int tagNumber);
    }

    public static final int CONSTRUCTED = 0x1000;
    private static final int HEADER_LENGTH = 4;
    private static final int MAX_VALUE_LENGTH = 0xFFFF;
    private static final Tlv<?> EMPTY = new Tlv<>(0, null, null, null);

    private final int mTagNumber;
    private final T mTag;
    private final byte[] mValue;
    private final List<Tlv<T>> mChildren;

    private Tlv(int tagNumber, T tag, byte[] value, List<Tlv<T>> children) {
        mTagNumber = tagNumber;
        mTag = tag;
        mValue = value;
        mChildren = children;
    }

    /** The shared empty TLV: no tag, no value, no children; it serializes to no bytes. */
    @SuppressWarnings("unchecked")
    public static <T> Tlv<T> empty() {
        return (Tlv<T>) EMPTY;
    }

    public static <T> Tlv<T> primitive(int tagNumber, T tag, byte[] value) {
        if ((tagNumber & CONSTRUCTED) != 0 || value.length > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("Not a primitive TLV: tag " + tagNumber + ", length " + value.length);
        }
        return new Tlv<>(tagNumber, tag, value, null);
    }

    public static <T> Tlv<T> constructed(int tagNumber, T tag, List<Tlv<T>> children) {
        final ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (Tlv<T> child : children) {
            final byte[] bytes = child.serialize();
            value.write(bytes, 0, bytes.length);
        }
        if ((tagNumber & CONSTRUCTED) == 0 || value.size() > MAX_VALUE_LENGTH) {
            throw new IllegalArgumentException("Not a constructed TLV: tag " + tagNumber + ", length " + value.size());
        }
        return new Tlv<>(tagNumber, tag, value.toByteArray(), children.isEmpty() ? null : new ArrayList<>(children));
    }

    /**
     * Parses exactly one TLV filling the whole buffer. Null when the buffer is malformed: too short for a
     * header, a length running past the end, bytes left over, or a constructed value that is not a whole
     * sequence of TLVs.
     */
    public static <T> Tlv<T> parse(byte[] data, TagResolver<T> resolver) {
        if (data == null) {
            return null;
        }
        final List<Tlv<T>> list = parseSequence(data, 0, data.length, resolver);
        return list != null && list.size() == 1 ? list.get(0) : null;
    }

    private static <T> List<Tlv<T>> parseSequence(byte[] data, int offset, int end, TagResolver<T> resolver) {
        final List<Tlv<T>> result = new ArrayList<>();
        while (offset < end) {
            if (end - offset < HEADER_LENGTH) {
                return null;
            }
            final int tagNumber = readUint16(data, offset);
            final int length = readUint16(data, offset + 2);
            final int valueStart = offset + HEADER_LENGTH;
            if (length > end - valueStart) {
                return null;
            }
            final byte[] value = new byte[length];
            System.arraycopy(data, valueStart, value, 0, length);
            List<Tlv<T>> children = null;
            if ((tagNumber & CONSTRUCTED) != 0) {
                children = parseSequence(data, valueStart, valueStart + length, resolver);
                if (children == null) {
                    return null;
                }
                if (children.isEmpty()) {
                    children = null;
                }
            }
            result.add(new Tlv<>(tagNumber, resolver.resolve(tagNumber), value, children));
            offset = valueStart + length;
        }
        return result;
    }

    private static int readUint16(byte[] data, int offset) {
        return (data[offset] & 0xFF) | ((data[offset + 1] & 0xFF) << 8);
    }

    /** The enum tag; null for an unknown tag number and for the empty TLV. */
    public T getTag() {
        return mTag;
    }

    /** The raw value (for a constructed TLV, its serialized children); null for the empty TLV. */
    public byte[] getValue() {
        return mValue;
    }

    /** The children in order; null when there are none (a primitive TLV, or a constructed one left empty). */
    public List<Tlv<T>> getChildren() {
        return mChildren == null ? null : Collections.unmodifiableList(mChildren);
    }

    /** The first direct child with this tag; never null: the empty TLV when there is none. */
    public Tlv<T> get(T tag) {
        if (mChildren != null && tag != null) {
            for (Tlv<T> child : mChildren) {
                if (tag.equals(child.mTag)) {
                    return child;
                }
            }
        }
        return empty();
    }

    public boolean isEmpty() {
        return (mValue == null || mValue.length == 0) && mChildren == null;
    }

    /** The value byte at index, or null when the value is missing or too short. */
    public Byte getInt8(int index) {
        return mValue != null && index >= 0 && index < mValue.length ? mValue[index] : null;
    }

    /** Header and value; no bytes for the empty TLV. */
    public byte[] serialize() {
        if (mValue == null) {
            return new byte[0];
        }
        final byte[] result = new byte[HEADER_LENGTH + mValue.length];
        result[0] = (byte) mTagNumber;
        result[1] = (byte) (mTagNumber >> 8);
        result[2] = (byte) mValue.length;
        result[3] = (byte) (mValue.length >> 8);
        System.arraycopy(mValue, 0, result, HEADER_LENGTH, mValue.length);
        return result;
    }
}
