/*
 * Stand-in EPG server (epg.tvguide.example, egpManageAction.do): each channel it knows (ts_id,
 * service_id) has a list of show names aired in turn, one an hour from midnight; queryTimeChannel gives
 * the event on air at "time" and the next two, queryDayChannel one day, queryChannel seven days.
 */
package stubs.cloud;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class EpgServer implements StandInCloud.Action {

    public final Map<String, String[]> shows = new ConcurrentHashMap<String, String[]>();

    public static EpgServer on(StandInCloud cloud) {
        EpgServer s = new EpgServer();
        for (String m : new String[] {"queryTimeChannel", "queryDayChannel", "queryChannel"}) {
            cloud.on("/egpManageAction.do", m, s);
        }
        return s;
    }

    public EpgServer channel(int ts, int sid, String... names) {
        shows.put(ts + "/" + sid, names);
        return this;
    }

    public void handle(StandInCloud.Request req, StandInCloud.Response res) throws IOException {
        String[] names = shows.get(req.param("tsID") + "/" + req.param("serviceID"));
        Calendar from = Calendar.getInstance();
        int hours = 24 * 7;
        try {
            if ("queryTimeChannel".equals(req.param("method"))) {
                from.setTime(new SimpleDateFormat("yyyyMMddHHmm").parse(req.param("time")));
                hours = 3;
            } else if ("queryDayChannel".equals(req.param("method"))) {
                from.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(req.param("date")));
                hours = 24;
            }
        } catch (ParseException e) {
            res.code = 400;
            return;
        }
        if ("queryChannel".equals(req.param("method"))) {
            from.set(Calendar.HOUR_OF_DAY, 0);
        }
        from.set(Calendar.MINUTE, 0);
        from.set(Calendar.SECOND, 0);
        List<String> rows = new ArrayList<String>();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (int h = 0; names != null && h < hours; h++) {
            int slot = from.get(Calendar.DAY_OF_YEAR) * 24 + from.get(Calendar.HOUR_OF_DAY);
            String name = names[slot % names.length];
            rows.add("{\"tsID\":" + req.param("tsID") + ",\"serviceID\":" + req.param("serviceID") + ",\"eventID\":" + slot
                    + ",\"duration\":3600,\"age\":0,\"referenceServiceID\":0,\"eventName_zh\":\"" + name
                    + "\",\"eventName_en\":\"" + name + "\",\"description\":\"\",\"beginTime\":\""
                    + fmt.format(from.getTime()) + "\"}");
            from.add(Calendar.HOUR_OF_DAY, 1);
        }
        res.text("{\"rows\":" + rows + "}");
    }

    /** The show on air at a time on a channel (as the server's schedule has it). */
    public String showAt(int ts, int sid, Date time) {
        Calendar c = Calendar.getInstance();
        c.setTime(time);
        String[] names = shows.get(ts + "/" + sid);
        return names[(c.get(Calendar.DAY_OF_YEAR) * 24 + c.get(Calendar.HOUR_OF_DAY)) % names.length];
    }
}
