package com.sytalin.engine.iapi;

/** Stand-in for the host's or the maker's com.sytalin.engine.iapi.XCompressedBitmap: only what the plug-ins call. */
import java.util.BitSet;

public final class XCompressedBitmap {
	public static final Factory cFactory = new Factory();

	public static final class Factory {
		public XCompressedBitmap create(long size) {
			return new XCompressedBitmap((int) Math.min(size, Integer.MAX_VALUE));
		}
	}

	private final BitSet bits;

	private XCompressedBitmap(int size) {
		bits = new BitSet(size);
	}

	public void set(long index) {
		bits.set(Math.toIntExact(index));
	}

	public boolean get(long index) {
		return bits.get(Math.toIntExact(index));
	}
}
