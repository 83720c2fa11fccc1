/*
 * Checks BinaryWriter output against ServerComm's readers, then drives a CounterVariable by hand
 * with Tick. The first test writes packed ints, strings and fixed-width ints, and reads them back
 * in the same order from one little-endian buffer.
 */
package com.quanenor.paraversume;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** The wire encoding both ends rest on, and the regenerating counters of energy and health. */
public class CodecTest
{
	@Test
	public void writerAndReadersAgree() throws Exception
	{
		BinaryWriter bw = new BinaryWriter();
		bw.writePacked(300);
		// 300 is 2 * 128 + 44. The low seven bits come first with the high bit set (0xAC), then 2.
		assertArrayEquals(new byte[] { (byte)0xAC, 0x02 }, bw.getArray());
		// 127/128 and 16384 sit where the packed length grows by one byte; 1 << 28 needs five
		// bytes.
		int[] values = { 0, 127, 128, 16384, 1 << 28 };
		for (int v : values)
			bw.writePacked(v);
		bw.writeString("");
		bw.writeString("Zürich");
		bw.writeInt32(-2);
		bw.writeInt16(0x1234);
		ByteBuffer bb = ByteBuffer.wrap(bw.getArray()).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals(300, ServerComm.readPacked(bb));
		for (int v : values)
			assertEquals(v, ServerComm.readPacked(bb));
		// The empty string reads back as the given default, "keep".
		assertEquals("keep", ServerComm.readString(bb, "keep"));
		assertEquals("Zürich", ServerComm.readString(bb, ""));
		// The raw ints follow in the buffer's little-endian order.
		assertEquals(-2, bb.getInt());
		assertEquals(0x1234, bb.getShort());
	}

	@Test
	public void countersRegenerateEveryTimespanUpToMaximum()
	{
		CounterVariable cv = new CounterVariable();
		CounterVariable.Remove(cv);
		// The first Tick only waits. The second adds 5 and caps 13 at 10, notifying once. Further
		// Ticks at the maximum change nothing and notify no one.
		bytesOf(cv, 8, 10, 5, 2);
		final int[] told = { 0 };
		cv.addObserver((o, arg) -> told[0]++);
		cv.Tick();
		assertEquals(8, cv.Value);
		cv.Tick();
		assertEquals(10, cv.Value);
		assertEquals(1, told[0]);
		cv.Tick();
		cv.Tick();
		assertEquals(1, told[0]);

		// With an adder of 0, a tick leaves the value at 3.
		bytesOf(cv, 3, 10, 0, 1);
		cv.Tick();
		assertEquals(3, cv.Value);
	}

	/** Reads value, maximum, adder and timespan the way the server sends them. */
	private static void bytesOf(CounterVariable cv, int... fields)
	{
		BinaryWriter bw = new BinaryWriter();
		for (int f : fields)
			bw.writePacked(f);
		cv.read(ByteBuffer.wrap(bw.getArray()));
	}
}
