/*
 * Wraps a pooled PostgreSQL data source and provides the queries and updates the reporting side
 * needs for test sessions, their logs and statistics, customer hour licenses and marketplace
 * subscriptions. Callers are expected to run performMigrations once the object is built, so the
 * tables the other methods query exist. getLogData and fillRenderDataSource first hand data that
 * is not yet in the database to a MeasurementImporter and wait a bounded time before querying. If
 * an import is still running, they return placeholder or relabelled output instead of rows.
 * Several methods that change session or license rows call callAnalyze, which keeps one pending
 * future so that a burst of writes leads to a single delayed maintenance run.
 */
package com.zentera.webload.reporter.database;

import com.amazonaws.services.marketplacemetering.model.UsageRecord;
import com.zentera.webload.dashboard.exception.DashboardException;
import com.zentera.webload.dashboard.model.LogData;
import com.zentera.webload.dashboard.model.RenderDataSeries;
import com.zentera.webload.dashboard.model.RenderDataSource;
import com.zentera.webload.reporter.common.SQLQueries;
import com.zentera.webload.reporter.enums.StatisticsEnum;
import com.zentera.webload.reporter.model.session.SessionData;
import com.zentera.webload.reporter.model.statistics.Measurement;
import com.zentera.webload.reporter.model.statistics.MeasurementElement;
import com.zentera.webload.reporter.model.statistics.StatisticDefinition;
import com.zentera.webload.reporter.model.usage.UsageInfo;
import com.zentera.webload.reporter.services.DatabaseServiceProvider;
import com.zentera.webload.reporter.services.MeasurementImportStatus;
import com.zentera.webload.reporter.services.MeasurementImporter;
import com.zentera.webload.reporter.services.aws.SubscriptionEvent;
import com.zentera.webload.reporter.services.exceptions.LicenseException;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.io.FileReader;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class Database {
	/**
	 * Added to System.currentTimeMillis() to form the deadline passed to
	 * MeasurementImporter.addMeasurementAndGetStatus. getLogData computes a fresh deadline for
	 * each session that needs an import. fillRenderDataSource computes one deadline that all of
	 * its series share.
	 */
	private final static int WAIT_TIMEOUT = 10 * 1000; // 10 seconds
	/**
	 * Delay, in minutes, between a write that calls callAnalyze and the vacuum and analyze it
	 * schedules.
	 */
	private static final int ANALYZE_MIN_TIME = 2;

	/**
	 * Built once in the constructor and released by close(). Every query method borrows a
	 * connection from it and hands it back when its try-with-resources block closes the
	 * connection.
	 */
	private final HikariDataSource dsConnectionPool;
	private final Logger log = LoggerFactory.getLogger(Database.class);

	/**
	 * Kept only so the getters can return the values the pool was configured with. Changing them
	 * after construction is not possible, and the pool never reads them again.
	 */
	private final String host, port, name, username, password;

	public String getName() {
		return name;
	}

	public String getPassword() {
		return password;
	}

	public String getUsername() {
		return username;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public Database(final String driver, final String host, final String port, final String name, final String username, final String password) {
		log.trace("Creating database");
		this.host = host;
		this.port = port;
		this.name = name;
		this.username = username;
		this.password = password;

		String jdbcUrl = "jdbc:postgresql://" + host + ":" + port + "/" + name;
		HikariConfig config = new HikariConfig();
		config.setJdbcUrl(jdbcUrl);
		config.setUsername(username);
		config.setPassword(password);
		config.setDriverClassName(driver);
		// Set pool properties
		config.setMaximumPoolSize(20);
		config.setConnectionTimeout(10000); // ms
		config.setMaxLifetime(300000); // ms
		config.setLeakDetectionThreshold(10000);

		dsConnectionPool = new HikariDataSource(config);
	}

	private Connection getConnection() throws SQLException {
		return dsConnectionPool.getConnection();
	}

	public void close() {
		log.debug("Closing data source");
		if (dsConnectionPool != null) {
			dsConnectionPool.close();
		}
	}

	/**
	 * The stored SchemaVersion counts how many entries of SQLQueries.MIGRATION_STATEMENTS have
	 * already run, so that array must only grow by appending. For example, a stored 3 and an array
	 * of length 5 run entries 3 and 4 in order, then store 5. On a fresh database the first query
	 * fails, the failure is logged at trace level, and all statements run from index 0.
	 */
	public void performMigrations() {
		int schemaVersion = 0;

		try (Connection conn = getConnection()) {
			try (PreparedStatement stmnt = conn.prepareStatement("SELECT SchemaVersion FROM DatabaseInfo")) {
				try (ResultSet infoQuery = stmnt.executeQuery()) {
					if (infoQuery.next()) {
						schemaVersion = infoQuery.getInt(1);
					}
				}
			}
		} catch (SQLException e) {
			// Any SQL failure here, not only a missing table, leaves schemaVersion at 0, which
			// makes the next block run the full migration list.
			log.trace("Can't get SchemaVersion. This is most likely not an error, it just doesn't exist yet.", e);
		}

		try (Connection conn = getConnection()) {
			int newSchemaVersion = SQLQueries.MIGRATION_STATEMENTS.length;
			if (newSchemaVersion > schemaVersion) {
				log.info("Database schema - migrating from {} to {}", schemaVersion, newSchemaVersion);
				// Each statement is executed on its own Statement on the same connection. Under
				// Hikari's default auto-commit, each statement takes effect as soon as it runs.
				for (int m = schemaVersion; m < newSchemaVersion; m++) {
					String migration = SQLQueries.MIGRATION_STATEMENTS[m];
					log.debug("Running migration {}: {}", m, migration);
					// Create a new statement for each DDL call
					try (Statement statement = conn.createStatement()) {
						statement.execute(migration);
					}
				}
				// This update is reached only after all pending statements succeeded. After a
				// failure the stored version stays at its old value, so the next call starts again
				// from there. The UPDATE has no WHERE clause and relies on the migrations having
				// created exactly one DatabaseInfo row.
				try (PreparedStatement updateStatement = conn.prepareStatement("UPDATE DatabaseInfo set SchemaVersion = ?")) {
					updateStatement.setInt(1, newSchemaVersion);
					int updated = updateStatement.executeUpdate();
					// A count other than 1, for example when the row is missing, is only logged.
					// The method still returns normally and reports the new version.
					if (updated != 1) {
						log.error("migration update failed");
					}
				}
				log.info("Database schema updated to version " + newSchemaVersion);
			}
		} catch (final SQLException e) {
			log.error("Error initialing the database. Failed to run migrations", e);
			throw new DashboardException("Error initialing the database. Failed to run migrations", e);
		}

	}

	// Issues VACUUM + ANALYZE so the table statistics stay current. It runs in the background after a
	// fixed delay and is skipped while a previous run is still pending; errors are only logged.
	private ScheduledFuture<Void> scheduledAnalyze;

	/**
	 * createEvaluationLicense, resetSessionsTest, deleteSessionsByTestName,
	 * updateSessionDescriptionByID and deleteSessionByID call this after their write. Writes that
	 * arrive while a run is still waiting for its delay return early and share that run.
	 */
	public void callAnalyze() {
		ScheduledExecutorService scheduledThreadPool = Executors.newScheduledThreadPool(1);
		if (scheduledAnalyze != null && !scheduledAnalyze.isDone())
			return;
		scheduledAnalyze = scheduledThreadPool.schedule(new Callable<Void>() {
			@Override
			public Void call() {
				try (Connection conn = getConnection()) {
					try (Statement stmt = conn.createStatement()) {
						log.debug("Running maintenance analyze");
						// VACUUM cannot run inside a transaction block in PostgreSQL, so this
						// relies on the pooled connection being in auto-commit mode. ANALYZE then
						// refreshes the planner statistics on the vacuumed tables.
						stmt.execute("vacuum");
						stmt.execute("analyze");
						log.debug("Done maintenance analyze");
					}
				} catch (SQLException e) {
					log.warn("Error running vacuum,analyze", e);
				}
				return null;
			}
		}, ANALYZE_MIN_TIME, TimeUnit.MINUTES);
		// the delayed task still runs; the pool thread ends afterwards
		scheduledThreadPool.shutdown();
	}

	/**
	 * Works in two passes. The first pass makes sure logs down to the requested severity have been
	 * imported for each session. If any import is still pending, it returns only "Loading..."
	 * placeholder rows. The second pass queries logdata for each session and appends rows to one
	 * list, so the result holds at most maxCount rows per session rather than in total. The opr
	 * argument picks the comparison against the severity ordinal.
	 */
	public List<LogData> getLogData(List<Integer> sessions, LogData.Severity severity, String opr, long maxCount, boolean relativeTime, String timeSince, String timeUntill,int orgId,
			MeasurementImporter measurementImporter) throws SQLException {
		// The comparison uses the enum's declaration order, so reordering LogData.Severity changes
		// which rows match. severity must be non-null, because ordinal() is read before the
		// empty-session check.
		int logSeverity = severity.ordinal();
		log.debug("Getting logs for sessions {} with severity {} and queryLimit {}", sessions, logSeverity, maxCount);
		List<LogData> result = new ArrayList<LogData>();

		if (sessions == null || sessions.isEmpty()) {
			return Collections.emptyList();
		}

		// First check if we need to import any files
		for (Integer sessionid : sessions) {
			// The session id is put in the logging MDC so log lines in this iteration carry it.
			// The finally block removes it, so the key does not stick to later logging on the same
			// thread, even when an exception leaves the loop.
			MDC.put("sessionid", sessionid.toString());
			try {
			int severityImported;

			try {
				severityImported = getMinLogSeverity(sessionid);
			} catch (SQLException e) {
				log.error("Fail to get log severity from database. Log import abort", e);
				throw new DashboardException("Fail to get log severity from database. Log import abort", e);
			}

			// The import is needed only when the imported level is above the requested level. For
			// example, imported 3 and requested 1 triggers an import, while requested 4 does not.
			if (severityImported > logSeverity) {
				log.debug("Need to import logs for sessionid {} - imported level {}, requested level {}", sessionid, severityImported, logSeverity);
				SessionData sessionData = getSessionById(sessionid,orgId);
				if (sessionData == null) {
					throw new DashboardException("Could not get logs. Session not found with id " + sessionid + " for org "+orgId);
				}
				// find session for importing
				// request import of the logs from this severity level, keyed as "<severity>;<sessionid>"

				String minPercentileSeverityAndSessionId = logSeverity + ";" + sessionid;
				// For example, requested severity 2 on session 17 gives the key "2;17". The
				// currently imported level is passed along with the session so the importer has
				// both.
				MeasurementElement importLogFile = new MeasurementElement("import_dat_file", minPercentileSeverityAndSessionId, severityImported, sessionData);
				// This waits at most WAIT_TIMEOUT for the importer. The returned status tells
				// whether the import succeeded, failed for good, or is still running.
				MeasurementImportStatus status = measurementImporter.addMeasurementAndGetStatus(importLogFile, System.currentTimeMillis() + WAIT_TIMEOUT, true);
				if (status.isImportOk()) {
					// logs are in the DB, continue and query for them
					log.debug("Imported - status {}", status);
				} else {

					int fakeSeverity = 0; // info. set log to show info to signal loading process
					// A final failure throws. This aborts the loop, so sessions after this one are
					// not checked.
					if (status.isImportFinal()) {
						throw new DashboardException("Error importing logs:\r\n" + status.getMessage());
					}
					log.debug("Importing - status {}", status);

					// The placeholder uses time 0 and severity 0, and it carries the importer's
					// status message in the message field so the caller can show progress.
					result.add(new LogData(sessionData.getName(), sessionid, 0, fakeSeverity, "Loading...", "Loading...", status.getMessage(), null));
					// no logs to return yet
				}

			}

			} finally {
				MDC.remove("sessionid");
			}
		}
		
		// One pending import is enough to return only placeholders. No logs are returned for any
		// session until all imports are done, so callers are expected to retry.
		if (!result.isEmpty()) {
			return result; // loading...
		}

		
		// The relative filters are parsed once with timeFilterFromString and then resolved per
		// session, because each session has its own start time.
		long timeSinceFilterInSeconds = timeFilterFromString(timeSince);
		long timeUntillFilterInSeconds = timeFilterFromString(timeUntill);

		// now we need to query the DB
		for (Integer sessionid : sessions) {
			MDC.put("sessionid", sessionid.toString());
			try {
			SessionData sessionData = getSessionById(sessionid,orgId);
			if (sessionData == null) {
				throw new DashboardException("Could not get logs. Session not found with id " + sessionid+ " for org "+orgId);
			}
			Calendar cal = Calendar.getInstance();
			// With relativeTime the row times are offsets from the epoch. Otherwise they are added
			// to the session start, so a row time of 12.5 becomes start plus 12,500 ms.
			// logBaseFilter is not used further in this method.
			Timestamp baseTime = relativeTime ? new Timestamp(0) : sessionData.getStartTime();
			cal.setTime(baseTime);
			long logBaseFilter = cal.getTimeInMillis() / 1000L;

			// Only the operator text returned by comparisonOperator is spliced into the SQL. The
			// session id, severity and limit are bound as parameters 1 to 3. LEFT truncates each
			// message to 2048 characters.
			StringBuilder query = new StringBuilder("SELECT time, severity, agendaname, generatorname, LEFT(message,2048) as message, eventid, clientid FROM logdata ")//
					.append("WHERE sessionid = ? and severity ").append(comparisonOperator(opr)).append(" ? ");

			long timeSinceResolvedFilterInSeconds = sessionData.resolveFilter(timeSinceFilterInSeconds, relativeTime);
			long timeUntillResolvedFilterInSeconds = sessionData.resolveFilter(timeUntillFilterInSeconds, relativeTime);
			// A resolved bound of 0 or less is left out, so that side of the time range is open.
			// Positive bounds are appended as numeric literals before the ORDER BY.
			if (timeSinceResolvedFilterInSeconds > 0) {
				query.append(" AND time >= ").append(timeSinceResolvedFilterInSeconds);
			}

			if (timeUntillResolvedFilterInSeconds > 0) {
				query.append(" AND time <= ").append(timeUntillResolvedFilterInSeconds);
			}

			query.append(" order by time desc LIMIT ?");

			try (Connection conn = getConnection()) {
				try (PreparedStatement stmt = conn.prepareCall(query.toString())) {
					stmt.setInt(1, sessionid);
					stmt.setInt(2, logSeverity);
					// A maxCount of 0 means no limit, and it is replaced by Long.MAX_VALUE.
					// Because the parameter itself is overwritten, later sessions in the loop also
					// get the unlimited value.
					if (maxCount == 0) {
						maxCount = Long.MAX_VALUE;
					}
					stmt.setLong(3, maxCount);
					try (ResultSet rs = stmt.executeQuery()) {
						while (rs.next()) {
							String sessionName = sessionData.getName();
							double tempTime = rs.getDouble(1);
							// The stored time is in seconds and is turned into milliseconds before
							// being added to baseTime. For example, 3.25 becomes 3250 ms.
							int millis = (int) (tempTime * 1000);
							Calendar c = Calendar.getInstance();
							c.setTime(baseTime);
							c.add(Calendar.MILLISECOND, millis);
							long xTime = c.getTimeInMillis();
							int severityVal = rs.getInt(2);
							String agendaname = rs.getString(3);
							String generatorname = rs.getString(4);
							String message = rs.getString(5);
							String clientId = rs.getString(7);

							LogData logData = new LogData(sessionName, sessionid, xTime, severityVal, agendaname, generatorname, message, clientId);
							result.add(logData);
						}
					}
				}
			}
			// The count logged here is the running total of result, including rows from earlier
			// sessions.
			log.debug("got {} logs",result.size());
		}finally {
			MDC.remove("sessionid");
		}
	}
	return result;
}


	/**
	 * Reads the imported level from the goals column and falls back to aicustom1 when goals is
	 * empty. If the query matches several rows, the last row read wins. For example, no row gives
	 * "5", goals "" with aicustom1 "2" gives 2, and goals "" with aicustom1 null gives "5". A
	 * non-numeric value, including an empty aicustom1, makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public int getMinLogSeverity(int sessionid) throws SQLException {
		String minSevertyImported = null;
		String minSevertyOldVersion = null;
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement minSevertyStatement = conn.prepareStatement("SELECT sd.goals, sd.aicustom1 FROM SessionData sd WHERE sd.sessionid = ?")) {
				minSevertyStatement.setInt(1, sessionid);

				rs = minSevertyStatement.executeQuery();

				while (rs.next()) {
					minSevertyImported = rs.getString(1);
					minSevertyOldVersion = rs.getString(2);

				}
				rs.close();
				minSevertyStatement.close();
				if (minSevertyImported == null) {
					minSevertyImported = "5";
				} else if (minSevertyImported.isEmpty()) {
					minSevertyImported = minSevertyOldVersion;

					if (minSevertyImported == null)
						minSevertyImported = "5";
				}

				return Integer.parseInt(minSevertyImported);
			}
		}

	}

	/**
	 * Returns one StatisticDefinition filled from the session's sessionstatdef rows. The rows are
	 * passed to addStstistic in generator-name then measurement-name order, together with the
	 * given DatabaseServiceProvider. An unknown session yields an empty definition rather than
	 * null.
	 */
	public StatisticDefinition getStatictics(DatabaseServiceProvider dp ,int sessionid) throws SQLException {
		ResultSet rs = null;
		StatisticDefinition result = new StatisticDefinition();

		try (Connection conn = getConnection()) {
			try (PreparedStatement statStatement = conn.prepareStatement("select  sf.generatorname ,sf.measurementid , sf.measurementname, sf.measurementtype ,sf.id from sessionstatdef sf where sessionid = ? order by sf.generatorname , sf.measurementname")) {
				statStatement.setInt(1, sessionid);

				rs = statStatement.executeQuery();

				while (rs.next()) {
					String generatorname = rs.getString(1);
					int measurementid = rs.getInt(2);
					String measurementname = rs.getString(3);
					String measurementtype = rs.getString(4);
					int id = rs.getInt(5);

					result.addStstistic( dp,generatorname, measurementid, measurementname, measurementtype, id);


				}
				rs.close();
				statStatement.close();
				return result;
			}
		}

	}

	/**
	 * The query must select the eleven SessionData columns in the order read below: id, name,
	 * path, start, terminate, resolution, return code, failed reason, test description,
	 * description and external id. findSessions, findSessionByName and getSessionById build their
	 * SELECT with exactly that list. A null result set, which occurs when the SQL produced an
	 * update count instead of rows, gives an empty list.
	 */
	private List<SessionData> getSessionListFromQuery(String query) throws SQLException {
		List<SessionData> result = new ArrayList<SessionData>();

		try (Connection conn = getConnection()) {
			try (Statement statement = conn.createStatement()) {
				statement.execute(query);
				ResultSet rs = statement.getResultSet();
				if (rs == null) {
					log.info("No results found for query: " + query);
				} else {
					while (rs.next()) {

						int id = rs.getInt(1);
						String name = rs.getString(2);
						String path = rs.getString(3);
						Timestamp startTime = rs.getTimestamp(4);
						Timestamp endTime = rs.getTimestamp(5);
						int reportResolution = rs.getInt(6);
						String returnCode = rs.getString(7);
						String failedReason = rs.getString(8);
						String testDescription = rs.getString(9);
						String sessionDescription = rs.getString(10);
						String externalId = rs.getString(11);

						SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription, sessionDescription,
								externalId);
						result.add(currentSession);
					}
				}
				if (rs != null) {
					rs.close();
				}
				statement.close();
				return result;
			}
		}

	}

	/**
	 * Builds one SQL string with an org-scope condition first, then an optional AND clause for
	 * each non-blank filter. The search text is matched as a case-insensitive substring through
	 * ILIKE with single quotes doubled. Results are ordered newest start time first.
	 */
	public List<SessionData> findSessions(String name, String timeRange, String returnCode, String description,int orgId) throws SQLException {

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd ";

		query += " WHERE ";
		// Org ids 0 and 1 see each other's sessions. Any other org sees only its own.
		if (orgId == 1 || orgId == 0) {
			query += "SD.OrgId in (0,1)";
		} else {
			query += "SD.OrgId = " + orgId;
		}
		
		if (isNotBlank(description)) {
			String query_where_like = "(";
			query_where_like += "sd.aitestdescription ILIKE '%" + escapeSqlLiteral(description) + "%'";
			query_where_like += ")";

			String query_where_name = " AND " + query_where_like;
			query += query_where_name;

		}

		if (isNotBlank(name)) {
			query += " AND ";
			String query_where_like = "sd.Name ILIKE '%" + escapeSqlLiteral(name) + "%'";
			query += query_where_like;

		}

		// A timeRange label maps to a number of days, for example "Last Week" gives 7. Any other
		// value must parse as an integer day count, so "14" gives 14, while a value like "two
		// weeks" throws DashboardException.
		if (isNotBlank(timeRange)) {
			query += " AND ";
			int days = 0;
			if (timeRange.equals("Last 6 Months")) {
				days = 180;
			} else if (timeRange.equals("Last 3 Months")) {
				days = 90;
			} else if (timeRange.equals("Last Month")) {
				days = 30;
			} else if (timeRange.equals("Last Week")) {
				days = 7;
			} else if (timeRange.equals("Last Day")) {
				days = 1;
			} else {
				try {
					days = Integer.valueOf(timeRange);
				} catch (NumberFormatException nfe) {
					throw new DashboardException("Unexpected timeRange value:" + timeRange);
				}
			}
			// The cutoff is now minus the days, formatted in the JVM's default time zone and
			// compared as a text literal against StartTime.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, -days);
			Date fromDate = calendar.getTime();
			SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			query += "sd.StartTime >= '" + simpleFormat.format(fromDate) + "'";
		}

		if (isNotBlank(returnCode)) {
			query += " AND ";
			// A return code matches either exactly or with a trailing asterisk. For example,
			// "Passed" matches both "Passed" and "Passed*".
			query += "( sd.returnCode = '" + escapeSqlLiteral(returnCode) + "'";
			query += "OR sd.returnCode = '" + escapeSqlLiteral(returnCode) + "*' )";
		}

		query += " ORDER BY ";

		query += "sd.StartTime";

		query += " DESC ";

		log.debug("Searching for session: {} timeRange:{} using query {}", name, timeRange, query);

		return getSessionListFromQuery(query);

	}

	/**
	 * A name that parses as an integer is looked up as a session id. The returned list then holds
	 * one element, which is null when getSessionById finds no session. A null name makes parseInt
	 * throw NumberFormatException, which is caught, so the method reaches the null check below and
	 * returns null.
	 */
	public List<SessionData> findSessionByName(String name,int orgId) throws SQLException {

		try {
			int sessionid = Integer.parseInt(name);
			return Collections.singletonList(getSessionById(sessionid,orgId));
		} catch (NumberFormatException nfe) {
			log.debug("Not by id, trying by name");
		}

		if (name == null || name.isEmpty()) {
			log.debug("No session");
			return null;
		}

		// "$session" and "LOADING" are treated as non-session names and return null without a
		// query.
		if (name.equals("$session")) {
			log.debug("Template session.");
			return null;
		}

		if (name.equals("LOADING")) {
			log.debug("LOADING session.");
			return null;
		}

		// For example, "SID:42" looks up session 42. A non-numeric remainder makes Integer.valueOf
		// throw NumberFormatException, which is not caught here.
		if (name.startsWith("SID:")) {
			String sessionid = name.substring("SID:".length());
			return Collections.singletonList(getSessionById(Integer.valueOf(sessionid),orgId));
		}

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.OrgId ";

		if (orgId == 0 || orgId == 1) {
			query += "in (0,1)";
		} else {
			query += "=" + orgId;
		}

		// The name is known to be non-empty by this point, so this condition holds and the
		// exact-name clause is always appended.
		if (isNotBlank(name)) {
			String query_where_name = " AND sd.Name = '" + escapeSqlLiteral(name) + "'";
			query += query_where_name;
		}

		query += " ORDER BY ";
		query += "sd.StartTime";
		query += " DESC ";

		log.debug("Searching for session by name: {} using query {}", name, query);

		return getSessionListFromQuery(query);
	}

	// license functions

	public boolean createEvaluationLicense(long orgId) throws SQLException {

		// Org 0 is refused because its customerhourslicense row is the template that gets copied.
		// An org that already has any license row also gets false, as does any exception during
		// the check or the insert.
		if (orgId == 0) {
			return false;
		}

		// check if we already have a license for this org
		String chkquery = "select customerid from customerhourslicense where customerid = " + orgId;
		try (Connection conn = getConnection()) {
			try (Statement statement = conn.createStatement()) {
				statement.execute(chkquery);
				ResultSet res = statement.getResultSet();
				if (res.next()) {
					log.debug("already got license for orgid {}", orgId);
					return false;

				}
			}
		} catch (Exception e) {
			log.error("exception while checking for existing license with error " + e.toString(), e);
			return false;
		}

		// Copies the template row of customer 0 under the new id, starting today and ending after
		// the template's own span in days. For example, a template from the 1st to the 31st gives
		// an end 30 days after today. If no template row exists, 0 rows are inserted and the
		// method returns false. If several exist, all are copied and the method also returns
		// false.
		String query = "insert into customerhourslicense SELECT ?, hourslicensed, hoursused, CURRENT_DATE, CURRENT_DATE + ((extract(epoch from endtime - starttime)/3600/24) * INTERVAL '1 day'), vuhlicensed, vuhused, maxvu, "
				+ "maxtestruns, actualtestruns, maxtestduration, maxconcurrenttests, maxloadzones, dataretention, licensefeatures FROM customerhourslicense where customerid = 0";

		try (Connection conn = getConnection()) {
			try (PreparedStatement createStatement = conn.prepareStatement(query)) {
				createStatement.setLong(1, orgId);
				int affectedRows = createStatement.executeUpdate();
				// Maintenance is scheduled before the result is returned, even when the affected
				// count is not 1.
				callAnalyze();
				return (affectedRows == 1);
			}
		} catch (Exception e) {
			log.error("exception while trying to add a new evaluation license for org " + orgId + " with error " + e.toString(), e);
			return false;
		}
	}
	
	public boolean deleteLicense(long orgId) throws SQLException {
		// Org 0 is refused, which keeps the template row that createEvaluationLicense copies. For
		// any other org, every license row for that customer is deleted.
		if (orgId == 0) {
			return false;
		}

		String query = "DELETE FROM customerhourslicense WHERE customerid = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement deleteStatement = conn.prepareStatement(query)) {
				// Set the parameter for the prepared statement
				deleteStatement.setLong(1, orgId);

				// Execute the delete operation
				int affectedRows = deleteStatement.executeUpdate();

				// Return true if at least one row was deleted
				return affectedRows > 0;
			}
		}
	}

	/**
	 * Returns the license row whose interval contains the current time, with the start included
	 * and the end excluded. "Now" is the JVM clock, written into the SQL through
	 * Timestamp.toString in the local zone. With no matching row or any exception, it returns an
	 * empty UsageInfo instead of throwing. If several rows match, the first returned row is used,
	 * since there is no ORDER BY.
	 */
	public UsageInfo getUsageInfo(long orgId) throws SQLException {
		log.trace("fetching current usage info for customer " + orgId);

		Timestamp gmtnow = new Timestamp(System.currentTimeMillis());

		String query = "select customerid, starttime, endtime, vuhlicensed, vuhused,maxvu,maxtestruns,actualtestruns,maxtestduration,maxconcurrenttests,maxloadzones,dataretention,licensefeatures,hourslicensed,hoursused,totalmaxvu "
				+ "from customerhourslicense WHERE customerhourslicense.customerid = " + orgId + " and '" + gmtnow + "' >= starttime " + "and '" + gmtnow + "' < endtime";

		log.trace("query to fetch current usageinfo: " + query);

		try (Connection conn = getConnection()) {
			try (Statement statement = conn.createStatement()) {
				statement.execute(query);
				ResultSet res = statement.getResultSet();
				if (res.next()) {
					// The constructor order differs from the SELECT order. Hours licensed and used
					// (columns 14 and 15) come before VUH licensed and used (4 and 5), and
					// totalmaxvu (16) comes right after maxvu (6).
					UsageInfo usage = new UsageInfo(orgId, res.getTimestamp(2), res.getTimestamp(3), res.getDouble(14), res.getDouble(15), res.getDouble(4), res.getDouble(5), res.getInt(6),
							res.getInt(16), res.getInt(7), res.getInt(8), res.getInt(9), res.getInt(10), res.getInt(11), res.getInt(12), res.getInt(13));
					return usage;
				}

				log.trace("no usage info");
				return new UsageInfo();
			}

		} catch (Exception e) {
			log.error("exception while querying for usage info count for customer " + orgId + " with error " + e.toString(), e);
			return new UsageInfo();
		}
	}

	/**
	 * Counts the sessions whose name starts with the given text, excluding those ending in
	 * "(sandbox)". It then raises the count to the number in the last parentheses of the newest
	 * such session's name. The value returned is that maximum, not one more. % and _ in the name
	 * act as LIKE wildcards. Any exception returns 1.
	 */
	public int getNextSessionCount(String name) throws SQLException {
		log.debug("fetching session count for test " + name);

		String query = "select count(*) from SessionData WHERE SessionData.Name LIKE '" + escapeSqlLiteral(name) + "%' and SessionData.Name NOT LIKE '" + escapeSqlLiteral(name) + "%(sandbox)'";

		String query2 = "select Name from SessionData WHERE SessionData.Name LIKE '" + escapeSqlLiteral(name) + "%' and SessionData.Name NOT LIKE '" + escapeSqlLiteral(name) + "%(sandbox)' order by SessionID desc limit 1";

		log.debug("query to fetch non sandbox session count: " + query);
		log.debug("query to fetch non sandbox last session name: " + query2);

		int count = 0;
		String sessname = "";

		try (Connection conn = getConnection()) {
			try (Statement statement = conn.createStatement()) {
				try (Statement statement2 = conn.createStatement()) {
					statement.execute(query);
					ResultSet res = statement.getResultSet();
					if (res.next()) {
						log.debug("got sessions count " + res.getInt(1));
						count = res.getInt(1);
					}

					statement2.execute(query2);
					ResultSet res2 = statement2.getResultSet();
					if (res2.next()) {
						log.debug("got last session name " + res2.getString(1));
						sessname = res2.getString(1);
					}

					// Test006742334232 (cyclic) (52446)
					String[] tokens = sessname.split("[()]");
					if (tokens.length >= 2) {
						log.debug("got last sess number of " + tokens[tokens.length - 1]);
						try {
							count = Math.max(count, Integer.parseInt(tokens[tokens.length - 1]));
						} catch (NumberFormatException nfe) {
							log.warn("session name contains non-numeric qualifier, ignoring. " + sessname, nfe);
						}
					} // no qualifier
				}
			}
		} catch (Exception e) {
			log.error("exception while querying for sessions count for test " + name + " with error " + e.toString(), e);
			return (1);
		}

		return count;
	}

	/**
	 * The session must match both the id and the org scope, where orgs 0 and 1 are pooled as in
	 * findSessions. Zero or several matches both return null and are logged as errors, so callers
	 * cannot tell the two cases apart.
	 */
	public SessionData getSessionById(int sessionid,int orgId) throws SQLException {

		String query = "SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd " + "WHERE sd.SessionID =  ("
				+ sessionid + ") and sd.OrgId ";
		
		if (orgId == 0 || orgId == 1) {
			query += "in (0,1)";
		} else {
			query += "=" + orgId;
		}

		List<SessionData> foundSessions = getSessionListFromQuery(query);
		SessionData result;
		if (foundSessions.size() > 1) {
			log.error("More than one session with id: {} found in database", sessionid);
			return null;
		} else if (foundSessions.size() == 0) {
			log.error("Could not find session with id: " + sessionid + " for org: "+orgId);
			return null; // session not found
		} else {
			result = foundSessions.get(0);
			return result;
		}

	}

	/**
	 * Looks a session up by exact name, with no org filter. When both times are null, only the
	 * name is compared. Otherwise all three values must be equal, and if just one time is null its
	 * SQL comparison with NULL matches nothing, giving null. Several matches return the first row
	 * read, with a warning.
	 */
	public SessionData getSession(String name, Timestamp startTime, Timestamp endTime) throws SQLException {
		PreparedStatement sessionStatement = null;
		ResultSet rs = null;

		if (isBlank(name)) {
			log.error("SessionData name is missing for query");
			return null;
		} else {

			log.debug("Searching for session: {} from:{} to:{}", name, startTime, endTime);
			List<SessionData> result = new ArrayList<SessionData>();

			try (Connection conn = getConnection()) {
				if (startTime == null && endTime == null) {
					sessionStatement = conn.prepareStatement("SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.Name = ?");
					sessionStatement.setString(1, name);
					rs = sessionStatement.executeQuery();
				} else {
					sessionStatement = conn.prepareStatement("SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd WHERE sd.Name = ? AND sd.StartTime = ? AND sd.TerminateTime = ?");
					sessionStatement.setString(1, name);
					sessionStatement.setTimestamp(2, startTime);
					sessionStatement.setTimestamp(3, endTime);
					rs = sessionStatement.executeQuery();
				}

				while (rs.next()) {
					int id = rs.getInt(1);
					String path = rs.getString(3);
					// The time parameters are overwritten with the values of each row read, so the
					// log lines below show the last row's times rather than the ones searched for.
					startTime = rs.getTimestamp(4);
					endTime = rs.getTimestamp(5);
					int reportResolution = rs.getInt(6);
					String returnCode = rs.getString(7);
					String failedReason = rs.getString(8);
					String testDescription = rs.getString(9);
					String sessionDescription = rs.getString(10);
					String externalId = rs.getString(11);

					SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription, sessionDescription, externalId);
					result.add(currentSession);
				}

				rs.close();
				sessionStatement.close();
				SessionData sessionData;
				if (result.size() == 0) {
					log.debug("Could not find session with with name: {} start time: {} end time: {} in database", name, startTime, endTime);
					return null;
				} else if (result.size() > 1) {
					log.warn("More than one session with name: {} start time: {} end time: {} found in database", name, startTime, endTime);
					sessionData = result.get(0);
					return sessionData;
				} else {
					sessionData = result.get(0);
				}
				return sessionData;

			}
		}
	}

	/**
	 * External ids are matched by prefix. For example, "abc" matches "abc:1" and "abc:22", and the
	 * session with the highest id wins. % or _ inside externalId act as LIKE wildcards. It returns
	 * null when nothing matches.
	 */
	public SessionData getSessionforExternalId(int orgid, String externalId) throws SQLException {
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement sessionStatement = conn.prepareStatement(
					"SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd where sd.orgId = ? and sd.externalId like ? ORDER BY sd.SessionID DESC LIMIT 1")) {
				sessionStatement.setInt(1, orgid);
				sessionStatement.setString(2, externalId + ":%");
				rs = sessionStatement.executeQuery();

				if (rs.next()) {
					int id = rs.getInt(1);
					String name = rs.getString(2);
					String path = rs.getString(3);
					Timestamp startTime = rs.getTimestamp(4);
					Timestamp endTime = rs.getTimestamp(5);
					int reportResolution = rs.getInt(6);
					String returnCode = rs.getString(7);
					String failedReason = rs.getString(8);
					String testDescription = rs.getString(9);
					String sessionDescription = rs.getString(10);
					String externid = rs.getString(11);

					SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription, sessionDescription, externid);
					rs.close();
					sessionStatement.close();

					return currentSession;
				}

				rs.close();
				sessionStatement.close();
			}
		}
		return null;
	}

	/**
	 * Returns the session with the highest id for exactly this org. Unlike the name and id
	 * lookups, orgs 0 and 1 are not pooled here. It returns null when the org has no sessions.
	 */
	public SessionData getLatestSession(int orgid) throws SQLException {
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement sessionStatement = conn.prepareStatement(
					"SELECT sd.SessionID, sd.Name, sd.path, sd.StartTime, sd.TerminateTime , sd.reportresolution, sd.ReturnCode, sd.FailedReason, sd.aitestdescription, sd.description, sd.externalid FROM SessionData sd where orgId = ? ORDER BY sd.SessionID DESC LIMIT 1")) {
				sessionStatement.setInt(1, orgid);
				rs = sessionStatement.executeQuery();

				if (rs.next()) {
					int id = rs.getInt(1);
					String name = rs.getString(2);
					String path = rs.getString(3);
					Timestamp startTime = rs.getTimestamp(4);
					Timestamp endTime = rs.getTimestamp(5);
					int reportResolution = rs.getInt(6);
					String returnCode = rs.getString(7);
					String failedReason = rs.getString(8);
					String testDescription = rs.getString(9);
					String sessionDescription = rs.getString(10);
					String externalId = rs.getString(11);

					SessionData currentSession = new SessionData(id, name, path, startTime, endTime, reportResolution, returnCode, failedReason, testDescription, sessionDescription, externalId);
					rs.close();
					sessionStatement.close();

					return currentSession;
				}
				rs.close();
				sessionStatement.close();
			}
		}
		return null;
	}

	/*****************************
	 * DELETE SESSION API
	 ****************************/

	public int resetSessionsTest(String testName, int orgId) throws SQLException {
		// The sessions are kept, and only their test description is set to an empty string, so
		// they no longer match this test name in findSessions or deleteSessionsByTestName. The
		// affected row count is returned, and 0 is not treated as an error.
		String query = "UPDATE SessionData set aitestdescription='' WHERE aitestdescription = ? and OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement resetStatement = conn.prepareStatement(query)) {

				resetStatement.setString(1, testName);
				resetStatement.setInt(2, orgId);
				int affectedRows = resetStatement.executeUpdate();
				callAnalyze();

				return affectedRows;
			}
		}
	}

	public int deleteSessionsByTestName(String testName, int orgId) throws SQLException {

		// Deletes every session of the org whose test description equals testName exactly, and
		// returns how many rows were removed.
		String query = "DELETE FROM SessionData WHERE aitestdescription = ? and OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement resetStatement = conn.prepareStatement(query)) {

				resetStatement.setString(1, testName);
				resetStatement.setInt(2, orgId);
				int affectedRows = resetStatement.executeUpdate();
				callAnalyze();

				return affectedRows;
			}
		}
	}

	// update description
	public int updateSessionDescriptionByID(int sessionId, int orgId, String description) throws SQLException {
		// A count of 0, meaning no such session in this org, throws DashboardException.
		// Maintenance has already been scheduled by the time of the throw.
		String query = "UPDATE SessionData set description = ? WHERE SessionID = ? and OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement updateStatement = conn.prepareStatement(query)) {

				updateStatement.setString(1, description);
				updateStatement.setInt(2, sessionId);
				updateStatement.setInt(3, orgId);
				int affectedRows = updateStatement.executeUpdate();
				callAnalyze();
				if (affectedRows == 0) {
					throw new DashboardException("Description not updated");
				}
				return affectedRows;
			}
		}
	}

	// deleteSessionByID
	public int deleteSessionByID(int sessionId, int orgId) throws SQLException {
		// Both id and org must match, so a session of another org is left alone and the method
		// returns 0.
		String query = "DELETE FROM SessionData WHERE SessionID = ? and OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement deleteStatement = conn.prepareStatement(query)) {

				deleteStatement.setInt(1, sessionId);
				deleteStatement.setInt(2, orgId);
				int affectedRows = deleteStatement.executeUpdate();
				callAnalyze();

				return affectedRows;
			}
		}
	}

	/**
	 * The column name is spliced into both aggregates by String.format, and only the id is bound.
	 * For example, column "f" gives "select MIN(f), MAX(f) from sessionstatdata where id = ?".
	 * When the id has no rows, MIN and MAX are SQL NULL and getFloat reads them as 0.
	 */
	public float[] MinMaxValues(int id, String sqlFiled) throws SQLException {

		float[] result = new float[2];
		String query = String.format("select MIN(%1$s), MAX(%1$s) from sessionstatdata where id = ?", sqlFiled);
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement minMaxStatement = conn.prepareStatement(query)) {
				minMaxStatement.setInt(1, id);
				rs = minMaxStatement.executeQuery();
				if (rs.next()) {
					result[0] = rs.getFloat(1);
					result[1] = rs.getFloat(2);
				} else {
					log.error("Error getting min/max values for field {} sessionstatdata id:{}", sqlFiled, id);
				}
				rs.close();
				minMaxStatement.close();
			}
		}
		return result;
	}

    /**
     * Enqueues all measurements of the data source that are not yet imported as one batch, then
     * waits on each of them against one shared deadline. Imported measurements are then queried
     * and their points added to their series. Time-axis series are thinned to roughly
     * maxDataPoints. A still-running import only relabels its series, so the series is left
     * without points.
     */
    public void fillRenderDataSource(MeasurementElement xAxis, RenderDataSource dataSource, MeasurementImporter measurementImporter,long timeSince, long timeUntill, long maxDataPoints) throws SQLException {
        // load all statistics
        maxDataPoints = (long)(maxDataPoints * 1.25);
        List<MeasurementElement> measurementElements = new ArrayList<MeasurementElement>();
        for (RenderDataSeries series : dataSource.getSeriesList()) {
            // trigger import for non-imported measurements
            MeasurementElement measurementElement = series.getMeasurementElement();
            if (!measurementElement.isImported()) {
                measurementElements.add(measurementElement);
            }
        }
        measurementImporter.addMeasurements(measurementElements);
        // wait for the non-imported measurements, sharing one timeout
        long timeoutEnd = System.currentTimeMillis()+WAIT_TIMEOUT;
        for (RenderDataSeries series : dataSource.getSeriesList()) {
            MeasurementElement measurementElement = series.getMeasurementElement();
            if (!measurementElement.isImported()) {
                log.debug("MeasurementElement {} from {} not imported",measurementElement,measurementElement.getMeasurement());
                MeasurementImportStatus importStatus = measurementImporter.addMeasurementAndGetStatus(measurementElement,timeoutEnd,false);
                // The series counts as imported once the import reaches a final state, whether or
                // not the measurement element itself reports being imported.
                series.setImported(importStatus.isImportFinal());
                if (importStatus.isImportFinal() && importStatus.isImportOk() && !measurementElement.isImported()) {
                    log.warn("Import completed but measurement not imported: status: {}, {}, ",importStatus,measurementElement.getMeasurement().hashCode());
                    measurementElement.getMeasurement().setMeasurementid(2);
                }else if (importStatus.isImportFinal() && !importStatus.isImportOk()) {
                    throw new DashboardException("Error importing "+measurementElement+":\r\n"+importStatus);
                } else {
                    // not finished. importing...
                    series.setTarget(series.getTarget()+" "+importStatus);
                }
            }
            if (measurementElement.isImported()) {
                Calendar cal = Calendar.getInstance();
                Timestamp baseTime = series.getBaseTime();
                cal.setTime(baseTime);
                // logBaseFilter only appears in the debug line below.
                long logBaseFilter = cal.getTimeInMillis() / 1000L;

                {
                    // The time bounds are added as numeric literals after the fixed WHERE clause
                    // that getStatisticsForMeasurement builds. A resolved value of 0 or less
                    // leaves that side open, as in getLogData.
                    String queryPrefix = "";
                    long timeSinceResolvedFilterInSeconds = measurementElement.getSessionData().resolveFilter(timeSince, series.isRelative());
                    if (timeSinceResolvedFilterInSeconds > 0) {
                        queryPrefix += " AND time >= "+timeSinceResolvedFilterInSeconds+" ";
                    }

                    long timeUntillResolvedFilterInSeconds = measurementElement.getSessionData().resolveFilter(timeUntill, series.isRelative());
                    if (timeUntillResolvedFilterInSeconds > 0) {
                        queryPrefix += " AND time <= "+timeUntillResolvedFilterInSeconds+" ";
                    }

                    log.debug("from: {} until: {} start: {} filter: {}", timeSince, timeUntill,logBaseFilter, queryPrefix);

                    String aggType = null;

                    String query = getStatisticsForMeasurement( xAxis, false, null, measurementElement, queryPrefix, false,aggType);

                    if (!measurementElement.isResolved()) {
                        throw new IllegalStateException("Cannot use measurement before it is resolved:" + measurementElement.toString());
                    }
                    if (!measurementElement.isImported()) {
                        throw new IllegalStateException("Cannot use measurement before it is imported:" + measurementElement.toString());
                    }
                 
        			try (Connection conn = getConnection()) {
        				try (PreparedStatement statisticsStatement = conn.prepareStatement(query)) {
        					// The built query has exactly one placeholder, t1.id, which is bound
        					// here to the measurement element's id.
        					statisticsStatement.setLong(1, measurementElement.getId());

        					ResultSet statisticsResultSet = statisticsStatement.executeQuery();
        					// Kept as a double so that pointsAdded / maxDataPoints is a fractional
        					// ratio instead of integer division on long values.
        					double pointsAdded = 0; // for xtime
        					long estimatedMeasurementDuration;
        					// When there is no upper bound, the session's estimated end is used.
        					// For example, since 60 and an estimated end of 660 give a duration of
        					// 600, and since 60 with until 300 gives 240.
        					if (timeUntillResolvedFilterInSeconds == 0) {
        						// we query until the end, use the duration from session
        						estimatedMeasurementDuration = measurementElement.getSessionData().getEstimatedEndTime() - timeSinceResolvedFilterInSeconds;
        					} else {
        						// duration is positive value (till time - since time)
        						estimatedMeasurementDuration = timeUntillResolvedFilterInSeconds - timeSinceResolvedFilterInSeconds;
        					}

        					log.debug("If duration {} / resolution {} > maxDataPoint {}, points might be removed", estimatedMeasurementDuration, measurementElement.getSessionData().getReportResolution(), maxDataPoints);
        					while (statisticsResultSet.next()) {
        						if (statisticsResultSet.wasNull())
        							continue;
        						double y = statisticsResultSet.getDouble(2);
        						double x = statisticsResultSet.getDouble(1);

        						if (xAxis.equals(MeasurementElement.TIME_MEASUREMENT)) {
        							// break down statistics table if needed:
									// keep a point only while index/maxPoints <= x/estimatedMeasurementDuration
        							if (pointsAdded / maxDataPoints <= x / estimatedMeasurementDuration) {
        								series.addTimeValue(x, y);
        								pointsAdded++;
        							}

        						} else {
        							// Points on a non-time axis are added without thinning, since
        							// there is one per group value.
        							series.addValue(x, y);
        						}

        					}
        				}
        			}



                }
            }
        }
	}


    /**
     * Builds the SELECT text for one measurement's stored values in sessionstatdata. The shape
     * depends on the x-axis and flags: a correlation summary, an aggregate for a SUMMARY axis,
     * avg/min/max/stddev for a summary table, raw values over time, sorted raw values for
     * percentiles, averages grouped by rounded load size, or averages joined by time to a second
     * measurement and grouped by its value. fillRenderDataSource passes false for both flags and
     * no correlation.
     */
    private String getStatisticsForMeasurement(MeasurementElement xAxis, 
    		boolean summaryTable /*as opposed to detail table or image*/, 
    		MeasurementElement correlationMeasurement, 
    		MeasurementElement measurement, 
    		
    		String filter, 
    		boolean isPercentile,
    		String aggregationFunction) throws SQLException {    	

        StringBuilder sqlBuffer = new StringBuilder();
        // Column names come from the statistics' getSqlFiled and are concatenated into the SQL
        // text, so they are never bound as parameters.
        String sqlFiled = measurement.getStatistics().getSqlFiled();

        sqlBuffer.append("select ");

        if (correlationMeasurement != null && summaryTable) {
            sqlBuffer.append("avg(t1.");
            sqlBuffer.append(sqlFiled);
            sqlBuffer.append("), max(t1.");
            sqlBuffer.append(sqlFiled);
            sqlBuffer.append("), count(t1.");
            sqlBuffer.append(sqlFiled);            
            sqlBuffer.append("), corr(t1.");
            sqlBuffer.append(sqlFiled);
            sqlBuffer.append(", t2.");
            sqlBuffer.append(correlationMeasurement.getStatistics().getSqlFiled());
            // The left outer join keeps every t1 row, even when the correlated measurement has no
            // value at the same time. corr() then ignores pairs with a NULL.
            sqlBuffer.append(") from sessionstatdata t1 left outer join sessionstatdata t2 on (t1.time = t2.time and t2.id=");
            sqlBuffer.append(correlationMeasurement.getId());
            sqlBuffer.append(") ");
        } else {

            if (xAxis.getStatistics().equals(StatisticsEnum.SUMMARY)) {
                sqlBuffer.append("0, ");
                sqlBuffer.append(aggregationFunction);
                sqlBuffer.append("(t1.");
                sqlBuffer.append(sqlFiled);
                sqlBuffer.append(") as value0 from sessionstatdata t1 ");
            } else {
            	if (summaryTable) {
                    sqlBuffer.append("avg(");
                    sqlBuffer.append(sqlFiled);
                	
                	sqlBuffer.append("), min(");
                    sqlBuffer.append(sqlFiled);
                    sqlBuffer.append("), max(");
                    sqlBuffer.append(sqlFiled);
                	sqlBuffer.append("), stddev_pop("); // std dev population
                	sqlBuffer.append(sqlFiled);                	
                    
                    sqlBuffer.append(") from sessionstatdata t1 ");
                } else { // image
                    if (xAxis.getStatistics().equals(StatisticsEnum.TIME)) {
                    	
                    	// getting the values over time
                    	sqlBuffer.append("time, ");
                    	sqlBuffer.append(sqlFiled);
                        sqlBuffer.append(" as value0 from sessionstatdata t1 ");
                    } else {
                    	if (isPercentile) {
                        	// we need t1.sqlField values only                    		
                        	sqlBuffer.append(sqlFiled); //avg not applicable for percentiles
                        	sqlBuffer.append(" as value0 from sessionstatdata t1 ");
                        } else {
                        	// we need the average of t1.sqlField grouped by the x-axis field of t2
                        	
	                    	if (xAxis.equals(MeasurementElement.TOTAL_LOADSIZE_MEASUREMENT)) {
		                        // Load sizes are rounded so that nearby sizes fall into one group.
		                        // The matching GROUP BY and ORDER BY on round(t1.loadsize) are
		                        // appended below.
		                        sqlBuffer.append("round(loadsize), avg("); 
		                        sqlBuffer.append(sqlFiled);
		                        sqlBuffer.append(") as value0 from sessionstatdata t1 ");
	                    	} else {	                    	
	
		                    	sqlBuffer.append("avg(t2.");
		                        sqlBuffer.append(xAxis.getStatistics().getSqlFiled());
		                        sqlBuffer.append("), avg(t1.");
		                        sqlBuffer.append(sqlFiled);                        
		                        sqlBuffer.append(") as value0 from sessionstatdata t1 ");
		                        
		                        // to get the correlated x value from other statistic field with the saved time
		                        sqlBuffer.append(" INNER JOIN sessionstatdata t2 on (t1.time = t2.time and t2.id=");
		                        sqlBuffer.append(xAxis.getId());
		                        sqlBuffer.append(") ");
	                    	}
                        }
                    }
                }
            }
        }        
            // The single bound parameter is t1.id. The caller's filter text is appended right
            // after the not-null check, so it has to start with " AND".
            sqlBuffer.append(" where  t1.id = ? ");
            
            // make sure the non-correlated case always has the non-nills
            sqlBuffer.append(" and t1."+sqlFiled+" is not null"); 
            
            	sqlBuffer.append(filter);
            	
            // Summary-table queries get no ORDER BY or GROUP BY. For a time axis, the rows come
            // out as, for example, "select time, f as value0 from sessionstatdata t1 where t1.id =
            // ? and t1.f is not null order by t1.time".
            if (!summaryTable) {
            	if (isPercentile) {
            		sqlBuffer.append(" order by t1.");
            		sqlBuffer.append(sqlFiled);
            	} else if (xAxis.getStatistics().equals(StatisticsEnum.TIME)) {
            		sqlBuffer.append(" order by t1.time");
            	} else if (xAxis.equals(MeasurementElement.TOTAL_LOADSIZE_MEASUREMENT)) {
            		sqlBuffer.append(" group by round(t1.loadsize)"); //round the loadsize                        	
            		sqlBuffer.append(" order by round(t1.loadsize)");                        	
            	} else {
                    if (!xAxis.getStatistics().equals(StatisticsEnum.SUMMARY)) {
                        String xAxisField = xAxis.getStatistics().getSqlFiled();
                        sqlBuffer.append(" group by t2.");
                        sqlBuffer.append(xAxisField);
                        sqlBuffer.append(" order by t2.");
                        sqlBuffer.append(xAxisField);
                    }
            	}
            }

        log.debug("SQL for getting {} of {} ( {} )\n {}", summaryTable ? "summary" : "detail", measurement,measurement.getId(), sqlBuffer);

        return sqlBuffer.toString();


    }
    

	public static boolean isNotBlank(String str) {
		// Only null and "" count as blank, so "  " is not blank here.
		return str != null && !str.isEmpty();
	}

	public static boolean isBlank(String str) {
		return str == null || str.isEmpty();
	}

	// returns the SQL comparison operator, rejecting anything that is not one
	private static String comparisonOperator(String opr) {
		// Surrounding spaces are trimmed, so " >= " becomes ">=". A null operator becomes "" and
		// is rejected with DashboardException.
		String op = opr == null ? "" : opr.trim();
		switch (op) {
		case "=":
		case "<":
		case "<=":
		case ">":
		case ">=":
		case "<>":
		case "!=":
			return op;
		default:
			throw new DashboardException("Unexpected comparison operator: " + opr);
		}
	}

	// doubles single quotes so the value can be embedded in a SQL string literal
	private static String escapeSqlLiteral(String value) {
		// A null value passes through unchanged. The callers in this file check isNotBlank before
		// escaping.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Reloads the measurementid for the measurement's sessionstatdef row and stores it on the
	 * object. A missing row throws DashboardException.
	 */
	public void refreshMeasurementId(Measurement measurement) throws SQLException {
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement stmt = conn.prepareStatement("SELECT measurementid FROM sessionstatdef WHERE id=?")) {
				stmt.setLong(1, measurement.getId());
				rs = stmt.executeQuery();
				if (rs.next()) {
					measurement.setMeasurementid(rs.getInt(1));
				} else {
					throw new DashboardException("Fail update measurementid for measurement " + measurement.toString() + " by id " + measurement.getId());
				}
				rs.close();
				stmt.close();
			}
		}
	}

	/**
	 * Converts a relative time text to seconds. For example, "now" and null give 0, "10min" gives
	 * 600, "-2d" gives -172800 and "3h" gives 10800. A bare number is taken as seconds, but a
	 * negative bare number such as "-30" gives 0. Units such as "5m" fail to parse and throw
	 * DashboardException, whose message shows the text after the minus sign was removed.
	 */
	public static long timeFilterFromString(String filter) {
		// "now" is 0
		// -2d is two days back
		// -10s is 10 seconds back.. etc.
		if (filter == null)
			return 0;
		if (filter.equals("now"))
			return 0;

		boolean isNegative = false;
		if (filter.startsWith("-")) {
			isNegative = true;
			filter = filter.substring(1);
		}

		long number;
		try {
			// "min" is tested separately because it does not end in "s", "h" or "d". Without that
			// test, "10min" would reach the plain-number branch and fail.
			if (filter.endsWith("s")) {
				String numberPart = filter.substring(0, filter.length() - "s".length());
				number = Long.parseLong(numberPart);
			} else if (filter.endsWith("min")) {
				String numberPart = filter.substring(0, filter.length() - "min".length());
				number = Long.parseLong(numberPart);
				number = number * 60;
			} else if (filter.endsWith("h")) {
				String numberPart = filter.substring(0, filter.length() - "h".length());
				number = Long.parseLong(numberPart);
				number = number * 60 * 60;
			} else if (filter.endsWith("d")) {
				String numberPart = filter.substring(0, filter.length() - "d".length());
				number = Long.parseLong(numberPart);
				number = number * 60 * 60 * 24;
			} else {
				number = Long.parseLong(filter);
				if (isNegative) {
					return 0;
				}
			}
		} catch (NumberFormatException nfe) {
			throw new DashboardException("Unexpected filter format: " + filter);
		}

		if (isNegative) {
			return -number;
		} else {
			return number;
		}
	}

	/**
	 * Returns null both when the session is not found for this org and when its externalId column
	 * is NULL.
	 */
	public String getExternalIdforSession(int sessionid,int orgId) throws SQLException {
		ResultSet rs = null;

		try (Connection conn = getConnection()) {
			try (PreparedStatement sessionStatement = conn.prepareStatement("SELECT externalId FROM SessionData WHERE SessionID = ? and OrgId = ?")) {
				sessionStatement.setInt(1, sessionid);
				sessionStatement.setInt(2, orgId);
				rs = sessionStatement.executeQuery();

				if (rs.next()) {
					String extid = rs.getString(1);
					rs.close();
					return extid;
				}

				rs.close();
				sessionStatement.close();

				return null;
			}
		}
	}

	public int updateSessionAborted(int sessionId, String failedReason) throws SQLException {
		// Only a session still marked 'Running' changes. A finished or missing session returns 0.
		// TerminateTime comes from the database clock, and no org check is applied.
		String query = "UPDATE SessionData set ReturnCode='Aborted', FailedReason = ? , TerminateTime=now() WHERE ReturnCode='Running' and SessionID = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement resetStatement = conn.prepareStatement(query)) {

				resetStatement.setString(1, failedReason);
				resetStatement.setInt(2, sessionId);

				int affectedRows = resetStatement.executeUpdate();

				return affectedRows;
			}
		}
	}

	// Amazon: insert new customer with subscription
	public int insertCustomer(int orgId, String customerAWSAccountId, String customerIdentifier, String productCode, String status) throws SQLException {
		// Returns the inserted row count. Duplicate handling for an org depends on the table's
		// constraints.
		String sql = "INSERT INTO CustomerAmazon (OrgId, CustomerAWSAccountId, CustomerIdentifier, ProductCode, Status) VALUES (?, ?, ?, ?, ?)";
		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setInt(1, orgId);
				pstmt.setString(2, customerAWSAccountId);
				pstmt.setString(3, customerIdentifier);
				pstmt.setString(4, productCode);
				pstmt.setString(5, status);

				int affectedRows = pstmt.executeUpdate();

				return affectedRows;
			}
		}
	}

	// Amazon: get customer identifier by orgId
	public String getCustomerIdentifierByOrgId(int orgId) throws SQLException {
		// Returns the first matching identifier if several rows share the org, or null when there
		// is none.
		String sql = "SELECT customerIdentifier FROM CustomerAmazon WHERE OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setInt(1, orgId);
				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						return rs.getString(1);
					}
				}
			}
		}
		return null;
	}

	// Amazon: get orgID by customer Identifier
	public Integer getOrgIdByCustomerIdentifier(String customerIdentifier) throws SQLException {
		// Returns a boxed Integer so that "not found" can be null. Callers must check for null
		// before unboxing.
		String query = "SELECT orgid FROM customeramazon WHERE customeridentifier = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {
				pstmt.setString(1, customerIdentifier);

				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						return rs.getInt("orgid");
					}
				}
			}
		}

		// customer not found
		return null;
	}

	// Amazon: get status by orgId
	public String getMarketplaceStatusByOrgId(int orgId) throws SQLException {
		String query = "SELECT Status FROM customeramazon WHERE OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {
				pstmt.setInt(1, orgId);

				try (ResultSet rs = pstmt.executeQuery()) {
					if (rs.next()) {
						return rs.getString(1); // the status
					}
				}
			}
		}

		// status not found
		return null;
	}

	// Amazon: Insert a row to the license table
	public void insertNewLicense(int customerId) throws SQLException, IOException, ParseException {
		// Reads the license limits from a fixed JSON file and inserts a new row valid from now for
		// five years. A missing file throws IOException, and malformed JSON throws ParseException.
		String filePath = "C:\\ProgramData\\ZenteRa\\WebLOAD\\license\\licenseData.json";
		JSONParser parser = new JSONParser();
		JSONObject jsonObject;
		try (FileReader reader = new FileReader(filePath)) {
			jsonObject = (JSONObject) parser.parse(reader);
		}

		// json-simple parses whole numbers as Long, so each cast unboxes directly. A missing key
		// throws NullPointerException, and a value written with a decimal point is a Double and
		// throws ClassCastException.
		long HOURS_LICENSED = (long) jsonObject.get("HOURS_LICENSED");
		long HOURS_USED = (long) jsonObject.get("HOURS_USED");
		long VUH_LICENSED = (long) jsonObject.get("VUH_LICENSED");
		long VUH_USED = (long) jsonObject.get("VUH_USED");
		long MAX_VU = (long) jsonObject.get("MAX_VU");
		long MAX_TEST_RUNS = (long) jsonObject.get("MAX_TEST_RUNS");
		long ACTUAL_TEST_RUNS = (long) jsonObject.get("ACTUAL_TEST_RUNS");
		long MAX_TEST_DURATION = (long) jsonObject.get("MAX_TEST_DURATION");
		long MAX_CONCURRENT_TESTS = (long) jsonObject.get("MAX_CONCURRENT_TESTS");
		long MAX_LOAD_ZONES = (long) jsonObject.get("MAX_LOAD_ZONES");
		long DATA_RETENTION = (long) jsonObject.get("DATA_RETENTION");
		long LICENSE_FEATURES = (long) jsonObject.get("LICENSE_FEATURES");
		long TOTAL_MAX_VU = (long) jsonObject.get("TOTAL_MAX_VU");

		String query = "INSERT INTO public.customerhourslicense (" + "customerid, " + "hourslicensed, " + "hoursused, " + "starttime, " + "endtime, " + "vuhlicensed, " + "vuhused, "
				+ "maxvu, " + "maxtestruns, " + "actualtestruns, " + "maxtestduration, " + "maxconcurrenttests, " + "maxloadzones, " + "dataretention, " + "licensefeatures, " + "totalmaxvu) VALUES ("
				+ "?, ?, ?, current_timestamp, current_timestamp + interval '5 years', ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {
				pstmt.setLong(1, customerId);
				pstmt.setLong(2, HOURS_LICENSED);
				pstmt.setLong(3, HOURS_USED);
				pstmt.setLong(4, VUH_LICENSED);
				pstmt.setLong(5, VUH_USED);
				pstmt.setLong(6, MAX_VU);
				pstmt.setLong(7, MAX_TEST_RUNS);
				pstmt.setLong(8, ACTUAL_TEST_RUNS);
				pstmt.setLong(9, MAX_TEST_DURATION);
				pstmt.setLong(10, MAX_CONCURRENT_TESTS);
				pstmt.setLong(11, MAX_LOAD_ZONES);
				pstmt.setLong(12, DATA_RETENTION);
				pstmt.setLong(13, LICENSE_FEATURES);
				pstmt.setLong(14, TOTAL_MAX_VU);

				pstmt.executeUpdate();
				log.info("Inserted new license for customer ID: {}", customerId);
			}
		}
	}

	// Amazon: unsubscribe
	public void updateLicenseEndTime(int orgId) throws SQLException {
		// Ends every license row of the org at the current time. Because getUsageInfo requires now
		// to be before endtime, those rows stop being returned from this moment.
		String query = "UPDATE customerhourslicense SET endtime = current_timestamp WHERE customerid = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {
				pstmt.setInt(1, orgId);
				pstmt.executeUpdate();
				log.info("Updated license end time for orgId: " + orgId);
			}
		}
	}

	// Amazon: update subscription
	public int updateCustomerStatus(int orgId, SubscriptionEvent newStatus) throws SQLException {
		// Stores the event's name as text. getUsageRecordsForPreviousHour later passes that text
		// to SubscriptionEvent.fromStatus to decide whether to report.
		String sql = "UPDATE CustomerAmazon SET Status = ? WHERE OrgId = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {

				pstmt.setString(1, newStatus.getEventName());
				pstmt.setInt(2, orgId);

				return pstmt.executeUpdate();
			}
		}
	}

	// Amazon: get usage records for the previous hour
	public List<UsageRecord> getUsageRecordsForPreviousHour() throws SQLException {
		// Builds one usage record per marketplace customer whose status allows reporting. The
		// quantity is that customer's VUH for the previous hour. A failure for one customer is
		// logged and only that record is skipped. A failure of the outer query returns whatever
		// records were already collected.
		log.trace("getUsageRecordsForPreviousHour");
		List<UsageRecord> usageRecords = new ArrayList<>();
		int orgId;
		String customerIdentifier, customerProductCode, status;

		String query = "SELECT OrgId, CustomerAWSAccountId, CustomerIdentifier, ProductCode, Status FROM CustomerAmazon ";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(query)) {
				try (ResultSet rs = pstmt.executeQuery()) {
					while (rs.next()) {
						orgId = rs.getInt("OrgId");
						customerIdentifier = rs.getString("CustomerIdentifier");
						customerProductCode = rs.getString("ProductCode");
						status = rs.getString("Status");

						SubscriptionEvent statusType = SubscriptionEvent.fromStatus(status);
						if (!statusType.canReport()) {
							log.debug("Skipping report for orgId: {} because status is {}", orgId, status);
						} else {
							try {
								log.trace("Processing orgId {}, customer: {} status {}", orgId, customerIdentifier, status);

								int usageQuantity = calculateUsageForPreviousHour(orgId, customerIdentifier);
								log.trace("Calculated usage for the previous hour: " + usageQuantity + " VUH");

								// Prepare the UsageRecord for the marketplace
								Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
								calendar.set(Calendar.MINUTE, 0);
								calendar.set(Calendar.SECOND, 0);
								calendar.set(Calendar.MILLISECOND, 0);
								// The customer identifier is sent as the identifier and product
								// code joined by "|", for example "cust|prod", under the fixed
								// dimension "apivuh".
								UsageRecord usageRecord = new UsageRecord().withTimestamp(calendar.getTime()).withCustomerIdentifier(customerIdentifier + "|" + customerProductCode)
										.withDimension("apivuh") // dimension
										.withQuantity(usageQuantity); // the usage quantity for the previous hour

								log.debug("Usage - OrgId {}, VUH: {}, customerIdentifier {}", orgId, usageQuantity, customerIdentifier);
								usageRecords.add(usageRecord);
							} catch (Exception e3) {
								log.error("Error in report usage to amazon", e3);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			log.error("Error retrieving usage records:", e);
		}

		return usageRecords;
	}

	// Amazon: hourly usage Query
	private int calculateUsageForPreviousHour(int customerId, String customerIdentifier) throws LicenseException {
		// Sums the VUH of usage rows whose terminatetime falls in the last full hour of the JVM's
		// local clock, with the start excluded and the end included. For example, at 10:25 the
		// window is after 09:00 up to and including 10:00. SUM returns NULL when nothing matches,
		// which getInt reads as 0. Any failure is rethrown as LicenseException.
		ResultSet rs = null;
		int totalVuh = 0;
		Timestamp startTime, endTime;

		log.debug("Calculating usage for the previous hour for orgId: {}, customerIdentifier:{} ", customerId, customerIdentifier);

		LocalDateTime now = LocalDateTime.now().truncatedTo(ChronoUnit.HOURS);
		LocalDateTime start = now.minusHours(1);
		startTime = Timestamp.valueOf(start);
		endTime = Timestamp.valueOf(now);

		log.trace("Start time: " + startTime + ", End time: " + endTime);
		String sql = "SELECT SUM(vuh) AS totalVuh FROM usagetracking WHERE terminatetime > ? AND terminatetime <= ? AND customerid = ?";

		try (Connection conn = getConnection()) {
			try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
				pstmt.setTimestamp(1, startTime);
				pstmt.setTimestamp(2, endTime);
				pstmt.setInt(3, customerId);

				rs = pstmt.executeQuery();
				if (rs.next()) {
					totalVuh = rs.getInt("totalVuh");
					log.info("Total VUH: {} for customer orgId: {}, customerIdentifier:{} ", totalVuh, customerId, customerIdentifier);
				} else {
					// No VUH found for the previous hour
					log.debug("No recent VUH for customer orgId: {}, customerIdentifier:{} ", customerId, customerIdentifier);
				}

			}
		} catch (SQLException e) {
			log.error("SQL error while calculating usage for customer " + customerIdentifier + ":", e);
			throw new LicenseException("SQL error while calculating usage for customer " + customerIdentifier + ":", e);
		} catch (Exception e) {
			log.error("Unexpected error while calculating usage for customer " + customerIdentifier + ":", e);
			throw new LicenseException("Unexpected error while calculating usage for customer " + customerIdentifier + ":", e);
		}

		return totalVuh;
	}

	public boolean isConfigured() {
		// The pool field is assigned in the constructor, so this is true for any object whose
		// constructor completed.
		return dsConnectionPool != null;
	}
}
