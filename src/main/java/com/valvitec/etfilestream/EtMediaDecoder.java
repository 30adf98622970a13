/*
 * JNI bridge to the native library etmediadec, which is loaded when the class is first
 * initialized. Its native methods set up, feed, start, pause, seek and stop a decoder for lesson
 * media, and attach it to an Android MediaPlayer or an ETVlcMediaPlayer. The four static Java
 * methods post broadcast intents for download progress, a key being available, readiness to
 * prepare, and errors. Receivers must register for the exact action strings and read the extras by
 * these names.
 */
package com.valvitec.etfilestream;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;

import com.elberix.player.ETVlcMediaPlayer;

public class EtMediaDecoder {
	static{
		// If the library cannot be loaded, this throws UnsatisfiedLinkError during class
		// initialization, and every later use of the class fails.
		System.loadLibrary("etmediadec");
	}
	
	public native static int init_data(Context context);
	public native static int set_request_other_info(String lessonId, String secId);
	public native static String get_encrypted_string(int bufferLen,String string);
	public native static String GetEncryptData(int bufferLen,String string);
	
	public native static int add_decode_items(String lessonid,String sectionId,String username,String userpwd, String encKey,
			String encIv, int nKeyLen, final String[] mediaFiles);
	public native static int add_decode_itemsEx(final String[] mediaFiles, String cacheDir, String localDir, String lessonid, String courseId, String courseName, int appendFlag, final String[] itemIds);
	public native static int remove_decode_item(String lessonId);
	public native static int create_decoder(Context context, String cacheDir, String userExtraInfo);
	public native static int start_decoder();
	public native static int stop_decoder();
	public native static int destroy_decoder();
	public native static int pause_decoder();
	public native static int want_to_seek();
	/**
	 * Takes an Android MediaPlayer; prepare_to_decode_v is the variant for ETVlcMediaPlayer.
	 */
	public native static int prepare_to_decode(MediaPlayer player, String lessonid, String sectionId);
	
	
	public native static int prepare_to_decode_v(ETVlcMediaPlayer player, String lessonid, String sectionId);
	

	public static void progressAvailable(Context cx, String lessonId, int nIndex, int nTotal, int nAvailable){
		Intent intent = new Intent("com.jiandan.mobilelesson.action_download_progress");
		intent.putExtra("total", nTotal);
		intent.putExtra("available", nAvailable);
		intent.putExtra("index", nIndex);
		// sendBroadcast delivers the intent to every receiver registered for this action; it
		// carries index, total and available.
		cx.sendBroadcast(intent);
	}
	
	public static void keyAvailable(Context cx, String lessonId){
		Intent intent = new Intent("com.jiandan.mobilelesson.action_key_available");
		intent.putExtra("lessonId", lessonId);
		cx.sendBroadcast(intent);
	}
	
	public static void canPrepared(Context cx, String lessonId, String sectionId){
		Intent intent = new Intent("com.jiandan.mobilelesson.action_can_prepare");
		intent.putExtra("lessonId", lessonId);
		intent.putExtra("sectionId", sectionId);
		cx.sendBroadcast(intent);
	}
	
	/**
	 * The error type and message go into the intent unchanged, under the keys nErrType and errMsg.
	 */
	public static void errorComes(Context cx, int nErrType, String errMsg){
		Intent intent = new Intent("com.jiandan.mobilelesson.action_error_comes");
		intent.putExtra("nErrType", nErrType);
		intent.putExtra("errMsg", errMsg);
		cx.sendBroadcast(intent);
	}
	
}
