package brinetro;

import brinetro.gen.GenInterface;
import brinetro.gen.LMStudioClient;
import brinetro.gen.LlamaCppClient;
import brinetro.gen.OllamaClient;
import java.awt.Rectangle;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.tree.DefaultTreeModel;

public class LanguageInterface {
    private ADSWindow window = null;
    private GenInterface genInterface;
    private Vector<String> inputQueue;
    private HashMap<String, String> wordAlternates;
    private HashMap<Vector<String>, String> aLICommands;
    private JFrame terminalFrame;
    private Vector<String> lineAgent;
    /**
     * Null means no earlier bounds have been stored.
     */
    private Rectangle prevBounds = null;
    private JPanel footerPanel;
    private JCheckBox adsCheck;
    private JCheckBox armaGptCheck;
    private JCheckBox openAIGptCheck;
    private JButton openAIKeyButton;
    private JButton loadButton;
    private JLabel statusLabel;
    private JTextArea statsTextArea;
    private JTextArea traceTextArea;
    private JPanel transcriptContainer;
    private JScrollPane transcriptScrollPane;
    private TaskStore taskStore;
    private SkillStore skillStore;
    private SkillStore globalSkillStore;
    private SkillStore projectSkillStore;
    private JTree tasksTree;
    private DefaultTreeModel tasksTreeModel;
    private JLabel tasksStatusLabel;
    private JTextArea taskDetailsArea;
    private DefaultListModel<String> skillsListModel;
    private JList<String> skillsList;
    private JTextArea skillEditorArea;
    private JLabel skillsStatusLabel;
    private JComboBox<String> skillScopeComboBox;
    private boolean updatingSkillSelection = false;
    private String currentLoadedSkillName = null;
    private JCheckBox autoVerifyTasksCheck;
    private JCheckBox skipDoneTasksCheck;
    private JCheckBox autoPlanComplexCheck;
    private JComboBox<String> providerComboBox;
    private JComboBox<LLMModel> llmChoiceComboBox;
    private DefaultComboBoxModel<LLMModel> llmChoiceModel;
    // Provider type constants
    private static final int PROVIDER_ADS       = 0;
    private static final int PROVIDER_OLLAMA    = 100;
    private static final int PROVIDER_OPENAI    = 200;
    private static final int PROVIDER_ANTHROPIC = 250;
    private static final int PROVIDER_GOOGLE    = 275;
    private static final int PROVIDER_LMSTUDIO  = 300;
    private static final int PROVIDER_LLAMACPP  = 325;
    private static final String PREF_PROVIDER = "languageInterface.provider";
    private static final String PREF_MODEL_PREFIX = "languageInterface.model.";
    private static final String PREF_LLAMACPP_URL = "languageInterface.llamacpp.url";
    /**
     * The last frame is a single backslash, escaped.
     */
    private static final String[] WAITING_FRAMES = new String[] { "|", "/", "-", "\\" };
    private int selectedProvider = PROVIDER_ADS;
    private boolean restoringProviderSelection = false;
    private boolean restoringModelSelection = false;
    private static final int MAX_TOOL_ROUNDS = 12;
    /**
     * Volatile makes a stop request or a thread change made on one thread visible to the other
     * thread without locking.
     */
    private volatile boolean taskExecutionStopRequested = false;
    private volatile Thread taskExecutionThread = null;

    private class LLMModel {
        public String name;
        public int vendor;
        public int model;
        public String vendorName = "";

        @Override
        public String toString() {
            // The combo box shows this text, as "Vendor:name", or just the name when vendorName is
            // empty.
            String result = name;
            if (vendorName.length() > 0) {
                result = vendorName + ":" + result;
            }
            return result;
        }
    }

    private static class WaitingIndicator {
        int entryIndex;
        Timer timer;
    }

    private static class TranscriptEntry {
        String cssClass;
        String text;

        TranscriptEntry(String cssClass, String text) {
            this.cssClass = cssClass;
            this.text = text;
        }
    }

    private static class TaskTreeNodeData {
        static final String ROOT = "root";
        static final String INFO = "info";
        static final String TASK = "task";
        static final String REQUIREMENT = "requirement";

        String kind;
        Object value;
        String label;

        @Override
        public String toString() {
            // A null label renders as an empty string rather than the text "null".
            return label == null ? "" : label;
        }
    }

    private static class VerificationSummary {
        final String message;
        final int requirementsProcessed;
        VerificationSummary(String message, int requirementsProcessed) {
            this.message = message;
            this.requirementsProcessed = requirementsProcessed;
        }
    }

    private static class ExecutionSummary {
        final String message;
        final boolean stopped;

        ExecutionSummary(String message, boolean stopped) {
            this.message = message;
            this.stopped = stopped;
        }
    }

    private static class PlanImportSummary {
        /**
         * The ids are kept in order of import. taskCount and requirementCount are tallied
         * separately from this list.
         */
        final List<Long> taskIds = new ArrayList<Long>();
        int taskCount;
        int requirementCount;
    }

    private static class RequestStats {
        String provider = "";
        String model = "";
        String status = "Idle";
        boolean allowAppActions = false;
        long startedAt = 0;
        long completedAt = 0;
        /**
         * Boxed types let null mean "not reported by the provider", which is distinct from a real
         * zero. Null fields are left out of the display.
         */
        Integer inputTokens;
        Integer outputTokens;
        Integer totalTokens;
        Integer contextWindow;
        Integer contextUsed;
        Double outputTokensPerSecond;
        Long loadDurationMs;
        Long totalDurationMs;
        String detail = "";

        String toDisplayString() {
            StringBuilder sb = new StringBuilder();
            appendLine(sb, "Provider", provider);
            appendLine(sb, "Model", model);
            appendLine(sb, "Status", status);
            appendLine(sb, "App Actions", allowAppActions ? "enabled" : "disabled");
            // Elapsed is shown only once both timestamps are set, so a request still running
            // prints no elapsed time.
            if (startedAt > 0 && completedAt > 0) {
                appendLine(sb, "Elapsed", (completedAt - startedAt) + " ms");
            }
            if (contextWindow != null) {
                appendLine(sb, "Context Window", String.valueOf(contextWindow.intValue()));
            }
            if (contextUsed != null) {
                appendLine(sb, "Context Used", String.valueOf(contextUsed.intValue()));
            }
            if (inputTokens != null) {
                appendLine(sb, "Input Tokens", String.valueOf(inputTokens.intValue()));
            }
            if (outputTokens != null) {
                appendLine(sb, "Output Tokens", String.valueOf(outputTokens.intValue()));
            }
            if (totalTokens != null) {
                appendLine(sb, "Total Tokens", String.valueOf(totalTokens.intValue()));
            }
            if (outputTokensPerSecond != null) {
                // Locale.US keeps the decimal separator a dot whatever the default locale is.
                appendLine(sb, "Output Tok/s", String.format(Locale.US, "%.2f", outputTokensPerSecond.doubleValue()));
            }
            if (loadDurationMs != null) {
                appendLine(sb, "Load Time", loadDurationMs.longValue() + " ms");
            }
            if (totalDurationMs != null) {
                appendLine(sb, "Provider Time", totalDurationMs.longValue() + " ms");
            }
            if (totalTokens != null) {
                Long durationMs = totalDurationMs;
                if (durationMs == null && startedAt > 0 && completedAt > 0) {
                    durationMs = (completedAt - startedAt);
                }
                // A zero or missing duration skips the line instead of printing an infinite rate.
                if (durationMs != null && durationMs.longValue() > 0) {
                    // Throughput is scaled from milliseconds to seconds. For example, 500 tokens
                    // over 2000 ms gives 500 * 1000 / 2000 = 250.00. The provider's own duration
                    // is preferred, and wall-clock elapsed time is used only when it is absent.
                    double tokensPerSecond = ((double) totalTokens.intValue() * 1000.0d) / durationMs.longValue();
                    appendLine(sb, "Total Tok/s", String.format(Locale.US, "%.2f", tokensPerSecond));
                }
            }
            if (detail != null && detail.length() > 0) {
                appendLine(sb, "Detail", detail);
            }
            return sb.toString();
        }

        /**
         * Each line has the form "Label: value" followed by a newline.
         */
        private static void appendLine(StringBuilder sb, String label, String value) {
            // Null or empty values are dropped, so a label never appears without a value.
            if (value == null || value.length() == 0) {
                return;
            }
            sb.append(label).append(": ").append(value).append("\n");
        }
    }

    private Vector<LLMModel> llmModels = new Vector<LLMModel>();
    private LLMModel selectedLLMModel = null;
    private RequestStats lastStats = new RequestStats();
    private final List<TranscriptEntry> transcriptEntries = new ArrayList<TranscriptEntry>();

    public static double SCREEN_WIDTH_PERCENTAGE = 3; 

    private Vector<ContextInput> context = new Vector<ContextInput>();
    private class ContextInput {
        String text;
        /**
         * New context entries start at value 100, time 0 and order 1 until they are set otherwise.
         */
        double value = 100;
        double time = 0;
        double order = 1;
    }

    /**
     * The text ends with "> ", which opens a new prompt line after the command list.
     */
    private static String intro = 
        "I am a CAD software application. I respond to a set of commands to " + 
        "add objects, change objects and list objects. " + 
        "These are a list of commands that I understand: \n" + 
        "> how many objects are there. \n" + 
        "> list all objects. \n" +
        "> list points for object [OBJECT_ID]. \n" + 
        "> list edges for object [OBJECT_ID]. \n" + 
        "> ";

    /**
     * loadPreferences runs before initalize. Models are not listed here; initLLMs fills them in
     * separately.
     */
    public LanguageInterface(ADSWindow w){
        window = w;
        genInterface = new GenInterface(w);
        inputQueue = new Vector<String>();
        wordAlternates = new HashMap<>();
        aLICommands = new HashMap<>();
        lineAgent = new Vector<String>();
        loadPreferences();
        initalize();
    }

    public void setPrevBounds(Rectangle bounds) {
        prevBounds = bounds;
    }


    /**
     * Each provider is queried in its own try block, so one that is down or throws does not stop
     * the rest. A failure partway through a list keeps the models already added. The list is never
     * cleared, so calling this again only adds entries that are not already present.
     */
    public void initLLMs(boolean remote){
        try { // Local private models.

            // Start new Ollama client.
            OllamaClient ollamaClient = new OllamaClient();
            if(ollamaClient.isAvailable()) {
                List<String> ollamaModels = ollamaClient.listModels();
                for(int i=0; i<ollamaModels.size(); i++){
                    LLMModel model = new LLMModel();
                    model.name = ollamaModels.get(i);
                    model.vendor = PROVIDER_OLLAMA;
                    model.vendorName = "Ollama";

                    // Prevent duplicate.
                    boolean exists = false;
                    // Duplicates are matched on name and vendor together. The same model name from
                    // two providers gives two entries.
                    for(int l=0; l<llmModels.size(); l++){
                        LLMModel curr = llmModels.elementAt(l);
                        if (curr.name.equals(model.name) && curr.vendor == model.vendor) {
                            exists = true;
                        }
                    }
                    if (!exists) llmModels.addElement(model);
                    // The first model of each local provider becomes the default selection, so
                    // llama.cpp overrides LM Studio, which overrides Ollama. Remote providers
                    // never change the selection.
                    if (i == 0) {
                        selectedLLMModel = model;
                    }
                }
            }

        } catch (Exception e) { // Might not be running with LLMs locally.
            e.printStackTrace();
        }

        try { // Local private models.

            // Start new LM Studio client.
            LMStudioClient lmStudio = new LMStudioClient();
            boolean lmStudioRunning = lmStudio.isLMStudioRunning();
            boolean lmStudioRestRunning = lmStudio.isLMStudioRestAvailable();
            // If LM Studio is running but REST isn't available, try attempting to start the local server via CLI.
            if (lmStudioRunning && !lmStudioRestRunning) {
                try {
                    Process p = lmStudio.startLocalServerIfLMStudioRunning();
                    // A null process means no launch happened, so REST availability is not checked
                    // again.
                    if (p == null) {
                        System.out.println("Could not start local server (CLI not found).");
                    } else {
                        System.out.println("Attempted to start local server via CLI. Check console output or try http://localhost:1234/v1/models after the model loads.");
                        // Re-check REST availability after attempting to start
                        lmStudioRestRunning = lmStudio.isLMStudioRestAvailable();
                    }
                } catch (IOException e) {
                    System.out.println("Failed to start local server: " + e.getMessage());
                }
            }
            if (lmStudioRestRunning) {
                List<String> lmStudioModels = LMStudioClient.listModels();
                for(int i=0; i<lmStudioModels.size(); i++){
                    LLMModel model = new LLMModel();
                    model.name = lmStudioModels.get(i);
                    model.vendor = PROVIDER_LMSTUDIO;
                    model.vendorName = "LM Studio";

                    // Prevent duplicate.
                    boolean exists = false;
                    for(int l=0; l<llmModels.size(); l++){
                        LLMModel curr = llmModels.elementAt(l);
                        if (curr.name.equals(model.name) && curr.vendor == model.vendor) {
                            exists = true;
                        }
                    }
                    if (!exists) llmModels.addElement(model);
                    if (i == 0) {
                        selectedLLMModel = model;
                    }
                }
            }

        } catch (Exception e) { // Might not be running with LLMs locally.
            e.printStackTrace();
        }

        try { // Local private models.
            // The base URL is read from preferences on every call, so a changed URL takes effect
            // the next time models are listed.
            LlamaCppClient llamaCppClient = new LlamaCppClient(getLlamaCppBaseUrl());
            if (llamaCppClient.isAvailable()) {
                List<String> llamaCppModels = llamaCppClient.listModels();
                for(int i=0; i<llamaCppModels.size(); i++){
                    LLMModel model = createProviderModel(llamaCppModels.get(i), PROVIDER_LLAMACPP, "llama.cpp");
                    if (!hasModelEntry(model.name, model.vendor)) {
                        llmModels.addElement(model);
                    }
                    if (i == 0) {
                        selectedLLMModel = model;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Remote cloud models.
        if (remote) {

            try { // Public models - OpenAI.
                // OpenAI is queried without a key check, unlike Anthropic and Google. Any failure
                // here is caught and logged like the local providers.
                List<String> models = OpenAI.listModels();
                for(int i=0; i<models.size(); i++){
                    LLMModel model = new LLMModel();
                    model.name = models.get(i);
                    model.vendor = PROVIDER_OPENAI;
                    model.vendorName = "OpenAI";

                    // Prevent duplicate.
                    boolean exists = false;
                    for(int l=0; l<llmModels.size(); l++){
                        LLMModel curr = llmModels.elementAt(l);
                        if (curr.name.equals(model.name) && curr.vendor == model.vendor) {
                            exists = true;
                        }
                    }
                    if (!exists) llmModels.addElement(model);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try { // Public models - Anthropic. (skip if no key)
                // Without an API key this provider is skipped entirely rather than producing an
                // error.
                if (Anthropic.hasApiKey()) {
                    List<String> models = Anthropic.listModels();
                    if (models != null) {
                        for (int i = 0; i < models.size(); i++) {
                            LLMModel model = new LLMModel();
                            model.name = models.get(i);
                            model.vendor = PROVIDER_ANTHROPIC;
                            model.vendorName = "Anthropic";

                            // Prevent duplicate.
                            boolean exists = false;
                            for (int l = 0; l < llmModels.size(); l++) {
                                LLMModel curr = llmModels.elementAt(l);
                                if (curr.name.equals(model.name) && curr.vendor == model.vendor) {
                                    exists = true;
                                }
                            }
                            if (!exists) llmModels.addElement(model);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try { // Public models - Google. (skip if no key)
                if (Google.hasApiKey()) {
                    List<String> models = Google.listModels();
                    if (models != null) {
                        for (int i = 0; i < models.size(); i++) {
                            LLMModel model = new LLMModel();
                            model.name = models.get(i);
                            model.vendor = PROVIDER_GOOGLE;
                            model.vendorName = "Google";

                            // Prevent duplicate.
                            boolean exists = false;
                            for (int l = 0; l < llmModels.size(); l++) {
                                LLMModel curr = llmModels.elementAt(l);
                                if (curr.name.equals(model.name) && curr.vendor == model.vendor) {
                                    exists = true;
                                }
                            }
                            if (!exists) llmModels.addElement(model);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The combo box is rebuilt once, after every provider has been tried, rather than per
        // provider.
        refreshModelChoices();
    }

    public void initalize(){

        // Initialize keyword alternatives.
        wordAlternates.put("insert", "add");
        wordAlternates.put("place", "add");
        wordAlternates.put("create", "add");
        wordAlternates.put("make", "add");
        wordAlternates.put("one", "a");
        wordAlternates.put("in", "to");
        wordAlternates.put("on", "to");
        wordAlternates.put("into", "to");
        wordAlternates.put("numerous", "many");
        wordAlternates.put("exist", "there");
        wordAlternates.put("lines", "curves");
        wordAlternates.put("the", "all");
        wordAlternates.put("what", "where");
        wordAlternates.put("locate", "location");
        wordAlternates.put("is", "are");

        // Initialize client commands.
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"how", "many", "objects", "there"})), "sceneObjectCount");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"list", "all", "objects"})), "listObjects");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"how", "many", "cubes", "there"})), "sceneCubeCount");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"how", "many", "curves", "there"})), "sceneCurvesCount");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"how", "many", "meshes", "there"})), "sceneMeshesCount");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"list", "points", "for", "object"})), "listObjectPoints");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"list", "edges", "for", "object"})), "listObjectEdges");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"list", "faces", "for", "object"})), "listObjectFaces");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"get", "object", "center"})), "getObjectCenter");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"do", "any", "objects", "collide"})), "objectsCollide");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"where", "is", "location", "of"})), "locateObject");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"help"})), "helpCommand");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"add", "a", "cube", "to", "scene"})), "addCube");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"add", "a", "sphere", "to", "scene"})), "addSphere");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"add", "a", "cylinder", "to", "scene"})), "addCylinder");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"add", "a", "mesh"})), "addMesh");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"save"})), "saveScene");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"are", "any", "object", "selected"})), "isObjectSelected");
        aLICommands.put(new Vector<String>(Arrays.asList(
            new String[]{"exit"})), "exit");
    }

    
}
