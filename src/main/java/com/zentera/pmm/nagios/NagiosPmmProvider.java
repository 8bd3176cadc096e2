package com.zentera.pmm.nagios;

import com.zentera.pmm.core.AbstractPmmProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads the service status of a Nagios server through its JSON CGI
 * (statusjson.cgi?query=servicelist&details=true).
 * Host objects are the Nagios host names; each service's performance data
 * (label=value[unit];warn;crit;min;max) gives a counter named "service/label".
 *
 * Connection map keys:
 *   host      the Nagios web server, host[:port]
 *   username  the web user (HTTP basic authentication when given)
 *   password  its password
 *   cgi-path  where the CGIs are served; /nagios/cgi-bin by default (Debian's nagios4: /nagios4/cgi-bin)
 */
public class NagiosPmmProvider extends AbstractPmmProvider
{
    /**
     * A label is either quoted, and may then hold spaces and '=', or a run with no space, '=' or
     * quote. Only the leading number is captured, so "'time taken'=0.5s;1;2" gives label "time
     * taken" and value 0.5.
     */
    private static final Pattern PERF_DATA = Pattern.compile("(?:'([^']*)'|([^\\s=']+))=(-?[0-9.]+)");

    public NagiosPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    public int init()
    {
        int res = super.init();
        if (res != 0)
            return res;

        return this.refresh();
    }

    @Override
    public int refresh()
    {
        this.clear();

        String cgiPath = connectionMap.get("cgi-path");
        if (cgiPath == null)
            cgiPath = "/nagios/cgi-bin";
        String url = "http://" + connectionMap.get("host") + cgiPath + "/statusjson.cgi?query=servicelist&details=true";

        JsonNode hosts;
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            String user = connectionMap.get("username");
            if (user != null)
            {
                // Credentials go with the first request as Basic, user:password encoded as UTF-8
                // and then Base64.
                String credentials = user + ":" + connectionMap.get("password");
                http.setRequestProperty("Authorization",
                        "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
            }
            // A bad status and a read error both return 3.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                logger.log("Nagios answered " + http.getResponseCode() + " for " + url);
                return 3;
            }
            try (InputStream in = http.getInputStream())
            {
                // path() never yields null. A missing data or servicelist gives a node with no
                // fields, so refresh returns 0 with no values.
                hosts = new ObjectMapper().readTree(in).path("data").path("servicelist");
            }
        }
        catch (Exception e)
        {
            logger.error("Error reading " + url, e);
            return 3;
        }

        // servicelist maps each host name to its service names, and each service name to its
        // details.
        for (Iterator<Map.Entry<String, JsonNode>> h = hosts.fields(); h.hasNext();)
        {
            Map.Entry<String, JsonNode> host = h.next();
            for (Iterator<Map.Entry<String, JsonNode>> s = host.getValue().fields(); s.hasNext();)
            {
                Map.Entry<String, JsonNode> service = s.next();
                // A missing perf_data reads as "", which matches nothing.
                Matcher m = PERF_DATA.matcher(service.getValue().path("perf_data").asText());
                while (m.find())
                {
                    String label = m.group(1) != null ? m.group(1) : m.group(2);
                    // For example, service Load with label load1 gives counter "Load/load1" on
                    // that host.
                    this.addValue(host.getKey(), service.getKey() + "/" + label, m.group(3));
                }
            }
        }
        return 0;
    }
}
