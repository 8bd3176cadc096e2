/*
 * Runs a pool of lab LG machines through an HTTP JSON API at the cloud's endpoint, sending the
 * secret key as a Bearer token. getStatus lists the machines and counts them by status and group.
 * startAMInstances posts an allocate request and keeps the returned names in a static list, which
 * getAMInstances hands back without making a request of its own, so getAMInstances must follow
 * startAMInstances. terminateAMIs posts a release for this host and execution id and resets the
 * list. The two static helpers send the requests and turn non-2xx replies into a CloudException
 * built from the server's "message" field.
 */
package com.zentera.cloud;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zentera.aws.core.CloudException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LabLgCloud extends AbstractCloud {
    private static final Logger log = Logger.getLogger(LabLgCloud.class.getName());
    /**
     * Static, so every LabLgCloud object shares this list. It holds the names from the last
     * allocate call. Start and terminate replace it with a new list, so getAMInstances returns an
     * empty array after a terminate.
     */
    private static List<String> labLgList = new ArrayList<>();

    public LabLgCloud(String cloudsDataXmlPath, String cloudName) {
        super(cloudsDataXmlPath, cloudName);
    }

    @Override
    public String getStatus() {
        try {
            // The endpoint and group are read from the clouds data on each call. The group decides
            // which machines count as belonging to this cloud.
            String endPoint = cl.getEndPoint(cloudName);
            String group = cl.getAttribute(cloudName, "instance", "group", "group");
            String listUrl = endPoint+"/api/lab_lgs/";

            String response = getWithBearerAuth(listUrl,this.secretKey);

            log.fine("Raw response: " + response);

            // Parse with Jackson
            ObjectMapper objectMapper = new ObjectMapper();

            // The reply must be a JSON array of objects with string values. Any other shape fails
            // here and is rethrown as a CloudException by the catch below.
            List<Map<String, String>> parsedList = objectMapper.readValue(
                    response,
                    new TypeReference<List<Map<String, String>>>() {
                    }
            );

            log.info("Parsed JSON (List of Maps): " + parsedList);

            // A Busy or Available machine whose group differs from the configured one, ignoring
            // case, counts as Other. With no group configured, every Busy or Available machine
            // counts. Any other status is Other. Example: with group "g1", the machines Busy/g1,
            // Available/g2 and Offline/g1 give "Busy: 1 Other: 2".
            int busyCount = 0, availableCount = 0, otherCount = 0;
            for (Map<String, String> labLgMap : parsedList) {
                String status = labLgMap.get("status");
                String lgGroup = labLgMap.get("group");

                if (status.equalsIgnoreCase("Busy")) {
                    if (group != null && !group.isEmpty() && !group.equalsIgnoreCase(lgGroup)) {
                        otherCount++;
                    } else {
                        busyCount++;
                    }
                } else if (status.equalsIgnoreCase("Available")) {
                    if (group != null && !group.isEmpty() && !group.equalsIgnoreCase(lgGroup)) {
                        otherCount++;
                    } else {
                        availableCount++;
                    }
                } else {
                    otherCount++;
                }
            }

            // Prepare the response
            StringBuilder responseBuilder = new StringBuilder();
            responseBuilder.append("Connected to LG Lab.");
            // Zero counts are left out, so an empty machine list yields only the "Connected" text.
            if (availableCount > 0) {
                responseBuilder.append(" Available: ").append(availableCount);
            }
            if (busyCount > 0) {
                responseBuilder.append(" Busy: ").append(busyCount);
            }
            if (otherCount>0)
                responseBuilder.append(" Other: ").append(otherCount);

            return responseBuilder.toString();
        } catch ( Exception e) {
            log.log(Level.WARNING,"Error getting lab lg status", e);
            // Every failure is logged and rewrapped with this prefix, including HTTP errors raised
            // by getWithBearerAuth. The original message follows the prefix with no space between
            // them.
            throw new CloudException("Error getting lab lg status." +
                    e.getLocalizedMessage(), e);
        }
    }

    @Override
    public int startAMInstances(int num) {
        // Delegates with a null execution id, which the payload then carries as a JSON null.
        return startAMInstances(num,null);
    }

    @Override
    public int startAMInstances(int num, String executionId) {
        // The list is replaced before the request, so a failed allocation leaves it empty rather
        // than holding the previous names.
        labLgList=new ArrayList<>();
        try {
            getAccountLocalId();
            String endPoint = cl.getEndPoint(cloudName);

            // The payload holds the requested number, this host's name as "console", the
            // configured group and the execution id. terminateAMIs sends the same console and
            // execution_id values.
            Map<String, Object> payloadMap = new HashMap<>();
            payloadMap.put("number", num);
            payloadMap.put("console", getMachineSignature());
            payloadMap.put("group", cl.getAttribute(cloudName, "instance", "group", "group"));
            payloadMap.put("execution_id", executionId);
            ObjectMapper objectMapper = new ObjectMapper();
            String payloadJson = objectMapper.writeValueAsString(payloadMap);

            String allocateUrl = endPoint+"/api/lab_lgs/allocate";
            String response = postWithBearerAuth(allocateUrl,this.secretKey,payloadJson);

            log.fine("Raw response: " + response);

            // Parse with Jackson
            List<Map<String, String>> parsedList = objectMapper.readValue(
                    response,
                    new TypeReference<List<Map<String, String>>>() {}
            );

            log.info("Parsed JSON (List of Maps): " + parsedList);

            // Only each object's "Name" key, with a capital N, is kept. The return value is the
            // number of names received, which can differ from num.
            for (Map<String, String> labLgMap : parsedList) {
                String name = labLgMap.get("Name");
                labLgList.add(name);
            }
            log.info("Requested "+ num+ " execId : "+executionId+ ". Allocating " + labLgList.size() + "." + labLgList);
            return labLgList.size();
        } catch ( Exception e) {
            log.log(Level.WARNING,"Error allocating machines", e);
            throw new CloudException("Error allocating machines." +
                    e.getLocalizedMessage(), e);
        }
    }

    @Override
    public String[] getAMInstances(int num) {
        return getAMInstances(num,null);
    }

    @Override
    public String[] getAMInstances(int num, String executionId) {
        // Returns the machines allocated by the last startAMInstances call
        log.info("getAMInstances "+ num+ " execId : "+executionId+ ". Allocating " + labLgList.size() + "." + labLgList);
        // num and executionId are only logged. For example, this returns two names after
        // startAMInstances allocated two, and an empty array if none has run yet.
        return labLgList.toArray(new String[0]);
    }

    @Override
    public String terminateAMIs() {
        return terminateAMIs(null);
    }

    @Override
    public String terminateAMIs(String executionId) {
        // Reset before the request, so even a failed release drops the stored names.
        labLgList=new ArrayList<>();
        try {
            log.info("Lab terminateAMIs "+executionId);
            getAccountLocalId();
            String endPoint = cl.getEndPoint(cloudName);
            Map<String, Object> payloadMap = new HashMap<>();
            payloadMap.put("console", getMachineSignature());
            payloadMap.put("execution_id", executionId);
            ObjectMapper objectMapper = new ObjectMapper();
            String payloadJson = objectMapper.writeValueAsString(payloadMap);
            String releaseUrl = endPoint+"/api/lab_lgs/release";
            String response = postWithBearerAuth(releaseUrl,this.secretKey,payloadJson);
            // An empty body or the literal text "null" is treated as nothing to release, and the
            // method returns without parsing.
            if (response.isEmpty() || response.equalsIgnoreCase("null"))
                return "No machines to release";
            log.info("Raw response: " + response);
            // Parse with Jackson
            List<Map<String, String>> parsedList = objectMapper.readValue(
                    response,
                    new TypeReference<List<Map<String, String>>>() {}
            );

            log.info("Parsed JSON (List of Maps): " + parsedList);
            StringBuilder resp=new StringBuilder();
            for (Map<String, String> labLgMap : parsedList) {
                String name = labLgMap.get("Name");
                // Each released machine becomes one tab-indented "<Name> Released" line.
                resp.append("\t").append(name).append(" Released\n");
            }

            labLgList.clear();
            return resp.toString();
        } catch ( Exception e) {
            log.log(Level.WARNING,"Error releasing machines", e);
            throw new CloudException("Error releasing machines." +
                    e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void setName(String lgName, String lgIp) {

    }

    @Override
    public Set<String> getOption(CloudOption option) {
        // No options are reported for this cloud.
        return Collections.emptySet();
    }

    /**
     * Sends a POST request with a Bearer token and returns the response as a String.
     *
     * @param urlString The URL to send the POST request to.
     * @param token     The Bearer token for authorization.
     * @param jsonData  The JSON data to send in the request body.
     * @return The response from the server as a String.
     * @throws IOException If an I/O error occurs.
     */
    public static String postWithBearerAuth(String urlString, String token, String jsonData) throws IOException {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Configure the connection for a POST request
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json");
            // setDoOutput(true) has to come before getOutputStream, or HttpURLConnection refuses
            // to write a request body.
            conn.setDoOutput(true);

            // Write the JSON payload to the output stream
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = jsonData.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            } catch(ConnectException e ){
                    // Only a refused connection while opening the body stream becomes a
                    // CloudException naming the URL. Other I/O errors propagate as IOException.
                    throw new CloudException("Unable to connect to "+urlString);
            }
            // Get the response code
            int statusCode = conn.getResponseCode();
            log.fine("URL:"+urlString+", Status Code: " + statusCode);
            // Determine whether to read from the input stream or error stream
            boolean responseOk = statusCode >= 200 && statusCode < 300;
            // A 2xx reply is read from the input stream and any other reply from the error stream,
            // because getInputStream throws for error statuses.
            reader = new BufferedReader(new InputStreamReader(
                    responseOk ? conn.getInputStream() : conn.getErrorStream(),
                    StandardCharsets.UTF_8
            ));

            // Read the response
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are trimmed and joined with no separator, so the returned text has no line
                // breaks.
                responseBuilder.append(line.trim());
            }

            // Check for non-2xx responses
            if (!responseOk) {
                String response= responseBuilder.toString();
                ObjectMapper objectMapper = new ObjectMapper();

                // An error body is expected to be a JSON object with string values, and its
                // "message" becomes the exception text. If the body is not such JSON, the parser's
                // exception propagates instead.
                Map<String, String> parsedObject = objectMapper.readValue(
                        response,
                        new TypeReference<Map<String, String>>() {}
                );
                String errorMessage = parsedObject.get("message");
                if (errorMessage != null) {
                    throw new CloudException("Unable to allocate: "+errorMessage);
                } else {
                    throw new CloudException("Unexpected response allocating :"+response);
                }
            }

            return responseBuilder.toString();
        } finally {
            // Close streams and disconnect to ensure resources are released
            if (reader != null) {
                try {
                    // Close failures are swallowed so they cannot replace the result or an
                    // exception already in flight.
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                // Runs in the finally block, so the connection is released on success and on every
                // exception.
                conn.disconnect();
            }
        }
    }

    /**
     * Sends a GET request with a Bearer token and returns the response as a String.
     *
     * @param urlString The URL to send the GET request to.
     * @param token     The Bearer token for authorization.
     * @return The response from the server as a String.
     * @throws IOException If an I/O error occurs.
     */
    public static String getWithBearerAuth(String urlString, String token) throws IOException {
        HttpURLConnection conn = null;
        BufferedReader reader = null;
        try {
            URL url = new URL(urlString);
            conn = (HttpURLConnection) url.openConnection();

            // Configure the connection for a GET request
            conn.setRequestMethod("GET");
            // A GET sends no body and no Content-Type header. The rest of this method follows
            // postWithBearerAuth step by step.
            conn.setRequestProperty("Authorization", "Bearer " + token);

            // Get the response code
            int statusCode = conn.getResponseCode();
            log.fine("URL:"+urlString+", Status Code: " + statusCode);

            // Determine whether to read from the input stream or error stream
            boolean responseOk = statusCode >= 200 && statusCode < 300;
            reader = new BufferedReader(new InputStreamReader(
                    responseOk ? conn.getInputStream() : conn.getErrorStream(),
                    StandardCharsets.UTF_8
            ));

            // Read the response
            StringBuilder responseBuilder = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                responseBuilder.append(line.trim());
            }
            // Check for non-2xx responses
            if (!responseOk) {
                String response= responseBuilder.toString();
                ObjectMapper objectMapper = new ObjectMapper();

                Map<String, String> parsedObject = objectMapper.readValue(
                        response,
                        new TypeReference<Map<String, String>>() {}
                );
                // Error replies are handled exactly as in the POST helper, including the same
                // message wording.
                String errorMessage = parsedObject.get("message");
                if (errorMessage != null) {
                    throw new CloudException("Unable to allocate: "+errorMessage);
                } else {
                    throw new CloudException("Unexpected response allocating :"+response);
                }
            }
            return responseBuilder.toString();
        } finally {
            // Close streams and disconnect to ensure resources are released
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Manual run: prints the status, allocates two machines under execution id "xxx", prints their
     * names, waits ten seconds, then releases them using the same id.
     */
    public static void main(String[] args) {
        //Test
        CloudInterface labYam = CloudFactory.getCloud("c:/programdata/zentera/webload/cloud/UserCloudsData.xml", "lab_grp1");
        System.out.println(labYam.getStatus());
        labYam.startAMInstances(2,"xxx");
        System.out.println(Arrays.toString(labYam.getAMInstances(2,"xxx")));
        try {
            Thread.sleep(10000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        System.out.println("release :"+labYam.terminateAMIs("xxx"));
    }
}
