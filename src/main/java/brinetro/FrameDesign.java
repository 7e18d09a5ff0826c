package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.DimensionLinearObject;
import brinetro.object.DimensionObject;
import brinetro.object.Folder;
import brinetro.object.LabelObject;
import brinetro.object.Light;
import brinetro.object.MeshVertex;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;
import brinetro.object.PointJoinObject;
import brinetro.object.SceneCamera;
import brinetro.object.TriangleMesh;
import brinetro.object.Union;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Arc2D;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class FrameDesign {
	
	private JFrame dialog;
	private ADSWindow window = null;
	
	private Random random;
	
	private boolean running = false;
	
	private volatile Thread workerThread = null;
	
	// ---- GUI DECLARATION ----
private volatile int collisions = 0;

private JLabel fitnessValueLabel;

private double globalFitnessValue = 0;

private JLabel bestFitnessValueLabel;

private double globalBestFitnessValue = 0;

private double globalCollisions = 0;

private JLabel collisionsLabel;

private double globalEqual = 0;

private JLabel equalityLabel;

private double globalShort = 0;

private int acceptedChanges = 0;
	
	private int rejectedChanges = 0;
	
	private JLabel acceptedChangesLabel;
	
	private JLabel rejectedChangesLabel;
	// ---- GUI DECLARATION ----
	
	Vector<TubeContainer> tubeContainers = new Vector<>();
	
	private double fitnessValueBest;
	
	private Vector<FaceContainer> sceneFaces = new Vector<>();
	
	private Vector<FaceContainer> faces = new Vector<>();
	
	private ExecutorService threadPool = Executors.newFixedThreadPool(8);
	
	private Vector<ObjectInfo> exclusionZoneObjects = new Vector<>();
	
	private Vector<ObjectInfo> bridgePointObjects = new Vector<>();
	
	
	// Progress circle declaration
int progressStart = 0;
int progressEnd = 180;
boolean progressCycle = true;

private int minSpanErrors = 0;

	
	
	private Rectangle prevBounds = null;
	
	// mapping of element ID -> node3 (orientation node)
private final HashMap<Integer, Integer> elementOrientationNodes = new HashMap<>();

// positions of all created orientation nodes (center points)
private final Vector<Vec3> orientationNodePositions = new Vector<>();

// snapping / tolerance parameters (can be tuned)
private double nodeMergeTolerance = 0.05; // world units

/**
 * These values are set again from the largest tube diameter on every graph build; the initial
 * values apply only before the first build.
 */
private double elementMinLength = 0.5;     // world units

// spatial grid size for approximate neighborhood searches
private double spatialGridSize = 0.1;      // world units

/**
 * Both are reset at the start of each buildBeamGraphFromScene.
 */
private double globalMaxDiameter = 1.0;
private int globalNodeIdCounter = 1;

// Intersection nodes recorded when intersection sections are requested
private final Vector<Integer> intersectionNodeIds = new Vector<>();
private final Vector<Vec3> intersectionPositions = new Vector<>();
private final Vector<Double> intersectionRadii = new Vector<>();
	
	
	public class TubeContainer {
		
		/**
		 * points are in world coordinates; previousPoints is the restore copy and has the same
		 * length.
		 */
		public ObjectInfo info;
		public Vec3[] points;
		public Vec3[] previousPoints;
		public BoundingBox bounds;
		
		public Vector<BoundingBox> segmentBounds = new Vector<>();
		
	}
	
	public class FaceContainer {
		
		/**
		 * The vertices are in world space. bounds covers only this face, and objectBounds covers
		 * the whole object it came from.
		 */
		public ObjectInfo info;
		
		public BoundingBox bounds;
		
		public Vec3 vertA; 
		
		public Vec3 vertB; 
		
		public Vec3 vertC;
		
		public BoundingBox objectBounds;
		
	}
	
	
	FrameDesign(ADSWindow window) {
		
		random = new Random();

		this.window = window;
		
	}
	
	
	public void setPrevBounds(Rectangle bounds) {
		
		// Restored onto the main window when the panel is closed.
		this.prevBounds = bounds;
		
	}
	
	/**
	 * Opens the control panel at the right edge of the screen and shows the fitness of the scene's
	 * current arcs. The search itself starts only from the Start button.
	 */
	public void optimise() {
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		int fontSize = 14;
		
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		//-----GUI-----//
		this.dialog = new JFrame();
		dialog.addWindowListener(new WindowAdapter() {
		    public void windowClosing(WindowEvent e) {
		    	// Clearing running ends the worker loop after its current pass. The main window's
		    	// bounds are restored if setPrevBounds was called.
		    	running = false;
		    	
		    	if (prevBounds != null) {
			    	if (window != null) {
			    		window.setBounds(prevBounds);
			    	}
		    	}
		    }
		});
		dialog.setTitle("Frame Design");
				
		JPanel leftPanel = new JPanel();
		leftPanel.setSize(300, dim.height);
		leftPanel.setMinimumSize(new Dimension(300, dim.height));
		leftPanel.setPreferredSize(new Dimension(300, dim.height));
		leftPanel.setBackground(new Color(255, 255, 255));
		leftPanel.setLayout(null);
		
		int y = 24;
		
		JLabel titleLabel = new JLabel("Frame Design");
		Font font = titleLabel.getFont();
		titleLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		titleLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(titleLabel);
		y = y + 24;
		y = y + 24;
		
		
		JLabel fitnesLabel = new JLabel("Current Fitness: ");
		fitnesLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		fitnesLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(fitnesLabel);
		
		fitnessValueLabel = new JLabel("0");
		fitnessValueLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		fitnessValueLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(fitnessValueLabel);
		y = y + 24;
		
		JLabel bestFitnesLabel = new JLabel("Best Fitness: ");
		bestFitnesLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		bestFitnesLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(bestFitnesLabel);
		
		bestFitnessValueLabel = new JLabel("0");
		bestFitnessValueLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		bestFitnessValueLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(bestFitnessValueLabel);
		y = y + 24;
		
		y = y + 24;
		
		
		
		JLabel collisionsLabel = new JLabel("Collisions: ");
		collisionsLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		collisionsLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(collisionsLabel);
		
		collisionsLabel = new JLabel("0");
		collisionsLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		collisionsLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(collisionsLabel);
		
		y = y + 24;
		
		JLabel equalityLabel = new JLabel("Triangulation: ");
		equalityLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		equalityLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(equalityLabel);
		
		equalityLabel = new JLabel("0");
		equalityLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		equalityLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(equalityLabel);
		
		y = y + 24;
		
		y = y + 24;
		
		
		
		JLabel acceptedLabel = new JLabel("Accepted: ");
		acceptedLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		acceptedLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(acceptedLabel);
		
		acceptedChangesLabel = new JLabel("0");
		acceptedChangesLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		acceptedChangesLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(acceptedChangesLabel);
		
		rejectedChangesLabel = new JLabel("0");
		
		y = y + 24;
		
		JLabel rejectedLabel = new JLabel("Rejected: ");
		rejectedLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		rejectedLabel.setBounds(23, y, dim.width, 33);
		leftPanel.add(rejectedLabel);
		
		rejectedChangesLabel.setFont( new Font( font.getName(), font.getStyle(), fontSize ) );
		rejectedChangesLabel.setBounds(173, y, dim.width, 33);
		leftPanel.add(rejectedChangesLabel);
		
		y = y + 24;
		
		JLabel note1Label = new JLabel("Solid objects are connected by Arc Tubes.");
		note1Label.setFont( new Font( font.getName(), font.getStyle(), 12 ) );
		note1Label.setBounds(23, y, dim.width, 200);
		leftPanel.add(note1Label);
		
		y = y + 24;
		
		JLabel note2Label = new JLabel("Hidden/Transparent objects are avoided.");
		note2Label.setFont( new Font( font.getName(), font.getStyle(), 12 ) );
		note2Label.setBounds(23, y, dim.width, 200);
		leftPanel.add(note2Label);
		
		y = y + 24;
		
		JLabel betaLabel = new JLabel("NOTE: This feature is not implemented.");
		betaLabel.setFont( new Font( font.getName(), font.getStyle(), 12 ) );
		betaLabel.setBounds(23, y, dim.width, 200);
		leftPanel.add(betaLabel);
		
		
		y = y + 24;
		
		JButton startButton = new JButton("Start");
		
		JButton stopButton = new JButton("Stop");
		
		startButton.addActionListener(new ActionListener()
		{
		    @Override
		    public void actionPerformed(ActionEvent evt)
		    {
		        running = true;
		        startButton.setEnabled(false);
				stopButton.setEnabled(true);
		        // Scene faces are gathered again on each Start, so collision counts use the
		        // geometry as it is when the run begins.
		        sceneFaces = getSceneFaces();
		        runWorker();
		    }
		});
		startButton.setBounds(160, y + 100, 120, 33);
		startButton.setEnabled(!running);
		leftPanel.add(startButton);
		
		
		stopButton.addActionListener(new ActionListener()
		{
		    @Override
		    public void actionPerformed(ActionEvent evt)
		    {
		        running = false;
		        startButton.setEnabled(true);
		        stopButton.setEnabled(false);
		    }
		});
		stopButton.setBounds(23, y + 100, 120, 33);
		stopButton.setEnabled(running);
		leftPanel.add(stopButton);
		
		
		dialog.add(leftPanel, BorderLayout.CENTER);
		
		Rectangle screenBounds;
		
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		screenBounds = ge.getMaximumWindowBounds();
		
		Dimension windowDim = new Dimension(screenBounds.width, screenBounds.height);
		
		// Docked to the right edge of the usable screen area, 300 px wide and full height.
		dialog.setLocation(windowDim.width - 300, 0);
		
		dialog.setPreferredSize(new Dimension(300, windowDim.height));
		

		dialog.pack();
		
		dialog.setVisible(true);
		//-----GUI-----//
		
		Scene scene = window.getScene();
	    
	    scene.getSelection();
	    
	    tubeContainers = getTubeContainers();
	    
	    System.out.println("Tubes: " + tubeContainers.size());
	    
	    exclusionZoneObjects = getExlusionZoneObjects();
	    
	    System.out.println("Excusion Objects: " + exclusionZoneObjects.size());
	    
	    bridgePointObjects = getBridgePointObjects();
	    
	    System.out.println("Bridge Point Objects: " + bridgePointObjects.size());
	    
		double fitnessValueBest = this.fitnessValue(tubeContainers);
		
		globalFitnessValue = fitnessValueBest;
		globalBestFitnessValue = fitnessValueBest;
		
		fitnessValueLabel.setText("" + globalFitnessValue);
		bestFitnessValueLabel.setText("" + globalBestFitnessValue);
		
		int acceptedChanges = 0;
		
		int rejectedChanges = 0;
		
		int i = 0;
	    
	}
	
	public void runWorker() {
		
		// Scores the current scene, then runs a background loop until running is cleared. Each
		// pass inserts the best unblocked node pair as a new arc, rebuilds the graph from the
		// scene and compares the new score with the best so far.
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		
		tubeContainers = getTubeContainers();
		
		BeamGraph initialBg = buildBeamGraphFromScene(tubeContainers);
		
		double initialBgScore = computeTriangulationScore(initialBg);
		
	    fitnessValueBest = initialBgScore;
	    
	    double fitnessValuePrev = fitnessValueBest;
		
		globalFitnessValue = fitnessValueBest;
		globalBestFitnessValue = fitnessValueBest;
		
		fitnessValueLabel.setText("" + this.roundThree(globalFitnessValue));
		bestFitnessValueLabel.setText("" + this.roundThree(globalBestFitnessValue));
		
		// The thread captures initialBg, so initialBg must stay effectively final. bg is the
		// thread's own variable and is rebuilt on every pass.
		final Thread previousWorker = workerThread;
		Thread thread = new Thread() {
		    public void run() {
		    	
		    	// A worker from an earlier Start finishes its pass before this one begins.
		    	if (previousWorker != null) {
		    		try {
		    			previousWorker.join();
		    		}
		    		catch (InterruptedException e) {
		    			return;
		    		}
		    	}
		    	
		    	long startRun = System.currentTimeMillis();
		    	
		    	BeamGraph bg = initialBg;
		    	
		    	int acceptedChanges = 0;
		
				int rejectedChanges = 0;
				
		        int i = 0;
		        
		        while (running && workerThread == this) {
		        	
		        	
		        	// 1) Collect node pairs that already have a beam element
HashSet<String> existingPairs = buildExistingBeamPairSet(bg);

// 2) Add blocked pairs: current + previously used + previously invalid
HashSet<String> blocked = new HashSet<>();
blocked.addAll(existingPairs);
// All three sources use position keys, so a pair still matches after the rebuild renumbers the
// nodes.
blocked.addAll(triangulationSuggestionHistory);
blocked.addAll(invalidNodePairHistory);

// 3) Ask for a new, unused suggestion
TriangulationSuggestion s = suggestBestTriangulationElement(bg, blocked);

final ObjectInfo[] inserted = new ObjectInfo[1];
if (s != null) {
    // Suggestion ids are 1-based indices into bg.nodes.
    Vec3 a = bg.nodes.elementAt(s.node1 - 1);
    Vec3 b = bg.nodes.elementAt(s.node2 - 1);
    String key = nodePairKey(a, b);

    System.out.println("Best brace: connect node " + s.node1
        + " to node " + s.node2 + " for score = " + s.deltaScore);

    System.out.println(" 1 " + a + " 2 " + b);
    
    // Each brace is a two-point arc of diameter 1.5 with wall 0.095, which is inside the 0 < wall
    // < od/2 range that buildBeamGraphFromScene accepts.
    double newArcTubeThickness = 1.5d;
    double newArcTubeWall = 0.095d;
    
    Vector<Vec3> c = new Vector<>();
    
    c.addElement(a);
    c.addElement(b);
    
    // The arc is added on the event thread, and this thread waits for it.
    try {
        SwingUtilities.invokeAndWait(() -> inserted[0] = FrameDesign.addArcObject(window, c,
        		newArcTubeThickness, newArcTubeWall, "INSERT"));
    } catch (Exception e) {}
    ObjectInfo newObject = inserted[0];
    
    // The count uses sceneFaces, which the Start button fills just before runWorker is called.
    int cc = FrameDesign.this.getTubeOnSceneMeshCollisionCount(newObject);
    
    System.out.println("collisions: " + cc);

    // 4) Mark as used so it won’t be suggested again
    triangulationSuggestionHistory.add(key);
} else {
    System.out.println("No additional brace improves triangulation score (or all candidates are already used/invalid). ****** ");
}
	    		
	        	
	        	// The graph is rebuilt from the scene so the new score includes the brace just
	        	// added; node and element ids change with each rebuild.
	        	tubeContainers = getTubeContainers();
		        
		        bg = buildBeamGraphFromScene(tubeContainers);
		        
		        System.out.println( " elements: " + bg.elements.size() );

		        
		        
		        // --- Triangulation score from mesh topology ---
			    double triScore = computeTriangulationScore(bg);
		        
		        System.out.println("Triangulation score: " + triScore);
		        
		        // Use a dedicated variable for the new triangulation score
		        double fitnessValueNew = triScore;
		        
		        globalFitnessValue = fitnessValueNew;
		        final String fitnessText = "" + FrameDesign.this.roundOne(globalFitnessValue);
		        SwingUtilities.invokeLater(() -> fitnessValueLabel.setText(fitnessText));
		        
		        System.out.println("  fitnessValue NEW: " + fitnessValueNew + "  old: " + fitnessValueBest);
		        
		        // Only a strictly higher score counts as accepted; an equal score is counted as
		        // rejected.
		        if ( fitnessValueNew > fitnessValueBest ) {

		        	System.out.println( i + " Change is better. " );
		        	
		        	fitnessValueBest = fitnessValueNew;
		        	
		        	acceptedChanges = acceptedChanges + 1;
		        	
		        	// Display new fitness
		        	globalBestFitnessValue = fitnessValueNew;
		        	final String bestText = "" + FrameDesign.this.roundOne(globalBestFitnessValue);
		        	SwingUtilities.invokeLater(() -> bestFitnessValueLabel.setText(bestText));

		        	
		        } else {
		        	
		        	System.out.println( i + " Change is worse. Reverting. " );
		        	
		        	// This pass's brace is taken out of the scene again; its insert record then undoes
		        	// nothing. Without a suggestion nothing was inserted.
		        	if (inserted[0] != null) {
		        		try {
		        			SwingUtilities.invokeAndWait(() -> {
		        				window.removeObject(window.getScene().indexOf(inserted[0]), null);
		        				window.updateImage();
		        			});
		        		} catch (Exception e) {}
		        	}
		        	
		        	rejectedChanges = rejectedChanges + 1;
		        }

		        
		        final String acceptedText = "" + FrameDesign.this.roundOne(acceptedChanges);
		        
		        final String rejectedText = "" + FrameDesign.this.roundOne(rejectedChanges);
		        
		        SwingUtilities.invokeLater(() -> {
		        	acceptedChangesLabel.setText(acceptedText);
		        	rejectedChangesLabel.setText(rejectedText);
		        });
		    	
		    	// The frame's graphics are drawn on directly each pass, without a repaint.
		    	// getGraphics returns null while the frame is not displayable, and then only
		    	// "Err." is printed.
		    	Graphics2D g2d = (Graphics2D) dialog.getGraphics();
		        if ( g2d != null ) {
		        	
		        	g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, 
		        		RenderingHints.VALUE_ANTIALIAS_ON);
		        	
		        	g2d.setRenderingHint(RenderingHints.KEY_RENDERING, 
		                    RenderingHints.VALUE_RENDER_QUALITY );
		        	
		        	
		    		
		        	g2d.setColor(Color. WHITE);
		        	
		    		
		    		g2d.setColor( Color.LIGHT_GRAY );
		    		
		        	g2d.setStroke( new BasicStroke( 1 ) );
		        	g2d.drawOval( 50, dim.height - 325, 200, 200);
		        	
		        	
		        	//FOR PROGRESS CIRCLE
		        	g2d.setColor( Color.WHITE );
		    		g2d.setStroke( new BasicStroke( 5 ) );
		    		// The white arc covers the part of the ring the gray arc leaves out, 2° short.
		    		// That erases the previous frame's gray arc without clearing the panel.
		    		g2d.draw( new Arc2D.Double(55,  dim.height - 325 + 5, 190, 190, progressStart + progressEnd + 0, 360 - progressEnd - 2, Arc2D.OPEN) );
		    		
		    		
		    		
		    		g2d.setColor( Color.GRAY );
		    		g2d.setStroke( new BasicStroke( 4 ) );
		    		g2d.draw( new Arc2D.Double(55,  dim.height - 325 + 5, 190, 190, progressStart, progressEnd, Arc2D.OPEN) );
		    		
		            
		            
		    		// progressStart turns by 1° per frame while the arc shrinks and by 2° while it
		    		// grows, and wraps within 0..360.
		    		progressStart = progressStart - 1;
		    		if ( progressCycle == false ) {
		    			progressStart = progressStart - 1;
		    		}
		            
		            if ( progressStart > 360 ) {
		            	progressStart = 0;
		            }
		            
		            if ( progressStart < 0 ) {
		            	progressStart = 360;
		            }
		            
		            
		            // progressEnd sweeps between about 0 and 360. At either limit it steps back by
		            // one and its direction flips.
		            if ( progressEnd > 360 ) {
		            	progressEnd = progressEnd - 1;
		            	progressCycle = !progressCycle;
		            } else if ( progressEnd < 0 ) {
		            	progressEnd = progressEnd + 1;
		            	progressCycle = !progressCycle;
		            }
		            
		            if ( progressCycle == true ) {
		            	progressEnd = progressEnd - 1;
		            } else {
		            	progressEnd = progressEnd + 1;
		            }
		    		
		    		
		            Toolkit.getDefaultToolkit().sync();
		            
		            g2d.dispose();
		            
		            try {
		            	Thread.sleep(50);
		            }
		            catch (Exception e) {}
		            
		    		
		            

		        } else {
		        	System.out.println("Err." );
		        }
		     
		        window.updateImage();
		        
		        i = i + 1;

		        
		        try {
		        	// Each pass waits about a second after the 50 ms frame pause, so clearing
		        	// running takes effect at the next loop check.
		        	Thread.sleep( 1000 );
		        }
		        catch (Exception e) {}
		        
		        
		    }

		      }
		    };
		    workerThread = thread;
		    thread.start();
		
	}
	
	
	
	/**
	 * Builds a container for every ArcObject in the scene, in scene order, hidden ones included.
	 */
	public Vector<TubeContainer> getTubeContainers() {
		
		
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Vector<TubeContainer> tubeContainers = new Vector<>();
		
		Scene scene = window.getScene();
		
		Vector<ObjectInfo> objects = scene.getObjects();
		

        
		for ( int i = 0; i < objects.size(); i++ ) {
			
			ObjectInfo objectInfo = objects.elementAt( i );
			
			Object obj = objectInfo.getObject();
			
			if ( obj instanceof ArcObject ) {
				
				TubeContainer tubeContainer = getTubeContainer( objectInfo );
				
				if ( tubeContainer != null ) {
					tubeContainers.addElement( tubeContainer );
				}
				
			}
			
		}
		
		return tubeContainers;
		
	}
	
	
	
	
	/**
	 * Returns null unless the object is an ArcObject. points and previousPoints hold separate
	 * copies of the world-space vertices, so changing points leaves previousPoints as the restore
	 * point. n vertices give n − 1 segment boxes.
	 */
	public TubeContainer getTubeContainer( ObjectInfo info ) {
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		TubeContainer tubeContainer = null;
		
		Object obj = info.getObject();
		
		
		if ( obj instanceof ArcObject ) {
			
			
			ArcObject arc = (ArcObject) obj;
			
			
			CoordinateSystem objectCS = layoutModeling.getCoords( info );
			
			Mat4 mat4 = objectCS.duplicate().fromLocal();
			
			Vec3 vec = null;
			
			//Tube based container
			Vec3 vecA = null;
			Vec3 vecB = null;
			
			//Get curve points
			Vec3[] verts = arc.getVertexPositions();
			//Convert points into translated points matching current position, scale and rotation
			Vec3[] translatedVerts = new Vec3[ verts.length ];
			Vec3[] previousTranslatedVerts = new Vec3[ verts.length ];
			
        	
			for ( int j = 0; j < verts.length; j++  ) {
				
				vec = new Vec3 ( verts[ j ]);
				
				mat4.transform( vec );
				
				
				translatedVerts[ j ] = new Vec3( vec );
				previousTranslatedVerts[ j ] = new Vec3( vec );
				
			}

				
				tubeContainer = new TubeContainer();
				
				tubeContainer.info = info;
				tubeContainer.points = translatedVerts;
				tubeContainer.previousPoints = previousTranslatedVerts;
				tubeContainer.bounds = info.getTranslatedBounds();
				
				
				//Find tube bounds of each segment
		        //Tube points are [n], [n+1]
		        
		          for (int j = 1; j < verts.length; j++) {
		        	  
		        	  vecA = new Vec3 ( translatedVerts[ j - 1 ]);
		        	  vecB = new Vec3 ( translatedVerts[ j - 0 ]);
		        	  
		        	  BoundingBox segBounds = new BoundingBox( vecA, vecB );
		        	  tubeContainer.segmentBounds.addElement( segBounds );
		        	  
		          }
        	
		}
		
		
		return tubeContainer;
		
	}
	
	
	
	//Gets the faces of the visible scene objects in world coordinates
	public Vector<FaceContainer> getSceneFaces() {
		
		
		// Collects the faces of each visible object that can be turned into a triangle mesh, with
		// vertices moved to world coordinates. Objects flagged children-hidden-when-hidden are
		// left out.
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Scene scene = window.getScene();
		
		Vector<ObjectInfo> objects = scene.getObjects();
		
		Vector<FaceContainer> faces = new Vector<>();
		
		faces.clear();
		
		
		for (ObjectInfo obj : objects) {
			
			Object co = obj.getObject();
			
			if ( obj.isVisible()
					&& ( !obj.isChildrenHiddenWhenHidden() )
					&& ( obj.getObject().canConvertToTriangleMesh() != 0 )
				) {
				
				
				
				TriangleMesh triangleMesh = null;
				
				
				//Get the triangle mesh for the object
				triangleMesh = obj.getObject().convertToTriangleMesh( 0.05 );

				
				if ( triangleMesh != null ) {
					
					
					CoordinateSystem objectCS = layoutModeling.getCoords( obj );
					
					
					BoundingBox objectBounds = obj.getTranslatedBounds();
					
					MeshVertex[] objectVerts = triangleMesh.getVertices();
					
					TriangleMesh.Face[] objectFaces = triangleMesh.getFaces();
					
					for (int cf = 0; cf < objectFaces.length; cf++) {
						
						TriangleMesh.Face objectFace = objectFaces[ cf ];
						
						
						
						Vec3 vec1 = new Vec3( objectVerts[ objectFace.v1 ].r);
						Vec3 vec2 = new Vec3( objectVerts[ objectFace.v2 ].r);
						Vec3 vec3 = new Vec3( objectVerts[ objectFace.v3 ].r);
						
						Mat4 mat4 = objectCS.duplicate().fromLocal();
						
						mat4.transform( vec1 );
						mat4.transform( vec2 );
						mat4.transform( vec3 );
						
						
						FaceContainer face = new FaceContainer();
						
						face.info = obj;
						
						// The box over v1–v2 merged with the box over v1–v3 covers all three
						// vertices.
						face.bounds = new BoundingBox( vec1, vec2 );
						face.bounds = face.bounds.merge( new BoundingBox( vec1, vec3 ) );
						
						face.vertA = vec1; 
						face.vertB = vec2; 
						face.vertC = vec3;
						face.objectBounds = objectBounds;
						
						
						
						
						faces.addElement( face );
						
					}
					
				}

				
			}
			
		}
		
		return faces;
		
	}
	
	
	//Returns the exclusion zone objects: objects that are not visible, whose children are
	//hidden when hidden, or that have display mode override 5 and are not lights, cameras,
	//points, folders, mirror planes, unions, labels, dimensions or arcs
	public Vector<ObjectInfo> getExlusionZoneObjects() {
		
		// No object is both an exclusion zone and a bridge point. Visible lights, cameras,
		// folders, arcs and the other listed types are in neither list.
		Vector<ObjectInfo> result = new Vector<>();
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Scene scene = window.getScene();
        
		Vector<ObjectInfo> objects = scene.getObjects();
		
		for ( ObjectInfo obj : objects ) {
			
			Object co = obj.getObject();
			
			if (
					obj.isVisible()
					&& ( !obj.isChildrenHiddenWhenHidden() )
					&& (
						( obj.getDisplayModeOverride() != 5 )
						|| (co instanceof Light )
						|| (co instanceof SceneCamera )
						|| (co instanceof PointJoinObject )
						|| (co instanceof Folder )
						|| (co instanceof MirrorPlaneObject )
						|| (co instanceof Union )
						|| (co instanceof LabelObject )
						|| (co instanceof DimensionObject )
						|| (co instanceof DimensionLinearObject )
						|| (co instanceof ArcObject )
					)
				) {
				//Not an exclusion zone
				continue;
			}
			
			//Accept as exclusion zone object
			result.addElement( obj );
			
		}
		
		return result;
		
	}
	
	
	//Returns the visible objects tubes can connect to
	//( display mode override other than 5, and not lights, cameras, points, folders,
	//mirror planes, unions, labels, dimensions or arcs )
	public Vector<ObjectInfo> getBridgePointObjects() {
		
		Vector<ObjectInfo> result = new Vector<>();
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Scene scene = window.getScene();
        
		Vector<ObjectInfo> objects = scene.getObjects();
		
		for ( ObjectInfo obj : objects ) {
			
			Object co = obj.getObject();
			
			if (
					obj.isVisible()
					&& ( !obj.isChildrenHiddenWhenHidden() )
					&& ( obj.getDisplayModeOverride() != 5 )
					&& !(co instanceof Light )
					&& !(co instanceof SceneCamera )
					&& !(co instanceof PointJoinObject )
					&& !(co instanceof Folder )
					&& !(co instanceof MirrorPlaneObject )
					&& !(co instanceof Union )
					&& !(co instanceof LabelObject )
					&& !(co instanceof DimensionObject )
					&& !(co instanceof DimensionLinearObject )
					&& !(co instanceof ArcObject )
				) {
				//Accept as connectable object
				result.addElement( obj );
				
			}
			
		}
		
		return result;
		
	}
	
	
	
	//Builds span paths between bridge points, prunes them, adds one randomly
	//chosen path to the scene and returns it
	public Vector<ObjectInfo> getPaths() {		
		
		// n bridge points give n(n − 1)/2 spans, one per unordered pair of object ids: 4 points
		// give 6.
		Vector<ObjectInfo> paths = new Vector<>();
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Scene scene = window.getScene();
		
		Vector<String> spanIds = new Vector<>();
		
		
		//contruct span paths
		for ( int i = 0; i < bridgePointObjects.size(); i++ ) {
			
			for ( int j = 0; j < bridgePointObjects.size(); j++ ) {
				
				if ( i != j ) {
					
					
					ObjectInfo pointA = bridgePointObjects.elementAt( i );
					ObjectInfo pointB = bridgePointObjects.elementAt( j );
					
					String spanKey = Math.min(pointA.getId(), pointB.getId()) + "_" + Math.max(pointA.getId(), pointB.getId());
					
					
					if( !spanIds.contains(spanKey) ) {
						
						// compute center at bounding box 
		        		
		        		BoundingBox aBox = pointA.getTranslatedBounds();
		        		BoundingBox bBox = pointB.getTranslatedBounds();
		        		
		        		Vec3 aCenter = aBox.getCenter();
		        		Vec3 bCenter = bBox.getCenter();
		        		
		        		// Create points
		                Vec3[] spanPoints = new Vec3[2];
		                spanPoints[0] = new Vec3( aCenter );
		                spanPoints[1] = new Vec3( bCenter );
		        		
		        		float[] spanSmooth = new float[2];
		        		spanSmooth[0] = 0.0f;
		        		spanSmooth[1] = 0.0f;
		        		
		        		//The arc is not yet added to the scene
		        		ArcObject spanArc = new ArcObject(spanPoints, spanSmooth, 0, false);
		        		spanArc.setTubeDiameter(0.5);
		        		spanArc.setTubeWall(0.5 * 0.19);
		        		spanArc.setScene(scene);
		        		
		        		CoordinateSystem spanCoords = new CoordinateSystem();
		                ObjectInfo spacInfo = new ObjectInfo(spanArc, spanCoords, "Span");
		        		
		                paths.addElement( spacInfo );
						
						spanIds.addElement(spanKey);
						
					}
					
				}
				
			}
			
		}
		
		
		//Where two spans share an end point, remove the second span when it is much
		//longer than the first and the angle between them is small
		
		for ( int i = paths.size() - 1; i >= 0; i-- ) {
			
			// Removals in the inner loop can shrink the list below i, so i is pulled back to the
			// last valid index.
			if (i >= paths.size()) {
				i = paths.size() - 1;
			}
			
			ObjectInfo spanA = paths.elementAt( i );
			ArcObject spanArcA = (ArcObject) spanA.getObject();
					
			Vec3[] pointsA = spanArcA.getVertexPositions();
			
			for ( int j = paths.size() - 1; j >= 0; j-- ) {
				
				if ( i != j ) {
					
					ObjectInfo spanB = paths.elementAt( j );
					
					ArcObject spanArcB = (ArcObject) spanB.getObject();
							
					Vec3[] pointsB = spanArcB.getVertexPositions();
					
					
					if (
							( pointsA.length > 1 ) && ( pointsB.length > 1 ) && ( samePoint( pointsA[ 0 ], pointsB[ 0 ] ) )
							
							) {
						
						//Remove item j based on distances between pointsA[1] and pointsB[1]
						Vec3 joint = new Vec3( pointsA[ 0 ] );
						
						Vec3 a = new Vec3( pointsA[ 1 ] );
						Vec3 b = new Vec3( pointsB[ 1 ] );
						
						double aDist = a.distance( joint );
						double bDist = b.distance( joint );
						
						a.subtract( joint );
						b.subtract( joint );
						
						double angleBetweenSpans = a.getAngle( b );
						angleBetweenSpans = Math.toDegrees( angleBetweenSpans );
						
						// Example: span A is 10 long and span B is 17 long from the same joint,
						// 30° apart. Since 17 > 16 and 30 < 50, B is removed. Only j is ever
						// removed, and j counts down, so the indices still to visit are
						// unaffected.
						if (
							( bDist > aDist * 1.6 )
								&& ( angleBetweenSpans < 50 )
								) {
							
							paths.removeElementAt( j );
							
						}
						
					} else if (
							( pointsA.length > 1 ) && ( pointsB.length > 1 ) && ( samePoint( pointsA[ 0 ], pointsB[ 1 ] ) )
										
										) {
								
						//Remove item j based on distances between pointsA[1] and pointsB[0]
						Vec3 joint = new Vec3( pointsA[ 0 ] );
						
						Vec3 a = new Vec3( pointsA[ 1 ] );
						Vec3 b = new Vec3( pointsB[ 0 ] );
						
						double aDist = a.distance( joint );
						double bDist = b.distance( joint );
						
						a.subtract( joint );
						b.subtract( joint );
						
						double angleBetweenSpans = a.getAngle( b );
						angleBetweenSpans = Math.toDegrees( angleBetweenSpans );
								
						if (
							( bDist > aDist * 1.6 )
								&& ( angleBetweenSpans < 50 )
								) {
							
							paths.removeElementAt( j );
							
						}
						
					} else if (
							( pointsA.length > 1 ) && ( pointsB.length > 1 ) && ( samePoint( pointsA[ 1 ], pointsB[ 0 ] ) )
										
										) {
								
						//Remove item j based on distances between pointsA[0] and pointsB[1]
						Vec3 joint = new Vec3( pointsA[ 1 ] );
						
						Vec3 a = new Vec3( pointsA[ 0 ] );
						Vec3 b = new Vec3( pointsB[ 1 ] );
						
						double aDist = a.distance( joint );
						double bDist = b.distance( joint );
						
						a.subtract( joint );
						b.subtract( joint );
						
						double angleBetweenSpans = a.getAngle( b );
						angleBetweenSpans = Math.toDegrees( angleBetweenSpans );
								
						if (
							( bDist > aDist * 1.6 )
								&& ( angleBetweenSpans < 50 )
								) {
							
							paths.removeElementAt( j );
							
						}
						
					} else if (
							( pointsA.length > 1 ) && ( pointsB.length > 1 ) && ( samePoint( pointsA[ 1 ], pointsB[ 1 ] ) )
										
										) {
								
						//Remove item j based on distances between pointsA[0] and pointsB[0]
						Vec3 joint = new Vec3( pointsA[ 1 ] );
						
						Vec3 a = new Vec3( pointsA[ 0 ] );
						Vec3 b = new Vec3( pointsB[ 0 ] );
						
						double aDist = a.distance( joint );
						double bDist = b.distance( joint );
						
						a.subtract( joint );
						b.subtract( joint );
						
						double angleBetweenSpans = a.getAngle( b );
						angleBetweenSpans = Math.toDegrees( angleBetweenSpans );
								
						if (
							( bDist > aDist * 1.6 )
								&& ( angleBetweenSpans < 50 )
								) {
							
							paths.removeElementAt( j );
							
						}
						
					}
					
				}
				
			}
			
		}
		
		
		//remove paths that are already spanned by an existing arc
		for ( ObjectInfo info : scene.getObjects() ) {
			
			Object co = info.getObject();
			
			if (
					//visible objects
					info.isVisible()
					
					//ignore objects who report that their children are hidden when hidden
					&& ( !info.isChildrenHiddenWhenHidden() )
					
					//only paths
					&& ( co instanceof ArcObject )
					
					) {
				
				
				ArcObject arc = (ArcObject) info.getObject();
				
				//Get arc points
				Vec3[] verts = arc.getVertexPositions();
				
				boolean firstPoint = false;
				boolean lastPoint = false;
				Vec3 firstVec = null;
				Vec3 lastVec = null;
				
				
				//find out if this existing arc ends on bridge points
				for ( int b = 0; b < bridgePointObjects.size(); b++ ) {
					
					ObjectInfo bridgeInfo = bridgePointObjects.elementAt( b );
					
					BoundingBox bridgeBounds = bridgeInfo.getTranslatedBounds();
					
					Vec3 bridgeCenter = bridgeBounds.getCenter();
					
					
					if ( samePoint( bridgeCenter, verts[ 0 ] ) ) {
						firstPoint = true;
						firstVec = verts[ 0 ];
					}
									
					if ( samePoint( bridgeCenter, verts[ verts.length - 1 ] ) ) {
						lastPoint = true;
						lastVec = verts[ verts.length - 1 ]; 
					}
					
				}
				
				
				// An existing arc counts only when its first vertex and its last vertex each sit
				// on some bridge point centre. Spans joining those two points are then dropped, in
				// either direction.
				if (firstPoint && lastPoint) {
					
					//remove any paths that span the same points
					
					for (int p = paths.size() - 1; p >= 0; p--) {
						
						ObjectInfo spanInfo = paths.elementAt( p );
						ArcObject existingArc = (ArcObject) spanInfo.getObject();
								
						Vec3[] existingVerts = existingArc.getVertexPositions();
						
						boolean firstMatch = false;
						if (samePoint(firstVec, existingVerts[0]) || samePoint(firstVec, existingVerts[existingVerts.length - 1])) {
							firstMatch = true;
						}
						
						boolean lastMatch = false;
						if (samePoint(lastVec, existingVerts[0]) || samePoint(lastVec, existingVerts[existingVerts.length - 1])) {
							lastMatch = true;
						}
						
						if (firstMatch && lastMatch) paths.removeElementAt(p);

						
					}

					
				}
				
			}
			
		}
		
		
		//Pick one path
		if ( paths.size() > 1 ) {
			
			// Math.random() is below 1, so rnd is always a valid index. A single remaining span is
			// kept without a draw, and an empty list adds nothing.
			int rnd = (int)( Math.random() * paths.size() );
			
			ObjectInfo theChosenOne = paths.elementAt( rnd );
			
			paths.removeAllElements();
			paths.addElement( theChosenOne );
			
		}
		
		
		//Add the item to the scene
		for ( int i = 0; i < paths.size(); i++ ) {
			
			ObjectInfo spanInfo = paths.elementAt( i );
			
			// Added without an undo record. The container also goes into tubeContainers, so later
			// fitness passes see the new span.
			scene.addObject( spanInfo, null );			
			
			TubeContainer container = getTubeContainer( spanInfo );
			
			if ( container != null ) {
				tubeContainers.addElement( container );
			}
			
		}
		
		
		//Show result
		if (paths.size() > 0) {
			
			window.rebuildItemList();
			
			window.updateImage();
		}
		
		
		return paths;
		
	}
	
	
	/**
	 * A per-axis test with 0.001 inclusive, not a distance test: points up to about 0.0017 apart
	 * along a diagonal still match.
	 */
	public boolean samePoint(Vec3 a, Vec3 b) {
		
		//compare both points
		boolean result = false;
		
		if (
				
				
				( ( Math.max(a.x, b.x ) - Math.min(a.x, b.x ) ) <= 0.001 )
				&&
		
				( ( Math.max(a.y, b.y ) - Math.min(a.y, b.y ) ) <= 0.001 )
				&&
				( ( Math.max(a.z, b.z ) - Math.min(a.z, b.z ) ) <= 0.001 )
				
			){
			
			result = true;
			
		}
		
		return result;

	}
	
	
	public boolean pointsAreConnected(Vec3 a, Vec3 b) {
		
		return false;
		
	}
	
	
	/**
	 * At most one decimal, no decimal shown when it is zero, and half-even rounding: 1234.56 gives
	 * 1234.6, 2.0 gives 2 and 0.25 gives 0.2.
	 */
	String roundOne(double x) {
	    DecimalFormat df = new DecimalFormat("#");
	    df.setMaximumFractionDigits(1);
	    return df.format(x);
	}
	
	/**
	 * At most three decimals with half-even rounding: 3.14159 gives 3.142 and 10000 gives 10000.
	 */
	String roundThree(double x) {
		DecimalFormat df = new DecimalFormat("#");
		df.setMaximumFractionDigits(3);
		return df.format(x);
	}
	
	public void mutate( Vector<TubeContainer> tubeContainers ) {
		
		int tubeCount = tubeContainers.size();
		if ( tubeCount == 0 ) {
			return;
		}
		
	}
	
	/**
	 * Restores points from previousPoints and writes them to the curve. The coordinates are reset
	 * to the identity because the points are already in world space, so the old transform would
	 * otherwise be applied twice. The object must be a Curve or the cast throws.
	 */
	public void revertTubeChanges( Vector<TubeContainer> tubeContainers ) {
		
		
		 // Insert / update container points into ArcObject
		for ( int i = 0; i < tubeContainers.size(); i++ ) {
        
			
			TubeContainer tube = tubeContainers.elementAt( i );
			
			for (int p = 0; p < tube.points.length; p++  ) {
				
				
				tube.points[ p ].distance( tube.previousPoints[ p ] );
				
				//restore the previous point
				tube.points[ p ] = new Vec3( tube.previousPoints[ p ] );
				
			}
			
			
			Curve c = (Curve) tube.info.getObject();
			
			c.setVertexPositions( tube.points );
			
			//Clear previous tube geometry
			tube.info.clearCachedMeshes();
			CoordinateSystem cc = new CoordinateSystem( );	
	        tube.info.setCoords( cc );
	        
	        
        }
		
	}
	
	
	/**
	 * Makes the current points the new restore point, with the same world-space write-back and
	 * identity reset as revertTubeChanges.
	 */
	public void acceptTubeChanges( Vector<TubeContainer> tubeContainers ) {
		
		
		 // Insert / update container points into ArcObject
		for ( int i = 0; i < tubeContainers.size(); i++ ) {
		
			
			TubeContainer tube = tubeContainers.elementAt( i );
			
			for (int p = 0; p < tube.points.length; p++  ) {
				
				
				//accept the current point
				tube.previousPoints[ p ] = new Vec3( tube.points[ p ] );
				
			}
			
			
			Curve c = (Curve) tube.info.getObject();
			
			c.setVertexPositions( tube.points );
			
			//Clear previous tube geometry
			tube.info.clearCachedMeshes();
			CoordinateSystem cc = new CoordinateSystem( );	
	        tube.info.setCoords( cc );
	        
	        
        }
		
	}
	
	//returns Fitness value of model
	public double fitnessValue( Vector<TubeContainer> tubes ) {
		
		LayoutModeling layoutModeling = new LayoutModeling();
		
		Scene scene = window.getScene();
		
		long startFrom = System.currentTimeMillis();
		
		
		//-----Build Arc Objects-----
		Vector<ObjectInfo> arcTubes = new Vector<>();
		
		for (ObjectInfo obj : scene.getObjects()) {
			
			Object co = obj.getObject();
			
			if ( obj.isVisible()
					&& ( !obj.isChildrenHiddenWhenHidden() )
					
					//ArcObjects
					&& ( co instanceof ArcObject )
				) {
				
				arcTubes.addElement( obj );
				
			}
			
		}
		
		//--Calculate connected bridges
		
		int bridgePoints = 0;
		int bridgePointsWithConnections = 0;
		

		// A bridge point counts as connected when any vertex of a visible arc matches its bounds
		// centre within samePoint tolerance.
		for ( int b = 0; b < bridgePointObjects.size(); b++ ) {
			
			ObjectInfo bridgeInfo = bridgePointObjects.elementAt( b );
			
			BoundingBox bridgeBounds = bridgeInfo.getTranslatedBounds();
			
			Vec3 bridgeCenter = bridgeBounds.getCenter();
			
			boolean bridgePointIsConnected = false;

			//find out if any arc has a point on this bridge point
			for (int a = 0; a < arcTubes.size(); a++) {

				ObjectInfo arcInfo = arcTubes.elementAt(a);
				
				ArcObject arc = (ArcObject) arcInfo.getObject();
				
				//Get curve points
				Vec3[] verts = arc.getVertexPositions();
				
				
				for (int v = 0; v < verts.length; v++) {
					
					if ( samePoint( bridgeCenter, verts[ v ] ) ) {
						bridgePointIsConnected = true;
					}
					
				}
				
			}
			
			if ( bridgePointIsConnected ) {
				bridgePointsWithConnections = bridgePointsWithConnections + 1;
			}
			
			bridgePoints = bridgePoints + 1;
			
		}
		
		
		

		// 1. MinBendSpan validation
		minSpanErrors = 0;
		int minSpan = 0;
		// minSpanErrors is set as a side effect: reset to 0, then raised by one for each tube
		// whose min bend span check fails.
		for (int i = 0; i < tubes.size(); i++) {
		    TubeContainer tube = tubes.elementAt(i);
		    ArcObject arc = (ArcObject) tube.info.getObject();
		    if (!arc.getMinBendSpanOk()) {
		        minSpan += 2000;
		        minSpanErrors++;
		    }
		}
		
		// 2. Triangulation score
		double triScore = getObjectTriangulationScore(tubes);
		
		  // 3. Collisions
		  int collisions = getCollisions( tubes );
		  
		  return bridgePointsWithConnections + collisions;
		
	}
	
	public int getCollisions( Vector<TubeContainer> tubes ) {
		
		int collisions = 0;
		
		for (int i = 0; i < tubes.size(); i++) {
            
			TubeContainer tube = tubes.elementAt(i);
			

		}
		
	    for ( int sf = 0; sf < sceneFaces.size(); sf++ ) {
	    	
	    	FaceContainer container = sceneFaces.elementAt(sf);

	    	}
		
		return collisions;
		
	}
	
	// --- Triangulation score from tube points ---
public double getObjectTriangulationScore(Vector<TubeContainer> tubes) {
	
	

		Vector<Vec3> pointsX = new Vector<>();
	
	//--Determine Node Snap distance ( largest tube diameter )
	
	double maxArcTubeDistance = 0;
	
	for (int i = 0; i < tubes.size(); i++) {
	    
		TubeContainer tube = tubes.elementAt(i);
		
		ArcObject arc = (ArcObject) tube.info.getObject();
		
		if ( arc.getTubeDiameter() > maxArcTubeDistance ) {
			maxArcTubeDistance = arc.getTubeDiameter();		
		}
	
	}
	
	//--Get Points---
	
	for (int i = 0; i < tubes.size(); i++) {
	    
		TubeContainer tube = tubes.elementAt(i);
		
		ArcObject arc = (ArcObject) tube.info.getObject();
		
		
		
		for ( int j = 0; j < tube.points.length; j++ ) {
			
			boolean exists = false;
			
			for ( int k = 0; k < pointsX.size(); k++ ) {
			
				Vec3 existingPoint = pointsX.elementAt( k );
				
				double dist = existingPoint.distance( tube.points[ j ] );
				
				if ( dist < maxArcTubeDistance ) {
					exists = true;
				}
				
			}
			
			if ( exists == false ) {
				pointsX.addElement( tube.points[ j ] );
			}
			
		}
		
	}
	
	
	for ( int i = 0; i < pointsX.size(); i++ ) {
		
	}
	
	
	    return 1;
	}
	
	
	
	// --- Node + Element models for triangulation ---
private static class BeamElementData {
    /**
     * Node ids are 1-based indices into BeamGraph.nodes. Element ids are unique within one build,
     * and splits and merges take ids above the current maximum.
     */
    int id;
    int node1;
    int node2;
    int node3 = -1;  // orientation node (global ID), -1 if none
    boolean orientationNodeCreated = false;
    Vec3 orientationVector = null;
    int propertyId;
    int partId;
    ArcObjectData sourceArc;
}

private static class ArcObjectData {
    /**
     * nodeIds and centerlinePoints run in step, one point per node id, so an element's ends can be
     * mapped back to a stretch of the centreline. elements lists the beam elements taken from this
     * arc.
     */
    ObjectInfo info;
    ArcObject arc;
    int propertyId;
    int partId;
    Vector<Integer> nodeIds = new Vector<>();
    Vector<BeamElementData> elements = new Vector<>();
    Vector<Vec3> centerlinePoints = new Vector<>();
}

public static class BeamGraph {
    /**
     * Holds the lists it is given, not copies; node id n is nodes.get(n − 1).
     */
    public final Vector<Vec3> nodes;
    public final Vector<BeamElementData> elements;
    public final Vector<ArcObjectData> arcs;

    public BeamGraph(Vector<Vec3> nodes,
                    Vector<BeamElementData> elements,
                    Vector<ArcObjectData> arcs) {
        this.nodes = nodes;
        this.elements = elements;
        this.arcs = arcs;
    }
}

// --- Build one global node/element graph for the whole scene ---
public BeamGraph buildBeamGraphFromScene(Vector<TubeContainer> tubeContainers) {
    // Reset global state for this build
    globalNodeIdCounter = 1;
    // Node ids equal their list position + 1 only because the counter restarts at 1 here while
    // globalNodes starts empty, and getOrCreateNode is the only place that adds nodes.
    // globalMaxDiameter starts at 1.0, so tolerances are never derived from a diameter below 1.0.
    globalMaxDiameter = 1.0;
    
    // Clear intersection tracking for this build
    intersectionNodeIds.clear();
    intersectionPositions.clear();
    intersectionRadii.clear();

    Scene scene = window.getScene();
    LayoutModeling layoutModeling = new LayoutModeling();
    double unitScale = scene.getScale();

    // Sanity: if unitScale is <= 0, treat as 1.0
    if (unitScale <= 0.0) {
        unitScale = 1.0;
    }

    // Global node/element collections for the scene
    Vector<Vec3> globalNodes = new Vector<>();
    Vector<BeamElementData> globalElements = new Vector<>();
    HashMap<Long, Vector<Integer>> nodeSpatialHash = new HashMap<>();

    // Collect all valid arc data first (before creating nodes)
    Vector<ArcObjectData> arcDataList = new Vector<>();
    int elementIdCounter = 1;
    int propertyIdCounter = 1;
    int partIdCounter = 1;

    // =============================================
    // PHASE 1: Collect arc data and find max diameter
    // =============================================
    Vector<ObjectInfo> objects = scene.getObjects();
    for (ObjectInfo info : objects) {
        // Only visible ArcObjects are taken, and objects of type 500 are left out. Each accepted
        // arc gets its own property and part id, counting from 1 in scene order.
        if (!(info.getObject() instanceof ArcObject) || !info.isVisible() || info.getType() == 500)
            continue;

        ArcObject arc = (ArcObject) info.getObject();
        double od = arc.getTubeDiameter();
        double wall = arc.getTubeWall();

        if (od <= 0.0) {
            continue;
        }
        // The wall must lie strictly between 0 and half the outer diameter. With od 1.5, a wall of
        // 0.095 passes and a wall of 0.75 is rejected.
        if (wall <= 0.0 || wall >= od / 2.0) {
            System.err.println("Invalid wall thickness for " + info.getName());
            continue;
        }

        ArcObjectData arcData = new ArcObjectData();
        arcData.info = info;
        arcData.arc = arc;
        arcData.propertyId = propertyIdCounter++;
        arcData.partId = partIdCounter++;

        arcDataList.add(arcData);
        
        // Track maximum diameter for dynamic tolerances
        if (od > globalMaxDiameter) {
            globalMaxDiameter = od;
        }
    }

    // With no usable arc, an empty graph is returned, and computeTriangulationScore gives it 0.
    if (arcDataList.isEmpty()) {
        System.out.println("BeamGraph: No valid arc objects found.");
        return new BeamGraph(globalNodes, globalElements, arcDataList);
    }

    System.out.println("=== BEAM GRAPH BUILD INFO ===");
    System.out.println("Scene units: " + unitScale + " mm/unit");
    System.out.println("Arc objects found: " + arcDataList.size());
    
    // Set dynamic tolerances based on geometry scale
    spatialGridSize = globalMaxDiameter * 0.3;
    nodeMergeTolerance = globalMaxDiameter * 0.02;
    elementMinLength = Math.max(globalMaxDiameter * 0.05, 0.5);
    
    System.out.println("Using dynamic tolerances: grid=" + spatialGridSize + 
                      ", merge=" + nodeMergeTolerance + ", minLen=" + elementMinLength);

    // =============================================
    // PHASE 2: Process each arc object SEQUENTIALLY
    // =============================================
    for (int arcIdx = 0; arcIdx < arcDataList.size(); arcIdx++) {
        ArcObjectData arcData = arcDataList.get(arcIdx);
        
        // 1. Get centerline points
        Vector<Vec3> centerlinePoints = arcData.arc.getCenterlinePoints(arcData.info);
        
        // An arc whose centreline has fewer than two points, before or after filtering, adds no
        // nodes or elements. It keeps its ids and stays in arcDataList with empty nodeIds.
        if (centerlinePoints.size() < 2) continue;

        // FILTER centerline points to avoid zero-length segments
        Vector<Vec3> cleanedCenterline = new Vector<>();
        Vec3 lastAdded = null;
        // Example: with a limit of 0.5 and points at 0, 0.3, 0.6 and 0.9 along a line, only 0 and
        // 0.6 are kept. The last point is dropped as well when it lies within the limit of the
        // previous kept point, so the element chain can stop short of the arc's end.
        double minSegmentLength = Math.max(elementMinLength, arcData.arc.getTubeDiameter() * 0.1);
        
        for (Vec3 point : centerlinePoints) {
            if (lastAdded == null || point.distance(lastAdded) > minSegmentLength) {
                cleanedCenterline.add(point);
                lastAdded = point;
            }
        }
        
        if (cleanedCenterline.size() < 2) {
            continue;
        }
        
        arcData.centerlinePoints = new Vector<>(cleanedCenterline);

        // 2. Get/create nodes for all points
        arcData.nodeIds = new Vector<>();
        for (Vec3 worldPoint : cleanedCenterline) {
            // forceNew is false, so centreline points of different arcs that fall within
            // nodeMergeTolerance share one node. That shared node is what connects separate arcs
            // in the graph.
            Integer existingNodeId = getOrCreateNode(worldPoint, globalNodes, nodeSpatialHash, false);
            arcData.nodeIds.add(existingNodeId);
        }

        // 3. Create beam elements DIRECTLY between consecutive nodes
        for (int i = 0; i < arcData.nodeIds.size() - 1; i++) {
            BeamElementData element = new BeamElementData();
            element.id = elementIdCounter++;
            // Node ids are 1-based, and globalNodes is read at id − 1 throughout.
            element.node1 = arcData.nodeIds.get(i);
            element.node2 = arcData.nodeIds.get(i + 1);
            element.propertyId = arcData.propertyId;
            element.partId = arcData.partId;
            element.sourceArc = arcData;

            // 4. Calculate beam orientation and create orientation node
            Vec3 p1 = globalNodes.get(element.node1 - 1); // Convert to 0-based index
            Vec3 p2 = globalNodes.get(element.node2 - 1); // Convert to 0-based index

            element.orientationVector = calculateBeamOrientation(p1, p2);

            globalElements.add(element);
            arcData.elements.add(element);

            if (element.orientationVector != null) {
                double tubeRadius = arcData.arc.getTubeDiameter() / 2.0;
                double orientOffset = tubeRadius * 1.5;  // 1.5× radius outward

                // The orientation node sits 1.5 tube radii from the element's first node, along
                // the perpendicular: a diameter of 1.5 puts it 1.125 away. It is forced new, so it
                // never reuses a node already there.
                Vec3 orientPos = p1.plus(element.orientationVector.times(orientOffset));
                Integer orientNodeId = getOrCreateNode(orientPos, globalNodes, nodeSpatialHash, true);
                element.node3 = orientNodeId;
                element.orientationNodeCreated = true;

                // Track the orientation node mapping
                elementOrientationNodes.put(element.id, orientNodeId);
                orientationNodePositions.add(orientPos);
            }
        }

        // Progress info
        int progress = Math.min(30 * (arcIdx + 1) / arcDataList.size(), 30);
    }

    // Snap any arc endpoints that lie on another arc's centreline
    snapArcEndsToOtherArcs(arcDataList, globalNodes, globalElements, nodeSpatialHash);

    // Iterate intersection detection so we catch branch tubes after a
    // parent tube has been split (which can create new perpendicular runs).
    int passes = 0;
    int totalAdded = 0;
    final int maxPasses = 4; // enough for branch-on-branch without runaway loops
    // Each pass tests as elem1 only the elements that existed when the pass began, so pieces split
    // off in one pass are tested in the next. The loop ends at the first pass that adds nothing,
    // or after four passes.
    while (passes < maxPasses) {
        int addedThisPass = detectAndProcessIntersections(arcDataList, globalNodes, globalElements, nodeSpatialHash, unitScale, false);
        totalAdded += addedThisPass;
        passes++;
        if (addedThisPass == 0) {
            break; // stable – no remaining shared sections
        }
    }
    if (totalAdded > 0) {
        System.out.println("BeamGraph intersections: added " + totalAdded + " elements in " + passes + " pass(es).");
    }

    // After splits: refresh arc centerlines from the node graph.
    rebuildArcCenterlinesFromNodes(arcDataList, globalNodes);

    // Merge consecutive elements of the same arc that meet at a node used only by them
    joinSimpleBeamChains(globalNodes, globalElements, arcDataList);

    // FINAL VALIDATION
    enforceOrientationNodes(globalElements, globalNodes, nodeSpatialHash, unitScale);
    // enforceOrientationNodes must run after joinSimpleBeamChains, which gives merged elements
    // node3 = −1, and after the splits, whose tail pieces may lack an orientation node. Problems
    // found by validateMeshForExport are only printed; the graph is returned either way.
    validateMeshForExport(globalNodes, globalElements);
    
    return new BeamGraph(globalNodes, globalElements, arcDataList);
}

/**
 * Checks for an empty mesh, invalid node indices and too short elements.
 */
private boolean validateMeshForExport(Vector<Vec3> nodes, Vector<BeamElementData> elements) {
    // Returns false for an empty graph, for an element with an end id outside 1..nodes.size(), or
    // for one shorter than elementMinLength. It checks every element and prints every problem, not
    // just the first.
    boolean valid = true;
    
    // Check for empty mesh
    if (nodes.isEmpty() || elements.isEmpty()) {
        System.err.println("Error: Empty mesh - no nodes or elements");
        return false;
    }
    
    for (BeamElementData elem : elements) {
        // Valid node indices (1-based, check against 0-based list)
        if (elem.node1 <= 0 || elem.node2 <= 0 || 
            elem.node1 > nodes.size() || elem.node2 > nodes.size()) {
            System.err.println("Error: Invalid node indices in element " + elem.id);
            valid = false;
            continue;
        }
        
        // No zero-length elements
        Vec3 p1 = nodes.get(elem.node1 - 1); // Convert to 0-based index
        Vec3 p2 = nodes.get(elem.node2 - 1); // Convert to 0-based index
        double length = p1.distance(p2);
        if (length < elementMinLength) {
            System.err.println("Warning: Element " + elem.id + " too short: " + length + " mm (min: " + elementMinLength + ")");
            valid = false;
        }
    }
    
    return valid;
}

/**
 * After all processing, ensure every element with an orientation vector
 * and a source arc has an orientation node.
 */
private void enforceOrientationNodes(Vector<BeamElementData> elements,
                                    Vector<Vec3> nodes,
                                    HashMap<Long, Vector<Integer>> nodeSpatialHash,
                                    double unitScale) {
    // Only elements with node3 <= 0, an orientation vector and a source arc get a node here. It is
    // placed the same way as in the build loop.
    for (BeamElementData e : elements) {
        if (e.node3 <= 0 && e.orientationVector != null) {
            // Create orientation node NOW (final safety net)
            if (e.sourceArc != null) {
                double tubeRadius = Math.max(1e-9, e.sourceArc.arc.getTubeDiameter() * 0.5);
                double orientOffset = tubeRadius * 1.5;
                
                Vec3 p1 = nodes.get(e.node1 - 1); // Convert to 0-based index
                Vec3 orientPos = p1.plus(e.orientationVector.times(orientOffset));
                Integer orientNodeId = getOrCreateNode(orientPos, nodes, nodeSpatialHash, true);
                e.node3 = orientNodeId;
                e.orientationNodeCreated = true;
                elementOrientationNodes.put(e.id, orientNodeId);
            }
        }
    }
}

/**
 * Replaces each arc's centreline with copies of its node positions, so snapped and split nodes
 * appear in it. Ids that do not resolve are skipped, and an arc keeps its old centreline if fewer
 * than two of them resolve.
 */
private void rebuildArcCenterlinesFromNodes(Vector<ArcObjectData> arcDataList, Vector<Vec3> globalNodes) {
    if (arcDataList == null || globalNodes == null || globalNodes.isEmpty()) return;

    for (ArcObjectData arcData : arcDataList) {
        if (arcData == null || arcData.nodeIds == null || arcData.nodeIds.isEmpty()) continue;
        Vector<Vec3> rebuilt = new Vector<>();
        for (Integer nodeId : arcData.nodeIds) {
            if (nodeId == null) continue;
            int idx = nodeId.intValue() - 1;
            if (idx >= 0 && idx < globalNodes.size()) {
                rebuilt.add(new Vec3(globalNodes.get(idx)));
            }
        }
        if (rebuilt.size() >= 2) {
            arcData.centerlinePoints = rebuilt;
        }
    }
}

/**
 * Merges two elements that meet at a node touched by no other element end, when both come from the
 * same arc with the same property and part. The middle node stays in globalNodes and in the arc's
 * nodeIds, so getArcPointsForElement still follows the centreline through it.
 */
private void joinSimpleBeamChains(Vector<Vec3> nodes,
                                  Vector<BeamElementData> elements,
                                  Vector<ArcObjectData> arcs) {
    if (elements == null || elements.isEmpty()) return;

    int nextElementId = 1;
    for (BeamElementData e : elements) {
        if (e.id > nextElementId) nextElementId = e.id;
    }
    // New ids start above the highest existing id, so they never clash with it.
    nextElementId++;

    boolean mergedSomething = true;
    // After each merge the node map is rebuilt and the scan starts again, because the element list
    // has changed. The cost is roughly merges × elements.
    while (mergedSomething) {
        mergedSomething = false;

        HashMap<Integer, Vector<BeamElementData>> nodeToElements = new HashMap<>();
        for (BeamElementData e : elements) {
            if (e.node1 > 0) nodeToElements.computeIfAbsent(e.node1, k -> new Vector<>()).add(e);
            if (e.node2 > 0) nodeToElements.computeIfAbsent(e.node2, k -> new Vector<>()).add(e);
        }

        for (Integer nodeId : nodeToElements.keySet()) {
            Vector<BeamElementData> attached = nodeToElements.get(nodeId);
            // Only nodes touched by exactly two element ends qualify. Branch, split and snap
            // points have three or more ends and are kept.
            if (attached == null || attached.size() != 2) continue;

            BeamElementData e1 = attached.get(0);
            BeamElementData e2 = attached.get(1);

            if (e1.sourceArc != e2.sourceArc
                    || e1.propertyId != e2.propertyId
                    || e1.partId != e2.partId) {
                continue;
            }
            if (!isEndNode(e1, nodeId) || !isEndNode(e2, nodeId)) continue;

            int other1 = (e1.node1 == nodeId) ? e1.node2 : e1.node1;
            int other2 = (e2.node1 == nodeId) ? e2.node2 : e2.node1;
            // Two elements joining the same pair of nodes are not merged, since the merge would
            // make an element from a node to itself.
            if (other1 == other2) continue;

            BeamElementData merged = new BeamElementData();
            merged.id = nextElementId++;
            merged.node1 = other1;
            merged.node2 = other2;
            // Merged elements get no orientation node here; enforceOrientationNodes adds one later
            // in the build.
            merged.node3 = -1;
            merged.orientationNodeCreated = false;
            merged.propertyId = e1.propertyId;
            merged.partId = e1.partId;
            merged.sourceArc = e1.sourceArc;

            if (other1 > 0 && other1 <= nodes.size() && other2 > 0 && other2 <= nodes.size()) {
                Vec3 p1 = nodes.get(other1 - 1);
                Vec3 p2 = nodes.get(other2 - 1);
                merged.orientationVector = calculateBeamOrientation(p1, p2);
            }

            elements.remove(e1);
            elements.remove(e2);
            elements.add(merged);

            if (merged.sourceArc != null && merged.sourceArc.elements != null) {
                merged.sourceArc.elements.remove(e1);
                merged.sourceArc.elements.remove(e2);
                merged.sourceArc.elements.add(merged);
            }

            mergedSomething = true;
            break;
        }
    }
}

private boolean isEndNode(BeamElementData e, int nodeId) {
    if (e == null) return false;
    return e.node1 == nodeId || e.node2 == nodeId;
}

// Insert a new node into an arc's centerline between the adjacent
// entries segA and segB, keeping nodeIds and centerlinePoints in step.
private void insertIntersectionIntoArcCenterline(ArcObjectData arcData,
                                                 int segA,
                                                 int segB,
                                                 int newNodeId,
                                                 Vec3 newPoint) {
    // Does nothing when the id is already in the centreline. It also does nothing when segA and
    // segB are not neighbours there, for example when an earlier split has already put a node
    // between them. nodeIds and centerlinePoints always grow together.
    if (arcData == null) return;
    if (arcData.nodeIds == null || arcData.centerlinePoints == null) return;
    Vector<Integer> nodeIds = arcData.nodeIds;
    Vector<Vec3> clPoints = arcData.centerlinePoints;
    // Don't insert duplicate node ids in the centreline
    for (int i = 0; i < nodeIds.size(); i++) {
        if (nodeIds.get(i) == newNodeId) return;
    }
    // Find the segment (adjacent pair) which matches the original element
    // endpoints (segA,segB) in either order and insert the shared node
    // between them preserving segment order.
    for (int i = 0; i < nodeIds.size() - 1; i++) {
        int a = nodeIds.get(i);
        int b = nodeIds.get(i + 1);
        if ((a == segA && b == segB) || (a == segB && b == segA)) {
            // Insert after position i
            int insertIndex = i + 1;
            nodeIds.insertElementAt(newNodeId, insertIndex);
            clPoints.insertElementAt(new Vec3(newPoint), insertIndex);
            return;
        }
    }
    // If we can't find an adjacent pair matching, do nothing.
}

// Get arc geometry points for a beam element from the centerline of its source arc
public Vector<Vec3> getArcPointsForElement(BeamElementData element, BeamGraph graph) {
    // Returns copies, never the centreline's own Vec3 objects. Example: with nodeIds [4, 7, 9, 12]
    // and an element from 12 to 7, it returns the points at positions 3, 2 and 1, in that order.
    // It falls back to the two end nodes when the lists differ in length or an end is not on the
    // arc. A null element or source arc gives an empty list.
    Vector<Vec3> result = new Vector<Vec3>();
    
    if (element == null || element.sourceArc == null) return result;
    
    ArcObjectData arcData = element.sourceArc;
    Vector<Integer> nodeIds = arcData.nodeIds;
    Vector<Vec3> clPoints = arcData.centerlinePoints;
    
    if (nodeIds == null || clPoints == null || nodeIds.size() != clPoints.size()) {
        // Fallback: straight line
        if (graph.nodes.size() >= Math.max(element.node1, element.node2)) {
            result.add(new Vec3(graph.nodes.get(element.node1 - 1)));
            result.add(new Vec3(graph.nodes.get(element.node2 - 1)));
        }
        return result;
    }
    
    int startIdx = -1;
    int endIdx = -1;
    
    // Find the first occurrences of node1 and node2 in the centerline
    for (int i = 0; i < nodeIds.size(); i++) {
        int nid = nodeIds.get(i);
        if (nid == element.node1 && startIdx < 0) {
            startIdx = i;
        }
        if (nid == element.node2 && endIdx < 0) {
            endIdx = i;
        }
    }
    
    // We need the segment between nodes that match element endpoints
    if (startIdx == -1 || endIdx == -1) {
        // Fallback: straight line between the element nodes
        if (graph.nodes.size() >= Math.max(element.node1, element.node2)) {
            result.add(new Vec3(graph.nodes.get(element.node1 - 1)));
            result.add(new Vec3(graph.nodes.get(element.node2 - 1)));
        }
        return result;
    }
    
    // Extract the portion of centerline between these indices
    if (startIdx <= endIdx) {
        for (int i = startIdx; i <= endIdx; i++) {
            result.add(new Vec3(clPoints.get(i)));
        }
    } else {
        // Reverse direction (going backwards along arc)
        for (int i = startIdx; i >= endIdx; i--) {
            result.add(new Vec3(clPoints.get(i)));
        }
    }
    
    return result;
}

/**
 * Check whether any end point of arcA lies within its tube diameter of an
 * element of another arc. Snap the end point to an existing node of that
 * element if within merge tolerance; otherwise create a new node and split
 * the other arc's element at it. Orientation vectors of the affected
 * elements are recalculated.
 */
private void snapArcEndsToOtherArcs(Vector<ArcObjectData> arcDataList,
                                    Vector<Vec3> globalNodes,
                                    Vector<BeamElementData> globalElements,
                                    HashMap<Long, Vector<Integer>> nodeSpatialHash) {
	if (arcDataList == null || arcDataList.isEmpty()) return;

	// Next free element id, from the current global elements
	int currentMaxId = 0;
	for (BeamElementData eTmp : globalElements) if (eTmp.id > currentMaxId) currentMaxId = eTmp.id;
	// Ids for split-off tail elements start above every existing element id.
	int nextElementId = currentMaxId + 1;

	for (ArcObjectData arcA : arcDataList) {
		if (arcA.nodeIds == null || arcA.nodeIds.isEmpty() || arcA.arc == null) continue;
		// An arc end is snapped only if it lies within one full tube diameter of arcA, not its
		// radius, from another arc's element.
		double snapRange = arcA.arc.getTubeDiameter();
		if (snapRange <= 0) continue;
		// Test both endpoints (first and last entries)
		int[] endpointIndices = new int[]{0, arcA.nodeIds.size() - 1};
		for (int epIndex : endpointIndices) {
			if (epIndex < 0 || epIndex >= arcA.nodeIds.size()) continue;
			int endpointNodeId = arcA.nodeIds.get(epIndex);
			if (endpointNodeId <= 0 || endpointNodeId > globalNodes.size()) continue;
			Vec3 endpointPos = globalNodes.get(endpointNodeId - 1);

			// Track best candidate across all other arcs/elements within range
			ArcObjectData bestArcB = null;
			BeamElementData bestElemB = null;
			Vec3 bestClosest = null;
			double bestDist = snapRange;
			double bestT = 0.0;

			for (ArcObjectData arcB : arcDataList) {
				if (arcB == arcA) continue;
				if (arcB.elements == null || arcB.elements.isEmpty()) continue;
				// scan all elements for closest approach
				for (BeamElementData elemB : arcB.elements) {
					if (elemB.node1 <= 0 || elemB.node2 <= 0 || elemB.node1 > globalNodes.size() || elemB.node2 > globalNodes.size()) continue;
					Vec3 p1 = globalNodes.get(elemB.node1 - 1);
					Vec3 p2 = globalNodes.get(elemB.node2 - 1);
					Vec3 seg = p2.minus(p1);
					double segLen2 = seg.dot(seg);
					if (segLen2 < 1e-12) continue;
					Vec3 v = endpointPos.minus(p1);
					// t is the end point's projection onto the element, clamped to 0..1. Example:
					// for element (0,0,0)–(10,0,0) and end (4,0.3,0), t = 0.4, the closest point
					// is (4,0,0) and the distance is 0.3.
					double t = v.dot(seg) / segLen2;
					double tClamped = t;
					if (tClamped < 0.0) tClamped = 0.0;
					else if (tClamped > 1.0) tClamped = 1.0;
					Vec3 candidate = p1.plus(seg.times(tClamped));
					double dist = candidate.distance(endpointPos);
					// bestDist starts at snapRange, so a first candidate at exactly that distance
					// is still accepted.
					if (dist > bestDist) continue;

					boolean better = false;
					if (bestArcB == null) {
						better = true;
					} else {
						// Prefer not cutting too close to endpoints of the element
						double centerBias = Math.abs(tClamped - 0.5);
						double bestCenterBias = Math.abs(bestT - 0.5);
						// Prefer strictly smaller distance; if tie within eps, prefer center of element
						if (dist < bestDist - 1e-6) {
							better = true;
						} else if (Math.abs(dist - bestDist) <= 1e-6 && centerBias < bestCenterBias) {
							better = true;
						}
					}

					if (better) {
						bestDist = dist;
						bestArcB = arcB;
						bestElemB = elemB;
						bestClosest = candidate;
						bestT = tClamped;
					}
				}
			}

			// Nothing matched for this endpoint
			if (bestArcB == null || bestElemB == null || bestClosest == null) continue;

			// Determine whether to snap to existing node or create new node
			Vec3 p1Best = globalNodes.get(bestElemB.node1 - 1);
			Vec3 p2Best = globalNodes.get(bestElemB.node2 - 1);
			double distToNode1 = bestClosest.distance(p1Best);
			double distToNode2 = bestClosest.distance(p2Best);
			Integer snapNodeId;
			// Within nodeMergeTolerance of an element end, that end node is reused and no split
			// follows. Otherwise a new node is forced at the closest point.
			if (distToNode1 < nodeMergeTolerance) {
				snapNodeId = bestElemB.node1;
			} else if (distToNode2 < nodeMergeTolerance) {
				snapNodeId = bestElemB.node2;
			} else {
				snapNodeId = getOrCreateNode(bestClosest, globalNodes, nodeSpatialHash, true);
			}

			if (snapNodeId == null) continue;

			// Replace endpoint occurrences in arcA.nodeIds and in arcA.elements
			arcA.nodeIds.set(epIndex, snapNodeId);
			for (BeamElementData elemA : arcA.elements) {
				if (elemA.node1 == endpointNodeId) elemA.node1 = snapNodeId;
				if (elemA.node2 == endpointNodeId) elemA.node2 = snapNodeId;
			}

			// If snap created a new node on elemB (not at an existing node), split elemB
			if (snapNodeId == bestElemB.node1 || snapNodeId == bestElemB.node2) {
				// We hit an existing topology node on elemB. Just ensure arcA reuses it (done).
			} else {
				// Ensure split won't produce degenerate elements
				double dist1 = p1Best.distance(bestClosest);
				double dist2 = p2Best.distance(bestClosest);
				// If a split would leave a piece shorter than elementMinLength, or 10% of arcB's
				// tube diameter if larger, the split is skipped. arcA's end still points at the
				// new node, which then lies on elemB without being one of its ends.
				double minPieceLength = Math.max(elementMinLength, 0.1 * bestArcB.arc.getTubeDiameter());
				if (dist1 < minPieceLength || dist2 < minPieceLength) {
					// Skip the split, but keep the snapped end point
					continue;
				}

				// Insert split node into arcB centreline
				insertIntersectionIntoArcCenterline(bestArcB, bestElemB.node1, bestElemB.node2, snapNodeId, bestClosest);

				// Create the new continuation element from snapped node to original node2
				BeamElementData newTail = new BeamElementData();
				// The tail gets no orientation node here; enforceOrientationNodes adds one at the
				// end of the build.
				newTail.id = nextElementId++;
				newTail.node1 = snapNodeId;
				newTail.node2 = bestElemB.node2;
				newTail.propertyId = bestElemB.propertyId;
				newTail.partId = bestElemB.partId;
				newTail.sourceArc = bestElemB.sourceArc;
				newTail.orientationVector = calculateBeamOrientation(globalNodes.get(newTail.node1 - 1), globalNodes.get(newTail.node2 - 1));

				// Modify existing elemB to become the head (keep id/object)
				bestElemB.node2 = snapNodeId;
				bestElemB.orientationVector = calculateBeamOrientation(globalNodes.get(bestElemB.node1 - 1), globalNodes.get(bestElemB.node2 - 1));

				// Validate both pieces before accepting
				if (isValidBeamElement(bestElemB, globalNodes) && isValidBeamElement(newTail, globalNodes)) {
					globalElements.add(newTail);
					bestArcB.elements.add(newTail);
				}
			}
		}
	}
}

private int detectAndProcessIntersections(Vector<ArcObjectData> arcDataList, 
                                          Vector<Vec3> globalNodes,
                                          Vector<BeamElementData> globalElements,
                                          HashMap<Long, Vector<Integer>> nodeSpatialHash,
                                          double unitScale,
                                          boolean recordSections) {
    // Splits elements of different arcs where their tubes overlap, and returns the number of new
    // elements. New pieces go into the grid at once, so they can show up as elem2 candidates. They
    // are tested as elem1 only in a later pass.
    System.out.println("Detecting intersections between " + arcDataList.size() + " arc objects");
    
    // Get current max element ID for ID allocation
    int currentMaxId = 0;
    for (BeamElementData e : globalElements) {
        if (e.id > currentMaxId) currentMaxId = e.id;
    }
    int[] elementIdCounter = {currentMaxId + 1};  // next free element id
    
    // Build spatial grid of all elements
    double gridSize = Math.max(globalMaxDiameter * 2.0, 10.0);
    // Cells are at least 10 units wide and at least twice the largest diameter, so most elements
    // cover only a few cells. Different cells can share a key; that only adds candidates, which
    // the distance test below filters out.
    HashMap<Long, Vector<BeamElementData>> elementGrid = buildElementGrid(globalElements, globalNodes, gridSize);
    
    // Track which element pairs we've checked to avoid duplicates
    Set<String> checkedPairs = new HashSet<String>();
    
    // Store new elements created during intersection processing
    Vector<BeamElementData> newElements = new Vector<BeamElementData>();
    
    // Fixed before the loop. globalElements itself does not grow until the end, because new pieces
    // collect in newElements.
    int originalElementCount = globalElements.size();
    
    // Check each element for intersections
    for (int i = 0; i < originalElementCount; i++) {
        BeamElementData elem1 = globalElements.get(i);
        Vec3 p1a = globalNodes.get(elem1.node1 - 1); // Convert to 0-based index
        Vec3 p1b = globalNodes.get(elem1.node2 - 1); // Convert to 0-based index
        
        // Get nearby elements from grid
        double minX = Math.min(p1a.x, p1b.x);
        double maxX = Math.max(p1a.x, p1b.x);
        double minY = Math.min(p1a.y, p1b.y);
        double maxY = Math.max(p1a.y, p1b.y);
        double minZ = Math.min(p1a.z, p1b.z);
        double maxZ = Math.max(p1a.z, p1b.z);
        HashSet<BeamElementData> candidateSet = new HashSet<BeamElementData>();
        // floor, not truncation, so negative coordinates fall in the right cell. This indexing
        // must stay the same as in addElementToGrid and removeElementFromGrid, or lookups miss
        // entries.
        for (long ix = (long)Math.floor(minX/gridSize); ix <= (long)Math.floor(maxX/gridSize); ix++) {
            for (long iy = (long)Math.floor(minY/gridSize); iy <= (long)Math.floor(maxY/gridSize); iy++) {
                for (long iz = (long)Math.floor(minZ/gridSize); iz <= (long)Math.floor(maxZ/gridSize); iz++) {
                    long key = ix * 73856093L ^ iy * 19349663L ^ iz * 83492791L;
                    Vector<BeamElementData> cell = elementGrid.get(key);
                    if (cell != null) candidateSet.addAll(cell);
                }
            }
        }
        Vector<BeamElementData> candidates = new Vector<BeamElementData>(candidateSet);
        
        if (candidates == null) continue;
        
        for (BeamElementData elem2 : candidates) {
            // Skip if same element or same arc
            if (elem1.sourceArc == elem2.sourceArc) continue;
            
            // Create pair key to avoid duplicate checks
            String pairKey = Math.min(elem1.id, elem2.id) + "_" + Math.max(elem1.id, elem2.id);
            // Each unordered element pair is tested once per pass. Ids are unique, so min_max
            // identifies the pair.
            if (checkedPairs.contains(pairKey)) continue;
            checkedPairs.add(pairKey);
            
            Vec3 p2a = globalNodes.get(elem2.node1 - 1); // Convert to 0-based index
            Vec3 p2b = globalNodes.get(elem2.node2 - 1); // Convert to 0-based index
            
            // Find closest points between the two segments
            double[] params = new double[2];
            Vec3[] closestPoints = findClosestPointsBetweenSegments(p1a, p1b, p2a, p2b, params);
            
            double r1 = elem1.sourceArc.arc.getTubeDiameter() / 2.0;
            double r2 = elem2.sourceArc.arc.getTubeDiameter() / 2.0;
            // Tubes overlap when their centrelines come closer than the sum of the radii:
            // diameters of 1.0 and 1.5 give 1.25.
            double threshold = r1 + r2;
            
            // Check if tubes intersect
            if (closestPoints[0].distance(closestPoints[1]) < threshold) {
                // The intersection node goes at the midpoint of the two closest points.
                Vec3 intersectionPoint = closestPoints[0].plus(closestPoints[1]).times(0.5);

                // Don't split the first element when the intersection is too
                // close to one of its endpoints.
                double dist1ToIntersection = p1a.distance(intersectionPoint);
                double dist2ToIntersection = p1b.distance(intersectionPoint);
                // The node below is created, or reused within nodeMergeTolerance, before either
                // split is decided. So it stays in globalNodes even when neither element is split.
                double elem1MinLength = Math.max(elementMinLength, 0.1 * elem1.sourceArc.arc.getTubeDiameter());
                boolean elem1TooShort = (dist1ToIntersection < elem1MinLength ||
                                         dist2ToIntersection < elem1MinLength);

                // Create intersection node (node-topology + graph splits).
                Integer nodeId = getOrCreateNode(intersectionPoint, globalNodes, nodeSpatialHash, false);

                // When requested, record each distinct intersection position
                // with its node id and radius.
                if (recordSections) {
                    // Sections closer together than a fifth of the largest diameter are recorded
                    // once. The stored radius is 1.2 times the larger of the two tube radii.
                    boolean exists = false;
                    for (Vec3 pos : intersectionPositions) {
                        if (pos.distance(intersectionPoint) < (globalMaxDiameter * 0.2)) {
                            exists = true;
                            break;
                        }
                    }
                    if (!exists) {
                        intersectionNodeIds.add(nodeId);
                        intersectionPositions.add(new Vec3(intersectionPoint));
                        intersectionRadii.add(Math.max(r1, r2) * 1.2);
                    }
                }
                
                // Split element1 if intersection is in middle
                if (!elem1TooShort && params[0] > 0.05 && params[0] < 0.95) {
                    // Remember the original endpoint BEFORE we mutate elements
                    int originalNode2 = elem1.node2;

                    // Insert the intersection point into the arc's centerline
                    // between the element's original nodes.
                    insertIntersectionIntoArcCenterline(elem1.sourceArc, elem1.node1, originalNode2, nodeId, intersectionPoint);
                    
                    // Remove element1 from grid before modifying it
                    removeElementFromGrid(elem1, elementGrid, globalNodes, gridSize);
                    
                    // Create new element from intersection to end
                    BeamElementData newElem = new BeamElementData();
                    // elem1 is split only when the closest point lies strictly inside 5–95 % of it
                    // and both pieces reach elementMinLength, or 10 % of its tube diameter if
                    // larger. Its grid entry was removed above
                    // while it still had its old ends, because removeElementFromGrid works out
                    // cells from the current end nodes.
                    newElem.id = elementIdCounter[0]++;
                    newElem.node1 = nodeId;
                    newElem.node2 = elem1.node2;
                    newElem.propertyId = elem1.propertyId;
                    newElem.partId = elem1.partId;
                    newElem.sourceArc = elem1.sourceArc;
                    newElem.orientationVector = calculateBeamOrientation(
                        globalNodes.get(newElem.node1 - 1), globalNodes.get(newElem.node2 - 1)); // Convert to 0-based
                    
                    // Modify existing element to end at intersection
                    elem1.node2 = nodeId;
                    elem1.orientationVector = calculateBeamOrientation(
                        globalNodes.get(elem1.node1 - 1), globalNodes.get(elem1.node2 - 1)); // Convert to 0-based
                    p1b = globalNodes.get(elem1.node2 - 1);
                    
                    // Add modified element back to grid and create orientation node
                    if (isValidBeamElement(elem1, globalNodes)) {
                        addElementToGrid(elem1, elementGrid, globalNodes, gridSize);
                        
                        // Create orientation node for modified elem1
                        if (elem1.orientationVector != null) {
                            double tubeRadius = elem1.sourceArc.arc.getTubeDiameter() / 2.0;
                            double orientOffset = tubeRadius * 1.5;
                            Vec3 elem1OrientPos = globalNodes.get(elem1.node1 - 1)
                                .plus(elem1.orientationVector.times(orientOffset));
                            Integer elem1OrientNodeId = getOrCreateNode(elem1OrientPos, globalNodes, nodeSpatialHash, true);
                            elem1.node3 = elem1OrientNodeId;
                            elem1.orientationNodeCreated = true;
                            elementOrientationNodes.put(elem1.id, elem1OrientNodeId);
                        }
                        
                        // Add new element if valid
                        if (isValidBeamElement(newElem, globalNodes)) {
                            newElements.add(newElem);
                            elem1.sourceArc.elements.add(newElem);
                            addElementToGrid(newElem, elementGrid, globalNodes, gridSize);
                        }
                    }
                }
                
                // Split element2 if intersection is in middle
                if (params[1] > 0.05 && params[1] < 0.95) {
                    // Only split element2 when both resulting fragments meet minimum length.
                    double dist3ToIntersection = p2a.distance(intersectionPoint);
                    double dist4ToIntersection = p2b.distance(intersectionPoint);
                    double elem2MinLength = Math.max(elementMinLength, 0.1 * elem2.sourceArc.arc.getTubeDiameter());
                    if (dist3ToIntersection >= elem2MinLength && dist4ToIntersection >= elem2MinLength) {
                        // Remember the original endpoint BEFORE we mutate elements
                        int originalNode2_2 = elem2.node2;

                        // Insert the node into the second arc's centreline using
                        // the original node ids so we respect segment order.
                        insertIntersectionIntoArcCenterline(elem2.sourceArc, elem2.node1, originalNode2_2, nodeId, intersectionPoint);
                        
                        // Remove element2 from grid before modifying it
                        removeElementFromGrid(elem2, elementGrid, globalNodes, gridSize);
                        
                        // Create new element from intersection to end
                        BeamElementData newElem2 = new BeamElementData();
                        newElem2.id = elementIdCounter[0]++;
                        newElem2.node1 = nodeId;
                        newElem2.node2 = elem2.node2;
                        newElem2.propertyId = elem2.propertyId;
                        newElem2.partId = elem2.partId;
                        newElem2.sourceArc = elem2.sourceArc;
                        newElem2.orientationVector = calculateBeamOrientation(
                            globalNodes.get(newElem2.node1 - 1), globalNodes.get(newElem2.node2 - 1)); // Convert to 0-based
                        
                        // Modify existing element to end at intersection
                        elem2.node2 = nodeId;
                        elem2.orientationVector = calculateBeamOrientation(
                            globalNodes.get(elem2.node1 - 1), globalNodes.get(elem2.node2 - 1)); // Convert to 0-based
                        
                        // Add modified element back to grid and create orientation node
                        if (isValidBeamElement(elem2, globalNodes)) {
                            addElementToGrid(elem2, elementGrid, globalNodes, gridSize);
                            
                            // Create orientation node for modified elem2
                            if (elem2.orientationVector != null) {
                                double tubeRadius2 = elem2.sourceArc.arc.getTubeDiameter() * 0.5;
                                double orientOffset2 = tubeRadius2 * 1.5;
                                Vec3 elem2OrientPos = globalNodes.get(elem2.node1 - 1)
                                    .plus(elem2.orientationVector.times(orientOffset2));
                                Integer elem2OrientNodeId = getOrCreateNode(elem2OrientPos, globalNodes, nodeSpatialHash, true);
                                elem2.node3 = elem2OrientNodeId;
                                elem2.orientationNodeCreated = true;
                                elementOrientationNodes.put(elem2.id, elem2OrientNodeId);
                            }
                            
                            // Add new element if valid
                            if (isValidBeamElement(newElem2, globalNodes)) {
                                addElementToGrid(newElem2, elementGrid, globalNodes, gridSize);
                                
                                // Create orientation node for new elem2
                                if (newElem2.orientationVector != null) {
                                    double tubeRadius2b = newElem2.sourceArc.arc.getTubeDiameter() * 0.5;
                                    double orientOffset2b = tubeRadius2b * 1.5;
                                    Vec3 orientPos2b = globalNodes.get(newElem2.node1 - 1)
                                        .plus(newElem2.orientationVector.times(orientOffset2b));
                                    
                                    Integer orientNodeId2b = getOrCreateNode(orientPos2b, globalNodes, nodeSpatialHash, true);
                                    newElem2.node3 = orientNodeId2b;
                                    newElem2.orientationNodeCreated = true;
                                }
                                
                                newElements.add(newElem2);
                                elem2.sourceArc.elements.add(newElem2);
                            }
                        }
                    }
                }
            }
        }
    }
    
    // Add new elements to global list
    globalElements.addAll(newElements);
    System.out.println("Created " + newElements.size() + " new elements from intersections");
    return newElements.size();
}
    
    
private void addElementToGrid(BeamElementData elem, 
                               HashMap<Long, Vector<BeamElementData>> grid,
                               Vector<Vec3> nodes,
                               double gridSize) {
    // Registers the element in every cell its axis-aligned box touches. Example: with grid 10 and
    // x running from 3 to 25, it goes into cells 0, 1 and 2 along x.
    Vec3 p1 = nodes.get(elem.node1 - 1); // Convert to 0-based
    Vec3 p2 = nodes.get(elem.node2 - 1); // Convert to 0-based
    
    double minX = Math.min(p1.x, p2.x);
    double maxX = Math.max(p1.x, p2.x);
    double minY = Math.min(p1.y, p2.y);
    double maxY = Math.max(p1.y, p2.y);
    double minZ = Math.min(p1.z, p2.z);
    double maxZ = Math.max(p1.z, p2.z);
    
    // Same cell indexing (floor) as the candidate lookup
    for (long ix = (long)Math.floor(minX/gridSize); ix <= (long)Math.floor(maxX/gridSize); ix++) {
        for (long iy = (long)Math.floor(minY/gridSize); iy <= (long)Math.floor(maxY/gridSize); iy++) {
            for (long iz = (long)Math.floor(minZ/gridSize); iz <= (long)Math.floor(maxZ/gridSize); iz++) {
                long key = ix * 73856093L ^ iy * 19349663L ^ iz * 83492791L;
                Vector<BeamElementData> cell = grid.computeIfAbsent(key, k -> new Vector<>());
                cell.add(elem);
            }
        }
    }
}

private Integer getOrCreateNode(Vec3 worldPoint, 
                                Vector<Vec3> globalNodes,
                                HashMap<Long, Vector<Integer>> nodeSpatialHash,
                                boolean forceNew) {
    // 1. Reuse an existing node unless forcing a new one
    Integer existingNodeId = findNodeInNeighborhood(worldPoint, globalNodes, nodeSpatialHash);
    // With forceNew set, the lookup result is ignored and a new node is always added, even on top
    // of an existing one. Every node must be added through here, so that ids stay equal to list
    // position + 1.
    if (existingNodeId != null && !forceNew) {
        return existingNodeId;
    }

    // 2. Create new node
    globalNodes.add(new Vec3(worldPoint));

    // Node ids are 1-based and increase monotonically
    int newId = globalNodeIdCounter++;

    // 3. Register node into correct spatial buckets
    addNodeToSpatialBuckets(worldPoint, newId, nodeSpatialHash);

    return newId;
}

private void addNodeToSpatialBuckets(Vec3 point,
                                     Integer nodeId,
                                     HashMap<Long, Vector<Integer>> nodeSpatialHash) {
    // This must be the same grid size that lookups use. It is set once per build, before any node
    // is created.
    double gridSize = spatialGridSize;

    // 1. Register node at its exact location
    long primaryKey = getSpatialHashKey(point.x, point.y, point.z, gridSize);
    nodeSpatialHash.computeIfAbsent(primaryKey, k -> new Vector<>()).add(nodeId);

    // 2. Also register node in WIDE neighborhood (for grid misalignment protection)
    // This ensures nodes are found even if searching from a slightly different position
    for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Each node goes into 27 cells; together with the 27-cell search, it is found from
                // up to two cells away.
                if (dx == 0 && dy == 0 && dz == 0) continue; // already registered above

                long key = getSpatialHashKey(
                    point.x + dx * gridSize,
                    point.y + dy * gridSize,
                    point.z + dz * gridSize,
                    gridSize
                );
                nodeSpatialHash
                    .computeIfAbsent(key, k -> new Vector<>())
                    .add(nodeId);
            }
        }
    }
}

    private long getSpatialHashKey(double x, double y, double z, double gridSize) {
        // floor keeps cells the same width on both sides of zero. With grid 0.3, x = −0.1 maps to
        // cell −1, while truncation would put it in cell 0 together with x = 0.1.
        long ix = (long)Math.floor(x / gridSize);
        long iy = (long)Math.floor(y / gridSize);
        long iz = (long)Math.floor(z / gridSize);
        long key = ix * 73856093L ^ iy * 19349663L ^ iz * 83492791L;
        return key;
    }
    
    private void removeElementFromGrid(BeamElementData elem, 
                                       HashMap<Long, Vector<BeamElementData>> grid,
                                       Vector<Vec3> nodes,
                                       double gridSize) {
        // This must see the same end positions used when the element was added, or it clears the
        // wrong cells. Cells left empty are removed from the map.
        Vec3 p1 = nodes.get(elem.node1 - 1); // Convert to 0-based
        Vec3 p2 = nodes.get(elem.node2 - 1); // Convert to 0-based
        
        double minX = Math.min(p1.x, p2.x);
        double maxX = Math.max(p1.x, p2.x);
        double minY = Math.min(p1.y, p2.y);
        double maxY = Math.max(p1.y, p2.y);
        double minZ = Math.min(p1.z, p2.z);
        double maxZ = Math.max(p1.z, p2.z);
        
        for (long ix = (long)Math.floor(minX/gridSize); ix <= (long)Math.floor(maxX/gridSize); ix++) {
            for (long iy = (long)Math.floor(minY/gridSize); iy <= (long)Math.floor(maxY/gridSize); iy++) {
                for (long iz = (long)Math.floor(minZ/gridSize); iz <= (long)Math.floor(maxZ/gridSize); iz++) {
                    long key = ix * 73856093L ^ iy * 19349663L ^ iz * 83492791L;
                    Vector<BeamElementData> cell = grid.get(key);
                    if (cell != null) {
                        cell.remove(elem);
                        if (cell.isEmpty()) {
                            grid.remove(key);
                        }
                    }
                }
            }
        }
    }
    
    private boolean isValidBeamElement(BeamElementData element, Vector<Vec3> globalNodes) {
    // Both ids must lie in 1..globalNodes.size(). Minimum length: a diameter of 1.5 with
    // elementMinLength 0.5 gives 0.5, and a diameter of 10 gives 1.0. Elements with no source arc
    // use globalMaxDiameter.
    if (element.node1 <= 0 || element.node2 <= 0) return false;
    if (element.node1 > globalNodes.size() || element.node2 > globalNodes.size()) return false;

    Vec3 p1 = globalNodes.get(element.node1 - 1);
    Vec3 p2 = globalNodes.get(element.node2 - 1);
    double length = p1.distance(p2);

    double tubeDiameter = (element.sourceArc != null && element.sourceArc.arc != null)
        ? element.sourceArc.arc.getTubeDiameter()
        : globalMaxDiameter;

    // Use at least 10% of tube diameter as minimal segment - but at least elementMinLength.
    double minByRadius = Math.max(elementMinLength, 0.1 * tubeDiameter);
    return length >= minByRadius;
}
    
    private Vec3 calculateBeamOrientation(Vec3 p1, Vec3 p2) {
    // Returns a unit vector perpendicular to the beam axis, never null. The reference switches
    // from Y to X when the axis is within about 26° of Y (|y| >= 0.9), which keeps the cross
    // product well away from zero.
    Vec3 beamAxis = p2.minus(p1);
    beamAxis.normalize();

    // Find arbitrary perpendicular vector
    Vec3 perpVector;
    if (Math.abs(beamAxis.y) < 0.9) {
        // Use Y as tentative up vector
        perpVector = new Vec3(0, 1, 0).cross(beamAxis);
    } else {
        // Use X as tentative up vector
        perpVector = new Vec3(1, 0, 0).cross(beamAxis);
    }

    // Safety fallback
    if (perpVector.length() < 1e-10) {
        perpVector = new Vec3(0, 0, 1);
    }

    perpVector.normalize();
    return perpVector;
}
    
    
private HashMap<Long, Vector<BeamElementData>> buildElementGrid(
    Vector<BeamElementData> elements,
    Vector<Vec3> nodes,
    double gridSize) {
    
    HashMap<Long, Vector<BeamElementData>> grid = new HashMap<>();
    
    for (BeamElementData elem : elements) {
        addElementToGrid(elem, grid, nodes, gridSize);
    }
    
    return grid;
}

private Vec3[] findClosestPointsBetweenSegments(
    Vec3 p1, Vec3 p2, Vec3 p3, Vec3 p4, double[] outParams) {
    
    // Finds the closest points between segments p1–p2 and p3–p4. outParams receives s and t in
    // 0..1, the positions along each segment. Example: (0,0,0)–(2,0,0) and (1,−1,1)–(1,1,1) give s
    // = t = 0.5 and the points (1,0,0) and (1,0,1), 1 apart.
    Vec3 d1 = p2.minus(p1);
    Vec3 d2 = p4.minus(p3);
    Vec3 r = p1.minus(p3);
    
    double a = d1.dot(d1); // squared length of segment 1
    double e = d2.dot(d2); // squared length of segment 2
    double f = d2.dot(r);
    
    double s, t;
    
    // Handle zero-length segments
    if (a <= 1e-20 && e <= 1e-20) {
        s = 0.0; t = 0.0;
    } else if (a <= 1e-20) {
        s = 0.0; t = clamp(f / e, 0.0, 1.0);
    } else {
        double c = d1.dot(r);
        if (e <= 1e-20) {
            t = 0.0; s = clamp(-c / a, 0.0, 1.0);
        } else {
            double b = d1.dot(d2);
            double denom = a * e - b * b;
            
            // For parallel segments denom is about zero, so s is set to 0 and t is solved for that
            // point.
            s = (Math.abs(denom) > 1e-20) ? clamp((b * f - c * e) / denom, 0.0, 1.0) : 0.0;
            t = (b * s + f) / e;
            
            // When t leaves 0..1, it is clamped and s is recomputed for the clamped end of the
            // second segment.
            if (t < 0.0) {
                t = 0.0; s = clamp(-c / a, 0.0, 1.0);
            } else if (t > 1.0) {
                t = 1.0; s = clamp((b - c) / a, 0.0, 1.0);
            }
        }
    }
    
    outParams[0] = s;
    outParams[1] = t;
    
    Vec3 c1 = p1.plus(d1.times(s));
    Vec3 c2 = p3.plus(d2.times(t));
    
    return new Vec3[]{c1, c2};
}

    // Clamp utility method
    private static double clamp(double v, double min, double max) {
        if (v < min) return min;
        if (v > max) return max;
        return v;
    }
    
    private Integer findNodeInNeighborhood(
    Vec3 point,
    Vector<Vec3> globalNodes,
    HashMap<Long, Vector<Integer>> nodeSpatialHash) {

    // Returns the first node found within nodeMergeTolerance in bucket order, not necessarily the
    // nearest. Ids outside 1..globalNodes.size() are skipped.
    double gridSize = spatialGridSize;

    // Search WIDE grid (27 neighbors)
    for (int dx = -1; dx <= 1; dx++) {
        for (int dy = -1; dy <= 1; dy++) {
            for (int dz = -1; dz <= 1; dz++) {

                long key = getSpatialHashKey(
                    point.x + dx * gridSize,
                    point.y + dy * gridSize,
                    point.z + dz * gridSize,
                    gridSize
                );

                Vector<Integer> bucket = nodeSpatialHash.get(key);
                if (bucket == null) continue;

                for (int nodeId : bucket) {
                    if (nodeId <= 0 || nodeId > globalNodes.size()) continue;

                    Vec3 existingNode = globalNodes.get(nodeId - 1);
                    if (existingNode.distance(point) < nodeMergeTolerance) {
                        return nodeId;
                    }
                }
            }
        }
    }

    return null;
}
    
    public static ObjectInfo addLine(ADSWindow window, Vector<Vec3> points,
            String name) {
        // Fewer than two points returns null and adds nothing. All smoothness values are 0 and the
        // coordinates are the identity, so the points act as world positions. The object is added
        // through an undo record.
        if (points.size() < 2) {
        	return null;
        }
        
        Vec3[] vertex;
        float[] smooth;
        
        // first build a spline using the original points
        smooth = new float[ points.size() ];
        for ( int i = 0; i < points.size(); i++ ) {
        	smooth[ i ] = (float) 0;
        }
        
        vertex = new Vec3[ points.size() ];
        for ( int i = 0; i < points.size(); i++ ) {
        	vertex[ i ] = points.elementAt( i );
        }
        
        Curve theCurve = new Curve(vertex, smooth, 0, false);  //create spline
        CoordinateSystem coords =  new CoordinateSystem( );
        
        ObjectInfo info = new ObjectInfo(theCurve, coords, "Line " + name);
        
        UndoRecord undo =  new UndoRecord(window, false);  //record undo
        
        window.addObject(info, undo);  //add object
        
        return info;
        
    }
    
    public static ObjectInfo addArcObject(ADSWindow window, Vector<Vec3> points,
    		double diameter, double wall,
            String name) {
    	
        // Fewer than two points returns null and adds nothing. With identity coordinates the
        // points act as world positions, and the object is added through an undo record.
        if (points.size() < 2) {
        	return null;
        }
        
        Vec3[] vertex;
        float[] smooth;
        
        // smoothness values for the points
        smooth = new float[ points.size() ];
        for ( int i = 0; i < points.size(); i++ ) {
        	smooth[ i ] = (float) 0;
        }
        
        vertex = new Vec3[ points.size() ];
        for ( int i = 0; i < points.size(); i++ ) {
        	vertex[ i ] = points.elementAt( i );
        }
        
        //Build arc path
        ArcObject theArc = new ArcObject( vertex, smooth, 0, false );
        //Set object scene
        theArc.setScene(  window.getScene() );
        theArc.setTubeDiameter( diameter );
        theArc.setTubeWall( wall );
        
        
        CoordinateSystem coords =  new CoordinateSystem( );
        
        ObjectInfo info = new ObjectInfo( theArc, coords, "Arc " + name );
        
        UndoRecord undo = new UndoRecord(window, false);  //record undo

        window.addObject(info, undo);  //add object
        
        return info;
        
    }
    
    // ---- Triangulation advisor data ----

public static class TriangulationSuggestion {
    public int node1;              // 1-based global node id
    public int node2;              // 1-based global node id
    /**
     * When the suggestion comes from fallbackBraceSuggestion, this holds that method's heuristic
     * score instead.
     */
    public double deltaScore;      // Δ triangulation score

    public TriangulationSuggestion(int n1, int n2, double delta) {
        this.node1 = n1;
        this.node2 = n2;
        this.deltaScore = delta;
    }
}

// ---- Triangulation advisor ----

    // node pairs already suggested, and node pairs marked invalid
    private final HashSet<String> triangulationSuggestionHistory = new HashSet<>();
    /**
     * Both sets hold nodePairKey strings. A graph rebuild does not clear them; only the two reset
     * methods do.
     */
    private final HashSet<String> invalidNodePairHistory = new HashSet<>();

/**
 * Order-independent key for a node pair, from positions quantised by the merge tolerance.
 */
private String nodePairKey(Vec3 a, Vec3 b) {
    // Keys come from positions, not ids, so they stay comparable across graph rebuilds, which
    // renumber nodes from 1. Coordinates are rounded to multiples of nodeMergeTolerance: with a
    // tolerance of 0.02, x = 1.23 gives round(61.5) = 62. Two points closer than the tolerance can
    // still fall either side of a rounding boundary and get different keys. Stored keys match only
    // while the tolerance is unchanged, and each build sets it again from the largest tube
    // diameter. The 1e-6 floor keeps the division finite.
    double snap = Math.max(1e-6, nodeMergeTolerance);

    long ax = quantize(a.x, snap);
    long ay = quantize(a.y, snap);
    long az = quantize(a.z, snap);
    long bx = quantize(b.x, snap);
    long by = quantize(b.y, snap);
    long bz = quantize(b.z, snap);

    String ka = ax + "," + ay + "," + az;
    String kb = bx + "," + by + "," + bz;

    // Putting the smaller string first makes the key the same whichever order a and b are passed
    // in.
    return (ka.compareTo(kb) <= 0) ? (ka + "_" + kb) : (kb + "_" + ka);
}

private long quantize(double v, double snap) {
    return Math.round(v / snap); // stable grouping by merge tolerance
}

/**
 * Builds undirected adjacency by node id. Elements with a non-positive end are skipped; ids are
 * not checked against the node count.
 */
private static HashMap<Integer, HashSet<Integer>> buildAdjacency(BeamGraph bg) {
    HashMap<Integer, HashSet<Integer>> adj = new HashMap<>();
    if (bg == null || bg.elements == null) return adj;

    for (BeamElementData e : bg.elements) {
        if (e == null) continue;
        int a = e.node1;
        int b = e.node2;
        if (a <= 0 || b <= 0) continue;

        adj.computeIfAbsent(a, k -> new HashSet<>()).add(b);
        adj.computeIfAbsent(b, k -> new HashSet<>()).add(a);
    }
    return adj;
}

/**
 * Counts nodes adjacent to both a and b, looping over the smaller set. Returns 0 when either node
 * has no element.
 */
private static int commonNeighborCount(HashMap<Integer, HashSet<Integer>> adj, int a, int b) {
    HashSet<Integer> sa = adj.get(a);
    HashSet<Integer> sb = adj.get(b);
    if (sa == null || sb == null) return 0;

    // iterate smaller set
    if (sa.size() > sb.size()) {
        HashSet<Integer> tmp = sa; sa = sb; sb = tmp;
    }

    int count = 0;
    for (Integer n : sa) {
        if (sb.contains(n)) count++;
    }
    return count;
}

/**
 * Heuristic brace choice. Among node pairs that are not directly joined, not blocked and not too
 * short, it picks the pair with the most shared neighbours, then the shorter one. Ids run over
 * every entry of bg.nodes, orientation nodes included. Example: two pairs that each share one
 * neighbour, at lengths 2 and 3, score 998 and 997, so the first wins. A pair with one shared
 * neighbour beats a pair with none unless it is more than 1000 units longer.
 */
private TriangulationSuggestion fallbackBraceSuggestion(BeamGraph bg, Set<String> blockedPairs) {
    // Needs at least three nodes. Returns null when every pair is joined, blocked or shorter than
    // elementMinLength.
    if (bg == null || bg.nodes == null || bg.nodes.size() < 3) return null;

    HashMap<Integer, HashSet<Integer>> adj = buildAdjacency(bg);
    int n = bg.nodes.size();

    TriangulationSuggestion best = null;
    double bestScore = -1e300;

    for (int i = 1; i <= n; i++) {
        for (int j = i + 1; j <= n; j++) {
            // skip existing direct edge
            HashSet<Integer> si = adj.get(i);
            if (si != null && si.contains(j)) continue;

            Vec3 a = bg.nodes.elementAt(i - 1);
            Vec3 b = bg.nodes.elementAt(j - 1);

            String key = nodePairKey(a, b);
            if (blockedPairs != null && blockedPairs.contains(key)) continue;

            double dist = a.distance(b);
            if (dist < elementMinLength) continue; // still enforce real tube minimum

            int common = commonNeighborCount(adj, i, j);

            // Prefer nodes that already share neighbors (creates triangles), then prefer shorter brace
            double score = (common * 1000.0) - dist;

            if (best == null || score > bestScore) {
                bestScore = score;
                best = new TriangulationSuggestion(i, j, score);

                best.node1 = i;
                best.node2 = j;
                best.deltaScore = score;
            }
        }
    }

    return best;
}

/**
 * Keys are position-based, so this set can be checked against the two history sets, which outlive
 * the graph their keys came from.
 */
private HashSet<String> buildExistingBeamPairSet(BeamGraph bg) {
    HashSet<String> set = new HashSet<>();
    if (bg == null || bg.elements == null || bg.nodes == null) return set;

    for (BeamElementData e : bg.elements) {
        if (e == null) continue;
        if (e.node1 <= 0 || e.node2 <= 0) continue;
        if (e.node1 > bg.nodes.size() || e.node2 > bg.nodes.size()) continue;

        Vec3 a = bg.nodes.elementAt(e.node1 - 1);
        Vec3 b = bg.nodes.elementAt(e.node2 - 1);
        set.add(nodePairKey(a, b));
    }
    return set;
}

// -------------------- registration (call when something is known-bad) --------------------

/**
 * Mark a node pair as invalid (so we will never propose it again),
 * even if it currently has no beam elements.
 */
public void markNodePairInvalid(int node1, int node2, BeamGraph bg) {
    // A null graph or ids outside 1..nodes.size() are ignored without any message.
    if (bg == null || bg.nodes == null) return;
    if (node1 <= 0 || node2 <= 0) return;
    if (node1 > bg.nodes.size() || node2 > bg.nodes.size()) return;

    Vec3 a = bg.nodes.elementAt(node1 - 1);
    Vec3 b = bg.nodes.elementAt(node2 - 1);
    invalidNodePairHistory.add(nodePairKey(a, b));
}

/**
 * Convenience version if you already have Vec3 positions of the two candidate nodes.
 */
public void markNodePairInvalid(Vec3 a, Vec3 b) {
    if (a == null || b == null) return;
    invalidNodePairHistory.add(nodePairKey(a, b));
}

/**
 * Clears all suggestion and rejection memory so that improvements can be
 * found again against new geometry.
 */
public void resetTriangulationHistories() {
    triangulationSuggestionHistory.clear();
    invalidNodePairHistory.clear();
}

/**
 * Same behavior as resetTriangulationHistories().
 */
public void resetTriangulationSuggestionHistory() {
    triangulationSuggestionHistory.clear();
    invalidNodePairHistory.clear();
}

/**
 * Best place to add an (imaginary) additional element without EVER
 * registering it as a real beam: we only simulate adding it, score the
 * difference, and report the improvement in triangulation.
 *
 * Uses STRUCTURAL nodes (nodes that are used by at least one beam
 * element) and checks for whether a pair of nodes is already connected
 * directly by an element.
 *
 * @param bg BeamGraph with global nodes, elements and arcs
 * @return suggestion for best node pair, or null if none improve the score
 */
public TriangulationSuggestion suggestBestTriangulationElement(BeamGraph bg) {
    // Tries every pair of structural nodes that no element joins directly, and rescores the whole
    // graph for each pair. Cost therefore grows with nodes² × elements. Only nodes at element ends
    // are candidates, so a node3 entry is considered only if some element also ends there. Returns
    // the largest positive delta. On equal deltas, the pair met first in HashSet order is kept.
    if (bg == null || bg.nodes == null || bg.nodes.isEmpty()) return null;
    if (bg.elements == null || bg.elements.isEmpty()) return null;

    Vector<Vec3> nodes = bg.nodes;
    Vector<BeamElementData> elements = bg.elements;

    // 1) Current triangulation score (based on existing STRUCTURAL topology)
    double baseScore = computeTriangulationScore(bg);

    // 2) Collect STRUCTURAL nodes & existing edge pairs (by id)
    HashSet<Integer> structuralNodes = new HashSet<Integer>();
    HashSet<String> existingEdges = new HashSet<String>();
    int maxElementId = 0;

    for (BeamElementData e : elements) {
        if (e == null) continue;
        if (e.id > maxElementId) maxElementId = e.id;

        int a = e.node1;
        int b = e.node2;

        if (a > 0) structuralNodes.add(a);
        if (b > 0) structuralNodes.add(b);

        if (a > 0 && b > 0) {
            int i = Math.min(a, b);
            int j = Math.max(a, b);
            existingEdges.add(i + "_" + j);
        }
    }

    if (structuralNodes.isEmpty() || structuralNodes.size() < 2) {
        return null;
    }

    Integer[] nodeArray = structuralNodes.toArray(new Integer[0]);

    TriangulationSuggestion best = null;

    for (int idxA = 0; idxA < nodeArray.length; idxA++) {
        int a = nodeArray[idxA];
        if (a <= 0 || a > nodes.size()) continue;
        Vec3 pa = nodes.get(a - 1);

        for (int idxB = idxA + 1; idxB < nodeArray.length; idxB++) {
            int b = nodeArray[idxB];
            if (b <= 0 || b > nodes.size()) continue;

            // skip if pair already directly connected by an element
            int i = Math.min(a, b);
            int j = Math.max(a, b);
            String pairKey = i + "_" + j;
            if (existingEdges.contains(pairKey)) continue;

            Vec3 pb = nodes.get(b - 1);
            double length = pa.distance(pb);
            // Candidates shorter than elementMinLength are skipped; validateMeshForExport warns
            // about real elements below the same length.
            if (length < elementMinLength) continue;

            // 3) Build temporary (imaginary) elements list: existing + 1 new edge
            Vector<BeamElementData> tempElements =
                new Vector<BeamElementData>(elements.size() + 1);
            // The candidate goes into a copy of the element list, so bg is never changed. The node
            // list and arc list are shared with the temporary graph, not copied.
            tempElements.addAll(elements);

            // computeTriangulationScore reads only node1 and node2, so the other fields just hold
            // neutral values.
            BeamElementData candidate = new BeamElementData();
            candidate.id = maxElementId + 1;
            candidate.node1 = a;
            candidate.node2 = b;
            candidate.node3 = -1;
            candidate.propertyId = 0;
            candidate.partId = 0;
            candidate.sourceArc = null;
            candidate.orientationVector = null;

            tempElements.add(candidate);

            // 4) Score with candidate added
            BeamGraph candidateGraph = new BeamGraph(nodes, tempElements, bg.arcs);
            double newScore = computeTriangulationScore(candidateGraph);

            double delta = newScore - baseScore;
            if (delta > 0.0) {
                if (best == null || delta > best.deltaScore) {
                    best = new TriangulationSuggestion(a, b, delta);
                }
            }
        }
    }

    return best;
}

// Choose best brace, skipping blocked node pairs (existing elements, earlier suggestions, invalid pairs).
private TriangulationSuggestion suggestBestTriangulationElement(BeamGraph bg, Set<String> blockedPairs) {
    // Only the single best scored pair is checked against blockedPairs. If that pair is blocked,
    // the rest of the scored ranking is not searched, and the heuristic fallback is used instead.
    // On that path, deltaScore holds the fallback's heuristic score, not a score difference.
    TriangulationSuggestion s = suggestBestTriangulationElement(bg);
    if (s != null && bg != null && bg.nodes != null && s.node1 > 0 && s.node2 > 0
            && s.node1 <= bg.nodes.size() && s.node2 <= bg.nodes.size()) {

        Vec3 a = bg.nodes.elementAt(s.node1 - 1);
        Vec3 b = bg.nodes.elementAt(s.node2 - 1);
        String key = nodePairKey(a, b);

        if (blockedPairs == null || !blockedPairs.contains(key)) {
            return s;
        }
    }

    // fallback: structural brace suggestion (exact Δ not computed)
    return fallbackBraceSuggestion(bg, blockedPairs);
}
// -------------------- triangulation scoring helpers --------------------


/**
 * Compute a simple triangulation / mesh-quality score for a beam graph.
 * Higher = better connectivity, more closed loops, nicer triangles.
 *
 * This uses only STRUCTURAL nodes (nodes used by at least one element).
 *
 * Components:
 *  - Graph cycles via edges vs nodes → "loop" freedom
 *  - Local triangulation (fraction of edges participating in a triangle)
 *  - Average node degree (penalise too many loose ends)
 *  - Equilateral-ness of triangles (sides as equal as possible)
 */
public double computeTriangulationScore(BeamGraph bg) {
    // Scores a beam graph from 0 to 10000 by its topology and triangle shapes. Only node1 and
    // node2 of each element are read, so node3, sourceArc and orientation data have no effect.
    // Worked example: one equilateral triangle of three elements has 3 nodes, 3 edges and 1
    // component, so 1 loop and cycleScore 1/4. Its triangleScore is 1, average degree 2 gives
    // degreeScore 1/3, and no node is dangling. That makes 0.4 + 0.0667 + 0.1 = 0.5667, returned
    // as about 5667.
    if (bg == null || bg.nodes == null || bg.nodes.isEmpty()) return 0.0;
    if (bg.elements == null || bg.elements.isEmpty()) return 0.0;

    Vector<Vec3> nodes = bg.nodes;
    Vector<BeamElementData> elements = bg.elements;

    // --- 1. Collect STRUCTURAL nodes (used by elements) ---

    HashSet<Integer> structuralNodes = new HashSet<Integer>();
    for (BeamElementData e : elements) {
        if (e.node1 > 0) structuralNodes.add(e.node1);
        if (e.node2 > 0) structuralNodes.add(e.node2);
    }

    int nodeCount = structuralNodes.size();
    if (nodeCount == 0) return 0.0;

    // --- 2. Build adjacency list + edge lengths (STRUCTURAL only) ---

    // node -> neighbours
    HashMap<Integer, Vector<Integer>> adjacency = new HashMap<Integer, Vector<Integer>>();

    // edge key "a_b" (sorted) -> length
    HashMap<String, Double> edgeLength = new HashMap<String, Double>();

    // edge key -> number of triangles using the edge
    HashMap<String, Integer> edgeTriangleCount = new HashMap<String, Integer>();

    for (BeamElementData e : elements) {
        int a = e.node1;
        int b = e.node2;
        // Elements with an end id outside 1..nodes.size() are left out of the adjacency and edge
        // maps. Their end ids still count in nodeCount, because structuralNodes was filled before
        // this check.
        if (a <= 0 || b <= 0) continue;
        if (a > nodes.size() || b > nodes.size()) continue;

        // adjacency (undirected)
        adjacency.computeIfAbsent(a, k -> new Vector<Integer>()).add(b);
        adjacency.computeIfAbsent(b, k -> new Vector<Integer>()).add(a);

        Vec3 pa = nodes.get(a - 1);
        Vec3 pb = nodes.get(b - 1);
        double len = pa.distance(pb);

        int i = Math.min(a, b);
        int j = Math.max(a, b);
        String key = i + "_" + j;

        // Two elements joining the same pair of nodes share one edge key, so a doubled element
        // adds nothing to totalEdges. Its repeated neighbour entry is removed below.
        edgeLength.put(key, len);
        edgeTriangleCount.putIfAbsent(key, 0);
    }

    // De-duplicate neighbours, sort once for determinism / binarySearch
    int totalEdges = 0;
    double totalDegree = 0.0;
    int danglingNodes = 0;

    for (Integer nid : structuralNodes) {
        Vector<Integer> neigh = adjacency.get(nid);
        if (neigh == null) {
            danglingNodes++;
            continue;
        }
        // Neighbour lists must be free of duplicates and sorted. Duplicates would inflate the
        // degree, and the triangle search below uses binarySearch on neighborsJ.
        HashSet<Integer> uniq = new HashSet<Integer>(neigh);
        neigh.clear();
        neigh.addAll(uniq);
        Collections.sort(neigh);

        int deg = neigh.size();
        totalDegree += deg;
        // A node of degree 0 or 1 counts as dangling. A structural node with no adjacency entry,
        // because all its elements were out of range, is counted once above and skipped here.
        if (deg <= 1) danglingNodes++;
    }

    double avgDegree = (nodeCount > 0) ? (totalDegree / nodeCount) : 0.0;
    totalEdges = edgeLength.size();

    // --- 3. Triangles + loops ---

    // Connected components on STRUCTURAL graph
    int components = 0;
    HashSet<Integer> visited = new HashSet<Integer>();
    for (Integer nid : structuralNodes) {
        if (visited.contains(nid)) continue;
        components++;

        // DFS
        Vector<Integer> stack = new Vector<Integer>();
        stack.add(nid);
        visited.add(nid);

        while (!stack.isEmpty()) {
            int cur = stack.remove(stack.size() - 1);
            Vector<Integer> neigh = adjacency.get(cur);
            if (neigh == null) continue;
            for (Integer nb : neigh) {
                if (!visited.contains(nb)) {
                    visited.add(nb);
                    stack.add(nb);
                }
            }
        }
    }

    // Independent loops = edges − nodes + components. Example: a square with one diagonal has 5
    // edges, 4 nodes and 1 component, so it has 2 loops.
    int cycles = totalEdges - nodeCount + components; // number of independent loops
    // Any graph without a loop scores 0, whatever its degree and dangling terms. So a brace that
    // closes the first loop always gives a positive delta.
    if (cycles <= 0) {
        // pure tree → no triangulation
        return 0.0;
    }

    // Normalised “loops” metric: rough upper bound ~ (nodeCount + 1)
    double cycleScore = clamp((double) cycles / (nodeCount + 1), 0.0, 1.0);

    // Triangle detection & quality (sum of “equilateral-ness”)
    double triangleEquilateralSum = 0.0;
    int triangleCount = 0;

    for (Map.Entry<Integer, Vector<Integer>> entry : adjacency.entrySet()) {
        int i = entry.getKey();
        Vector<Integer> neighborsI = entry.getValue();
        if (neighborsI == null || neighborsI.isEmpty()) continue;

        // iterate over pairs (j, k) in neighbours of i
        for (int n = 0; n < neighborsI.size(); n++) {
            int j = neighborsI.get(n);
            // Each triangle is counted once, from its smallest id i, with i < j < k. neighborsI is
            // sorted, so these two checks skip the other orderings of the same three nodes.
            if (j <= i) continue; // avoid duplicate, ensure i < j

            Vector<Integer> neighborsJ = adjacency.get(j);
            if (neighborsJ == null || neighborsJ.isEmpty()) continue;

            for (int m = 0; m < neighborsI.size(); m++) {
                int k = neighborsI.get(m);
                if (k <= j) continue; // ensure j < k

                // check j-k exists
                if (Collections.binarySearch(neighborsJ, Integer.valueOf(k)) >= 0) {
                    int a = i;
                    int b = j;
                    int c = k;

                    String eAB = Math.min(a, b) + "_" + Math.max(a, b);
                    String eBC = Math.min(b, c) + "_" + Math.max(b, c);
                    String eAC = Math.min(a, c) + "_" + Math.max(a, c);

                    Double lab = edgeLength.get(eAB);
                    Double lbc = edgeLength.get(eBC);
                    Double lac = edgeLength.get(eAC);
                    if (lab == null || lbc == null || lac == null) continue;

                    // Found a triangle a-b-c
                    double Lmin = Math.min(lab, Math.min(lbc, lac));
                    double Lmax = Math.max(lab, Math.max(lbc, lac));
                    if (Lmax <= 1e-9) continue; // purely degenerate

                    // Example: sides 3, 4 and 5 give 3/5 = 0.6, and an equilateral triangle gives
                    // 1.
                    double equi = Lmin / Lmax; // 1.0 = equilateral, 0.0 = very unequal
                    triangleEquilateralSum += equi;
                    triangleCount++;

                    // mark triangle edges for coverage metric
                    edgeTriangleCount.put(eAB, edgeTriangleCount.get(eAB) + 1);
                    edgeTriangleCount.put(eBC, edgeTriangleCount.get(eBC) + 1);
                    edgeTriangleCount.put(eAC, edgeTriangleCount.get(eAC) + 1);
                }
            }
        }
    }

    double avgEquilateral = 0.0;
    if (triangleCount > 0) {
        avgEquilateral = triangleEquilateralSum / triangleCount;
    }

    // Triangulation coverage = fraction of edges that participate in at least one triangle
    int triangleEdges = 0;
    for (Map.Entry<String, Integer> entry : edgeTriangleCount.entrySet()) {
        if (entry.getValue().intValue() > 0) triangleEdges++;
    }

    // Example: in a square with one diagonal all 5 edges lie in one of its two triangles, so the
    // fraction is 1. A plain square has no triangle and gets 0 here.
    double triangleEdgeFraction = (totalEdges > 0) ? (triangleEdges / (double) totalEdges) : 0.0;

    // --- 4. Triangle, degree and dangling node terms ---

    double triangleScore = avgEquilateral * triangleEdgeFraction;

    // Degree score: grows linearly from average degree 1 to 4, clamped to 0..1
    double degreeScore = (avgDegree - 1.0) / 3.0;   // 1→0, 2→1/3, 3→2/3, 4→1
    degreeScore = clamp(degreeScore, 0.0, 1.0);

    // Penalise dangling (degree ≤1) nodes a bit
    double danglingFraction = (double) danglingNodes / Math.max(1, nodeCount);
    

    // --- 5. Combine into final score [0..1], scaled by 10000 ---

    double score =
        0.4 * triangleScore +      // how many edges and how nice triangles are
        0.2 * degreeScore -        // average degree (0..1)
        0.2 * danglingFraction +   // penalise loose ends (0..1)
        0.4 * cycleScore;          // having real loops (0..1)

    // The positive weights add up to 1.0, so the score only goes outside 0..1 at the low end, when
    // the dangling penalty outweighs the other terms.
    score = clamp(score, 0.0, 1.0);
    score = score * 10000;
    return score;
    
}

    public int getTubeOnSceneMeshCollisionCount(ObjectInfo info) {
		
    	// Counts crossings between the edges of the tube's section meshes and sceneFaces, which
    	// must already be filled. An edge that crosses two faces counts twice. The collisions
    	// field is reset, then returned.
    	this.collisions = 0;
    	
    	LayoutModeling layoutModeling = new LayoutModeling();
		
		long startFrom = System.currentTimeMillis();
		
		double tubeCollisionCount = 0.0;
		
		ArcObject arc = (ArcObject) info.getObject();
		
		boolean auxSelectedOnly = true;
		Vector<ObjectInfo> tubeGeometry = arc.getTubeGeometry( info, auxSelectedOnly );
    	
    	//per tube section ( 2 to end - 1 ) test each mesh edge against each scene face
    	for ( int j = 1; j < tubeGeometry.size() - 1; j++ ) {
    		
    		ObjectInfo part = tubeGeometry.elementAt( j );
    		part.getObject();
    		
            BoundingBox tubeSectionBound = part.getTranslatedBounds();
    		
    		//each face in the scene
    		for ( int f = 0; f < sceneFaces.size(); f++ ) {
    			
    			FaceContainer face =  sceneFaces.elementAt( f ); 
    			
    			//Skip faces of the part itself, and faces whose bounds don't meet the tube section
    			if ( !( ( face.info.getId() != part.getId() )
    					&& face.bounds.intersects( tubeSectionBound ) ) ) {
    				continue;
    			} 
    			
    			CoordinateSystem objectCS = layoutModeling.getCoords( part );
    			
    			if ( part.getObject().canConvertToTriangleMesh() != 0 ) {
    				
    				TriangleMesh triangleMesh = null;
    				
    				
    				//Get the triangle mesh for the object
    				triangleMesh = part.getObject().convertToTriangleMesh( 9999999d );

    				
    				if ( triangleMesh != null ) {
    					
    					MeshVertex[] objectVerts = triangleMesh.getVertices();
    					
    					TriangleMesh.Edge[] objectEdges = triangleMesh.getEdges();
    					
    					//each edge in the object
    					for (int ce = 0; ce < objectEdges.length; ce++) {
    						
    						TriangleMesh.Edge objectEdge = objectEdges[ ce ];
    						
    						//Check edge against mesh face
    						Vec3 vec1 = new Vec3( objectVerts[ objectEdge.v1 ].r);
    						Vec3 vec2 = new Vec3( objectVerts[ objectEdge.v2 ].r);
    						
    						Mat4 mat4 = objectCS.duplicate().fromLocal();
    		    			mat4.transform( vec1 );
    		    			mat4.transform( vec2 );
    		    			
    						BoundingBox edgeBounds = new BoundingBox( vec1, vec2 );
    						
        					if (
        							face.info.getId() != part.getId()
        							&& face.bounds.intersects( edgeBounds )
        						) {
    						
        							// The bounds tests above mean the Intersect2 check runs only
        							// on edge–face pairs whose boxes overlap.
        							if ( Intersect2.intersects( vec1, vec2, face.vertA, face.vertB, face.vertC ) ) {
        								this.collisions = this.collisions + 1;
        								tubeCollisionCount = tubeCollisionCount + 1;
        							}
        							
        						}
    	    				
    					} 
				  	} 
    				
				}
			}
    	}
    	
    	
    	long currTime = System.currentTimeMillis();
		
		long timeElapsed = currTime - startFrom;
		
		
    	
		return this.collisions;
    	
    }
    
    
}
