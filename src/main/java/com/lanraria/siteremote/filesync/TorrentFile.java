package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

import org.apache.commons.lang3.StringUtils;

/**
 * Serializable description of one file in a torrent: its path, length, optional MD5 and the range
 * of piece indexes it covers.
 */
public class TorrentFile implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The file path in the torrent.
	 */
    public String Path;

    /**
     * The length of this torrent file.
     */
    public Long Length;

    /**
     * The MD5 hash for this torrent file.
     */
    public byte[] MD5;	

    public int StartPieceIndex;

    public int EndPieceIndex;

    /**
     * Indicates if this {@link TorrentFile} has a md5 sum.
     * @return True if there is md5 sum available.
     */
    public boolean HasMD5()
    {
        return MD5 != null;
    }

    /**
     * Indicates if the md5 sum of the file on disk matches the md5 sum of this torrent file.
     * @param fileToCheck The file on disk to check.
     * @param abortHandle Signalled to abort the check.
     * @return True if the md5 sum matches, otherwise false.
     * @throws OperationAbortedException The operation was aborted.
     */
    public boolean CheckMD5(File fileToCheck, ManualResetEvent abortHandle) throws Exception
    {
    	boolean result = false;
        // Length must be non-null because it is unboxed for the comparison. A size mismatch or a
        // missing MD5 returns false without reading the file.
        if ((Length == fileToCheck.length()) && HasMD5())
        {
        	MessageDigest md5Hasher = MessageDigest.getInstance("MD5");            
            FileInputStream fis = new FileInputStream(fileToCheck);
            try
            {
            	// The file is read in 1 MiB chunks. The abort handle is polled before each chunk,
            	// so an abort takes effect within one chunk.
            	byte[] bbuf = new byte[1024*1024];
            	long totalReadLen = 0;
            	while (true) 
            	{
            		if (abortHandle.waitOneMillis(0))
            		{
            			throw new OperationAbortedException();
            		}
            		
            		int readLen = fis.read(bbuf, 0, bbuf.length);
            		if (readLen < 0)
            		{
            			// end of stream, e.g. for an empty file
            			break;
            		}
            		totalReadLen += readLen;
                    // Reading stops once the byte count reaches the file's current length, so data
                    // appended during the check is not hashed.
                    if (totalReadLen < fileToCheck.length()) 
                    {
                    	// read() may fill only part of the buffer
                    	md5Hasher.update(bbuf, 0, readLen);
                    }
                    else 
                    {
                    	md5Hasher.update(bbuf, 0, readLen);
                         break;
                    }
				}
            }
            finally
            {
                try {
					fis.close();
				} catch (IOException e) {
				}
            }
            byte[] torrentMd5Bytes = md5Hasher.digest();
            // MD5 is compared as text. The digest becomes hex padded to MD5.length characters,
            // goes through d.c and is encoded as UTF-8. So MD5 must hold those text bytes, not the
            // raw digest.
            String hashString = StringUtils.upperCase(hashToHexString(torrentMd5Bytes, MD5.length));
            
            byte[] calculatedMd5 = hashString.getBytes("UTF8");
            
            // A length mismatch leaves result false.
            if (calculatedMd5.length == MD5.length)
	        {
	            for (int i = 0; i < calculatedMd5.length; i++)
	            {
	                if (calculatedMd5[i] != MD5[i])
	                {
	                    return false;
	                }
	            }
	            result = true;
	        }
        }
        return result;
    }

	// Converts the hash to a hex string, left-padded with zeros to the given length.
    public static String hashToHexString(byte[] bytes, int sizeTo){
		// Signum 1 reads the bytes as unsigned, but leading zero bytes are dropped. For example
		// {0x00, 0x0f} gives "f", and sizeTo 4 pads it back to "000f".
		String hashString = new BigInteger(1, bytes).toString(16);
		while(hashString.length() < sizeTo){
			hashString = "0" + hashString;
		}
		return hashString;		
	}
}
