package brinetro;

import brinetro.gen.GenInterface;
import brinetro.gen.LMStudioClient;
import brinetro.gen.LlamaCppClient;
import brinetro.gen.OllamaClient;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Light;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.ui.RoundedBorder;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.prefs.Preferences;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import org.json.JSONArray;
import org.json.JSONObject;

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

    


    /**
     * This method takes the users input and processes it after it is entered in the human language interface. The
     * input is split into sentences on periods, question marks and exclamation marks, and each sentence is split into
     * words on spaces and commas. The words are normalized to lowercase. Each sentence is scored against the known
     * commands by counting matching words, where a word found in the alternate list is replaced by its main word.
     * The best matching command is then run on the scene. If no command is handled, a message telling the user
     * that the request was not understood is added.
     *
     * @param input the text entered by the user
     * @return the response text for the user
     */
    public String processLanguage(String input) {
        // The response accumulates across sentences. Branches that assign rather than append
        // replace any text from earlier sentences.
        String response = "";
        // Each period, question mark or exclamation mark ends a sentence, except a period between
        // two digits, so a decimal such as "2.5" stays one number. Empty pieces are skipped, and
        // empty input returns an empty response.
        StringTokenizer sentenseTokenizer = new StringTokenizer(input.replaceAll("[.](?!\\d)|(?<!\\d)[.]|[?!]", "\u0003"), "\u0003");
        while (sentenseTokenizer.hasMoreTokens()) {
            String sentense = sentenseTokenizer.nextToken();
            StringTokenizer wordTokenizer = new StringTokenizer(sentense, " ,");
            Vector<String> tokens = new Vector<String>();
            while (wordTokenizer.hasMoreTokens()) {
                String token = wordTokenizer.nextToken();
                // Line breaks are not token delimiters, so they are stripped from inside the word.
                // Because of the lowercasing, command words and alternates must be stored in
                // lowercase to ever match.
                token = token.replace("\n", "");
                token = token.replace("\r", "");
                token = token.toLowerCase();
                tokens.addElement(token);
            }
            int bestCommandScore = 0;
            Vector<String> bestCommandWords = null;
            String bestCommandFunction = null;

            for (Map.Entry<Vector<String>, String> commandSet : aLICommands.entrySet()) {
                Vector<String> commandWords = commandSet.getKey();
                String commandFunction = commandSet.getValue();
                int matchScore = 0;
                // Every pair of equal command word and token scores a point, so repeated words
                // count each time. The command words "list" and "objects" score 3 for "list list
                // objects".
                for (int i = 0; i < commandWords.size(); i++) {
                    String currWord = commandWords.elementAt(i);
                    for (int t = 0; t < tokens.size(); t++) {
                        String token = tokens.elementAt(t);
                        for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
                            String altWord = altWordSet.getKey();
                            String mainWord = altWordSet.getValue();
                            // A token that already equals the current command word is left as is,
                            // so a command word that is also listed as an alternate still matches
                            // itself. Replacements can chain in HashMap iteration order: a
                            // replaced token is replaced again if its main word is also an
                            // alternate.
                            if (token.equals(altWord) && !token.equals(currWord)) {
                                token = mainWord;
                            }
                        }
                        if (currWord.equals(token))
                            matchScore++;
                    }
                }
                // Only a strictly higher score replaces the best, so ties go to whichever entry
                // HashMap iteration reaches first. A sentence matching no word leaves the function
                // null and gets the sorry message.
                if (matchScore > bestCommandScore) {
                    bestCommandScore = matchScore;
                    bestCommandWords = commandWords;
                    bestCommandFunction = commandFunction;
                }
            }
            boolean consumed = false;
            // The checks are independent ifs, but each compares against a different name, so at
            // most one branch runs.
            if (bestCommandFunction != null) {
                if (bestCommandFunction.equals("sceneObjectCount")) {
                    Scene scene = window.getScene();
                    int count = scene.getObjects().size();
                    response += "There are " + count + " objects.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("listObjects")) {
                    Scene scene = window.getScene();
                    int count = scene.getObjects().size();
                    Vector<ObjectInfo> objects = scene.getObjects();
                    for (int i = 0; i < objects.size(); i++) {
                        ObjectInfo info = objects.elementAt(i);
                        String type = "";
                        // The checks run in order, and a later match overwrites an earlier one. An
                        // object of none of these types is reported with an empty type.
                        if (info.getObject() instanceof Cube)
                            type = "Cube";
                        if (info.getObject() instanceof Cylinder)
                            type = "Cylinder";
                        if (info.getObject() instanceof Sphere)
                            type = "Sphere";
                        if (info.getObject() instanceof Curve)
                            type = "Curve";
                        if (info.getObject() instanceof Light)
                            type = "Light";
                        if (info.getObject() instanceof Mesh)
                            type = "Mesh";
                        if (i > 0)
                            response += "\n";
                        response += "Object " + info.getId() + " is a " + type;
                    }
                    consumed = true;
                }
                if (bestCommandFunction.equals("sceneCubeCount")) {
                    Scene scene = window.getScene();
                    Vector<ObjectInfo> objects = scene.getObjects();
                    int count = 0;
                    for (int i = 0; i < objects.size(); i++) {
                        ObjectInfo info = objects.elementAt(i);
                        if (info.getObject() != null && info.getObject() instanceof Cube)
                            count++;
                    }
                    // Singular wording is used for exactly one, plural for zero and more.
                    if (count == 1)
                        response += "There is " + count + " cube.";
                    else
                        response += "There are " + count + " cubes.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("sceneCurvesCount")) {
                    Scene scene = window.getScene();
                    Vector<ObjectInfo> objects = scene.getObjects();
                    int count = 0;
                    for (int i = 0; i < objects.size(); i++) {
                        ObjectInfo info = objects.elementAt(i);
                        if (info.getObject() != null && info.getObject() instanceof Curve)
                            count++;
                    }
                    if (count == 1)
                        response = "There is " + count + " curve.";
                    else
                        response = "There are " + count + " curves.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("sceneMeshesCount")) {
                    Scene scene = window.getScene();
                    Vector<ObjectInfo> objects = scene.getObjects();
                    int count = 0;
                    for (int i = 0; i < objects.size(); i++) {
                        ObjectInfo info = objects.elementAt(i);
                        if (info.getObject() != null && info.getObject() instanceof Mesh)
                            count++;
                    }
                    if (count == 1)
                        response += "There is " + count + " mesh.";
                    else
                        response += "There are " + count + " meshes.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("getObjectCenter")) {

                }
                if (bestCommandFunction.equals("objectsCollide")) {
                    int count = 0;
                    Scene scene = window.getScene();
                    Vector<ObjectInfo> objects = scene.getObjects();
                    for (int i = 0; i < objects.size(); i++) {
                        ObjectInfo info = objects.elementAt(i);
                    }
                    if (count == 1)
                        response += "There is " + count + " collision.";
                    else
                        response += "There are " + count + " collisions.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("locateObject")) {
                    // -1 means no id was found in the sentence, so only non-negative ids go on.
                    int objectId = getProbableIntegerForToken("object", "locate", tokens, wordAlternates, -1);
                    if (objectId > -1) {
                        Scene scene = window.getScene();
                    }
                }
                if (bestCommandFunction.equals("listObjectPoints")) {
                    int objectId = getProbableIntegerForToken("object", "points", tokens, wordAlternates, -1);
                    if (objectId > -1) {
                        Scene scene = window.getScene();
                        ObjectInfo objectInfo = scene.getObjectById(objectId);
                    }
                }
                if (bestCommandFunction.equals("listObjectEdges")) {
                    int objectId = getProbableIntegerForToken("object", "edges", tokens, wordAlternates, -1);
                }
                if (bestCommandFunction.equals("listObjectFaces")) {
                    int objectId = getProbableIntegerForToken("object", "faces", tokens, wordAlternates, -1);
                }
                if (bestCommandFunction.equals("addCube")) {
                    // A command picked by score still needs its object word in the sentence.
                    // Otherwise consumed stays false and the sorry message is added.
                    if (tokens.contains("cube")) {
                        double width = 1;
                        double height = 1;
                        double depth = 1;
                        double locX = 0;
                        double locY = 0;
                        double locZ = 0;
                        int cubeIndex = 0;
                        // Unspecified sizes default to 1 and the position defaults to the origin.
                        // For "add cube width 3 x 2" the cube is 3 by 1 by 1 at (2, 0, 0).
                        width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
                        height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
                        depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
                        locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
                        locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
                        locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
                        Cube addCube = new Cube(width, height, depth);
                        CoordinateSystem cs = new CoordinateSystem();
                        Vec3 origin = new Vec3(locX, locY, locZ);
                        cs.setOrigin(origin);
                        ObjectInfo cubeInfo = new ObjectInfo(addCube, cs, "Cube");
                        // The new object is added through the window with an undo record, and the
                        // view is then redrawn.
                        UndoRecord undo = new UndoRecord(window, false);
                        window.addObject(cubeInfo, undo);
                        window.updateImage();
                        response = "A cube has been added.";
                        consumed = true;
                    }
                }
                if (bestCommandFunction.equals("addSphere")) {
                    if (tokens.contains("sphere")) {
                        double width = 1;
                        double height = 1;
                        double depth = 1;
                        double locX = 0;
                        double locY = 0;
                        double locZ = 0;
                        int cubeIndex = 0;
                        width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
                        height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
                        depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
                        locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
                        locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
                        locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
                        // The Sphere receives twice each parsed value, so the default of 1 passes
                        // 2.
                        Sphere addSphere = new Sphere(width * 2, height * 2, depth * 2);
                        CoordinateSystem cs = new CoordinateSystem();
                        Vec3 origin = new Vec3(locX, locY, locZ);
                        cs.setOrigin(origin);
                        ObjectInfo cubeInfo = new ObjectInfo(addSphere, cs, "Sphere");
                        UndoRecord undo = new UndoRecord(window, false);
                        window.addObject(cubeInfo, undo);
                        window.updateImage();
                        response = "A sphere has been added.";
                        consumed = true;
                    }
                }
                if (bestCommandFunction.equals("addCylinder")) {
                    if (tokens.contains("cylinder")) {
                        double width = 1;
                        double height = 1;
                        double depth = 1;
                        double locX = 0;
                        double locY = 0;
                        double locZ = 0;
                        int cubeIndex = 0;
                        width = getProbableDoubleForToken("width", "cube", tokens, wordAlternates, width);
                        height = getProbableDoubleForToken("height", "cube", tokens, wordAlternates, height);
                        depth = getProbableDoubleForToken("depth", "cube", tokens, wordAlternates, depth);
                        locX = getProbableDoubleForToken("x", "cube", tokens, wordAlternates, locX);
                        locY = getProbableDoubleForToken("y", "cube", tokens, wordAlternates, locY);
                        locZ = getProbableDoubleForToken("z", "cube", tokens, wordAlternates, locZ);
                        Cylinder addCylinder = new Cylinder(height, width, width, 1);
                        CoordinateSystem cs = new CoordinateSystem();
                        Vec3 origin = new Vec3(locX, locY, locZ);
                        cs.setOrigin(origin);
                        ObjectInfo cylInfo = new ObjectInfo(addCylinder, cs, "Cylinder");
                        UndoRecord undo = new UndoRecord(window, false);
                        window.addObject(cylInfo, undo);
                        window.updateImage();
                        response = "A cylinder has been added.";
                        consumed = true;
                    }
                }
                if (bestCommandFunction.equals("addMesh")) {
                    if (tokens.contains("mesh")) {

                    }
                }
                if (bestCommandFunction.equals("isObjectSelected")) {
                    response = "Sorry.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("exit")) {
                    System.out.println("Exit");
                    // Dispatching WINDOW_CLOSING makes the frame run its normal close handling, as
                    // if the user had closed it.
                    terminalFrame.dispatchEvent(new WindowEvent(terminalFrame, WindowEvent.WINDOW_CLOSING));
                    response = "Exiting Language Terminal.";
                    consumed = true;
                }
                if (bestCommandFunction.equals("helpCommand")) {
                    response = intro;
                    consumed = true;
                }
            }
            if (!consumed)
                response += "Sorry, I didn't understand your request.";
        }
        return response;
    }

    /**
     * This method gets a probable double that follows the target word. The first occurrence of the target is used,
     * unless the anchor word comes after it, in which case a later occurrence of the target is used. The first valid
     * number from the target onwards is returned, or the default if none is found.
     *
     * @param target the word the value belongs to
     * @param anchor the word the target should follow
     * @param tokens the words of the sentence
     * @param wordAlternates alternate words mapped to their main word
     * @param df the default value
     * @return the value found, or the default
     */
    public double getProbableDoubleForToken(String target, String anchor, Vector<String> tokens, HashMap<String, String> wordAlternates, double df) {
        double value = df;
        int targetIndex = -1;
        int anchorIndex = -1;
        // The target index ends on the first target that follows the latest anchor seen before it.
        // If no target follows an anchor, the last target is kept. For "width 5 cube width 2" with
        // anchor "cube", the second "width" wins and the result is 2.
        for (int i = 0; i < tokens.size(); i++) {
            String currToken = tokens.elementAt(i);
            for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
                String altWord = altWordSet.getKey();
                String mainWord = altWordSet.getValue();
                if (currToken.equals(altWord))
                    currToken = mainWord;
            }
            if (currToken.equals(anchor))
                anchorIndex = i;
            if (currToken.equals(target)) {
                if (anchorIndex > -1 && targetIndex > -1) {
                    if (i <= targetIndex)
                        targetIndex = i;
                } else
                    targetIndex = i;
                if (anchorIndex > -1 && targetIndex > -1) {
                    if (anchorIndex > targetIndex)
                        targetIndex = i;
                }
            }
        }
        if (targetIndex > -1) {
            // The number need not be next to the target. The scan takes the first parsable token
            // after it, so in "cube width x 3" width also becomes 3. Alternate words are not
            // applied during this scan.
            for (int i = targetIndex; i < tokens.size(); i++) {
                String currToken = tokens.elementAt(i);
                // Double.parseDouble also accepts forms like "1e3" or "2d", and these count as
                // numbers here.
                if (isValidDouble(currToken)) {
                    value = Double.parseDouble(currToken);
                    // Setting i past the end stops the scan at the first number found.
                    i = tokens.size();
                }
            }
        }
        return value;
    }

    /**
     * Null and empty are checked first so they return false without reaching the parser.
     */
    public static boolean isValidDouble(String str) {
        if (str == null || str.isEmpty())
            return false;
        try {
            Double.parseDouble(str);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Integer version of getProbableDoubleForToken.
     */
    public int getProbableIntegerForToken(String target, String anchor, Vector<String> tokens, HashMap<String, String> wordAlternates, int df) {
        int value = df;
        int targetIndex = -1;
        int anchorIndex = -1;
        for (int i = 0; i < tokens.size(); i++) {
            String currToken = tokens.elementAt(i);
            for (Map.Entry<String, String> altWordSet : wordAlternates.entrySet()) {
                String altWord = altWordSet.getKey();
                String mainWord = altWordSet.getValue();
                if (currToken.equals(altWord))
                    currToken = mainWord;
            }
            if (currToken.equals(anchor))
                anchorIndex = i;
            if (currToken.equals(target)) {
                if (anchorIndex > -1 && targetIndex > -1) {
                    if (i <= targetIndex)
                        targetIndex = i;
                } else
                    targetIndex = i;
                if (anchorIndex > -1 && targetIndex > -1) {
                    if (anchorIndex > targetIndex)
                        targetIndex = i;
                }
            }
        }
        if (targetIndex > -1) {
            for (int i = targetIndex; i < tokens.size(); i++) {
                String currToken = tokens.elementAt(i);
                if (isValidInteger(currToken)) {
                    value = Integer.parseInt(currToken);
                    i = tokens.size();
                }
            }
        }
        return value;
    }

    /**
     * Integer.parseInt rejects decimals and values outside the int range, so such tokens are
     * skipped rather than truncated.
     */
    public static boolean isValidInteger(String str) {
        if (str == null || str.isEmpty())
            return false;
        try {
            Integer.parseInt(str);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

	/**
	 * This shows line numbers for another text area. Its text is rebuilt only when
	 * updateLineNumbers is called.
	 */
	public class LineNumberingTextArea extends JTextArea {
		private JTextArea textArea;

		public LineNumberingTextArea(JTextArea textArea) {
			this.textArea = textArea;
			setBackground(Color.LIGHT_GRAY);
			setEditable(false);
		}

		public void updateLineNumbers() {
			String lineNumbersText = getLineNumbersText();
			setText(lineNumbersText);
		}

		private String getLineNumbersText() {
			int caretPosition = textArea.getDocument().getLength();
			Element root = textArea.getDocument().getDefaultRootElement();
			StringBuilder lineNumbersTextBuilder = new StringBuilder();
			lineNumbersTextBuilder.append(1).append(System.lineSeparator());
			// The loop counts the lines of the watched document: the element index at its end is
			// the last line's zero-based index, so "a\nb\nc" gives index 2 and the text "1", "2",
			// "3". An empty document still shows "1".
			for (int elementIndex = 2; elementIndex < root.getElementIndex(caretPosition) + 2; elementIndex++) {
				lineNumbersTextBuilder.append(elementIndex).append(System.lineSeparator());
			}
			return lineNumbersTextBuilder.toString();
		}
	}

	private static class PromptTextField extends JTextField {
		private final String prompt;

		PromptTextField(String prompt) {
			this.prompt = prompt;
		}

		@Override
		protected void paintComponent(Graphics g) {
			super.paintComponent(g);
			// The hint is drawn only while the field is empty and has no focus, so it disappears
			// as soon as the user clicks in.
			if (getText().length() == 0 && !isFocusOwner()) {
				// This works on a copy of the Graphics and disposes it, so the grey italic hint
				// font and colour do not carry over to later painting.
				Graphics2D g2 = (Graphics2D) g.create();
				g2.setColor(new Color(130, 130, 130));
				g2.setFont(getFont().deriveFont(Font.ITALIC));
				Insets insets = getInsets();
				FontMetrics fm = g2.getFontMetrics();
				// This centres the hint vertically inside the insets. With height 24, top and
				// bottom insets 2, font height 16 and ascent 12, y = 2 + 12 + (24 - 4 - 16) / 2 =
				// 16.
				int y = insets.top + fm.getAscent()
						+ (getHeight() - insets.top - insets.bottom - fm.getHeight()) / 2;
				g2.drawString(prompt, insets.left + 2, y);
				g2.dispose();
			}
		}
	}

	public void displayTerminal() {
		terminalFrame = new JFrame();
		terminalFrame.setTitle("Language Terminal");
		terminalFrame.setAlwaysOnTop(true);
		Dimension dim=Toolkit.getDefaultToolkit().getScreenSize();
		ImageIcon iconImage = new ImageIcon(getClass().getResource("/brinetro/Icons/favicon-32x32.png"));
		Icon textTabIcon = new TerminalTabIcon(0);
		Icon tasksTabIcon = new TerminalTabIcon(1);
		Icon statsTabIcon = new TerminalTabIcon(2);
		Icon traceTabIcon = new TerminalTabIcon(3);
		terminalFrame.setIconImage(iconImage.getImage());

		terminalFrame.addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				// On close, the current skill is saved first. Then the main window gets its
				// earlier bounds back, but only if they were recorded.
				saveCurrentSkillSilently();
				if( (prevBounds != null) && (window != null) ) {
					window.setBounds(prevBounds);
				}
			}
		});


		Font uiTextFont = new Font(Font.DIALOG, Font.PLAIN, 12);
		Font traceFont = new Font(Font.DIALOG_INPUT, Font.PLAIN, 12);
		// Reopening the terminal starts the transcript over with only the examples entry.
		transcriptEntries.clear();
		transcriptEntries.add(new TranscriptEntry(
				"example",
				"Examples:\n"
						+ "- List objects in the current scene.\n"
						+ "- Add a cube at x 10 y 0 z 0 with width 5 height 5 depth 5.\n"
						+ "- Move object 42 by dx 5 dy 0 dz 0."));
		transcriptContainer = new JPanel();
		transcriptContainer.setLayout(new BoxLayout(transcriptContainer, BoxLayout.Y_AXIS));
		transcriptContainer.setBackground(Color.WHITE);
		transcriptContainer.setBorder(new EmptyBorder(10, 10, 10, 10));
		renderTranscript();

		JProgressBar spinner = new JProgressBar();
		spinner.setIndeterminate(true);
		spinner.setVisible(false);

		JTextArea contextWindowTextArea = new JTextArea("");
		contextWindowTextArea.setFont(uiTextFont);
		contextWindowTextArea.setLineWrap(true);
		contextWindowTextArea.setBackground(Color.WHITE);
		contextWindowTextArea.setForeground(new Color(25, 25, 25));
		contextWindowTextArea.setMargin(new Insets(4, 4, 4, 4));

		statsTextArea = new JTextArea("Provider: \nStatus: Idle\n");
		statsTextArea.setFont(uiTextFont);
		statsTextArea.setLineWrap(true);
		statsTextArea.setWrapStyleWord(true);
		statsTextArea.setEditable(false);
		statsTextArea.setBackground(Color.WHITE);
		statsTextArea.setForeground(new Color(25, 25, 25));
		statsTextArea.setMargin(new Insets(8, 8, 8, 8));

		traceTextArea = new JTextArea("");
		traceTextArea.setFont(traceFont);
		traceTextArea.setLineWrap(true);
		traceTextArea.setWrapStyleWord(true);
		traceTextArea.setEditable(false);
		traceTextArea.setBackground(Color.WHITE);
		traceTextArea.setForeground(new Color(25, 25, 25));
		traceTextArea.setMargin(new Insets(8, 8, 8, 8));

		LineNumberingTextArea lineNumberingTextArea = new LineNumberingTextArea(new JTextArea());
		lineNumberingTextArea.setFont(uiTextFont);
		lineNumberingTextArea.setMargin(new Insets(4, 6, 4, 6));
		lineNumberingTextArea.setForeground(new Color(200, 200, 200));
		lineNumberingTextArea.setBackground(new Color(255, 255, 255));

		LineNumberingTextArea contextWindowLineNumberingTextArea = new LineNumberingTextArea(contextWindowTextArea);
		contextWindowLineNumberingTextArea.setFont(uiTextFont);
		contextWindowLineNumberingTextArea.setMargin(new Insets(4, 6, 4, 6));
		contextWindowLineNumberingTextArea.setForeground(new Color(200, 200, 200));
		contextWindowLineNumberingTextArea.setBackground(new Color(255, 255, 255));

		transcriptScrollPane = new JScrollPane(transcriptContainer, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane textScrollPane = transcriptScrollPane;
		JScrollPane contextWindowScrollPane = new JScrollPane(contextWindowTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane statsScrollPane = new JScrollPane(statsTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		JScrollPane traceScrollPane = new JScrollPane(traceTextArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);


		String[] items = {};
		JList<String> list = new JList<>(items);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		JScrollPane listScrollPane = new JScrollPane(list);
		list.addListSelectionListener(e -> {
			// Events are skipped while a selection is still changing, so each final selection is
			// handled once.
			if (!e.getValueIsAdjusting()) {
				String selected = list.getSelectedValue();
				System.out.println("Selected: " + selected);
			}
		});

		final JTextField inputField = new PromptTextField("Ask Arma Design Studio to inspect or modify the scene...");
		inputField.setFont(uiTextFont);
		inputField.setBackground(Color.WHITE);
		inputField.setForeground(new Color(25, 25, 25));
		
		
		// Create buttons
		JButton sendButton = new JButton("Send");	
		sendButton.setFocusPainted(false);
		sendButton.setContentAreaFilled(false);
		sendButton.setOpaque(true);
		sendButton.setBackground(new java.awt.Color(0.97f,0.97f,0.97f));        
		sendButton.setBorder(new RoundedBorder(4, new java.awt.Color(0.44f,0.44f,0.44f)));

		JButton clearButton = new JButton("Clear");
		clearButton.setFocusPainted(false);
		clearButton.setContentAreaFilled(false);
		clearButton.setOpaque(true);
		clearButton.setBackground(new java.awt.Color(0.97f,0.97f,0.97f));        
		clearButton.setBorder(new RoundedBorder(4, new java.awt.Color(0.44f,0.44f,0.44f)));

		// One listener serves both Enter in the input field and the Send button, so both submit
		// the same way.
		ActionListener sendAction = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				submitPrompt(inputField,spinner);
			}
		};
		inputField.addActionListener(sendAction);
		sendButton.addActionListener(sendAction);

		clearButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Clear leaves the same single examples entry that opening the terminal creates.
				transcriptEntries.clear();
				transcriptEntries.add(new TranscriptEntry(
						"example",
						"Examples:\n"
								+ "- List objects in the current scene.\n"
								+ "- Add a cube at x 10 y 0 z 0 with width 5 height 5 depth 5.\n"
								+ "- Move object 42 by dx 5 dy 0 dz 0."));
				renderTranscript();
				inputField.requestFocusInWindow();
			}
		});


		JPanel tasksPanel=createTasksPanel();
		JPanel skillsPanel=createSkillsPanel();
		// Create a tabbed pane for switching views
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.addTab("Text", textTabIcon, textScrollPane, "Text Input");
		tabbedPane.addTab("Tasks", tasksTabIcon, tasksPanel, "Scene Tasks");
		tabbedPane.addTab("Skills", tasksTabIcon, skillsPanel, "Project Skills");
		tabbedPane.addTab("Stats", statsTabIcon, statsScrollPane, "Provider Stats");
		tabbedPane.addTab("Trace", traceTabIcon, traceScrollPane, "Provider Trace");

		terminalFrame.add(tabbedPane,BorderLayout.CENTER);

		Color footerBackground = new Color(220, 220, 220);

		footerPanel=new JPanel();
		footerPanel.setBorder(new EmptyBorder(0,0,0,0));
		footerPanel.setLayout(new BorderLayout());
		footerPanel.setSize(dim.width,39);
		// BorderLayout uses the preferred height, so the footer is 66 px tall. The 39 px given to
		// setSize is replaced at layout.
		footerPanel.setPreferredSize(new Dimension(dim.width, 66));
		footerPanel.setBackground(footerBackground);
		JPanel footerTopRow=new JPanel(new BorderLayout(6, 0));
		footerTopRow.setOpaque(false);
		JPanel footerBottomRow=new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		footerBottomRow.setOpaque(false);
		JPanel footerTopLeft=new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 4));
		footerTopLeft.setOpaque(false);
		JPanel footerTopCenter=new JPanel(new BorderLayout());
		footerTopCenter.setOpaque(false);
		footerTopCenter.setBorder(new EmptyBorder(4, 0, 0, 10));
		autoPlanComplexCheck=new JCheckBox("Task Planner");
		autoPlanComplexCheck.setSelected(true);
		footerTopLeft.add(autoPlanComplexCheck);

		providerComboBox=new JComboBox<>(new String[]{"ADS Commands","OpenAI","Anthropic","Google","Ollama","LM Studio","llama.cpp"});
		Font comboFont = new Font(Font.DIALOG, Font.PLAIN, 12);
		providerComboBox.setFont(comboFont);
		providerComboBox.addActionListener(e -> {
			selectedProvider=getProviderValue((String)providerComboBox.getSelectedItem());
			savePreferences();
			// Prompts run only on a user change. 200, 250 and 275 are the values whose OpenAI,
			// Anthropic and Google keys are checked here, and 325 asks for a llama.cpp URL when
			// none is stored.
			if(!restoringProviderSelection) {
				if(selectedProvider==200&&!OpenAI.hasApiKey()) {
					OpenAI.promptForAPIKEY();
				}
				if(selectedProvider==250&&!Anthropic.hasApiKey()) {
					Anthropic.promptForAPIKEY();
				}
				if(selectedProvider==275&&!Google.hasApiKey()) {
					Google.promptForAPIKEY();
				}
				if(selectedProvider==325) {
					String url=getLlamaCppBaseUrl();
					if(url==null||url.trim().length()==0) {
						promptForLlamaCppUrl();
					}
				}
			}
			// Remote models are requested only for the three keyed providers. Any other choice
			// passes false.
			initLLMs(selectedProvider==200||selectedProvider==250||selectedProvider==275);
			refreshModelChoices();
			updateProviderControls();
		});
		providerComboBox.setPreferredSize(new Dimension(130,24));
		providerComboBox.setMinimumSize(new Dimension(130,24));
		providerComboBox.setMaximumSize(new Dimension(130,24));
		// Selecting the item fires the provider listener. The flag stops the key and URL prompts
		// from opening while the stored provider is restored. The listener still saves preferences
		// and reloads models.
		restoringProviderSelection=true;
		providerComboBox.setSelectedItem(getProviderLabel(selectedProvider));
		restoringProviderSelection=false;
		footerTopLeft.add(providerComboBox);

		llmChoiceModel=new DefaultComboBoxModel<>();
		llmChoiceComboBox=new JComboBox<>(llmChoiceModel);
		llmChoiceComboBox.setFont(comboFont);
		llmChoiceComboBox.addActionListener(e -> {
			LLMModel selected=(LLMModel)llmChoiceComboBox.getSelectedItem();
			// The "N/A" entry has vendor -1 and is ignored, so selectedLLMModel keeps the last
			// real model. The listener also receives the null selection that comes while the model
			// is being emptied.
			if(selected!=null&&selected.vendor!=-1) {
				selectedLLMModel=selected;
				// refreshModelChoices sets this flag so that its own programmatic selection does
				// not overwrite the saved model preference.
				if(!restoringModelSelection) {
					saveSelectedModelPreference(selected);
				}
				updateProviderControls();
			}
		});
		// The prototype sets the box width from this string alone, without measuring every model
		// entry.
		llmChoiceComboBox.setPrototypeDisplayValue(createPrototypeModel("OpenAI:gpt-5.1"));
		llmChoiceComboBox.setPreferredSize(new Dimension(320,24));
		llmChoiceComboBox.setMinimumSize(new Dimension(200,24));
		llmChoiceComboBox.setMaximumSize(new Dimension(Integer.MAX_VALUE,24));
		JPanel llmChoiceWrapper=new JPanel();
		llmChoiceWrapper.setLayout(new BoxLayout(llmChoiceWrapper,BoxLayout.Y_AXIS));
		llmChoiceWrapper.setOpaque(false);
		llmChoiceWrapper.setPreferredSize(new Dimension(320,24));
		llmChoiceWrapper.setMinimumSize(new Dimension(200,24));
		llmChoiceWrapper.setMaximumSize(new Dimension(Integer.MAX_VALUE,24));
		llmChoiceComboBox.setAlignmentX(Component.LEFT_ALIGNMENT);
		llmChoiceWrapper.add(llmChoiceComboBox);
		footerTopCenter.add(llmChoiceWrapper,BorderLayout.CENTER);
		
		openAIKeyButton=new JButton("OpenAI API Key");
		openAIKeyButton.setOpaque(true);
		openAIKeyButton.setBackground(new java.awt.Color(0.97f,0.97f,0.97f));        
		openAIKeyButton.setFocusPainted(false);
		openAIKeyButton.setRolloverEnabled(false);
		openAIKeyButton.setContentAreaFilled(false);
		Font font=openAIKeyButton.getFont();
		font=new Font(font.getName(),font.getStyle(),12);
		openAIKeyButton.setFont(font);
		openAIKeyButton.setBorder(new RoundedBorder(4,new java.awt.Color(0.44f,0.44f,0.44f)));

		openAIKeyButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ev) {
				if(selectedProvider==250) {
					Anthropic.promptForAPIKEY();
				} else if(selectedProvider==275) {
					Google.promptForAPIKEY();
				} else if(selectedProvider==325) {
					// After a new llama.cpp URL is entered, the model list is reloaded from that
					// address. Other providers only store the key.
					promptForLlamaCppUrl();
					initLLMs(false);
					refreshModelChoices();
					updateProviderControls();
				} else {
					OpenAI.promptForAPIKEY();
				}
			}
		});
		footerBottomRow.add(openAIKeyButton);

		loadButton=new JButton("Refresh Models");
		loadButton.setOpaque(true);
		loadButton.setBackground(new java.awt.Color(0.97f,0.97f,0.97f));        
		loadButton.setFocusPainted(false);
		loadButton.setRolloverEnabled(false);
		loadButton.setContentAreaFilled(false);
		font=loadButton.getFont();
		font=new Font(font.getName(),font.getStyle(),12);
		loadButton.setFont(font);
		loadButton.setBorder(new RoundedBorder(4,new java.awt.Color(0.44f,0.44f,0.44f)));
		loadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// This forces a remote model fetch whatever provider is selected.
				initLLMs(true);
				refreshModelChoices();
				updateProviderControls();
			}
		});
		footerBottomRow.add(loadButton);
		statusLabel=new JLabel("Mode: ADS Commands");
		statusLabel.setFont(new Font("SansSerif",Font.PLAIN,12));
		footerBottomRow.add(statusLabel);

		// This fills the model box before the frame is shown. The list is filled again once
		// initLLMs has run at the end of this method.
		refreshModelChoices();
		updateProviderControls();
		
		
		footerTopRow.add(footerTopLeft,BorderLayout.WEST);
		footerTopRow.add(footerTopCenter,BorderLayout.CENTER);
		
		footerPanel.add(footerTopRow,BorderLayout.NORTH);
		footerPanel.add(footerBottomRow,BorderLayout.SOUTH);
		
		JPanel inputPanel=new JPanel(new BorderLayout(6, 4));
		inputPanel.setBorder(new EmptyBorder(4, 6, 4, 6));
		inputPanel.setBackground(footerBackground);
		inputPanel.add(inputField,BorderLayout.CENTER);

		JPanel inputButtonPanel=new JPanel(new FlowLayout(FlowLayout.RIGHT,6,0));
		inputButtonPanel.setOpaque(false);
		inputButtonPanel.add(clearButton);
		inputButtonPanel.add(sendButton);
		inputPanel.add(inputButtonPanel,BorderLayout.EAST);

		JPanel southPanel=new JPanel(new BorderLayout());
		southPanel.setBackground(footerBackground);
		southPanel.add(inputPanel,BorderLayout.NORTH);
		southPanel.add(footerPanel,BorderLayout.SOUTH);
		terminalFrame.add(southPanel,BorderLayout.SOUTH);

		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		Rectangle bounds = ge.getMaximumWindowBounds();
		Dimension windowDim = new Dimension(bounds.width, bounds.height);
		// The bounds come from getMaximumWindowBounds, which leaves out areas such as a taskbar.
		// windowDim equals those bounds, so this places the frame at 0,0 before it is moved.
		terminalFrame.setBounds(new Rectangle(bounds.width-windowDim.width, bounds.height-windowDim.height, windowDim.width, windowDim.height));
		// SCREEN_WIDTH_PERCENTAGE is used as a divisor. With 3.0 on a 1920 px wide area the frame
		// sits at x = 1280 and is 640 px wide, filling the right third.
		terminalFrame.setLocation((int)(windowDim.width-windowDim.width/SCREEN_WIDTH_PERCENTAGE), 0);
		terminalFrame.setPreferredSize(new Dimension((int)(windowDim.width/SCREEN_WIDTH_PERCENTAGE), windowDim.height));
		// pack uses the preferred size set just above, so the frame is resized to that width and
		// the full height.
		terminalFrame.pack();
		terminalFrame.setVisible(true);
		inputField.requestFocusInWindow();
		// This runs after the frame is visible. Remote models are fetched only if at least one
		// provider key exists.
		initLLMs(OpenAI.hasApiKey()||Anthropic.hasApiKey()||Google.hasApiKey());
		refreshModelChoices();
		updateProviderControls();

	}

	private void refreshModelChoices() {
		// The combo model exists only after displayTerminal has built the footer. Calls made
		// before then do nothing.
		if(llmChoiceModel==null) {
			return;
		}
		// Selection order is the saved model for this provider, then the first listed model, then
		// "N/A". When nothing matches, selectedLLMModel is cleared only for provider 0. Other
		// providers keep whatever model was selected before.
		restoringModelSelection=true;
		llmChoiceModel.removeAllElements();
		LLMModel noModel=new LLMModel();
		noModel.name="N/A";
		noModel.vendor=-1;
		// "N/A" is always the first entry, so the box is never empty even when no model matches
		// the provider.
		llmChoiceModel.addElement(noModel);
		LLMModel firstMatch=null;
		LLMModel savedMatch=null;
		String savedModelName=getSavedModelName(selectedProvider);
		for(int i=0;i<llmModels.size();i++) {
			LLMModel model=llmModels.elementAt(i);
			if(model.vendor==selectedProvider) {
				llmChoiceModel.addElement(model);
				if(firstMatch==null) {
					firstMatch=model;
				}
				if(savedModelName!=null&&savedModelName.equals(model.name)) {
					savedMatch=model;
				}
			}
		}
		if(savedMatch!=null) {
			llmChoiceComboBox.setSelectedItem(savedMatch);
			selectedLLMModel=savedMatch;
		} else if(firstMatch!=null) {
			llmChoiceComboBox.setSelectedItem(firstMatch);
			selectedLLMModel=firstMatch;
		} else {
			llmChoiceComboBox.setSelectedItem(noModel);
			if(selectedProvider==0) {
				selectedLLMModel=null;
			}
		}
		restoringModelSelection=false;
	}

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
            taskExecutionStopRequested = false;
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

    private void renderTranscript() {
        if (transcriptContainer == null) {
            return;
        }
        // Every call rebuilds all rows from transcriptEntries, so the entry list is the only
        // state; the Swing components are disposable.
        transcriptContainer.removeAll();
        for (int i = 0; i < transcriptEntries.size(); i++) {
            TranscriptEntry entry = transcriptEntries.get(i);
            JPanel row = new JPanel(new BorderLayout());
            row.setOpaque(false);
            row.setBorder(new EmptyBorder(2, 8, 2, 8));
            // User messages are bubbles on the right and examples are bubbles on the left; error,
            // waiting and any unknown class become plain left-aligned text.
            if ("user".equals(entry.cssClass)) {
                row.add(new BubbleMessagePanel(
                        entry.text,
                        new Color(217, 236, 255),
                        new Color(156, 199, 245),
                        new Color(27, 31, 35)), BorderLayout.EAST);
                row.add(Box.createHorizontalStrut(1), BorderLayout.WEST);
            } else if ("example".equals(entry.cssClass)) {
                row.add(new BubbleMessagePanel(
                        entry.text,
                        new Color(247, 247, 247),
                        new Color(226, 226, 226),
                        new Color(80, 80, 80)), BorderLayout.WEST);
                row.add(Box.createHorizontalStrut(1), BorderLayout.EAST);
            } else if ("error".equals(entry.cssClass)) {
                row.add(createTranscriptText(entry.text, new Color(138, 31, 17), false), BorderLayout.WEST);
            } else if ("waiting".equals(entry.cssClass)) {
                row.add(createTranscriptText(entry.text, new Color(102, 102, 102), true), BorderLayout.WEST);
            } else {
                row.add(createTranscriptText(entry.text, new Color(34, 34, 34), false), BorderLayout.WEST);
            }
            row.setAlignmentX(Component.LEFT_ALIGNMENT);
            Dimension rowPref = row.getPreferredSize();
            // The height is capped at the preferred height so that layouts which honour maximum
            // size do not stretch a short row; the width stays unbounded so the row spans the
            // transcript.
            row.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowPref.height));
            transcriptContainer.add(row);
        }
        transcriptContainer.revalidate();
        transcriptContainer.repaint();
        if (transcriptScrollPane != null) {
            // Scrolling is deferred because the scroll bar's maximum is only updated once the
            // revalidated layout has run.
            SwingUtilities.invokeLater(() -> {
                JScrollBar verticalBar = transcriptScrollPane.getVerticalScrollBar();
                if (verticalBar != null) {
                    verticalBar.setValue(verticalBar.getMaximum());
                }
            });
        }
    }

    private JComponent createTranscriptText(String text, Color foreground, boolean italic) {
        // A null text is shown as empty.
        JTextArea area = new JTextArea(text == null ? "" : text);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setOpaque(false);
        area.setForeground(foreground);
        Font base = new Font("Dialog", italic ? Font.ITALIC : Font.PLAIN, 12);
        area.setFont(base);
        area.setBorder(new EmptyBorder(2, 0, 2, 0));
        // With line wrap on, the column count gives the area a preferred width to wrap against;
        // without it a long message would ask for one very wide line.
        area.setColumns(42);
        area.setAlignmentX(Component.LEFT_ALIGNMENT);
        return area;
    }

    private JPanel createTasksPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setBackground(Color.WHITE);

        DefaultMutableTreeNode root = createTaskNode("root", "Tasks", null);
        tasksTreeModel = new DefaultTreeModel(root);
        tasksTree = new JTree(tasksTreeModel);
        tasksTree.setRootVisible(false);
        tasksTree.setShowsRootHandles(true);
        JScrollPane treeScroll = new JScrollPane(tasksTree, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        controls.setOpaque(false);

        JButton refreshTasksButton = new JButton("Refresh");
        JButton addTaskButton = new JButton("Add Task");
        JButton addRequirementButton = new JButton("Add Requirement");
        JButton toggleDoneButton = new JButton("Toggle Done");
        JButton setStatusButton = new JButton("Set Status");
        JButton editDetailsButton = new JButton("Edit Details");
        JButton generatePlanButton = new JButton("Generate Plan");
        JButton verifySelectedButton = new JButton("Verify Selected");
        JButton verifyAllButton = new JButton("Verify All");
        JButton runSelectedButton = new JButton("Run Selected");
        JButton runAllButton = new JButton("Run All");
        JButton stopRunButton = new JButton("Stop");

        refreshTasksButton.addActionListener(e -> refreshTasksTree());
        addTaskButton.addActionListener(e -> addTaskFromDialog());
        addRequirementButton.addActionListener(e -> addRequirementFromDialog());
        toggleDoneButton.addActionListener(e -> toggleSelectedTaskNodeDone());
        setStatusButton.addActionListener(e -> setSelectedTaskNodeStatus());
        editDetailsButton.addActionListener(e -> editSelectedTaskNodeDetails());
        generatePlanButton.addActionListener(e -> generatePlanFromPromptDialog());
        verifySelectedButton.addActionListener(e -> verifySelectedTaskNode());
        verifyAllButton.addActionListener(e -> verifyAllTasks());
        runSelectedButton.addActionListener(e -> runSelectedTaskNode());
        runAllButton.addActionListener(e -> runAllTasks());
        stopRunButton.addActionListener(e -> stopTaskExecution());

        controls.add(refreshTasksButton);
        controls.add(generatePlanButton);
        controls.add(runSelectedButton);
        controls.add(runAllButton);
        controls.add(stopRunButton);
        controls.add(verifySelectedButton);
        controls.add(verifyAllButton);
        controls.add(addTaskButton);
        controls.add(addRequirementButton);
        controls.add(toggleDoneButton);
        controls.add(setStatusButton);
        controls.add(editDetailsButton);

        autoVerifyTasksCheck = new JCheckBox("Auto Verify", true);
        autoVerifyTasksCheck.setOpaque(false);
        skipDoneTasksCheck = new JCheckBox("Skip Done", true);
        skipDoneTasksCheck.setOpaque(false);
        controls.add(autoVerifyTasksCheck);
        controls.add(skipDoneTasksCheck);

        // The status label exists before initializeTaskStore runs, so that method's messages have
        // somewhere to appear.
        tasksStatusLabel = new JLabel("Tasks are stored per saved scene.");
        tasksStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

        taskDetailsArea = new JTextArea();
        taskDetailsArea.setEditable(false);
        taskDetailsArea.setLineWrap(true);
        taskDetailsArea.setWrapStyleWord(true);
        taskDetailsArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        taskDetailsArea.setBackground(Color.WHITE);
        taskDetailsArea.setBorder(new EmptyBorder(6, 6, 6, 6));
        JScrollPane detailsScroll = new JScrollPane(taskDetailsArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        detailsScroll.setPreferredSize(new Dimension(260, 180));

        tasksTree.addTreeSelectionListener(e -> updateSelectedTaskDetails());

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(controls, BorderLayout.WEST);
        south.add(tasksStatusLabel, BorderLayout.SOUTH);

        panel.add(treeScroll, BorderLayout.CENTER);
        panel.add(detailsScroll, BorderLayout.EAST);
        panel.add(south, BorderLayout.SOUTH);

        // The store must exist before the first refresh, which reads taskStore.
        initializeTaskStore();
        refreshTasksTree();
        return panel;
    }

    private JPanel createSkillsPanel() {
        JPanel panel = new JPanel(new BorderLayout(6, 6));
        panel.setBorder(new EmptyBorder(8, 8, 8, 8));
        panel.setBackground(Color.WHITE);

        skillsListModel = new DefaultListModel<>();
        skillsList = new JList<>(skillsListModel);
        skillsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Intermediate events are skipped, so each completed selection change saves the old skill
        // once and then loads the new one.
        skillsList.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting()) {
                return;
            }
            saveCurrentSkillSilently();
            loadSelectedSkillIntoEditor();
        });
        JScrollPane listScroll = new JScrollPane(skillsList, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        listScroll.setPreferredSize(new Dimension(220, 240));

        skillEditorArea = new JTextArea();
        skillEditorArea.setFont(new Font("Dialog", Font.PLAIN, 12));
        skillEditorArea.setLineWrap(true);
        skillEditorArea.setWrapStyleWord(true);
        skillEditorArea.setBackground(Color.WHITE);
        skillEditorArea.setBorder(new EmptyBorder(8, 8, 8, 8));
        JScrollPane editorScroll = new JScrollPane(skillEditorArea, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

        JPanel controls = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        controls.setOpaque(false);

        // The listener is attached after the items are added, so building the combo box does not
        // trigger a scope switch. The "Project Skills" text must stay equal to the string compared
        // in switchSkillScope.
        skillScopeComboBox = new JComboBox<String>(new String[] { "Global Skills", "Project Skills" });
        skillScopeComboBox.addActionListener(e -> switchSkillScope());
        JButton refreshSkillsButton = new JButton("Refresh");
        JButton addSkillButton = new JButton("Add Skill");
        JButton deleteSkillButton = new JButton("Delete Skill");
        JButton saveSkillButton = new JButton("Save Skill");

        refreshSkillsButton.addActionListener(e -> refreshSkillsList());
        addSkillButton.addActionListener(e -> addSkillFromDialog());
        deleteSkillButton.addActionListener(e -> deleteSelectedSkill());
        saveSkillButton.addActionListener(e -> saveSelectedSkill());

        controls.add(skillScopeComboBox);
        controls.add(refreshSkillsButton);
        controls.add(addSkillButton);
        controls.add(deleteSkillButton);
        controls.add(saveSkillButton);

        // Created before initializeSkillStore so its status and error texts are shown.
        skillsStatusLabel = new JLabel("Skills are stored per project.");
        skillsStatusLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

        JPanel south = new JPanel(new BorderLayout());
        south.setOpaque(false);
        south.add(controls, BorderLayout.WEST);
        south.add(skillsStatusLabel, BorderLayout.SOUTH);

        panel.add(listScroll, BorderLayout.WEST);
        panel.add(editorScroll, BorderLayout.CENTER);
        panel.add(south, BorderLayout.SOUTH);

        initializeSkillStore();
        refreshSkillsList();
        return panel;
    }

    private void initializeSkillStore() {
        // Scope 1 is global, scope 2 is project
        globalSkillStore = new SkillStore(window == null ? null : window.getScene(), 1);
        projectSkillStore = new SkillStore(window == null ? null : window.getScene(), 2);
        skillStore = globalSkillStore;
        // An exception from the global store skips initializing the project store as well; only
        // the status label reports it.
        try {
            if (globalSkillStore.isAvailable()) {
                globalSkillStore.initialize();
            }
            if (projectSkillStore.isAvailable()) {
                projectSkillStore.initialize();
            }
            updateSkillsStatusLabel();
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Skills error: " + ex.getMessage());
            }
        }
    }

    private void refreshSkillsList() {
        if (skillsListModel == null) {
            return;
        }
        // Pending edits are written first, because clearing the list below drops the selection the
        // editor belongs to.
        saveCurrentSkillSilently();
        if (globalSkillStore == null || projectSkillStore == null) {
            initializeSkillStore();
        }
        // While this flag is set, selection events caused by clearing and refilling the list do
        // not load content into the editor; the single load happens after the flag is reset, at
        // the end of this method.
        updatingSkillSelection = true;
        // The selection is read before clearing, so it can be restored if the same name still
        // exists in the reloaded list.
        String previous = skillsList == null ? null : skillsList.getSelectedValue();
        skillsListModel.clear();
        if (skillStore == null || !skillStore.isAvailable()) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Skills storage is unavailable.");
            }
            if (skillEditorArea != null) {
                skillEditorArea.setText("");
            }
            updatingSkillSelection = false;
            return;
        }
        try {
            List<SkillStore.SkillRecord> skills = skillStore.listSkills();
            for (int i = 0; i < skills.size(); i++) {
                skillsListModel.addElement(skills.get(i).name);
            }
            if (skills.isEmpty()) {
                if (skillEditorArea != null) {
                    skillEditorArea.setText("");
                }
                updateSkillsStatusLabel(
                        "No skills yet. Add a skill to define reusable work instructions.");
            } else {
                // A previous name that is gone, or no previous selection at all, falls back to the
                // first skill, so a non-empty list always ends with one selected.
                if (previous != null && skillsListModel.contains(previous)) {
                    skillsList.setSelectedValue(previous, true);
                } else {
                    skillsList.setSelectedIndex(0);
                }
                updateSkillsStatusLabel("Loaded " + skills.size() + " skill(s) from " + skillStore.getSkillsDir().getName());
            }
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Skills load failed: " + ex.getMessage());
            }
        } finally {
            // The flag is reset in finally so a failed listing cannot leave editor loading
            // switched off for good.
            updatingSkillSelection = false;
        }
        // This runs after a failure as well, so the editor then shows whatever selection remains.
        loadSelectedSkillIntoEditor();
    }

    private void addSkillFromDialog() {
        if (skillStore == null || !skillStore.isAvailable()) {
            return;
        }
        String name = JOptionPane.showInputDialog(terminalFrame,
                "Skill name",
                "Add Skill",
                JOptionPane.QUESTION_MESSAGE);
        if (name == null || name.trim().length() == 0) {
            return;
        }
        try {
            // Name and heading use the trimmed name, and the list is then selected by that same
            // trimmed name so the new skill opens in the editor.
            skillStore.saveSkill(name.trim(), "# " + name.trim() + "\n\nDescribe how the LLM should work on this project.\n");
            refreshSkillsList();
            if (skillsList != null) {
                skillsList.setSelectedValue(name.trim(), true);
            }
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Add skill failed: " + ex.getMessage());
            }
        }
    }

    private void deleteSelectedSkill() {
        if (skillStore == null || !skillStore.isAvailable() || skillsList == null) {
            return;
        }
        String selected = skillsList.getSelectedValue();
        if (selected == null || selected.trim().length() == 0) {
            return;
        }
        int confirm = JOptionPane.showConfirmDialog(terminalFrame,
                "Delete skill \"" + selected + "\"?",
                "Delete Skill",
                JOptionPane.YES_NO_OPTION);
        if (confirm != JOptionPane.YES_OPTION) {
            return;
        }
        try {
            skillStore.deleteSkill(selected);
            if (selected.equals(currentLoadedSkillName)) {
                currentLoadedSkillName = null;
            }
            refreshSkillsList();
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Delete skill failed: " + ex.getMessage());
            }
        }
    }

    private void saveSelectedSkill() {
        if (skillStore == null || !skillStore.isAvailable() || skillsList == null || skillEditorArea == null) {
            return;
        }
        // The editor holds the text of the skill last loaded, which can differ from the
        // highlighted entry when a load failed, so that name takes priority and the text is never
        // written under the wrong skill.
        String selected = currentLoadedSkillName != null ? currentLoadedSkillName : skillsList.getSelectedValue();
        if (selected == null || selected.trim().length() == 0) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Select a skill first.");
            }
            return;
        }
        try {
            skillStore.saveSkill(selected, skillEditorArea.getText());
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Saved skill \"" + selected + "\".");
            }
            loadSelectedSkillIntoEditor();
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Save skill failed: " + ex.getMessage());
            }
        }
    }

    private void loadSelectedSkillIntoEditor() {
        if (updatingSkillSelection || skillEditorArea == null || skillsList == null) {
            return;
        }
        String selected = skillsList.getSelectedValue();
        if (selected == null || selected.trim().length() == 0) {
            currentLoadedSkillName = null;
            skillEditorArea.setText("");
            return;
        }
        try {
            skillEditorArea.setText(skillStore.loadSkillContent(selected));
            skillEditorArea.setCaretPosition(0);
            // The name is recorded only after the text was set; on a failed load the previous name
            // and text stay together, so a later save still matches them.
            currentLoadedSkillName = selected;
            updateSkillsStatusLabel("Selected skill: " + selected);
        } catch (Exception ex) {
            if (skillsStatusLabel != null) {
                skillsStatusLabel.setText("Load skill failed: " + ex.getMessage());
            }
        }
    }

    private void saveCurrentSkillSilently() {
        if (skillStore == null || !skillStore.isAvailable() || skillEditorArea == null) {
            return;
        }
        String selected = currentLoadedSkillName;
        if (selected == null || selected.trim().length() == 0) {
            return;
        }
        try {
            // Failures are dropped on purpose: this runs on every selection or scope change, and a
            // dialog or status message there would interrupt navigation.
            skillStore.saveSkill(selected, skillEditorArea.getText());
        } catch (Exception ignored) {
        }
    }

    private String buildSelectedSkillContext() {
        if (skillsList == null || skillEditorArea == null) {
            return "";
        }
        // Returns an empty string when no skill is selected or its text is blank, so callers can
        // append the result unconditionally. The editor text is used, so unsaved edits are
        // included.
        String selected = skillsList.getSelectedValue();
        if (selected == null || selected.trim().length() == 0) {
            return "";
        }
        String content = skillEditorArea.getText();
        if (content == null || content.trim().length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("Active project skill:\n");
        sb.append("Skill scope: ").append(getCurrentSkillScopeLabel()).append("\n");
        sb.append("Skill name: ").append(selected.trim()).append("\n");
        sb.append("Skill instructions:\n");
        // Example: a global skill "Style" with text "Use mm." produces the lines "Skill scope:
        // Global", "Skill name: Style" and then "Use mm." under the instructions heading.
        sb.append(content.trim()).append("\n\n");
        sb.append("Use this skill when it is relevant to the user's request and the current project.\n\n");
        return sb.toString();
    }

    private void switchSkillScope() {
        if (skillScopeComboBox == null) return;
        // Save the open skill into the store it came from before changing scope
        saveCurrentSkillSilently();
        // Clearing the name before the refresh stops the refresh's own silent save from writing
        // this editor text into the newly chosen store.
        currentLoadedSkillName = null;
        String selectedScope = (String) skillScopeComboBox.getSelectedItem();
        if ("Project Skills".equals(selectedScope)) {
            skillStore = projectSkillStore;
        } else {
            skillStore = globalSkillStore;
        }
        refreshSkillsList();
    }

    private String getCurrentSkillScopeLabel() {
        if (skillStore == null) {
            return "Global";
        }
        // Only scope 2 counts as project; any other value, and a missing store, is reported as
        // global.
        return skillStore.getScope() == 2 ? "Project" : "Global";
    }

    private void updateSkillsStatusLabel() {
        updateSkillsStatusLabel(null);
    }

    private void updateSkillsStatusLabel(String message) {
        if (skillsStatusLabel == null || skillStore == null) {
            return;
        }
        // A null or blank message falls through to showing the active scope's folder.
        if (message != null && message.trim().length() > 0) {
            skillsStatusLabel.setText(message);
            return;
        }
        String scope = getCurrentSkillScopeLabel();
        File dir = skillStore.getSkillsDir();
        if (dir == null) {
            skillsStatusLabel.setText(scope + " skills storage is unavailable.");
            return;
        }
        if (skillStore.isTemporary()) {
            skillsStatusLabel.setText(scope + " temporary skills folder: " + dir.getAbsolutePath());
        } else {
            skillsStatusLabel.setText(scope + " skills folder: " + dir.getAbsolutePath());
        }
    }

    private void initializeTaskStore() {
        taskStore = new TaskStore(window == null ? null : window.getScene());
        if (!taskStore.isAvailable()) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Save the scene to enable persistent tasks.");
            }
            return;
        }
        try {
            taskStore.initialize();
            if (tasksStatusLabel != null) {
                if (taskStore.isTemporary()) {
                    tasksStatusLabel.setText("Temporary task database: " + taskStore.getDbFile().getAbsolutePath());
                } else {
                    tasksStatusLabel.setText("Task database: " + taskStore.getDbFile().getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Task DB error: " + ex.getMessage());
            }
        }
    }

    private void maybePromoteTemporaryTaskStore() {
        // Only a temporary store is moved, and only once the scene has a directory and a non-blank
        // name to place the database beside.
        if (taskStore == null || !taskStore.isAvailable() || !taskStore.isTemporary()) {
            return;
        }
        Scene scene = window == null ? null : window.getScene();
        if (scene == null || scene.getDirectory() == null || scene.getName() == null || scene.getName().trim().length() == 0) {
            return;
        }
        try {
            TaskStore promoted = taskStore.migrateToScene(scene);
            // migrateToScene may return the same store, meaning nothing moved; the label only
            // changes when a new store replaced the old one.
            if (promoted != taskStore) {
                taskStore = promoted;
                if (tasksStatusLabel != null) {
                    tasksStatusLabel.setText("Task database migrated to: " + taskStore.getDbFile().getAbsolutePath());
                }
            }
        } catch (Exception ex) {
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Task DB migration failed: " + ex.getMessage());
            }
        }
    }

    private void refreshTasksTree() {
        // Runs before the model check, so a saved scene takes its tasks along even if the tree has
        // not been built.
        maybePromoteTemporaryTaskStore();
        if (tasksTreeModel == null) {
            return;
        }
        // A fresh root is built each time and swapped in whole rather than patching the existing
        // nodes.
        DefaultMutableTreeNode root = createTaskNode("root", "Tasks", null);
        if (taskStore == null || !taskStore.isAvailable()) {
            root.add(createTaskNode("info", "Task storage is unavailable.", null));
            tasksTreeModel.setRoot(root);
            tasksTreeModel.reload();
            expandAllTaskNodes();
            return;
        }
        try {
            List<TaskStore.TaskRecord> tasks = taskStore.loadTasks();
            if (tasks.isEmpty()) {
                root.add(createTaskNode("info", "No tasks yet. Use Add Task to begin.", null));
            } else {
                for (int i = 0; i < tasks.size(); i++) {
                    TaskStore.TaskRecord task = tasks.get(i);
                    DefaultMutableTreeNode taskNode = createTaskNode("task", formatTaskLabel(task), task);
                    for (int r = 0; r < task.requirements.size(); r++) {
                        TaskStore.RequirementRecord req = task.requirements.get(r);
                        taskNode.add(createTaskNode("requirement", formatRequirementLabel(req), req));
                    }
                    root.add(taskNode);
                }
            }
            if (tasksStatusLabel != null) {
                String prefix = taskStore.isTemporary()
                        ? ("Loaded " + tasks.size() + " temporary task(s) from ")
                        : ("Loaded " + tasks.size() + " task(s) from ");
                tasksStatusLabel.setText(prefix + taskStore.getDbFile().getName());
            }
        } catch (Exception ex) {
            // Tasks added before the failure stay in the tree, followed by this error node.
            root.add(createTaskNode("info", "Task load failed: " + ex.getMessage(), null));
            if (tasksStatusLabel != null) {
                tasksStatusLabel.setText("Task load failed: " + ex.getMessage());
            }
        }
        tasksTreeModel.setRoot(root);
        tasksTreeModel.reload();
        // Replacing the root collapses every node, so expansion is reapplied after each reload.
        expandAllTaskNodes();
        // Reloading drops the tree selection, so the details area is brought back in line with it.
        updateSelectedTaskDetails();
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

    private TaskStore.TaskRecord getSelectedTaskRecord()
    {
        DefaultMutableTreeNode selectedNode = getSelectedTaskNode();

        // Walk from the selection up through its ancestors, so selecting a requirement still
        // yields the task that owns it; returns null when no TASK node lies on the path, or
        // nothing is selected.
        for( DefaultMutableTreeNode node = selectedNode; node != null; node = (DefaultMutableTreeNode)node.getParent() )
        {
            Object userObject = node.getUserObject();

            if( userObject instanceof TaskTreeNodeData )
            {
                TaskTreeNodeData data = (TaskTreeNodeData)userObject;

                if( TaskTreeNodeData.TASK.equals( data.kind ) )
                {
                    // Every TASK node carries a TaskStore.TaskRecord as its value; kind and value
                    // must stay matched in createTaskNode calls or this cast throws.
                    return (TaskStore.TaskRecord)data.value;
                }
            }
        }

        return null;
    }

    private DefaultMutableTreeNode createTaskNode( String kind, String label, Object value )
    {
        TaskTreeNodeData data = new TaskTreeNodeData();
        data.kind = kind;
        data.label = label;
        data.value = value;

        return new DefaultMutableTreeNode( data );
    }

    private String formatTaskLabel( TaskStore.TaskRecord task )
    {
        // Example: a finished task reads "[x] description (status)".
        return ( task.done ? "[x] " : "[ ] " ) + task.description + " (" + task.status + ")";
    }

    private String formatRequirementLabel( TaskStore.RequirementRecord requirement )
    {
        return ( requirement.done ? "[x] " : "[ ] " ) + requirement.description;
    }

    private void expandAllTaskNodes()
    {
        if( tasksTree == null )
            return;

        // getRowCount is re-read each pass because expanding a row inserts its children as new
        // rows below it, so one forward pass opens every level.
        for( int i = 0; i < tasksTree.getRowCount(); i++ )
            tasksTree.expandRow( i );
    }

    private void updateSelectedTaskDetails()
    {
        if( taskDetailsArea == null )
            return;

        DefaultMutableTreeNode node = getSelectedTaskNode();
        if( node == null )
        {
            taskDetailsArea.setText( "Select a task or requirement to view details." );
            return;
        }

        Object userObject = node.getUserObject();
        if( !( userObject instanceof TaskTreeNodeData ) )
        {
            taskDetailsArea.setText( "" );
            return;
        }

        TaskTreeNodeData data = (TaskTreeNodeData)userObject;
        StringBuilder text = new StringBuilder();

        if( TaskTreeNodeData.TASK.equals( data.kind ) )
        {
            TaskStore.TaskRecord task = (TaskStore.TaskRecord)data.value;
            text.append( "Task\n\n" );
            text.append( "Description: " ).append( task.description ).append( "\n" );
            text.append( "Status: " ).append( task.status ).append( "\n" );
            text.append( "Done: " ).append( task.done ).append( "\n" );

            if( task.blockedReason != null && task.blockedReason.length() > 0 )
                text.append( "Blocked Reason: " ).append( task.blockedReason ).append( "\n" );

            if( task.notes != null && task.notes.length() > 0 )
                text.append( "\nNotes:\n" ).append( task.notes ).append( "\n" );

            text.append( "\nRequirements: " ).append( task.requirements.size() ).append( "\n" );
            appendTaskExecutionHistory( text, task );
        }
        else if( TaskTreeNodeData.REQUIREMENT.equals( data.kind ) )
        {
            TaskStore.RequirementRecord requirement = (TaskStore.RequirementRecord)data.value;
            text.append( "Requirement\n\n" );
            text.append( "Description: " ).append( requirement.description ).append( "\n" );
            text.append( "Status: " ).append( requirement.status ).append( "\n" );
            text.append( "Done: " ).append( requirement.done ).append( "\n" );

            if( requirement.checkType != null && requirement.checkType.length() > 0 )
                text.append( "Check Type: " ).append( requirement.checkType ).append( "\n" );

            if( requirement.checkPayloadJson != null && requirement.checkPayloadJson.length() > 0 )
                text.append( "\nCheck Payload:\n" ).append( requirement.checkPayloadJson ).append( "\n" );

            if( requirement.evidenceText != null && requirement.evidenceText.length() > 0 )
                text.append( "\nEvidence:\n" ).append( requirement.evidenceText ).append( "\n" );

            if( requirement.lastResultJson != null && requirement.lastResultJson.length() > 0 )
                text.append( "\nLast Result:\n" ).append( requirement.lastResultJson ).append( "\n" );

            // The history shown comes from the task node above the selected requirement in the
            // tree, not from the requirement record itself.
            TaskStore.TaskRecord parentTask = getSelectedTaskRecord();
            if( parentTask != null )
                appendTaskExecutionHistory( text, parentTask );
        }
        else
        {
            text.append( data.label == null ? "" : data.label );
        }

        taskDetailsArea.setText( text.toString() );
        // Caret back to 0 so the area shows the top of the new text instead of staying scrolled.
        taskDetailsArea.setCaretPosition( 0 );
    }

    private void appendTaskExecutionHistory( StringBuilder text, TaskStore.TaskRecord task )
    {
        if( taskStore == null || task == null )
            return;

        try
        {
            java.util.List<TaskStore.ExecutionRecord> runs = taskStore.loadExecutionRuns( task.id, 5 );
            if( runs.isEmpty() )
                return;

            text.append( "\nRecent Runs:\n" );

            for( int i = 0; i < runs.size(); i++ )
            {
                TaskStore.ExecutionRecord run = runs.get( i );

                text.append( "\n#" ).append( run.id ).append( "  " ).append( run.status == null ? "unknown" : run.status );

                if( run.provider != null && run.provider.length() > 0 )
                    text.append( "  " ).append( run.provider );

                if( run.model != null && run.model.length() > 0 )
                    text.append( " / " ).append( run.model );

                // A zero timestamp means "not recorded"; elapsed needs both ends, e.g. started
                // 1000, completed 3500 gives "Elapsed: 2500 ms".
                if( run.startedAt > 0L )
                    text.append( "\nStarted: " ).append( formatTaskRunTimestamp( run.startedAt ) );
                if( run.completedAt > 0L && run.startedAt > 0L )
                    text.append( "\nElapsed: " ).append( ( run.completedAt - run.startedAt ) ).append( " ms" );

                // An error takes precedence over the reply; each run shows at most one of the two.
                if( run.errorText != null && run.errorText.trim().length() > 0 )
                    text.append( "\nError: " ).append( run.errorText.trim() );
                else if( run.responseText != null && run.responseText.trim().length() > 0 )
                    text.append( "\nReply: " ).append( clipTaskDetailText( run.responseText.trim(), 240 ) );

                if( run.promptText != null && run.promptText.trim().length() > 0 )
                    text.append( "\nPrompt: " ).append( clipTaskDetailText( run.promptText.trim(), 240 ) );

                text.append( "\n" );
            }
        }
        catch( Exception e )
        {
            // A failure to load runs is written into the details text instead of thrown, so the
            // fields built above still display.
            text.append( "\nRun History Error: " ).append( e.getMessage() ).append( "\n" );
        }
    }

    private String formatTaskRunTimestamp( long time )
    {
        // SimpleDateFormat is not thread-safe, so a fresh instance is made per call; it formats in
        // the default time zone.
        return new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" ).format( new Date( time ) );
    }

    private String clipTaskDetailText( String text, int maxLength )
    {
        if( text == null )
            return "";

        // Line breaks are flattened so each clipped field stays on its single "Reply:" or
        // "Prompt:" line.
        String singleLine = text.replace( '\n', ' ' ).replace( '\r', ' ' ).trim();
        if( singleLine.length() <= maxLength )
            return singleLine;

        // The result is exactly maxLength long including the ellipsis: a 300-character reply with
        // limit 240 becomes 237 characters plus "...". Math.max keeps the end index from going
        // negative.
        return singleLine.substring( 0, Math.max( 0, maxLength - 3 ) ) + "...";
    }

    private void updateOpenAIStats( JSONObject response )
    {
        JSONObject usage = response.optJSONObject( "usage" );
        if( usage != null )
        {
            lastStats.inputTokens = optInt( usage, "input_tokens" );
            lastStats.outputTokens = optInt( usage, "output_tokens" );
            lastStats.totalTokens = optInt( usage, "total_tokens" );
        }
        // When the response carries no usage block, lastStats keeps the previous values and those
        // are what get recorded.
        recordUsageForCurrentModel( lastStats.inputTokens, lastStats.outputTokens, lastStats.totalTokens );
    }

    private void updateAnthropicStats( JSONObject response )
    {
        JSONObject usage = response.optJSONObject( "usage" );
        if( usage != null )
        {
            lastStats.inputTokens = optInt( usage, "input_tokens" );
            lastStats.outputTokens = optInt( usage, "output_tokens" );
            // No total is read here, so it is summed: 120 input + 30 output gives 150. If either
            // count is missing, totalTokens keeps its previous value.
            if( lastStats.inputTokens != null && lastStats.outputTokens != null )
                lastStats.totalTokens = lastStats.inputTokens + lastStats.outputTokens;
        }
        recordUsageForCurrentModel( lastStats.inputTokens, lastStats.outputTokens, lastStats.totalTokens );
    }

    private void updateGoogleStats( JSONObject response )
    {
        JSONObject usage = response.optJSONObject( "usageMetadata" );
        if( usage != null )
        {
            lastStats.inputTokens = optInt( usage, "promptTokenCount" );
            lastStats.outputTokens = optInt( usage, "candidatesTokenCount" );
            lastStats.totalTokens = optInt( usage, "totalTokenCount" );
            // Only the Google path sets contextUsed, copying the total count.
            lastStats.contextUsed = lastStats.totalTokens;
        }
        recordUsageForCurrentModel( lastStats.inputTokens, lastStats.outputTokens, lastStats.totalTokens );
    }

    private void updateOllamaStats( JSONObject response )
    {
        lastStats.inputTokens = optInt( response, "prompt_eval_count" );
        lastStats.outputTokens = optInt( response, "eval_count" );
        if( lastStats.inputTokens != null && lastStats.outputTokens != null )
            lastStats.totalTokens = lastStats.inputTokens + lastStats.outputTokens;
        // Ollama reports durations in nanoseconds; 2,500,000,000 ns becomes 2500 ms, and a missing
        // or zero field becomes null.
        lastStats.loadDurationMs = nanosToMillis( response.optLong( "load_duration", 0L ) );
        lastStats.totalDurationMs = nanosToMillis( response.optLong( "total_duration", 0L ) );

        long evalDuration = response.optLong( "eval_duration", 0L );
        if( evalDuration > 0L && lastStats.outputTokens != null )
            lastStats.outputTokensPerSecond = ( lastStats.outputTokens * 1000000000d ) / evalDuration;
        recordUsageForCurrentModel( lastStats.inputTokens, lastStats.outputTokens, lastStats.totalTokens );
    }

    private void updateLmStudioStats( JSONObject response )
    {
        JSONObject usage = response.optJSONObject( "usage" );
        if( usage != null )
        {
            lastStats.inputTokens = optInt( usage, "prompt_tokens" );
            lastStats.outputTokens = optInt( usage, "completion_tokens" );
            lastStats.totalTokens = optInt( usage, "total_tokens" );
        }
        recordUsageForCurrentModel( lastStats.inputTokens, lastStats.outputTokens, lastStats.totalTokens );
    }

    private Integer optInt( JSONObject json, String key )
    {
        // null, not 0, when the key is absent, so callers can tell "not reported" from a real
        // zero.
        return json != null && json.has( key ) ? Integer.valueOf( json.optInt( key ) ) : null;
    }

    private Long nanosToMillis( long nanos )
    {
        if( nanos <= 0L )
            return null;
        // Integer division truncates: 1,999,999 ns gives 1 ms.
        return Long.valueOf( nanos / 1000000L );
    }

    private WaitingIndicator startWaitingIndicator( String label )
    {
        WaitingIndicator indicator = new WaitingIndicator();
        // The index is taken before the add, so it names the placeholder; it stays valid only
        // while no earlier entry is removed.
        indicator.entryIndex = transcriptEntries.size();
        transcriptEntries.add( new TranscriptEntry( "waiting", label + ": waiting " + WAITING_FRAMES[ 0 ] ) );
        renderTranscript();

        // One-element array because the lambda may capture only effectively final locals but must
        // advance the frame on each tick.
        final int[] frameIndex = new int[] { 0 };
        // Swing Timer ticks on the event thread every 150 ms; four frames make one full spin every
        // 600 ms.
        indicator.timer = new Timer( 150, e ->
        {
            frameIndex[ 0 ] = ( frameIndex[ 0 ] + 1 ) % WAITING_FRAMES.length;
            String nextText = label + ": waiting " + WAITING_FRAMES[ frameIndex[ 0 ] ];
            replaceIndicatorText( indicator, "waiting", nextText );
        });
        indicator.timer.start();

        return indicator;
    }

    private void finishWaitingIndicator( WaitingIndicator indicator, String finalText )
    {
        if( indicator == null )
            return;

        // Stop the timer before touching the list, or a late tick could rewrite whichever entry
        // has moved into the indicator's old index after the removal below.
        if( indicator.timer != null )
            indicator.timer.stop();

        final String safeText = finalText == null ? "" : finalText;
        final String cssClass = determineTranscriptCssClass( safeText );

        // The bounds check tolerates an index that no longer fits the shrunken list; in that case
        // nothing is removed.
        if( indicator.entryIndex >= 0 && indicator.entryIndex < transcriptEntries.size() )
            transcriptEntries.remove( indicator.entryIndex );

        removeTransientWorkflowTranscriptEntries();
        transcriptEntries.add( new TranscriptEntry( cssClass, safeText ) );
        renderTranscript();
    }

    private String determineTranscriptCssClass( String text )
    {
        if( text == null )
            return "assistant";
        if( text.startsWith( "LLM Error:" ) )
            return "error";
        return "assistant";
    }

    private void replaceIndicatorText( WaitingIndicator indicator, String cssClass, String nextText )
    {
        if( indicator == null )
            return;

        if( indicator.entryIndex >= 0 && indicator.entryIndex < transcriptEntries.size() )
        {
            TranscriptEntry entry = transcriptEntries.get( indicator.entryIndex );
            entry.cssClass = cssClass;
            entry.text = nextText;
            renderTranscript();
        }
    }

    // Maximum bubble width: 85% of the transcript viewport, falling back to 360 when unknown.
    private int getTranscriptBubbleMaxWidth()
    {
        try
        {
            if( transcriptScrollPane == null || transcriptScrollPane.getViewport() == null )
                return 360;

            int vw = transcriptScrollPane.getViewport().getWidth();
            // A viewport 50 px wide or less gets the same 360 fallback as a missing one.
            if( vw <= 50 )
                return 360;

            // A 600 px viewport gives 510; a 200 px one gives 170, raised to the 220 floor.
            return (int)Math.max( 220.0, vw * 0.85 );
        }
        catch( Exception e )
        {
            return 360;
        }
    }

    /*
     * Bubble width that depends on max line length (not panel width).
     * This makes single-line messages very tight and longer lines expand up to maxInnerW.
     */
    private int getBubbleInnerWidthForText( String text, FontMetrics fm, int maxInnerW )
    {
        int minInnerW = 140; // minimum inner width (text area content)
        // The 140 floor wins over a smaller caller limit, so the result is never under 140.
        if( maxInnerW < minInnerW )
            maxInnerW = minInnerW;

        if( text == null )
            text = "";

        if( fm == null )
            return maxInnerW;

        int maxLineW = 0;
        String[] lines = text.split( "\n", -1 );
        for( String line : lines )
        {
            // tabs measured roughly by converting to 4 spaces (JTextArea may look different)
            if( line.indexOf( '\t' ) >= 0 )
                line = line.replace( "\t", "    " );
            int w = fm.stringWidth( line );
            if( w > maxLineW )
                maxLineW = w;
        }

        // small horizontal padding inside the text area
        int desired = maxLineW + 10;

        // A longest line of 300 px gives 310, then clamped to between 140 and maxInnerW.
        if( desired < minInnerW )
            desired = minInnerW;
        if( desired > maxInnerW )
            desired = maxInnerW;

        return desired;
    }

    private class BubbleMessagePanel extends RoundedPanel
    {
        private final Color strokeColor;
        private final JTextArea area;
        private final int bubbleMaxW;

        BubbleMessagePanel( String text, Color fillColor, Color strokeColor, Color textColor )
        {
            // Arc 14 matches the arc used for the outline in paintComponent.
            super( new BorderLayout(), 14 );
            this.strokeColor = strokeColor;
            // Read once at construction, so later viewport resizes do not change existing bubbles.
            this.bubbleMaxW = getTranscriptBubbleMaxWidth();

            // horizontal padding
            setBorder( new EmptyBorder( 8, 10, 5, 10 ) );
            setBackground( fillColor );
            setOpaque( false );

            area = new JTextArea( text == null ? "" : text );
            area.setEditable( false );
            area.setOpaque( false );
            area.setLineWrap( true );
            area.setWrapStyleWord( true );
            area.setBorder( null );
            area.setForeground( textColor );
            area.setFont( new Font( "Dialog", Font.PLAIN, 12 ) );

            // compute inner width based on text and bubble max
            int maxInnerW = Math.max( 120, bubbleMaxW - 24 );
            int innerW = getBubbleInnerWidthForText( text, area.getFontMetrics( area.getFont() ), maxInnerW );

            // seed a size so layout can compute wrapping correctly
            area.setSize( new Dimension( innerW, 1 ) );
            Dimension taPref = area.getPreferredSize();

            // give the text area a preferred size that the layout will honor
            area.setPreferredSize( new Dimension( innerW, taPref.height ) );

            add( area, BorderLayout.CENTER );

            // compute bubble height based on text area preferred height + border
            Dimension bubblePref = super.getPreferredSize();

            // prevent width expanding to fill viewport - keep bubble <= bubbleMaxW
            setMaximumSize( new Dimension( bubbleMaxW, bubblePref.height ) );
        }

        @Override
        public Dimension getPreferredSize()
        {
            return super.getPreferredSize();
        }

        @Override
        public Dimension getMaximumSize()
        {
            // Width is capped at bubbleMaxW and height at the current preferred height, whatever
            // setMaximumSize stored.
            Dimension pref = getPreferredSize();
            return new Dimension( bubbleMaxW, pref.height );
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( strokeColor );
            g2.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 14, 14 );
            g2.dispose();
        }
    }

    private static class RoundedPanel extends JPanel
    {
        private final int arc;

        RoundedPanel( LayoutManager manager, int arc )
        {
            super( manager );
            this.arc = arc;
            // Non-opaque so the corners outside the rounded shape show the parent behind them.
            setOpaque( false );
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            Graphics2D g2 = (Graphics2D)g.create();
            try
            {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                g2.setColor( getBackground() );
                g2.fillRoundRect( 0, 0, getWidth(), getHeight(), arc, arc );
            }
            finally
            {
                g2.dispose();
            }
            // With the panel non-opaque, super does not fill the rectangle, so the rounded fill
            // above stays visible.
            super.paintComponent( g );
        }
    }

    private static class TerminalTabIcon implements Icon
    {
        private static final int TEXT = 0;
        private static final int TASKS = 1;
        private static final int STATS = 2;
        private static final int TRACE = 3;

        private final int kind;

        private TerminalTabIcon( int kind )
        {
            this.kind = kind;
        }

        @Override
        public int getIconWidth()
        {
            return 14;
        }

        @Override
        public int getIconHeight()
        {
            return 14;
        }

        @Override
        public void paintIcon( Component c, Graphics g, int x, int y )
        {
            Graphics2D g2 = (Graphics2D)g.create();
            try
            {
                g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
                // Pure stroke control keeps the 1 px lines of this 14 px icon where the
                // coordinates put them.
                g2.setRenderingHint( RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE );

                // Any kind other than TEXT, TASKS or STATS draws the trace icon.
                switch( kind )
                {
                    case TEXT:
                        paintTextIcon( g2, x, y );
                        break;
                    case TASKS:
                        paintTasksIcon( g2, x, y );
                        break;
                    case STATS:
                        paintStatsIcon( g2, x, y );
                        break;
                    default:
                        paintTraceIcon( g2, x, y );
                        break;
                }
            }
            finally
            {
                g2.dispose();
            }
        }

        private void paintTextIcon( Graphics2D g2, int x, int y )
        {
            g2.setColor( new Color( 76, 123, 255 ) );
            g2.fillRoundRect( x + 1, y + 2, 11, 8, 5, 5 );
            g2.fillPolygon( new int[] { x + 4, x + 5, x + 6 }, new int[] { y + 10, y + 13, y + 10 }, 3 );
            g2.setColor( Color.WHITE );
            g2.fillRect( x + 4, y + 5, 5, 1 );
            g2.fillRect( x + 4, y + 7, 4, 1 );
        }

        private void paintTasksIcon( Graphics2D g2, int x, int y )
        {
            g2.setColor( new Color( 64, 148, 94 ) );
            g2.drawRoundRect( x + 1, y + 1, 11, 11, 3, 3 );
            g2.fillRect( x + 4, y + 4, 5, 1 );
            g2.fillRect( x + 4, y + 7, 5, 1 );
            g2.fillRect( x + 4, y + 10, 4, 1 );
            // The thicker rounded stroke is set after the bars, so only the tick marks use it.
            g2.setStroke( new BasicStroke( 1.5f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND ) );
            g2.drawLine( x + 2, y + 4, x + 3, y + 5 );
            g2.drawLine( x + 3, y + 5, x + 4, y + 3 );
            g2.drawLine( x + 2, y + 7, x + 3, y + 8 );
            g2.drawLine( x + 3, y + 8, x + 4, y + 6 );
        }

        private void paintStatsIcon( Graphics2D g2, int x, int y )
        {
            g2.setColor( new Color( 221, 138, 43 ) );
            g2.fillRoundRect( x + 2, y + 7, 2, 5, 1, 1 );
            g2.fillRoundRect( x + 5, y + 5, 2, 7, 1, 1 );
            g2.fillRoundRect( x + 8, y + 3, 2, 9, 1, 1 );
            g2.setColor( new Color( 90, 90, 90 ) );
            g2.drawLine( x + 1, y + 12, x + 11, y + 12 );
        }

        private void paintTraceIcon( Graphics2D g2, int x, int y )
        {
            g2.setColor( new Color( 95, 95, 95 ) );
            g2.drawRoundRect( x + 1, y + 1, 11, 11, 3, 3 );
            g2.drawLine( x + 4, y + 4, x + 9, y + 4 );
            g2.drawLine( x + 4, y + 6, x + 8, y + 6 );
            g2.drawLine( x + 4, y + 8, x + 9, y + 8 );
            g2.setColor( new Color( 76, 123, 255 ) );
            g2.fillRect( x + 3, y + 3, 1, 1 );
            g2.fillRect( x + 3, y + 5, 1, 1 );
            g2.fillRect( x + 3, y + 7, 1, 1 );
        }
    }
}
