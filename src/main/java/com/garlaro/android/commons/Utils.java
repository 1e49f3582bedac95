package com.garlaro.android.commons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import fm.tuba.core.Tuba;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

public final class Utils
{
	/**
	 * This is thrown only when a GET through stringWithContentsOfURL(String, String) answers 404.
	 */
	public static class StringWithContentsOfUrlException extends Exception
	{
		private static final long serialVersionUID = -1162720253998140731L;
	}
	
	public static void copy(InputStream in, OutputStream out) throws IOException
	{
	    byte[] buffer = new byte[4096];
	    int read;
	    // A read may return fewer bytes than the buffer holds, so only the count read is written.
	    // Neither stream is closed here.
	    while ((read = in.read(buffer)) != -1)
	    {
	      out.write(buffer, 0, read);
	    }
	}
	
	
	public static final String md5(final String input)
	{
		String result = "";

		MessageDigest md;
		try
		{
			md = MessageDigest.getInstance("MD5");

			// This uses the platform default charset, so non-ASCII input can hash differently
			// across devices.
			md.update(input.getBytes());
			byte[] messageDigest = md.digest();
			StringBuffer hexString = new StringBuffer();

			for (int i = 0; i < messageDigest.length; i++)
			{
				String h = Integer.toHexString(0xFF & messageDigest[i]);

				// Each byte must give two hex digits, so 0x0A becomes "0a" and the result is
				// always 32 characters long.
				while (h.length() < 2){
					h = "0" + h;
				}
				
				hexString.append(h);
			}

			result = hexString.toString();
		}
		catch (NoSuchAlgorithmException e1)
		{
			e1.printStackTrace();
		}

		// An empty string is returned if MD5 is unavailable.
		return result;
	}
	
	
	public static final Bitmap bitmapWithContentsOfURL(String url, String cookie)
	{
		Bitmap result = null;
		
		HttpGet httpget = new HttpGet(url);
		if (cookie != null)
		{
			httpget.addHeader("Cookie", cookie);
		}
		
		HttpEntity entity = null;
		
		try
		{
			HttpResponse response = HttpClient.execute(httpget);
			entity = response.getEntity();
			
			StatusLine status = response.getStatusLine();
			
			if (status != null)
			{
				Tuba.log("Utils", "Status: " + status.getStatusCode());
				
				if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND)
				{
					if (entity != null)
					{
						try
						{
							entity.consumeContent();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					// A 404 yields null without reading the body, the same result as a failed
					// decode or a network error.
					return result;
				}
			}
			
			if (entity != null)
			{
				result = BitmapFactory.decodeStream(entity.getContent());
			}
			
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (entity != null)
			{
				try
				{
					// Consuming the entity releases the connection back to the client, whether
					// decoding succeeded or not.
					entity.consumeContent();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}
	
	
	public static final String stringWithContentsOfURL(String url, List<NameValuePair> headerParameters)
	{
		HttpPost httppost = new HttpPost(url);
		HttpEntity postBody;
		
		try
		{
			postBody = new UrlEncodedFormEntity(headerParameters);
			httppost.setEntity(postBody);
		}
		catch (UnsupportedEncodingException e1)
		{
			e1.printStackTrace();
		}
		
		HttpEntity entity = null;
		
		try
		{
			HttpResponse response = HttpClient.execute(httppost);
			// Get hold of the response entity
			entity = response.getEntity();
			
			if (entity != null)
			{
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				entity.writeTo(ostream);
				return new String(ostream.toByteArray(), "UTF-8");
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (entity != null)
			{
				try
				{
					entity.consumeContent();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		return null;
	}
	
	
	public static final String stringWithContentsOfURL(String url) throws StringWithContentsOfUrlException
	{
		// The cast selects the GET overload with no cookie instead of the POST overload taking a
		// parameter list.
		return stringWithContentsOfURL(url, (String) null);
	}
	
	
	public static final String stringWithContentsOfURL(String url, String cookie) throws StringWithContentsOfUrlException
	{
		// The cookie value is a credential, so only its presence is logged
		Tuba.log("Utils", "stringWithContentsOfURL: " + url + ", cookie=" + (cookie != null ? "<set>" : null));
		
		HttpGet httpget = new HttpGet(url);
		if (cookie != null)
		{
			httpget.addHeader("Cookie", cookie);
		}
		
		HttpEntity entity = null;
		
		try
		{
			HttpResponse response = HttpClient.execute(httpget);
			entity = response.getEntity();
			
			StatusLine status = response.getStatusLine();
			
			if (status != null)
			{
				Tuba.log("Utils", "Status: " + status.getStatusCode());
				
				if (status.getStatusCode() == HttpStatus.SC_NOT_FOUND)
				{
					if (entity != null)
					{
						try
						{
							entity.consumeContent();
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}
					}
					
					// This checked exception is not matched by the catch blocks below, so it
					// reaches the caller after the finally block runs. Only a 404 throws, and any
					// other status still returns the body.
					throw new StringWithContentsOfUrlException();
				}
			}
			
			if (entity != null)
			{
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();
				entity.writeTo(ostream);
				return new String(ostream.toByteArray(), "UTF-8");
			}
		}
		catch (ClientProtocolException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (entity != null)
			{
				try
				{
					entity.consumeContent();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		
		// This is reached when the request fails or the response has no entity.
		return null;
	}
	
	
	/**
	 *  \u0104 Ą   Latin capital letter A with ogonek
	 *  \u0106 Ć   Latin capital letter C with acute
	 *  \u0118 Ę   Latin capital letter E with ogonek
	 *  \u0141 Ł   Latin capital letter L with stroke
	 *  \u0143 Ń   Latin capital letter N with acute
	 *  \u00D3 Ó   Latin capital letter O with acute
	 *  \u015A Ś   Latin capital letter S with acute
	 *  \u0179 Ź   Latin capital letter Z with acute
	 *  \u017B Ż   Latin capital letter Z with dot above
	 *  \u0105 ą   Latin small letter a with ogonek
	 *  \u0107 ć   Latin small letter c with acute
	 *  \u0119 ę   Latin small letter e with ogonek
	 *  \u0142 ł   Latin small letter l with stroke
	 *  \u0144 ń   Latin small letter n with acute
	 *  \u00F3 ó   Latin small letter o with acute
	 *  \u015b ś   Latin small letter s with acute
	 *  \u017a ź   Latin small letter z with acute
	 *  \u017c ż   Latin small letter z with dot above  
	 *  
	 * @param inputString
	 */
	public static String replacePolishChars(String inputString)
	{
		// Null input gives null. Each mapped letter becomes one ASCII letter and every other char
		// is copied unchanged, so the length is kept.
		if (inputString != null)
		{
			StringBuffer strbuf = new StringBuffer();

			int len = inputString.length();
			char c;

			for (int i = 0; i < len; i++)
			{
				switch (c = inputString.charAt(i))
				{
					case 0x0104:
						strbuf.append('A');
						break; // Ą
					case 0x0106:
						strbuf.append('C');
						break; // Ć
					case 0x0118:
						strbuf.append('E');
						break; // Ę
					case 0x0141:
						strbuf.append('L');
						break; // Ł
					case 0x0143:
						strbuf.append('N');
						break; // Ń
					case 0x00d3:
						strbuf.append('O');
						break; // Ó
					case 0x015a:
						strbuf.append('S');
						break; // Ś
					case 0x0179:
						strbuf.append('Z');
						break; // Ź
					case 0x017b:
						strbuf.append('Z');
						break; // Ż
					case 0x0105:
						strbuf.append('a');
						break; // ą
					case 0x0107:
						strbuf.append('c');
						break; // ć
					case 0x0119:
						strbuf.append('e');
						break; // ę
					case 0x0142:
						strbuf.append('l');
						break; // ł
					case 0x0144:
						strbuf.append('n');
						break; // ń
					case 0x00f3:
						strbuf.append('o');
						break; // ó
					case 0x015b:
						strbuf.append('s');
						break; // ś
					case 0x017a:
						strbuf.append('z');
						break; // ź
					case 0x017c:
						strbuf.append('z');
						break; // ż
					default:
						strbuf.append(c);
						break;
				}
			}

			return strbuf.toString();
		}
		
		return null;
	}
	
	
	public static String frameImage(Context ctx, String oryginal)
	{
		String out = null;
		
		// Decode Options
		BitmapFactory.Options opt = new BitmapFactory.Options();
		
		// Just load information nothing more
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(oryginal, opt);
		
		// Bounds of -1 mean the file could not be decoded as an image, and then null is returned.
		if (opt.outWidth != -1 && opt.outHeight != -1)
		{
			Tuba.log("Utils", "original: w=" + opt.outWidth + ", h=" + opt.outHeight);
			
			opt.inJustDecodeBounds = false;
			// Integer division gives 0 or 1 for images up to 999 px, which the decoder treats as
			// no subsampling. The decoder may also round this down to a power of two, so the
			// sampled size can be larger than the ratio suggests. For example, 2000x1500 gives
			// max(4, 3) = 4, which decodes to 500x375.
			opt.inSampleSize = Math.max(opt.outWidth / 500, opt.outHeight / 500);
			
			Tuba.log("Utils", "inSampleSize: " + opt.inSampleSize);
			
			Bitmap source = BitmapFactory.decodeFile(oryginal, opt);
			
			int sw = source.getWidth();
			int sh = source.getHeight();
			int size = Math.min(sw, sh);
			
			Tuba.log("Utils", "sampled: w=" + sw + ", h=" + sh + ", size=" + size);
			
			if (size > 500)
			{
				if (sw > sh)
				{
					// This keeps the aspect ratio with the longer side at 500. For example,
					// 700x550 becomes 500x392, and its shorter side then sets the square size.
					source = Bitmap.createScaledBitmap(source, 500, sh * 500 / sw, true);
				}
				else
				{
					source = Bitmap.createScaledBitmap(source, sw * 500 / sh, 500, true);
				}
				
				sw = source.getWidth();
				sh = source.getHeight();
				size = Math.min(sw, sh);
				
				Tuba.log("Utils", "rescaled: w=" + sw + ", h=" + sh + ", size=" + size);
			}
			
			Bitmap target = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			
			Canvas canvas = new Canvas(target);
			// One offset is zero and the other is negative, so the longer side is cropped evenly
			// on both ends. For example, 500x375 in a 375 square is drawn at (-62, 0).
			canvas.drawBitmap(source, (size - sw) / 2, (size - sh) / 2, null);
			source.recycle();
			
			File dir = ctx.getCacheDir();
			// The name is fixed, so every call overwrites the same cache file and returns the same
			// path.
			File outToFile = new File(dir, "tmp.jpg");
			
			if (outToFile.exists()) outToFile.delete();
			
			try
			{
				OutputStream outToStream = new FileOutputStream(outToFile);
				target.compress(Bitmap.CompressFormat.JPEG, 90, outToStream);
				outToStream.close();
				
				target.recycle();
				
				out = outToFile.getPath();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return out;
	}
}
