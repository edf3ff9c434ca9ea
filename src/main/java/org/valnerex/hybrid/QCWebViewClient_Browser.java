/*
 * Intercepts navigations in a QCWebView and checks each URL against the view's registered
 * "urlChange" watchers. A match sends the watcher's command with parameters read from the URL and
 * cancels the load. The command goes directly through QuickConnect or is queued as a polled
 * message for the page's JavaScript. shouldOverrideUrlLoading and onPageStarted run the same
 * matcher, and checkedUrl carries a URL the first already let through so onPageStarted skips it.
 * startCount counts page starts since the last finished page; the matcher uses it to tell
 * redirects from first loads, and onPageStarted uses it to step back in history after cancelling.
 */
package org.valnerex.hybrid;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.quickconnect.QuickConnect;

public class QCWebViewClient_Browser extends QCWebViewClient {
	
	/**
	 * Number of onPageStarted calls let through since the last onPageFinished; above zero means
	 * the current load is a redirect.
	 */
	protected int startCount=0;
	/**
	 * URL that shouldOverrideUrlLoading last allowed, or "" after it handled one; the next
	 * onPageStarted reads it and clears it.
	 */
	private String checkedUrl="";
	
	@Override
    public void onPageFinished(WebView view, String url)
    {
		// A finished page ends the redirect chain, so the next start counts as a first load again.
		this.startCount=0;
    	super.onPageFinished(view, url);
    }
	
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		// A URL the override callback already let through is not matched again, so one navigation
		// cannot fire a command twice.
		boolean handled = ( url.equals(this.checkedUrl)? false:this.shouldOverrideUrlLoadingOnPageStart(view, url));
		// Cleared on every start so that only the very next page start can reuse the earlier
		// check.
		this.checkedUrl="";
		if (handled)
		{
			view.stopLoading();
			String viewCurrentUrl=view.getUrl();
			QCConsole.log(view.getTag()+"","URL: "+url+" current URL: "+viewCurrentUrl);
			// Steps back over each start in this chain, plus one when the view already shows the
			// cancelled URL; e.g. startCount 2 with url equal to the current URL gives -3.
			int goBackSteps = ((this.startCount+(url.equals(viewCurrentUrl)? 1:0))*-1);
			// Goes back only when history exists and at least one step is to be undone.
			if (view.canGoBack() && goBackSteps<0)
			{
				QCConsole.log(view.getTag()+"", "Going back in the history: "+goBackSteps);
				view.goBackOrForward(goBackSteps);
			}
		} else
		{
			// Starts that were let through count toward the redirect chain.
			this.startCount++;
			super.onPageStarted(view, url, favicon);
		}
	}

	@Override
    @SuppressWarnings("unchecked")
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = this.shouldOverrideUrlLoadingOnPageStart(view, url);
		// An allowed URL is stored so onPageStarted skips rechecking it; a handled one stores "".
		this.checkedUrl=(handled? "":url);
	    return handled;
	}

	@SuppressWarnings("unchecked")
	public boolean shouldOverrideUrlLoadingOnPageStart(WebView view, String url){
		String logTag=(String)view.getTag();
		QCConsole.log(logTag, "Starting shouldOverrideUrlLoading.");
		URI rUrl=null;

		try{
			rUrl=new URI(url);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			// An unparsable URL counts as handled, so it is not loaded.
			return true;
		}

		boolean isOpaque = rUrl.isOpaque();
		QCConsole.log(logTag, "jsId in settings: "+((QCWebView)view).currentSettings.get("id"));
		try
		{
			QCConsole.log(logTag, "URL of child QCWebView requesting change to: "+URLDecoder.decode(url,"utf-8"));
		} catch (Exception e)
		{
			QCConsole.log(logTag, "URL of child QCWebView requested change and threw an exception:"+e.getLocalizedMessage());
		}

		Object urlChange = ((QCWebView)view).eventsRegister.get("urlChange");
		if (urlChange!=null)
		{
			// A bare string becomes a watcher with no watch, which matches every URL.
			if (urlChange instanceof String)
			{
				String u = (String)urlChange;
				urlChange = new HashMap();
				((HashMap)urlChange).put("command", u);
			}
			if(urlChange instanceof HashMap)
			{
				HashMap<String,Object> u=(HashMap)urlChange;
				urlChange = new ArrayList();
				((ArrayList)urlChange).add(u);
			}
			if (urlChange instanceof ArrayList)
			{

				int nu = ((ArrayList)urlChange).size();
				for(int i=0; i<nu; i++)
				{
					boolean matched=false;
					HashMap<String,Object> uc = (HashMap<String,Object>)((ArrayList)urlChange).get(i);
					Object watch = uc.get("watch");
					String command = (String)uc.get("command");
					// Position in the URL path just past the matched watch text; pathParams
					// reading starts here.
					int checkStart=0;
					// A single watch string becomes a one-element list of substrings.
					if (watch instanceof String)
					{
						String w = (String)watch;
						watch = new ArrayList();
						((ArrayList)watch).add(w);
					}
					if (watch==null){
						matched=true;
					} else
					if (watch instanceof HashMap)
					{
						// scheme, path and host may each be one value or a list; single values are
						// wrapped.
						Object wSchemes = ((HashMap)watch).get("scheme");
						if (wSchemes!=null && !(wSchemes instanceof ArrayList))
						{
							Object ws = wSchemes;
							wSchemes = new ArrayList();
							((ArrayList)wSchemes).add(ws);
						}

						Object wPaths = ((HashMap)watch).get("path");
						if (wPaths!=null && !(wPaths instanceof ArrayList))
						{
							Object wp = wPaths;
							wPaths = new ArrayList();
							((ArrayList)wPaths).add(wp);
						}
						Object wHosts = ((HashMap)watch).get("host");
						if (wHosts!=null && !(wHosts instanceof ArrayList))
						{
							Object wh = wHosts;
							wHosts = new ArrayList();
							((ArrayList)wHosts).add(wh);
						}
						boolean schemeMatched = true;
						if (wSchemes!=null){
							// The scheme must equal one listed value exactly.
							schemeMatched = ((ArrayList)wSchemes).contains(rUrl.getScheme());
						}
						boolean hostMatched=true;
						// Opaque URIs have no host, so a host filter passes for them. A hierarchical URI
						// without a host, such as a file URL, matches no host.
						if (wHosts !=null && !isOpaque)
						{
							String urlHost = rUrl.getHost();
							hostMatched=false;
							int L = ((ArrayList)wHosts).size();
							for (int h=0; h<L; h++){
								if (urlHost!=null && urlHost.indexOf((String)((ArrayList)wHosts).get(h))>=0){
									hostMatched=true;
									h=L;
								}
							}
						}
						boolean pathMatched = true;
						if (wPaths!=null){
							pathMatched=false;
							// paths are only checked when a host was also given and matched
							if (wHosts !=null && hostMatched){
								// Opaque URIs such as mailto:x have no path, so their
								// scheme-specific part is searched instead.
								String urlPath = (isOpaque? rUrl.getSchemeSpecificPart():rUrl.getPath());
								int L = ((ArrayList)wPaths).size();
								for (int h=0; h<L; h++){
									String testString=(String)((ArrayList)wPaths).get(h);
									int pathCheck = urlPath.indexOf(testString);
									if (pathCheck>=0){
										pathMatched=true;
										// e.g. path "/app/user/7" with path watch "/app/" gives
										// pathCheck 0 and checkStart 5.
										checkStart=pathCheck+testString.length();
										h=L;
									}
								}
							}
						}

						// The fields of a watch map combine with AND; a field that is absent
						// passes.
						matched = (schemeMatched&&hostMatched&&pathMatched);

					} else
					if (watch instanceof ArrayList)
					{
						int L = ((ArrayList)watch).size();
						for (int w=0; w<L; w++)
						{
							String watchString = (String)((ArrayList)watch).get(w);
							// String watches are searched in the whole URL text, not only in the
							// path.
							int pathCheck = url.indexOf(watchString);
							if (pathCheck>=0){
								matched=true;
								// Path params start just past the watch text in the path, as for a path
								// watch, or at the path's start when the path lacks it.
								pathCheck=(rUrl.getPath()==null? -1:rUrl.getPath().indexOf(watchString));
								checkStart=(pathCheck<0? 0:pathCheck+watchString.length());
								w=L;
							} else {
								QCConsole.log(logTag, "The url did not match (watch is a string or an array of strings)");
							}
						}
					} else {
						QCConsole.log(logTag, "ERROR: The watch object is not an array or a dictionary as expected: QCWebView_Browser.shouldOverrideUrlLoading");
					}

					if (matched)
					{
						QCConsole.log(logTag, "urlChanged watch matched.");
						String allowRedirects = (String)uc.get("redirects");
						// With redirects missing or "false", only a first load (startCount 0)
						// matches; with "only", only a redirect matches; any other value matches
						// both.
						if (allowRedirects==null || (allowRedirects!=null && allowRedirects.equals("false")))
						{
							if (this.startCount>0)
							{
								QCConsole.log(logTag, "urlChanged would have matched, but we are not watching redirects.");
								matched=false;
							}
						} else if (allowRedirects.equals("only") && this.startCount==0)
						{
							QCConsole.log(logTag, "urlChanged would have matched, but we are only watching redirects.");
							matched=false;
						}

						allowRedirects = (String)uc.get("forms");
						if ((allowRedirects!=null && allowRedirects.equals("true")))
						{
						}
					}
					if (matched)
					{
						Object skipVal = uc.get("skip");
						// Without "skip", a match sends the command and ends the search.
						if (skipVal==null){
							Object isNativeCommand = uc.get("isNativeCommand");
							if (isNativeCommand instanceof String)
							{
								if (((String)isNativeCommand).equals("false"))
								{
									// The string "false" counts as not native; any other non-null
									// value sends the command natively.
									isNativeCommand=null;
								}
							}
							HashMap urlParams=new HashMap();
							String urlParamsReplacer = (String)uc.get("noParams");
							// noParams "true" sends no URL parameters at all.
							if (!(urlParamsReplacer instanceof String) || !urlParamsReplacer.equals("true"))
							{
								String query = rUrl.getQuery();
								if (query!=null)
								{
									// Query keys are added first, then fragment keys when
									// hashParams is "true", then path pairs; a later source
									// overwrites an equal key.
									urlParams.putAll(QCWebViewClient.parseQueryString(query));
								}
								urlParamsReplacer = (String)uc.get("hashParams");
								if (urlParamsReplacer!=null && urlParamsReplacer.equals("true"))
								{
									query = rUrl.getFragment();
									if (query!=null)
									{
										urlParams.putAll(QCWebViewClient.parseQueryString(query));
									}
								}

								urlParamsReplacer = (String)uc.get("pathParams");
								if (rUrl.getPath()!=null && urlParamsReplacer!=null && !urlParamsReplacer.equals("false"))
								{
									ArrayList<String> pathMembers=new ArrayList<String>();
									// Reads the whole path when no watch position is known or
									// pathParams is "full"; otherwise reads from just past the
									// watch text.
									if (checkStart==0 || urlParamsReplacer.equals("full"))
									{
										pathMembers.addAll(Arrays.asList(rUrl.getPath().split("/")));
									} else {
										pathMembers.addAll(Arrays.asList(rUrl.getPath().substring(checkStart).split("/")));
									}
									// path segments are read as key/value pairs
									int nP=pathMembers.size();
									// Segments pair up as key then value; e.g. "id/7/name/x" gives
									// id→7 and name→x. An odd last segment has no partner, so its
									// lookup throws and is logged.
									for (int p=0; p<nP; p+=2)
									{
										try{
											urlParams.put(pathMembers.get(p), pathMembers.get(p+1));
										} catch (Throwable t)
										{
											t.printStackTrace();
										}
									}
								}
							}

							HashMap returnMsg = new HashMap();
							String paramKey = (String)uc.get("paramKey");
							// With paramKey, the params nest under that key; otherwise they merge
							// at the top level, where viewID and url then overwrite params with
							// those names.
							if (paramKey !=null && paramKey.length()>0)
							{
								returnMsg.put(paramKey, urlParams);
							} else
							{
								returnMsg.putAll(urlParams);
							}
							returnMsg.put("viewID", logTag);
							returnMsg.put("url", url);

							if (isNativeCommand!=null)
							{
								HashMap<String,Object> nativeCommandHash=new HashMap<String,Object>();
								nativeCommandHash.put("activity", QCAndroid.getInstance());
								nativeCommandHash.put("parameters", returnMsg);
								// Native commands run at once through QuickConnect, given the
								// activity and the message.
								QuickConnect.handleRequest(command, nativeCommandHash);
								return true;
							}

							ArrayList<Object> polledMsg = new ArrayList<Object>();
							polledMsg.add(command);
							polledMsg.add(returnMsg);
							// Other commands are queued for the page to poll as a [command,
							// message] pair.
							QCAndroid.addPolledMessage("handleJSONRequest", polledMsg);
							return true;
						} else
						{
							int skipURLChange=0;
							try
							{
								if (skipVal instanceof String)
								{
									// skip may be a numeric string or any Number; a value that
									// cannot be read leaves 0.
									skipURLChange = Integer.parseInt((String)skipVal);
								} else {
									skipURLChange = ((Number)skipVal).intValue();
								}
							} catch (Exception e)
							{
								QCConsole.log(logTag, "Skip value unobtainable: "+e.getLocalizedMessage());
								e.printStackTrace();
							}
							// A skip of 0 or less stops the search and lets the URL load; a
							// positive skip jumps that many further watchers, e.g. skip 2 at i=1
							// continues at i=4.
							if (skipURLChange<=0){
								break;
							} else {
								i+=skipURLChange;
							}
						}
					}
				}
			}
		}
		// No watcher handled the URL, so the WebView loads it.
		return false;
	}

}
