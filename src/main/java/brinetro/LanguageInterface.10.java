package brinetro;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;
import javax.swing.text.Element;
import javax.swing.tree.DefaultMutableTreeNode;
import org.json.JSONObject;

public class LanguageInterface
{
    private static final String[] WAITING_FRAMES = { "|", "/", "-", "\\" };

    private static class WaitingIndicator
    {
        private int entryIndex;
        private Timer timer;
    }

    private JScrollPane transcriptScrollPane;
    private TaskStore taskStore;
    private JTree tasksTree;
    private JTextArea taskDetailsArea;

    private static class TranscriptEntry
    {
        private String cssClass;
        private String text;

        private TranscriptEntry( String cssClass, String text )
        {
            this.cssClass = cssClass;
            this.text = text;
        }
    }

    private static class TaskTreeNodeData
    {
        private static final String ROOT = "root";
        private static final String INFO = "info";
        private static final String TASK = "task";
        private static final String REQUIREMENT = "requirement";

        /**
         * kind is one of the constants above and decides how value is cast: TASK holds a
         * TaskRecord, REQUIREMENT a RequirementRecord.
         */
        private String kind;
        private Object value;
        private String label;

        @Override
        public String toString()
        {
            // JTree draws nodes through toString, so a null label shows as an empty row rather
            // than "null".
            return label == null ? "" : label;
        }
    }

    private RequestStats lastStats = new RequestStats();
    private final List<TranscriptEntry> transcriptEntries = new ArrayList<TranscriptEntry>();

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

    public class LineNumberingTextArea extends JTextArea
    {
        private JTextArea textArea;

        public LineNumberingTextArea( JTextArea textArea )
        {
            this.textArea = textArea;

            setBackground( Color.LIGHT_GRAY );
            setEditable( false );
        }

        public void updateLineNumbers()
        {
            String lineNumbersText = getLineNumbersText();
            setText( lineNumbersText );
        }

        private String getLineNumbersText()
        {
            // caretPosition holds the document length, not the caret; its element index is the
            // last line's index. A three-line document gives index 2 and lines "1", "2", "3"; an
            // empty one gives just "1".
            int caretPosition = textArea.getDocument().getLength();
            Element root = textArea.getDocument().getDefaultRootElement();
            StringBuilder lineNumbersTextBuilder = new StringBuilder();

            lineNumbersTextBuilder.append( "1" ).append( System.lineSeparator() );

            for( int elementIndex = 2; elementIndex < root.getElementIndex( caretPosition ) + 2; elementIndex++ )
                lineNumbersTextBuilder.append( elementIndex ).append( System.lineSeparator() );

            return lineNumbersTextBuilder.toString();
        }
    }

    private static class PromptTextField extends JTextField
    {
        private final String prompt;

        PromptTextField( String prompt )
        {
            this.prompt = prompt;
        }

        @Override
        protected void paintComponent( Graphics g )
        {
            super.paintComponent( g );

            // The hint shows only while the field is empty and unfocused, and is drawn after super
            // so it sits on the normal background.
            if( getText().length() != 0 || isFocusOwner() )
                return;

            // Painting on a copy keeps the grey italic settings out of later painting; the copy is
            // disposed below.
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setColor( new Color( 130, 130, 130 ) );
            g2.setFont( getFont().deriveFont( Font.ITALIC ) );

            Insets insets = getInsets();
            FontMetrics metrics = g2.getFontMetrics();
            // Centres the text vertically: height 30, insets 3 and 3, font height 16, ascent 12
            // gives y = 3 + 12 + (30 - 6 - 16) / 2 = 19.
            int y = insets.top + metrics.getAscent() + ( getHeight() - insets.top - insets.bottom - metrics.getHeight() ) / 2;
            g2.drawString( prompt, insets.left + 2, y );
            g2.dispose();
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
            Graphics2D g2 = (Graphics2D)g.create();
            g2.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g2.setColor( strokeColor );
            g2.drawRoundRect( 0, 0, getWidth() - 1, getHeight() - 1, 14, 14 );
            g2.dispose();

            super.paintComponent( g );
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

    private interface VerificationAction
    {
        String run() throws Exception;
    }

}
