/*
 * serve takes paths starting with /content: and answers them from the content resolver; every
 * other path goes to the parent's file serving over the roots. Only MediaStore URIs are served;
 * another authority, a null descriptor or any thrown error gives the parent's not-found response,
 * and errors are logged.
 */
package com.bravazo.sharedlibrary.webserver;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.provider.MediaStore;

import com.bravazo.sharedlibrary.Logger;

import java.io.File;
import java.util.List;

/**
 * Serves the photo cache to a cast receiver or a video player over HTTP: NanoHTTPD's file server
 * over the given roots (ranges and ETags included), plus the device's own media, requested as its
 * encoded content URI (for example "/content%3A%2F%2Fmedia%2Fexternal%2Fvideo%2Fmedia%2F12").
 */
public class SimpleWebServer extends fi.iki.elonen.SimpleWebServer
{
	public SimpleWebServer(String host, int port, List<File> roots, boolean quiet)
	{
		super(host, port, roots, quiet);
	}

	@Override
	public Response serve(IHTTPSession session)
	{
		// NanoHTTPD hands the path already decoded.
		String uri = session.getUri();
		if (uri.startsWith("/content:"))
		{
			try
			{
				Uri content = Uri.parse(uri.substring(1));
				if (!MediaStore.AUTHORITY.equals(content.getAuthority()))
					return getNotFoundResponse();
				AssetFileDescriptor fd = appContext().getContentResolver().openAssetFileDescriptor(content, "r");
				if (fd == null)
					return getNotFoundResponse();
				String mime = appContext().getContentResolver().getType(content);
				// The length comes from the descriptor, and the type falls back to
				// application/octet-stream when the resolver has none.
				return newFixedLengthResponse(Response.Status.OK, mime != null ? mime : "application/octet-stream", fd.createInputStream(), fd.getLength());
			} catch (Throwable t)
			{
				Logger.log("SimpleWebServer - " + uri, t);
				return getNotFoundResponse();
			}
		}
		return super.serve(session);
	}

	/** The running app's context: the server is built without one (CastActivity.startWebServer). */
	private static Context appContext() throws Exception
	{
		// Reflection on ActivityThread.currentApplication gives the process's Application; a
		// failed lookup throws, and serve catches it.
		return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
	}
}
