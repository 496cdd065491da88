/*
 * Runs one static server. start binds a ServerSocket on the configured port and hands it to an
 * HttpServerThread. stop closes that socket and resets the shared static fields. getMimeType maps
 * a file path's extension to a content type string. All state is static, so there is a single
 * server per process, and start must run before stop.
 */
package org.cybergarage.dlna.service;

import android.content.Context;
import android.net.Uri;

import java.net.ServerSocket;

public class HttpServer{
	public static Context context=null;
	public static Uri uri=null;
	public static String document_root = "/data/wwwroot/";
	/**
	 * Zero asks the system for any free port; start overwrites it with the port actually bound, so
	 * read it only after start returns.
	 */
	public static int port = 0;
	public static ServerSocket server = null;
	public static void start(){
		try{
			// If binding fails (for example, the port is already in use), the exception is only
			// printed, server keeps its previous value and no thread is started.
			server = new ServerSocket(port);
			port = server.getLocalPort();
			new HttpServerThread(server).start();
		}catch(Exception e){
			System.out.println(e.getMessage());
		}
	}
	
	public static void stop(){
		// If start never ran or failed, server is null and close throws; the catch swallows that
		// before any field is reset, so the old values remain.
		try{
			server.close();
			document_root=null;
			context=null;
			uri=null;
			// Port returns to zero so a later start again picks a free port.
			port=0;
		}catch(Exception e){}
	}
	
	/**
	 * Looks only at the text after the last dot, lowercased. A path with no dot, or whose only dot
	 * is its first character, gives an empty extension and falls through to the octet-stream
	 * default.
	 */
	public static String getMimeType(String path) {
		String mimeType="";
		// A null path throws NullPointerException here. The last dot may also sit in a directory
		// name: "/a.b/file" yields "b/file", which matches nothing.
		int dotIndex = path.lastIndexOf('.');
		// Example: "/music/Song.MP3" has its last dot at index 11, giving "MP3", then "mp3", then
		// audio/mp3; "a.tar.gz" yields "gz", which is unlisted.
		String extension=dotIndex>0?path.substring(dotIndex + 1):"";
		extension=extension.toLowerCase();
		if (extension.equals("3gp") || extension.equals("3gpp")) {
			mimeType = "video/3gpp";
		} else if (extension.equals("7z")) {
			mimeType = "application/x-7z-compressed";
		} else if(extension.equals("apk")){
			mimeType = "application/vnd.android.package-archive";
		} else if (extension.equals("asf") || extension.equals("asx")) {
			mimeType = "video/x-ms-asf";
		} else if (extension.equals("avi")) {
			mimeType = "video/x-msvideo";
		} else if (extension.equals("bmp")) {
			mimeType = "image/bmp";
		} else if (extension.equals("css")) {
			mimeType = "text/css";
		} else if (extension.equals("doc")) {
			mimeType = "application/msword";
		} else if (extension.equals("docx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
		} else if (extension.equals("gif")) {
			mimeType = "image/gif";
		} else if (extension.equals("htm") || extension.equals("html") || extension.equals("shtml")) {
			mimeType = "text/html";
		} else if (extension.equals("ico")) {
			mimeType = "image/x-icon";
		} else if (extension.equals("jar") || extension.equals("war")||extension.equals("ear")) {
			mimeType = "application/java-archive";
		} else if (extension.equals("flv")) {
			mimeType = "video/x-flv";
		} else if (extension.equals("jng")) {
			mimeType = "image/x-jng";
		} else if (extension.equals("jpe")||extension.equals("jpeg") || extension.equals("jpg")) {
			mimeType = "image/jpeg";
		} else if (extension.equals("js")) {
			mimeType = "application/x-javascript";
		}  else if (extension.equals("json")) {
			mimeType = "application/json";
		} else if (extension.equals("m3u8")) {
			mimeType = "application/vnd.apple.mpegurl";
		}else if (extension.equals("m4a")) {
			mimeType = "audio/x-m4a";
		} else if (extension.equals("m4v")) {
			mimeType = "video/x-m4v";
		} else if (extension.equals("mid")||extension.equals("midi")||extension.equals("kar")) {
			mimeType = "audio/midi";
		} else if (extension.equals("mov")) {
			mimeType = "video/quicktime";
		} else if (extension.equals("mng")) {
			mimeType = "video/x-mng";
		} else if (extension.equals("mp3")) {
			mimeType = "audio/mp3";
		} else if (extension.equals("mp4")) {
			mimeType = "video/mp4";
		} else if (extension.equals("mpeg")||extension.equals("mpg")) {
			mimeType = "video/mpeg";
		} else if (extension.equals("ogg")) {
			mimeType = "audio/ogg";
		} else if (extension.equals("pdf")) {
			mimeType = "application/pdf";
		} else if (extension.equals("png")) {
			mimeType = "image/png";
		} else if (extension.equals("ppt")) {
			mimeType = "application/vnd.ms-powerpoint";
		} else if (extension.equals("pptx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.presentationml.presentation";
		} else if (extension.equals("rar")) {
			mimeType = "application/x-rar-compressed";
		} else if (extension.equals("rpm")) {
			mimeType = "application/x-redhat-package-manager";
		} else if (extension.equals("rss")) {
			mimeType = "application/rss+xml";
		} else if (extension.equals("rtf")) {
			mimeType = "application/rtf";
		} else if (extension.equals("swf")) {
			mimeType = "application/x-shockwave-flash";
		} else if (extension.equals("svg")||extension.equals("svgz")) {
			mimeType = "image/svg+xml";
		} else if (extension.equals("tif")||extension.equals("tiff")) {
			mimeType = "image/tiff";
		} else if (extension.equals("ts")) {
			mimeType = "video/mp2t";
		} else if (extension.equals("txt")) {
			mimeType = "text/plain";
		} else if (extension.equals("webm")) {
			mimeType = "video/webm";
		} else if (extension.equals("webp")) {
			mimeType = "image/webp";
		} else if (extension.equals("wml")) {
			mimeType = "text/vnd.wap.wml";
		} else if (extension.equals("wmv")) {
			mimeType = "video/x-ms-wmv";
		} else if (extension.equals("xhtml")) {
			mimeType = "application/xhtml+xml";
		} else if (extension.equals("xls")) {
			mimeType = "application/vnd.ms-excel";
		} else if (extension.equals("xlsx")) {
			mimeType = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
		} else if (extension.equals("xml")) {
			mimeType = "text/xml";
		} else if (extension.equals("zip")) {
			mimeType = "application/zip";
		} else {
			mimeType = "application/octet-stream";
		}
		return mimeType;
	}
}
