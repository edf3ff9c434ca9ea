/*
 * Uploads one file as a multipart/form-data POST and returns the server's status, status message
 * and body. setMyActivity must be called first, since findFile reaches the file through the
 * activity's private files directory or its content resolver. doPost opens the file and picks a
 * MIME type when none is given. It then writes the file part, optional credentials and extra
 * fields, and reads the reply into a QCHTTPResult. Any exception while sending or reading makes
 * doPost return null.
 */
package org.valnerex.hybrid;

import android.app.Activity;
import android.net.Uri;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.UUID;

import org.apache.commons.io.IOUtils;

public class QCHTTPHandler {
	
	private Activity myActivity = null;
	/**
	 * Keys are lower-case file extensions; any extension not listed here falls back to image/jpeg
	 * in doPost.
	 */
	private final static HashMap<String,String> mimeTypeTable;
	
	static {
		mimeTypeTable = new HashMap<String,String>();
		mimeTypeTable.put("jpg","image/jpeg");
		mimeTypeTable.put("jpeg","image/jpeg");
		mimeTypeTable.put("png","image/png");
		
	}
	
	private InputStream findFile(String filePath) {
		
		InputStream fis = null;
		File appFile = null;
		String passedFileParts[] = filePath.split("/");
		String fname = passedFileParts[passedFileParts.length-1];			
	    appFile = myActivity.getFileStreamPath(fname);

	    try {
	    	if (appFile.exists()) {
	    		fis = new FileInputStream(appFile);
	    		return fis;
	    	} else {
	    		Uri fileUri = Uri.parse(filePath);
		   	    fis = myActivity.getContentResolver().openInputStream(fileUri);
	    	}
	    }  catch (Throwable t) {
	    	t.printStackTrace();
	    	fis = null;
	    }
						
		return fis;
	}
	
  
	/**
	 * A random UUID makes it unlikely that the separator appears inside the uploaded bytes or the
	 * field values.
	 */
	private String getBoundryString() {
		return "Boundry-" + UUID.randomUUID().toString();
	}
	
	public QCHTTPResult doPost(String filePath,String fname,String url,String uname,String pword,String mimeType,HashMap<String,String> params) {

		InputStream fis = findFile(filePath);
		
		if (mimeType==null) {
			try {
				String []tmp=filePath.split("/");
				// Takes the text between the first and second dot of the last segment.
				// "x/Photo.PNG" gives "png" and so image/png. "photo", with no dot, throws and
				// falls back to image/jpeg.
				String ext=tmp[tmp.length-1].split("\\.")[1];
				mimeType = mimeTypeTable.get(ext.toLowerCase());
			} catch (Throwable t) {
				mimeType = "image/jpeg";
			}
			if (mimeType==null) {
				mimeType = "image/jpeg";
			}
		}

	    String boundry=getBoundryString();
	    QCHTTPResult ret;
	    try
	    {
			URL connectURL = new URL(url);
			HttpURLConnection conn = (HttpURLConnection)connectURL.openConnection();
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;boundary="+boundry);
			DataOutputStream dos = new DataOutputStream( conn.getOutputStream() );
			
			dos.writeBytes("--"+boundry+"\r\n");
			dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fname +"\"\r\n");
			dos.writeBytes("Content-Type: "+ mimeType +"\r\n");
			dos.writeBytes("\r\n");
			
			int maxBufferSize = 1024*1024; // Read in-at-most 1mb per pass
			// Each pass reads at most 1 MB, whatever available() reports, because a content stream
			// may report 0 before its end. The loop ends when read returns -1.
			byte[] buffer = new byte[maxBufferSize];

			int bytesRead=fis.read(buffer,0,maxBufferSize);
			// The file is streamed into the request one buffer at a time rather than loaded whole.
			while(bytesRead > 0){
				dos.write(buffer,0,bytesRead);
				bytesRead = fis.read(buffer,0,maxBufferSize);
			}
			
			dos.writeBytes("\r\n");
			
			// Add in uname and pword if it was defined.
			if (uname!=null && pword!=null) {
				dos.writeBytes("--"+boundry+"\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"uname\"\r\n\r\n");
				dos.writeBytes(uname);
				dos.writeBytes("\r\n");
				dos.writeBytes("--"+boundry+"\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\"pword\"\r\n\r\n");
				dos.writeBytes(pword);
				dos.writeBytes("\r\n");
			}
			
			// Add in the parameters
			for(String key:params.keySet()) {
				dos.writeBytes("--"+boundry+"\r\n");
				dos.writeBytes("Content-Disposition: form-data; name=\""+key+"\"\r\n\r\n");
				dos.writeBytes(String.valueOf(params.get(key)));
				dos.writeBytes("\r\n");
			}
			// The two trailing dashes make this the final boundary, which closes the multipart
			// body.
			dos.writeBytes("--"+boundry+"--\r\n");
	       
			// Asking for the response code completes the request and waits for the server's reply.
			int serverResponseCode = conn.getResponseCode();
			String serverResponseMessage = conn.getResponseMessage();
			
			// Get the server's response text, from the error stream for a 4xx or 5xx status
			InputStream respIn=(serverResponseCode>=400? conn.getErrorStream():conn.getInputStream());
			String responseText=IOUtils.toString(respIn, "UTF-8");			
			ret = new QCHTTPResult(serverResponseCode,serverResponseMessage,responseText);
			
			fis.close();
			respIn.close();
			dos.flush();
			dos.close();

	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    	ret=null;
	    }
	    
	    return ret;
	}
	
	/**
	 * An inner class, so each instance belongs to a QCHTTPHandler; its setters let callers change
	 * the values after doPost fills them.
	 */
	public class QCHTTPResult {
		
		private int responseCode;
		private String responseMessage;
		private String responseText;
		
		public QCHTTPResult(int responseCode,String responseMessage,String responseText) {
			this.responseCode=responseCode;
			this.responseMessage=responseMessage;
			this.responseText=responseText;
		}
		
		public int getResponseCode() {
			return responseCode;
		}
		
		public String getResponseMessage() {
			return responseMessage;
		}
		
		public String getResponseText() {
			return responseText;
		}
		
		public void setResponseCode(int responseCode) {
			this.responseCode=responseCode;
		}
		
		public void setResponseMessage(String responseMessage) {
			this.responseMessage=responseMessage;
		}
		
		public void setResponseText(String responseText) {
			this.responseText=responseText;
		}
	}

	public Activity getMyActivity() {
		return myActivity;
	}

	public void setMyActivity(Activity myActivity) {
		this.myActivity = myActivity;
	}
	
}
