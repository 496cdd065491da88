/*
 * Runs one blocking HTTP or HTTPS request through HttpURLConnection and keeps its status, headers
 * and body. perform() applies the settings, sends any string body or file, and may follow a
 * redirect by calling itself again. It then reads the response into memory, or streams it to
 * outputFile with onProgress() after each buffer. executeAsync() runs perform() and then
 * onComplete() on a new thread. Failures are caught inside perform(), so callers judge the outcome
 * from getResponseCode().
 */
package app.media;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class HttpRequest {
	
	private String url;
	private String method="GET";
	
	/**
	 * Seconds; perform() multiplies it by 1000 for both the connect and the read timeout.
	 */
	private int timeout=5;
	
	private String charset="utf-8";
	
	private HashMap requestHeaders=new HashMap();
	
	private String postBody="";
	
	private File uploadFile=null;

	private Proxy proxy=null;
	
	private boolean trustAllCerts=false;
	
	/**
	 * Stays 0 if no response arrives; perform() turns a 200 into -1 when the transfer then fails.
	 */
	private int responseCode=0;
	private HashMap responseHeaders=new HashMap();
	
	private boolean followRedirects=false;
	
	private long bytesDone=-1;
	
	/**
	 * Null keeps the response in body; otherwise it is written to this path, body stays null and
	 * bytesDone counts the bytes.
	 */
	private String outputFile=null;
	
	private boolean running=true;
	
	private boolean cancelled=false;
	
	private byte[] body;
	
	public HttpRequest(String url){
		this.url=url;
	}

	public void addHeader(String headerName,String headerValue){
		requestHeaders.put(headerName, headerValue);
	}
	
	/**
	 * Returns at once; onComplete() runs on the worker thread after perform() even on failure,
	 * because perform() catches its own exceptions.
	 */
	public void executeAsync(){
		Thread thread=new Thread(new Runnable(){
			@Override
			public void run() {
				perform();
				onComplete();
			}			
		});
		thread.start();	
	}
	
	public long getBytesDone(){
		return bytesDone;
	}
	
	/**
	 * Returns null when body is null (failed or file-mode request) or the charset is unknown,
	 * since both throw inside the try.
	 */
	public String getText(){
		try{
			return new String(body,charset);
		}
		catch(Exception e){
			return null;
		}
	}
	
	public int getResponseCode(){
		return responseCode;
	}
	
	public byte[] getBody(){
		return body;
	}
	
	public String getResponseHeader(String name){
		
		return (String)responseHeaders.get(name);
		
	}
	
	/**
	 * Looked up with this exact spelling; returns -1 when absent, otherwise "2048" gives 2048.
	 */
	public long getContentLength(){
		String contentLengthText=getResponseHeader("Content-Length");
		if(contentLengthText==null){
			return -1;
		}
		else{
			return Long.parseLong(contentLengthText);
		}
	}
	
	public void onProgress(){
		
	}
	
	public void onComplete(){
		
	}
	
	public void perform(){
		try {
			URL url=new URL(this.url);
			HttpURLConnection connection;
			
			if(proxy!=null){
				connection=(HttpURLConnection)url.openConnection(proxy);
			}
			else{
				connection=(HttpURLConnection)url.openConnection();
			}
			if(this.url.substring(0, 5).equalsIgnoreCase("https")){
				if(trustAllCerts){
					HttpsURLConnection httpsConnection=(HttpsURLConnection)connection;
					// Certificates and host names are still checked, by the platform's trust store and verifier.
					TrustManagerFactory platform=TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					platform.init((KeyStore)null);
					final X509TrustManager platformTrust=(X509TrustManager)platform.getTrustManagers()[0];
					TrustManager trustManagers[]=new TrustManager[]{
						new X509TrustManager(){
							@Override
							public void checkClientTrusted(X509Certificate[] chain,String authType) throws CertificateException {platformTrust.checkClientTrusted(chain,authType);}
							@Override
							public void checkServerTrusted(X509Certificate[] chain,String authType) throws CertificateException {platformTrust.checkServerTrusted(chain,authType);}
							@Override
							public X509Certificate[] getAcceptedIssuers() {return platformTrust.getAcceptedIssuers();}						
						}
					};	
					SSLContext sslContext=SSLContext.getInstance("SSL");
					sslContext.init(null,trustManagers,new SecureRandom());
					httpsConnection.setSSLSocketFactory(sslContext.getSocketFactory());
					httpsConnection.setHostnameVerifier(new HostnameVerifier(){
						@Override
						public boolean verify(String hostname, SSLSession session) {
							return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
						}				
					});
					connection=httpsConnection;
				}
			}
			connection.setRequestMethod(method);
			connection.setConnectTimeout(timeout*1000);
			connection.setReadTimeout(timeout*1000);
			for(String headerName:(Set<String>)requestHeaders.keySet()){
				connection.setRequestProperty(headerName, (String)requestHeaders.get(headerName));
			}
			// setDoOutput must come before getOutputStream; getBytes() encodes the body with the
			// platform default charset.
			if(postBody.length()>0){
				connection.setDoOutput(true);
				byte[] postBodyData=postBody.getBytes();
				OutputStream out=connection.getOutputStream();
				out.write(postBodyData);
			}
			if(uploadFile!=null){
				connection.setDoOutput(true);
				OutputStream out=connection.getOutputStream();
				FileInputStream fin=new FileInputStream(uploadFile);
				// The file is copied in 256 KB chunks, so it never has to fit in memory.
				final int bufferSize=1024*256;
				byte[] buffer=new byte[bufferSize];
				int count=0;
				while((count=fin.read(buffer, 0,bufferSize))!=-1){
					out.write(buffer,0,count);
				}
			}
			// A 301, 302, 303 or 307 with a non-empty Location restarts perform() on the new URL,
			// keeping headers and settings. A 303 switches to GET and clears the string body; the
			// others resend the same method and body.
			if(followRedirects){
				int code=connection.getResponseCode();
				if(code==301||code==302||code==303||code==307){
					String newLocation=connection.getHeaderField("location");
					if(newLocation.length()>0){
						connection.disconnect();
						this.url=newLocation;
						if(code==303){
							setMethod("GET");
							setPostBody("");
						}
						perform();
						return;
					}
				}
			}
			
			responseCode=connection.getResponseCode();
			for(String headerName:connection.getHeaderFields().keySet()){
				responseHeaders.put(headerName, connection.getHeaderField(headerName));
			}
			// HttpURLConnection throws here for error statuses such as 404, so no body is read and
			// responseCode keeps that status.
			InputStream in=connection.getInputStream();
			
			// Only the two encodings that enableGzip() asks for are unwrapped; any other encoding
			// is read as sent.
			if(connection.getContentEncoding()!=null&&connection.getContentEncoding().equalsIgnoreCase("gzip")){
				in=new GZIPInputStream(new BufferedInputStream(in));
			}
			else if(connection.getContentEncoding()!=null&&connection.getContentEncoding().equalsIgnoreCase("deflate")){
				in=new InflaterInputStream(new BufferedInputStream(in));
			}
			final int bufferSize=1024*256;
			byte[] buffer=new byte[bufferSize];
			int count=0;
			running=true;
			if(outputFile==null){
				ByteArrayOutputStream bout=new ByteArrayOutputStream();
				while(!cancelled&&(count=in.read(buffer))!=-1){
					bout.write(buffer,0,count);
				}
				bout.close();
				// body is assigned only after the whole stream is read, so a failed read leaves it
				// unchanged.
				body=bout.toByteArray();
			}
			else{
				FileOutputStream out=new FileOutputStream(outputFile);
				// Reset for each download; each buffer written adds its byte count and fires
				// onProgress() on this worker thread.
				bytesDone=0;
				while(!cancelled&&(count=in.read(buffer))!=-1){
					out.write(buffer,0,count);
					bytesDone+=count;
					onProgress();
				}
				out.close();
			}

			in.close();
			connection.disconnect();
			
		} catch (Exception e) {
			// Exceptions are logged and swallowed, so perform() returns normally and onComplete()
			// still follows in executeAsync().
			e.printStackTrace();
			// A transfer that fails after a 200 status is no success: its body is missing or cut short.
			if(responseCode==200){
				responseCode=-1;
			}
		}
		finally{
			running=false;
		}
	}
	
	public void setOutputFile(String filename){
		outputFile=filename;
	}
	
	public void enableGzip(){
		addHeader("Accept-Encoding","gzip, deflate");
	}

	public void setMethod(String method){
		this.method=method;
	}
	
	public void setPostBody(String body){
		postBody=body;
	}
	
	public void setTimeout(int timeout){
		this.timeout=timeout;
	}
	
	public void enableTrustAll(){
		trustAllCerts=true;
	}
}
