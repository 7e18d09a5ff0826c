package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Light;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import java.awt.event.WindowEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.swing.JFrame;

public class LanguageInterface {
    private ADSWindow window = null;
    /**
     * Maps an alternate word to the main word it stands for.
     */
    private HashMap<String, String> wordAlternates;
    /**
     * Maps a set of command words to the name of the function that runs when that set scores best.
     */
    private HashMap<Vector<String>, String> aLICommands;
    private JFrame terminalFrame;

    private static String intro = "I am a CAD software application. I respond to a set of commands to add objects, change objects and list objects. These are a list of commands that I understand: \n> how many objects are there. \n> list all objects. \n> list points for object [OBJECT_ID]. \n> list edges for object [OBJECT_ID]. \n> ";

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
        // Each period, question mark or exclamation mark ends a sentence, so a decimal such as
        // "2.5" is split into a sentence ending in "2" and another starting with "5". Empty pieces
        // are skipped, and empty input returns an empty response.
        StringTokenizer sentenseTokenizer = new StringTokenizer(input, ".?!");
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
                        ObjectInfo objectInfo = scene.getObject(objectId);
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
                        ObjectInfo cylInfo = new ObjectInfo(addCylinder, cs, "Sphere");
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

}
