/*
 * Stand-in weather service of op.juhe.cn (GET /onebox/weather/query?cityname=&key=, port 80 as the
 * app's URL says; stubs/hosts maps the name to 127.0.0.1). It keeps the current weather of the cities
 * a run sets and answers {"error_code":0,"result":{"data":{"realtime":{...},"pm25":{...},"weather":[]}}},
 * or error_code 207301 for a city it does not know.
 */
package stubs.cloud;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeatherServer {
    /** city -> {info, temperature, humidity, pm2.5 quality}. */
    private final Map<String, String[]> cities = new ConcurrentHashMap<String, String[]>();

    public static WeatherServer serve(StandInCloud http80) {
        final WeatherServer w = new WeatherServer();
        http80.on("/onebox/weather/query", null, new StandInCloud.Action() {
            public void handle(StandInCloud.Request q, StandInCloud.Response r) throws IOException {
                try {
                    // Only cityname is read; the key parameter is ignored, so any key or none gets
                    // an answer, whereas the real service checks it.
                    r.text(w.answer(q.param("cityname")).toString());
                } catch (JSONException e) {
                    throw new IOException(e);
                }
            }
        });
        return w;
    }

    public void set(String city, String info, int temperature, int humidity, String quality) {
        cities.put(city, new String[] { info, "" + temperature, "" + humidity, quality });
    }

    JSONObject answer(String city) throws JSONException {
        String[] c = city == null ? null : cities.get(city);
        if (c == null) {
            return new JSONObject().put("error_code", 207301).put("reason", "错误的查询城市名");
        }
        // Apart from city_name and the four values given to set, these fields are the same for
        // every city.
        JSONObject realtime = new JSONObject().put("city_name", city).put("time", "08:00:00").put("date", "2024-05-01")
                .put("week", 3).put("moon", "三月廿三")
                .put("weather", new JSONObject().put("info", c[0]).put("temperature", c[1]).put("humidity", c[2]))
                .put("wind", new JSONObject().put("direct", "东风").put("power", "2级"));
        JSONObject pm = new JSONObject().put("curPm", "40").put("pm25", "20").put("pm10", "40").put("level", 1)
                .put("quality", c[3]).put("des", "");
        JSONObject data = new JSONObject().put("realtime", realtime)
                .put("pm25", new JSONObject().put("dateTime", "2024-05-01 08:00").put("pm25", pm))
                .put("weather", new JSONArray());
        return new JSONObject().put("error_code", 0).put("reason", "successed!").put("result", new JSONObject().put("data", data));
    }
}
