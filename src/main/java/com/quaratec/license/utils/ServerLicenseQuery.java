package com.quaratec.license.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * NetQuery wrapper
 */
public class ServerLicenseQuery {

    /**
     * NetQuery instance
     */
    private NetQuery m_query=null;

    /**
     * Constructor
     * @param baseUrl An absolute URI
     * @param licInfo Data to send
     * @param iid Signed data
     * @param sig Signature
     * @throws UnsupportedEncodingException If data encoding not supported
     */
    public ServerLicenseQuery(String baseUrl,String licInfo,String iid,String sig)
        throws UnsupportedEncodingException {
    }

    /**
     * Creates test licensing query
     * @param baseUrl An absolute URI
     * @param licInfo Data to send
     * @param iid Signed data
     * @param sig Signature
     * @return Instance of ServerLicenseQuery
     * @throws UnsupportedEncodingException If data encoding not supported
     */
    public static ServerLicenseQuery createTestLicenseQuery(String baseUrl,String licInfo,String iid,String sig)
        throws UnsupportedEncodingException {
        // The constructor stores nothing; m_query is set here.
        final ServerLicenseQuery res=new ServerLicenseQuery(baseUrl,licInfo,iid,sig);
        // A null iid or sig is sent as the literal text "null".
        if (iid==null) iid="null";
        if (sig==null) sig="null";
        // The body is plain text: licInfo, then an iddata line and a sig line, each ending in a
        // newline.
        res.m_query=new NetQuery(baseUrl,null,licInfo+"\niddata="+iid+"\nsig="+sig+"\n","*/*");
        return res;
    }

    /**
     * Creates licensing query
     * @param baseUrl An absolute URI
     * @param licInfo Data to send as "key=value" pairs joined by '&'
     * @param iid Signed data
     * @param sig Signature
     * @return Instance of ServerLicenseQuery
     * @throws UnsupportedEncodingException If data encoding not supported
     */
    public static ServerLicenseQuery createLicenseQuery(String baseUrl,String licInfo,String iid,String sig)
        throws UnsupportedEncodingException {
        final ServerLicenseQuery res=new ServerLicenseQuery(baseUrl,licInfo,iid,sig);
        if (iid==null) iid="null";
        if (sig==null) sig="null";
        // Each pair must contain '='. A pair without it throws ArrayIndexOutOfBoundsException, and
        // text after a second '=' is dropped. For example, "a=1&b=2" gives the pairs a/1 and b/2.
        final String [] keyvals=licInfo.split("&");
        final List<NameValuePair> nvps=new ArrayList<NameValuePair>(keyvals.length);
        for (String v:keyvals) {
            final String p[]=v.split("=");
            nvps.add(new BasicNameValuePair(p[0],p[1]));
        }
        // The signed data and signature follow the licInfo pairs.
        nvps.add(new BasicNameValuePair("GoogleAnswer",iid));
        nvps.add(new BasicNameValuePair("GoogleSign",sig));
        final UrlEncodedFormEntity post=new UrlEncodedFormEntity(nvps);
        res.m_query=new NetQuery(baseUrl,null,post,"*/*","application/x-www-form-urlencoded");
        return res;
    }

    /**
     * Writes server response to the stream and closes it
     * @param out Output stream
     * @throws IOException On transport data error
     */
    public void saveToFile(OutputStream out) throws IOException {
        // Copies the response in 256-byte chunks until read returns -1. This method flushes and
        // closes out, so the caller must not write to it afterwards.
        final byte[] buf=new byte[256];
        InputStream in=m_query.request();
        int readed=in.read(buf);
        while (readed>=0) {
            out.write(buf,0,readed);
            readed=in.read(buf);
        }
        out.flush();
        out.close();
    }

}
