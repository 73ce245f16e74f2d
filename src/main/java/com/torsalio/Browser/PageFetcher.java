/*
 * Fetches one URL into caller-supplied buffers and returns how many units were read, either raw
 * bytes into contentData or characters decoded from the stream into retData. A positive count from
 * the browser's cache is returned before any network work. Otherwise any connection the browser
 * holds is closed, a new HTTP connection is opened, and only a 200 response has its body read.
 * Zero signals a non-200 status, a body that does not fit, an unsupported image type or an unknown
 * mode. Successful byte-mode reads are then passed to the browser's cache.
 */
package com.torsalio.Browser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public abstract class PageFetcher implements ActionCodes {

    /**
     * When contentType is not null, the response MIME type is appended to it. An IOException from
     * opening or reading is rethrown after the stream and the connection are closed.
     */
    public static int fetch(String urlName, jBrowser browser,int fetchmode, StringBuffer contentType, char []retData,byte [] contentData) throws IOException {

        HttpConnection c = null;
        InputStream is = null;
        int ret = 0;
        int code = -1;
        int ch = -1;
        int cachedLength = 0;
        String mimeType = null;
 		boolean cacheEnabled=browser.getCacheEnabled();
 		if(cacheEnabled)
 		{
 			cachedLength = browser.readFromCache(contentType,urlName,null);
 			if(cachedLength>0)
 				return cachedLength;
 		}
        // The capacity comes from retData and caps both the declared-length check and the reads in
        // either mode.
        int size = retData.length;
        int totalRead = 0;
        c = browser.getConnection();
        try {
        	try {
				if (c != null) 
				{
					c.close();
					c=null;
				};
           }catch (Exception e2) 
           {
					
           }
        	c = (HttpConnection) Connector.open(urlName);
        	c.setRequestProperty("Accept", "text/vnd.wap.wml, application/vnd.wap.wmlc, image/vnd.wap.wbmp, image/png");
        	c.setRequestProperty("Accept-Charset", "iso-8859-1, utf-8");
        	c.setRequestProperty("User-Agent", "jBrowser-WAP/1.0.3");
        	c.setRequestProperty("Connection", "close");

            is = c.openInputStream();

            // Any status other than 200 skips the body, so the result stays 0.
            code = c.getResponseCode();
            /*
             * Get Length
             * 
             */
              
            if (code == HttpConnection.HTTP_OK) 
            {
                int length = (int) c.getLength();
                // A length of -1 (unknown) skips this check, while a declared body larger than the
                // buffer is rejected before reading.
                if (length > 0) {
                    if (length > size) {
                        return 0;
                    }
                }
                mimeType = c.getType();
                mimeType=HttpUtil.stripParams(mimeType);
                if (contentType != null) {
                    contentType.append(mimeType);
                }
                if (fetchmode == MODE_BYTES) {
                  	while( ((ch = is.read(contentData, totalRead,(size-totalRead))) != -1) && 
                  			totalRead < size)
                  	{
                  		totalRead+=ch;
                  	};
                	// A full buffer counts as overflow: with 100 slots and exactly 100 bytes sent,
                	// the next read asks for 0 bytes and returns 0 rather than -1, so the method
                	// returns 0.
                	if(ch!=-1 && totalRead==size)
                		return 0;
               		// Bytes whose type is neither WBMP nor PNG are reported as 0 read.
               		totalRead=validateImageType(mimeType,
                  			contentData,totalRead);
                }
                else if (fetchmode == MODE_CHARS)
                {
                        // The reader decodes with the platform default encoding.
                        InputStreamReader isr = new InputStreamReader(is);
                        while ((ch = isr.read(retData, totalRead, size - totalRead)) != -1
                            && totalRead < size) {
                                totalRead += ch;
                        }
                        isr.close();
                        isr = null;
                        // the buffer filled up before the end of the stream
                        if (ch != -1 && totalRead == size)
                                return 0;
                }
                else {
                        return 0;
                }
                ret = totalRead;
            }

        } catch (IOException e) {
            if (is != null) {
                is.close();
                is = null;
            }
            if (c != null) {
            	c.close();
        		c=null;
            }
            throw e;
        } finally {
            try {
	            if (is != null) {
	                is.close();
	            }
	            if (c != null) {
	            	c.close();
	    			c=null;
	            }
        	} catch (Throwable th) {
                throw th;
            }

        }
		// Only byte-mode 200 responses that carry data are cached; character fetches are never
		// stored.
		if(cacheEnabled&&(code==HttpConnection.HTTP_OK)&&totalRead>0)
		{
			if(fetchmode==MODE_BYTES)
			{
				browser.addToCache(mimeType,urlName,null,
						retData,contentData,totalRead,2);
			}
		}
        return ret;
    }
    
    /**
     * Returns totalRead when either argument is null or the type is WBMP or PNG (the PNG test
     * trims the type first), and 0 otherwise.
     */
    private static int validateImageType(String type,byte [] imgData, int totalRead)
    {
    	if((imgData == null)||(type == null))
    		return totalRead;
    	if(type.compareTo("image/vnd.wap.wbmp")==0)
    		return totalRead;
    	else
    	if(type.trim().compareTo("image/png")==0)
    		return totalRead;
    	else
    	{
    		return 0;
    	}
   	
    }
    public static int MODE_BYTES = 0;
    public static int MODE_CHARS = 1;
}
