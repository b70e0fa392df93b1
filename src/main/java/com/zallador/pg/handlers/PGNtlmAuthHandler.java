package com.zallador.pg.handlers;

import com.zallador.pg.axis2.transports.ISSSLTransport;
import com.zallador.pg.handlers.factory.PGNtlmAuthHandlerFactory;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;
import com.wm.app.b2b.server.InvokeState;
import com.wm.net.TransparentAuthHandler;
import com.wm.util.Config;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.commons.lang.StringUtils;

/**
 * An NTLM Handler meant to handle NTLM authentication
 * challenge from HTTP Server in Transparent mode
 */
public class PGNtlmAuthHandler implements TransparentAuthHandler
{
    /**
     * Substring checks elsewhere in this class are case-sensitive; only the header comparison in
     * getFromClient ignores case.
     */
    private static final String NTLM       = "NTLM";
    private static final String NEGOTIATE  = "Negotiate";
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(ISSSLTransport.class,
            ILoggerProvider.LoggingFacility.GATEWAY_IS);

    /**
     * Mirrors PGNtlmAuthHandlerFactory.canProcess; authHdr must not be null.
     */
    public boolean canProcess(String authHdr)
    {
    	// watt.pg.disableNtlmAuthHandler switches this handler off; default is false
    	return (!Config.getBooleanProperty(false, "watt.pg.disableNtlmAuthHandler")) && PGNtlmAuthHandlerFactory.isTransparentMode() && (authHdr.indexOf(NTLM) != -1 || authHdr.indexOf(NEGOTIATE) != -1);
    }

	/* (non-Javadoc)
	 * @see com.wm.net.AuthenticationHandler#getHttpAuth(java.lang.String)
	 */
	public String getHttpAuth(String authHeader)
	{
		// Passes no second header and leaves the handshake count untouched.
		return getFromClient(authHeader,null);
	}

	/**
	 * Relays the authentication challenge to the client and reads its answer.
	 * @param authHeader Authenticate Header sent by HTTP Client
	 * @param nextHeader sent by HTTP Server
	 * @return Authorization challenge response for HTTP
	 */
	public String getHttpAuth(String authHeader, String nextHeader)
	{
		ServiceInvokeEvent serviceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
		// The count lives on the current ServiceInvokeEvent, so it covers one invocation; after
		// two relays the challenge is answered with "".
		int count = serviceInvokeEvent.getNtlmHandshakeCount();
		if (count>= 2)
		{
			// If the count is 2 means that we already performed NTLM handshake. So then just return empty
			return "";
		}
		count ++;
		serviceInvokeEvent.setNtlmHandshakeCount(count);
		return getFromClient(authHeader,nextHeader);
	}

	public boolean needKeepAlive()
	{
		return true;
	}
	
	public void tearDown()
	{
	
	}

	private String getFromClient(String authHeader, String nextHdr)
    {
    	String responseFromClient = "";
    	 try
    	 {
    		 InvokeState invokeState = InvokeState.getCurrentState();
    		 
    		 InputStream inputFromClient = invokeState.getSocket().getInputStream();
    		 OutputStream outputToClient = invokeState.getSocket().getOutputStream();
    		 
    		 BufferedInputStream bis = new BufferedInputStream(inputFromClient);
    		 
    		 String apiGatewayCharsetEncoding = Utils.getAPIGatewayCharsetEncoding();
	    	 OutputStreamWriter out = new OutputStreamWriter(outputToClient, apiGatewayCharsetEncoding);
	    	 PrintWriter pout = new PrintWriter(out);
	    	 // The server's challenge is sent back to the client as a 401 on the client's own
	    	 // socket, so the client answers on that connection.
	    	 StringBuffer resToClient = new StringBuffer("HTTP/1.1 401 Unauthorized").append("\r\n").append("Content-Type: text/html; charset=us-ascii");
	    	 resToClient.append("\r\nWWW-Authenticate: ").append(authHeader);
	    	 
	    	 // A second WWW-Authenticate is added only when the first is the bare scheme name and
	    	 // a next header exists.
	    	 if ((NTLM.equalsIgnoreCase(authHeader) || NEGOTIATE.equalsIgnoreCase(authHeader))
	    			 && StringUtils.isNotEmpty(nextHdr))
	    	 {
	    		 resToClient.append("\r\nWWW-Authenticate: ").append(nextHdr);
	    	 }
	    	 
	    	 {
	    		 // Content-Length 0 tells the client the 401 has no body.
	    		 resToClient.append("\r\nContent-Length: 0\r\n\r\n");
	    	 }
	    	 
	    	 pout.print(resToClient.toString());
	    	 pout.flush();
	    	 
	    	 int bytesRead = 0;
	    	 // Reads at most 20000 bytes; stops at end of stream, at a full buffer, or once the
	    	 // parsed value starts with "NTLM" or "Negotiate".
	    	 int bytesToRead = 20000;
	    	 byte[] input = new byte[bytesToRead];
	    	 //start reading the bytes from the request
	    	 while (bytesRead < bytesToRead)
	    	 {
	    		 int result;
				result = inputFromClient.read(input, bytesRead, bytesToRead - bytesRead);
	    		 if (result == -1) break;
	    		 bytesRead += result;
	    		 String response = new String(input,apiGatewayCharsetEncoding);
	    		 responseFromClient = parseResponse(response);
	    		 if (responseFromClient.startsWith(NTLM) || responseFromClient.startsWith(NEGOTIATE)) break;
	    	 }
	    	 
	    	 
	    	 // Reads whatever the client has sent after the Authorization header and discards it,
	    	 // pausing 10 ms between passes.
	    	 while (bis.available()>0)
	    	 {
	    		 byte[] remainBytes = new byte[bis.available()];
	    		 bis.read(remainBytes);
	    		 Thread.sleep(10);
	    	 }
	    	 
    	 } catch (Exception e)
    	 {
    		 // Errors are only logged; the caller gets whatever was parsed so far, possibly "".
    		 LOG_RES.logger().errorStackTrace("Exception during NTLM handshake ", e); 
    	 }
    	 
    	
    	
    	// A blank answer resets the count to 0, so a later challenge in the same invocation can
    	// start a new handshake.
    	if (CollectionUtils.isBlank(responseFromClient))
    	{
    		ServiceInvokeEvent serviceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
    		serviceInvokeEvent.setNtlmHandshakeCount(0);
    	}
    	
    	return responseFromClient;
    }
    
    /**
     * Returns the trimmed text after "Authorization:" up to the first '\n'. "x\r\nAuthorization:
     * NTLM abc\r\n\r\n" gives "NTLM abc". Returns "" when the header is absent, appears twice, or
     * its line is not complete yet. The header name must match case exactly.
     */
    private String parseResponse(String response)
    {
        String challengeresponse;
        String[] parts = response.split("Authorization:");
        
        if (parts.length==2 && !CollectionUtils.isBlank(parts[1]))
        {
          int index = parts[1].indexOf('\n');
          if(index==-1) //no complete header line yet
          {
            return "";
          }
          challengeresponse = parts[1].substring(0,index);
          return challengeresponse.trim();
        }
        return "";
    }

}
