package brinetro;

import brinetro.gen.GenInterface;
import brinetro.gen.LMStudioClient;
import brinetro.gen.OllamaClient;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Sends terminal input either to ADS command processing or to one of several LLM providers. The
 * provider choice and the last model per provider are stored in user Preferences.
 */
public class LanguageInterface {

    private GenInterface genInterface;

    private JFrame terminalFrame;
    private JPanel footerPanel;

    //OpenAI API-KEY Button
    private JButton openAIKeyButton;

    //Load Button
    private JButton loadButton;

    //Status
    private JLabel statusLabel;

    private JComboBox<LLMModel> llmChoiceComboBox;
    private DefaultComboBoxModel<LLMModel> llmChoiceModel;
    private int selectedProvider = 0; // 0 = ADS, 200 = OpenAI, 250 = Anthropic, 275 = Google, 100 = Ollama, 300 = LM Studio, 325 = llama.cpp

    private class LLMModel{
        public String name; //gpt-4o,o4-mini, etc.
        public int vendor; //200 for OpenAI...
        public int model;
        public String vendorName = "";

        //Text shown in the JComboBox, prefixed with the vendor name when set
        @Override
        public String toString(){
            String ret = name;
            if ( vendorName.length() > 0 )
                ret = vendorName + ":" + ret;
            return ret;
        }
    };

    private Vector<LLMModel> llmModels = new Vector<>();
    private LLMModel selectedLLMModel = null;

    private void updateProviderControls(){
        // Only OpenAI, Anthropic and Google need a key. llama.cpp reuses the same button to ask
        // for its server URL. Ollama and LM Studio show no button.
        boolean usesApiKey = (selectedProvider == 200) || (selectedProvider == 250) || (selectedProvider == 275);
        boolean usesServerUrl = (selectedProvider == 325);
        boolean usesModelRefresh = (selectedProvider != 0);

        if (openAIKeyButton != null){
            openAIKeyButton.setVisible(usesApiKey || usesServerUrl);
            openAIKeyButton.setEnabled(usesApiKey || usesServerUrl);
            if (selectedProvider == 250)
                openAIKeyButton.setText("Anthropic API Key");
            else if (selectedProvider == 275)
                openAIKeyButton.setText("Google API Key");
            else if (selectedProvider == 325)
                openAIKeyButton.setText("Server URL");
            else
                openAIKeyButton.setText("OpenAI API Key");
        }

        if (loadButton != null){
            loadButton.setVisible(usesModelRefresh);
            loadButton.setEnabled(usesModelRefresh);
        }

        if (llmChoiceComboBox != null){
            // The model box stays disabled in ADS mode and whenever the list holds one entry or
            // fewer.
            boolean hasProviderModels = (selectedProvider != 0) &&
                    (llmChoiceModel != null) &&
                    (llmChoiceModel.getSize() > 1);
            llmChoiceComboBox.setEnabled(hasProviderModels);
        }

        if (statusLabel != null){
            String mode;
            if (selectedProvider == 0)
                mode = "Mode: ADS Commands";
            else if (isModelEnabled())
                mode = "Mode: " + getProviderName(selectedProvider) + " + App Actions";
            else
                mode = "Mode: " + getProviderName(selectedProvider) + " (no model selected)";
            statusLabel.setText(mode);
        }

        if (footerPanel != null){
            footerPanel.revalidate();
            footerPanel.repaint();
        }
    }

    private boolean hasModelEntry(String name, int vendor){

        for (int i = 0; i < llmModels.size(); i++ ){
            LLMModel curr = llmModels.elementAt(i);
            if ( curr.vendor == vendor && curr.name != null && curr.name.equals(name))
                return true;
        }

        return false;
    }

    private boolean isModelEnabled(){
        // The model must belong to the current provider, so a choice left over from another
        // provider is not used. A vendor of -1 marks a prototype entry and never counts as
        // enabled.
        return selectedProvider != 0 && selectedLLMModel != null && selectedLLMModel.vendor == selectedProvider && selectedLLMModel.vendor != -1;
    }

    private boolean isAppActionsEnabled(){
        return true;
    }

    /**
     * In ADS mode allowAdsTools is ignored. A provider code outside the known set throws.
     */
    private String runSelectedProvider(String input, boolean allowAdsTools) throws Exception {
        if (selectedProvider == 0)
            return processLanguage(input);
        if (selectedProvider == 200)
            return runOpenAIToolAgent(input, allowAdsTools);
        if (selectedProvider == 250)
            return runAnthropicChat(input, allowAdsTools);
        if (selectedProvider == 275)
            return runGoogleChat(input, allowAdsTools);
        if (selectedProvider == 100)
            return runOllamaChat(input, allowAdsTools);
        if (selectedProvider == 300)
            return runLMStudioChat(input, allowAdsTools);
        if (selectedProvider == 325)
            return runLlamaCppChat(input, allowAdsTools);
        throw new IllegalStateException("No provider selected.");
    }

    /**
     * Labels must match exactly. Any other label, including null, maps to 0, which is ADS mode.
     */
    private int getProviderValue(String label){
        if ("OpenAI".equals(label)) return 200;
        if ("Anthropic".equals(label)) return 250;
        if ("Google".equals(label)) return 275;
        if ("Ollama".equals(label)) return 100;
        if ("LM Studio".equals(label)) return 300;
        if ("llama.cpp".equals(label)) return 325;
        return 0;
    }

    /**
     * This is the inverse of getProviderValue for the six providers. Every other code, 0 included,
     * gives "ADS Commands".
     */
    private String getProviderLabel(int provider){
        if (provider == 200) return "OpenAI";
        if (provider == 250) return "Anthropic";
        if (provider == 275) return "Google";
        if (provider == 100) return "Ollama";
        if (provider == 300) return "LM Studio";
        if (provider == 325) return "llama.cpp";
        return "ADS Commands";
    }

    private String getProviderName(int provider){
        if (provider == 200) return "GPT (OpenAI)";
        if (provider == 250) return "Claude (Anthropic)";
        if (provider == 275) return "Gemini (Google)";
        if (provider == 100) return "GPT (Ollama)";
        if (provider == 300) return "GPT (LM Studio)";
        if (provider == 325) return "GPT (llama.cpp)";
        return "ADS";
    }

    private void loadPreferences(){
        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        // Defaults to ADS mode when nothing is stored. The stored value is not checked here, and
        // an unknown code makes runSelectedProvider throw.
        selectedProvider = prefs.getInt("languageInterface.provider", 0);
    }

    private void savePreferences(){
        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        prefs.putInt("languageInterface.provider", selectedProvider);
    }

    private String getLlamaCppBaseUrl(){
        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        return prefs.get("languageInterface.llamacpp.url", "http://localhost:8000");
    }

    private void saveLlamaCppBaseUrl(String url){
        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        prefs.put("languageInterface.llamacpp.url", normalizeBaseUrl(url));
    }

    private void promptForLlamaCppUrl(){
        String url = (String)JOptionPane.showInputDialog(terminalFrame,
                "Enter llama.cpp server base URL",
                "llama.cpp Server URL",
                JOptionPane.QUESTION_MESSAGE,
                null,
                null,
                getLlamaCppBaseUrl());
        // Cancel returns null. Both null and blank input leave the stored URL untouched.
        if (url != null && url.trim().length() > 0)
            saveLlamaCppBaseUrl(url);
    }

    private String normalizeBaseUrl(String url){
        String value = (url == null) ? "" : url.trim();
        if (value.length() == 0)
            value = "http://localhost:8080";
        while (value.endsWith("/"))
            value = value.substring(0, value.length() - 1);
        return value;
    }

    private void saveSelectedModelPreference(LLMModel model){
        // Null and prototype entries are never saved, so a provider's stored model is always a
        // real provider model.
        if (model == null || model.vendor == -1)
            return;

        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        // Uses one key per provider, for example "languageInterface.model.250" for Anthropic.
        prefs.put(getModelPreferenceKey(model.vendor), model.name);
    }

    private String getSavedModelName(int provider){
        // ADS mode has no model, so there is nothing to look up.
        if (provider == 0)
            return null;

        Preferences prefs = Preferences.userNodeForPackage(LanguageInterface.class);
        return prefs.get(getModelPreferenceKey(provider), null);
    }

    private String getModelPreferenceKey(int provider){
        return "languageInterface.model." + provider;
    }

    private LLMModel createPrototypeModel(String name){
        LLMModel model = new LLMModel();
        model.name = name;
        // A vendor of -1 ties the entry to no provider. isModelEnabled rejects it and
        // saveSelectedModelPreference skips it.
        model.vendor = -1;
        model.vendorName = "";
        return model;
    }

    private LLMModel createProviderModel(String name, int vendor, String vendorName){
        LLMModel model = new LLMModel();
        model.name = name;
        model.vendor = vendor;
        model.vendorName = vendorName;
        return model;
    }

    private String runAnthropicChat(String input, boolean allowAdsTools) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select an Anthropic model first.");
        // The key is checked before any request is built, so a missing key fails without any
        // network call.
        if (!Anthropic.hasApiKey())
            throw new IOException("Anthropic API-KEY Missing.");
        if (allowAdsTools)
            return runAnthropicToolAgent(input);
        return Anthropic.chat(input, selectedLLMModel.name);
    }

    private String runAnthropicToolAgent(String input) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select an Anthropic model first.");

        // The tool list is rebuilt on every run from the commands available at that moment.
        JSONArray commands = genInterface.listCommands();
        JSONArray tools = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<>();

        for (int i = 0; i < commands.length(); i++){
            JSONObject command = commands.getJSONObject(i);
            // Passes the number of tools mapped so far. The map keys the generated tool name back
            // to the real command name, because the model only ever sees and answers with the
            // generated name.
            String toolName = getOpenAIToolName(command.getString("name"), toolNameMap.size());
            toolNameMap.put(toolName, command.getString("name"));
            tools.put(buildAnthropicTool(command, toolName));
        }

        JSONArray messages = new JSONArray();
        messages.put(new JSONObject()
            .put("role", "user")
            .put("content", new JSONArray()
                .put(new JSONObject()
                    .put("type", "text")
                    .put("text", input))));

        // The loop allows at most 12 request and response rounds. Each round that contains tool
        // calls appends one assistant message and one user message, so the history grows by two
        // entries per round. If the 12th reply still asks for tools, the method throws instead of
        // returning partial text.
        for (int round = 0; round < 12; round++){
            JSONObject request = new JSONObject();
            request.put("model", selectedLLMModel.name);
            request.put("max_tokens", 2048);
            request.put("system", "You are controlling Arma Design Studio through structured tools. Use tools when the user asks to inspect or modify the scene. Inspect scene state before mutating when useful. Use stable object ids returned by scene queries. Be concise.");
            request.put("messages", messages);
            request.put("tools", tools);
            appendTrace("Anthropic Request", request);

            JSONObject response = Anthropic.createMessage(request);
            appendTrace("Anthropic Response", response);
            updateAnthropicStats(response);
            JSONArray content = response.optJSONArray("content");
            JSONArray toolResultsForUser = new JSONArray();
            boolean foundToolUse = false;
            JSONArray assistantContent = new JSONArray();

            if (content != null){
                for (int i = 0; i < content.length(); i++){
                    JSONObject block = content.getJSONObject(i);
                    // Every block of the reply, text as well as tool_use, is echoed back as the
                    // assistant turn. The tool_result entries sent next must refer to tool_use ids
                    // found in that preceding assistant message.
                    assistantContent.put(block);

                    if ("tool_use".equals(block.optString("type"))){
                        foundToolUse = true;
                        String toolName = block.getString("name");
                        // A tool name the map does not know is passed through unchanged as the
                        // command name.
                        String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                        appendTrace("Anthropic Tool Call", new JSONObject()
                            .put("tool", toolName)
                            .put("command", commandName)
                            .put("input", block.optJSONObject("input")));
                        // Tool calls run immediately and in reply order. A later call in the same
                        // reply cannot see the model's reaction to an earlier result.
                        JSONObject result = genInterface.executeCommand(commandName, block.optJSONObject("input"));
                        appendTrace("Anthropic Tool Result", result);
                        toolResultsForUser.put(new JSONObject()
                            .put("type", "tool_result")
                            .put("tool_use_id", block.getString("id"))
                            .put("content", result.toString()));
                    }
                }
            }

            // A reply with no tool_use block ends the loop, and so does one whose content array is
            // missing.
            if (!foundToolUse)
                return Anthropic.extractText(response);

            messages.put(new JSONObject()
                .put("role", "assistant")
                .put("content", assistantContent));
            // Tool results go back under the user role, all in one message for the round.
            messages.put(new JSONObject()
                .put("role", "user")
                .put("content", toolResultsForUser));
        }

        throw new IOException("Exceeded maximum Anthropic tool rounds.");
    }

    private String runGoogleChat(String input, boolean allowAdsTools) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select a Google model first.");
        if (!Google.hasApiKey())
            throw new IOException("Google API-KEY Missing.");
        if (allowAdsTools)
            return runGoogleToolAgent(input);
        return Google.chat(input, selectedLLMModel.name);
    }

    private String runGoogleToolAgent(String input) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select a Google model first.");

        JSONArray commands = genInterface.listCommands();
        JSONArray functionDeclarations = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<>();

        for (int i = 0; i < commands.length(); i++){
            JSONObject command = commands.getJSONObject(i);
            String toolName = getOpenAIToolName(command.getString("name"), toolNameMap.size());
            toolNameMap.put(toolName, command.getString("name"));
            functionDeclarations.put(buildGoogleFunctionDeclaration(command, toolName));
        }

        JSONArray contents = new JSONArray();
        contents.put(new JSONObject()
            .put("role", "user")
            .put("parts", new JSONArray()
                .put(new JSONObject().put("text", input))));

        for (int round = 0; round < 12; round++){
            JSONObject request = new JSONObject();
            request.put("systemInstruction", new JSONObject()
                .put("parts", new JSONArray()
                    .put(new JSONObject().put("text", "You are controlling Arma Design Studio through structured tools. Use tools when the user asks to inspect or modify the scene. Inspect scene state before mutating when useful. Use stable object ids returned by scene queries. Be concise."))));
            request.put("contents", contents);
            request.put("tools", new JSONArray()
                .put(new JSONObject().put("functionDeclarations", functionDeclarations)));
            appendTrace("Google Request", request);

            JSONObject response = Google.generateContent(selectedLLMModel.name, request);
            appendTrace("Google Response", response);
            updateGoogleStats(response);
            JSONObject content = getGoogleContent(response);
            JSONArray parts = content.optJSONArray("parts");

            // No parts means no function call is possible, so the text is returned directly.
            if (parts == null || parts.length() == 0)
                return Google.extractText(response);

            JSONArray assistantParts = new JSONArray();
            JSONArray toolResponseParts = new JSONArray();
            boolean foundFunctionCall = false;

            for (int i = 0; i < parts.length(); i++){
                JSONObject part = parts.getJSONObject(i);
                assistantParts.put(part);
                JSONObject functionCall = part.optJSONObject("functionCall");
                if (functionCall != null){
                    foundFunctionCall = true;
                    String toolName = functionCall.getString("name");
                    String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                    JSONObject args = functionCall.optJSONObject("args");
                    appendTrace("Google Tool Call", new JSONObject()
                        .put("tool", toolName)
                        .put("command", commandName)
                        .put("args", (args == null) ? JSONObject.NULL : args));
                    // When args are missing the command receives an empty object, while the trace
                    // records JSON null.
                    JSONObject result = genInterface.executeCommand(commandName, (args == null) ? new JSONObject() : args);
                    appendTrace("Google Tool Result", result);
                    toolResponseParts.put(new JSONObject()
                        .put("functionResponse", new JSONObject()
                            .put("name", toolName)
                            .put("response", result)));
                }
            }

            if (!foundFunctionCall)
                return Google.extractText(response);

            // Gemini labels the assistant side "model", not "assistant".
            contents.put(new JSONObject()
                .put("role", "model")
                .put("parts", assistantParts));
            contents.put(new JSONObject()
                .put("role", "user")
                .put("parts", toolResponseParts));
        }

        throw new IOException("Exceeded maximum Google tool rounds.");
    }

    private String runOllamaChat(String input, boolean allowAdsTools) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select an Ollama model first.");
        if (allowAdsTools)
            return runOllamaToolAgent(input);

        // A new client is created for every call, and no history is kept between calls.
        OllamaClient ollamaClient = new OllamaClient();
        // The plain chat sends only a system prompt and the current input, with no tools.
        List<OllamaClient.ChatMessage> messages = List.of(
                new OllamaClient.ChatMessage("system", "You are a helpful assistant."),
                new OllamaClient.ChatMessage("user", input));
        String result = ollamaClient.chat(selectedLLMModel.name, messages);
        return result;
    }

    private String runOllamaToolAgent(String input) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select an Ollama model first.");

        OllamaClient ollamaClient = new OllamaClient();
        JSONArray commands = genInterface.listCommands();
        JSONArray tools = new JSONArray();
        HashMap<String, String> toolNameMap = new HashMap<>();

        for (int i = 0; i < commands.length(); i++){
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

        for (int round = 0; round < 12; round++){
            JSONObject request = new JSONObject();
            request.put("model", selectedLLMModel.name);
            request.put("messages", messages);
            request.put("tools", tools);
            // Temperature 0 keeps tool selection as repeatable as the model allows.
            request.put("options", new JSONObject().put("temperature", 0));
            appendTrace("Ollama Request", request);

            JSONObject response;
            try {
                response = ollamaClient.createChatResponse(request);
            } catch (IOException ex){
                //Some models produce tool calls Ollama cannot parse; fall back to a plain JSON command reply
                if (ex.getMessage() != null && ex.getMessage().indexOf("error parsing tool call") != -1)
                    return runOllamaJsonCommandFallback(ollamaClient, input, commands);
                // Any other IOException is rethrown; only the tool-call parse error takes the
                // fallback path.
                throw ex;
            }
            appendTrace("Ollama Response", response);
            updateOllamaStats(response);
            JSONObject message = response.optJSONObject("message");
            // A response without a message yields an empty answer, not an error.
            if (message == null)
                return "";

            JSONArray toolCalls = message.optJSONArray("tool_calls");
            if (toolCalls == null || toolCalls.length() == 0)
                return stripThinking(message.optString("content", ""));

            messages.put(buildOllamaAssistantToolCallMessage(message));

            for (int i = 0; i < toolCalls.length(); i++){
                JSONObject toolCall = toolCalls.getJSONObject(i);
                JSONObject function = toolCall.getJSONObject("function");
                String toolName = function.getString("name");
                String commandName = toolNameMap.containsKey(toolName) ? toolNameMap.get(toolName) : toolName;
                Object argumentsValue = function.opt("arguments");
                JSONObject arguments;
                // Arguments may arrive as an object or as a string. The string form is parsed, and
                // a missing value is treated as "{}".
                if (argumentsValue instanceof JSONObject)
                    arguments = (JSONObject)argumentsValue;
                else
                    arguments = parseToolArguments(function.optString("arguments", "{}"));
                appendTrace("Ollama Tool Call", new JSONObject()
                    .put("tool", toolName)
                    .put("command", commandName)
                    .put("arguments", arguments));
                JSONObject result = genInterface.executeCommand(commandName, arguments);
                appendTrace("Ollama Tool Result", result);
                // Tool messages carry no call id. Results are appended in the same order as the
                // calls.
                messages.put(new JSONObject()
                    .put("role", "tool")
                    .put("content", result.toString()));
            }
        }

        throw new IOException("Exceeded maximum Ollama tool rounds.");
    }

    /**
     * Single-shot path with no loop: the model picks exactly one command and it is run once. Each
     * list line reads "name: summary params=..."; a command without params prints "params=null".
     */
    private String runOllamaJsonCommandFallback(OllamaClient ollamaClient,
                                                String input,
                                                JSONArray commands) throws Exception {
        StringBuilder commandList = new StringBuilder();
        for (int i = 0; i < commands.length(); i++){
            JSONObject command = commands.getJSONObject(i);
            commandList.append(command.getString("name"))
                .append(": ")
                .append(command.optString("summary", ""))
                .append(" params=")
                .append(command.optJSONObject("params"))
                .append("\n");
        }

        List<OllamaClient.ChatMessage> messages = List.of(
            new OllamaClient.ChatMessage("system", "You are controlling Arma Design Studio. Return only one compact JSON object with keys command and params. Use one exact command name from the provided list. Do not use markdown. Do not include commentary. If the user wants to create a shape, prefer the matching scene.add command."),
            new OllamaClient.ChatMessage("user", "Available commands:\n" + commandList +
                "\nUser request:\n" + input +
                "\nReturn only JSON like {\"command\":\"scene.add_primitive\",\"params\":{...}}"));

        // The trace records the command list and the request, not the full system prompt.
        appendTrace("Ollama Fallback Prompt", commandList.toString() + "\nUser request:\n" + input);
        String reply = ollamaClient.chat(selectedLLMModel.name, messages);
        appendTrace("Ollama Fallback Reply", reply);
        JSONObject action = extractJsonObject(reply);
        // A reply whose JSON lacks "command" throws here, before anything is executed.
        String commandName = action.getString("command");
        JSONObject params = action.optJSONObject("params");
        // A missing params object becomes an empty one, so the command always receives a non-null
        // argument.
        if (params == null)
            params = new JSONObject();

        appendTrace("Ollama Fallback Command", action);
        JSONObject result = genInterface.executeCommand(commandName, params);
        appendTrace("Ollama Fallback Result", result);
        // Only one command result is summarised. There is no further round with the model.
        return summarizeExecutedCommand(commandName, params, result);
    }

    private String runLMStudioChat(String input, boolean allowAdsTools) throws Exception {
        if (selectedLLMModel == null)
            throw new IllegalStateException("Select an LM Studio model first.");
        if (allowAdsTools)
            return runLMStudioToolAgent(input);

        LMStudioClient lmStudioClient = new LMStudioClient();
        return lmStudioClient.chat(selectedLLMModel.name, input);
    }

}
