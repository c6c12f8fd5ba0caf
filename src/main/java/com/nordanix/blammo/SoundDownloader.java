/*
 * Keeps sound files in a local directory in step with a server. A local sounds.json lists each
 * file's name and version; the constructor loads it synchronously into mLocalConfig. start then,
 * on a background thread, fetches the server's sounds.json into mServerConfig and downloads every
 * entry whose server version is higher or whose file is missing, rewriting the local manifest
 * after each successful download. mServerURL is static, so the last constructed instance decides
 * the server for all of them.
 */
package com.nordanix.blammo;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

public class SoundDownloader {
	private final static XLogger log = XLoggerFactory.getXLogger(SoundDownloader.class);
	
	private final static String mRootURLDebug = "http://debug-assets.example/Android/game/";
	private final static String mRootURLRelease = "http://assets.example/Android/game/";
	private static String mServerURL;
	private final static String mConfigFile = "sounds.json";
	
	private HashMap<String, SoundInfo> mLocalConfig;
	private HashMap<String, SoundInfo> mServerConfig;
	
	private String mOutputDir;
	
	public SoundDownloader(String directory) {
		mOutputDir = directory;
		// The system property points the downloads at another server, such as one on this machine.
		mServerURL = System.getProperty("com.nordanix.blammo.SoundDownloader.url", mRootURLRelease + "production/");
		
		mLocalConfig = new HashMap<String, SoundInfo>();
		mServerConfig = new HashMap<String, SoundInfo>();
		
		//load the config file...
		loadConfig();
	}
	
	public void start() {
		// run on another thread
		new Thread(new Runnable() {
			@Override
			public void run() {
				File dir = new File(mOutputDir);
				
				// Creates the output directory and any missing parent directories before anything
				// is written.
				if(!dir.exists() || !dir.isDirectory()) {
					dir.mkdirs();
				}
				
				// Add a nomedia file to prevent the audiomanager from loading them in...
				try {
					File nomedia = new File(mOutputDir, ".nomedia");
					if(!nomedia.exists()) {
						nomedia.createNewFile();
					}
				} catch (Exception e) {
					log.error("Error writing nomedia file.", e);
				}
				
				startDownloading();
			}
		}).start();
	}
	
	/**
	 * A missing manifest leaves mLocalConfig empty, so every server entry will be downloaded; on a
	 * parse error, entries read before the failing one stay loaded.
	 */
	private void loadConfig() {
		log.entry();
		
		try {
			File config = new File(mOutputDir, mConfigFile);
			if(!config.exists()) {
				return;
			}
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(config)));
			StringBuilder builder = new StringBuilder();
			String line = "";
			while((line = reader.readLine()) != null){
				builder.append(line + "\n");
			}
			reader.close();
			
			JSONArray data = new JSONArray(builder.toString());
			JSONObject sound;
			for(int i = 0; i < data.length(); i++) {
				SoundInfo info = new SoundInfo();
				sound = data.getJSONObject(i);
				
				info.filename = sound.getString("name");
				info.version = sound.getInt("version");
				
				// Keyed by file name, so a duplicate name later in the array replaces the earlier
				// one.
				mLocalConfig.put(info.filename, info);
			}
			
		} catch (Exception e) {
			log.error("Exception loading config", e);
		}
	}
	
	/**
	 * Writes the whole map each time it is called, so progress already recorded survives if a
	 * later download fails or the process stops partway.
	 */
	private void saveConfig() {
		log.entry();
		
		try {
			JSONArray data = new JSONArray();
			SoundInfo info;
			JSONObject sound;
			for(Map.Entry<String, SoundInfo> entry : mLocalConfig.entrySet()) {
				info = entry.getValue();
				sound = new JSONObject();
				sound.put("name", info.filename);
				sound.put("version", info.version);
				data.put(sound);
			}
			
			FileWriter writer = new FileWriter(new File(mOutputDir, mConfigFile));
			writer.write(data.toString());
			writer.flush();
			writer.close();
		} catch (Exception e) {
			log.error("Error saving config", e);
		}
	}
	
	/**
	 * Works in two phases: the first fills mServerConfig from the server manifest, and the second
	 * compares it against the local manifest; a failure in the first phase is logged and leaves
	 * whatever entries were already parsed.
	 */
	private void startDownloading() {
		// connect to the server config file...
		HttpURLConnection con = null;
		BufferedReader reader = null;
		try {
			log.entry(mServerURL + mConfigFile);
			
			con = (HttpURLConnection) new URL(mServerURL + mConfigFile).openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(5 * 1000); // 5 secs
					
			con.connect();
			
			//load the data...
			reader = new BufferedReader(new InputStreamReader(con.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String line = "";
			while((line = reader.readLine()) != null){
				builder.append(line + "\n");
			}
			reader.close();
			
			JSONArray data = new JSONArray(builder.toString());
			JSONObject sound;
			for(int i = 0; i < data.length(); i++) {
				SoundInfo info = new SoundInfo();
				sound = data.getJSONObject(i);
				
				info.filename = sound.getString("name");
				info.version = sound.getInt("version");
				
				mServerConfig.put(info.filename, info);
			}
			
			
		} catch (Exception e) {
			log.error("Error starting download", e);
			IOUtils.closeQuietly(reader);
			if (con != null) con.disconnect();
		}
		
		// if there are values in there, start processing, otherwise, stop.
		try {
			// An empty server manifest, for example after a failed fetch, ends the run with
			// nothing downloaded.
			if(mServerConfig.size() == 0) {
				return;
			}
			
			SoundInfo local, server;
			for(Map.Entry<String, SoundInfo> entry : mServerConfig.entrySet()) {
				server = entry.getValue();
				local = mLocalConfig.get(entry.getKey());
				
				File copyLocation = new File(mOutputDir, server.filename);
				
				// if the local version is up to date and the file exists, skip it.
				if(local != null && local.version >= server.version && copyLocation.exists()) {
					continue;
				}
				
				// download the newer version
				if(!downloadFile(server.filename)){
					continue; // if it doesn't download, skip to the next one.
				}
				
				Log.d("SoundDownloader", "saved " + server.filename);
				// on download success, keep the new data in the local value
				mLocalConfig.put(server.filename, server);
				saveConfig();
			}
			
			
		} catch (Exception e) {
			log.error("Error starting download", e);
		}
		
	}
	
	/**
	 * Returns true only when the whole body has been copied to disk; the name is checked against
	 * the output directory before any connection is opened.
	 */
	public boolean downloadFile(String filename) {
		File outputFile = null;
		FileOutputStream copyStream = null;
		InputStream connectionStream = null;
		try {
			log.entry(filename);
			outputFile = resolveOutputFile(filename);
			// URLEncoder turns spaces into "+", which are rewritten as "%20", so "big boom.ogg" is
			// requested as "big%20boom.ogg"; a "/" is also encoded, so the name forms a single
			// path segment.
			HttpURLConnection con = (HttpURLConnection) new URL(mServerURL + URLEncoder.encode(filename, "utf-8").replace("+", "%20")).openConnection();
			con.setRequestMethod("GET");
			con.setConnectTimeout(5 * 1000); // 5 secs
					
			con.connect();
			
			//download the file...
			copyStream = new FileOutputStream(outputFile);
			connectionStream = con.getInputStream();
			
			final int LENGTH = 1024;
			byte[] buffer = new byte[LENGTH];
			int read = 0;
			
			// read returns -1 at the end of the stream, which ends the loop.
			while((read = connectionStream.read(buffer)) > 0) {
				copyStream.write(buffer, 0, read);
			}
			
			copyStream.flush();
			copyStream.close();
			connectionStream.close();
			
			return true;
			
		} catch (Exception e) {
			log.error("Error downloading", e);
			// close both streams and drop the partial file
			IOUtils.closeQuietly(connectionStream);
			IOUtils.closeQuietly(copyStream);
			// The file is deleted only if the output stream was opened, because only then can a
			// partial file exist.
			if (copyStream != null) outputFile.delete();
		}
		
		return false;
	}
	
	/**
	 * Both paths are made canonical so ".." and symbolic links are resolved before comparing; with
	 * a base of /d/s, the name "../x" resolves to /d/x and is rejected.
	 */
	private File resolveOutputFile(String filename) throws IOException {
		File base = new File(mOutputDir, ".").getCanonicalFile();
		File target = new File(mOutputDir, filename).getCanonicalFile();
		String basePath = base.getPath();
		// A trailing separator is added so that a sibling such as /d/sx does not pass the prefix
		// test for the base /d/s.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!target.getPath().startsWith(prefix)) {
			throw new IOException("Invalid file name: " + filename);
		}
		return target;
	}
	
	/**
	 * One manifest entry: the file name relative to the output directory and its integer version.
	 */
	private class SoundInfo {
		public String filename;
		public int version;
	}

}
