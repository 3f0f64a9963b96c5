package com.quaratec.license.utils;

import android.util.Pair;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Simple Http(s) request
 */
public class NetQuery {
	/**
	 * POST request to execute
	 */
	private HttpPost m_request = null;
	
    /**
     * NetQuery constructor
     * @param url An absolute URI
     * @param getQuery Request parameters if exists
     * @param postQuery POST request body if exists
     * @param mime Accepted response type
     * @throws UnsupportedEncodingException If data encoding not supported
     */
    public NetQuery(String url, Iterable<Pair<String,String> > getQuery, String postQuery, String mime)
        throws UnsupportedEncodingException {
        // Every query is sent as POST, even when only parameters are given.
        m_request = new HttpPost(url);
		if (getQuery!=null)
		{
			Iterator<Pair<String,String> > iterator=getQuery.iterator();
			while (iterator.hasNext()) {
				Pair<String, String> el=iterator.next();
				// Pairs go into the request's HttpParams, and a later pair with the same name
				// replaces the earlier one.
				m_request.getParams().setParameter(el.first,el.second);
			}
		}
        if (mime!=null)
        {
            m_request.addHeader("Accept",mime);
        }
		// A null body leaves the request without an entity.
		if (postQuery!=null)
        	m_request.setEntity(new StringEntity(postQuery));
    }
	
    /**
     * NetQuery constructor
     * @param url An absolute URI
     * @param getQuery Request parameters if exists
     * @param postQuery POST request body if exists
     * @param mime Accepted response type
     * @param mime2 Request content type
     * @throws UnsupportedEncodingException If data encoding not supported
     */
    public NetQuery(String url, Iterable<Pair<String,String> > getQuery, StringEntity postQuery, String mime, String mime2)
        throws UnsupportedEncodingException {
        m_request = new HttpPost(url);
		if (getQuery!=null)
		{
			Iterator<Pair<String,String> > iterator=getQuery.iterator();
			while (iterator.hasNext()) {
				Pair<String, String> el=iterator.next();
				m_request.getParams().setParameter(el.first,el.second);
			}
		}
        if (mime!=null)
        {
            m_request.addHeader("Accept",mime);
        }
        if (mime2!=null)
        {
            m_request.addHeader("Content-Type",mime2);
        }
		if (postQuery!=null)
        	m_request.setEntity(postQuery);
    }
    
    /**
     * Makes a http request
     * @return Input stream with response data
     * @throws IOException On transport error
     */
    public CountingInputStream request() throws IOException {
        // A new client is built for each call, so requests share no connection state.
        DefaultHttpClient httpclient = new DefaultHttpClient();
        httpclient.getParams().setBooleanParameter("http.protocol.handle-redirects",true);
        HttpResponse response = null;
        try {
            response = httpclient.execute(m_request);
        }
        catch (ClientProtocolException e) {
        	// Protocol errors are rethrown as IOException so callers handle one exception type;
        	// only the message is kept.
        	throw new IOException(e.getMessage());
        }
        int status = response.getStatusLine().getStatusCode();
        // Headers are passed on before the status check, so a subclass sees them for failing
        // responses too.
        parseHeaders(status,response.getAllHeaders());
        if (status != HttpStatus.SC_OK)
            throw new IOException("HTTP status: "+status);
        // Content length is -1 when unknown. Only a positive length is passed on, truncated to
        // int.
        final long len=response.getEntity().getContentLength();
        return len>0?
            new CountingInputStream(response.getEntity().getContent(),(int)len):
            new CountingInputStream(response.getEntity().getContent());
    }
    
    /**
     * Parse headers
     * @param status HTTP reponse status
     * @param headers Headers
     */
    protected void parseHeaders(int status,Header[] headers)
    {
    }
}
