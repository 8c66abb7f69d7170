/*
 * Sends form parameters and headers to one fixed URL, by GET as a query string or by POST as a
 * url-encoded body. It reads the response body line by line and returns HttpDataWraper.getObject's
 * result, or the raw text when that result is null. The params and headers tables are instance
 * state read by getParamString and setHeaders. A call replaces them only with non-null arguments,
 * so a later call that passes null reuses the earlier tables.
 */
package com.zoho.wms.security.common.http;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.logging.Logger;

public class HttpConnection {

	private static final Logger LOGGER = Logger.getLogger(HttpConnection.class.getName());

	private Proxy proxy = null;
	protected String url;
	protected Hashtable params = new Hashtable();
	protected Hashtable headers = new Hashtable();
	/**
	 * Stays 0 until getResponseCode succeeds on some request; after that it keeps the latest code
	 * obtained, which may be from an earlier call.
	 */
	protected int statuscode = 0;
	/**
	 * Timeouts are in milliseconds: 3 s to connect and 20 s to read, unless a constructor
	 * overrides them.
	 */
	protected int connectTimeOut = 3000;
	protected int readTimeOut = 20000;

  
  	public HttpConnection(String url) {
  		this.url=url;
  	}
  
	public HttpConnection(String url, int readTimeOut) {
  		this(url);
  		this.readTimeOut=readTimeOut;
  	}

  	/**
  	 * Note the argument order: the read timeout comes before the connect timeout.
  	 */
  	public HttpConnection(String url,int readTimeOut,int connectTimeOut) {
			this(url,readTimeOut);
  		this.connectTimeOut=connectTimeOut;
  	}

  	////////////////// do get ////////////////
	public Object doGet(Hashtable params, Hashtable headers) throws Exception {
		StringBuilder response = new StringBuilder();
		BufferedReader reader  = null;
		HttpURLConnection uc = null;

		try {
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			String paramstring = getParamString();
			// An empty params table leaves the URL bare; params {q="a b"} give url?q=a+b.
			if((paramstring != null) && (!paramstring.trim().isEmpty())) {
				uc = openConnection(url + "?" + paramstring);
			}
			else {
				uc = openConnection(url);
			}

			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
                        uc.setUseCaches(false);
			setHeaders(uc);

			// getResponseCode sends the request itself, so the connect that follows has no effect.
			// For 4xx and 5xx statuses getInputStream throws IOException, which is reported as
			// server not reachable.
			statuscode = uc.getResponseCode();
			uc.connect();

			reader = new BufferedReader(new InputStreamReader(uc.getInputStream(),"UTF-8"));
		       	String line = null;
			// readLine drops line terminators, so a multi-line body is joined without newlines
			// before parsing.
			while((line = reader.readLine()) != null) {
				response.append(line);
			}
		}
		catch(IOException ie) {
                   throw new Exception("Server not reachable - "+url);
		}
		catch(Exception exp) {
			throw new Exception("Communication Error : doGet : "+url);
		}
		finally {
			if(reader != null) {
				try{ reader.close(); }catch(Exception e){}
			}
		}
		Object data=HttpDataWraper.getObject(response.toString());
		return ((data != null)?data:response.toString());
	}

	// do post
	public Object doPost(Hashtable params, Hashtable headers) throws Exception {
		StringBuilder response = new StringBuilder();
		BufferedReader reader  = null;
		HttpURLConnection uc = null;

		try {
			if (params != null) {
				this.params = params;
			}
			if (headers != null) {
				this.headers = headers;
			}

			uc = openConnection(url);
			uc.setReadTimeout(readTimeOut);
			uc.setConnectTimeout(connectTimeOut);
			uc.setDoInput(true);
			uc.setDoOutput(true);
			uc.setUseCaches (false);
			setHeaders(uc);

			//////// output 
			uc.setRequestProperty( "Content-Type","application/x-www-form-urlencoded; charset=UTF-8");
			// No charset is given here, which is enough because getParamString emits URL-encoded
			// ASCII only.
			OutputStreamWriter writer = new OutputStreamWriter(uc.getOutputStream());
			writer.write( getParamString() );
			writer.flush();
			writer.close();
			statuscode = uc.getResponseCode();
			reader = new BufferedReader( new InputStreamReader( uc.getInputStream(),"UTF-8"));

			String line = null;
			while ( (line = reader.readLine()) != null) {
				response.append(line);
			}
		}
		catch (IOException ie) {
			// A non-null uc means the URL was opened, so the message adds statuscode. That value
			// may still be 0, or an earlier call's code, if the failure came before
			// getResponseCode.
			if(uc!=null) {
				throw new Exception("Server not reachable - "+url+" Res:COde "+statuscode+ " Exception=" + ie.getMessage());
			}
			throw new Exception("Server not reachable - "+url+" Exception=" + ie.getMessage());
		}
		catch(Exception exp) {
			LOGGER.fine("Communication Error : doPost : "+url+" Exception e="+exp);
			throw new Exception("Communication Error : doPost : "+url);
		}
		finally{
			if(reader!=null) {
				try{ reader.close(); }catch(Exception e){}
			}
		}
		Object data=HttpDataWraper.getObject(response.toString());
		return ((data != null)?data:response.toString());
	}

	/**
	 * Joins each entry as encoded key=value, with & between entries, in Hashtable enumeration
	 * order rather than insertion order; an empty table gives "". A non-String key or value fails
	 * its cast and is reported along with the offending pair.
	 */
	protected String getParamString() throws Exception {
		StringBuffer pstr = new StringBuffer();

		if(params == null) return "";

		Enumeration e = params.keys();  
		String key = null;
		String value = null;
		try{
			if( e.hasMoreElements() ){
				key = (String) e.nextElement();
				value = (String)params.get(key);
				pstr.append( URLEncoder.encode( key, "UTF-8") ).append( "=" ).append( URLEncoder.encode( value,"UTF-8") );
			}
			while( e.hasMoreElements() ){
				key = (String) e.nextElement();
				value = (String)params.get(key);
				pstr.append("&").append(URLEncoder.encode( key,"UTF-8") ).append( "=" ).append( URLEncoder.encode( value,"UTF-8") );
			}
		}
		catch(Exception exp) {
			throw new Exception("Invalid param / value ["+key+"]="+value);
		}
		return pstr.toString();
	}

	/**
	 * Because of the cast, other schemes such as file fail here with ClassCastException.
	 */
	protected HttpURLConnection openConnection(String url)throws Exception{
		if(proxy == null) return (HttpURLConnection)new URL(url).openConnection();
		else return (HttpURLConnection)new URL(url).openConnection(proxy);
	}

	protected void setHeaders(URLConnection uc)  {
		// headers is never null: it starts empty and is only replaced by non-null tables.
		Enumeration e = headers.keys();
		while(e.hasMoreElements()){
			String key = (String) e.nextElement();
			String value = (String)headers.get(key);
			uc.setRequestProperty(key,value);
		}
	}

	
}
