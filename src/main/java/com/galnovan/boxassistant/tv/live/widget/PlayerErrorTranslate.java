/*
 * Turns an error code string from the player into the id of a string resource that tells the user
 * what went wrong.
 */
package com.galnovan.boxassistant.tv.live.widget;

import com.galnovan.boxassistant.R;

public class PlayerErrorTranslate {

	/**
	 * Codes match only by exact, case-sensitive equality; a null err throws NullPointerException
	 * at the first equals.
	 */
	public static int getPlayErrorTipResource(String err) {
        int tipId = R.string.on_recording;
        if(err.equals("dtv_is_not_playing")) {
        	tipId = R.string.not_in_dtv;
        }else if(err.equals("on_recording")) { 
        	tipId = R.string.on_recording;
        }else if(err.equals("on_showing_dialog")) {
        	tipId = R.string.dialog_is_showing;
        }else if(err.equals("live_stream_call_play_failed")) {
        	tipId = R.string.error_call_play;
        }else if(err.equals("do_not_find_pids_info")) {
        	tipId = R.string.error_pid_finds;
        }else if(err.equals("start_tuner_tune_failed")) {
        	tipId = R.string.error_tuner;
        }else if(err.equals("start_descrambling_failed")) {
        	tipId = R.string.descrambling_failed;
        }else if(err.equals("get_hls_path_failed")) {
        	// An HLS path failure gets the general live playback message rather than a specific
        	// one.
        	tipId = R.string.live_play_error;
        }else if(err.equals("dtv_is_not_playing")) {
        	tipId = R.string.not_in_dtv;
        }else if(err.equals("on_recording")) {
        	tipId = R.string.on_recording;
        }else if(err.equals("on_showing_dialog")) {
        	tipId = R.string.dialog_is_showing;
        }else if(err.equals("do_not_supported")) {
        	tipId = R.string.error_do_not_support;
        }else if(err.equals("p2p_datachannel_failed")) {
        	tipId = R.string.error_p2p_datachannel_failed;
        }else if(err.equals("p2p_datachannel_broken")) {
        	tipId = R.string.error_p2p_datachannel_broken;
        }else {
        	// Any code not listed, including an empty string, falls back to the call-play failure
        	// message, so the initial value above never reaches the caller.
        	tipId = R.string.error_call_play;
        }
        
        return tipId;
	}
}
