/*
 * Routes home-safety text lines between ProtocolHub and the app under the module name
 * "home_safty". Incoming lines reach OnProtocolCome and are split into a command and the text
 * after its first colon. They go first to processCommand, which turns scan start and stop notices
 * into calls on each registered HomeSafetyScanListener; any other command goes to the single
 * HomeSafetyCommandParser registered for it, if there is one. Outgoing lines are built as
 * "command" or "command:{json}" and sent under the same module name, and both registries are
 * guarded by locking on the collection itself.
 */
package com.galnovan.boxassistant.security.bledevice;

import com.galnovan.boxassistant.ALog;
import com.galnovan.boxassistant.ProtocolHandler;
import com.galnovan.boxassistant.ProtocolHub;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeSafetyCommandHandler implements ProtocolHandler {
    /**
     * Holds one parser per command string, so registering the same command again replaces the
     * earlier parser.
     */
    private HashMap<String, HomeSafetyCommandParser> commandParsers = new HashMap<String, HomeSafetyCommandParser>();
    /**
     * Because this is a set, registering the same listener twice keeps one entry, and that
     * listener is called once per event.
     */
    private HashSet<HomeSafetyScanListener> mScanListeners = new HashSet<HomeSafetyScanListener>();
    private static HomeSafetyCommandHandler homeSafetyCommandHandler;

    private HomeSafetyCommandHandler() {
        ProtocolHub.getInstance().setModuleHandler("home_safty", this);
    }

    /**
     * The first call creates the instance and with it the ProtocolHub registration, so inbound
     * lines reach this handler only after getInstance has run once.
     */
    public static HomeSafetyCommandHandler getInstance() {
        if (homeSafetyCommandHandler == null) {
            homeSafetyCommandHandler = new HomeSafetyCommandHandler();
        }
        return homeSafetyCommandHandler;
    }

    public interface HomeSafetyScanListener {
        public void onLeScanStart();
        public void onLeScanStop();
    }

    public void registerScanListener(HomeSafetyScanListener scanListener) {
        synchronized (mScanListeners) {
            mScanListeners.add(scanListener);
        }
    }

    public void removeScanListener(HomeSafetyScanListener scanListener) {
        synchronized (mScanListeners) {
            mScanListeners.remove(scanListener);
        }
    }

    public static interface HomeSafetyCommandParser {
        public boolean onCommandCome(String cmd, String data);
    }

    public void registerCmdParser(String cmd, HomeSafetyCommandParser cmdParser) {
        synchronized (commandParsers) {
            commandParsers.put(cmd, cmdParser);
        }
    }

    public void removeCmdParser(String cmd) {
        synchronized (commandParsers) {
            commandParsers.remove(cmd);
        }
    }

    private boolean processCommand(String cmd, String data) {
        boolean processed = false;
        // Returns true only for LE_SCAN_STARTED and LE_SCAN_STOPPED. Listeners run while the set
        // is being iterated, so a callback must not register or remove listeners, or the iterator
        // throws ConcurrentModificationException.
        if (HomeSafetyCommand.LE_SCAN_STARTED.equals(cmd)) {
            synchronized (mScanListeners) {
                Iterator<HomeSafetyScanListener> iterator = mScanListeners.iterator();
                while (iterator.hasNext()) {
                    HomeSafetyScanListener listener = iterator.next();
                    listener.onLeScanStart();
                }
            }
            processed = true;
        } else if (HomeSafetyCommand.LE_SCAN_STOPPED.equals(cmd)) {
        	System.out.println("###################### le scan stopped");
            synchronized (mScanListeners) {
                Iterator<HomeSafetyScanListener> iterator = mScanListeners.iterator();
                while (iterator.hasNext()) {
                    HomeSafetyScanListener listener = iterator.next();
                    listener.onLeScanStop();
                }
            }
            processed = true;
        }
        return processed;
    }


    @Override
    public void OnProtocolCome(String cmdAndData) {
        ALog.i("HomeSafetyCommandHandler", "cmdAndData:"+cmdAndData);
        String cmd;
        String data = "";
        // For example, "found_doors:{"k":"a:b"}" gives cmd "found_doors", and taking the substring
        // after cmd.length()+1 gives data {"k":"a:b"}, keeping colons inside the JSON that split
        // would have cut.
        String[] value = cmdAndData.split(":");
        // split drops trailing empty strings, so only a line made of colons, such as ":", gives an
        // empty array and is ignored; "cmd:" gives just ["cmd"] and leaves data empty.
        if (value.length == 0)
            return;
        cmd = value[0];
        if (value.length != 1) {
            data = cmdAndData.substring(cmd.length() + 1, cmdAndData.length());
        }

        if (!processCommand(cmd, data)) {
            synchronized (commandParsers) {
                HomeSafetyCommandParser parser = commandParsers.get(cmd);
                // The map is looked up with cmd untrimmed, but the parser receives cmd.trim(), so
                // a command with surrounding spaces only reaches a parser registered with those
                // spaces. The parser runs with commandParsers locked, and its boolean result is
                // ignored.
                if (parser != null)
                    parser.onCommandCome(cmd.trim(), data);
            }
        }
    }

    private String buildCmd(String command, HashMap<String, String> data) {
        // For example, ("delete_door", {"id":"7"}) becomes delete_door:{"id":"7"}, while a null or
        // empty map gives the bare command; a JSONException returns null, which send treats as
        // nothing to send.
        if (data == null || data.size() == 0)
            return command;
        JSONObject jobj = new JSONObject();
        try {
            Iterator<Map.Entry<String, String>> it = data.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> pairs = it.next();
                jobj.put(pairs.getKey(), pairs.getValue());
            }
        } catch (JSONException e) {
            return null;
        }
        return command + ":" + jobj.toString();
    }

    public void send(String command, HashMap<String, String> data) {
        String cmdAndData = buildCmd(command, data);
        if (cmdAndData != null) {
        	ALog.i("", "##############send cmdAndData = "+cmdAndData);
            ProtocolHub.getInstance().send("home_safty", cmdAndData);
        }
    }

    /**
     * Sends the line as given, without building JSON, so the caller owns the command:data format.
     */
    public void send(String cmdAndData) {
        ALog.i("", "send cmdAndData = "+cmdAndData);
        ProtocolHub.getInstance().send("home_safty", cmdAndData);
    }
    /**
     * Listeners learn about the scan only when LE_SCAN_STARTED or LE_SCAN_STOPPED comes back
     * through OnProtocolCome, not from this call.
     */
    public void startLeScan() {
        send(HomeSafetyCommand.START_LE_SCAN);
    }

    public void stopLeScan() {
        send(HomeSafetyCommand.STOP_LE_SCAN);
    }
}
