package com.zentera.pmm.http;

import com.zentera.pmm.core.AbstractPmmProvider;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Reads counters from a status page: every body line "name: value" or "name=value" with a numeric
 * value (Apache's server-status?auto is such a page).
 * Keys: url (the page), plus pmm-extensions-dir and filter-filename read by AbstractPmmProvider.
 */
public class HttpPmmProvider extends AbstractPmmProvider
{
    public HttpPmmProvider(Map<String, String> connectionMap)
    {
        super(connectionMap);
    }

    @Override
    public int init()
    {
        int res = super.init();
        if (res != 0)
            return res;

        // The page is read once during init, so values exist right after it. A failed read makes
        // init return that read's code.
        return this.refresh();
    }

    @Override
    public int refresh()
    {
        this.clear();
        String url = this.connectionMap.get("url");
        try
        {
            HttpURLConnection http = (HttpURLConnection) new URL(url).openConnection();
            int status = http.getResponseCode();
            // A non-200 status returns 1, which keeps it apart from read errors, which return 2.
            if (status != HttpURLConnection.HTTP_OK)
            {
                this.logger.log("GET " + url + " returned " + status);
                http.disconnect();
                return 1;
            }

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    // The name ends at the first ':' or '='; addValue drops values that are not numbers.
                    int colon = line.indexOf(':');
                    int equals = line.indexOf('=');
                    // The separator that comes first wins. For example, "a=b: c" gives name "a"
                    // and value "b: c", and "Total kBytes: 42" gives "Total kBytes" and "42".
                    int split = (colon < 0 || (equals >= 0 && equals < colon)) ? equals : colon;
                    // Lines with no separator (split -1) or an empty name (split 0, as in ": 5")
                    // are skipped.
                    if (split > 0)
                        this.addValue(line.substring(0, split).trim(), line.substring(split + 1).trim());
                }
            }
        }
        catch (IOException e)
        {
            this.logger.error("Error reading " + url, e);
            return 2;
        }
        return 0;
    }
}
