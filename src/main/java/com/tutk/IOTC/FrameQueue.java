/*
 * A bounded first-in-first-out queue of AVFrame objects shared between threads. Every method is
 * synchronized, and count is kept equal to the list size. Producers append with addFrame, and
 * consumers take from the head with popFrame.
 */
package com.tutk.IOTC;

import java.util.LinkedList;

class FrameQueue
{
    private volatile LinkedList<AVFrame> frames = new LinkedList<AVFrame>();
    private volatile int count = 0;
    private volatile int maxFrames = 1500;

    public synchronized void setMaxFrames(int m)
    {
        this.maxFrames = m;
    }

    public synchronized int getCount()
    {
        return this.count;
    }

    public synchronized void addFrame(AVFrame f)
    {
        if (this.count > this.maxFrames)
        {
            boolean isFirst = true;
            while (!this.frames.isEmpty())
            {
                AVFrame oldest = this.frames.get(0);
                if (isFirst)
                {
                    if (oldest.isIFrame()) {
                        System.out.println("drop I frame");
                    } else {
                        System.out.println("drop p frame");
                    }
                    this.frames.removeFirst();
                    this.count -= 1;
                }
                else
                {
                    if (oldest.isIFrame()) {
                        break;
                    }
                    System.out.println("drop p frame");
                    this.frames.removeFirst();
                    this.count -= 1;
                }
                isFirst = false;
            }
        }
        this.frames.addLast(f);
        this.count += 1;
    }

    public synchronized AVFrame popFrame()
    {
        AVFrame f = null;
        if (this.count == 0) {
            return null;
        }
        f = this.frames.removeFirst();
        this.count -= 1;
        return f;
    }

    public synchronized void clear()
    {
        if (!this.frames.isEmpty()) {
            this.frames.clear();
        }
        this.count = 0;
    }

    public synchronized int getLastTimeStamp()
    {
        // Returns 0 when the queue is empty.
        return this.frames.size() > 0 ? this.frames.get(this.frames.size() - 1).getTimeStamp() : 0;
    }
}
