/*
 * Reads and edits machine settings kept in ads.properties in the settings directory: an active
 * profile index per machine category, a display label per category, profile and tool, and optional
 * per-tool parameters. Static lookups reread the file on every call and resolve values against the
 * active profile. An instance loads the file into prop, shows a three-tab confirm dialog whose
 * Tools and Tool Parameters tabs edit prop in place, and on OK writes prop back whole. Each tab
 * keeps the indices its fields currently show; every selection change stores the fields under the
 * old indices before loading the new ones.
 */
package brinetro;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;

public class MachineSettingsDialog
{
	/**
	 * Every key this class reads or writes starts with this prefix, so its entries can share the
	 * properties file with other settings.
	 */
	private static final String PROPERTY_PREFIX = "ads.machine_settings.";

	public static final String CATEGORY_TUBE_NOTCHER = "tube_notcher";
	public static final String CATEGORY_TUBE_BENDER = "tube_bender";
	public static final String CATEGORY_CNC_PLASMA_TABLE = "cnc_plasma_table";
	public static final String CATEGORY_ROUTER = "router";
	public static final String CATEGORY_ROBOTIC_ARM = "robotic_arm";

	/**
	 * CATEGORY_NAMES, CATEGORY_KEYS, PROFILE_NAMES and DEFAULT_TOOL_LABELS are parallel by
	 * category index, so a category must be added at the same position in all four.
	 */
	private static final String[] CATEGORY_NAMES = new String[]{
		"CNC Tube Notcher",
		"CNC Tube Bender",
		"CNC Plasma Table",
		"Router",
		"Robotic Arm"
	};

	private static final String[] CATEGORY_KEYS = new String[]{
		CATEGORY_TUBE_NOTCHER,
		CATEGORY_TUBE_BENDER,
		CATEGORY_CNC_PLASMA_TABLE,
		CATEGORY_ROUTER,
		CATEGORY_ROBOTIC_ARM
	};

	/**
	 * Profiles are referred to in two ways: the active profile is saved as its index in this row,
	 * while label and parameter keys use its sanitized name. Reordering a row changes which
	 * profile a saved index selects, and renaming an entry leaves its saved labels under the old
	 * key.
	 */
	private static final String[][] PROFILE_NAMES = new String[][]{
		{
			"Arma Portable CNC Tube Notcher",
			"Rotary Chuck / Rail-Fed Notcher",
			"Custom Tube Notcher"
		},
		{
			"Arma CNC Tube Bender",
			"Custom Tube Bender"
		},
		{
			"Langmuir",
			"Generic Plasma Table",
			"Custom Plasma Table"
		},
		{
			"Generic Router",
			"Custom Router"
		},
		{
			"Generic Robotic Arm",
			"Custom Robotic Arm"
		}
	};

	/**
	 * Indexed as [category][profile][tool]. Each category has one row per PROFILE_NAMES entry, and
	 * each row must hold exactly 10 labels because the code loops over tools 0 to 9.
	 */
	private static final String[][][] DEFAULT_TOOL_LABELS = new String[][][]{
		{
			{"Plasma Cutter", "Engraver", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Plasma Cutter", "Engraver", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Tool 1", "Tool 2", "Tool 3", "Tool 4", "Tool 5", "Tool 6", "Tool 7", "Tool 8", "Tool 9", "Tool 10"}
		},
		{
			{"1\" Die", "1.5\" Die", "1.75\" Die", "2\" Die", "2.5\" Die", "3\" Die", "Unused", "Unused", "Unused", "Unused"},
			{"Tool 1", "Tool 2", "Tool 3", "Tool 4", "Tool 5", "Tool 6", "Tool 7", "Tool 8", "Tool 9", "Tool 10"}
		},
		{
			{"Plasma Cutter", "Scribe / Marker", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Plasma Cutter", "Scribe / Marker", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Tool 1", "Tool 2", "Tool 3", "Tool 4", "Tool 5", "Tool 6", "Tool 7", "Tool 8", "Tool 9", "Tool 10"}
		},
		{
			{"Roughing Router Bit", "Finishing Router Bit", "Engraving Bit", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Tool 1", "Tool 2", "Tool 3", "Tool 4", "Tool 5", "Tool 6", "Tool 7", "Tool 8", "Tool 9", "Tool 10"}
		},
		{
			{"Router", "Gripper", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused", "Unused"},
			{"Tool 1", "Tool 2", "Tool 3", "Tool 4", "Tool 5", "Tool 6", "Tool 7", "Tool 8", "Tool 9", "Tool 10"}
		}
	};

	private ADSWindow window;
		/**
		 * In-memory copy of the whole file, including keys outside this class's prefix, so save
		 * writes them back unchanged.
		 */
		private Properties prop = new Properties();

		private JComboBox<String>[] activeProfileCombos;
		private JComboBox<String> editCategoryCombo;
		private JComboBox<String> editProfileCombo;
		private JTextField[] toolLabelFields;
		private JComboBox<String> parameterCategoryCombo;
	private JComboBox<String> parameterProfileCombo;
	private JComboBox<String> parameterToolCombo;
	private JLabel parameterKerfWidthLabel;
	private JLabel parameterRadialGrowthLabel;
	private JTextField parameterKerfWidthField;
	private JTextField parameterRadialGrowthField;

		/**
		 * The category and profile whose labels the Tools fields currently show.
		 * storeCurrentToolLabels writes under these indices, so they may change only after the
		 * fields have been stored.
		 */
		private int currentEditCategory = 0;
		private int currentEditProfile = 0;
	/**
	 * The category, profile and tool whose parameters the Tool Parameters fields currently show,
	 * used in the same store-then-switch way.
	 */
	private int currentParameterCategory = 0;
	private int currentParameterProfile = 0;
	private int currentParameterTool = 0;
	/**
	 * Set while a category or profile listener swaps combo models. Those swaps can fire the
	 * dependent combo's listener, which would otherwise store the old fields under the new
	 * indices.
	 */
	private boolean updatingToolProfileSelection = false;
	private boolean updatingToolParameterSelection = false;
	/**
	 * Set only by an IOException in load; a missing file leaves it false and prop empty.
	 */
	private boolean loadFailed = false;

	public MachineSettingsDialog(ADSWindow window)
	{
		this.window = window;
	}
/**
 * Returns the label the active profile gives a tool. It returns "" for an unknown category key or
 * a tool index outside 0 to 9, and the built-in default when nothing is stored. A stored empty
 * string is returned as "".
 */
public static String getToolDisplayLabel(String categoryKey,
int toolIndex)
{
int category = categoryIndexForKey(categoryKey);

if ((category < 0) || (toolIndex < 0) || (toolIndex >= 10))
return "";

Properties settings = loadSettingsProperties();

// A missing or non-numeric active profile reads as 0, and an out-of-range index is also reset to 0
// below, so the default table lookup stays in bounds.
int profile = getIntProperty(settings,
PROPERTY_PREFIX + "active_profile." + CATEGORY_KEYS[category],
0);

if ((profile < 0) || (profile >= PROFILE_NAMES[category].length))
profile = 0;

String key = toolLabelKey(category,
profile,
toolIndex);

return settings.getProperty(key,
DEFAULT_TOOL_LABELS[category][profile][toolIndex]);
}
/**
 * Same resolution as getToolDisplayLabel, but for a named parameter such as kerf_width. The value
 * has no built-in default, so it returns "" when unset, for a null name, or for a bad category or
 * tool.
 */
public static String getToolParameter(String categoryKey,
int toolIndex,
String parameterName)
{
int category = categoryIndexForKey(categoryKey);

if ((category < 0) || (toolIndex < 0) || (toolIndex >= 10) || (parameterName == null))
return "";

Properties settings = loadSettingsProperties();
int profile = getIntProperty(settings, PROPERTY_PREFIX + "active_profile." + CATEGORY_KEYS[category], 0);

if ((profile < 0) || (profile >= PROFILE_NAMES[category].length))
profile = 0;

// parameterName goes into the key as given, without sanitize, so callers must pass the exact
// suffix the dialog writes.
return settings.getProperty(toolParameterKey(category, profile, toolIndex, parameterName), "");
}

/**
 * Linear match against CATEGORY_KEYS; -1 means the key is unknown, including null.
 */
private static int categoryIndexForKey(String categoryKey)
{
for (int i = 0; i < CATEGORY_KEYS.length; i++)
if (CATEGORY_KEYS[i].equals(categoryKey))
return i;

return -1;
}

/**
 * Fresh read for the static lookups, separate from any open dialog's prop. A missing file or a
 * read error both give an empty set, so callers fall back to defaults.
 */
private static Properties loadSettingsProperties()
{
Properties settings = new Properties();

try {
File propertyFile = new File(Settings.getSettingsPath() + System.getProperty("file.separator") + "ads.properties");
if (propertyFile.exists()) {
try (InputStream input = new FileInputStream(propertyFile)) {
settings.load(input);
}
}
} catch (IOException ex) {
ex.printStackTrace();
}

return settings;
}

/**
 * A missing key parses the default's own string form and returns it; a present but non-numeric
 * value also returns the default.
 */
private static int getIntProperty(Properties settings,
String key,
int defaultValue)
{
try {
return Integer.parseInt(settings.getProperty(key, "" + defaultValue));
} catch (NumberFormatException ex) {
return defaultValue;
}
}
	/**
	 * Example: category 2, profile 0, tool 0 gives
	 * ads.machine_settings.tool_label.cnc_plasma_table.langmuir.t1, with tools numbered from 1 in
	 * the key.
	 */
	private static String toolLabelKey(int category,
			int profile,
			int toolIndex)
	{
		return PROPERTY_PREFIX + "tool_label." + CATEGORY_KEYS[category] + "." + sanitize(PROFILE_NAMES[category][profile]) + ".t" + (toolIndex + 1);
	}

	/**
	 * Lowercases, then collapses each run of other characters to one underscore, so "Rotary Chuck
	 * / Rail-Fed Notcher" becomes rotary_chuck_rail_fed_notcher.
	 */
	private static String sanitize(String value)
	{
		return value.toLowerCase().replaceAll("[^a-z0-9]+", "_");
	}
	
	/**
	 * Entry point for the dialog. If the file exists but cannot be read, it shows an error and
	 * returns without building the dialog or saving.
	 */
	public void display()
	{
		load();

		if (loadFailed)
		{
			JOptionPane.showMessageDialog(null, "The machine settings could not be read.", "Machine Settings", JOptionPane.ERROR_MESSAGE);
			return;
		}

		JPanel panel = new JPanel(new BorderLayout(12, 12));
		panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));

		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Profiles", createProfilesPanel());
		tabs.addTab("Tools", createToolsPanel());
		tabs.addTab("Tool Parameters", createToolParametersPanel());

		panel.add(tabs, BorderLayout.CENTER);

		// A UIManager default is not tied to this dialog, so the minimum size also applies to
		// option panes shown later.
		UIManager.put("OptionPane.minimumSize", new Dimension(620, 500));
		int result = JOptionPane.showConfirmDialog(
				null,
				panel,
				"Machine Settings",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE);

		// Fields are only written into prop when the selection changes, so the last visible labels
		// and parameters are stored here before saving. Cancel writes nothing.
		if (result == JOptionPane.OK_OPTION)
		{
			storeCurrentToolLabels();
			storeCurrentToolParameters();
			save();
		}
	}

	/**
	 * One row per category with the saved profile preselected. These combos have no listeners and
	 * are read only by save.
	 */
	private JPanel createProfilesPanel()
	{
		JPanel activeProfilesPanel = new JPanel(new BorderLayout());
		activeProfilesPanel.setBorder(createTabGroupBorder("Active Machines"));

		JPanel profileGrid = new JPanel(new GridBagLayout());
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.insets = new Insets(4, 4, 4, 4);
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridy = 0;

		activeProfileCombos = new JComboBox[CATEGORY_NAMES.length];

		for (int category = 0; category < CATEGORY_NAMES.length; category++)
		{
			JLabel label = new JLabel(CATEGORY_NAMES[category] + ":");
			label.setHorizontalAlignment(SwingConstants.RIGHT);
			gbc.gridx = 0;
			gbc.weightx = 0.0;
			profileGrid.add(label, gbc);

			JComboBox<String> combo = new JComboBox<String>(PROFILE_NAMES[category]);
			// getActiveProfileIndex clamps bad stored values to 0, so setSelectedIndex always gets
			// a valid index.
			combo.setSelectedIndex(getActiveProfileIndex(category));
			activeProfileCombos[category] = combo;
			gbc.gridx = 1;
			gbc.weightx = 1.0;
			profileGrid.add(combo, gbc);
			gbc.gridy++;
		}

		activeProfilesPanel.add(profileGrid, BorderLayout.NORTH);

		return activeProfilesPanel;
	}

	private JPanel createToolsPanel()
	{
		JPanel toolPanel = new JPanel(new BorderLayout(8, 8));
		toolPanel.setBorder(createTabGroupBorder("Tool Display Names"));

		JPanel toolSelectorPanel = new JPanel(new GridBagLayout());
		GridBagConstraints selectorGbc = new GridBagConstraints();
		selectorGbc.insets = new Insets(4, 4, 4, 4);
		selectorGbc.fill = GridBagConstraints.HORIZONTAL;
		selectorGbc.gridy = 0;

		selectorGbc.gridx = 0;
		selectorGbc.weightx = 0.0;
		toolSelectorPanel.add(new JLabel("Machine Type:"), selectorGbc);

		editCategoryCombo = new JComboBox<String>(CATEGORY_NAMES);
		selectorGbc.gridx = 1;
		selectorGbc.weightx = 1.0;
		toolSelectorPanel.add(editCategoryCombo, selectorGbc);

		selectorGbc.gridx = 2;
		selectorGbc.weightx = 0.0;
		toolSelectorPanel.add(new JLabel("Profile:"), selectorGbc);

		// Starts with category 0's profiles, matching the initial currentEditCategory and
		// currentEditProfile of 0.
		editProfileCombo = new JComboBox<String>(PROFILE_NAMES[0]);
		selectorGbc.gridx = 3;
		selectorGbc.weightx = 1.0;
		toolSelectorPanel.add(editProfileCombo, selectorGbc);

		JPanel labelGrid = new JPanel(new GridBagLayout());
		toolLabelFields = new JTextField[10];

		GridBagConstraints labelGbc = new GridBagConstraints();
		labelGbc.insets = new Insets(3, 4, 3, 4);
		labelGbc.fill = GridBagConstraints.HORIZONTAL;

		for (int toolIndex = 0; toolIndex < 10; toolIndex++)
		{
			labelGbc.gridy = toolIndex;
			labelGbc.gridx = 0;
			labelGbc.weightx = 0.0;
			labelGrid.add(new JLabel("T" + (toolIndex + 1) + ":"), labelGbc);

			JTextField field = new JTextField(24);
			toolLabelFields[toolIndex] = field;
			labelGbc.gridx = 1;
			labelGbc.weightx = 1.0;
			labelGrid.add(field, labelGbc);
		}

		editCategoryCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (updatingToolProfileSelection)
					return;

				// Stores the outgoing category's labels while currentEditCategory and
				// currentEditProfile still point at it.
				storeCurrentToolLabels();
				updatingToolProfileSelection = true;
				currentEditCategory = editCategoryCombo.getSelectedIndex();
				currentEditProfile = 0;
				// The raw DefaultComboBoxModel swap plus setSelectedIndex can trigger the profile
				// listener, which the guard set above turns into a no-op.
				editProfileCombo.setModel(new DefaultComboBoxModel(PROFILE_NAMES[currentEditCategory]));
				editProfileCombo.setSelectedIndex(0);
				loadToolLabelsIntoFields(currentEditCategory, currentEditProfile);
				updatingToolProfileSelection = false;
			}
		});

		editProfileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (updatingToolProfileSelection)
					return;

				// A model swap can briefly leave no selection (-1), which must not be used as a
				// profile index.
				if (editProfileCombo.getSelectedIndex() < 0)
					return;

				storeCurrentToolLabels();
				currentEditProfile = editProfileCombo.getSelectedIndex();
				loadToolLabelsIntoFields(currentEditCategory, currentEditProfile);
			}
		});

		// Fills the fields for category 0, profile 0 before the panel is shown, matching the
		// initial current indices.
		loadToolLabelsIntoFields(0, 0);

		JPanel labelWrapper = new JPanel(new BorderLayout());
		labelWrapper.add(labelGrid, BorderLayout.NORTH);

		toolPanel.add(toolSelectorPanel, BorderLayout.NORTH);
		toolPanel.add(labelWrapper, BorderLayout.CENTER);

		return toolPanel;
	}

	private JPanel createToolParametersPanel()
	{
		JPanel parameterPanel = new JPanel(new BorderLayout(8, 8));
		parameterPanel.setBorder(createTabGroupBorder("Optional Tool Parameters"));

		JPanel selectorPanel = new JPanel(new GridBagLayout());
		GridBagConstraints selectorGbc = new GridBagConstraints();
		selectorGbc.insets = new Insets(4, 4, 4, 4);
		selectorGbc.fill = GridBagConstraints.HORIZONTAL;
		selectorGbc.gridy = 0;

		selectorGbc.gridx = 0;
		selectorGbc.weightx = 0.0;
		selectorPanel.add(new JLabel("Machine Type:"), selectorGbc);

		parameterCategoryCombo = new JComboBox<String>(CATEGORY_NAMES);
		selectorGbc.gridx = 1;
		selectorGbc.weightx = 1.0;
		selectorPanel.add(parameterCategoryCombo, selectorGbc);

		selectorGbc.gridx = 2;
		selectorGbc.weightx = 0.0;
		selectorPanel.add(new JLabel("Profile:"), selectorGbc);

		parameterProfileCombo = new JComboBox<String>(PROFILE_NAMES[0]);
		selectorGbc.gridx = 3;
		selectorGbc.weightx = 1.0;
		selectorPanel.add(parameterProfileCombo, selectorGbc);

		selectorGbc.gridx = 0;
		selectorGbc.gridy = 1;
		selectorGbc.weightx = 0.0;
		selectorPanel.add(new JLabel("Tool:"), selectorGbc);

		// Tool choices are built from the labels in prop when the combo is created or its model is
		// rebuilt. Label edits on the Tools tab do not appear here until the category or profile
		// is changed.
		parameterToolCombo = new JComboBox<String>(getToolChoices(0, 0));
		selectorGbc.gridx = 1;
		// The tool combo spans the three columns under the category and profile selectors;
		// gridwidth is reset to 1 afterwards.
		selectorGbc.gridwidth = 3;
		selectorGbc.weightx = 1.0;
		selectorPanel.add(parameterToolCombo, selectorGbc);
		selectorGbc.gridwidth = 1;

		JPanel fieldsPanel = new JPanel(new GridBagLayout());
		GridBagConstraints fieldGbc = new GridBagConstraints();
		fieldGbc.insets = new Insets(4, 4, 4, 4);
		fieldGbc.fill = GridBagConstraints.HORIZONTAL;
		fieldGbc.gridy = 0;

		fieldGbc.gridx = 0;
		fieldGbc.weightx = 0.0;
		parameterKerfWidthLabel = new JLabel("Kerf Width:");
		fieldsPanel.add(parameterKerfWidthLabel, fieldGbc);

		parameterKerfWidthField = new JTextField(16);
		fieldGbc.gridx = 1;
		fieldGbc.weightx = 1.0;
		fieldsPanel.add(parameterKerfWidthField, fieldGbc);

		fieldGbc.gridx = 0;
		fieldGbc.gridy++;
		fieldGbc.weightx = 0.0;
		parameterRadialGrowthLabel = new JLabel("Radial Growth:");
		fieldsPanel.add(parameterRadialGrowthLabel, fieldGbc);

		parameterRadialGrowthField = new JTextField(16);
		fieldGbc.gridx = 1;
		fieldGbc.weightx = 1.0;
		fieldsPanel.add(parameterRadialGrowthField, fieldGbc);

		parameterCategoryCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (updatingToolParameterSelection)
					return;

				// Stores the parameters of the outgoing category, profile and tool before all
				// three indices are reset.
				storeCurrentToolParameters();
				updatingToolParameterSelection = true;
				currentParameterCategory = parameterCategoryCombo.getSelectedIndex();
				// A new category always starts at its first profile and first tool, and both
				// dependent combos are rebuilt to match.
				currentParameterProfile = 0;
				currentParameterTool = 0;
				parameterProfileCombo.setModel(new DefaultComboBoxModel(PROFILE_NAMES[currentParameterCategory]));
				parameterProfileCombo.setSelectedIndex(0);
				parameterToolCombo.setModel(new DefaultComboBoxModel(getToolChoices(currentParameterCategory, currentParameterProfile)));
				parameterToolCombo.setSelectedIndex(0);
				loadToolParametersIntoFields(currentParameterCategory, currentParameterProfile, currentParameterTool);
				// Kerf and radial growth fields are shown or hidden per category, so visibility is
				// recomputed here and in the profile listener.
				updateToolParameterFieldVisibility();
				updatingToolParameterSelection = false;
			}
		});

		parameterProfileCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (updatingToolParameterSelection)
					return;

				if (parameterProfileCombo.getSelectedIndex() < 0)
					return;

				storeCurrentToolParameters();
				updatingToolParameterSelection = true;
				currentParameterProfile = parameterProfileCombo.getSelectedIndex();
				currentParameterTool = 0;
				parameterToolCombo.setModel(new DefaultComboBoxModel(getToolChoices(currentParameterCategory, currentParameterProfile)));
				parameterToolCombo.setSelectedIndex(0);
				loadToolParametersIntoFields(currentParameterCategory, currentParameterProfile, currentParameterTool);
				updateToolParameterFieldVisibility();
				updatingToolParameterSelection = false;
			}
		});

		// Swaps no models, so it needs no guard of its own; it still ignores events fired while a
		// category or profile listener is rebuilding.
		parameterToolCombo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e)
			{
				if (updatingToolParameterSelection)
					return;

				if (parameterToolCombo.getSelectedIndex() < 0)
					return;

				storeCurrentToolParameters();
				currentParameterTool = parameterToolCombo.getSelectedIndex();
				loadToolParametersIntoFields(currentParameterCategory, currentParameterProfile, currentParameterTool);
			}
		});

		// Initial state for category 0 (tube notcher), which shows only the kerf field.
		loadToolParametersIntoFields(0, 0, 0);
		updateToolParameterFieldVisibility();

		JPanel fieldsWrapper = new JPanel(new BorderLayout());
		fieldsWrapper.add(fieldsPanel, BorderLayout.NORTH);

		parameterPanel.add(selectorPanel, BorderLayout.NORTH);
		parameterPanel.add(fieldsWrapper, BorderLayout.CENTER);

		return parameterPanel;
	}

	/**
	 * Shows a label of "Unused" in any case, after trimming, as an empty field. If those fields
	 * are then stored, an empty string is saved, and it overrides the default from then on.
	 */
	private void loadToolLabelsIntoFields(int category, int profile)
	{
		for (int toolIndex = 0; toolIndex < 10; toolIndex++)
		{
			String label = getToolLabel(category, profile, toolIndex);
			if (label != null && label.trim().equalsIgnoreCase("Unused"))
				label = "";

			toolLabelFields[toolIndex].setText(label);
		}
	}

	private Border createTabGroupBorder(String title)
	{
		return BorderFactory.createCompoundBorder(
				BorderFactory.createEmptyBorder(5, 0, 0, 0),
				BorderFactory.createTitledBorder(title));
	}

	/**
	 * Writes all 10 fields, changed or not, under the current edit indices. The null check covers
	 * calls made before the Tools panel is built.
	 */
	private void storeCurrentToolLabels()
	{
		if (toolLabelFields == null)
			return;

		for (int toolIndex = 0; toolIndex < 10; toolIndex++)
			setToolLabel(currentEditCategory, currentEditProfile, toolIndex, toolLabelFields[toolIndex].getText());
	}

	/**
	 * Reads the dialog's prop rather than the file. It returns 0 for a missing key, non-numeric
	 * text, or an index outside the category's profile list.
	 */
	private int getActiveProfileIndex(int category)
	{
		String value = prop.getProperty(activeProfileKey(category));
		if (value == null) return 0;

		try
		{
			int index = Integer.parseInt(value);
			if (index < 0 || index >= PROFILE_NAMES[category].length)
				return 0;

			return index;
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * A stored value, even an empty one, takes priority over the default table.
	 */
	private String getToolLabel(int category, int profile, int toolIndex)
	{
		String value = prop.getProperty(toolLabelKey(category, profile, toolIndex));
		if (value != null) return value;
		return DEFAULT_TOOL_LABELS[category][profile][toolIndex];
	}

	private void setToolLabel(int category, int profile, int toolIndex, String label)
	{
		prop.setProperty(toolLabelKey(category, profile, toolIndex), label);
	}

	/**
	 * Example: category 1, profile 0 gives "T3 - 1.75\" Die" for tool index 2, and "T7" for tool
	 * index 6, because a blank or "Unused" label shows only the tool number.
	 */
	private String[] getToolChoices(int category, int profile)
	{
		String[] choices = new String[10];
		for (int toolIndex = 0; toolIndex < choices.length; toolIndex++)
		{
			String label = getToolLabel(category, profile, toolIndex);
			if (label == null || label.trim().length() == 0 || label.trim().equalsIgnoreCase("Unused"))
				choices[toolIndex] = "T" + (toolIndex + 1);
			else
				choices[toolIndex] = "T" + (toolIndex + 1) + " - " + label.trim();
		}
		return choices;
	}

	/**
	 * Unset parameters show as empty fields. The null check lets this run before the parameter
	 * panel exists.
	 */
	private void loadToolParametersIntoFields(int category, int profile, int toolIndex)
	{
		if (parameterKerfWidthField == null || parameterRadialGrowthField == null)
			return;

		parameterKerfWidthField.setText(prop.getProperty(toolParameterKey(category, profile, toolIndex, "kerf_width"), ""));
		parameterRadialGrowthField.setText(prop.getProperty(toolParameterKey(category, profile, toolIndex, "radial_growth"), ""));
	}

	/**
	 * Both parameters are written as trimmed text, including empty strings, whether or not their
	 * fields are currently visible.
	 */
	private void storeCurrentToolParameters()
	{
		if (parameterKerfWidthField == null || parameterRadialGrowthField == null)
			return;

		prop.setProperty(toolParameterKey(currentParameterCategory, currentParameterProfile, currentParameterTool, "kerf_width"),
				parameterKerfWidthField.getText().trim());
		prop.setProperty(toolParameterKey(currentParameterCategory, currentParameterProfile, currentParameterTool, "radial_growth"),
				parameterRadialGrowthField.getText().trim());
	}

	private void updateToolParameterFieldVisibility()
	{
		if (parameterKerfWidthLabel == null || parameterKerfWidthField == null
				|| parameterRadialGrowthLabel == null || parameterRadialGrowthField == null)
			return;

		// Kerf width applies to the tube notcher and plasma table, and radial growth only to the
		// tube bender. Router and robotic arm show neither field.
		boolean showKerf = CATEGORY_KEYS[currentParameterCategory].equals(CATEGORY_TUBE_NOTCHER)
				|| CATEGORY_KEYS[currentParameterCategory].equals(CATEGORY_CNC_PLASMA_TABLE);
		boolean showRadialGrowth = CATEGORY_KEYS[currentParameterCategory].equals(CATEGORY_TUBE_BENDER);

		parameterKerfWidthLabel.setVisible(showKerf);
		parameterKerfWidthField.setVisible(showKerf);
		parameterRadialGrowthLabel.setVisible(showRadialGrowth);
		parameterRadialGrowthField.setVisible(showRadialGrowth);

		// Both rows share one panel, so revalidating that parent reflows the grid after rows are
		// hidden or shown.
		Container parent = parameterKerfWidthLabel.getParent();
		if (parent != null)
		{
			parent.revalidate();
			parent.repaint();
		}
	}
	
	/**
	 * Merges the file into prop. A missing file is treated as no settings rather than as a
	 * failure.
	 */
	private void load()
	{
        try
        {
			String propertyFileName = Settings.getSettingsPath() + System.getProperty("file.separator") + "ads.properties";

			File propertyFile = new File(propertyFileName);

			if (propertyFile.exists())
			{
				try (InputStream input = new FileInputStream(propertyFile))
				{
					prop.load(input);
				}
			}
		}
		catch (IOException ex)
		{
			loadFailed = true;
			ex.printStackTrace();
		}
	}
	
	private void save()
	{
		try
		{
			// Active profiles are saved as decimal indices taken from the Profiles tab combos,
			// which exist only once display has built the panel.
			for (int category = 0; category < CATEGORY_NAMES.length; category++)
			{
				prop.setProperty(activeProfileKey(category), "" + activeProfileCombos[category].getSelectedIndex());
			}
			
			//store the properties in persistent storage
            String propertyFileName = Settings.getSettingsPath()+System.getProperty("file.separator")+"ads.properties";
			// Rewrites the whole file from prop, so any key loaded from the file keeps its value
			// even if this dialog does not use it.
			try (OutputStream output = new FileOutputStream(propertyFileName))
			{
				prop.store(output, null);
			}
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			JOptionPane.showMessageDialog(null, "The machine settings could not be saved.", "Machine Settings", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Same key format the static lookups build inline, for example
	 * ads.machine_settings.active_profile.router.
	 */
	private String activeProfileKey(int category)
	{
		return PROPERTY_PREFIX + "active_profile." + CATEGORY_KEYS[category];
	}

	/**
	 * Example: category 1, profile 0, tool 0, kerf_width gives
	 * ads.machine_settings.tool_parameter.tube_bender.arma_cnc_tube_bender.t1.kerf_width.
	 */
	private static String toolParameterKey(int category, int profile, int toolIndex, String parameterName)
	{
		return PROPERTY_PREFIX + "tool_parameter." + CATEGORY_KEYS[category] + "." + sanitize(PROFILE_NAMES[category][profile]) + ".t" + (toolIndex + 1) + "." + parameterName;
	}
}
