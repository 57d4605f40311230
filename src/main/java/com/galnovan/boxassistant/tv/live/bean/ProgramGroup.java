/*
 * Keeps an ordered list of Program objects with a cursor (curindex) for stepping through channels.
 * It changes the list under the group's lock, and most edits reset type to TYPE_USER. addProgram,
 * delProgram and move report changes to the ProgramManager singleton, with a public or private
 * flag chosen by the qualifier. The lookups by logic number use binary search, so they need the
 * list sorted by ascending logic number.
 */
package com.galnovan.boxassistant.tv.live.bean;

import android.os.Bundle;
import android.util.Log;

import com.galnovan.boxassistant.tv.live.ProgManagerNotify;
import com.galnovan.boxassistant.tv.live.ProgramManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ProgramGroup implements Serializable {
	private static final String TAG = "ProgramGroup";
	private static final long serialVersionUID = 1L;
	public static final int TYPE_USER = 0; 	 //用户分组
	public static final int TYPE_NET = 1;    //网络分组
	public static final int TYPE_SYSTEM = 2; //系统分组
	
	/**
	 * Qualifier values; only QUALIFIER_PUB is checked, so any other value, including 0, is
	 * reported as a private group.
	 */
	public static final int QUALIFIER_PRI = 1<<16;//私有分组
	public static final int QUALIFIER_PUB = 1<<17;//公共分组
	
	/**
	 * Cursor into programs. delProgram and clear keep it in range; move and swap do not change it.
	 */
	private int curindex=0;
	private int type = TYPE_USER;
	private int qualifier = 0;
	private String name;
	private CopyOnWriteArrayList<Program> programs = new CopyOnWriteArrayList<Program>();
	private HashMap channelMap = new HashMap();
	
	public ProgramGroup() {
		
	}
	
	public ProgramGroup(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

	/**
	 * Renaming also marks the group as a user group.
	 */
	public void setName(String name) {
		this.name = name;
		type = TYPE_USER;
	}
	
	public int getType() {
		return type;
	}
	
	public int getQualifier() {
		return qualifier;
	}
	
	public void setQualifier(int qualifier) {
		this.qualifier = qualifier;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	synchronized public void addAll(List<Program> progs) {
		programs.addAll(progs);
	}
	
	/**
	 * Returns a copy, so changes to the returned list do not affect the group.
	 */
	synchronized public List<Program> getPrograms() {
		ArrayList<Program> progs = new ArrayList<Program>();
		progs.addAll(programs);
		return progs;
	}

	synchronized public Program get(int pos) {
		if (pos >= 0 && pos < programs.size()) {
			return programs.get(pos);
		}
		return null;
	}
	
	synchronized public int indexOf(Program p) {
		return programs.indexOf(p);
	}
	
	/**
	 * Empties the list, resets the cursor and type, and sends no notification.
	 */
	synchronized public boolean clear() {
		programs.clear();
		curindex = 0;
		type = TYPE_USER;
		return true;
	}
	
	/**
	 * toPos may equal size, meaning the end. For example, with size 5, moving 1 to 5: after
	 * removal the size is 4, so toPos becomes 4 and the program is appended.
	 */
	synchronized public void move(int fromPos, int toPos) {
		if (fromPos >= 0 && toPos >= 0 && fromPos != toPos) {
			if (fromPos < programs.size() && toPos <= programs.size()) {
				Program prog = programs.get(fromPos);
				programs.remove(fromPos);
				if (toPos > programs.size()) {
					toPos--;
				}
				programs.add(toPos, prog);
				type = TYPE_USER;
				if (qualifier == QUALIFIER_PUB) {
					notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_MOVED_IN_PUB_GROUP, null, null);
				} else {
					notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_MOVED_IN_PRI_GROUP, null, null);
				}
			}
		}
	}
	
	/**
	 * Like addProgram, it rejects a program already present by equals, but it sends no
	 * notification.
	 */
	synchronized public boolean addProgramSlient(Program p) {
		if (programs.contains(p)) {
			Log.i(TAG, "group: " + this.name + " already contains program: " + p);
			return false;
		} else {
			type = TYPE_USER;
			programs.add(p);
			return true;
		}
	}
	
	synchronized public boolean addProgram(Program p) { 
		if (programs.contains(p)) {
			Log.i(TAG, "group: " + this.name + " already contains program: " + p);
			return false;
		}
		programs.add(p);
		type = TYPE_USER;
		Bundle bundle = new Bundle();
		bundle.putSerializable("related_group", ProgramGroup.this);
		if (qualifier == QUALIFIER_PUB) {
			bundle.putSerializable("prog_added_to_pubgroup", p);
			notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_ADDED_TO_PUB_GROUP, bundle, null);
		} else {
			bundle.putSerializable("prog_added_to_prigroup", p);
			notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_ADDED_TO_PRI_GROUP, bundle, null);
		}
		return true;
	}
	
	/**
	 * After a removal the cursor is pulled back to the last index, or to 0 when the list is empty.
	 * The type reset and notification happen whether or not p was present.
	 */
	synchronized public boolean delProgram(Program p) {
		boolean ret = programs.remove(p);
		if (ret) {
			if (curindex >= programs.size()) {
				curindex = programs.size()-1;
			}
			
			if (curindex < 0) {
				curindex = 0;
			}
		}
		type = TYPE_USER;
		Bundle bundle = new Bundle();
		bundle.putSerializable("related_group", ProgramGroup.this);
		if (qualifier == QUALIFIER_PUB) {
			bundle.putSerializable("prog_deleted_from_pubgroup", p);
			notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_DELETED_FROM_PUB_GROUP, bundle, null);
		} else {
			bundle.putSerializable("prog_deleted_from_prigroup", p);
			notifyUpdate(ProgManagerNotify.PROGRAMS_ONE_PROGRAM_DELETED_FROM_PRI_GROUP, bundle, null);
		}
		return ret;
	}

	synchronized public Program getCurrentProgram() {
		// Depends on curindex being in range when the list is not empty.
		return programs.size() == 0 ? null : programs.get(curindex);
	}
	
	/*
	 * 轮到下一个节目
	 */
	synchronized public Program loopNextProgram() {
		if(programs.size() == 0)
			return null;
		
		if(programs.size() == 1)
			return programs.get(0);
		
		// With size 3 and cursor 2, the next index is 0.
		curindex = (curindex+1)%programs.size();
		return programs.get(curindex);
	}
	
	/**
	 * 获取直播列表当前索引
	 * @return
	 */
	synchronized public int getCurrentIndex() {
		return curindex;
	}

	/**
	 * 轮到前一个节目
	 */
	synchronized public Program loopPrevProgram() {
		if(programs.size() == 0)
			return null;
		
		if(programs.size() == 1)
			return programs.get(0);
		
		// Adding the size keeps the value non-negative: cursor 0, size 3 gives (0+3-1)%3 = 2.
		curindex = (curindex+programs.size()-1)%programs.size();
		return programs.get(curindex);		
	}
	
	synchronized public int size() {
		return programs.size();
	}
	
	synchronized public void swap(int position, int selected) {
		if (position != selected) {
			// Swaps without notifying and without moving the cursor.
			if (position < programs.size() && selected < programs.size()) {
				Program progTemp = programs.get(position);
				programs.set(position, programs.get(selected));
				programs.set(selected, progTemp);
				type = TYPE_USER;
			}
		}
	}
	
	synchronized public int loopProgram(int step) {
		int count = programs.size();
		// step must lie in [-count, count-1], so an empty group always returns -1. With count 5,
		// cursor 1 and step -3, the new cursor is (1+5-3)%5 = 3.
		if (count + step < 0 || step >= count) {
			return -1;
		}
		if (count == 1) {
			return 0;
		} else {
			return curindex = (curindex + count + step) % count;
		}
	}
	
	synchronized public Program setCurrent(int index) {
		if (index >=0 && index < programs.size()) {
			curindex = index;
			return programs.get(curindex);
		}
		return null;
	}
	
	/**
	 * Linear scan using equals; returns -1 and leaves the cursor unchanged when prog is absent.
	 */
	synchronized public int setCurrent(Program prog) {
		int index = 0;
		for (; index < programs.size(); index++) {
			Program program = programs.get(index);
			if (program.equals(prog)) {
				curindex = index;
				break;
			}
		}
		return index == programs.size() ? -1 : curindex;
	}
	
	/**
	 * Binary search by logic number: for logic numbers 1, 3, 5, 9 and num 5, it checks index 1
	 * (3), then index 2 (5) and returns it.
	 */
	synchronized public Program getProgramByLogicNum(int num) {
		Program program = null;
		
		int size = programs.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return programs.get(0).getLogicNum() == num ? programs.get(0) : null;
		} else {
			int start = 0;
			int end = programs.size()-1;
			while (start <= end) {
				int sub = (start+end)/2;
				Program prog = programs.get(sub);
				if (prog.getLogicNum() == num) {
					return prog;
				} else if (prog.getLogicNum() > num) {
					end = sub-1;					
				} else {
					start = sub+1;
				}
			}
		}

		return program;
	}
	
	/**
	 * Same search as getProgramByLogicNum, but a match also moves the cursor, except when the
	 * group holds exactly one program.
	 */
	synchronized public Program setCurrentByLogicNum(int num) {
		Program program = null;
		
		int size = programs.size();
		if (size == 0) {
			return null;
		} else if (size == 1) {
			return programs.get(0).getLogicNum() == num ? programs.get(0) : null;
		} else {
			int start = 0;
			int end = programs.size()-1;
			while (start <= end) {
				int sub = (start+end)/2;
				Program prog = programs.get(sub);
				if (prog.getLogicNum() == num) {
					curindex = sub;
					return programs.get(curindex);
				} else if (prog.getLogicNum() > num) {
					end = sub-1;					
				} else {
					start = sub+1;
				}
			}
		}

		return program;
	}	
	
	public void setChannelMap(HashMap map) {
		channelMap = map;
	}
	
	public HashMap getChannelMap() {
		return channelMap;
	}
	
	
	/**
	 * Sends each change to the ProgramManager singleton.
	 */
	private void notifyUpdate(int flags, Bundle extras, Object target) {
		ProgramManager.getInstance().notifyUpdate(flags, extras, target);
	} 
    
}
