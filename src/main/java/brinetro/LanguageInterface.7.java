package brinetro;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

public class LanguageInterface {

    private ADSWindow window = null;

    private JFrame terminalFrame;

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

    private static class TranscriptEntry {
        String cssClass;
        String text;
        TranscriptEntry(String cssClass, String text) {
            this.cssClass = cssClass;
            this.text = text;
        }
    }

    private final List<TranscriptEntry> transcriptEntries = new ArrayList<>();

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
}
