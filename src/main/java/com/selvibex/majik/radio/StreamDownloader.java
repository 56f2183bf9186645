/*
 * Reads a network stream in chunks cut at the two-byte marker 0xFF 0xF9. The constructor opens the
 * URL, fills the buffer, drops the bytes before the first marker, and keeps the first four bytes
 * from that marker as firstFrame. Each read refills the buffer and returns everything before the
 * last marker found, followed by those four saved bytes. It then shifts the rest to the front for
 * the next call.
 */
package com.selvibex.majik.radio;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StreamDownloader {

    private InputStream stream ;
    private byte[] buf ;
    private int count;

    private byte[] firstFrame = null;
    public StreamDownloader(String mediaUrl) throws IOException {
        // 4096 bytes, of which at most 4092 are filled from the stream, leaving room for the
        // marker test at i + 1.
        buf = new byte[1024*4];
        count = 0;
        Log.i(getClass().getName(), "mediaUrl:" + mediaUrl);
        stream = new URL(mediaUrl).openStream();
        if(stream != null){
            int iread = 1;
            do{
                // The loop stops once 4092 bytes are held, or when the stream returns 0 or -1.
                iread = stream.read(buf, count, buf.length -count -4);
                if (iread > 0) count +=iread;
                if (count == buf.length -4) break;
            }while(iread > 0);
            //если буфер заполнен
            if (count == buf.length -4){
                int i=0;
                //ищем маркер начала кадра
                int pos=0;
                do
                {
                    if (buf[i] == (byte) 0xFF && buf[i + 1] == (byte) 0xF9)
                    {
                        pos = i;
                        break;
                    }
                    i += 1;
                }while(i < count -4);
                // If no marker is found, pos stays 0 and the buffer is kept whole.
                count -=pos;
                Log.d(getClass().getName(), "FIRST buflen="+buf.length + "count="+count+" pos="+pos );
                //сохраняем остаток
                i = 0;
                do
                {
                    buf[i] = buf[i + pos];
                    i += 1;
                }while(i < count);
                firstFrame = new byte [4];
                i = 0;
                do
                { 
                    firstFrame[i] = buf[i];
                    i += 1;
                }while (i < 4);
            }
        }else{
            Log.e(getClass().getName(), "Unable to create InputStream for mediaUrl:" + mediaUrl);
        }
    }

    public byte[] read() throws IOException {

        byte [] resarr = null;
        int iread = 1;
        try
        {
            do//определяем прочитанное количетсво байтов
            {
                iread = stream.read(buf, count, buf.length-count-4);
                if (iread > 0) count += iread;
                if (count == buf.length -4) break;
            } while (iread > 0);//пока данные приходят с потока
        }
        catch(IOException ex)
        {
            throw ex;
        }

        //если данные получены
        if (count == buf.length -4)
        {
            // Without a marker, pos stays at count, so all 4092 bytes are returned and nothing is
            // left over.
            int pos = count;
            //ищем маркер начала кадра с конца
            int i = count-4;
            while (i > 0)
            {
                if (buf[i] == (byte) 0xFF && buf[i + 1] == (byte) 0xF9)
                {
                    pos = i;
                    break;
                }
                --i;
            }
            // For example, a marker at 3000 gives a 3004-byte chunk and leaves 1092 bytes to move
            // to the front.
            resarr = new byte [pos+4];
            for (i=0;i<pos;i++){
                resarr[i]=buf[i];
            }
            resarr[pos]=firstFrame[0];
            resarr[pos+1]=firstFrame[1];
            resarr[pos+2]=firstFrame[2];
            resarr[pos+3]=firstFrame[3];

            //сохраняем остаток
            count -=pos;
            Log.d(getClass().getName(), "buflen="+buf.length + "count="+count+" pos="+pos );
            i = 0;
            while (i < count)
            {
                buf[i] = buf[i + pos];
                ++i;
            }
        }
        else{
            // If the stream ends before the buffer fills, null is returned and the partial bytes
            // stay for a later call.
            Log.w(getClass().getName(), "no bytes read");
        }

        return resarr;
    }

    public void close(){
        try {
            stream.close();
        } catch (IOException e) {
            Log.e(getClass().getName(), e.toString());
        }
    }

}
