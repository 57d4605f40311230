/*
 * Rebuilds the channel list from replies that the connected box sends over the live protocol and
 * reports progress to registered listeners. receiveAllProgramsWithGroups clears the parse buffers
 * and asks for area code, area name and program version. A version reply that differs from
 * ProgramManager's version triggers either a single zipped all-programs request or a group request
 * followed by one program request per group, depending on the box's protocol version. Once every
 * part is parsed, ProgramManager builds and saves, and the buffers are emptied. A
 * current-play-service reply then marks the playing group and program, with managerChanged
 * deciding which result code listeners get.
 */
package com.galnovan.boxassistant.tv.live.build;

import com.galnovan.boxassistant.BoxInfo;
import com.galnovan.boxassistant.home.ConnectionManager;
import com.galnovan.boxassistant.tv.live.LiveCmdParser;
import com.galnovan.boxassistant.tv.live.LiveProtocolHandler;
import com.galnovan.boxassistant.tv.live.ProgramManager;
import com.galnovan.boxassistant.tv.live.RuntimingConfig;
import com.galnovan.boxassistant.tv.live.bean.Program;
import com.galnovan.boxassistant.tv.live.bean.ProgramGroup;
import com.galnovan.boxassistant.utils.Unzip;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance registers itself for seven protocol commands and receives every reply for
 * them through OnProtocolCome, keeping the partial parse in its two lists between replies.
 */
public class ProgramsBuilder implements LiveCmdParser {

    /**
     * Result codes passed to ProgsBuilderListener.notifyBuildResult; failed is sent only from
     * buildFailed, and success from the group, program and current-service paths.
     */
    public static final int NOTIFY_BUILDED_SUCCESS = 0;
    public static final int NOTIFY_NEW_VERSION_NO_NEED_UPDATE = 1;
    public static final int NOTIFY_BUILDED_FAILED = 2;
    public static final int NOTIFY_NEW_VERSION_NEED_UPDATE = 3;
    public static final int NOTIFY_CURRENT_PROG_INFO_NEED_UPDATE = 4;
    public static final int NOTIFY_CURRENT_PROG_INFO_UPDATED = 5;

    /**
     * Created lazily by getInstance; the private constructor performs the command registration, so
     * there is one registration per instance.
     */
    private static ProgramsBuilder gatewayProgsBuilder;
    /**
     * Holds the box's version only after a reply that differed from ProgramManager's version; a
     * matching reply leaves the previous value in place.
     */
    private String newVersion;
    /**
     * Indexed by the box's group_id, so a slot can hold null when an id was missing or a group had
     * no name.
     */
    private ArrayList<ProgramGroup> parsedGroups;
    private ArrayList<Program> parsedPrograms;
    /**
     * Set true after any successful rebuild and set false only when a version reply matches
     * ProgramManager's version, so later current-service replies keep reporting success until
     * then.
     */
    private boolean managerChanged = false;

    /**
     * Counts program_info replies against the number of parsed groups; reset to zero each time a
     * group list with entries arrives.
     */
    private int buildGroupCount = 0;
    /**
     * Guarded by this: adding, removing and every notification loop synchronize on the instance.
     */
    private Set<ProgsBuilderListener> builderListeners = new HashSet<ProgsBuilderListener>();

    private ProgramsBuilder() {
        init();
    }

    public static ProgramsBuilder getInstance() {
        if (gatewayProgsBuilder == null) {
            gatewayProgsBuilder = new ProgramsBuilder();
        }
        return gatewayProgsBuilder;
    }

    /**
     * Registers the same seven commands handled in OnProtocolCome and replaces both lists with new
     * empty ones, so calling it again discards any partial parse.
     */
    public boolean init() {
        LiveProtocolHandler.getInstance().registerCmdParser(
                "all_program_info", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "group_info", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "program_info", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "program_version", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "area_code", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "area_name", this);
        LiveProtocolHandler.getInstance().registerCmdParser(
                "current_play_service", this);
        parsedGroups = new ArrayList<ProgramGroup>();
        parsedPrograms = new ArrayList<Program>();

        return true;
    }

    public synchronized void addBuilderListener(ProgsBuilderListener builderListener) {
        builderListeners.add(builderListener);
    }

    public synchronized void removeBuilderListener(ProgsBuilderListener builderListener) {
        builderListeners.remove(builderListener);
    }

    @Override
    public void OnProtocolCome(String command, String data) {

        // No success is sent from this branch; the requested current play service reply reports
        // it, because managerChanged is set true before that request goes out.
        if (command.equals("all_program_info")) {
            // The payload arrives zipped. A payload that fails to parse is discarded and reported
            // as a failed build.
            String recvInfo = Unzip.unzip(data);
            if (!parseAllProgramWithGroupInfo(recvInfo)) {
                buildFailed();
                return;
            }
            // Build and save run while the parsed lists are still filled; complete() empties them
            // only afterwards.
            ProgramManager.getInstance().build();
            ProgramManager.getInstance().saveResult();
            complete();
            managerChanged = true;
            requestCurrentService();
        }
        if (command.equals("group_info")) {
            //获取频道列表分组信息
            // A group reply that fails to parse is discarded and reported as a failed build.
            if (!parseAllGroups(data)) {
                buildFailed();
                return;
            }
            // Zero groups means there are no program requests to wait for, so the build finishes
            // here without any program_info reply.
            if (parsedGroups.size() == 0) {
                /*
                 * 设置频道列表是无分组信息的 方便显示
                 */
                ProgramManager.getInstance().build();
                ProgramManager.getInstance().saveResult();
                complete();
                managerChanged = true;
                /*
                 * 说明频道列表有更新 通知监听者
				 */
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_BUILDED_SUCCESS);
                        }
                    }
                }
                return;
            }
            /*
             * 有分组
             * 发送了获取频道列表分组信息命令
			 */

            buildGroupCount = 0;
            //根据每个组的信息 发送获取每个分组的频道列表信息 parsedGroups().size() 获取组数
            for (int i = 0; i < parsedGroups.size(); i++) {
                // Requests are sent by position, 0 up to size-1, including positions whose group
                // is null; each reply is counted in the program_info branch.
                requestProgramInfo(i);
            }
        }

        if (command.equals("program_info")) {
            //解析分组的节目列表
            parsePrograms(data);
            // Every reply counts, whether or not parsePrograms accepted it. With 3 groups, the
            // third reply makes the count 3 and starts the build.
            buildGroupCount++;
            if (buildGroupCount >= parsedGroups.size()) {
                ProgramManager.getInstance().build();
                ProgramManager.getInstance().saveResult();
                complete();
                managerChanged = true;
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_BUILDED_SUCCESS);

                        }
                    }
                }
            }
        } else if (command.equals("program_version")) {
            // Null when the reply is not JSON or has no version; null never equals a stored
            // version, so it is handled as needing an update and newVersion becomes null.
            String version = parseProgramVersion(data);
            String mgrVersion = ProgramManager.getInstance().getVersion();

            // A null stored version (nothing built yet) also takes the update branch.
            if (mgrVersion != null && mgrVersion.equals(version)) {
                //频到列表不需要更新
                managerChanged = false;
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_NEW_VERSION_NO_NEED_UPDATE);
                        }
                    }
                }
            } else {
                /*
                 * 当前频道列表需要更新
				 */
                newVersion = version;
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_NEW_VERSION_NEED_UPDATE);
                        }
                    }
                }
				/*
				 * 根据盒子的协议版本判断是否支持获取所有频道列表信息
				 */
                BoxInfo curBox = ConnectionManager.getInstance().getTarget();
                // Boxes reporting protocol version 2000001 or higher get the single all-programs
                // request; older boxes, or no target at all, get the group-by-group sequence.
                if (curBox != null && curBox.protocolVersion >= 2000001L) {
                    LiveProtocolHandler.getInstance().send(
                            "get_all_program_info");
                } else {
                    //获取节目组信息
                    LiveProtocolHandler.getInstance().send(
                            "get_group_info");
                }
            }
        } else if (command.equals("area_code")) {
            parseAreacode(data);
        } else if (command.equals("area_name")) {
            parseAreaName(data);
        } else if (command.equals("current_play_service")) {
            /*
             * 更新频道列表信息 提示用户
			 */
            if (!managerChanged) {
                // Without a fresh rebuild, listeners hear NEED_UPDATE before the current position
                // is applied and UPDATED after it; after a rebuild they hear only success.
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_CURRENT_PROG_INFO_NEED_UPDATE);
                        }
                    }
                }
            }
            parseCurrentService(data);
            if (managerChanged) {
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_BUILDED_SUCCESS);
                        }
                    }
                }
            } else {
                synchronized (this) {
                    if (this.builderListeners != null) {
                        for (ProgsBuilderListener listener : builderListeners) {
                            listener.notifyBuildResult(NOTIFY_CURRENT_PROG_INFO_UPDATED);
                        }
                    }
                }
            }

        }
    }

    /**
     * 获取盒子所有频道列表信息
     */
    public synchronized boolean receiveAllProgramsWithGroups() {
        // Clearing first means any replies from an earlier, unfinished request sequence are
        // discarded before the new sequence starts.
        parsedGroups.clear();
        parsedPrograms.clear();
        LiveProtocolHandler.getInstance().send("get_area_code");
        LiveProtocolHandler.getInstance().send("get_area_name");
        BoxInfo curBox = ConnectionManager.getInstance().getTarget();
        if (curBox != null) {
            // The version request starts the rebuild chain; with no connected target only the area
            // requests are sent.
            requestProgramVersion();
        }
        return true;
    }

    public List<ProgramGroup> getBuildedGroups() {
        // Returns the internal list itself, so callers see later parses and the clearing done by
        // complete().
        return parsedGroups;
    }

    public List<Program> getBuildedPrograms() {
        return parsedPrograms;
    }

    /**
     * 置空频道列表信息
     */
    private void complete() {
        // Called after each successful build and on failure, so the lists are empty between
        // rebuilds.
        parsedGroups.clear();
        parsedPrograms.clear();
    }

    /** Drops what was parsed and tells the listeners that the build failed. */
    private void buildFailed() {
        complete();
        synchronized (this) {
            for (ProgsBuilderListener listener : builderListeners) {
                listener.notifyBuildResult(NOTIFY_BUILDED_FAILED);
            }
        }
    }

    /**
     * Reflects the latest differing version reply, not the version ProgramManager has built.
     */
    public String getVersion() {
        return newVersion;
    }

    private void parseCurrentService(String curService) {
        // comma separated; field 2 is the group index, field 3 the program index
        String[] curInfo = curService.split(",");

        // split never returns null; replies with fewer than four fields are ignored. For "a,b,2,5"
        // the group index is 2 and the program index is 5.
        if (curInfo == null || curInfo.length < 4) {
            return;
        }

        int groupIndex;
        int progIndex;

        try {
            groupIndex = Integer.parseInt(curInfo[2]);
            progIndex = Integer.parseInt(curInfo[3]);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // Group indexes are checked against ProgramManager's published groups, not against this
        // builder's lists, which are already empty after a build.
        if (groupIndex < 0) {
            return;
        }
        List<ProgramGroup> groups = ProgramManager.getInstance().getPubGroups();
        if (groupIndex < groups.size()) {
            ProgramGroup group = groups.get(groupIndex);
            ProgramManager.getInstance().setCurrentPubGroup(group);
            group.setCurrent(progIndex);
        }
        return;
    }

    private String parseProgramVersion(String originalStr) {

        String version = null;
        JSONObject jsonVersion = null;

        try {
            jsonVersion = new JSONObject(originalStr);
            version = jsonVersion.getString("version");
        } catch (JSONException e) {
            version = null;
            e.printStackTrace();
        }

        return version;
    }

    private void requestProgramInfo(int groupId) {
        JSONObject jsonGroupId = new JSONObject();
        try {
            jsonGroupId.put("group_id", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The group id is sent as JSON after a colon, for example get_program_info:{"group_id":1}.
        String data = "get_program_info:"
                + jsonGroupId.toString();
        LiveProtocolHandler.getInstance().send(data);
    }

    public void requestCurrentService() {
        String data = "get_current_play_service";
        LiveProtocolHandler.getInstance().send(data);
    }

    private void requestProgramVersion() {
        String data = "get_program_version";
        LiveProtocolHandler.getInstance().send(data);
    }

    /**
     * Returns null when group_name is missing; any group built here is marked public and system.
     */
    private ProgramGroup constructProgramGroup(JSONObject jsonGroup) {

        ProgramGroup group = new ProgramGroup();

        try {
            group.setName(jsonGroup.getString("group_name"));
            group.setQualifier(ProgramGroup.QUALIFIER_PUB);
            group.setType(ProgramGroup.TYPE_SYSTEM);
        } catch (JSONException e) {
            group = null;
        }

        return group;

    }

    // 通过JSONObject得到Program
    private Program constructProgram(JSONObject jsonProgram) {

        // Returns null if any of the four fields is missing or has the wrong type, and the caller
        // skips that program.
        Program program = new Program();

        try {
            program.setName(jsonProgram.getString("service_name"));
            program.setTsId(jsonProgram.getInt("ts_id"));
            program.setServiceId(jsonProgram.getInt("service_id"));
            program.setLogicNum(jsonProgram.getInt("logic_id"));
        } catch (JSONException e) {
            e.printStackTrace();
            program = null;
        }

        return program;
    }

    private Program getProgramFromProgramsArray(int index) {
        if (index < 0 || index >= parsedPrograms.size()) {
            return null;
        }
        return parsedPrograms.get(index);
    }

    /**
     * Linear scan matching both ts_id and service_id, so each lookup costs one pass over the
     * programs parsed so far.
     */
    private Program getProgramFromProgramsArray(int tsId, int srvId) {

        Program program;

        Iterator<Program> iterator = parsedPrograms.iterator();
        while (iterator.hasNext()) {
            program = iterator.next();
            if (tsId == program.getTsId() && srvId == program.getServiceId()) {
                return program;
            }
        }

        return null;
    }

    /**
     * Appends to parsedGroups without clearing it; clearing is left to
     * receiveAllProgramsWithGroups and complete(). Returns false on malformed JSON or an entry
     * without group_id, which the caller reports as a failed build.
     */
    private synchronized boolean parseAllGroups(String groupsJson) {

        boolean result = false;

        try {
            JSONObject jsonObjectGroup = new JSONObject(groupsJson);
            JSONArray groupArray = jsonObjectGroup
                    .getJSONArray("groups");
            ProgramGroup[] groups = new ProgramGroup[groupArray.length()];
            for (int i = 0; i < groupArray.length(); ++i) {
                //获取每组的具体信息 ：组id分组名称等
                JSONObject jsonGroup = groupArray.getJSONObject(i);
                ProgramGroup progGroup = constructProgramGroup(jsonGroup);
                int id = jsonGroup.getInt("group_id");
                // Each group is placed at its group_id, in any order. An id outside the number
                // of groups is skipped, and unfilled slots stay null.
                if (id < 0 || id >= groups.length) {
                    continue;
                }
                // parsedGroups存放的是每组的零碎信息 并没有包含相关频道列表信息
                //在 id 位置插入progGroup
                groups[id] = progGroup;
            }
            // Example: three entries with ids 2, 0 and 5 give a length-3 array, id 5 is dropped,
            // and parsedGroups becomes g0, null, g2.
            for (int i = 0; i < groups.length; ++i) {
                parsedGroups.add(groups[i]);
            }
            result = true;
        } catch (JSONException e) {
            result = false;
        }

        return result;
    }

    /**
     * Adds one group's programs; returns false for malformed JSON, an out-of-range group_id, or a
     * null slot, and those replies add nothing.
     */
    private synchronized boolean parsePrograms(String infoJson) {

        boolean result = false;
        JSONObject jObject;
        JSONArray jsonArray;

        try {
            jObject = new JSONObject(infoJson);

            jsonArray = jObject.getJSONArray("progs");
            int groupId = jObject.getInt("group_id");

            if (groupId < 0 || groupId >= parsedGroups.size()) {
                return false;
            }
            ProgramGroup group = parsedGroups.get(groupId);
            if (group == null) {
                return false;
            }

            for (int i = 0; i < jsonArray.length(); ++i) {

                JSONObject jsonProgram = jsonArray.getJSONObject(i);
                int tsId = jsonProgram.getInt("ts_id");
                int serviceId = jsonProgram.getInt("service_id");

                // A program already seen in another group is reused and added to this group as
                // well, and it keeps the stbGroupId of the first group that listed it.
                Program program = getProgramFromProgramsArray(tsId, serviceId);
                if (program == null) {
                    program = constructProgram(jsonProgram);
                    if (program == null) {
                        continue;
                    }
                    program.setStbGroupId(groupId);
                    parsedPrograms.add(program);
                }
                group.addProgram(program);
                group.setType(ProgramGroup.TYPE_SYSTEM);
            }
            result = true;
        } catch (JSONException e) {
            result = false;
        }

        return result;
    }

    /**
     * Parses both top-level arrays in one pass and returns false if any required key is missing,
     * leaving whatever was appended before the exception in the lists.
     */
    private boolean parseAllProgramWithGroupInfo(String infoJson) {

        boolean result = false;
        JSONObject jsonObjectALL;
        JSONArray jsonGroupArray;
        JSONArray jsonProgInfosArray;

        try {
            jsonObjectALL = new JSONObject(infoJson);
            jsonGroupArray = jsonObjectALL.getJSONArray("groups");
            jsonProgInfosArray = jsonObjectALL
                    .getJSONArray("progs");

            // 第一步先把progInfo中的parsedPrograms解析出来
            Program[] progs = new Program[jsonProgInfosArray.length()];

            // Programs are placed by sort_index. With three entries whose sort_index values are 0,
            // 2 and 7, slot 1 stays empty, 7 is dropped, and two programs are added.
            for (int i = 0; i < jsonProgInfosArray.length(); ++i) {
                JSONObject progitem = jsonProgInfosArray.getJSONObject(i);
                int index = progitem
                        .getInt("sort_index");
                Program program = constructProgram(progitem);
                // 将解析出的parsedPrograms进行排序
                if (program != null && index >= 0 && index < progs.length) {
                    progs[index] = program;
                }
            }

            // 将sort过的parsedPrograms存在parsedPrograms中
            for (int i = 0; i < progs.length; ++i) {
                if (progs[i] != null) {
                    parsedPrograms.add(progs[i]);
                }
            }

            // 解析出parsedGroups
            ProgramGroup[] groupArray = new ProgramGroup[jsonGroupArray
                    .length()];

            for (int i = 0; i < jsonGroupArray.length(); ++i) {
                JSONObject jsonGroup = jsonGroupArray.getJSONObject(i);

                // 解析出每个group中的组信息
                int groupIndex = jsonGroup.getInt("group_id");
                // The id is checked before the group is built, so an out-of-range entry is skipped
                // even if it has a name.
                if (groupIndex < 0 || groupIndex >= groupArray.length) {
                    continue;
                }
                ProgramGroup group = constructProgramGroup(jsonGroup);
                groupArray[groupIndex] = group;

                // 从paresdProg中得到group内的各个program信息
                if (group != null) {
                    JSONArray jsonArray = jsonGroup
                            .getJSONArray("progs");

                    // 将与group相关的parsedPrograms进行排序 最后加入到group中去
                    Program[] groupProgs = new Program[jsonArray.length()];
                    for (int j = 0; j < jsonArray.length(); ++j) {
                        JSONObject jsonProgram = jsonArray.getJSONObject(j);
                        int index = jsonProgram
                                .getInt("prog_index");
                        int sortIndex = jsonProgram.getInt("sort_index");

                        // prog_index is looked up in the sort_index slots filled above, so empty
                        // slots do not shift it. The program pass must run before this group pass.
                        Program program = (index >= 0 && index < progs.length) ? progs[index] : null;
                        if (program != null && sortIndex >= 0
                                && sortIndex < groupProgs.length) {
                            groupProgs[sortIndex] = program;
                        }
                    }
                    // Programs enter the group in sort_index order; empty slots are skipped, so a
                    // group can hold fewer programs than its list named.
                    for (int k = 0; k < groupProgs.length; ++k) {
                        if (groupProgs[k] != null) {
                            group.addProgramSlient(groupProgs[k]);
                        }
                    }
                    group.setType(ProgramGroup.TYPE_SYSTEM);
                }
            }
            for (int i = 0; i < groupArray.length; ++i) {
                parsedGroups.add(groupArray[i]);
            }
            result = true;
        } catch (JSONException e) {
            result = false;
        }

        return result;
    }

    /**
     * An empty area code is not stored, leaving the earlier configured code in place; the boolean
     * result is not read by OnProtocolCome.
     */
    private boolean parseAreacode(String data) {

        boolean result = true;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(data);
            String areaCode = jsonObject.getString("area_code");
            if (!areaCode.equals("")) {
                RuntimingConfig.setAreaCode(areaCode);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    private boolean parseAreaName(String data) {

        boolean result = true;
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject(data);
            String areaName = jsonObject.getString("area_name");
            String configName = RuntimingConfig.getAreaName();
            // Writes only when the name differs from the configured one; an empty name is stored
            // like any other value.
            if (!areaName.equals(configName)) {
                RuntimingConfig.setAreaName(areaName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        return result;
    }

    /**
     * Receives the NOTIFY_ codes above while the builder holds its own lock.
     */
    public interface ProgsBuilderListener {
        public void notifyBuildResult(int state);
    }
}
