/*
 * Callback contract for receiving results grouped by year, month or week, each delivered as an
 * insertion-ordered map from integer key to result, together with a position.
 */
package com.galnovan.boxassistant.healthy.scale.user.services;

import com.galnovan.boxassistant.healthy.scale.user.bean.UserResult;

import java.util.LinkedHashMap;

public interface IResultHistoryListener {
	public void onResultByYear(int preYearPos, LinkedHashMap<Integer, UserResult> resultMap);
	public void onResultByMonth(int pos, LinkedHashMap<Integer, UserResult> resultMap);
	public void onResultByWeek(int pos, LinkedHashMap<Integer, UserResult> resultMap);
}
