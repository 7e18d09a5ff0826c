/*
 * Keeps a scene's planning tasks, their requirements, plan metadata, execution runs and per-day
 * usage totals in an embedded H2 file database. The constructor picks the file: tasks.mv.db in a
 * folder named after the scene inside the scene's directory, or a file under the system temp
 * directory when the scene has no directory or name. initialize must run before the first write so
 * that the tables exist. Each database operation opens its own connection through open and closes
 * it before returning, so the only state shared between calls is the file path and the temporary
 * flag. Once the scene gets a real location, migrateToScene copies a temporary store into the
 * scene's file and deletes the temporary files.
 */
package brinetro;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskStore {
	/**
	 * Null means there is no store: load methods return empty lists, initialize and
	 * deleteBackingFiles do nothing, and every write fails inside open with IllegalStateException.
	 */
	private final File dbFile;
	/**
	 * True only when the file came from createTemporaryDbFile. migrateToScene copies data only
	 * from stores where this is true.
	 */
	private final boolean temporary;

	/**
	 * One execution_runs row. The status is normalized by insertExecutionRun, and the timestamps
	 * are stored exactly as the caller passed them.
	 */
	public static final class ExecutionRecord {
		public long id;
		public long taskId;
		public String provider;
		public String model;
		public String status;
		public String promptText;
		public String responseText;
		public String errorText;
		public long startedAt;
		public long completedAt;
	}

	/**
	 * One usage_daily row, unique per day, provider and model. Its counts are running sums built
	 * up by recordUsage.
	 */
	public static final class UsageSummaryRecord {
		public String usageDay;
		public String provider;
		public String model;
		public long requestCount;
		public long inputTokens;
		public long outputTokens;
		public long totalTokens;
		public long lastUpdatedAt;
	}

	/**
	 * One plan_metadata row. The row id is not carried, so copies get new ids.
	 */
	public static final class PlanMetadataRecord {
		public String sourcePrompt;
		public String plannerProvider;
		public String plannerModel;
		public long createdAt;
	}

	/**
	 * One requirements row. updateRequirementStatus sets done only for status "passed", while
	 * setRequirementDone writes status "done" or "pending".
	 */
	public static final class RequirementRecord {
		public long id;
		public long taskId;
		public String description;
		public String status;
		public boolean done;
		public String checkType;
		public String checkPayloadJson;
		public String lastResultJson;
		public String evidenceText;
	}

	/**
	 * One tasks row. loadTasks fills requirements in id order; a freshly built record has an empty
	 * list.
	 */
	public static final class TaskRecord {
		public long id;
		public String description;
		public String status;
		public boolean done;
		public String blockedReason;
		public String notes;
		public final List<RequirementRecord> requirements = new ArrayList<RequirementRecord>();
	}

	/**
	 * Falls back to a temporary file when the scene gives no location. If that also fails, dbFile
	 * stays null, temporary is false and the store is unavailable.
	 */
	public TaskStore(Scene scene) {
		File resolved = resolveSceneDbFile(scene);
		if(resolved == null) {
			this.dbFile = createTemporaryDbFile(scene);
			this.temporary = (this.dbFile != null);
		} else {
			this.dbFile = resolved;
			this.temporary = false;
		}
	}
	public boolean isAvailable() {
		return this.dbFile != null;
	}
	public File getDbFile() {
		return this.dbFile;
	}
	public boolean isTemporary() {
		return this.temporary;
	}

	/**
	 * Can be run repeatedly. Tables are created only if absent, and the later alter statements add
	 * any column an older file lacks, so an existing database is upgraded in place.
	 */
	public void initialize() throws Exception {
		if(this.dbFile == null) return;
		File parent = this.dbFile.getParentFile();
		// Creates the scene's task folder so that H2 can create its file there.
		if(parent != null && !parent.exists()) { parent.mkdirs(); }
		try(Connection conn = open(); Statement st = conn.createStatement()) {
			st.execute("create table if not exists tasks (id identity primary key, description varchar(4096) not null, status varchar(64) not null default 'pending', done boolean not null default false, blocked_reason varchar(4096), notes clob, created_at bigint not null, updated_at bigint not null)");
			st.execute("create table if not exists requirements (id identity primary key, task_id bigint not null, description varchar(4096) not null, status varchar(64) not null default 'pending', done boolean not null default false, check_type varchar(128), check_payload_json clob, last_result_json clob, evidence_text clob, created_at bigint not null, updated_at bigint not null, constraint fk_requirements_task foreign key(task_id) references tasks(id) on delete cascade)");
			st.execute("create table if not exists plan_metadata (id identity primary key, source_prompt clob, planner_provider varchar(128), planner_model varchar(256), created_at bigint not null)");
			st.execute("create table if not exists execution_runs (id identity primary key, task_id bigint not null, provider varchar(128), model varchar(256), status varchar(64) not null, prompt_text clob, response_text clob, error_text clob, started_at bigint not null, completed_at bigint not null)");
			// These statements run on every initialize and do nothing when the column already
			// exists, as it does for tables just created above.
			st.execute("alter table execution_runs add column if not exists provider varchar(128)");
			st.execute("alter table execution_runs add column if not exists model varchar(256)");
			// The default gives rows that existed before the column was added the value
			// 'completed' rather than null.
			st.execute("alter table execution_runs add column if not exists status varchar(64) default 'completed'");
			st.execute("alter table execution_runs add column if not exists prompt_text clob");
			st.execute("alter table execution_runs add column if not exists response_text clob");
			st.execute("alter table execution_runs add column if not exists error_text clob");
			// Older rows get 0 for the missing timestamps.
			st.execute("alter table execution_runs add column if not exists started_at bigint default 0");
			st.execute("alter table execution_runs add column if not exists completed_at bigint default 0");
			st.execute("alter table tasks add column if not exists blocked_reason varchar(4096)");
			st.execute("alter table tasks add column if not exists notes clob");
			st.execute("alter table requirements add column if not exists check_type varchar(128)");
			st.execute("alter table requirements add column if not exists check_payload_json clob");
			st.execute("alter table requirements add column if not exists last_result_json clob");
			st.execute("alter table requirements add column if not exists evidence_text clob");
			// The unique constraint keeps one row per day, provider and model, which the
			// update-then-insert in recordUsage depends on.
			st.execute("create table if not exists usage_daily (usage_day varchar(16) not null, provider varchar(128) not null, model varchar(256) not null, request_count bigint not null default 0, input_tokens bigint not null default 0, output_tokens bigint not null default 0, total_tokens bigint not null default 0, last_updated_at bigint not null, constraint uq_usage_daily unique(usage_day, provider, model))");
			st.execute("alter table usage_daily add column if not exists request_count bigint default 0");
			st.execute("alter table usage_daily add column if not exists input_tokens bigint default 0");
			st.execute("alter table usage_daily add column if not exists output_tokens bigint default 0");
			st.execute("alter table usage_daily add column if not exists total_tokens bigint default 0");
			st.execute("alter table usage_daily add column if not exists last_updated_at bigint default 0");
		}
	}
	/**
	 * Returns this unchanged when there is no store, the store is already permanent, the scene
	 * still has no location, or the target is the same file. Otherwise it returns a new store, and
	 * the caller must switch to it because this store's files are deleted.
	 */
	public TaskStore migrateToScene(Scene scene) throws Exception {
		File targetFile = resolveSceneDbFile(scene);
		if(this.dbFile == null || !this.temporary || targetFile == null || targetFile.equals(this.dbFile)) {
			return this;
		}

		// targetFile is non-null here, so the new store resolves to that same scene file and is
		// not temporary.
		TaskStore target = new TaskStore(scene);
		target.initialize();
		// The target generates new ids, so old task ids are mapped to new ones in order to re-link
		// execution runs.
		Map<Long, Long> taskIdMap = new HashMap<Long, Long>();
		for(TaskRecord sourceTask : loadTasks()) {
			// createTask always starts a row as pending, so updateTaskStatus then restores status,
			// blocked reason and notes. done is recomputed from the status: "done" gives true.
			long targetTaskId = target.createTask(sourceTask.description);
			target.updateTaskStatus(targetTaskId, sourceTask.status, sourceTask.blockedReason, sourceTask.notes);
			taskIdMap.put(Long.valueOf(sourceTask.id), Long.valueOf(targetTaskId));
			for(RequirementRecord sourceRequirement : sourceTask.requirements) {
				long targetRequirementId = target.createRequirement(targetTaskId, sourceRequirement.description);
				// The check goes first and the status second. The status is normalized again, so a
				// source status of "done" is stored as "passed".
				target.updateRequirementCheck(targetRequirementId, sourceRequirement.checkType, sourceRequirement.checkPayloadJson);
				target.updateRequirementStatus(targetRequirementId, sourceRequirement.status, sourceRequirement.evidenceText, sourceRequirement.lastResultJson);
			}
		}
		for(PlanMetadataRecord metadata : loadPlanMetadata()) {
			target.insertPlanMetadata(metadata.sourcePrompt, metadata.plannerProvider, metadata.plannerModel, metadata.createdAt);
		}
		// Runs whose task id has no mapping are skipped.
		for(ExecutionRecord run : loadAllExecutionRuns()) {
			Long mappedTaskId = taskIdMap.get(Long.valueOf(run.taskId));
			if(mappedTaskId == null) continue;
			target.insertExecutionRun(mappedTaskId.longValue(), run.provider, run.model, run.status, run.promptText, run.responseText, run.errorText, run.startedAt, run.completedAt);
		}
		// Integer.MAX_VALUE lifts the default limit of 20 so that every usage row is copied. If
		// the target already has a row with the same key, these counts are added to it.
		for(UsageSummaryRecord usage : loadUsageSummaries(Integer.MAX_VALUE)) {
			target.recordUsage(usage.usageDay, usage.provider, usage.model, usage.requestCount, usage.inputTokens, usage.outputTokens, usage.totalTokens, usage.lastUpdatedAt);
		}
		// Runs only after every copy has succeeded. An exception before this point leaves the
		// temporary files in place.
		deleteBackingFiles();
		return target;
	}

	/**
	 * Reads all task rows first and closes that result set, then runs one requirements query per
	 * task on the same connection.
	 */
	public List<TaskRecord> loadTasks() throws Exception {
		List<TaskRecord> tasks = new ArrayList<TaskRecord>();
		if(this.dbFile == null) { return tasks; }
		try(Connection conn = open()) {
			try(PreparedStatement st = conn.prepareStatement("select id, description, status, done, blocked_reason, notes from tasks order by id"); ResultSet rs = st.executeQuery()) {
				while(rs.next()) {
					TaskRecord task = new TaskRecord();
					task.id = rs.getLong(1);
					task.description = rs.getString(2);
					task.status = rs.getString(3);
					task.done = rs.getBoolean(4);
					task.blockedReason = rs.getString(5);
					task.notes = rs.getString(6);
					tasks.add(task);
				}
			}
			for(int i = 0; i < tasks.size(); i++) { loadRequirements(conn, tasks.get(i)); }
		}
		return tasks;
	}
	/**
	 * Returns the generated id. If the driver returns no key, the row may already be inserted but
	 * the method throws.
	 */
	public long createTask(String description) throws Exception {
		long now = System.currentTimeMillis();
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("insert into tasks(description, status, done, created_at, updated_at) values(?, 'pending', false, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			st.setString(1, description);
			st.setLong(2, now);
			st.setLong(3, now);
			st.executeUpdate();
			try(ResultSet rs = st.getGeneratedKeys()) { if(rs.next()) { return rs.getLong(1); } }
		}
		throw new IllegalStateException("Failed to create task.");
	}
	/**
	 * The foreign key on task_id makes the insert fail for an id with no task row.
	 */
	public long createRequirement(long taskId, String description) throws Exception {
		long now = System.currentTimeMillis();
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("insert into requirements(task_id, description, status, done, created_at, updated_at) values(?, ?, 'pending', false, ?, ?)", Statement.RETURN_GENERATED_KEYS)) {
			st.setLong(1, taskId);
			st.setString(2, description);
			st.setLong(3, now);
			st.setLong(4, now);
			st.executeUpdate();
			try(ResultSet rs = st.getGeneratedKeys()) { if(rs.next()) { return rs.getLong(1); } }
		}
		throw new IllegalStateException("Failed to create requirement.");
	}
	/**
	 * Sets status to "done" or "pending" together with the flag, overwriting any other status.
	 */
	public void setTaskDone(long taskId, boolean done) throws Exception {
		updateDone("tasks", taskId, done);
	}
	/**
	 * Writes status "done" or "pending" through the same helper used for tasks.
	 */
	public void setRequirementDone(long requirementId, boolean done) throws Exception {
		updateDone("requirements", requirementId, done);
	}
	/**
	 * done is true only for "done" in any case, ignoring surrounding whitespace. The stored status
	 * is trimmed and lowercased, and null or blank becomes "pending".
	 */
	public void updateTaskStatus(long taskId, String status, String blockedReason, String notes) throws Exception {
		boolean done = "done".equals(normalizeStatus(status));
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("update tasks set status=?, done=?, blocked_reason=?, notes=?, updated_at=? where id=?")) {
			st.setString(1, normalizeStatus(status));
			st.setBoolean(2, done);
			st.setString(3, blockedReason);
			st.setString(4, notes);
			st.setLong(5, System.currentTimeMillis());
			st.setLong(6, taskId);
			st.executeUpdate();
		}
	}
	/**
	 * A trimmed, case-insensitive "done" is stored as "passed", so " Done " gives status "passed"
	 * and done true. Any other value keeps done false.
	 */
	public void updateRequirementStatus(long requirementId, String status, String evidenceText, String lastResultJson) throws Exception {
		boolean done = "passed".equals(normalizeRequirementStatus(status));
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("update requirements set status=?, done=?, evidence_text=?, last_result_json=?, updated_at=? where id=?")) {
			st.setString(1, normalizeRequirementStatus(status));
			st.setBoolean(2, done);
			st.setString(3, evidenceText);
			st.setString(4, lastResultJson);
			st.setLong(5, System.currentTimeMillis());
			st.setLong(6, requirementId);
			st.executeUpdate();
		}
	}
	/**
	 * Leaves status, done and evidence unchanged; only the check definition and updated_at change.
	 */
	public void updateRequirementCheck(long requirementId, String checkType, String checkPayloadJson) throws Exception {
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("update requirements set check_type=?, check_payload_json=?, updated_at=? where id=?")) {
			st.setString(1, checkType);
			st.setString(2, checkPayloadJson);
			st.setLong(3, System.currentTimeMillis());
			st.setLong(4, requirementId);
			st.executeUpdate();
		}
	}
	/**
	 * Stamps the row with the current time.
	 */
	public void insertPlanMetadata(String prompt, String provider, String model) throws Exception {
		insertPlanMetadata(prompt, provider, model, System.currentTimeMillis());
	}
	/**
	 * A createdAt of zero or less is replaced with the current time, so a copied row holding 0
	 * gets the time of the copy.
	 */
	public void insertPlanMetadata(String prompt, String provider, String model, long createdAt) throws Exception {
		long now = System.currentTimeMillis();
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("insert into plan_metadata(source_prompt, planner_provider, planner_model, created_at) values(?, ?, ?, ?)")) {
			st.setString(1, prompt);
			st.setString(2, provider);
			st.setString(3, model);
			st.setLong(4, createdAt > 0 ? createdAt : now);
			st.executeUpdate();
		}
	}
	/**
	 * The status goes through normalizeStatus, so null or blank is stored as "pending" and
	 * "FAILED" as "failed".
	 */
	public void insertExecutionRun(long taskId, String provider, String model, String status, String promptText, String responseText, String errorText, long startedAt, long completedAt) throws Exception {
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("insert into execution_runs(task_id, provider, model, status, prompt_text, response_text, error_text, started_at, completed_at) values(?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
			st.setLong(1, taskId);
			st.setString(2, provider);
			st.setString(3, model);
			st.setString(4, normalizeStatus(status));
			st.setString(5, promptText);
			st.setString(6, responseText);
			st.setString(7, errorText);
			st.setLong(8, startedAt);
			st.setLong(9, completedAt);
			st.executeUpdate();
		}
	}
	/**
	 * Calls with a blank day or provider are ignored without error. A null model is stored as ""
	 * so that the not-null column accepts it and the equality match in the update can find the row
	 * again.
	 */
	public void recordUsage(String usageDay, String provider, String model, long requestCount, long inputTokens, long outputTokens, long totalTokens, long lastUpdatedAt) throws Exception {
		if(usageDay == null || usageDay.trim().length() == 0) { return; }
		if(provider == null || provider.trim().length() == 0) { return; }
		String safeModel = (model == null ? "" : model);
		// A lastUpdatedAt of zero or less falls back to now, while migration passes the original
		// timestamp through.
		long now = (lastUpdatedAt > 0 ? lastUpdatedAt : System.currentTimeMillis());
		try(Connection conn = open()) {
			// Adds the deltas to an existing row and returns if one matched. For example, two
			// calls of 1 request and 100 total tokens give 2 and 200. Only when no row matched
			// does it insert the first values.
			try(PreparedStatement update = conn.prepareStatement("update usage_daily set request_count=request_count+?, input_tokens=input_tokens+?, output_tokens=output_tokens+?, total_tokens=total_tokens+?, last_updated_at=? where usage_day=? and provider=? and model=?")) {
				update.setLong(1, requestCount);
				update.setLong(2, inputTokens);
				update.setLong(3, outputTokens);
				update.setLong(4, totalTokens);
				update.setLong(5, now);
				update.setString(6, usageDay);
				update.setString(7, provider);
				update.setString(8, safeModel);
				int updated = update.executeUpdate();
				if(updated > 0) { return; }
			}
			try(PreparedStatement insert = conn.prepareStatement("insert into usage_daily(usage_day, provider, model, request_count, input_tokens, output_tokens, total_tokens, last_updated_at) values(?, ?, ?, ?, ?, ?, ?, ?)")) {
				insert.setString(1, usageDay);
				insert.setString(2, provider);
				insert.setString(3, safeModel);
				insert.setLong(4, requestCount);
				insert.setLong(5, inputTokens);
				insert.setLong(6, outputTokens);
				insert.setLong(7, totalTokens);
				insert.setLong(8, now);
				insert.executeUpdate();
			}
		}
	}
	/**
	 * Newest runs come first by id. A limit of zero or less becomes 10.
	 */
	public List<ExecutionRecord> loadExecutionRuns(long taskId, int limit) throws Exception {
		List<ExecutionRecord> runs = new ArrayList<ExecutionRecord>();
		if(this.dbFile == null) { return runs; }
		int safeLimit = (limit <= 0 ? 10 : limit);
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("select id, task_id, provider, model, status, prompt_text, response_text, error_text, started_at, completed_at from execution_runs where task_id=? order by id desc limit ?")) {
			st.setLong(1, taskId);
			st.setInt(2, safeLimit);
			try(ResultSet rs = st.executeQuery()) {
				while(rs.next()) {
					ExecutionRecord run = new ExecutionRecord();
					run.id = rs.getLong(1);
					run.taskId = rs.getLong(2);
					run.provider = rs.getString(3);
					run.model = rs.getString(4);
					run.status = rs.getString(5);
					run.promptText = rs.getString(6);
					run.responseText = rs.getString(7);
					run.errorText = rs.getString(8);
					run.startedAt = rs.getLong(9);
					run.completedAt = rs.getLong(10);
					runs.add(run);
				}
			}
		}
		return runs;
	}
	/**
	 * Same as the full overload, stamped with the current time.
	 */
	public void recordUsage(String usageDay, String provider, String model, long requestCount, long inputTokens, long outputTokens, long totalTokens) throws Exception {
		recordUsage(usageDay, provider, model, requestCount, inputTokens, outputTokens, totalTokens, System.currentTimeMillis());
	}
	/**
	 * Sorted by usage_day as text, descending, then provider and model. A limit of zero or less
	 * becomes 20.
	 */
	public List<UsageSummaryRecord> loadUsageSummaries(int limit) throws Exception {
		List<UsageSummaryRecord> rows = new ArrayList<UsageSummaryRecord>();
		if(this.dbFile == null) { return rows; }
		int safeLimit = (limit <= 0 ? 20 : limit);
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("select usage_day, provider, model, request_count, input_tokens, output_tokens, total_tokens, last_updated_at from usage_daily order by usage_day desc, provider asc, model asc limit ?")) {
			st.setInt(1, safeLimit);
			try(ResultSet rs = st.executeQuery()) {
				while(rs.next()) {
					UsageSummaryRecord row = new UsageSummaryRecord();
					row.usageDay = rs.getString(1);
					row.provider = rs.getString(2);
					row.model = rs.getString(3);
					row.requestCount = rs.getLong(4);
					row.inputTokens = rs.getLong(5);
					row.outputTokens = rs.getLong(6);
					row.totalTokens = rs.getLong(7);
					row.lastUpdatedAt = rs.getLong(8);
					rows.add(row);
				}
			}
		}
		return rows;
	}
	/**
	 * Every run, oldest first and unlimited; migration uses this.
	 */
	public List<ExecutionRecord> loadAllExecutionRuns() throws Exception {
		List<ExecutionRecord> runs = new ArrayList<ExecutionRecord>();
		if(this.dbFile == null) { return runs; }
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("select id, task_id, provider, model, status, prompt_text, response_text, error_text, started_at, completed_at from execution_runs order by id"); ResultSet rs = st.executeQuery()) {
			while(rs.next()) {
				ExecutionRecord run = new ExecutionRecord();
				run.id = rs.getLong(1);
				run.taskId = rs.getLong(2);
				run.provider = rs.getString(3);
				run.model = rs.getString(4);
				run.status = rs.getString(5);
				run.promptText = rs.getString(6);
				run.responseText = rs.getString(7);
				run.errorText = rs.getString(8);
				run.startedAt = rs.getLong(9);
				run.completedAt = rs.getLong(10);
				runs.add(run);
			}
		}
		return runs;
	}
	/**
	 * Rows come back in insertion order, without their ids.
	 */
	public List<PlanMetadataRecord> loadPlanMetadata() throws Exception {
		List<PlanMetadataRecord> rows = new ArrayList<PlanMetadataRecord>();
		if(this.dbFile == null) { return rows; }
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("select source_prompt, planner_provider, planner_model, created_at from plan_metadata order by id"); ResultSet rs = st.executeQuery()) {
			while(rs.next()) {
				PlanMetadataRecord row = new PlanMetadataRecord();
				row.sourcePrompt = rs.getString(1);
				row.plannerProvider = rs.getString(2);
				row.plannerModel = rs.getString(3);
				row.createdAt = rs.getLong(4);
				rows.add(row);
			}
		}
		return rows;
	}
	/**
	 * Deletes whatever file this store points at, temporary or not, along with H2's trace and lock
	 * files, which share the base path without .mv.db.
	 */
	public void deleteBackingFiles() {
		if(this.dbFile == null) { return; }
		File primary = this.dbFile;
		File base = stripMvDbExtensionFile(primary);
		deleteIfExists(primary);
		deleteIfExists(new File(base.getAbsolutePath() + ".trace.db"));
		deleteIfExists(new File(base.getAbsolutePath() + ".lock.db"));
	}

	/**
	 * table is spliced into the SQL text; the only callers pass "tasks" or "requirements".
	 */
	private void updateDone(String table, long id, boolean done) throws Exception {
		String status = (done ? "done" : "pending");
		try(Connection conn = open(); PreparedStatement st = conn.prepareStatement("update " + table + " set done=?, status=?, updated_at=? where id=?")) {
			st.setBoolean(1, done);
			st.setString(2, status);
			st.setLong(3, System.currentTimeMillis());
			st.setLong(4, id);
			st.executeUpdate();
		}
	}
	/**
	 * Uses the caller's open connection and appends rows to task.requirements in id order.
	 */
	private void loadRequirements(Connection conn, TaskRecord task) throws Exception {
		try(PreparedStatement st = conn.prepareStatement("select id, task_id, description, status, done, check_type, check_payload_json, last_result_json, evidence_text from requirements where task_id=? order by id")) {
			st.setLong(1, task.id);
			try(ResultSet rs = st.executeQuery()) {
				while(rs.next()) {
					RequirementRecord requirement = new RequirementRecord();
					requirement.id = rs.getLong(1);
					requirement.taskId = rs.getLong(2);
					requirement.description = rs.getString(3);
					requirement.status = rs.getString(4);
					requirement.done = rs.getBoolean(5);
					requirement.checkType = rs.getString(6);
					requirement.checkPayloadJson = rs.getString(7);
					requirement.lastResultJson = rs.getString(8);
					requirement.evidenceText = rs.getString(9);
					task.requirements.add(requirement);
				}
			}
		}
	}
	/**
	 * " Blocked " becomes "blocked", and null or whitespace becomes "pending".
	 */
	private String normalizeStatus(String status) {
		if(status == null || status.trim().length() == 0) { return "pending"; }
		return status.trim().toLowerCase();
	}
	/**
	 * The same normalization, plus mapping "done" to "passed".
	 */
	private String normalizeRequirementStatus(String status) {
		if(status == null || status.trim().length() == 0) { return "pending"; }
		String normalized = status.trim().toLowerCase();
		if("done".equals(normalized)) { return "passed"; }
		return normalized;
	}
	/**
	 * H2 adds .mv.db to the path it is given, so the suffix is stripped first. Without that, H2
	 * would open tasks.mv.db.mv.db instead of the intended file.
	 */
	private Connection open() throws Exception {
		if(this.dbFile == null) { throw new IllegalStateException("Task database is unavailable for unsaved scenes."); }
		String path = this.dbFile.getAbsolutePath();
		if(path.endsWith(".mv.db")) { path = path.substring(0, path.length() - ".mv.db".length()); }
		return DriverManager.getConnection("jdbc:h2:file:" + path + ";AUTO_SERVER=FALSE");
	}
	/**
	 * Returns the path without .mv.db, or the same file if the suffix is absent.
	 */
	private static File stripMvDbExtensionFile(File file) {
		String path = file.getAbsolutePath();
		if(path.endsWith(".mv.db")) { return new File(path.substring(0, path.length() - ".mv.db".length())); }
		return file;
	}
	/**
	 * Failures are ignored, including a false return from delete, so cleanup never throws.
	 */
	private static void deleteIfExists(File file) {
		try {
			if(file != null && file.exists()) { file.delete(); }
		} catch(Exception ex) { }
	}
	/**
	 * Returns null when the scene, its directory or its name is missing or the name is blank.
	 * Directory "/work" with name "level1.ads" gives /work/level1/tasks.mv.db.
	 */
	private static File resolveSceneDbFile(Scene scene) {
		if(scene == null || scene.getDirectory() == null || scene.getName() == null) { return null; }
		String name = scene.getName();
		if(name.trim().length() == 0) { return null; }
		String baseName = stripAdsExtension(name);
		File sceneDir = new File(scene.getDirectory());
		File taskFolder = new File(sceneDir, baseName);
		return new File(taskFolder, "tasks.mv.db");
	}
	/**
	 * Uses the trimmed scene name, or "unsaved", plus the hex identity hash of the scene object,
	 * for example "unsaved-1b6d3586.mv.db". The same Scene object maps to the same file while the
	 * JVM runs, and any exception yields null.
	 */
	private static File createTemporaryDbFile(Scene scene) {
		try {
			File tempRoot = new File(System.getProperty("java.io.tmpdir"), "BrineTroTaskDB");
			if(!tempRoot.exists()) { tempRoot.mkdirs(); }
			String baseName = "unsaved";
			if(scene != null && scene.getName() != null && scene.getName().trim().length() > 0) {
				baseName = stripAdsExtension(scene.getName().trim());
			}
			String fileName = baseName + "-" + Integer.toHexString(System.identityHashCode(scene == null ? TaskStore.class : scene));
			return new File(tempRoot, fileName + ".mv.db");
		} catch(Exception ex) { return null; }
	}
	/**
	 * Case-insensitive, so "Map.ADS" becomes "Map". Any other name is returned as is.
	 */
	private static String stripAdsExtension(String name) {
		if(name.toLowerCase().endsWith(".ads")) { return name.substring(0, name.length() - 4); }
		return name;
	}
}
