package brinetro;
import brinetro.ui.RoundedBorder;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;

public class LanguageInterface {

	private ADSWindow window=null;

	private JFrame terminalFrame;
	private Rectangle prevBounds = null;

	private JPanel footerPanel;
	private JButton openAIKeyButton;
	private JButton loadButton;
	private JLabel statusLabel;
	private JTextArea statsTextArea;
	private JTextArea traceTextArea;
	private JPanel transcriptContainer;
	private JScrollPane transcriptScrollPane;
	private JCheckBox autoPlanComplexCheck;
	private JComboBox<String> providerComboBox;
	private JComboBox<LLMModel> llmChoiceComboBox;
	private DefaultComboBoxModel<LLMModel> llmChoiceModel;
	private int selectedProvider=0;
	private boolean restoringProviderSelection=false;
	private boolean restoringModelSelection=false;

	public static double SCREEN_WIDTH_PERCENTAGE = 3.0;


	private class LLMModel {
		public String name;
		public int vendor;
		public int model;
		public String vendorName="";
		/**
		 * With a vendor name this shows "vendor:name", e.g. "OpenAI:gpt-5.1". Without one it shows
		 * the name alone.
		 */
		public String toString() {
			String result = name;
			if( vendorName.length() > 0 ) {
				result = vendorName+":"+result;
			}
			return result;
		}
	}

	private static class TranscriptEntry {
		String cssClass;
		String text;

		TranscriptEntry(String cssClass,String text) {
			this.cssClass = cssClass;
			this.text = text;
		}
	}

	// Vendor models
	private Vector<LLMModel> llmModels = new Vector<LLMModel>();
	private LLMModel selectedLLMModel = null;
	private final List<TranscriptEntry> transcriptEntries = new ArrayList<>();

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

}
