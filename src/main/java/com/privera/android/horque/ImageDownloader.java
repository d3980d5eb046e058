/*
 * Downloads a URL into a file on a new thread for each call, then reports the outcome, the file's
 * path and the caller's callback string to the engine. Only an HTTP 200 reply is written to the
 * file; any other status leaves success false and never opens the file, while an exception deletes
 * it.
 */
package com.privera.android.horque;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches an image off the UI thread into a file and tells the engine with DOWNLOAD_IMAGE_FINISHED
 * (success, path, callback).
 */
public class ImageDownloader
{
	public void download(final String url, final File file, final String callback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean success = false;
				HttpURLConnection connection = null;
				try
				{
					connection = (HttpURLConnection)new URL(url).openConnection();
					if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
					{
						InputStream in = connection.getInputStream();
						OutputStream out = new FileOutputStream(file);
						byte[] buffer = new byte[8192];
						int read;
						// read returns -1 at the end of the stream, which ends the loop.
						while ((read = in.read(buffer)) > 0)
						{
							out.write(buffer, 0, read);
						}
						out.close();
						in.close();
						success = true;
					}
				}
				catch (Exception e)
				{
					Log.e("Horque", "ImageDownloader ERROR: " + url + " " + e);
					file.delete();
				}
				finally
				{
					if (connection != null)
					{
						connection.disconnect();
					}
				}

				// This runs after the finally block on the download thread, so the engine hears
				// back on every path, success or failure.
				NativeBindings.SendNativeMessage("DOWNLOAD_IMAGE_FINISHED", success, file.getPath(), callback);
			}
		}).start();
	}
}
