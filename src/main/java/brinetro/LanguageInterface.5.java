package brinetro;

import brinetro.gen.GenInterface;
import brinetro.gen.LMStudioClient;
import brinetro.gen.LlamaCppClient;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs a user request against the selected chat model. The commands from genInterface are exposed
 * as tools, and the calls the model makes are executed.
 */
public class LanguageInterface
{
    private GenInterface genInterface;
    private LLMModel selectedLLMModel = null;

    private String runLMStudioToolAgent(String input)
        throws Exception
    {
        // This check comes before any request is built, since every round reads the model name
        // from selectedLLMModel.
        if (selectedLLMModel == null)
        {
            throw new IllegalStateException("Select an LM Studio model first.");
        }

        LMStudioClient lmStudioClient = new LMStudioClient();
        JSONArray commands = genInterface.listCommands();
        JSONArray tools = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<String, String>();
        for (int i = 0; i < commands.length(); i++)
        {
            JSONObject command = commands.getJSONObject(i);
            // The index is the number of names mapped so far. It only shows up in the tool name
            // when the command name is empty.
            String toolName = getOpenAIToolName(command.getString("name"), toolNameMap.size());
            toolNameMap.put(toolName, command.getString("name"));
            tools.put(buildChatCompletionTool(command, toolName));
        }

        JSONArray messages = new JSONArray();
        messages.put(new JSONObject()
            .put("role", "system")
            .put("content", "You are controlling Arma Design Studio through structured tools. Use tools when the user asks to inspect or modify the scene. Inspect scene state before mutating when useful. Use stable object ids returned by scene queries. Be concise."));
        messages.put(new JSONObject()
            .put("role", "user")
            .put("content", input));

        // Each round sends one request carrying the full message history. If 12 rounds all end in
        // tool calls, the agent gives up with an IOException.
        for (int round = 0; round < 12; round++)
        {
            JSONObject request = new JSONObject();
            request.put("model", selectedLLMModel.name);
            request.put("messages", messages);
            request.put("tools", tools);
            request.put("tool_choice", "auto");
            appendTrace("LM Studio Request", request);
            JSONObject response = lmStudioClient.createChatCompletion(request);
            appendTrace("LM Studio Response", response);
            updateLmStudioStats(response);

            JSONObject message = getChatCompletionMessage(response);
            JSONArray toolCalls = message.optJSONArray("tool_calls");
            if (toolCalls == null || toolCalls.length() == 0)
            {
                return extractChatCompletionContent(message);
            }

            // The assistant's tool-call message must be appended before the tool results, since
            // each result refers back to its call through tool_call_id.
            messages.put(buildAssistantToolCallMessage(message));

            for (int i = 0; i < toolCalls.length(); i++)
            {
                JSONObject toolCall = toolCalls.getJSONObject(i);
                JSONObject function = toolCall.getJSONObject("function");
                String toolName = function.getString("name");
                // The model replies with the sanitized tool name, and the map turns it back into
                // the command name. A name not found in the map is passed through unchanged.
                String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                appendTrace("LM Studio Tool Call", new JSONObject()
                    .put("tool", toolName)
                    .put("command", commandName)
                    .put("arguments", function.optString("arguments", "{}")));
                // Missing arguments are treated as "{}". The command runs before the next model
                // request is made.
                JSONObject result = genInterface.executeCommand(commandName, parseToolArguments(function.optString("arguments", "{}")));
                appendTrace("LM Studio Tool Result", result);

                messages.put(new JSONObject()
                    .put("role", "tool")
                    .put("tool_call_id", toolCall.getString("id"))
                    .put("content", result.toString()));
            }
        }

        throw new IOException("Exceeded maximum LM Studio tool rounds.");
    }

    private String runLlamaCppChat(String input, boolean allowAdsTools)
        throws Exception
    {
        if (selectedLLMModel == null)
        {
            throw new IllegalStateException("Select a llama.cpp model first.");
        }

        if (allowAdsTools)
        {
            try
            {
                return runLlamaCppToolAgent(input);
            }
            catch (IOException ex)
            {
                // Only an IOException that looks like a schema rejection is retried; any other
                // IOException is rethrown. Exceptions of other types never reach this catch.
                if (isLlamaCppToolSchemaError(ex))
                {
                    appendTrace("llama.cpp Tool Fallback", "Tool schema rejected by llama.cpp server. Retrying with JSON command fallback.\n" + ex.getMessage());
                    return runLlamaCppJsonCommandFallback(input);
                }
                throw ex;
            }
        }

        // Without tools, the JSON command fallback runs directly.
        return runLlamaCppJsonCommandFallback(input);
    }

    private String runLlamaCppToolAgent(String input)
        throws Exception
    {
        if (selectedLLMModel == null)
        {
            throw new IllegalStateException("Select a llama.cpp model first.");
        }

        LlamaCppClient llamaCppClient = new LlamaCppClient(getLlamaCppBaseUrl());
        JSONArray commands = genInterface.listCommands();
        JSONArray tools = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<String, String>();
        for (int i = 0; i < commands.length(); i++)
        {
            JSONObject command = commands.getJSONObject(i);
            String toolName = getOpenAIToolName(command.getString("name"), toolNameMap.size());
            toolNameMap.put(toolName, command.getString("name"));
            tools.put(buildChatCompletionTool(command, toolName));
        }

        JSONArray messages = new JSONArray();
        messages.put(new JSONObject()
            .put("role", "system")
            .put("content", "You are controlling Arma Design Studio through structured tools. Use tools when the user asks to inspect or modify the scene. Inspect scene state before mutating when useful. Use stable object ids returned by scene queries. Be concise."));
        messages.put(new JSONObject()
            .put("role", "user")
            .put("content", input));

        for (int round = 0; round < 12; round++)
        {
            JSONObject request = new JSONObject();
            request.put("model", selectedLLMModel.name);
            request.put("messages", messages);
            request.put("tools", tools);
            request.put("tool_choice", "auto");
            appendTrace("llama.cpp Request", request);
            JSONObject response = llamaCppClient.createChatCompletion(request);
            appendTrace("llama.cpp Response", response);
            updateLmStudioStats(response);

            JSONObject message = getChatCompletionMessage(response);
            JSONArray toolCalls = message.optJSONArray("tool_calls");
            if (toolCalls == null || toolCalls.length() == 0)
            {
                return extractChatCompletionContent(message);
            }

            messages.put(buildAssistantToolCallMessage(message));

            for (int i = 0; i < toolCalls.length(); i++)
            {
                JSONObject toolCall = toolCalls.getJSONObject(i);
                JSONObject function = toolCall.getJSONObject("function");
                String toolName = function.getString("name");
                String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                appendTrace("llama.cpp Tool Call", new JSONObject()
                    .put("tool", toolName)
                    .put("command", commandName)
                    .put("arguments", function.optString("arguments", "{}")));
                JSONObject result = genInterface.executeCommand(commandName, parseToolArguments(function.optString("arguments", "{}")));
                appendTrace("llama.cpp Tool Result", result);

                messages.put(new JSONObject()
                    .put("role", "tool")
                    .put("tool_call_id", toolCall.getString("id"))
                    .put("content", result.toString()));
            }
        }

        throw new IOException("Exceeded maximum llama.cpp tool rounds.");
    }

    /**
     * Sends one prompt with no tools and returns the reply text.
     */
    private String runLlamaCppPlainChat(String input)
        throws Exception
    {
        LlamaCppClient llamaCppClient = new LlamaCppClient(getLlamaCppBaseUrl());
        return llamaCppClient.chat(selectedLLMModel.name, input);
    }

    /**
     * Asks the model for a single {"command", "params"} JSON object and runs that one command. At
     * most one command executes per request.
     */
    private String runLlamaCppJsonCommandFallback(String input)
        throws Exception
    {
        JSONArray commands = genInterface.listCommands();
        StringBuilder commandList = new StringBuilder();
        for (int i = 0; i < commands.length(); i++)
        {
            JSONObject command = commands.getJSONObject(i);
            // A command without params gives null here, which StringBuilder appends as
            // "params=null".
            commandList.append(command.getString("name"))
                .append(": ")
                .append(command.optString("summary", ""))
                .append(" params=")
                .append(command.optJSONObject("params"))
                .append("\n");
        }

        StringBuilder fallbackPrompt = new StringBuilder();
        fallbackPrompt.append("You are controlling Arma Design Studio.\n");
        fallbackPrompt.append("Return only one compact JSON object with keys command and params.\n");
        fallbackPrompt.append("Use one exact command name from the provided list.\n");
        fallbackPrompt.append("Do not use markdown.\n");
        fallbackPrompt.append("Do not include commentary.\n");
        fallbackPrompt.append("If the request does not map to a valid ADS action, return {\"command\":\"system.ping\",\"params\":{}}.\n\n");
        fallbackPrompt.append("Available commands:\n");
        fallbackPrompt.append(commandList);
        fallbackPrompt.append("\nUser request:\n");
        fallbackPrompt.append(input);

        appendTrace("llama.cpp Fallback Prompt", fallbackPrompt.toString());
        String reply = runLlamaCppPlainChat(fallbackPrompt.toString());
        appendTrace("llama.cpp Fallback Reply", reply);

        JSONObject action = extractJsonObject(reply);
        // A reply without a "command" string makes getString throw JSONException.
        String commandName = action.getString("command");
        // The prompt asks the model to answer with system.ping when nothing fits.
        if ("system.ping".equals(commandName))
        {
            throw new IOException("llama.cpp did not produce a usable ADS command for this request.");
        }
        // Params that are absent or not a JSON object are replaced by an empty object.
        JSONObject params = action.optJSONObject("params");
        if (params == null)
        {
            params = new JSONObject();
        }

        appendTrace("llama.cpp Fallback Command", action);
        JSONObject result = genInterface.executeCommand(commandName, params);
        appendTrace("llama.cpp Fallback Result", result);
        return summarizeExecutedCommand(commandName, params, result);
    }

    /**
     * Any message containing "HTTP 400" counts as a schema error, not only parser failures. So
     * every HTTP 400 from the tool agent sends the request to the JSON command fallback.
     */
    private boolean isLlamaCppToolSchemaError(Exception ex)
    {
        if (ex == null || ex.getMessage() == null)
        {
            return false;
        }

        String message = ex.getMessage();
        return (message.indexOf("Unable to generate parser") != -1)
            || (message.indexOf("parser for this") != -1)
            || (message.indexOf("HTTP 400") != -1);
    }

    /**
     * Turns a command result into one sentence. The named commands are matched first. For other
     * commands, an "object" in the result wins over an "objects" array. The system.ping text
     * appears only when the result has neither.
     */
    private String summarizeExecutedCommand(String commandName, JSONObject params, JSONObject result)
    {
        // Without a command name, this returns the raw result JSON, or "" when there is no result.
        if (commandName == null)
        {
            return (result == null ? "" : result.toString());
        }
        if (result == null)
        {
            return "Executed " + commandName + ".";
        }

        if ("scene.clear_selection".equals(commandName))
        {
            return "Cleared the current selection.";
        }

        if ("scene.get_selection".equals(commandName))
        {
            JSONObject selection = result.optJSONObject("selection");
            // Uses object_count when present, else the length of the objects array, else 0.
            int count = (selection == null ? 0 : selection.optInt("object_count", (selection.optJSONArray("objects") == null ? 0 : selection.optJSONArray("objects").length())));
            return (count == 0 ? "No objects are selected." : "There are " + count + " selected object(s).");
        }

        if ("scene.select_objects".equals(commandName))
        {
            JSONObject selection = result.optJSONObject("selection");
            int count = (selection == null ? 0 : selection.optInt("object_count", (selection.optJSONArray("objects") == null ? 0 : selection.optJSONArray("objects").length())));
            return "Selected " + count + " object(s).";
        }

        if ("scene.set_object_color".equals(commandName))
        {
            int updatedCount = result.optInt("updated_count", 0);
            String textureName = result.optString("texture_name", "");
            if (textureName.length() > 0)
            {
                return "Set the color of " + updatedCount + " object(s) to " + textureName + ".";
            }
            return "Set the color of " + updatedCount + " object(s).";
        }

        if ("scene.show_hidden_objects".equals(commandName))
        {
            int shownCount = result.optInt("shown_count", 0);
            return "Made " + shownCount + " hidden object(s) visible.";
        }

        if ("scene.delete_objects".equals(commandName))
        {
            // Prefers deleted_count, then object_count, then 0.
            int count = result.optInt("deleted_count", result.optInt("object_count", 0));
            return "Deleted " + count + " object(s).";
        }

        JSONObject object = result.optJSONObject("object");
        if (object != null)
        {
            // The type comes from "type", then "native_type", then a guess from the command name;
            // blank values are skipped.
            String type = firstNonEmpty(object.optString("type", ""), object.optString("native_type", ""), inferTypeFromCommand(commandName));
            String name = object.optString("name", "");
            int objectId = object.optInt("id", -1);
            JSONObject origin = object.optJSONObject("origin");

            StringBuilder sb = new StringBuilder();
            // The verb follows the command prefix. For example, scene.add_round_tube can give
            // "Added roundtube "Frame" (ID 7) at 1,2.5,0."
            if (commandName.startsWith("scene.add_"))
            {
                sb.append("Added ");
            }
            else if (commandName.startsWith("scene.set_") || commandName.startsWith("scene.move_") || commandName.startsWith("scene.rotate_") || commandName.startsWith("scene.rename_"))
            {
                sb.append("Updated ");
            }
            else
            {
                sb.append("Processed ");
            }

            if (type.length() > 0)
            {
                // The type is lowercased with Locale.ROOT, so the text does not depend on the
                // default locale.
                sb.append(type.toLowerCase(java.util.Locale.ROOT));
            }
            else
            {
                sb.append("object");
            }

            if (name.length() > 0)
            {
                sb.append(" \"").append(name).append("\"");
            }

            // A missing id defaults to -1; that and any other negative id are left out.
            if (objectId >= 0)
            {
                sb.append(" (ID ").append(objectId).append(")");
            }

            // Coordinates are shown only when all three axes are present.
            if (origin != null && origin.has("x") && origin.has("y") && origin.has("z"))
            {
                sb.append(" at ")
                    .append(formatCoord(origin.optDouble("x", 0.0)))
                    .append(",")
                    .append(formatCoord(origin.optDouble("y", 0.0)))
                    .append(",")
                    .append(formatCoord(origin.optDouble("z", 0.0)));
            }

            sb.append(".");
            return sb.toString();
        }

        JSONArray objects = result.optJSONArray("objects");
        if (objects != null)
        {
            return "Processed " + objects.length() + " object(s).";
        }

        if ("system.ping".equals(commandName))
        {
            return "ADS is responding.";
        }

        return "Executed " + commandName + " successfully.";
    }

    /**
     * Gives a fallback type for the summary when the result has none. Other commands yield "",
     * which the caller skips.
     */
    private String inferTypeFromCommand(String commandName)
    {
        if ("scene.add_round_tube".equals(commandName))
        {
            return "RoundTube";
        }
        if ("scene.add_square_tube".equals(commandName))
        {
            return "SquareTube";
        }
        if ("scene.add_primitive".equals(commandName))
        {
            return "object";
        }
        return "";
    }

    /**
     * Returns the first value that is neither null nor blank, trimmed. Returns "" when none
     * qualifies.
     */
    private String firstNonEmpty(String... values)
    {
        if (values == null)
        {
            return "";
        }
        for (int i = 0; i < values.length; i++)
        {
            if (values[i] != null && values[i].trim().length() > 0)
            {
                return values[i].trim();
            }
        }
        return "";
    }

    /**
     * Whole values print without decimals and others with at most three: 2.0 gives "2" and 1.23456
     * gives "1.235". Infinities and whole values beyond the long range also pass the first test
     * and clamp to Long.MIN_VALUE or Long.MAX_VALUE.
     */
    private String formatCoord(double value)
    {
        if (Math.rint(value) == value)
        {
            return Long.toString(Math.round(value));
        }
        return new java.text.DecimalFormat("0.###").format(value);
    }

    private String runOpenAIToolAgent(String input, boolean allowAdsTools)
        throws Exception
    {
        if (!OpenAI.hasApiKey())
        {
            throw new IOException("OpenAI API-KEY Missing.");
        }

        // The selected model is used only when its vendor is 200; otherwise the fixed default
        // model is sent.
        String model = (this.selectedLLMModel != null && this.selectedLLMModel.vendor == 200 ? this.selectedLLMModel.name : "gpt-5.1");
        JSONArray tools = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<String, String>();
        if (allowAdsTools)
        {
            JSONArray commands = genInterface.listCommands();
            for (int i = 0; i < commands.length(); i++)
            {
                JSONObject command = commands.getJSONObject(i);
                String toolName = getOpenAIToolName(command.getString("name"), toolNameMap.size());
                toolNameMap.put(toolName, command.getString("name"));
                tools.put(buildOpenAITool(command, toolName));
            }
        }

        JSONObject request = new JSONObject();
        request.put("model", model);
        request.put("input", input);
        request.put("instructions", allowAdsTools
            ? "You are controlling Arma Design Studio through structured tools. Inspect scene state before mutating when useful. Use object ids returned by tools. Be concise."
            : "You are a helpful assistant inside Arma Design Studio. Be concise.");
        // The "tools" key is left out entirely when there are no tools, both here and in the
        // follow-ups.
        if (tools.length() > 0)
        {
            request.put("tools", tools);
        }

        appendTrace("OpenAI Request", request);
        JSONObject response = OpenAI.createResponse(request);
        appendTrace("OpenAI Response", response);
        updateOpenAIStats(response);

        // The first request is sent before this loop, so up to 13 requests go out in total. Each
        // follow-up carries only the function outputs; the conversation continues through
        // previous_response_id.
        for (int round = 0; round < 12; round++)
        {
            JSONArray functionCalls = getFunctionCalls(response);
            if (functionCalls.length() == 0)
            {
                return extractOutputText(response);
            }

            JSONArray outputs = new JSONArray();
            for (int i = 0; i < functionCalls.length(); i++)
            {
                JSONObject call = functionCalls.getJSONObject(i);
                String toolName = call.getString("name");
                String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                appendTrace("OpenAI Tool Call", call);
                JSONObject result = genInterface.executeCommand(commandName, parseToolArguments(call.optString("arguments", "{}")));
                appendTrace("OpenAI Tool Result", result);

                JSONObject output = new JSONObject();
                output.put("type", "function_call_output");
                // Outputs are matched to their calls by call_id, not by the item's id field.
                output.put("call_id", call.getString("call_id"));
                output.put("output", result.toString());
                outputs.put(output);
            }

            JSONObject nextRequest = new JSONObject();
            nextRequest.put("model", model);
            nextRequest.put("previous_response_id", response.getString("id"));
            nextRequest.put("input", outputs);
            if (tools.length() > 0)
            {
                nextRequest.put("tools", tools);
            }
            appendTrace("OpenAI Followup Request", nextRequest);
            response = OpenAI.createResponse(nextRequest);
            appendTrace("OpenAI Followup Response", response);
            updateOpenAIStats(response);
        }

        throw new IOException("Exceeded maximum OpenAI tool rounds.");
    }

    private JSONObject buildOpenAITool(JSONObject command, String toolName)
    {
        JSONObject tool = new JSONObject();
        tool.put("type", "function");
        tool.put("name", toolName);
        tool.put("description", buildToolDescription(command));
        // With strict set, every parameter is listed in "required", including ones described as
        // "(optional". The other tool builders leave those out of "required".
        tool.put("strict", true);

        JSONObject parameters = new JSONObject();
        parameters.put("type", "object");
        parameters.put("additionalProperties", false);

        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        JSONObject params = command.optJSONObject("params");
        if (params != null)
        {
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String descriptor = params.optString(key, "string");
                properties.put(key, schemaFromDescriptor(descriptor));
                required.put(key);
            }
        }

        parameters.put("properties", properties);
        parameters.put("required", required);
        tool.put("parameters", parameters);
        return tool;
    }

    private JSONObject buildChatCompletionTool(JSONObject command, String toolName)
    {
        JSONObject tool = new JSONObject();
        tool.put("type", "function");

        JSONObject function = new JSONObject();
        function.put("name", toolName);
        function.put("description", buildToolDescription(command));

        JSONObject parameters = new JSONObject();
        parameters.put("type", "object");
        parameters.put("additionalProperties", false);

        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        JSONObject params = command.optJSONObject("params");
        if (params != null)
        {
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String descriptor = params.optString(key, "string");
                properties.put(key, googleSchemaFromDescriptor(descriptor));
                // A parameter is optional only when its descriptor contains "(optional", in any
                // case, e.g. "number (optional)". All other parameters are required.
                if (descriptor.toLowerCase().indexOf("(optional") == -1)
                {
                    required.put(key);
                }
            }
        }

        parameters.put("properties", properties);
        parameters.put("required", required);
        function.put("parameters", parameters);
        tool.put("function", function);
        return tool;
    }

    /**
     * The schema goes under "input_schema" rather than "parameters".
     */
    private JSONObject buildAnthropicTool(JSONObject command, String toolName)
    {
        JSONObject tool = new JSONObject();
        tool.put("name", toolName);
        tool.put("description", buildToolDescription(command));

        JSONObject inputSchema = new JSONObject();
        inputSchema.put("type", "object");
        inputSchema.put("additionalProperties", false);

        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        JSONObject params = command.optJSONObject("params");
        if (params != null)
        {
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String descriptor = params.optString(key, "string");
                properties.put(key, schemaFromDescriptor(descriptor));
                if (descriptor.toLowerCase().indexOf("(optional") == -1)
                {
                    required.put(key);
                }
            }
        }

        inputSchema.put("properties", properties);
        inputSchema.put("required", required);
        tool.put("input_schema", inputSchema);
        return tool;
    }

    /**
     * Builds a declaration with an uppercase OBJECT type and no additionalProperties, matching the
     * uppercase types from googleSchemaFromDescriptor.
     */
    private JSONObject buildGoogleFunctionDeclaration(JSONObject command, String toolName)
    {
        JSONObject function = new JSONObject();
        function.put("name", toolName);
        function.put("description", buildToolDescription(command));

        JSONObject parameters = new JSONObject();
        parameters.put("type", "OBJECT");

        JSONObject properties = new JSONObject();
        JSONArray required = new JSONArray();
        JSONObject params = command.optJSONObject("params");
        if (params != null)
        {
            Iterator<String> keys = params.keys();
            while (keys.hasNext())
            {
                String key = keys.next();
                String descriptor = params.optString(key, "string");
                properties.put(key, googleSchemaFromDescriptor(descriptor));
                if (descriptor.toLowerCase().indexOf("(optional") == -1)
                {
                    required.put(key);
                }
            }
        }

        parameters.put("properties", properties);
        parameters.put("required", required);
        function.put("parameters", parameters);
        return function;
    }

    /**
     * Maps a free-text parameter descriptor to an uppercase schema type. Anything not recognized
     * becomes STRING.
     */
    private JSONObject googleSchemaFromDescriptor(String descriptor)
    {
        String normalized = descriptor.toLowerCase();
        JSONObject schema = new JSONObject();

        // A "a|b|c" descriptor without "string" is treated as an enum.
        if (normalized.indexOf("|") != -1 && normalized.indexOf("string") == -1)
        {
            schema.put("type", "STRING");
            JSONArray enums = new JSONArray();
            // Each alternative is trimmed, and anything from "(" on is dropped; the original case
            // is kept. For example, "Left|Right (default)" gives ["Left","Right"]. A descriptor
            // like "integer|number" also becomes an enum of those two words.
            String[] values = descriptor.split("\\|");
            for (int i = 0; i < values.length; i++)
            {
                String value = values[i].trim();
                int extra = value.indexOf('(');
                if (extra != -1)
                {
                    value = value.substring(0, extra).trim();
                }
                enums.put(value);
            }
            schema.put("enum", enums);
            return schema;
        }

        // Array types are tested before the scalar types, because "integer[]" also contains
        // "integer" and would otherwise map to INTEGER. Likewise "integer" is tested before
        // "number", so a descriptor naming both becomes INTEGER.
        if (normalized.indexOf("integer[]") != -1)
        {
            schema.put("type", "ARRAY");
            schema.put("items", new JSONObject().put("type", "INTEGER"));
            return schema;
        }

        if (normalized.indexOf("number[]") != -1)
        {
            schema.put("type", "ARRAY");
            schema.put("items", new JSONObject().put("type", "NUMBER"));
            return schema;
        }

        // This test comes before the numeric ones, so a descriptor mentioning both boolean and a
        // number type becomes BOOLEAN.
        if (normalized.indexOf("boolean") != -1)
        {
            schema.put("type", "BOOLEAN");
            return schema;
        }

        if (normalized.indexOf("integer") != -1)
        {
            schema.put("type", "INTEGER");
            return schema;
        }

        if (normalized.indexOf("number") != -1)
        {
            schema.put("type", "NUMBER");
            return schema;
        }

        schema.put("type", "STRING");
        return schema;
    }

    /**
     * Builds text such as "Move an object. Parameters: id=integer; x=number. Use stable object ids
     * returned by scene queries." With no params, the middle part is left out.
     */
    private String buildToolDescription(JSONObject command)
    {
        // command.getString("name") is evaluated before optString runs. So a command without
        // "name" throws JSONException even when it has a summary.
        StringBuilder description = new StringBuilder(command.optString("summary", command.getString("name")));
        JSONObject params = command.optJSONObject("params");
        if (params != null && params.length() > 0)
        {
            description.append(" Parameters: ");
            Iterator<String> keys = params.keys();
            boolean first = true;
            while (keys.hasNext())
            {
                String key = keys.next();
                if (!first)
                {
                    description.append("; ");
                }
                first = false;
                description.append(key).append("=").append(params.optString(key, "string"));
            }
            description.append(".");
        }
        description.append(" Use stable object ids returned by scene queries.");
        return description.toString();
    }

    /**
     * Converts a command name into a tool name made only of letters, digits, "_" and "-", at most
     * 64 characters long. Every other character becomes "_", so "scene.add_round_tube" becomes
     * "scene_add_round_tube". Only an empty name turns into "ads_tool_<index>". A name starting
     * with a digit gets an "ads_" prefix before the cut to 64.
     */
    private String getOpenAIToolName(String commandName, int index)
    {
        String sanitized = commandName.replaceAll("[^a-zA-Z0-9_-]", "_");
        if (sanitized.length() == 0)
        {
            sanitized = "ads_tool_" + index;
        }
        if (Character.isDigit(sanitized.charAt(0)))
        {
            sanitized = "ads_" + sanitized;
        }
        if (sanitized.length() > 64)
        {
            sanitized = sanitized.substring(0, 64);
        }
        return sanitized;
    }
}
