package brinetro;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import javax.swing.JCheckBox;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class LanguageInterface {
    private JCheckBox autoPlanComplexCheck;
    private JCheckBox armaGptCheck;
    private JTextArea statsTextArea;
    private TaskStore taskStore;
    // 0 selects the local ADS interpreter; other values select an LLM provider
    private int selectedProvider = 0;
    private LLMModel selectedLLMModel = null;
    private JTextArea traceTextArea;

    private static class TranscriptEntry {
        String cssClass;
        String text;

        TranscriptEntry(String cssClass, String text) {
            this.cssClass = cssClass;
            this.text = text;
        }
    }

    /**
     * The counts come from the import. taskIds is used later to reload each task and its latest
     * run.
     */
    private static class PlanImportSummary {
        int taskCount;
        int requirementCount;
        final List<Long> taskIds = new ArrayList<Long>();
    }
    /**
     * This is a plain ArrayList with no locking. Worker-thread code adds to it through
     * appendTranscriptAsync, which posts the add to the event thread.
     */
    private final List<TranscriptEntry> transcriptEntries = new ArrayList<TranscriptEntry>();
    private RequestStats lastStats = new RequestStats();

    private static class WaitingIndicator {
        int entryIndex;
        Timer timer;
    }

    /**
     * Maps a loose type descriptor to a JSON schema fragment. Matching ignores case, and
     * "(optional" makes the type nullable.
     */
    private JSONObject schemaFromDescriptor(String descriptor) {
        String text = descriptor.toLowerCase();
        boolean optional = text.indexOf("(optional") != -1;
        JSONObject schema = new JSONObject();
        // The enum branch comes first and is skipped when "string" appears, so "a|b" becomes an
        // enum but "string|null" falls through to a plain string. When "(optional" is present,
        // only the type gains "null"; the enum values stay as listed.
        if (text.indexOf("|") != -1 && text.indexOf("string") == -1) {
            schema.put("type", optional ? new JSONArray().put("string").put("null") : "string");
            JSONArray enums = new JSONArray();
            // Values are split from the original descriptor, not the lowercased copy, so enum
            // values keep their case. Any "(...)" note is cut from each value: "Low | High
            // (optional)" gives ["Low", "High"].
            String[] values = descriptor.split("\\|");
            for (int i = 0; i < values.length; i++) {
                String value = values[i].trim();
                int extra = value.indexOf('(');
                if (extra != -1) {
                    value = value.substring(0, extra).trim();
                }
                enums.put(value);
            }
            schema.put("enum", enums);
            return schema;
        }
        // "integer[]" must be tested before "integer", and "number[]" before "number", because the
        // scalar names are substrings of the array names and would otherwise match first.
        if (text.indexOf("integer[]") != -1) {
            schema.put("type", optional ? new JSONArray().put("array").put("null") : "array");
            schema.put("items", new JSONObject().put("type", "integer"));
            return schema;
        }
        if (text.indexOf("number[]") != -1) {
            schema.put("type", optional ? new JSONArray().put("array").put("null") : "array");
            schema.put("items", new JSONObject().put("type", "number"));
            return schema;
        }
        if (text.indexOf("boolean") != -1) {
            schema.put("type", optional ? new JSONArray().put("boolean").put("null") : "boolean");
            return schema;
        }
        if (text.indexOf("integer") != -1) {
            schema.put("type", optional ? new JSONArray().put("integer").put("null") : "integer");
            return schema;
        }
        if (text.indexOf("number") != -1) {
            schema.put("type", optional ? new JSONArray().put("number").put("null") : "number");
            return schema;
        }
        schema.put("type", optional ? new JSONArray().put("string").put("null") : "string");
        return schema;
    }

    /**
     * Collects the function_call items from a response's "output" array. It returns an empty
     * array, never null, when there is no output or no such items.
     */
    private JSONArray getFunctionCalls(JSONObject response) {
        JSONArray calls = new JSONArray();
        JSONArray output = response.optJSONArray("output");
        if (output == null) {
            return calls;
        }

        for (int i = 0; i < output.length(); i++) {
            JSONObject item = output.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if ("function_call".equals(item.optString("type"))) {
                calls.put(item);
            }
        }
        return calls;
    }

    /**
     * Only the first choice is read. A missing or empty choices list, or a missing message, gives
     * an empty object.
     */
    private JSONObject getChatCompletionMessage(JSONObject response) {
        JSONArray choices = response.optJSONArray("choices");
        if (choices == null || choices.length() == 0) {
            return new JSONObject();
        }
        JSONObject message = choices.getJSONObject(0).optJSONObject("message");
        return message == null ? new JSONObject() : message;
    }

    /**
     * Only the first candidate is read. Missing data gives an empty object.
     */
    private JSONObject getGoogleContent(JSONObject response) {
        JSONArray candidates = response.optJSONArray("candidates");
        if (candidates == null || candidates.length() == 0) {
            return new JSONObject();
        }
        JSONObject content = candidates.getJSONObject(0).optJSONObject("content");
        return content == null ? new JSONObject() : content;
    }

    /**
     * Content may be a plain string or an array of parts. Only "text" parts are kept, joined with
     * newlines; any other shape gives "".
     */
    private String extractChatCompletionContent(JSONObject message) {
        if (message == null) {
            return "";
        }

        Object content = message.opt("content");
        if (content instanceof String) {
            return (String) content;
        }

        if (content instanceof JSONArray) {
            JSONArray array = (JSONArray) content;
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                if ("text".equals(item.optString("type"))) {
                    if (text.length() > 0) {
                        text.append("\n");
                    }
                    text.append(item.optString("text", ""));
                }
            }
            return text.toString();
        }

        return "";
    }

    private String stripThinking(String text) {
        if (text == null) return "";
        // (?s) lets '.' cross newlines, and the lazy match removes each think block separately, so
        // text between two blocks survives.
        return text.replaceAll("(?s)<think>.*?</think>", "").trim();
    }
    private JSONObject buildAssistantToolCallMessage(JSONObject message) {
        JSONObject assistant = new JSONObject();
        assistant.put("role", "assistant");

        Object content = message.opt("content");
        // org.json drops a key whose value is null, so JSONObject.NULL keeps "content" present as
        // an explicit null next to tool_calls.
        assistant.put("content", content == null ? JSONObject.NULL : content);

        assistant.put("tool_calls", message.optJSONArray("tool_calls"));
        return assistant;
    }

    private JSONObject buildOllamaAssistantToolCallMessage(JSONObject message) {
        JSONObject assistant = new JSONObject();
        assistant.put("role", "assistant");
        // This variant always sends a string, using "" when the content is missing, instead of a
        // JSON null.
        assistant.put("content", message.optString("content", ""));
        assistant.put("tool_calls", message.optJSONArray("tool_calls"));
        return assistant;
    }

    private JSONObject parseToolArguments(String text) {
        // Null or blank arguments become an empty object. Any other text that is not valid JSON
        // throws.
        if (text == null || text.trim().length() == 0) {
            return new JSONObject();
        }
        return new JSONObject(text);
    }

    /**
     * Throws IllegalArgumentException on null input or when no '{'...'}' span is found.
     */
    private JSONObject extractJsonObject(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Model did not return JSON.");
        }

        String trimmed = text.trim();
        // Drops the opening fence line, including any language tag such as "json", and everything
        // from the last fence on. For example, "```json\n{...}\n```" becomes "{...}". A fence with
        // no newline after it is left in place.
        if (trimmed.startsWith("```")) {
            int firstNewline = trimmed.indexOf('\n');
            int lastFence = trimmed.lastIndexOf("```");
            if (firstNewline != -1 && lastFence > firstNewline) {
                trimmed = trimmed.substring(firstNewline + 1, lastFence).trim();
            }
        }

        // Takes the text from the first '{' to the last '}', so prose around the object is ignored
        // and nested braces are kept. Text that is still not valid JSON makes the JSONObject
        // constructor throw.
        int start = trimmed.indexOf('{');
        int end = trimmed.lastIndexOf('}');
        if (start != -1 && end != -1 && end >= start) {
            return new JSONObject(trimmed.substring(start, end + 1));
        }

        throw new IllegalArgumentException("Model did not return a JSON object.");
    }

    private String extractOutputText(JSONObject response) {
        // Prefers the aggregated output_text. If no output_text parts are found, the whole
        // response is returned as JSON text, so the caller never gets an empty string back.
        String outputText = response.optString("output_text", "");
        if (outputText != null && outputText.length() > 0) {
            return outputText;
        }

        JSONArray output = response.optJSONArray("output");
        if (output == null) {
            return response.toString();
        }

        StringBuilder result = new StringBuilder();
        for (int i = 0; i < output.length(); i++) {
            JSONObject item = output.optJSONObject(i);
            if (item == null || !"message".equals(item.optString("type"))) {
                continue;
            }

            JSONArray content = item.optJSONArray("content");
            if (content == null) {
                continue;
            }

            for (int c = 0; c < content.length(); c++) {
                JSONObject entry = content.optJSONObject(c);
                if (entry == null || !"output_text".equals(entry.optString("type"))) {
                    continue;
                }
                if (result.length() > 0) {
                    result.append("\n");
                }
                result.append(entry.optString("text", ""));
            }
        }

        return result.length() > 0 ? result.toString() : response.toString();
    }

    /**
     * Blank or whitespace-only input is ignored. The model work runs on a new thread so the Swing
     * event thread is not blocked.
     */
    private void submitPrompt(final JTextField inputField, final JProgressBar spinner) {
        String inputString = inputField.getText();

        if (inputString == null) {
            return;
        }

        inputString = inputString.trim();
        if (inputString.length() == 0) {
            return;
        }

        final String prompt = inputString;
        // The field is cleared and the user entry is shown before the worker starts. Disabling the
        // field is only posted from the worker, so it happens a moment later.
        inputField.setText("");
        appendTranscriptEntry("user", prompt);
        beginRequestStats();
        final WaitingIndicator indicator = startWaitingIndicator(getPendingLabel());
        Thread thread = new Thread() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        inputField.setEnabled(false);
                        spinner.setVisible(true);
                    }
                });

                String responseText;
                boolean completed = false;
                try {
                    responseText = processPromptWorkflow(prompt);
                    completed = true;
                } catch (Exception ex) {
                    // Errors are marked here on the worker thread. Leaving completed false stops
                    // the event-thread block below from overwriting the status with "Completed".
                    responseText = "LLM Error: " + ex.getMessage();
                    completeRequestStats("Error");
                    if (lastStats != null) {
                        lastStats.detail = ex.getMessage();
                    }
                    appendTrace("Prompt Workflow Error", ex.toString());
                }

                final String finalResponseText = responseText;
                final boolean finalCompleted = completed;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Runs after the worker finishes, so the spinner and input field are
                        // restored on both success and error.
                        if (finalCompleted) {
                            completeRequestStats("Completed");
                        }
                        finishWaitingIndicator(indicator, finalResponseText);
                        refreshStatsDisplay();
                        inputField.setEnabled(true);
                        spinner.setVisible(false);
                        inputField.requestFocusInWindow();
                    }
                });
            }
        };
        thread.start();
    }

    private String processPromptWorkflow(String inputString) {
        // Runs on the worker thread, so transcript updates go through appendTranscriptAsync and
        // the tree refresh is posted to the event thread.
        if (shouldAutoPlanComplexPrompt(inputString)) {
            try {
                appendTranscriptAsync("assistant", "Planner: This looks like a multi-step project. Constructing tasks...");
                String planReply = generateStructuredPlan(inputString);
                JSONObject plan = extractJsonObject(planReply);
                PlanImportSummary importedPlan = storeGeneratedPlan(inputString, plan);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        refreshTasksTree();
                    }
                });
                appendTranscriptAsync("assistant", "Tasks: Created " + importedPlan.taskCount + " task(s) and " + importedPlan.requirementCount + " requirement(s). Executing tasks...");
                String executionMessage = executeImportedTasks(importedPlan);

                appendTranscriptAsync("assistant", "Responder: Preparing final answer...");
                return buildTaskWorkflowFinalAnswer(inputString, importedPlan, executionMessage);
            } catch (Exception ex) {
                appendTranscriptAsync("error", "Planner Error: " + ex.getMessage());
                return buildTranscriptResponse(inputString);
            }
        }

        return buildTranscriptResponse(inputString);
    }

    /**
     * The reply is prefixed with the provider name, the same as replies built by
     * buildTranscriptResponse.
     */
    private String buildTaskWorkflowFinalAnswer(String originalPrompt, PlanImportSummary importedPlan, String executionMessage) {
        String providerName = getProviderName(selectedProvider);
        try {
            String answerPrompt = buildTaskWorkflowAnswerPrompt(originalPrompt, importedPlan, executionMessage);
            appendTrace("Task Final Answer Prompt", answerPrompt);
            // App actions are turned off here: this call only summarizes results and must not act
            // on the design again.
            String answer = runSelectedProvider(answerPrompt, false);
            appendTrace("Task Final Answer Reply", answer);
            return providerName + ": " + answer + "\n\n";
        } catch (Exception ex) {
            appendTrace("Task Final Answer Error", ex.toString());
            // If the summarizing call fails, the raw execution message becomes the reply.
            return providerName + ": " + executionMessage + "\n\n";
        }
    }

    private String buildTaskWorkflowAnswerPrompt(String originalPrompt, PlanImportSummary importedPlan, String executionMessage) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("Answer the user's original request directly using the completed task workflow results.\n");
        sb.append("Do not mention internal planner, executor, verifier, or database details unless needed.\n");
        sb.append("Be concise, but explicitly answer what the user asked.\n");
        sb.append("If some tasks failed or are incomplete, say so clearly.\n\n");
        sb.append("Original user request:\n");
        sb.append(originalPrompt).append("\n\n");
        sb.append("Execution summary:\n");
        sb.append(executionMessage).append("\n\n");
        sb.append("Task outcomes:\n");
        if (importedPlan != null) {
            for (int i = 0; i < importedPlan.taskIds.size(); i++) {
                TaskStore.TaskRecord task = loadTaskById(importedPlan.taskIds.get(i).longValue());
                if (task == null) continue;
                sb.append("- Task: ").append(task.description).append("\n");
                sb.append("  Status: ").append(task.status).append("\n");
                if (task.requirements != null) {
                    for (int r = 0; r < task.requirements.size(); r++) {
                        TaskStore.RequirementRecord requirement = task.requirements.get(r);
                        sb.append("  Requirement: ").append(requirement.description).append(" -> ").append(requirement.status).append("\n");
                        if (requirement.evidenceText != null && requirement.evidenceText.trim().length() > 0) {
                            sb.append("    Evidence: ").append(requirement.evidenceText.trim()).append("\n");
                        }
                    }
                }
                // Only the most recent run per task is loaded. Its text is clipped to 300
                // characters to keep the prompt bounded.
                List<TaskStore.ExecutionRecord> runs = taskStore == null ? Collections.<TaskStore.ExecutionRecord>emptyList() : taskStore.loadExecutionRuns(task.id, 1);
                if (!runs.isEmpty()) {
                    TaskStore.ExecutionRecord run = runs.get(0);
                    if (run.responseText != null && run.responseText.trim().length() > 0) {
                        sb.append("  Latest run: ").append(clipTaskDetailText(run.responseText.trim(), 300)).append("\n");
                    }
                    if (run.errorText != null && run.errorText.trim().length() > 0) {
                        sb.append("  Latest error: ").append(clipTaskDetailText(run.errorText.trim(), 300)).append("\n");
                    }
                }
                sb.append("\n");
            }
        }
        sb.append("Now answer the user directly.");
        return sb.toString();
    }

    private String buildTranscriptResponse(String inputString) {
        StringBuilder response = new StringBuilder();
        String skillContext = buildSelectedSkillContext();
        // Skill context is added only to the model input. ADS and Arma-GPT get the raw prompt.
        String effectiveInput = skillContext.length() == 0 ? inputString : skillContext + "User request:\n" + inputString;

        if (selectedProvider == 0) {
            String result = processLanguage(inputString);
            response.append("ADS: ").append(result).append("\n\n");
        }

        if (isModelEnabled()) {
            try {
                String providerName = getProviderName(selectedProvider);
                String result = runSelectedProvider(effectiveInput, isAppActionsEnabled());
                response.append(providerName).append(": ").append(result).append("\n\n");
            } catch (Exception ex) {
                completeRequestStats("Error");
                lastStats.detail = ex.getMessage();
                response.append("LLM Error: ").append(ex.getMessage()).append("\n\n");
            }
        }

        // Arma-GPT output is appended in addition to any ADS or provider section, not instead of
        // it.
        if (armaGptCheck != null && armaGptCheck.isSelected()) {
            String result = OpenAI.proxyChatGPT(inputString);
            response.append(result).append("\n\n");
        }
        return response.toString();
    }

    private boolean shouldAutoPlanComplexPrompt(String inputString) {
        // The cheap local checks come first, because the classifier below costs a full model
        // request.
        if (autoPlanComplexCheck == null || !autoPlanComplexCheck.isSelected()) {
            return false;
        }
        if (taskStore == null || !taskStore.isAvailable()) {
            return false;
        }
        if (selectedProvider == 0 || !isModelEnabled()) {
            return false;
        }

        if (selectedLLMModel == null) {
            return false;
        }

        try {
            JSONObject classification = classifyPromptForTaskPlanning(inputString);
            String mode = classification.optString("mode", "");
            appendTrace("Task Planning Classifier", classification);
            return "multi_step_project".equalsIgnoreCase(mode);
        } catch (Exception ex) {
            appendTrace("Task Planning Classifier Error", ex.toString());
            return heuristicSuggestsComplexTask(inputString);
        }
    }

    private JSONObject classifyPromptForTaskPlanning(String inputString) throws Exception {
        StringBuilder prompt = new StringBuilder();
        prompt.append("Classify the user's request for Arma Design Studio.\n");
        prompt.append("Return only JSON in the form {\"mode\":\"direct_action|multi_step_project|question_only\",\"reason\":\"...\"}.\n");
        prompt.append("Use multi_step_project when the request likely needs planning, many steps, many elements, counts, sequencing, or verification.\n");
        prompt.append("Use direct_action for short single actions.\n");
        prompt.append("Use question_only for informational requests.\n");
        prompt.append("Do not use markdown.\n\n");
        String skillContext = buildSelectedSkillContext();
        if (skillContext.length() > 0) {
            prompt.append(skillContext);
        }
        prompt.append("User request:\n").append(inputString);
        String reply = runSelectedProvider(prompt.toString(), false);
        return extractJsonObject(reply);
    }

    private boolean heuristicSuggestsComplexTask(String inputString) {
        // Locale.ROOT keeps lowercasing independent of the user's locale. " and " needs
        // surrounding spaces, so words like "band" do not count. For example, "add a door and a
        // window" returns true.
        String text = inputString == null ? "" : inputString.toLowerCase(java.util.Locale.ROOT);
        if (text.indexOf("requirements") >= 0 || text.indexOf("project") >= 0 || text.indexOf("all of") >= 0) {
            return true;
        }
        if (text.indexOf(" and ") >= 0 && (text.indexOf("add ") >= 0 || text.indexOf("create ") >= 0 || text.indexOf("build ") >= 0)) {
            return true;
        }
        if (text.indexOf("need ") >= 0 && (text.indexOf("objects") >= 0 || text.indexOf("parts") >= 0 || text.indexOf("elements") >= 0)) {
            return true;
        }
        return false;
    }

    private void appendTranscriptAsync(final String cssClass, final String text) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                appendTranscriptEntry(cssClass, text);
            }
        });
    }

    /**
     * These prefixes match the status lines the planning workflow writes to the transcript, so
     * those lines can be removed later as a group.
     */
    private boolean isTransientWorkflowTranscriptEntry(TranscriptEntry entry) {
        if (entry == null || entry.text == null) return false;
        String text = entry.text;
        return text.startsWith("Planner:")
                || text.startsWith("Tasks:")
                || text.startsWith("Executor:")
                || text.startsWith("Verifier:")
                || text.startsWith("Responder:")
                || text.startsWith("Planner Error:")
                || text.startsWith("Task Error:");
    }

    private void removeTransientWorkflowTranscriptEntries() {
        // Walking backwards means each removal shifts only entries that have already been checked.
        for (int i = transcriptEntries.size() - 1; i >= 0; i--) {
            if (isTransientWorkflowTranscriptEntry(transcriptEntries.get(i))) {
                transcriptEntries.remove(i);
            }
        }
    }

    private String getPendingLabel() {
        if (selectedProvider == 0) {
            return "ADS";
        }
        if (isModelEnabled()) {
            return getProviderName(selectedProvider);
        }
        if (armaGptCheck != null && armaGptCheck.isSelected()) {
            return "Arma-GPT";
        }
        return "Working";
    }

    private void beginRequestStats() {
        lastStats = new RequestStats();
        // The provider label is "ADS" whenever no model is enabled, even if Arma-GPT is selected.
        lastStats.provider = isModelEnabled() ? getProviderName(selectedProvider) : "ADS";
        lastStats.model = selectedLLMModel == null ? "" : selectedLLMModel.name;
        lastStats.status = "Waiting";
        lastStats.allowAppActions = isAppActionsEnabled();
        lastStats.startedAt = System.currentTimeMillis();
        refreshStatsDisplay();
    }

    /**
     * Tolerates a missing stats object, so an error path can still record a status.
     */
    private void completeRequestStats(String status) {
        if (lastStats == null) {
            lastStats = new RequestStats();
        }
        lastStats.status = status;
        lastStats.completedAt = System.currentTimeMillis();
    }

    private void refreshStatsDisplay() {
        if (statsTextArea != null) {
            StringBuilder sb = new StringBuilder();
            if (lastStats != null) {
                sb.append(lastStats.toDisplayString());
            }
            appendProjectUsageSummary(sb);
            statsTextArea.setText(sb.toString());
            statsTextArea.setCaretPosition(0);
        }
    }

    private void appendProjectUsageSummary(StringBuilder sb) {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        try {
            List<TaskStore.UsageSummaryRecord> rows = taskStore.loadUsageSummaries(24);
            if (rows.isEmpty()) {
                return;
            }
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("Project Usage Summary\n");
            sb.append("---------------------\n");
            for (int i = 0; i < rows.size(); i++) {
                TaskStore.UsageSummaryRecord row = rows.get(i);
                sb.append(row.usageDay).append(" | ").append(row.provider == null ? "" : row.provider);
                if (row.model != null && row.model.length() > 0) {
                    sb.append(" / ").append(row.model);
                }
                sb.append("\n");
                sb.append("Requests: ").append(row.requestCount)
                        .append("  Input: ").append(row.inputTokens)
                        .append("  Output: ").append(row.outputTokens)
                        .append("  Total: ").append(row.totalTokens)
                        .append("\n");
            }
        } catch (Exception ex) {
            // A store failure is shown inside the stats text and is not thrown.
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append("Project Usage Summary Error: ").append(ex.getMessage()).append("\n");
        }
    }

    private void recordUsageForCurrentModel(Integer inputTokens, Integer outputTokens, Integer totalTokens) {
        if (taskStore == null || !taskStore.isAvailable()) {
            return;
        }
        // ADS requests are never recorded as usage.
        if (selectedProvider == 0) {
            return;
        }
        String provider = getProviderName(selectedProvider);
        String model = selectedLLMModel == null ? "" : selectedLLMModel.name;
        // The day key uses the default time zone and yyyy-MM-dd, for example "2024-03-07". Each
        // call counts as one request. Token counts that are missing are stored as 0.
        String usageDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        long safeInput = inputTokens == null ? 0L : inputTokens.longValue();
        long safeOutput = outputTokens == null ? 0L : outputTokens.longValue();
        long safeTotal = totalTokens == null ? 0L : totalTokens.longValue();
        try {
            taskStore.recordUsage(usageDay, provider, model, 1L, safeInput, safeOutput, safeTotal);
        } catch (Exception ex) {
            appendTrace("Usage Tracking Error", ex.toString());
        }
    }

    private void appendTrace(final String label, final JSONObject json) {
        // An indent of 2 makes JSON trace bodies readable. A null object is traced as an empty
        // body.
        appendTrace(label, json == null ? "" : json.toString(2));
    }

    /**
     * Can be called from the worker thread, because the append is posted to the event thread. It
     * does nothing when there is no trace area.
     */
    private void appendTrace(final String label, final String text) {
        if (traceTextArea == null) {
            return;
        }
        final String body = text == null ? "" : text;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                traceTextArea.append("[" + new Date() + "] " + label + "\n");
                traceTextArea.append(body);
                if (!body.endsWith("\n")) {
                    traceTextArea.append("\n");
                }
                traceTextArea.append("\n");
                // Moving the caret to the end keeps the newest trace entry in view.
                traceTextArea.setCaretPosition(traceTextArea.getText().length());
            }
        });
    }

    /**
     * Mutates the list and re-renders directly, so callers off the event thread use
     * appendTranscriptAsync.
     */
    private void appendTranscriptEntry(String cssClass, String text) {
        transcriptEntries.add(new TranscriptEntry(cssClass, text));
        renderTranscript();
    }

}
