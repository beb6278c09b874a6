/*
 * Checks FrameQueue's overflow rule: with room for 3 frames and frames I0, P1, I2, P3, P4 added,
 * going past the limit drops I0 together with the P frame 1 behind it, not just one frame, leaving
 * 2, 3 and 4 in order, then an empty queue.
 */
package com.tutk.IOTC;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class FrameQueueTest {
	@Test
	public void pastItsMaximumDropsTheOldestFrameAndThePFramesUpToTheNextIFrame() {
		FrameQueue queue = new FrameQueue();
		queue.setMaxFrames(3);
		int[] flags = { AVFrame.FLAG_IFRAME, 0, AVFrame.FLAG_IFRAME, 0, 0 };
		for (int i = 0; i < flags.length; i++)
			queue.addFrame(new AVFrame(i, flags[i], i, new byte[0]));

		assertEquals(3, queue.getCount());
		assertEquals(2, queue.popFrame().getTimeStamp());
		assertEquals(3, queue.popFrame().getTimeStamp());
		assertEquals(4, queue.popFrame().getTimeStamp());
		assertNull(queue.popFrame());
	}
}
