/*
 * Feeds 16-bit PCM buffers to an AudioTrack from its own thread, which the constructor starts.
 * Producers call playThis, which sleeps in 100 ms steps while more than ten buffers wait and then
 * queues the buffer. run waits until two buffers are queued or stop is called, then takes buffers
 * in arrival order and writes each one to the track until all of its samples are written. stop
 * sets a flag that is checked under the object's lock between writes, then stops the track.
 */
package com.selvibex.majik.radio;

import android.media.AudioTrack;
import android.util.Log;

import java.util.Vector;

public class AudioTrackPlayer implements Runnable{

    /**
     * Pairs a sample array with how many of its samples are valid, since the array may be larger
     * than the data.
     */
    private class BufferAndLength {
        private short[] _buff;
        private int _length;
        public BufferAndLength(short[] buff, int length){
            _buff = buff;
            _length = length;
        }
        public int getLength() {
            return _length;
        }
        public void setLength(int _length) {
            this._length = _length;
        }
        public short[] getBuff() {
            return _buff;
        }
        public void setBuff(short[] _buff) {
            this._buff = _buff;
        }

    };

    AudioTrack atrack;
    Vector <BufferAndLength> samples ;
    boolean stopped;
    private Thread playThread = null;

    int ccc =0;

    int pos =0;

    AudioTrackPlayer(AudioTrack atrack){
        this.atrack = atrack;
        samples = new Vector<AudioTrackPlayer.BufferAndLength>();
        stopped = false;

        playThread = new Thread(this);
        playThread.start();
    }

    public void stop(){
        synchronized (this) {
            stopped = true;
        }
        atrack.stop();
    }

    public void playThis (short[] sampl, int n){
        // With, say, 11 buffers queued, the caller sleeps until the play thread drains one; an
        // interrupt ends the wait and the buffer is queued anyway.
        while(samples.size()> 10 ){
            try{
                Thread.sleep(100);
            }catch(InterruptedException ex){
                break;
            }
        }
        synchronized (this) {
            samples.add(new  BufferAndLength(sampl, n));
        }
        Log.d(getClass().getName(), "buffers count="+Integer.toString(samples.size()));
    }

    @Override
    public void run() {
        Log.d(getClass().getName(), "play(): run");
        do{
            synchronized (this){
                if (samples.size() >= 2 || stopped) break;
            }
            Log.d(getClass().getName(), "play(): waiting...");
            try{
                Thread.sleep(100);
            }catch(InterruptedException ex){
                return;
            }
        }while(true);
        playLoop:
        do
        {
            if (samples.size() == 0 && ! stopped)
            {
               do{
                   synchronized (this){
                       if(samples.size()!= 0 || stopped)break;
                   }
                   Log.d(getClass().getName(), "play(): waiting...");
                   try{
                        Thread.sleep(100);
                   }catch(InterruptedException ex){
                        break playLoop;
                   }
               }while(true);

            }
            synchronized (this){
                if(stopped)
                    break;
            }
            BufferAndLength lsamples  = samples.get(0);
            samples.remove(0);
            int playedTotal = 0;
            do{
                int played;
                Log.d(getClass().getName(), "play(): length="+lsamples.getLength());
                synchronized (this){
                    if(stopped)
                        break;
                }
                try
                {
                    // write may accept fewer samples than asked, so the offset advances by what
                    // was written; a 4096-sample buffer written as 3000 then 1096 takes two
                    // passes.
                    played = atrack.write(lsamples.getBuff(), playedTotal, lsamples.getLength() - playedTotal);
                }
                catch (Exception ex)
                {
                    break playLoop;
                }
                // A negative count is an AudioTrack error code, which ends the play thread for
                // good.
                if (played < 0)
                {
                    Log.e(getClass().getName(), "play(): error in playback feed: "+ played);
                    break playLoop;
                }
                playedTotal += played;
            }while(playedTotal < lsamples.getLength());
        }while(true);
    }
}
