/*
 * Sends named analytics events through MobclickAgent. init stores the context and must run before
 * any track method, because each of them passes that stored context to onEvent and uses the event
 * name as both the event id and its value.
 */
package com.ixnonex.shidishui.statics;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;

public class StaticsManager {
	private static Context sContext = null;
	public static final String EVENT_DOWNLOAD_RECOMMEND_GAME = "download_recommed_game";
	public static final String EVENT_START = "start_game";
	public static final String EVENT_RESTART = "again_game";
	public static final String EVENT_BACK = "back_game";
	public static final String EVENT_GAME_INSTRUCTION = "game_instruction";
	public static final String EVENT_UNDERSTAND_NEWGAME = "understand_newgame";
	public static final String EVENT_SILENT_NEWGAME = "silent_newgame";
	public static void  init(Context context) {
		sContext = context;
		 // Turns on per-activity duration tracking and fetches online configuration for the given
		 // context.
		 MobclickAgent.openActivityDurationTrack(true);
		 MobclickAgent.updateOnlineConfig(context);
	}
	public static void trackStart(){
		MobclickAgent.onEvent(sContext, EVENT_START,EVENT_START);
	}
	public static void  trackReStart() {
		MobclickAgent.onEvent(sContext, EVENT_RESTART,EVENT_RESTART);
	}
	public static void trackBack() {
		MobclickAgent.onEvent(sContext, EVENT_BACK,EVENT_BACK);
	}
	/**
	 * Sends the recommended-game download event.
	 */
	public static void trackloading() {
		MobclickAgent.onEvent(sContext, EVENT_DOWNLOAD_RECOMMEND_GAME,EVENT_DOWNLOAD_RECOMMEND_GAME);
	}
	public static void trackInstruction() {
		MobclickAgent.onEvent(sContext, EVENT_GAME_INSTRUCTION,EVENT_GAME_INSTRUCTION);
	}
	public static void trackUnderstand() {
		MobclickAgent.onEvent(sContext, EVENT_UNDERSTAND_NEWGAME,EVENT_UNDERSTAND_NEWGAME);
	}
	public static void trackSilent() {
		MobclickAgent.onEvent(sContext, EVENT_SILENT_NEWGAME,EVENT_SILENT_NEWGAME);
	}
}
