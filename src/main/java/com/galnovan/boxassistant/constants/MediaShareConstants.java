/*
 * Shared constants for media playback: command strings, JSON fragments and a format template, plus
 * integer codes, delays and result values. There is no logic here, and SHOW_STYLE is the only
 * field that is not final, so any code can change it at run time.
 */
package com.galnovan.boxassistant.constants;

public class MediaShareConstants {
	
	public static final int SEEK_GAP = 950;
	
	public static final String IDS = "_ids";
	public static int SHOW_STYLE = 1;

	/**
	 * Opens a JSON object and a string value without closing either, so the caller must append the
	 * value and then the closing quote and brace.
	 */
	public static final String Next_AVTRANSPORTURI = "{\"set_next_avtransport_url\":\"";
	
	public static final String POSITION_INFO = "position_info";
	public static final String FINAL_POSITION = "position";
	public static final String CURRENT_POSITION = "current_position";
	public static final String TOTAL_POSITION = "total_position";
	public static final String GET_POSITION_INFO = "get_position_info";
	public static final String GET_CURRENT_POSITION = "get_current_position";
	public static final String FILE_NAME = "file_name";
	public static final String IS_TV_SHOW = "isTvShow";
	
	public static final int PIC_DELAY_TIME = 7000;
	/**
	 * String.format template with three %s values and one %d; file_len is left unquoted, so it
	 * needs an integral argument, and the %s values are inserted without any JSON escaping.
	 */
	public static final String Next_AVTRANSPORTURI_AND_TYPE = "{\"set_next_avtransport_url\":\"%s\",\"type\":\"%s\",\"file_name\":\"%s\",\"file_len\":%d}";
	public static final int DELAY_TIME = 3 * 1000;
	
	public static final String PLAYER_PAUSE = "av_pause";
    public static final String PLAYER_STOP = "av_stop";
    /**
     * Only the start of a JSON object: the caller appends the seek value and the closing brace.
     */
    public static final String PLAYER_SEEK = "{\"seek\":";
    public static final String PLAYER_START = "av_start";
    
    /**
     * The hex codes in this file all have different values, so a handler that receives any of them
     * can tell them apart.
     */
    public static final int MSG_PLAY_NEXT = 0x10000300;  

    public static final int GET_PROGRESSBAR = 0x00000458;
	
	public static final int ON_MEDIA_FLY_EVENT 	= 0x10000001; 
	
	public static final int AV_PLAY  	 = 0x10000003;
	public static final int AV_STOP  	 = 0x10000002;
	public static final int AV_PAUSE 	 = 0x10000004;
	public static final int AV_SEEK 	 = 0x1000000A;
	
	public static final int AV_LOCAL_STOP  = 0x10000201;
	public static final int AV_LOCAL_PLAY  = 0x10000202;
	public static final int AV_LOCAL_PAUSE = 0x10000203;
	public static final int LOCAL_SEEK     = 0x10000204;
	
	public static final int HIDE_ANIMAL      = 0x10000007;
	public static final int SHOW_ANIMAL      = 0x10000006;
	public static final int FILE_FLY_SEEK  	 = 0x10000008;
	public static final int MEDIA_INFO_FOR_SEEK = 0x10000009;
	
	public static final int EDGE_OUT             = 0x7777777;
	public static final int FAILED = 0x6666666;
	public static final int FINISHED = 0x5555555;
	public static final int SUCCESS = 0x4444444;

}
