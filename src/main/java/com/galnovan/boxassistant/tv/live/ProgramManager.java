/*
 * Keeps one process-wide set of TV programs and program groups for the connected box, split into
 * public, private and user-defined groups, with public and private groups also tracked in a
 * combined groups list. build() refills everything from ProgramsBuilder, restoreInfo() asks
 * ProgManagerPersiste to reload data when the target box id changes, and saveResult() repairs the
 * groups before handing persistence to a background HandlerThread. Both build() and
 * confirmGroupsIntegrity() make sure there is a default group for all channels and a 3D group
 * gathered by program name. Current group indexes and a short history of group and program
 * positions drive navigation, and changes reach listeners through ProgManagerNotify unless
 * notifications are frozen.
 */
package com.galnovan.boxassistant.tv.live;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.tv.live.build.ProgramsBuilder;
import com.galnovan.boxassistant.tv.live.persiste.ProgManagerPersiste;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 节目管理器
 *
 */
public class ProgramManager {
	/**
	 * 公共节目组历史纪录大小
	 */
	private static final int pubHistoryCapacity = 1;
	/**
	 * 用户节目组历史纪录大小
	 */
	private static final int priHistoryCapacity = 2;
	/**
	 * 历史纪录信息
	 *
	 */
	private class HistoryRecord {
		/**
		 * Stored as positions, not references; getPubHistory reads them back against whatever
		 * pubGroups holds at that time.
		 */
		int groupIndex;						//节目组索引
		int programIndex;					//节目索引
	}
	/**
	 * 节目数据管理器的数据接口抽象
	 *
	 */
	private class ProgramManagerData {
		private final static long serialVersionUID = 1L;


		/**
		 * The group for all channels; its program order sets each program's logic number through
		 * resetLogicNumFromAllGroup.
		 */
		ProgramGroup defaultGroup;
		/**
		 * Flat list of every program; addProgram keeps out entries that are already equal to one
		 * in it.
		 */
		CopyOnWriteArrayList<Program> programs;
		/**
		 * Union of public and private groups; addPubGroup and addPriGroup add to it, and the clear
		 * and del methods take groups out of it.
		 */
		CopyOnWriteArrayList<ProgramGroup> groups;

		CopyOnWriteArrayList<ProgramGroup> pubGroups;
		CopyOnWriteArrayList<ProgramGroup> priGroups;
		/**
		 * Groups of TYPE_USER; when a non-user group with the same name is added as public, the
		 * user group is added in its place.
		 */
		CopyOnWriteArrayList<ProgramGroup> userGroups;


		/**
		 * All lists start empty; checkProgramDataSafty recreates any that are null after loading.
		 */
		private ProgramManagerData(){
			programs = new CopyOnWriteArrayList<Program>();
			groups = new CopyOnWriteArrayList<ProgramGroup>();
			pubGroups = new CopyOnWriteArrayList<ProgramGroup>();
			priGroups = new CopyOnWriteArrayList<ProgramGroup>();
			userGroups = new CopyOnWriteArrayList<ProgramGroup>();
		}
	}
	/**
	 * 节目信息更新事件处理机
	 */
	private ProgManagerNotify progManagerNotify;
	private static ProgramManager programManager = null;
	/**
	 * 节目管理器数据
	 */
	private ProgramManagerData programManagerData;
	
	/**
	 * Static and created once by the first constructor call, so every save message runs on this
	 * single background thread.
	 */
	private static HandlerThread handlerThread;
	private static Handler handler;	

	/**
	 * The only message code; saveResult removes pending ones before sending, so a burst of saves
	 * is coalesced into the latest.
	 */
	private static final int MSG_SAVE_RESULT = 1;

	private String version;

	/**
	 * stbId of the box whose data is loaded; restoreInfo skips reloading when the target matches
	 * it.
	 */
	private String currentBoxId;

	/**
	 * Holds at most pubHistoryCapacity records (one), and the oldest is dropped when a new one is
	 * pushed.
	 */
	private CopyOnWriteArrayList<HistoryRecord> pubHistoryRecords;

	private CopyOnWriteArrayList<HistoryRecord> priHistoryRecords;

	/**
	 * Index into pubGroups; reset to 0 by clearPubGroups, clearAllGroups, or when a deletion
	 * leaves it out of range.
	 */
	private int curPubGroup;
	
	private int curPriGroup;

	/**
	 * While true, notifyUpdate drops events instead of queueing them, so nothing is delivered
	 * later on unfreeze.
	 */
	private boolean notifyfreeze = false;

	private static final String ALLTV_GROUP = "全部频道";
	
	private static final String ALLTV_NAME = "全部|(?<![A-Za-z])(?:All|ALL|all)(?![A-Za-z])|所有";

	/**
	 * The handler is set up before the data lists, and restoreInfo runs last because it clears and
	 * fills those lists.
	 */
	private ProgramManager() {
		progManagerNotify = ProgManagerNotify.getInstance();
		if (handlerThread == null) {
			handlerThread = new HandlerThread("programManagerThread");
			handlerThread.start();
		}
		
		if (handler == null) {
			// Runs persisteProgManager on the background thread with the manager instance carried
			// in msg.obj.
			handler = new Handler(handlerThread.getLooper()){
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == MSG_SAVE_RESULT) {
						ProgManagerPersiste.persisteProgManager((ProgramManager) msg.obj);
					}
				}
			};
		}
		
		programManagerData = new ProgramManagerData();
		pubHistoryRecords = new CopyOnWriteArrayList<ProgramManager.HistoryRecord>();
		priHistoryRecords = new CopyOnWriteArrayList<ProgramManager.HistoryRecord>();
		
	    // Returns early and leaves the lists empty when there is no target box yet.
	    restoreInfo();
	}
	

	/**
	 * 单例节目管理器
	 * @return
	 */
	public static ProgramManager getInstance(){
		// Created on first call; construction may already load saved data for the current box.
		if(programManager == null){
			programManager = new ProgramManager();
		}
		
		return programManager;
	}

	/**
	 * Recreates any list left null so later code can use all five lists without null checks.
	 */
	private void checkProgramDataSafty(){
		if(programManagerData.programs == null){
			programManagerData.programs = new CopyOnWriteArrayList<Program>();
		}
		if(programManagerData.groups == null){
			programManagerData.groups = new CopyOnWriteArrayList<ProgramGroup>();
		}
		if(programManagerData.pubGroups == null){
			programManagerData.pubGroups = new CopyOnWriteArrayList<ProgramGroup>();
		}
		if(programManagerData.priGroups == null){
			programManagerData.priGroups = new CopyOnWriteArrayList<ProgramGroup>();
		}
		if(programManagerData.userGroups == null){
			programManagerData.userGroups = new CopyOnWriteArrayList<ProgramGroup>();
		}
	}

	/**
	 * 恢复保存的节目信息
	 */
	public void restoreInfo(){
		// No target or no stbId means nothing to load; the same stbId means this box's data is
		// already in memory.
		BoxInfo bi = ConnectionManager.getInstance().getTarget();
		if(bi == null || bi.stbId == null) {
			return;
		}

		if(bi.stbId.equals(currentBoxId)){
			return;
		}


		currentBoxId = bi.stbId;

		// Old box data is cleared before loading, so a failed load leaves empty lists rather than
		// another box's programs.
		clearPubGroups();
		clearPriGroups();
		programManagerData.programs.clear();
		
		boolean result = ProgManagerPersiste.transisentProgManager(this, ProgramGroup.class);
		// Groups are repaired only after a successful load.
		if (result){
			confirmGroupsIntegrity();
		}

		checkProgramDataSafty();
		
	}
	
	/**
	 * Repairs the public groups in order: default group, user groups, type fixes, then the 3D
	 * group.
	 */
	private void confirmGroupsIntegrity(){
		// isAllTvGroupExists is called only when there is no default group, and it sets
		// defaultGroup itself when a group name matches ALLTV_NAME.
		if(programManagerData.defaultGroup == null && !isAllTvGroupExists()) {
			ProgramGroup alltvGroup = new ProgramGroup(ALLTV_GROUP);
			alltvGroup.setType(ProgramGroup.TYPE_SYSTEM);
			programManagerData.defaultGroup = alltvGroup;
			resetLogicNumFromAllGroup();
			addPubGroup(alltvGroup);
		}
		
		// Each user group is put back among the public groups; addPubGroup skips ones already
		// there.
		if (programManagerData.userGroups.size() > 0) {
			Iterator<ProgramGroup> iterator = programManagerData.userGroups.iterator();
			while (iterator.hasNext()) {
				ProgramGroup usrGroup = iterator.next();
				addPubGroup(usrGroup);
			}
		}
		
		// A public TYPE_USER group whose name matches ALLTV_NAME becomes TYPE_SYSTEM, and any
		// other is registered in userGroups.
		for (int i=0; i<programManagerData.pubGroups.size(); ++i){
			ProgramGroup group = programManagerData.pubGroups.get(i);
			if (group.getType() == ProgramGroup.TYPE_USER){
				// ALLTV_NAME is an alternation matched with find(): "全部频道" matches "全部" and
				// "All Sports" matches "All", but "Football" does not, as "All" must not touch
				// another Latin letter.
				Pattern pattern = Pattern.compile(ALLTV_NAME);
				Matcher matcher = pattern.matcher(group.getName());
				if (matcher.find()){
					//为默认组
					group.setType(ProgramGroup.TYPE_SYSTEM);
				}else{
					//添加到用户自定义组
					if (!programManagerData.userGroups.contains(group))
						programManagerData.userGroups.add(group);
				}
			}
		}

		// The 3D group is filled only when missing or empty; a program named "Movie 3d HD" is
		// picked, one named "Movie HD" is not.
		ProgramGroup x3dGroup = getPubGroup("3D");
		if (x3dGroup==null || x3dGroup.size()==0){
			ArrayList<Program> x3dProgs = new ArrayList<Program>();
			for (Iterator<Program> iter = programManagerData.programs.iterator();iter.hasNext() ;){
				Program prog = iter.next();
				if (prog.getName()!=null && (prog.getName().contains("3D") || prog.getName().contains("3d"))){
					x3dProgs.add(prog);
				}
			}

			if (x3dProgs.size()>0){
				if (x3dGroup == null){
					x3dGroup = new ProgramGroup("3D");
					x3dGroup.setType(ProgramGroup.TYPE_SYSTEM);
					addPubGroup(x3dGroup);
				}
				x3dGroup.addAll(x3dProgs);
			}
		}
	}
	
	/**
	 * Scans public groups in order; the first whose name matches ALLTV_NAME becomes the default
	 * group and its programs are renumbered, otherwise defaultGroup is left unchanged.
	 */
	private boolean isAllTvGroupExists(){
		for (int i=0; i<programManagerData.pubGroups.size(); ++i){
			ProgramGroup progGroup = programManagerData.pubGroups.get(i);
			Pattern pattern = Pattern.compile(ALLTV_NAME);
			Matcher matcher = pattern.matcher(progGroup.getName());
			if (matcher.find()){
				programManagerData.defaultGroup = progGroup;
				resetLogicNumFromAllGroup();
				return true;
			}
		}
		return false;
	}

	/**
	 * Logic numbers are 1-based positions in the default group, so the third program gets 3.
	 */
	private void resetLogicNumFromAllGroup(){
		if (programManagerData.defaultGroup != null){
			for (int i=0; i<programManagerData.defaultGroup.getPrograms().size(); ++i){
				programManagerData.defaultGroup.getPrograms().get(i).setLogicNum(i+1);
			}
		}
	}
	
	/**
	 * 保存节目数据管理器内容
	 */
	public void saveResult(){
		//check current target is  what
		BoxInfo boxInfo = ConnectionManager.getInstance().getTarget();
		// Records the current box so a later restoreInfo for it does not reload over data just
		// saved.
		if (boxInfo != null)
			currentBoxId = boxInfo.stbId;

		//add default group to pubgroup
		confirmGroupsIntegrity();
		
		// Drops any pending save; the new message carries this instance to the handler thread.
		handler.removeMessages(MSG_SAVE_RESULT);
		Message msg = handler.obtainMessage();
		msg.what = MSG_SAVE_RESULT;
		msg.obj = this;
		handler.sendMessage(msg);
	}

	/**
	 * 获取当前播放的公共分组
	 * @return
	 */
	public int getCurrentPubGroupIndex(){
		return curPubGroup;
	}

	/**
	 * 获取当前播放的公共分组
	 * @return
	 */
	public ProgramGroup getCurrentPubGroup(){
		// Returns null with no public groups; otherwise curPubGroup is used as is.
		if (programManagerData.pubGroups.size()==0) return null;
		return programManagerData.pubGroups.get(curPubGroup);
	}
	
	/**
	 * Matches by identity after the contains check; a group not in the list leaves curPubGroup
	 * unchanged.
	 */
	public void setCurrentPubGroup(ProgramGroup group){
		if (programManagerData.pubGroups.contains(group)){
			for (int i=0; i<programManagerData.pubGroups.size(); ++i){
				if (programManagerData.pubGroups.get(i) == group){
					if (curPubGroup != i){
						curPubGroup = i;
					}
					return;
				}
			}
		}
	}

	/**
	 * 刷新用户自定义节目列表
	 */
	private void refreshUsrGroups(){
		// Each user-group program is swapped for the rebuilt program with the same serviceId and
		// tsId, or removed if none has them; for example a program with tsId 5 and serviceId 101
		// is replaced by the new object with those ids.
		Program[] temps = new Program[programManagerData.programs.size()];
		programManagerData.programs.toArray(temps);
		for (int i=0; i<programManagerData.userGroups.size(); ++i){
			ProgramGroup userGroup = programManagerData.userGroups.get(i);
			for (Iterator<Program> iterator = userGroup.getPrograms().iterator(); iterator.hasNext();){
				Program userProgram = iterator.next();
				int index = userGroup.getPrograms().indexOf(userProgram);
				int k=0;
				for (; k<temps.length; ++k){
					Program prog = temps[k];
					if (userProgram.getServiceId() == prog.getServiceId()
							&& userProgram.getTsId() == prog.getTsId()){
						userGroup.getPrograms().set(index, prog);
						break;
					}
				}
				
				//最新的频道列表中不存在的频道从用户分组中移除
				if (k >= temps.length){
					iterator.remove();
				}
			}
		}
	}
	

	/**
	 * 设置节目组与节目列表，并构建列表
	 */
	public void build(){
		// Order matters: listeners hear of the rebuild, the programs are refilled, user groups are
		// refreshed against them, then builder groups, the default group and the 3D group are
		// added before the final notification.
		notifyUpdate(ProgManagerNotify.PROGRAMS_DATABASE_PREPARE_REBUILD, null,null);
		clearPubGroups();
		clearPriGroups();
		programManagerData.programs.clear();
		
		ArrayList<Program> x3dProgs = new ArrayList<Program>();
		List<Program> progs = ProgramsBuilder.getInstance().getBuildedPrograms();
		for (Iterator<Program> progIter = progs.iterator(); progIter.hasNext();) {
			Program prog = progIter.next();
			addProgram(prog);
			if (prog.getName()!=null && (prog.getName().contains("3D") || prog.getName().contains("3d"))){
				x3dProgs.add(prog);
			}
		}

		// Must run after the programs are refilled, so user groups point to the new program
		// objects before groups are added.
		refreshUsrGroups();

		
		
		version = ProgramsBuilder.getInstance().getVersion();
		List<ProgramGroup> groups = ProgramsBuilder.getInstance().getBuildedGroups();
		for (Iterator<ProgramGroup> groupIter = groups.iterator(); groupIter.hasNext();) {
			ProgramGroup group = groupIter.next();
			// A group id the box did not fill leaves a null slot.
			if (group != null)
				addPubGroup(group);
		}
		
		// Sets defaultGroup when a group named like ALLTV_NAME came from the builder; otherwise a
		// new empty system group is created.
		if (!isAllTvGroupExists()){
			ProgramGroup alltvGroup = new ProgramGroup(ALLTV_GROUP);
			alltvGroup.setType(ProgramGroup.TYPE_SYSTEM);
			programManagerData.defaultGroup = alltvGroup;
			resetLogicNumFromAllGroup();
			addPubGroup(alltvGroup);
		}
		
		
		// Unlike confirmGroupsIntegrity, 3D programs are also added to an existing 3D group here.
		if(x3dProgs.size() > 0){
			ProgramGroup x3dGroup = getPubGroup("3D");
			if (x3dGroup == null){
				ProgramGroup newX3dGroup = new ProgramGroup("3D");
				newX3dGroup.setType(ProgramGroup.TYPE_SYSTEM);
				addPubGroup(newX3dGroup);
				newX3dGroup.addAll(x3dProgs);
			}else{
				for (Program tmp : x3dProgs){
					x3dGroup.addProgramSlient(tmp);
				}
			}
		}
		
		notifyUpdate(ProgManagerNotify.PROGRAMS_DATABASE_REBUILD, null,null);
	}

	/**
	 * 获取默认的分组
	 * @return
	 */
	public ProgramGroup getDefaultGroup(){
		return programManagerData.defaultGroup;
	}
	
	public int getDefaultGroupIndex(){
		// -1 when there is no default group, or when indexOf does not find it in pubGroups.
		return programManagerData.defaultGroup==null? -1 : 
			programManagerData.pubGroups.indexOf(programManagerData.defaultGroup);
	}
	
	
	/**
	 * Also empties userGroups and resets both current indexes, then sends PROGRAM_MANAGER_RESET.
	 */
	public void clearAllGroups(){
		programManagerData.defaultGroup = null;
		programManagerData.groups.clear();
		programManagerData.priGroups.clear();
		programManagerData.pubGroups.clear();
		programManagerData.programs.clear();
		programManagerData.userGroups.clear();
		curPubGroup = 0;
        curPriGroup = 0;
		notifyUpdate(ProgManagerNotify.PROGRAM_MANAGER_RESET, null, null);
	}
	

	/**
	 * 获取所有公共可用的节目组
	 * @return
	 */
	public List<ProgramGroup> getPubGroups(){
		// Returns the manager's own list, so callers' changes affect the manager.
		return programManagerData.pubGroups;
	}

	/**
	 * 获取私有节目数据
	 * @param groupName
	 * @return
	 */
	public ProgramGroup getPriGroup(String groupName){
		for (int i=0; i<programManagerData.priGroups.size(); ++i){
			// Exact, case-sensitive name match; the first match wins and null means none.
			if (programManagerData.priGroups.get(i).getName().equals(groupName)){
				return programManagerData.priGroups.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取公共节目数据
	 * @param groupName
	 * @return
	 */
	public ProgramGroup getPubGroup(String groupName){
		for (int i=0; i<programManagerData.pubGroups.size(); ++i){
			if (programManagerData.pubGroups.get(i).getName().equals(groupName)){
				return programManagerData.pubGroups.get(i);
			}
		}
		return null;
	}

	/**
	 * 获取所有分组
	 * @return
	 */
	public List<ProgramGroup> getAllGroups(){
		return programManagerData.groups;
	}

	public List<ProgramGroup> getPriGroups(){
		return programManagerData.priGroups;
	}

	/**
	 * Rejects a group already in the combined list, whether public or private, and otherwise marks
	 * it QUALIFIER_PRI.
	 */
	public boolean addPriGroup(ProgramGroup programGroup){
		if (programManagerData.groups.contains(programGroup)) {
			return false;
		} else {
			programManagerData.groups.add(programGroup);
			ALog.i("pri group add "+programGroup.getName());
			programGroup.setQualifier(ProgramGroup.QUALIFIER_PRI);
			return programManagerData.priGroups.add(programGroup);
		}
	}

	/**
	 * Only public groups leave the combined list; the default group, current index and public
	 * history are reset too.
	 */
	public void clearPubGroups(){
		for (Iterator<ProgramGroup> iterator = programManagerData.pubGroups.iterator(); iterator.hasNext();) {
			ProgramGroup group = iterator.next();
			programManagerData.groups.remove(group);
		}
		programManagerData.pubGroups.clear();
		programManagerData.defaultGroup = null;
		curPubGroup = 0;
		pubHistoryRecords.clear();
	}

	public void clearPriGroups(){
		for (Iterator<ProgramGroup> iterator = programManagerData.priGroups.iterator(); iterator.hasNext();) {
			ProgramGroup group = iterator.next();
			programManagerData.groups.remove(group);
		}
		programManagerData.priGroups.clear();
		curPriGroup = 0;
	}

	private ProgramGroup getGroupFromUsrGroup(String groupName){
		if (programManagerData.userGroups == null || programManagerData.userGroups.size() == 0)
			return null;
		
		for (Iterator<ProgramGroup> iterator = programManagerData.userGroups.iterator(); iterator.hasNext();){
			ProgramGroup group = iterator.next();
			if (group.getName().equals(groupName)){
				return group;
			}
		}
		return null;
	}
	
	/**
	 * For a non-user group, a user group with the same name is added instead, so a builder group
	 * named "Sports" yields the user's "Sports". Returns true when the group is already present.
	 */
	public boolean addPubGroup(ProgramGroup group) {
		boolean added = true;
		if (!programManagerData.pubGroups.contains(group)) {
			ProgramGroup groupTemp = group;
			if (group.getType() != ProgramGroup.TYPE_USER){
				//同名的用户自定义组优先
				ProgramGroup usrGroup = getGroupFromUsrGroup(group.getName());
				if (usrGroup != null){
					groupTemp = usrGroup;
				}
			}else{
				if (!programManagerData.userGroups.contains(group)){
					programManagerData.userGroups.add(group);
				}
			}
			
			if (!programManagerData.pubGroups.contains(groupTemp)){
				if (!programManagerData.groups.contains(groupTemp))
					programManagerData.groups.add(groupTemp);
				groupTemp.setQualifier(ProgramGroup.QUALIFIER_PUB);
				added = programManagerData.pubGroups.add(groupTemp);
			}
		}
		return added;
	}



	/**
	 * Succeeds only when the group leaves both lists; with three groups, current index 2, deleting
	 * one makes the size 2, so the index becomes 0.
	 */
	public boolean delPubGroup(ProgramGroup group) {
		boolean deleted = false;
			if (programManagerData.pubGroups.remove(group)){
				boolean ret = programManagerData.groups.remove(group);
				if (ret){
					deleted = true;
					if (curPubGroup >= programManagerData.pubGroups.size()) {
						curPubGroup = 0;
					}
				}
			}
		
		return deleted;
	}

	/**
	 * Same rules as delPubGroup, applied to the private lists and curPriGroup.
	 */
	public boolean delPriGroup(ProgramGroup programGroup) {
		boolean deleted = false;
		if (programManagerData.priGroups.remove(programGroup)) {
			if (programManagerData.groups.remove(programGroup)){
				deleted = true;
				if (curPriGroup >= programManagerData.priGroups.size()) {
					curPriGroup = 0;
				}
			}
		}
		
		return deleted;
	}


	public void buildDefaultPriGroups(){
	}

	public void buildDefaultPubGroups(){
	}

	/**
	 * 获取所有的公共节目
	 * @return
	 */
	public List<Program> getPubPrograms(){
		// Concatenates in group order, so a program in several groups appears several times.
		List<Program> programs = new ArrayList<Program>();
		for (Iterator<ProgramGroup> iterator = programManagerData.pubGroups.iterator(); iterator.hasNext();) {
			ProgramGroup programGroup = iterator.next();
			programs.addAll(programGroup.getPrograms());
		}
		return programs;
	}

	/**
	 * 将当前节目压入历史纪录中
	 */
	public void pushCurPub2History(){
		// Saves the current group index and program index, dropping the oldest record when full.
		ProgramGroup curGroup = getCurrentPubGroup();
		if (curGroup != null) {
			Program curProgram = curGroup.getCurrentProgram();
			if ( curProgram != null){
				if (pubHistoryRecords.contains(curProgram)){
					return;
				}
				if (pubHistoryRecords.size() >= pubHistoryCapacity) {
					pubHistoryRecords.remove(0);
				}
				HistoryRecord historyRecord = new HistoryRecord();
				historyRecord.groupIndex = curPubGroup;
				historyRecord.programIndex = curGroup.getCurrentIndex();
				pubHistoryRecords.add(historyRecord);
			}
		}
	}

	/**
	 * Only the group index is range-checked; progIndex is stored as given.
	 */
	public void pushPubHistory(int groupIndex, int progIndex){
		if (groupIndex < 0 || groupIndex >= programManagerData.pubGroups.size()){
			return;
		}

		if (pubHistoryRecords.size() >= pubHistoryCapacity){
			pubHistoryRecords.remove(0);
		}
		HistoryRecord historyRecord = new HistoryRecord();
		historyRecord.groupIndex = groupIndex;
		historyRecord.programIndex = progIndex;
		pubHistoryRecords.add(historyRecord);
	}

	/**
	 * 获取历史纪录中的公共节目
	 * @return
	 */
	public ProgramGroup getPubHistory(){
		// Pops the newest record, makes its group current and moves to its program; with capacity
		// one, a second call returns null.
		if (pubHistoryRecords.size() > 0 && programManagerData.pubGroups.size() > 0) {
			HistoryRecord historyRecord = pubHistoryRecords.get(pubHistoryRecords.size()-1);
			pubHistoryRecords.remove(pubHistoryRecords.size()-1);
			ProgramGroup programGroup = programManagerData.pubGroups.get(historyRecord.groupIndex);
			setCurrentPubGroup(programGroup);
			programGroup.setCurrent(historyRecord.programIndex);
			
			return programGroup;
		}else{
			return null;
		}
	}


	/**
	 * 获取所有私有化的节目
	 * @return
	 */
	public List<Program> getPriPrograms(){
		List<Program> programs = new ArrayList<Program>();
		for (Iterator<ProgramGroup> iterator = programManagerData.priGroups.iterator(); iterator.hasNext();) {
			ProgramGroup programGroup = iterator.next();
			programs.addAll(programGroup.getPrograms());
		}
		return programs;
	}


	/**
	 * 获取当前播放的私有分组
	 * @return
	 */
	public int getCurrentPriGroupIndex(){
		return curPriGroup;
	}

	/**
	 * 获取当前播放的私有分组
	 * @return
	 */
	public ProgramGroup getCurrentPriGroup(){
		if (programManagerData.priGroups.size()==0) return null;
        return programManagerData.priGroups.get(curPriGroup);
	}

	/**
	 * Matches by identity; a group not in priGroups leaves curPriGroup unchanged.
	 */
	public void setCurrentPriGroup(ProgramGroup group) {
		if (programManagerData.priGroups.contains(group)){
			for (int i=0; i<programManagerData.priGroups.size(); ++i){
				if (programManagerData.priGroups.get(i) == group){
					if (curPriGroup != i){
						curPriGroup = i;
					}
					return;
				}
			}
		}
	}

	/**
	 * 获取所有的节目表
	 * @return
	 */
	public List<Program> getAllPrograms() {
		return programManagerData.programs;
	}


	/**
	 * Duplicates are detected with equals via contains and return false.
	 */
	public boolean addProgram(Program prog){
		boolean added;
		if(programManagerData.programs.contains(prog)){
			added = false;
		}else{
			programManagerData.programs.add(prog);
			added = true;
		}
		return added;
	}
	/**
	 * 设置版本
	 * @param version
	 */
	public void setVersion(String version){
		this.version = version;
	}

	/**
	 * 获取版本
	 * @return
	 */
	public String getVersion(){
		return version;
	}

	/**
	 * 增加节目信息更新监听者
	 * @param events
	 * @param listener
	 */
	public void addUpdateListener(int events, ProgramUpdateListener listener){
		progManagerNotify.addUpdateListener(events, listener);

	}
	/**
	 * 删除节目信息更新监听者
	 * @param listener
	 */
	public void removeUpdateListener(ProgramUpdateListener listener){
		progManagerNotify.removeUpdateListener(listener);
	}

	/**
	 * 冻结节目更新提醒（在某些节目操作过程中）
	 */
	public synchronized void freezeUpdateNotify(){
		notifyfreeze = true;
	}

	/**
	 * 解冻节目更新提醒
	 */
	public synchronized void unfreezeUpdateNotify(){
		notifyfreeze = false;
	}

	/**
	 * 用通知的方式将节目列表更新信息传播给节目更新监听者
	 * @param type 节目更新事件类型  {@link ProgManagerEvent}
	 * @param bundle 扩展信息内容信息
	 * @param target 与事件相关的对象
	 */
	public void notifyUpdate(int type, Bundle bundle, Object target) {
		// While frozen, events are discarded rather than delivered later.
		if(!notifyfreeze){
			ProgManagerEvent event = new ProgManagerEvent(type, target);
			event.setBundle(bundle);
			progManagerNotify.notify(event);
		}
	}


	/*
	 * 根据tsId与ServiceId获取节目名称
	 */
	public String getProgramNameById(int tsId, int serviceId){
		// Returns the name of the first match across public groups in list order, or null.
		for (int i=0; i<programManagerData.pubGroups.size(); ++i){
			ProgramGroup group = programManagerData.pubGroups.get(i);
			for (Iterator<Program> progIterator = group.getPrograms().iterator(); progIterator.hasNext();){
				Program program = progIterator.next();
				if (program.getTsId() == tsId && program.getServiceId() == serviceId){
					return program.getName();
				}
			}
		}

		return null;
	}

}
