/*
 * Downloads an HTTP response body into a growable byte array. Callers use open to create the
 * connection, may call connect to set timeouts and check for status 200, then call readAll to fill
 * the buffer and disconnect to release the connection. length counts the bytes read. getBuffer
 * returns the whole array, whose bytes past length are zero or left over, while getData copies
 * only the first length bytes.
 */
package vallavia.cenmapsdk.android.control;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;

class HttpDownloader
{
    private HttpURLConnection  connection = null;
    private byte[]             buffer = new byte[INITIAL_CAPACITY];
    private int                length = 0;

    private static int         INITIAL_CAPACITY = 24*1024;
    private static int         GROW_STEP = 4 * 1024;
    private int                        capacity = INITIAL_CAPACITY;
    
    /**
     * Called after each stored byte. Once length reaches capacity, 4 KB is added and the data is
     * copied over, so there is always a free slot for the next byte; at 24576 bytes, for example,
     * the array becomes 28672 bytes.
     */
    private void grow()
    {
        if (length == capacity)
        {
            capacity += GROW_STEP;
            byte[] temp = new byte[capacity];
            for (int i=0; i < length; i++)
            {
                temp[i] = buffer[i];
            }
            buffer = temp;
        }
    }
    
    public void disconnect()
    {
        if (connection != null)
        {
            connection.disconnect();
            connection = null;
        }
    }
    
    /**
     * The read timeout is twice the connect timeout, so 5000 ms gives 10000 ms. The method returns
     * true only for status 200, and returns false on any exception or when open has not been
     * called.
     */
    public boolean connect(int timeout)
    {
        if (connection != null)
        {
            try
            {
                connection.setConnectTimeout(timeout);
                connection.setReadTimeout(timeout*2);
                connection.setRequestMethod("GET");
                connection.setDoInput(true);
                connection.connect();
                length = 0;
                int response = connection.getResponseCode();
                if (response == HttpURLConnection.HTTP_OK)
                {
                    return true;
                }
            }
            catch (Exception ex)
            {
            }
        }
        return false;
    }
    
    public boolean open(String urlString)
    {
        // Only one connection is held at a time, so a second open without a disconnect in between
        // returns false.
        if (connection == null)
        {
            try
            {
                URL url = new URL(urlString);
                connection = (HttpURLConnection) url.openConnection();
                return true;
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    public int getLength()
    {
        return length;
    }
    
    public void clear()
    {
        for (int i=0; i < buffer.length; i++)
        {
            buffer[i] = 0;
        }
    }
    public byte[] getBuffer()
    {
        return buffer;
    }
    
    /**
     * The first getLength() bytes, or null when nothing was read.
     */
    public byte[] getData()
    {
        if (length == 0)
        {
            return null;
        }
        byte[] data = new byte[length];
        System.arraycopy(buffer, 0, data, 0, length);
        return data;
    }
    
    /**
     * Drops the connection, so a read in progress stops with the bytes read so far.
     */
    public void cancel()
    {
        disconnect();
    }
    
    /**
     * Back to the first state: no data and the initial 24 KB array.
     */
    public void reset()
    {
        length = 0;
        capacity = INITIAL_CAPACITY;
        buffer = new byte[INITIAL_CAPACITY];
    }
    
    public void readAll()
    {
        try
        {
            if (connection != null)
            {
                // These fixed timeouts of 100 s to connect and 200 s to read replace any that
                // connect set. length is not reset here, so bytes are appended to earlier data
                // unless connect or reset ran first. An exception ends the read but keeps the
                // bytes read so far.
                connection.setConnectTimeout(100000);
                connection.setReadTimeout(200000);
                
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream(),64 * 1024);
                int b = 0;
                while ((b = in.read()) != -1)
                {
                    buffer[length] = (byte) b;
                    ++length;
                    grow();
                }
                in.close();
            }
        }
        catch (Exception ex)
        {
        }
        return;
    }
}
