/*
 * Polls New Relic's applications list and turns it into counters: each application's name becomes
 * a host object, and each numeric field of its application_summary becomes a counter. init
 * refreshes once, so values exist from the start. Every later refresh fetches the whole list again
 * and rebuilds all values.
 */
package com.zentera.pmm.newrelic;

import com.zentera.pmm.core.AbstractPmmProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Reads New Relic's REST API (v2): the applications list, each application a host
 * object and the numbers of its application summary its counters.
 *
 * Connection map keys:
 *   api-key  the REST API key, sent as X-Api-Key
 *   url      the API's base URL; https://api.newrelic.com by default
 */
public class NewRelicPmmProvider extends AbstractPmmProvider
{
    public NewRelicPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    public int init()
    {
        int res = super.init();
        if (res != 0)
            return res;

        // A first fetch at start-up, so objects and counters are known before any refresh call;
        // its failure code becomes init's.
        return this.refresh();
    }

    @Override
    public int refresh()
    {
        this.clear();

        String baseUrl = connectionMap.get("url");
        if (baseUrl == null)
            baseUrl = "https://api.newrelic.com";
        String url = baseUrl + "/v2/applications.json";

        JsonNode applications;
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestProperty("X-Api-Key", connectionMap.get("api-key"));
            // Any status other than 200 ends the refresh with 3, the same code as a read or parse
            // error, after the values were cleared.
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                logger.log("New Relic answered " + http.getResponseCode() + " for " + url);
                return 3;
            }
            try (InputStream in = http.getInputStream())
            {
                // path never returns null: a body without applications gives a missing node, and
                // the loop below then runs zero times.
                applications = new ObjectMapper().readTree(in).path("applications");
            }
        }
        catch (Exception e)
        {
            logger.error("Error reading " + url, e);
            return 3;
        }

        for (JsonNode application : applications)
        {
            String name = application.path("name").asText();
            for (Iterator<Map.Entry<String, JsonNode>> f = application.path("application_summary").fields(); f.hasNext();)
            {
                Map.Entry<String, JsonNode> field = f.next();
                // Only JSON numbers are kept, stored as their text, so 12.5 becomes "12.5";
                // string, null and object fields are skipped.
                if (field.getValue().isNumber())
                    this.addValue(name, field.getKey(), field.getValue().asText());
            }
        }
        // 0 even when the list held no applications.
        return 0;
    }
}
