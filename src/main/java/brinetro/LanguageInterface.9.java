package brinetro;

import brinetro.gen.GenInterface;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageInterface
 {
    private GenInterface genInterface;
    private TaskStore taskStore;
    private JTree tasksTree;
    private JLabel tasksStatusLabel;
    private JCheckBox autoVerifyTasksCheck;
    private JCheckBox skipDoneTasksCheck;
    /**
     * A value of 0 means no provider is chosen, and task runs are refused.
     */
    private int selectedProvider = 0;
    /**
     * Both fields are volatile because the event thread and the task runner thread read and write
     * them.
     */
    private volatile boolean taskExecutionStopRequested = false;
    private volatile Thread taskExecutionThread = null;

    private static class VerificationSummary {
        final String message;
        /**
         * This is 1 for each requirement evaluated, and 0 when nothing ran.
         */
        final int requirementsProcessed;

        VerificationSummary(String message, int requirementsProcessed) {
            this.message = message;
            this.requirementsProcessed = requirementsProcessed;
        }
    }

    private static class ExecutionSummary {
        final String message;
        /**
         * This is true only when a stop was seen before the task started.
         */
        final boolean stopped;

        ExecutionSummary(String message, boolean stopped) {
            this.message = message;
            this.stopped = stopped;
        }
    }

    private static class PlanImportSummary {
        /**
         * Ids are run in list order by executeImportedTasks.
         */
        final List<Long> taskIds = new ArrayList<Long>();
        int taskCount;
        int requirementCount;
    }
    private LLMModel selectedLLMModel=null;

    private interface VerificationAction {
        String run() throws Exception;
    }

    private VerificationSummary verifyTask(TaskStore.TaskRecord task) throws Exception {
        if (task == null) {
            return new VerificationSummary("No task selected.", 0);
        }
        int requirementsProcessed = 0;
        int passedCount = 0;
        int failedCount = 0;
        int pendingCount = 0;
        int manualCount = 0;
        if (task.requirements != null && !task.requirements.isEmpty()) {
            for (int i = 0; i < task.requirements.size(); i++) {
                TaskStore.RequirementRecord requirement = task.requirements.get(i);
                VerificationSummary summary = verifyRequirement(requirement);
                requirementsProcessed += summary.requirementsProcessed;
                String refreshedStatus = refreshRequirementStatus(task, requirement.id);
                if ("passed".equals(refreshedStatus)) {
                    passedCount++;
                } else if ("failed".equals(refreshedStatus)) {
                    failedCount++;
                } else if ("manual_review".equals(refreshedStatus)) {
                    manualCount++;
                } else {
                    pendingCount++;
                }
            }
            // Any failure makes the task failed, and only all-passed makes it done. Otherwise any
            // passed or manual result makes it in_progress. With 2 passed and 1 manual_review, the
            // task is in_progress.
            String taskStatus = "pending";
            if (failedCount > 0) {
                taskStatus = "failed";
            } else if (task.requirements.size() > 0 && passedCount == task.requirements.size()) {
                taskStatus = "done";
            } else if (passedCount > 0 || manualCount > 0) {
                taskStatus = "in_progress";
            }
            taskStore.updateTaskStatus(task.id, taskStatus, task.blockedReason, task.notes);
            return new VerificationSummary("Verified task \"" + task.description + "\". Passed " + passedCount
                    + ", failed " + failedCount + ", manual " + manualCount + ", pending " + pendingCount + ".", requirementsProcessed);
        }
        // With no requirements, the status follows the task's own done flag.
        taskStore.updateTaskStatus(task.id, task.done ? "done" : "pending", task.blockedReason, task.notes);
        return new VerificationSummary("Task has no requirements to verify.", 0);
    }

    private VerificationSummary verifyRequirement(TaskStore.RequirementRecord requirement) throws Exception {
        if (requirement == null) {
            return new VerificationSummary("No requirement selected.", 0);
        }
        String checkType = requirement.checkType == null ? "" : requirement.checkType.trim();
        // A blank or manual_review check type never runs a command. The earlier result JSON is
        // kept.
        if (checkType.length() == 0 || "manual_review".equalsIgnoreCase(checkType)) {
            taskStore.updateRequirementStatus(requirement.id, "manual_review", "Manual review required.", requirement.lastResultJson);
            return new VerificationSummary("Requirement marked for manual review.", 1);
        }
        JSONObject payload = parseRequirementPayload(requirement.checkPayloadJson);
        String commandName = payload.optString("command", "").trim();
        if (commandName.length() == 0) {
            // A blank payload parses to an empty object and ends here. Malformed JSON throws
            // before this point.
            taskStore.updateRequirementStatus(requirement.id, "failed", "Missing command in check payload.", payload.toString(2));
            return new VerificationSummary("Requirement failed: missing command.", 1);
        }
        JSONObject params = payload.optJSONObject("params");
        // Exceptions from the command or from evaluation propagate before any status is written,
        // so the requirement keeps its previous status.
        JSONObject commandResult = genInterface.executeCommand(commandName, params == null ? new JSONObject() : params);
        boolean passed = evaluateRequirementPayload(checkType, payload, commandResult);
        String status = passed ? "passed" : "failed";
        String evidence = buildRequirementEvidence(checkType, payload, commandName, commandResult, passed);
        taskStore.updateRequirementStatus(requirement.id, status, evidence, commandResult.toString(2));
        return new VerificationSummary("Requirement " + status + ": " + requirement.description, 1);
    }

    private JSONObject parseRequirementPayload(String checkPayloadJson) {
        if (checkPayloadJson == null || checkPayloadJson.trim().length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(checkPayloadJson);
    }

    private boolean evaluateRequirementPayload(String checkType, JSONObject payload, JSONObject commandResult) {
        if ("count_check".equalsIgnoreCase(checkType)) {
            Object actualValue = extractJsonPathValue(commandResult, payload.optString("result_path", ""));
            int actualCount = toCountValue(actualValue);
            // Integer.MIN_VALUE marks expected_count as absent, so a literal expected_count of
            // that value is treated as missing. When both keys are given, expected_count wins and
            // expect is ignored.
            int expectedCount = payload.optInt("expected_count", Integer.MIN_VALUE);
            JSONObject expect = payload.optJSONObject("expect");
            if (expectedCount != Integer.MIN_VALUE) {
                return actualCount == expectedCount;
            }
            if (expect != null) {
                // Here the value at result_path is compared as it is, not its count, and any path
                // inside expect is not used.
                return compareActualToExpectation(actualValue, expect);
            }
            throw new IllegalArgumentException("count_check requires expected_count or expect.");
        }
        JSONObject expect = payload.optJSONObject("expect");
        if (expect == null) {
            throw new IllegalArgumentException(checkType + " requires an expect object.");
        }
        Object actualValue = extractJsonPathValue(commandResult, expect.optString("path", ""));
        return compareActualToExpectation(actualValue, expect);
    }

    private String buildRequirementEvidence(String checkType, JSONObject payload, String commandName, JSONObject result, boolean passed) {
        StringBuilder sb = new StringBuilder();
        sb.append(passed ? "Passed" : "Failed");
        sb.append(" using ").append(commandName);
        // Counts are reported only when expected_count is present. A count_check that uses only
        // expect falls to the path description below.
        if ("count_check".equalsIgnoreCase(checkType) && payload.has("expected_count")) {
            Object actualValue = extractJsonPathValue(result, payload.optString("result_path", ""));
            sb.append(". Expected count ").append(payload.optInt("expected_count"));
            sb.append(", actual ").append(toCountValue(actualValue));
        } else {
            JSONObject expect = payload.optJSONObject("expect");
            if (expect != null) {
                Object actualValue = extractJsonPathValue(result, expect.optString("path", ""));
                sb.append(". Path ").append(expect.optString("path", "(root)"));
                sb.append(" was ").append(String.valueOf(actualValue));
                appendExpectationDescription(sb, expect);
            }
        }
        return sb.toString();
    }

    private void appendExpectationDescription(StringBuilder sb, JSONObject expect) {
        // Only the first key present, in this order, is described.
        if (expect.has("equals")) {
            sb.append(", expected ").append(String.valueOf(expect.get("equals")));
        } else if (expect.has("contains")) {
            sb.append(", expected to contain ").append(expect.optString("contains"));
        } else if (expect.has("min")) {
            sb.append(", expected >= ").append(expect.optDouble("min"));
        } else if (expect.has("max")) {
            sb.append(", expected <= ").append(expect.optDouble("max"));
        } else if (expect.has("not_empty")) {
            sb.append(", expected to be non-empty");
        } else if (expect.has("exists")) {
            sb.append(", expected existence=").append(expect.optBoolean("exists"));
        }
    }

    // Walks a dot-separated path; numeric segments index into arrays.
    private Object extractJsonPathValue(Object current, String path) {
        if (path == null || path.trim().length() == 0) {
            return current;
        }
        String[] segments = path.split("\\.");
        Object value = current;
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i].trim();
            // Empty segments are skipped, so "objects..0" reads like "objects.0". The path
            // "objects.0.name" reads the name of the first element of the objects array.
            if (segment.length() == 0) {
                continue;
            }
            if (value instanceof JSONObject) {
                JSONObject object = (JSONObject) value;
                if (!object.has(segment)) {
                    return null;
                }
                // A JSON null comes back as JSONObject.NULL, not as Java null.
                value = object.get(segment);
            } else if (value instanceof JSONArray) {
                JSONArray array = (JSONArray) value;
                // A non-numeric segment against an array throws NumberFormatException. A missing
                // key, an out-of-range index or a step into a scalar returns null instead.
                int index = Integer.parseInt(segment);
                if (index < 0 || index >= array.length()) {
                    return null;
                }
                value = array.get(index);
            } else {
                return null;
            }
        }
        return value;
    }

    private int toCountValue(Object actualValue) {
        if (actualValue instanceof JSONArray) {
            return ((JSONArray) actualValue).length();
        }
        if (actualValue instanceof Collection) {
            return ((Collection<?>) actualValue).size();
        }
        if (actualValue instanceof Number) {
            // Fractions are truncated, so 2.9 counts as 2.
            return ((Number) actualValue).intValue();
        }
        if (actualValue instanceof JSONObject) {
            JSONObject object = (JSONObject) actualValue;
            if (object.has("count")) {
                return object.optInt("count", 0);
            }
            if (object.has("object_count")) {
                return object.optInt("object_count", 0);
            }
        }
        // Any other non-null value counts as 1, including JSONObject.NULL and an object without
        // count or object_count. Only Java null counts as 0.
        return actualValue == null ? 0 : 1;
    }

    private boolean compareActualToExpectation(Object actualValue, JSONObject expect) {
        // Only one rule is applied, checked in this order: exists, not_empty, contains, equals,
        // then min and max. Any other keys in the same object are ignored, and an object with none
        // of them fails.
        if (expect.has("exists")) {
            boolean expected = expect.optBoolean("exists");
            return expected == (actualValue != null && !JSONObject.NULL.equals(actualValue));
        }
        // not_empty set to false counts as absent and falls through to the next rule.
        if (expect.optBoolean("not_empty", false)) {
            return isNotEmptyValue(actualValue);
        }
        if (expect.has("contains")) {
            String expected = expect.optString("contains", "");
            // This is a case-insensitive substring match on the string form, so a JSONArray or
            // JSONObject is searched as its JSON text.
            return actualValue != null && String.valueOf(actualValue).toLowerCase().indexOf(expected.toLowerCase()) >= 0;
        }
        if (expect.has("equals")) {
            Object expected = expect.get("equals");
            // Numbers compare within an absolute tolerance that defaults to 0, which means an
            // exact match. For example, 9.95 against 10 passes with tolerance 0.1 and fails
            // without one.
            if (actualValue instanceof Number && expected instanceof Number) {
                double actual = ((Number) actualValue).doubleValue();
                double target = ((Number) expected).doubleValue();
                double tolerance = expect.has("tolerance") ? expect.optDouble("tolerance", 0.0) : 0.0;
                return Math.abs(actual - target) <= tolerance;
            }
            // Non-numeric values compare by their string form, so the number 1 and the string "1"
            // are equal.
            return expected == null ? actualValue == null : String.valueOf(expected).equals(String.valueOf(actualValue));
        }
        if (expect.has("min") || expect.has("max")) {
            // A numeric string such as "5" is not a Number, so it fails here. Both bounds are
            // inclusive.
            if (!(actualValue instanceof Number)) {
                return false;
            }
            double actual = ((Number) actualValue).doubleValue();
            if (expect.has("min") && actual < expect.optDouble("min")) {
                return false;
            }
            if (expect.has("max") && actual > expect.optDouble("max")) {
                return false;
            }
            return true;
        }
        return false;
    }

    private boolean isNotEmptyValue(Object actualValue) {
        if (actualValue == null || JSONObject.NULL.equals(actualValue)) {
            return false;
        }
        if (actualValue instanceof JSONArray) {
            return ((JSONArray) actualValue).length() > 0;
        }
        if (actualValue instanceof JSONObject) {
            return ((JSONObject) actualValue).length() > 0;
        }
        if (actualValue instanceof String) {
            // A string of only whitespace counts as empty.
            return ((String) actualValue).trim().length() > 0;
        }
        if (actualValue instanceof Collection) {
            return !((Collection<?>) actualValue).isEmpty();
        }
        // Numbers and booleans always count as non-empty, even 0 and false.
        return true;
    }

    // Reloads the task from the store, replaces its requirement list and returns the stored status.
    private String refreshRequirementStatus(TaskStore.TaskRecord task, long requirementId) {
        if (task == null || task.requirements == null) {
            return "pending";
        }
        for (int i = 0; i < task.requirements.size(); i++) {
            TaskStore.RequirementRecord requirement = task.requirements.get(i);
            if (requirement.id == requirementId) {
                try {
                    List<TaskStore.TaskRecord> refreshedTasks = taskStore.loadTasks();
                    for (int t = 0; t < refreshedTasks.size(); t++) {
                        TaskStore.TaskRecord refreshedTask = refreshedTasks.get(t);
                        if (refreshedTask.id == task.id) {
                            task.requirements.clear();
                            task.requirements.addAll(refreshedTask.requirements);
                            // The index i from the in-memory list picks the reloaded status, so
                            // this relies on the store returning the same requirements in the same
                            // order. The list that verifyTask is iterating is replaced in place,
                            // and its later iterations read the reloaded records.
                            return refreshedTask.requirements.get(i).status;
                        }
                    }
                } catch (Exception ex) {
                    // If the store cannot be reloaded, the status already held in memory is
                    // reported, and pending when that is null.
                    return requirement.status == null ? "pending" : requirement.status;
                }
            }
        }
        return "pending";
    }

    private void runSelectedTaskNode() {
        // If the store is unavailable, this returns silently without updating the label.
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        // The record is captured as final for the worker thread. Its id is reloaded before
        // execution.
        final TaskStore.TaskRecord task = getSelectedTaskRecord();
        if (task == null) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select a task first.");
            }
            return;
        }
        if (!ensureTaskExecutionReady()) {
            return;
        }
        appendTranscriptAsync("assistant", "Tasks: Running selected task \"" + task.description + "\"...");
        startTaskExecutionThread("Running selected task...", new VerificationAction() {
            @Override
            public String run() throws Exception {
                appendTranscriptAsync("assistant", "Executor: Running selected task: " + task.description);
                ExecutionSummary summary = executeTaskById(task.id);
                appendTranscriptAsync("assistant", "Verifier: " + summary.message);
                return summary.message;
            }
        });
    }

    private void runAllTasks() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        if (!ensureTaskExecutionReady()) {
            return;
        }
        appendTranscriptAsync("assistant", "Tasks: Running all tasks...");
        startTaskExecutionThread("Running all tasks...", new VerificationAction() {
            @Override
            public String run() throws Exception {
                // The list is loaded once, so tasks added during the run are not picked up. The
                // skip-done checkbox is read again for each task.
                List<TaskStore.TaskRecord> tasks = taskStore.loadTasks();
                int executed = 0;
                int skipped = 0;
                for (int i = 0; i < tasks.size(); i++) {
                    if (taskExecutionStopRequested) {
                        appendTranscriptAsync("assistant", "Tasks: Run stopped after " + executed + " task(s).");
                        return "Run stopped after " + executed + " task(s).";
                    }
                    TaskStore.TaskRecord task = tasks.get(i);
                    if (skipDoneTasksCheck != null && skipDoneTasksCheck.isSelected() && task.done) {
                        skipped++;
                        appendTranscriptAsync("assistant", "Tasks: Skipping completed task \"" + task.description + "\".");
                        continue;
                    }
                    appendTranscriptAsync("assistant", "Executor: Running task " + (executed + 1) + ": " + task.description);
                    // An exception here ends the whole run through startTaskExecutionThread,
                    // unlike executeImportedTasks, which counts the failure and moves on.
                    ExecutionSummary summary = executeTaskById(task.id);
                    executed++;
                    appendTranscriptAsync("assistant", "Verifier: " + summary.message);
                    if (summary.stopped) {
                        appendTranscriptAsync("assistant", "Tasks: Run stopped after " + executed + " task(s).");
                        return "Run stopped after " + executed + " task(s).";
                    }
                }
                appendTranscriptAsync("assistant", "Tasks: Run complete. Executed " + executed + " task(s), skipped " + skipped + ".");
                return "Run complete. Executed " + executed + " task(s), skipped " + skipped + ".";
            }
        });
    }

    private boolean ensureTaskExecutionReady() {
        // The checks run in this order so the status label names the first thing missing.
        if (selectedProvider == 0 || !isModelEnabled()) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select an LLM provider and model first.");
            }
            return false;
        }
        if (selectedLLMModel==null) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select a model before running tasks.");
            }
            return false;
        }
        if (taskExecutionThread != null && taskExecutionThread.isAlive()) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("A task run is already in progress.");
            }
            return false;
        }
        return true;
    }

    /**
     * Stopping is cooperative. Loops and executeTaskById poll the flag between tasks.
     */
    private void stopTaskExecution() {
        taskExecutionStopRequested = true;
        if (tasksStatusLabel != null) {
            tasksStatusLabel.setText("Stop requested. Current task will finish before stopping.");
        }
        appendTranscriptAsync("assistant", "Tasks: Stop requested. Current task will finish before stopping.");
    }

    private void startTaskExecutionThread(String waitingMessage, final VerificationAction action) {
        // The flag is cleared before the worker starts, so a stop left over from an earlier run
        // cannot cancel this one.
        taskExecutionStopRequested = false;
        if (tasksStatusLabel != null) {
            tasksStatusLabel.setText(waitingMessage);
        }
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    final String message = action.run();
                    // The tree and label are Swing components, so they are updated only through
                    // invokeLater.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshTasksTree();
                            if (tasksStatusLabel != null) {
                                tasksStatusLabel.setText(message);
                            }
                            taskExecutionThread = null;
                        }
                    });
                } catch (final Exception ex) {
                    appendTranscriptAsync("error", "Task Error: " + ex.getMessage());
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshTasksTree();
                            if (tasksStatusLabel != null) {
                                tasksStatusLabel.setText("Task run failed: " + ex.getMessage());
                            }
                            taskExecutionThread = null;
                        }
                    });
                }
            }
        };
        thread.setName("ADS-TaskRunner");
        // The field is set before start, so ensureTaskExecutionReady rejects a second run at once.
        // It is cleared on the event thread once the status label has been updated.
        taskExecutionThread = thread;
        thread.start();
    }

    private ExecutionSummary executeTaskById(long taskId) throws Exception {
        TaskStore.TaskRecord task = loadTaskById(taskId);
        if (task == null) {
            return new ExecutionSummary("Task " + taskId + " not found.", false);
        }
        // The stop flag is checked only here, before any status change. A provider call already in
        // progress is not interrupted.
        if (taskExecutionStopRequested) {
            return new ExecutionSummary("Run stopped before task \"" + task.description + "\".", true);
        }
        String prompt = buildTaskExecutionPrompt(task);
        long startedAt = System.currentTimeMillis();
        // The blocked reason is cleared while the task runs.
        taskStore.updateTaskStatus(task.id, "in_progress", null, task.notes);
        appendTrace("Task Execution Prompt", prompt);
        String providerName = getProviderName(selectedProvider);
        String modelName = selectedLLMModel == null ? "" : selectedLLMModel.name;
        try {
            String response = runSelectedProvider(prompt, true);
            appendTrace("Task Execution Reply", response);
            long completedAt = System.currentTimeMillis();
            taskStore.insertExecutionRun(task.id, providerName, modelName, "completed", prompt, response, null, startedAt, completedAt);
            String message = "Task ran: " + task.description;
            if (autoVerifyTasksCheck != null && autoVerifyTasksCheck.isSelected()) {
                // The task is reloaded so verification reads the stored requirement records. With
                // auto-verify on, the response goes only into the execution run record, not into
                // the notes.
                TaskStore.TaskRecord refreshed = loadTaskById(task.id);
                VerificationSummary verification = verifyTask(refreshed);
                message = "Task ran and verified: " + verification.message;
            } else {
                taskStore.updateTaskStatus(task.id, "in_progress", null, appendTaskNotes(task.notes, "Last run response: " + response));
            }
            return new ExecutionSummary(message, false);
        } catch (Exception ex) {
            long completedAt = System.currentTimeMillis();
            // The failure is recorded on both the task and the run history before rethrowing, so
            // callers decide whether to continue.
            taskStore.updateTaskStatus(task.id, "failed", null, appendTaskNotes(task.notes, "Execution failed: " + ex.getMessage()));
            taskStore.insertExecutionRun(task.id, providerName, modelName, "failed", prompt, null, ex.toString(), startedAt, completedAt);
            throw ex;
        }
    }

    private String buildTaskExecutionPrompt(TaskStore.TaskRecord task) {
        StringBuilder sb = new StringBuilder();
        sb.append("Carry out this task in Arma Design Studio using the available ADS tools.\n");
        sb.append("Inspect the scene before mutating when needed.\n");
        sb.append("Make the scene changes needed to satisfy the task and its requirements.\n");
        sb.append("If blocked, explain briefly what is missing.\n");
        sb.append("Do not invent tools or object ids.\n");
        sb.append("Return a concise summary of the actions taken.\n\n");
        // Skill context, when there is any, goes before the task text.
        String skillContext = buildSelectedSkillContext();
        if (skillContext.length() > 0) {
            sb.append(skillContext);
        }
        sb.append("Task:\n");
        sb.append(task.description).append("\n\n");
        // Notes are included only when not blank, and they are trimmed.
        if (task.notes != null && task.notes.trim().length() > 0) {
            sb.append("Task notes:\n").append(task.notes.trim()).append("\n\n");
        }
        if (task.requirements != null && !task.requirements.isEmpty()) {
            sb.append("Requirements to satisfy:\n");
            for (int i = 0; i < task.requirements.size(); i++) {
                TaskStore.RequirementRecord requirement = task.requirements.get(i);
                sb.append("- ").append(requirement.description);
                // The check type is shown in brackets so the model sees how each requirement will
                // be checked.
                if (requirement.checkType != null && requirement.checkType.trim().length() > 0) {
                    sb.append(" [").append(requirement.checkType).append("]");
                }
                sb.append("\n");
            }
            sb.append("\n");
        }
        sb.append("After completing the task, stop and summarize the result.");
        return sb.toString();
    }

    private TaskStore.TaskRecord loadTaskById(long taskId) throws Exception {
        // Every call reloads all tasks. This returns null when the id is absent.
        List<TaskStore.TaskRecord> tasks = taskStore.loadTasks();
        for (int i = 0; i < tasks.size(); i++) {
            TaskStore.TaskRecord task = tasks.get(i);
            if (task.id == taskId) {
                return task;
            }
        }
        return null;
    }

    private String appendTaskNotes(String existingNotes, String line) {
        // A blank line leaves the notes unchanged, including null. Existing notes "a " plus line
        // "b" give "a\nb".
        if (line == null || line.trim().length() == 0) {
            return existingNotes;
        }
        StringBuilder sb = new StringBuilder();
        if (existingNotes != null && existingNotes.trim().length() > 0) {
            sb.append(existingNotes.trim()).append("\n");
        }
        sb.append(line.trim());
        return sb.toString();
    }

    private String executeImportedTasks(PlanImportSummary importedPlan) throws Exception {
        if (importedPlan == null || importedPlan.taskIds.isEmpty()) {
            return "No tasks were created from the request.";
        }
        int executed = 0;
        int failed = 0;
        for (int i = 0; i < importedPlan.taskIds.size(); i++) {
            if (taskExecutionStopRequested) {
                return "Stopped after running " + executed + " generated task(s).";
            }
            Long taskId = importedPlan.taskIds.get(i);
            TaskStore.TaskRecord task = loadTaskById(taskId.longValue());
            if (task == null) {
                continue;
            }
            appendTranscriptAsync("assistant", "Executor: Running task " + (i + 1) + " of " + importedPlan.taskIds.size() + ": " + task.description);
            try {
                ExecutionSummary summary = executeTaskById(task.id);
                appendTranscriptAsync("assistant", "Verifier: " + summary.message);
            } catch (Exception ex) {
                // A failed task still counts as executed. Ids that no longer load are skipped
                // without being counted, which leaves gaps in the "i of n" numbering.
                failed++;
                appendTranscriptAsync("error", "Task Error: Execution failed for \"" + task.description + "\": " + ex.getMessage());
            }
            executed++;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    refreshTasksTree();
                }
            });
        }
        if (failed > 0) {
            return "Planned and executed " + executed + " task(s), with " + failed + " failure(s).";
        }
        return "Planned and executed " + executed + " task(s) successfully.";
    }

    private DefaultMutableTreeNode getSelectedTaskNode() {
        if (tasksTree == null) {
            return null;
        }
        TreePath path = tasksTree.getSelectionPath();
        if (path == null) {
            return null;
        }
        Object node = path.getLastPathComponent();
        // This returns null when there is no tree, no selection, or a node of another type.
        return node instanceof DefaultMutableTreeNode ? (DefaultMutableTreeNode) node : null;
    }

}
