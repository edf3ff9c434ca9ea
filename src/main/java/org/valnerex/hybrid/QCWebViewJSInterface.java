/*
 * Bridge methods that the page's JavaScript calls on one QCWebView. send turns page events into
 * commands, either queued with QCAndroid.addPolledMessage or run through QuickConnect. poll hands
 * the view's queued messages back to the page. Work that touches the view is posted with
 * runOnUiThread, as bridge calls arrive on another thread. A small string store lets the page keep
 * values by key between calls.
 */
package org.valnerex.hybrid;

import android.os.Environment;
import android.view.View;
import android.view.ViewConfiguration;
import android.webkit.JavascriptInterface;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.quickconnect.QuickConnect;
import org.valnerex.json.JSONUtilities;

public class QCWebViewJSInterface {
	/**
	 * Consecutive polls that returned nothing; any non-empty poll resets it.
	 */
	private int numberOfEmptyPolls=0;
	/**
	 * After more than this many empty polls in a row, poll returns "stop" and switches polling
	 * off.
	 */
	private int emptyPollLimit=100;
	private QCWebView myView;
	/**
	 * Values set by the page, read back or taken by getStringValueForKey.
	 */
	private HashMap<String, String> keyValueStore = new HashMap<String,String>();
	
	public QCWebViewJSInterface (QCWebView view)
	{
		this.myView=view;
	}
	
	@JavascriptInterface
	public void allImagesLoaded()
	{
		QCConsole.log(myView.getTag()+"", "We have loaded all our images (or given up.)");
		this.myView.updateState(QCWebView.WebViewState.LOADED_IMAGES);
	}

	@JavascriptInterface
	public void flingScroll(int x, int y)
	{
		QCConsole.log(myView.getTag()+"", "Fling scroll with velocity x: "+x+" y:"+y+" pixels per second.");
		// Velocity on an axis the view cannot scroll is dropped.
		if (!myView.canScrollX()) x=0;
		if (!myView.canScrollY()) y=0;
		int scrollXBy=x;
		int scrollYBy=y;
		ViewConfiguration vc = ViewConfiguration.get(QCAndroid.getInstance());
		int min = vc.getScaledMinimumFlingVelocity();
		int max = vc.getScaledMaximumFlingVelocity();
		// Speeds inside the system minimum fling velocity become 0 and speeds beyond the maximum
		// are clamped to ±max; e.g. min 50 and max 8000 turn x=30 into 0 and x=-9000 into -8000.
		if (x<min && x>(min*-1))
		{
			scrollXBy=0;
		}else if (x>max)
		{
			scrollXBy=max;
		} else if (x<(max*-1))
		{
			scrollXBy=(max*-1);
		}
		if (y<min && y>(min*-1))
		{
			scrollYBy=0;
		}else if (y>max)
		{
			scrollYBy=max;
		} else if (y<(max*-1))
		{
			scrollYBy=(max*-1);
		}
		QCConsole.log(myView.getTag()+"", "Modified velocities x: "+scrollXBy+" y:"+scrollYBy+" pixels per second.");
		if (x!=0 || y!=0){
			final int closeX = scrollXBy;
			final int closeY = scrollYBy;
			QCAndroid.getInstance().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						myView.flingScroll(closeX, closeY);
					} catch (Exception e)
					{
						QCConsole.log(myView.getTag()+"", "There was a problem calling flingScroll().");
					}
				}
			});
		}
	}
	
	@JavascriptInterface
	public String getStringValueForKey(String key, boolean removeValue)
	{
		String toReturn = keyValueStore.get(key);
		// removeValue makes this a one-time read; an unknown key returns null.
		if (removeValue)
		{
			keyValueStore.remove(key);
		}
		return toReturn;
	}
	
	@JavascriptInterface
	public void noDocumentBody()
	{
		QCConsole.log(myView.getTag()+"", "Attempting to re-inject body and JavaScript.");
		this.myView.injectJS();
	}
	
	@JavascriptInterface
	public String poll(){
		String stringAtTop = null;
		// Pops one message, a list of strings, and joins it with commas; e.g. ["a","b"] yields
		// "a,b".
		ArrayList<String> polledMsg = myView.popPolledMessage();
		if (polledMsg!=null)
		{
			int h = polledMsg.size();
			if (h!=0)
			{
				StringBuilder accumulator = new StringBuilder();
				for (int i=0; i<h;i++){
					accumulator.append(polledMsg.get(i));
					if (i<(h-1)){
						accumulator.append(",");
					}
				}
				stringAtTop = accumulator.toString();
			}
		}
		// No message or an empty list counts as an empty poll and returns null until the limit is
		// passed.
		if (stringAtTop==null)
		{
			this.numberOfEmptyPolls++;
			if (this.numberOfEmptyPolls>this.emptyPollLimit)
			{
				stringAtTop="stop";
				this.myView.setPollingEnabled(false);
			}
		} else
		{
			this.numberOfEmptyPolls=0;
		}
		return stringAtTop;
	}

	@JavascriptInterface
	public void resetEventHandlers()
	{
		QCAndroid.getInstance().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				myView.addEventHandlers();
			}
		});
	}
	
	@JavascriptInterface
	public void saveBodyForDebug(String data){
    	// Writes only in debug mode and only while external storage is mounted.
    	if (QCAndroid.debugMode())
    	{
	        	// Find the directory for the SD Card using the API
	    		// *Don't* hardcode "/sdcard"
	    		String fileName = (String)myView.getTag()+"_child.html";
	    		String storageState = Environment.getExternalStorageState();
				if (Environment.MEDIA_MOUNTED.equals(storageState)) 
				{
					File sdcard = Environment.getExternalStorageDirectory();
					String packageName = QCAndroid.getInstance().getPackageName();
					// Saved as the view tag plus "_child.html" under the app's files/debug/html
					// folder; mkdirs creates any missing folders.
					File dir = new File (sdcard, "/Android/data/"+packageName+"/files/debug/html");
					dir.mkdirs();
		
					File file = new File(dir, fileName);
	
					try {
					    //Get the text file
						file.createNewFile();
						//Create a file write object
						BufferedWriter bwr = new BufferedWriter(new FileWriter(file),1024*16);
					    //Write the string to the file
						String dataEdited = data.replaceFirst("<script type=\"text/javascript\">.*?window.onload.*?href.*?ready://.*?</script>", "<script type=\"text/javascript\">//Fake qcNative to make debugging easier\nvar qcNative={ send:function(){}, reDraw:function(){}, poll:function(){}, finishedRendering: function(){} };</script>");
					    bwr.write(dataEdited);
					    //Close the file
					    bwr.flush();
					    bwr.close();
					    QCConsole.log(myView.getTag()+"", "Wrote "+fileName+" to debug dir.");
					}catch(IOException e){
						QCConsole.log(myView.getTag()+"", "Error trying write "+fileName+" to debug dir.");
						e.printStackTrace();
					}
				}
    		
    	}
	}
	
	@JavascriptInterface
	public void scrollBy(int x, int y){
		QCConsole.log(myView.getTag()+"", "Scroll by x: "+x+" y:"+y+" pixels.");
		if (!myView.canScrollX()) x=0;
		if (!myView.canScrollY()) y=0;
		// Nothing is posted when both axes end up 0.
		if (x!=0 || y!=0){
			final int closeX = x;
			final int closeY = y;
			QCAndroid.getInstance().runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {
						myView.scrollBy(closeX, closeY);
					} catch (Exception e)
					{
						QCConsole.log(myView.getTag()+"", "There was a problem calling scrollBy().");
					}
				}
			});
		}
	}

	@JavascriptInterface
	public void send(final String listenerId, String command, String returnValue, int eventObject)
	{
		QCConsole.log(myView.getTag()+"","qcNative.send(<redacted>,'"+command+"','"+returnValue+"',"+eventObject+") called from QCWebView: "+this.myView.getTag()+".");
		// Acts only when the caller gives this view's listener id and a non-empty return value;
		// anything else is ignored.
		if (listenerId.equals(this.myView.uJsListenerId) && returnValue!=null && !returnValue.equals(""))
		{
			QCConsole.log(myView.getTag()+"", "  listenerId matches!");
			if (this.myView.eventsRegister.containsKey(command))
			{
				try
				{
					HashMap fromVal=null;
					// A negative eventObject means the register entry for command is a single map;
					// otherwise it indexes a list of maps, and a wrong shape throws and is logged
					// below.
					if (eventObject<0)
					{
						fromVal = new HashMap((HashMap)this.myView.eventsRegister.get(command));
					} else {
						fromVal = new HashMap((HashMap)((ArrayList)this.myView.eventsRegister.get(command)).get(eventObject));
					}
					String handlerCommand = (String)fromVal.get("command");
					String logTag = (String)myView.getTag();
					ArrayList args=new ArrayList<Object>();
					// Handler arguments are [view tag, value].
					args.add(logTag);
					// Values starting with "[" or "{" are parsed as JSON. In other values, quotes
					// after a character other than a backslash get a backslash, so a"b becomes a\"b.
					// A quote in the first position is left alone.
					if (returnValue.startsWith("[")||returnValue.startsWith("{"))
					{
						args.add(JSONUtilities.parse(returnValue));
					} else
					{
						java.util.regex.Pattern pt = java.util.regex.Pattern.compile("(?<=[^\\\\])\\\"");
						java.util.regex.Matcher mt = pt.matcher(returnValue);
						returnValue = mt.replaceAll("\\\\\"");
						args.add(returnValue);
					}

					if (command.equals("onSubmit") && returnValue.startsWith("native://"))
					{
						final HashMap<String,Object> nativeCommandHash=new HashMap<String,Object>();
						nativeCommandHash.put("webView",this.myView.getWebViewClient());
						nativeCommandHash.put("nativeURL",returnValue);
						nativeCommandHash.put("activity", QCAndroid.getInstance());
						nativeCommandHash.put("viewId", listenerId);
						Thread thread = new Thread(new Runnable(){
							@Override
							public void run() {
								QuickConnect.handleRequest("nativeUrlChanged", nativeCommandHash);
							}
						});
						thread.start();
					} else {
						ArrayList<Object> polledMsg = new ArrayList<Object>();
						polledMsg.add(handlerCommand);
						polledMsg.add(args);
						QCAndroid.addPolledMessage("handleJSONRequest", polledMsg);
					}
				} catch (Exception e) {
					QCConsole.log(myView.getTag()+"", e.getLocalizedMessage());
				}
			} else if (command.equals("changeParentVisibility") && returnValue.equals(this.myView.getTag().toString()))
			{
				QCConsole.log(myView.getTag()+"", "Changing visibility. "+eventObject);
				// eventObject 0 gives GONE, 1 gives VISIBLE, and anything else gives INVISIBLE.
				final int rVisibility = (eventObject==0? View.GONE:(eventObject==1? View.VISIBLE:View.INVISIBLE));
				// Posts work only when the visibility would actually change.
				if (this.myView.getVisibility()!=rVisibility)
				{
					QCAndroid.getInstance().runOnUiThread(new Runnable() {
						@Override
            			public void run() {
							QCConsole.log(QCWebViewJSInterface.this.myView.getTag()+"", "Setting visibility "+rVisibility+".");
							myView.setVisibility(rVisibility);
						}
					});
				}
			} else {
				QCConsole.log(myView.getTag()+"", "Unrecognized outbound message: "+command+" Return Value: "+returnValue+" Index: "+eventObject);
			}
		}
	}

	@JavascriptInterface
	public void setStringValueForKey(String key, String value)
	{
		// Overwrites any earlier value for the key.
		keyValueStore.put(key, value);
	}

	@JavascriptInterface
	public void touchDetected(String elementType, String elementID)
	{
		QCConsole.log(myView.getTag()+"", "Touch detected on element of type: "+elementType);
		this.myView.setLastTouchedType(elementType);
	}

	@JavascriptInterface
	public void updatedEventHandlers()
	{
		QCAndroid.getInstance().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				QCConsole.log(myView.getTag()+"", "Content Height in updatedEventHandlers(): "+myView.getContentHeight());
				// Marks the view's JavaScript as loaded once its handlers are in place.
				myView.updateState(QCWebView.WebViewState.LOADED_JS);
			}
		});
	}
}
