/*
 * Serves one accepted socket as a small HTTP/1.1 server: run parses the request line and headers
 * into fields, stores PUT or multipart POST bodies, then answers from the files under
 * HttpServer.document_root or, when HttpServer.uri is set, from that content URI, and finally
 * closes the socket. handleRequest fills the shared fields (method, range bounds, contentLength,
 * boundary, requestFile) that the handle and response methods read afterwards, so it must run
 * first. Each reply carries "Connection: close", so a connection carries one request. A HEAD
 * request gets headers only.
 */
package org.cybergarage.dlna.service;

import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;

class HttpServerSubThread extends Thread {
	private Socket client;
	private String method = "";
	/**
	 * Byte offsets of a Range request, both inclusive; rangeEnd -1 means "through the last byte"
	 * and is replaced by the real last offset when the reply headers are built.
	 */
	private long rangeStart = 0;
	private long rangeEnd = 0;
	/**
	 * Size of the content URI from MediaStore when one is served, replaced by a Content-Length
	 * header if the request has one; it is the body length for PUT and POST.
	 */
	private long contentLength = 0;
	private String requestHeader;
	private String responseHeader;
	private String boundary = "";
	private String requestFile;
	private boolean range = false;
	/**
	 * Status chosen by handlePut: 201 for a new file, 204 for an overwritten one, 500 when the
	 * write throws.
	 */
	private int putCode = 0;

	private void writeLog(Exception e) {
		writeLog("=======error======\n" + e.getMessage() + "\n=============\n");
	}
	private void writeLog(String data) {
		System.out.println(data);
	}
	private static String escapeHtml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
	/**
	 * Canonical paths resolve ".." and symlinks before comparing, and both sides end in a
	 * separator, so "/root" matches root "/root/" but "/rootx" does not; "/root/../etc" becomes
	 * "/etc/" and fails. An IOException counts as outside.
	 */
	private static boolean isInsideRoot(String path) {
		try {
			String root = new File(HttpServer.document_root + "/").getCanonicalPath();
			if (!root.endsWith(File.separator))
				root += File.separator;
			String target = new File(path).getCanonicalPath();
			return (target + File.separator).startsWith(root);
		} catch (IOException e) {
			return false;
		}
	}
	/**
	 * When a content URI is served, its size comes from the SIZE column of the first row; with no
	 * cursor, no row or no such column, contentLength stays 0.
	 */
	public HttpServerSubThread(Socket socket) {
		client = socket;
		if (HttpServer.uri != null) {
			Cursor cursor = HttpServer.context.getContentResolver().query(HttpServer.uri, null, null, null, null);
			if (cursor != null && cursor.moveToFirst()){
				int index = cursor.getColumnIndex(MediaStore.MediaColumns.SIZE);
				if (index != -1) {
					contentLength = cursor.getLong(index);
				}
			}

			if (cursor != null)
				cursor.close();
		}
	}
	public synchronized void close() {
		try {
			client.getOutputStream().close();
			client.close();
		} catch (Exception e) {
			writeLog(e);
		}
	}

	/**
	 * Only multipart bodies are stored: the first line must be the opening boundary, part headers
	 * run to a blank line, and the filename found there is appended directly to requestFile, so a
	 * POST to "/up/" with filename a.txt writes "/up/a.txt".
	 */
	public void handlePost(InputStream is) {
		if (method.equals("POST") && contentLength > 0) {
			try {
				String body = "";
				if (boundary.length() > 0) {
					// multipart body: read the part headers, then store the file data under the request path
					String _line = readLine(is);
					body += _line;
					if (_line.trim().equals("--" + boundary)) {
						String _filename = "";
						do {
							_line = readLine(is);
							body += _line;
							if (_line.indexOf("filename=\"") > 0)
								_filename = _line.substring(_line.indexOf("filename=\"") + 10, _line.indexOf("\"", _line.indexOf("filename=\"") + 10));
						} while (!(_line.trim().equals("")));
						if (_filename.length() > 0 && isInsideRoot(HttpServer.document_root + requestFile + _filename)) {
							// File bytes are the declared body size minus the bytes already
							// consumed minus the closing delimiter "\r\n--" + boundary + "--\r\n",
							// which is boundary+8 bytes; e.g. length 1000, 150 header bytes, a
							// 20-char boundary leaves 1000-150-28 = 822.
							long _filedatalength = contentLength - body.getBytes("UTF-8").length - (boundary.length() + 8);
							body += "filedata:filename=" + _filename + ",size=" + _filedatalength;
							try (FileOutputStream fos = new FileOutputStream(HttpServer.document_root + requestFile + _filename)) {
								int _total = 0;
								while (_total < _filedatalength) {
									// Reads in chunks of at most 256 KiB, trimmed so the last read
									// stops exactly at the file data's end.
									int _l = 256 * 1024 > _filedatalength - _total ? (int)(_filedatalength - _total) : 256 * 1024;
									byte[] _buf = new byte[_l];
									int _r = is.read(_buf, 0, _l);
									fos.write(_buf, 0, _r);
									_total += _r;
								}
							}
							// Consumes the rest of the closing delimiter so it is logged with the
							// body.
							_line = readLine(is);
							body += _line;
							_line = readLine(is);
							body += _line;
						}
					}
					writeLog("======request body======\n" + body + "===================\n");
				} else {
					// A non-multipart body is read in full and only logged.
					body = readAll(is, (int) contentLength);
					writeLog("======request body======\n" + body + "\n===================\n");
				}
			} catch (Exception e) {
				writeLog(e);
			}

		}
	}

	/**
	 * Writes the body to document_root + requestFile, copying until contentLength bytes have
	 * arrived; whether the file existed beforehand decides the 201 or 204 status.
	 */
	public void handlePut(InputStream is) {
		if (method.equals("PUT") && contentLength > 0 && isInsideRoot(HttpServer.document_root + requestFile)) {
			try {
				File _f = new File(HttpServer.document_root + requestFile);
				if (_f.exists())
					putCode = 204;
				else
					putCode = 201;
				try (FileOutputStream fos = new FileOutputStream(_f)) {
					int _total = 0;
					while (_total < contentLength) {
						int _l = 1024 * 256;
						byte[] _buf = new byte[_l];
						int _r = is.read(_buf, 0, _l);
						fos.write(_buf, 0, _r);
						_total += _r;
					}
				}
			} catch (Exception e) {
				// A write that fails or is cut short is answered as a failure, not as stored.
				putCode = 500;
				writeLog(e);
			}
		}
	}
	
	/**
	 * The method is recorded only for HEAD, GET, POST or PUT on a three-field request line;
	 * otherwise it stays empty and responseFile answers 400. An exception while reading is logged
	 * and the request proceeds with whatever was parsed.
	 */
	public synchronized void handleRequest() {
		String uri = "";

		requestHeader = "";

		InputStream is = null;

		try {
			is = client.getInputStream();
			String _line = readLine(is);
			requestHeader += _line;
			String[] _fields = _line.trim().split(" ");
			if (_fields.length == 3) {
				if (_fields[0].equals("HEAD") || _fields[0].equals("GET") || _fields[0].equals("POST") || _fields[0].equals("PUT"))
					method = _fields[0];
				uri = _fields[1];
			}
			// Percent-decoding happens before the query is cut off, and URLDecoder also turns "+"
			// into a space.
			uri = URLDecoder.decode(uri, "UTF-8");

			while (true) {
				_line = readLine(is);
				requestHeader += _line;

				_line = _line.trim();

				if (_line.equals(""))
					break;

				// Header names are matched case-insensitively. "bytes=100-199" gives 100..199;
				// "bytes=100-" gives rangeStart 100 and rangeEnd -1; a "/" ends the upper bound.
				if (_line.toLowerCase().startsWith("range:")) {
					rangeStart = 0;
					rangeEnd = -1;
					range = true;
					if (_line.indexOf("-") > 0) {
						int _dash = _line.indexOf("-");
						int _equals = _line.indexOf("=");
						int _end = _line.length();
						if (_line.indexOf("/") > 0)
							_end = _line.indexOf("/");
						// A suffix range (the last N bytes) is not served as a range: the whole file goes out.
						if (_line.substring(_equals + 1, _dash).trim().equals(""))
							range = false;
						else
							rangeStart = Long.parseLong(_line.substring(_equals + 1, _dash).trim());
						if (!_line.substring(_dash + 1, _end).equals(""))
							rangeEnd = Long.parseLong(_line.substring(_dash + 1, _end).trim());
						else
							rangeEnd = -1;
					}
				}

				if (_line.toLowerCase().startsWith("content-length:")) {
					contentLength = Long.parseLong(_line.substring(_line.indexOf(":") + 1).trim());
				}

				if (_line.toLowerCase().startsWith("content-type:")) {
					if (_line.indexOf("boundary=") > 0) {
						// The boundary is everything after "boundary=" to the end of the trimmed
						// line.
						boundary = _line.substring(_line.indexOf("boundary=") + 9);
					}
				}
			}
		} catch (Exception e) {
			writeLog(e);
		}

		String _file;

		// The query string is dropped so only the path is mapped to a file.
		if (uri.indexOf("?") > 0)
			_file = uri.substring(0, uri.indexOf("?"));
		else
			_file = uri;
		requestFile = _file;

		if (method.equals("POST"))
			handlePost(is);
		if (method.equals("PUT"))
			handlePut(is);

	}

	/**
	 * Reads exactly contentLength bytes one at a time and decodes them as UTF-8.
	 */
	public String readAll(InputStream is, int contentLength) {
		byte _buf[] = new byte[contentLength];
		String _ret = "";
		int _r;
		int _i;
		try {
			for (_i = 0; _i < contentLength; _i++) {
				_r = is.read();
				_buf[_i] = (byte) _r;
			}
			_ret = new String(_buf, 0, _i, "UTF-8");
		} catch (Exception e) {
			writeLog(e);
		}
		return _ret;
	}

	/**
	 * Returns one line including its CRLF, so requestHeader and the POST log keep the original
	 * line breaks and callers trim before comparing; lines are limited to the 8192-byte buffer.
	 */
	public String readLine(InputStream is) {
		byte _buf[] = new byte[8192];
		String _ret = "";
		int _r;
		int _i;
		try {
			for (_i = 0; ((_r = is.read()) != -1); _i++) {
				_buf[_i] = (byte) _r;
				if (_i >= 1) {
					if (_buf[_i] == '\n' && _buf[_i - 1] == '\r') {
						break;
					}
				}
			}

			if (_i == 0) {
				return "";
			}
			// At the stream's end without CRLF, _i already counts the bytes read.
			_ret = new String(_buf, 0, _r == -1 ? _i : _i + 1, "UTF-8");
		} catch (Exception e) {
			writeLog(e);
		}
		return _ret;
	}

	/**
	 * The blank line ending the headers and the body are appended only for non-HEAD requests.
	 */
	public void response(String header, String body) {
		try {
			OutputStream os = client.getOutputStream();
			if (!method.equals("HEAD")) {
				header += "\r\n";
				header += body;
			}
			os.write(header.getBytes("UTF-8"));
			os.flush();
		} catch (Exception e) {
			writeLog(e);
		}
	}

	public synchronized void responseContent() {
		responseHeader = "";

		if (!range) {
			responseHeader += "HTTP/1.1 200 OK\r\n";
			responseHeader += "Accept-Ranges: bytes\r\n";
		} else {
			responseHeader += "HTTP/1.1 206 Partial Content\r\n";
		}

		String _mime = HttpServer.getMimeType(requestFile);
		responseHeader += "Content-Type: " + _mime + "\r\n";
		if (!range) {
			responseHeader += "Content-Length: " + contentLength + "\r\n";
		} else {
			// With contentLength 1000 and "bytes=500-", rangeEnd becomes 999, so Content-Length is
			// 500 and Content-Range is "bytes 500-999/1000".
			if (rangeEnd < 0)
				rangeEnd = contentLength - 1;
			responseHeader += "Content-Length: " + (rangeEnd - rangeStart + 1) + "\r\n";
			responseHeader += "Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + contentLength + "\r\n";
		}
		responseHeader += "Connection: close\r\n";
		response(responseHeader, "");
		sendContent();
	}
	/**
	 * Checks run in this order: unknown method (400), path outside the root (403), PUT status,
	 * missing file (404), directory listing, then the file itself, so a PUT outside the root is
	 * answered 403 before its status.
	 */
	public synchronized void responseFile() {
		String _file = HttpServer.document_root + requestFile;
		responseHeader = "";

		if (method == "") {
			String result = "";
			result += "400 Bad Request";
			responseHeader += "HTTP/1.1 400 Bad Request\r\n";
			responseHeader += "Content-Type: text/html;charset=UTF-8\r\n";
			responseHeader += "Content-Length: " + result.length() + "\r\n";
			responseHeader += "Connection: close\r\n";
			response(responseHeader, result);
			return;
		}

		if (!isInsideRoot(_file)) {
			String result = "";
			result += "403 Forbidden";
			responseHeader += "HTTP/1.1 403 Forbidden\r\n";
			responseHeader += "Content-Type: text/html;charset=UTF-8\r\n";
			responseHeader += "Content-Length: " + result.length() + "\r\n";
			responseHeader += "Connection: close\r\n";
			response(responseHeader, result);
			return;
		}

		if (method.equals("PUT")) {
			if (putCode == 201) {
				responseHeader += "HTTP/1.1 201 Created\r\n";
				responseHeader += "Content-Length: 0\r\n";
				try {
					// Leading slashes are stripped, the path URL-encoded, and "/" restored, so
					// "/dir/a b.txt" becomes "/dir/a+b.txt".
					responseHeader += "Location: /" + URLEncoder.encode(requestFile.replaceFirst("^/+", ""), "UTF-8").replace("%2F", "/") + "\r\n";
				} catch (Exception e) {
					writeLog(e);
				}
				responseHeader += "Connection: close\r\n";
				response(responseHeader, "");
			}
			if (putCode == 204) {
				responseHeader += "HTTP/1.1 204 No Content\r\n";
				responseHeader += "Connection: close\r\n";
				response(responseHeader, "");
			}
			if (putCode == 500) {
				responseHeader += "HTTP/1.1 500 Internal Server Error\r\n";
				responseHeader += "Content-Length: 0\r\n";
				responseHeader += "Connection: close\r\n";
				response(responseHeader, "");
			}
			return;
		}

		File file = new File(_file);
		if (!file.exists()) {
			String result = "";
			result += "File Not Found";
			responseHeader += "HTTP/1.1 404 Not Found\r\n";
			responseHeader += "Content-Type: text/html;charset=UTF-8\r\n";
			responseHeader += "Content-Length: " + result.length() + "\r\n";
			responseHeader += "Connection: close\r\n";
			response(responseHeader, result);
			return;
		}

		// Directory links are URL-encoded names relative to the current page, with a trailing "/"
		// on folders so their own links resolve inside them; display text is HTML-escaped and
		// unreadable entries are left out.
		if (file.isDirectory()) {
			String result = "";

			result += "<html>\n";
			result += "<head>\n";
			result += "<meta charset=\"utf-8\" />\n";
			result += "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0\"/>\n";
			result += "<title>" + escapeHtml(requestFile) + "</title>\n";
			result += "</head>\n";
			result += "<body>\n";
			result += "<ul>\n";

			if (!requestFile.equals("/")) {
				result += "<li><b><a href=\"../\">返回上一级</a></b> <b><a href=\"/\">返回根目录</a></b></li>\n";
			}

			// listFiles gives null for a folder that can't be read: it is listed as empty.
			File[] _files = file.listFiles();
			for (File _f : _files != null ? _files : new File[0]) {
				try {
					if (_f.isDirectory() && _f.canRead()) {
						result += "<li><a href=\"" + URLEncoder.encode(_f.getName(), "UTF-8") + "/\">" + escapeHtml(_f.getName()) + "/" + "</a></li>\n";
					}else if (_f.isFile() && _f.canRead()) {
						result += "<li><a href=\"" + URLEncoder.encode(_f.getName(), "UTF-8") + "\">" + escapeHtml(_f.getName()) + "</a></li>\n";
					}
				} catch (Exception e) {
					writeLog(e);
				}
			}

			result += "</ul>\n";
			result += "</body>\n";
			result += "</html>";

			responseHeader += "HTTP/1.1 200 OK\r\n";
			responseHeader += "Content-Type: text/html;charset=UTF-8\r\n";
			try {
				// Counted in UTF-8 bytes, since file names may hold multi-byte characters.
				responseHeader += "Content-Length: " + result.getBytes("utf-8").length + "\r\n";
			} catch (Exception e) {
			}
			responseHeader += "Connection: close\r\n";
			response(responseHeader, result);
			return;
		}
		if(!range){
			responseHeader += "HTTP/1.1 200 OK\r\n";
			responseHeader += "Accept-Ranges: bytes\r\n";
		} else {
			responseHeader += "HTTP/1.1 206 Partial Content\r\n";
		}
		

		String _mime = HttpServer.getMimeType(requestFile);
		responseHeader += "Content-Type: " + _mime + "\r\n";
		if (!range) {
			responseHeader += "Content-Length: " + file.length() + "\r\n";
		} else {
			// Same range resolution as for content, measured against the file's length on disk.
			if (rangeEnd < 0)
				rangeEnd = file.length() - 1;
			responseHeader += "Content-Length: " + (rangeEnd - rangeStart + 1) + "\r\n";
			responseHeader += "Content-Range: bytes " + rangeStart + "-" + rangeEnd + "/" + file.length() + "\r\n";
		}
		responseHeader += "Connection: close\r\n";
		response(responseHeader, "");
		sendFile(file);

	}


	/**
	 * The response depends on whether HttpServer.uri was set when the request finished parsing.
	 */
	public void run() {
		handleRequest();
		if (HttpServer.uri == null)
			responseFile();
		else
			responseContent();
		close();
	}

	public void sendContent() {
		if (!method.equals("HEAD")) {

			try (InputStream fis = HttpServer.context.getContentResolver().openInputStream(HttpServer.uri)) {
				OutputStream os = client.getOutputStream();
				
				if (range) {
					// Skips to the first requested byte, then copies until _total passes the
					// inclusive rangeEnd; for 0-99 that is one 100-byte read.
					fis.skip(rangeStart);
					long _total = rangeStart;
					while (_total <= rangeEnd) {
						int _l;
						if (rangeEnd - _total + 1 < 256 * 1024)
							_l = (int) (rangeEnd - _total + 1);
						else
							_l = 256 * 1024;
						byte[] _buf = new byte[_l];
						int _r = fis.read(_buf, 0, _l);
						_total += _r;

						os.write(_buf, 0, _r);
					}
				} else {
					int l = 0;
					int _l = 256 * 1024;
					byte[] _buf = new byte[_l];
					// Without a range the stream is copied to its end in 256 KiB chunks.
					while ((l = fis.read(_buf, 0, _l)) != -1) {
						os.write(_buf, 0, l);
					}
				}

				os.flush();
			} catch (Exception e) {
				writeLog(e);
			}
		}
	}

	/**
	 * Mirrors sendContent, but reads from a file on disk instead of the content resolver.
	 */
	public void sendFile(File file) {
		if (!method.equals("HEAD")) {

			try (FileInputStream fis = new FileInputStream(file)) {
				OutputStream os = client.getOutputStream();
				if (range) {
					fis.skip(rangeStart);
					long _total = rangeStart;
					while (_total <= rangeEnd) {
						int _l;
						if (rangeEnd - _total + 1 < 256 * 1024)
							_l = (int) (rangeEnd - _total + 1);
						else
							_l = 256 * 1024;
						byte[] _buf = new byte[_l];
						int _r = fis.read(_buf, 0, _l);
						_total += _r;

						os.write(_buf, 0, _r);
					}
				} else {
					int l = 0;
					int _l = 256 * 1024;
					byte[] _buf = new byte[_l];
					while ((l = fis.read(_buf, 0, _l)) != -1) {
						os.write(_buf, 0, l);
					}
				}

				os.flush();
			} catch (Exception e) {
				writeLog(e);
			}
		}
	}
}
