/*
 * Fetches the session configuration from the radio service with the stored login and password, and
 * keeps the file server addresses and session id from the JSON reply. A validity flag is set on
 * success and cleared by invalidate(), so update() has to succeed before the getters return server
 * values.
 */
package fm.tuba.core.api;

import com.garlaro.android.commons.Utils;

import fm.tuba.core.Tuba;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

//first call getConfig
public class TubaSession
{
	/**
	 * Returns true only when the reply is non-null and holds all three keys. A failed fetch or a
	 * null body returns false and leaves valid as it was. A missing key makes getString throw,
	 * which sets valid to false, but fields read before that key keep their new values: with
	 * "sessionid" absent, both file servers are already overwritten.
	 */
	public boolean update()
	{
		//this is only for getting appserver and sessionid
		String url = "https://ssl.radio-service.example/service/_getConfig&format=json&login="
				+ encodeParam(login) + "&password=" + encodeParam(password);
		try
		{
			String json = null;
			try
			{
				json = Utils.stringWithContentsOfURL(url);
			}
			catch(Utils.StringWithContentsOfUrlException e1)
			{
				e1.printStackTrace();
				return false;
			}
			
			Tuba.log(this, "json received");
			
			if (json != null)
			{
				JSONObject jsonObj = new JSONObject(json);
				
				//set variables
				fileServer = jsonObj.getString("fileServer");
				fileServerAac = jsonObj.getString("fileServerAAC");
				sessionId = jsonObj.getString("sessionid");
				
				//we are valid
				valid = true;
				
				Tuba.log(this, "Config updated: server: " + fileServer);
				
				return true;
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
			valid = false;
		}
		return false;
	}
	
	/**
	 * Form-encodes a credential as UTF-8 so that characters such as '&' or spaces stay inside
	 * their query parameter; Java always supports UTF-8.
	 */
	private static String encodeParam(String value)
	{
		try
		{
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
	
	public String getFileServer()
	{
		return fileServer;
	}
	
	public String getFileServerAac()
	{
		return fileServerAac;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}
	
	public TubaSession(String login, String password)
	{
		this.login = login;
		this.password = password;
	}
	
	/**
	 * Only the flag changes; the getters go on returning the last server values and session id.
	 */
	public void invalidate()
	{
		valid = false;
		Tuba.log(this, "invalidate()");
	}
	
	public boolean isValid()
	{
		return valid;
	}
	
	private String login;
	private String password;
	private String fileServer;
	private String fileServerAac;
	private String sessionId;
	private boolean valid;
}
