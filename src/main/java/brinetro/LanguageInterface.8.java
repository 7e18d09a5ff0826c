package brinetro;

import brinetro.gen.GenInterface;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageInterface {
   
    private LLMModel selectedLLMModel;
    private GenInterface genInterface;

    private JFrame terminalFrame;

    private TaskStore taskStore;
    private JTree tasksTree;
    private JLabel tasksStatusLabel;
    /**
     * 0 means no provider is chosen; plan generation refuses to start while it is 0.
     */
    private int selectedProvider = 0;

    /**
     * Payload of one tree node. kind is one of the constants below. For TASK, value must be a
     * TaskStore.TaskRecord, and for REQUIREMENT a TaskStore.RequirementRecord, because the
     * handlers cast value on kind alone. ROOT and INFO nodes are ignored by every action here.
     */
    private static class TaskTreeNodeData {
        static final String ROOT = "root";
        static final String TASK = "task";
        static final String REQUIREMENT = "requirement";
        static final String INFO = "info";

        String kind;
        Object value;
        String label;

        /**
         * JTree shows a node's user object through toString, so label is the visible text and a
         * null label shows as an empty row.
         */
        @Override
        public String toString() {
            return label == null ? "" : label;
        }
    }

    /**
     * Result of verifying one task. requirementsProcessed lets verifyAllTasks add up a total
     * across tasks.
     */
    private static class VerificationSummary {
        final String message;
        final int requirementsProcessed;

        VerificationSummary(String message, int requirementsProcessed) {
            this.message = message;
            this.requirementsProcessed = requirementsProcessed;
        }
    }

    /**
     * Totals from one plan import. Only tasks and requirements that were actually created are
     * counted; skipped JSON entries add nothing.
     */
    private static class PlanImportSummary {
        final List<Long> taskIds = new ArrayList<Long>();
        int taskCount;
        int requirementCount;
    }

    /**
     * Work handed to runTaskVerification. It runs on a worker thread and returns the text for the
     * status label.
     */
    private interface VerificationAction {
        String run() throws Exception;
    }

 /**
  * A cancelled dialog returns null and is ignored, as is blank input. The description is stored
  * trimmed.
  */
 private void addTaskFromDialog() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        String description = JOptionPane.showInputDialog(terminalFrame, "Task description", "Add Task", JOptionPane.QUESTION_MESSAGE);
        if (description == null || description.trim().length() == 0) {
            return;
        }
        try {
            taskStore.createTask(description.trim());
            refreshTasksTree();
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Add task failed: " + ex.getMessage());
            }
        }
    }

    private void addRequirementFromDialog() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        // A requirement has to belong to a task, so nothing is asked until a task is selected.
        TaskStore.TaskRecord selectedTask = getSelectedTaskRecord();
        if (selectedTask == null) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select a task first.");
            }
            return;
        }
        String description = JOptionPane.showInputDialog(terminalFrame, "Requirement description", "Add Requirement", JOptionPane.QUESTION_MESSAGE);
        if (description == null || description.trim().length() == 0) {
            return;
        }
        try {
            taskStore.createRequirement(selectedTask.id, description.trim());
            refreshTasksTree();
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Add requirement failed: " + ex.getMessage());
            }
        }
    }

    /**
     * Flips done using the record captured at the last tree refresh, then refreshes so the next
     * toggle sees the new value.
     */
    private void toggleSelectedTaskNodeDone() {
        if (taskStore == null || !taskStore.isAvailable() || tasksTree == null) {
            return;
        }
        DefaultMutableTreeNode node = getSelectedTaskNode();
        if (node == null) {
            return;
        }
        Object userObject = node.getUserObject();
        if (!(userObject instanceof TaskTreeNodeData)) {
            return;
        }
        TaskTreeNodeData data = (TaskTreeNodeData) userObject;
        try {
            if (TaskTreeNodeData.TASK.equals(data.kind)) {
                TaskStore.TaskRecord task = (TaskStore.TaskRecord) data.value;
                taskStore.setTaskDone(task.id, !task.done);
            } else if (TaskTreeNodeData.REQUIREMENT.equals(data.kind)) {
                TaskStore.RequirementRecord requirement = (TaskStore.RequirementRecord) data.value;
                taskStore.setRequirementDone(requirement.id, !requirement.done);
            }
            refreshTasksTree();
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Toggle failed: " + ex.getMessage());
            }
        }
    }

    private void setSelectedTaskNodeStatus() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        DefaultMutableTreeNode node = getSelectedTaskNode();
        if (node == null) {
            return;
        }
        Object userObject = node.getUserObject();
        if (!(userObject instanceof TaskTreeNodeData)) {
            return;
        }
        TaskTreeNodeData data = (TaskTreeNodeData) userObject;
        String[] options;
        // Tasks and requirements have different status sets. Any other node kind, such as root or
        // info, gets no dialog.
        if (TaskTreeNodeData.TASK.equals(data.kind)) {
            options = new String[] { "pending", "in_progress", "blocked", "done", "failed" };
        } else if (TaskTreeNodeData.REQUIREMENT.equals(data.kind)) {
            options = new String[] { "pending", "passed", "failed", "manual_review" };
        } else {
            return;
        }
        String value = (String) JOptionPane.showInputDialog(terminalFrame, "Select status", "Set Status", JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
        if (value == null) {
            return;
        }
        try {
            if (TaskTreeNodeData.TASK.equals(data.kind)) {
                TaskStore.TaskRecord task = (TaskStore.TaskRecord) data.value;
                // Statuses other than blocked keep the existing reason. Only choosing blocked asks
                // for a new one, prefilled with the old one.
                String blockedReason = task.blockedReason;
                if ("blocked".equals(value)) {
                    blockedReason = JOptionPane.showInputDialog(terminalFrame, "Blocked reason", blockedReason);
                }
                taskStore.updateTaskStatus(task.id, value, blockedReason, task.notes);
            } else {
                TaskStore.RequirementRecord requirement = (TaskStore.RequirementRecord) data.value;
                // Only the status changes. Evidence and the last result are passed back unchanged.
                taskStore.updateRequirementStatus(requirement.id, value, requirement.evidenceText, requirement.lastResultJson);
            }
            refreshTasksTree();
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Set status failed: " + ex.getMessage());
            }
        }
    }

    private void editSelectedTaskNodeDetails() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        DefaultMutableTreeNode node = getSelectedTaskNode();
        if (node == null) {
            return;
        }
        Object userObject = node.getUserObject();
        if (!(userObject instanceof TaskTreeNodeData)) {
            return;
        }
        TaskTreeNodeData data = (TaskTreeNodeData) userObject;
        try {
            if (TaskTreeNodeData.TASK.equals(data.kind)) {
                TaskStore.TaskRecord task = (TaskStore.TaskRecord) data.value;
                // Cancelling returns null and leaves the notes as they were. Status and blocked
                // reason are written back unchanged.
                String notes = JOptionPane.showInputDialog(terminalFrame, "Task notes", task.notes);
                if (notes != null) {
                    taskStore.updateTaskStatus(task.id, task.status, task.blockedReason, notes);
                }
            } else if (TaskTreeNodeData.REQUIREMENT.equals(data.kind)) {
                TaskStore.RequirementRecord requirement = (TaskStore.RequirementRecord) data.value;
                // Type and payload are saved together, so cancelling either dialog skips the check
                // update. The evidence prompt below is still shown.
                String checkType = JOptionPane.showInputDialog(terminalFrame, "Requirement check type", requirement.checkType);
                if (checkType != null) {
                    String payloadJson = JOptionPane.showInputDialog(terminalFrame, "Check payload", requirement.checkPayloadJson);
                    if (payloadJson != null) {
                        taskStore.updateRequirementCheck(requirement.id, checkType, payloadJson);
                    }
                }

                String evidence = JOptionPane.showInputDialog(terminalFrame, "Evidence / notes", requirement.evidenceText);
                if (evidence != null) {
                    taskStore.updateRequirementStatus(requirement.id, requirement.status, evidence, requirement.lastResultJson);
                }
            }
            refreshTasksTree();
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Edit details failed: " + ex.getMessage());
            }
        }
    }

    private void generatePlanFromPromptDialog() {
        if (taskStore == null || !taskStore.isAvailable()) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Task storage is unavailable.");
            }
            return;
        }
        // Plan generation needs a provider and an enabled model, so it stops here before asking
        // for a prompt.
        if (selectedProvider == 0 || !isModelEnabled()) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select an LLM provider and enable Use Model first.");
            }
            return;
        }
        String prompt = JOptionPane.showInputDialog(terminalFrame, "Describe the project requirements to turn into tasks", "Generate Plan", JOptionPane.QUESTION_MESSAGE);
        if (prompt == null || prompt.trim().length() == 0) {
            return;
        }
        tasksStatusLabel.setText("Generating plan...");
        // Calling the model and writing to the store happen off the Swing event thread so the UI
        // stays responsive. Every label or tree update goes back through invokeLater.
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    // The reply may contain text around the JSON, so only the extracted object is
                    // imported.
                    String rawReply = generateStructuredPlan(prompt.trim());
                    JSONObject plan = extractJsonObject(rawReply);
                    PlanImportSummary summary = storeGeneratedPlan(prompt.trim(), plan);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshTasksTree();
                            tasksStatusLabel.setText("Plan generated and stored. Created " + summary.taskCount + " task(s).");
                        }
                    });
                } catch (final Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            if (tasksStatusLabel != null) {
                                tasksStatusLabel.setText("Plan generation failed: " + ex.getMessage());
                            }
                        }
                    });
                }
            }
        };
        worker.start();
    }

    /**
     * Builds the planner prompt in this order: instructions and schema, payload examples, the live
     * ADS command list, optional skill context, and the user's request last. The prompt and the
     * reply are both written to the trace.
     */
    private String generateStructuredPlan(String userPrompt) throws Exception {
        StringBuilder plannerPrompt = new StringBuilder();
        plannerPrompt.append("Convert the user's project request into a task plan for Arma Design Studio.\n");
        plannerPrompt.append("Return only JSON.\n");
        plannerPrompt.append("Schema:\n");
        plannerPrompt.append("{\"tasks\":[{\"description\":\"...\",\"requirements\":[{\"description\":\"...\",\"check_type\":\"scene_query_check|object_property_check|count_check|selection_check|manual_review\",\"check_payload\":{\"command\":\"...\",\"params\":{},\"expect\":{}}}]}]}\n");
        plannerPrompt.append("Rules:\n");
        plannerPrompt.append("- Keep tasks human-readable and implementation-oriented.\n");
        plannerPrompt.append("- Requirements should be verification-oriented.\n");
        plannerPrompt.append("- Prefer deterministic checks over manual review whenever possible.\n");
        plannerPrompt.append("- Use only these check types for verifier-ready requirements: count_check, scene_query_check, object_property_check, selection_check, manual_review.\n");
        plannerPrompt.append("- check_payload must be a nested JSON object, not a JSON-encoded string.\n");
        plannerPrompt.append("- check_payload must contain a command, params, and either expected_count/result_path or an expect object.\n");
        plannerPrompt.append("- expect object may contain: path, equals, tolerance, contains, min, max, not_empty, exists.\n");
        plannerPrompt.append("- Use scene.find_objects when you need to verify objects by name or type.\n");
        plannerPrompt.append("- Use scene.get_selection for selection checks.\n");
        plannerPrompt.append("- Use scene.get_object only when the requirement explicitly knows a stable object_id.\n");
        plannerPrompt.append("- Do not invent command names or fields outside the available ADS commands.\n");
        plannerPrompt.append("- Do not include markdown.\n");
        plannerPrompt.append("- Do not include commentary outside the JSON.\n\n");
        plannerPrompt.append("Verification payload examples:\n");
        plannerPrompt.append("- Count cubes:\n");
        plannerPrompt.append("  {\"description\":\"Scene contains 4 cube objects\",\"check_type\":\"count_check\",\"check_payload\":{\"command\":\"scene.find_objects\",\"params\":{\"type\":\"Cube\"},\"result_path\":\"objects\",\"expected_count\":4}}\n");
        plannerPrompt.append("- Check selection count:\n");
        plannerPrompt.append("  {\"description\":\"Exactly 2 objects are selected\",\"check_type\":\"selection_check\",\"check_payload\":{\"command\":\"scene.get_selection\",\"params\":{},\"expect\":{\"path\":\"selection.object_count\",\"equals\":2}}}\n");
        plannerPrompt.append("- Check an object search result exists:\n");
        plannerPrompt.append("  {\"description\":\"A visible object containing the name Main Rail exists\",\"check_type\":\"scene_query_check\",\"check_payload\":{\"command\":\"scene.find_objects\",\"params\":{\"name_contains\":\"Main Rail\",\"visible\":true},\"expect\":{\"path\":\"objects\",\"not_empty\":true}}}\n");
        plannerPrompt.append("- Check a numeric property by path:\n");
        plannerPrompt.append("  {\"description\":\"Selected object count is at least 1\",\"check_type\":\"selection_check\",\"check_payload\":{\"command\":\"scene.get_selection\",\"params\":{},\"expect\":{\"path\":\"selection.object_count\",\"min\":1}}}\n");
        plannerPrompt.append("- Only use manual_review when visual or design intent cannot be checked from commands.\n\n");
        plannerPrompt.append("Available ADS commands:\n");
        // Commands are listed from genInterface at call time, so the model is offered only
        // commands that currently exist.
        JSONArray commands = genInterface.listCommands();
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            plannerPrompt.append("- ").append(command.getString("name")).append(": ").append(command.optString("summary", "")).append(" params=").append(command.optJSONObject("params")).append("\n");
        }
        String skillContext = buildSelectedSkillContext();
        if (skillContext.length() > 0) {
            plannerPrompt.append("\n").append(skillContext);
        }
        plannerPrompt.append("\nUser request:\n").append(userPrompt);
        appendTrace("Task Plan Prompt", plannerPrompt.toString());
        String reply = runSelectedProvider(plannerPrompt.toString(), false);
        appendTrace("Task Plan Reply", reply);
        return reply;
    }

    /**
     * Plan metadata is stored even when the reply has no tasks array; in that case the summary is
     * empty. Tasks or requirements that are not objects, or whose description is blank, are
     * skipped silently.
     */
    private PlanImportSummary storeGeneratedPlan(String sourcePrompt, JSONObject plan) throws Exception {
        PlanImportSummary summary = new PlanImportSummary();
        taskStore.insertPlanMetadata(sourcePrompt, getProviderName(selectedProvider), selectedLLMModel == null ? "" : selectedLLMModel.name);
        JSONArray tasks = plan.optJSONArray("tasks");
        if (tasks == null) {
            return summary;
        }
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) {
                continue;
            }
            String taskDescription = task.optString("description", "").trim();
            if (taskDescription.length() == 0) {
                continue;
            }
            long taskId = taskStore.createTask(taskDescription);
            summary.taskIds.add(Long.valueOf(taskId));
            summary.taskCount++;
            JSONArray requirements = task.optJSONArray("requirements");
            if (requirements == null) {
                continue;
            }
            for (int j = 0; j < requirements.length(); j++) {
                JSONObject requirement = requirements.optJSONObject(j);
                if (requirement == null) {
                    continue;
                }
                String requirementDescription = requirement.optString("description", "").trim();
                if (requirementDescription.length() == 0) {
                    continue;
                }
                // The requirement row is created first, and its check is written in a second call
                // using the new id.
                long requirementId = taskStore.createRequirement(taskId, requirementDescription);
                String checkType = normalizeGeneratedCheckType(requirement.optString("check_type", "manual_review"));
                String checkPayloadJson = normalizeGeneratedCheckPayloadJson(requirement, checkType);
                taskStore.updateRequirementCheck(requirementId, checkType, checkPayloadJson);
                summary.requirementCount++;
            }
        }
        return summary;
    }

    /**
     * Trims the type and lowercases it with Locale.ROOT. The five supported types pass through;
     * anything else, including null or empty, becomes manual_review. For example, " Count_Check "
     * becomes count_check and "geometry_check" becomes manual_review.
     */
    private String normalizeGeneratedCheckType(String checkType) {
        String normalized = checkType == null ? "" : checkType.trim().toLowerCase(Locale.ROOT);
        if ("count_check".equals(normalized)
                || "scene_query_check".equals(normalized)
                || "object_property_check".equals(normalized)
                || "selection_check".equals(normalized)
                || "manual_review".equals(normalized)) {
            return normalized;
        }
        if ("geometry_check".equals(normalized)) {
            return "manual_review";
        }
        return "manual_review";
    }

    /**
     * Returns the check payload as a JSON string. check_payload_json is read first, either as an
     * object or as a string that parses to one. If that yields nothing, check_payload is used, but
     * only when it is an object. A malformed string falls through quietly.
     */
    private String normalizeGeneratedCheckPayloadJson(JSONObject requirement, String checkType) {
        JSONObject payload = null;
        Object payloadValue = requirement.opt("check_payload_json");
        if (payloadValue instanceof JSONObject) {
            payload = (JSONObject) payloadValue;
        } else if (payloadValue instanceof String) {
            String payloadText = ((String) payloadValue).trim();
            if (payloadText.length() > 0) {
                try {
                    payload = new JSONObject(payloadText);
                } catch (Exception ex) {
                    payload = null;
                }
            }
        }
        if (payload == null) {
            Object altPayload = requirement.opt("check_payload");
            if (altPayload instanceof JSONObject) {
                payload = (JSONObject) altPayload;
            }
        }
        if (payload == null) {
            payload = new JSONObject();
        }
        // Later checks assume params is an object, so a missing or non-object params is replaced
        // with {}.
        if (!payload.has("params") || !(payload.opt("params") instanceof JSONObject)) {
            payload.put("params", new JSONObject());
        }
        if ("count_check".equals(checkType)) {
            if (!payload.has("result_path")) {
                // Example: a count_check on scene.get_selection with no result_path gets
                // "selection.objects". Unknown commands get "".
                payload.put("result_path", inferDefaultResultPath(payload.optString("command", "")));
            }
            if (!payload.has("expected_count")) {
                JSONObject expect = payload.optJSONObject("expect");
                // An expect.equals given in place of expected_count is copied across. A
                // non-numeric equals becomes 0 through optInt.
                if (expect != null && expect.has("equals")) {
                    payload.put("expected_count", expect.optInt("equals", 0));
                }
            }
        } else if (!"manual_review".equals(checkType)) {
            // Non-manual checks always end up with an expect object: one is built when absent, and
            // a path is filled in when it lacks one.
            if (!payload.has("expect")) {
                payload.put("expect", inferDefaultExpectation(checkType, payload));
            } else {
                JSONObject expect = payload.optJSONObject("expect");
                if (expect != null && !expect.has("path")) {
                    expect.put("path", inferDefaultExpectationPath(checkType, payload.optString("command", "")));
                }
            }
        }
        if ("manual_review".equals(checkType)) {
            // Manual review needs no command, so its payload is kept as is.
            return payload.length() == 0 ? "{}" : payload.toString();
        }
        // An automated check with no command cannot run, so its whole payload, params and expect
        // included, collapses to "{}".
        if (payload.optString("command", "").trim().length() == 0) {
            return "{}";
        }
        return payload.toString();
    }

    private String inferDefaultResultPath(String commandName) {
        if ("scene.find_objects".equals(commandName) || "scene.list_objects".equals(commandName)) {
            return "objects";
        }
        if ("scene.get_selection".equals(commandName)) {
            return "selection.objects";
        }
        return "";
    }

    /**
     * Queries and selection checks default to not_empty on the inferred path;
     * object_property_check defaults to exists.
     */
    private JSONObject inferDefaultExpectation(String checkType, JSONObject payload) {
        JSONObject expect = new JSONObject();
        expect.put("path", inferDefaultExpectationPath(checkType, payload.optString("command", "")));
        if ("scene_query_check".equals(checkType) || "selection_check".equals(checkType)) {
            expect.put("not_empty", true);
        } else {
            expect.put("exists", true);
        }
        return expect;
    }

    /**
     * Examples: selection_check with scene.get_selection gives "selection.objects", with any other
     * command "selection". scene_query_check with scene.find_objects or scene.list_objects gives
     * "objects". object_property_check with scene.get_object gives "object". Everything else gives
     * "".
     */
    private String inferDefaultExpectationPath(String checkType, String commandName) {
        if ("selection_check".equals(checkType)) {
            return "scene.get_selection".equals(commandName) ? "selection.objects" : "selection";
        }
        if ("scene_query_check".equals(checkType)) {
            return ("scene.find_objects".equals(commandName) || "scene.list_objects".equals(commandName)) ? "objects" : "";
        }
        if ("object_property_check".equals(checkType)) {
            return "scene.get_object".equals(commandName) ? "object" : "";
        }
        return "";
    }

    private void verifySelectedTaskNode() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        DefaultMutableTreeNode node = getSelectedTaskNode();
        if (node == null) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Select a task or requirement first.");
            }
            return;
        }
        Object userObject = node.getUserObject();
        if (!(userObject instanceof TaskTreeNodeData)) {
            return;
        }
        TaskTreeNodeData data = (TaskTreeNodeData) userObject;
        if (TaskTreeNodeData.TASK.equals(data.kind)) {
            // The record is captured as it was at selection time and is read later on the worker
            // thread.
            final TaskStore.TaskRecord task = (TaskStore.TaskRecord) data.value;
            runTaskVerification("Verifying task...", new VerificationAction() {
                @Override
                public String run() throws Exception {
                    return verifyTask(task).message;
                }
            });
        } else if (TaskTreeNodeData.REQUIREMENT.equals(data.kind)) {
            final TaskStore.RequirementRecord requirement = (TaskStore.RequirementRecord) data.value;
            runTaskVerification("Verifying requirement...", new VerificationAction() {
                @Override
                public String run() throws Exception {
                    return verifyRequirement(requirement).message;
                }
            });
        }
    }

    private void verifyAllTasks() {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        runTaskVerification("Verifying all tasks...", new VerificationAction() {
            @Override
            public String run() throws Exception {
                // Tasks are loaded on the worker thread at run time, so tasks added after the
                // click are included.
                List<TaskStore.TaskRecord> taskRecords = taskStore.loadTasks();
                int tasksProcessed = 0;
                int requirementsProcessed = 0;
                for (int i = 0; i < taskRecords.size(); i++) {
                    VerificationSummary summary = verifyTask(taskRecords.get(i));
                    tasksProcessed++;
                    requirementsProcessed += summary.requirementsProcessed;
                }
                return "Verified " + tasksProcessed + " task(s), " + requirementsProcessed + " requirement(s).";
            }
        });
    }

    /**
     * Shows waitingMessage, then runs the action on a new thread. The tree is refreshed whether
     * the action succeeds or fails, so it reflects the store however the action ended.
     */
    private void runTaskVerification(String waitingMessage, final VerificationAction action) {
        if (tasksStatusLabel != null) {
            tasksStatusLabel.setText(waitingMessage);
        }
        Thread worker = new Thread() {
            @Override
            public void run() {
                try {
                    String message = action.run();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshTasksTree();
                            if (tasksStatusLabel != null) {
                                tasksStatusLabel.setText(message);
                            }
                        }
                    });
                } catch (Exception ex) {
                    final String error = "Verification failed: " + ex.getMessage();
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            refreshTasksTree();
                            if (tasksStatusLabel != null) {
                                tasksStatusLabel.setText(error);
                            }
                        }
                    });
                }
            }
        };
        worker.start();
    }

}
