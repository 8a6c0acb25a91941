/*
 * Builds file paths under a given directory or the external storage root, and reads, sizes or
 * deletes files by path. Reading a file and preparing an external storage path first check that
 * the storage is mounted, and they throw IOException if it is not. The other helpers work on any
 * path without that check.
 */
package com.draterio.apputils;

import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;

/**
 * Handles the task of accessing the SD Card Store.
 */
public class SDCardHandler {

	/**
	 * Create a SD Card File Path with unique file name
	 * @param directory
	 * @param fileName
	 * @param extension
	 * @return Full file path
	 * @throws IOException
	 */
	public static String createUniqueFileName(String directory, String fileName, String extension) throws IOException {
		StringBuilder fileNameStringBuilder = new StringBuilder();
		// The timestamp has one-second resolution, so two calls with the same arguments within the
		// same second return the same path.
		String ts = new SimpleDateFormat("yyyyMMddHHmmss").format(System.currentTimeMillis());
		
		if (!directory.startsWith("/")) {
			fileNameStringBuilder.append("/");
		}
		
		fileNameStringBuilder.append(directory);
		fileNameStringBuilder.append("/");
		fileNameStringBuilder.append(fileName);
		
		if (!fileName.endsWith("_"))
			fileNameStringBuilder.append("_");
		
		fileNameStringBuilder.append(ts);

		if (!extension.startsWith("."))
			fileNameStringBuilder.append(".").append(extension);
		else
			fileNameStringBuilder.append(extension);
		
		// Example: directory "data/", fileName "photo" and extension "jpg" build "/data//photo_"
		// plus the 14-digit timestamp plus ".jpg", and the doubled slash then collapses to
		// "/data/photo_".
		return fileNameStringBuilder.toString().replaceAll("//", "/");
	}
	
	public static void deleteFile(String filepath) {
		File file = new File(filepath);
		
		if (file.exists()) {
			if (file.isDirectory()) {
				// Only a non-empty directory is refused; a missing path is ignored and an empty
				// directory is deleted.
				if (file.list().length > 0) { 
					throw new IllegalStateException("Directory must be empty before removal");
				}
			}
			
			file.delete();
		}
	}
	
	public static long getFileSize(String filepath) {
		File file = new File(filepath);
		
		if (file.exists() && !file.isDirectory()) {
			return file.length();
		}
		
		// Zero also covers a missing path and a directory, so callers cannot tell those apart from
		// an empty file.
		return 0;
	}
	
	public static boolean fileExists(String filepath) {
		File file = new File(filepath);
		return file.exists();
	}
	
	public static String createExternalStorageFile(String filepathPostfix) throws IOException {		
		StringBuilder filepath = new StringBuilder();
		filepath.append(Environment.getExternalStorageDirectory().getAbsolutePath());
		
		if (!filepathPostfix.startsWith("/")) {
			filepath.append("/");
		}
		
		filepath.append(filepathPostfix);
		
		String state = Environment.getExternalStorageState();

		// The path is built before this check, but nothing is created unless the storage is
		// mounted.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		File file = new File(filepath.toString());
		File parent = file.getParentFile();
		
		// Only the parent directories are created, not the file itself; the caller receives the
		// path to write to.
		if (!parent.exists() && !parent.mkdirs()) {
			throw new IOException("Path to file could not be created.");
		}

		return filepath.toString();		
	}
	
	public static byte[] getFile(String filepath) throws IOException {
		String state = Environment.getExternalStorageState();

		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			throw new IOException("SD Card is not mounted.  It is " + state + ".");
		}

		final int MAX_BUFFER_SIZE = 1024;
		byte[] buffer = new byte[MAX_BUFFER_SIZE];
		
		try {
			File file = new File(filepath);
			if (file.exists() && !file.isDirectory()) {
				try (FileInputStream fis = new FileInputStream(file)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
					int readSize = 0;
					while ((readSize = fis.read(buffer,  0,  MAX_BUFFER_SIZE)) != -1) {
						baos.write(buffer,  0,  readSize);
					}			
	
					// buffer is reused to hold the whole file contents once reading ends.
					buffer = baos.toByteArray();
				}
			} else {
				// A missing file or a directory yields null rather than an exception, so the
				// caller must check for it.
				buffer = null;
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} 
			
		return buffer;			
	}
}
