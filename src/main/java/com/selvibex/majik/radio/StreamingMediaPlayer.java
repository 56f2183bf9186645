/*
 * Plays a network stream by chaining three parts: StreamDownloader fetches marker-aligned chunks,
 * MyDecoderAac decodes each chunk into 16-bit samples, and AudioTrackPlayer queues them for the
 * AudioTrack. startStreaming builds these parts and starts a worker thread running run.
 * stopStreaming sets closing, closes the download stream and stops the player. Once closing is
 * set, an IOException seen by the worker ends its loop without being logged as an error.
 */
package com.selvibex.majik.radio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.selvibex.MyDecoderAac;
import com.selvibex.core.utils.StreamablePlayer;

import java.io.IOException;

public class StreamingMediaPlayer implements StreamablePlayer, Runnable{

	private MyDecoderAac dec;
    private StreamDownloader downloadr;
    private AudioTrackPlayer player;
    private boolean isWorking = false;
    private boolean closing = false;
    private Thread playThread = null;
    
    
    @Override
	public void startStreaming(String mediaUrl) throws IOException {
        try {
            // Stereo 16-bit PCM at 22050 Hz with a 44100-byte streaming buffer; play is called
            // before any data arrives, so samples are heard as they are written.
            AudioTrack at = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
            		AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STREAM);
            at.play();
            player = new AudioTrackPlayer(at);
            downloadr = new StreamDownloader(mediaUrl);
            dec = new MyDecoderAac();  
            closing = false;
            isWorking = true;
            
            playThread = new Thread(this);
            playThread.start();
            
        }
        catch (Exception ex) {
        	Log.e("aaaaaaaa", "load error", ex);
        	// Any setup failure tears down whatever was built and is rethrown as an IOException.
        	stopStreaming();
        	throw new IOException(ex);
        }
    }
    
    @Override
	public void run() {
        while (true)
        {
            byte[] buf = null;
            try{
                buf = downloadr.read();
            }catch (IOException e) {
            	if(closing){
            		break;
            	}else{
            		Log.e("aaaaaaaa", e.toString());
            		isWorking = false;
            		break;
            	}
            }
            if (buf != null)
            {
            	Log.i(getClass().getName(), "Count = " + buf.length);
                try{
                	// A fresh 60000-sample array is made per chunk, since the player queues the
                	// array itself rather than a copy.
                	short resBuf[] = new short[60000];
                	int resBufSize = dec.decode(buf, buf.length, resBuf);
	                 if (resBuf != null)
	                 {
	                     player.playThis(resBuf, resBufSize);
	                 }
	                 else
	                 {
	                     Log.e("aaaaaaaa", "buf is null");
	                 }
                }
                catch(Exception ex)
                {
                     Log.e("aaaaaaaa", "error", ex);
                }
            }else {
	            // A null chunk means the buffer did not fill, so the worker waits 500 ms before
	            // reading again.
	            try {
	                Thread.sleep(500);
	            } catch (InterruptedException e) {
	                isWorking = false;
	                break;
	            }
        	}
        } 
    }
    
    public boolean isWorking(){
    	return this.isWorking;
    }
    
    @Override
	public void stopStreaming() {
        isWorking = false;
        closing = true;
        if(downloadr != null)
        	downloadr.close();
        if(player != null){
        	player.stop();
        }
        playThread = null;
    }
}
