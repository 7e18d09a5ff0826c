/*
 * Asks the user which views to capture, then renders each chosen view of the scene to a PNG file
 * on a daemon worker thread. For every view the worker switches the viewer to render mode 3, aims
 * it at the bounds of the visible geometry or of the selection, and tries a grid of studio
 * lighting settings on small sample captures. It keeps the best-scoring setting and then writes a
 * capture at twice the viewport size. All viewer changes go through runOnEdt, so they run on the
 * Swing event thread while the worker waits. The viewer's own settings are recorded before the
 * first view and put back at the end or after a failure.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Light;
import brinetro.object.ObjectInfo;
import brinetro.object.SceneCamera;
import brinetro.ui.ProgressDialog;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class PatentDrawingCaptureDialog
{
  private final ADSWindow window;
  private final Scene scene;
  private final ViewerCanvas view;
  private final Component parent;
  /**
   * Created in createPanel; selectedViews and showDialog read them, so the panel must be built
   * before either runs.
   */
  private JCheckBox frontBox;
  private JCheckBox backBox;
  private JCheckBox leftBox;
  private JCheckBox rightBox;
  private JCheckBox topBox;
  private JCheckBox perspectiveBox;
  private JCheckBox selectionBox;

  public PatentDrawingCaptureDialog(ADSWindow window)
  {
    this.window = window;
    this.scene = window.getScene();
    this.view = window.getView();
    this.parent = window.getComponent();
  }

  public void showDialog()
  {
    if (this.scene == null || this.view == null)
    {
      this.showError("Scene not loaded.");
      return;
    }

    // Output files go under the scene directory, so a scene with no directory cannot be captured.
    if (this.scene.getDirectory() == null)
    {
      this.showError("Save or load a Project before capturing patent drawings.");
      return;
    }

    JPanel panel = this.createPanel();
    int result = JOptionPane.showConfirmDialog(this.parent, panel, "Patent Drawing Capture", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (result != JOptionPane.OK_OPTION)
      return;

    ArrayList<CaptureView> captureViews = this.selectedViews();
    if (captureViews.isEmpty())
    {
      this.showError("Select at least one view to capture.");
      return;
    }

    File outputDir = this.defaultOutputDir();
    // The selection checkbox is read here on the calling thread, before the worker starts.
    this.startCapture(captureViews, outputDir, this.selectionBox.isSelected());
  }

  private JPanel createPanel()
  {
    JPanel panel = new JPanel(new BorderLayout(8, 8));
    JPanel viewPanel = new JPanel(new GridLayout(0, 2, 8, 4));
    this.frontBox = new JCheckBox("Front", true);
    this.backBox = new JCheckBox("Back", true);
    this.leftBox = new JCheckBox("Left", true);
    this.rightBox = new JCheckBox("Right", true);
    this.topBox = new JCheckBox("Top", true);
    this.perspectiveBox = new JCheckBox("Perspective", true);
    viewPanel.add(this.frontBox);
    viewPanel.add(this.backBox);
    viewPanel.add(this.leftBox);
    viewPanel.add(this.rightBox);
    viewPanel.add(this.topBox);
    viewPanel.add(this.perspectiveBox);
    this.selectionBox = new JCheckBox("Use selection when available", false);
    panel.add(viewPanel, BorderLayout.NORTH);
    panel.add(this.selectionBox, BorderLayout.CENTER);
    panel.setPreferredSize(new Dimension(340, 105));
    return panel;
  }

  /**
   * For a scene named "bracket v2.scene", baseName gives "bracket_v2", and files go to the scene
   * directory's bracket_v2/patent folder.
   */
  private File defaultOutputDir()
  {
    String projectName = this.baseName(this.scene.getName());
    return new File(new File(this.scene.getDirectory(), projectName), "patent");
  }

  /**
   * List order is capture order; the orientation numbers are passed straight to setOrientation,
   * and the perspective entry's orientation is never used because prepareView takes its
   * perspective branch.
   */
  private ArrayList<CaptureView> selectedViews()
  {
    ArrayList<CaptureView> views = new ArrayList<CaptureView>();
    if (this.frontBox.isSelected())
      views.add(new CaptureView("front", 0, false));
    if (this.backBox.isSelected())
      views.add(new CaptureView("back", 1, false));
    if (this.leftBox.isSelected())
      views.add(new CaptureView("left", 2, false));
    if (this.rightBox.isSelected())
      views.add(new CaptureView("right", 3, false));
    if (this.topBox.isSelected())
      views.add(new CaptureView("top", 4, false));
    if (this.perspectiveBox.isSelected())
      views.add(new CaptureView("perspective", Integer.MAX_VALUE, true));
    return views;
  }

  private void startCapture(final ArrayList<CaptureView> captureViews, final File outputDir, final boolean selectionOnly)
  {
    final ProgressDialog progress = new ProgressDialog("Patent Drawing Capture");
    progress.start();

    Thread worker = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        PatentDrawingCaptureDialog.this.captureInBackground(captureViews, outputDir, selectionOnly, progress);
      }
    }, "PatentDrawingCapture");
    // A daemon thread does not keep the JVM running if the application exits mid-capture.
    worker.setDaemon(true);
    worker.start();
  }

  /**
   * Runs off the event thread, so long captures leave the UI responsive; it reports success or
   * failure back on the event thread.
   */
  private void captureInBackground(ArrayList<CaptureView> captureViews, File outputDir, boolean selectionOnly, ProgressDialog progress)
  {
    ViewState state = null;
    try
    {
      if (!outputDir.exists() && !outputDir.mkdirs())
        throw new Exception("Unable to create " + outputDir.getAbsolutePath());

      final int displayWidth;
      final int displayHeight;
      final int imageWidth;
      final int imageHeight;
      final int sampleWidth;
      final int sampleHeight;
      BoundingBox bounds = this.sceneBounds(selectionOnly);
      // Null means mergeBounds found nothing to merge.
      if (bounds == null)
        throw new Exception("No visible model geometry found.");

      Rectangle viewport = this.view.getBounds();
      // Clamped to 1 so a hidden or collapsed viewer still gives valid image sizes and no division
      // by zero below.
      displayWidth = Math.max(1, viewport.width);
      displayHeight = Math.max(1, viewport.height);
      imageWidth = displayWidth * 2;
      imageHeight = displayHeight * 2;
      // Samples keep the display's aspect ratio: a 1000x600 viewport gives 420x252 (600*420/1000),
      // while a viewport narrower than 420 samples at its own size.
      sampleWidth = Math.min(420, displayWidth);
      sampleHeight = Math.max(1, (int)Math.round(((double)displayHeight * sampleWidth) / displayWidth));
      // One timestamp for the whole run, so every file written in it shares the same suffix.
      final String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
      String projectName = this.baseName(this.scene.getName());
      // Recorded only after the early checks, so a failure before this point leaves state null and
      // the viewer untouched.
      state = this.captureState();

      for (int i = 0; i < captureViews.size(); i++)
      {
        final CaptureView captureView = captureViews.get(i);
        // Progress runs from 5 toward 93: with three views it reports 5, 34 and 64 before the
        // final 100.
        progress.setProgress(5 + (int)Math.round(88.0 * i / captureViews.size()));
        this.prepareView(captureView, bounds);
        // Calibration follows prepareView because the score depends on what the framed view shows.
        LightingSettings lighting = this.calibrateLighting(displayWidth, displayHeight, sampleWidth, sampleHeight);
        this.applyLighting(lighting);

        BufferedImage image = CurrentViewPngExporter.captureCleanViewportImage(this.view, displayWidth, displayHeight, imageWidth, imageHeight);
        // Each file is named project_view_timestamp.png.
        File outputFile = new File(outputDir, projectName + "_" + captureView.name + "_" + stamp + ".png");
        ImageIO.write(image, "png", outputFile);
      }

      this.restoreState(state);
      progress.setProgress(100);
      progress.close();
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          JOptionPane.showMessageDialog(PatentDrawingCaptureDialog.this.parent, "Patent drawing capture complete:\n" + outputDir.getAbsolutePath(), "Complete", JOptionPane.INFORMATION_MESSAGE);
        }
      });
    }
    catch (Exception ex)
    {
      // Restores only when the state was captured; failures before captureState have changed
      // nothing.
      if (state != null)
        this.restoreState(state);
      progress.close();
      // Some exceptions carry no message, so their toString is shown instead.
      final String message = "Patent drawing capture failed: " + (ex.getMessage() == null ? ex.toString() : ex.getMessage());
      SwingUtilities.invokeLater(new Runnable()
      {
        @Override
        public void run()
        {
          PatentDrawingCaptureDialog.this.showError(message);
        }
      });
    }
  }

  /**
   * A one-element array lets the Runnable hand its result out; runOnEdt waits for it, so state[0]
   * is set before return.
   */
  private ViewState captureState() throws Exception
  {
    final ViewState[] state = new ViewState[1];
    Runnable task = new Runnable()
    {
      @Override
      public void run()
      {
        state[0] = new ViewState(PatentDrawingCaptureDialog.this.view.getRenderMode(), PatentDrawingCaptureDialog.this.view.isPerspective(), PatentDrawingCaptureDialog.this.view.getOrientation(), PatentDrawingCaptureDialog.this.view.getScale(), PatentDrawingCaptureDialog.this.view.getCamera().getCameraCoordinates().duplicate(), PatentDrawingCaptureDialog.this.view.getTexturedExposure(), PatentDrawingCaptureDialog.this.view.isTexturedStudioLightingEnabled(), PatentDrawingCaptureDialog.this.view.getTexturedStudioAmbient(), PatentDrawingCaptureDialog.this.view.getTexturedStudioHighlight(), PatentDrawingCaptureDialog.this.view.getTexturedStudioWrap());
      }
    };
    this.runOnEdt(task);
    return state[0];
  }

  /**
   * Any exception from the event-thread hand-off is dropped, so restoring never stops the caller
   * from closing the progress dialog.
   */
  private void restoreState(final ViewState state)
  {
    try
    {
      this.runOnEdt(new Runnable()
      {
        @Override
        public void run()
        {
          PatentDrawingCaptureDialog.this.view.setRenderMode(state.renderMode);
          PatentDrawingCaptureDialog.this.view.setPerspective(state.perspective);
          PatentDrawingCaptureDialog.this.view.setOrientation(state.orientation);
          PatentDrawingCaptureDialog.this.view.setScale(state.scale);
          PatentDrawingCaptureDialog.this.view.getCamera().setCameraCoordinates(state.coords);
          PatentDrawingCaptureDialog.this.view.setTexturedExposure(state.exposure);
          PatentDrawingCaptureDialog.this.view.setTexturedStudioLightingEnabled(state.studioEnabled);
          PatentDrawingCaptureDialog.this.view.setTexturedStudioAmbient(state.ambient);
          PatentDrawingCaptureDialog.this.view.setTexturedStudioHighlight(state.highlight);
          PatentDrawingCaptureDialog.this.view.setTexturedStudioWrap(state.wrap);
          // The window is also told the render mode, alongside the direct viewer call.
          PatentDrawingCaptureDialog.this.window.setViewRenderMode(PatentDrawingCaptureDialog.this.view, state.renderMode);
          PatentDrawingCaptureDialog.this.view.repaint();
        }
      });
    }
    catch (Exception ex)
    {
    }
  }

  private void prepareView(final CaptureView captureView, final BoundingBox bounds) throws Exception
  {
    this.runOnEdt(new Runnable()
    {
      @Override
      public void run()
      {
        PatentDrawingCaptureDialog.this.view.setRenderMode(3);
        PatentDrawingCaptureDialog.this.view.setPerspective(captureView.perspective);
        if (captureView.perspective)
        {
          // The camera sits at the bounds centre looking along this fixed direction with y up;
          // frameBox then receives the same bounds in both branches.
          Vec3 direction = new Vec3(-0.72, -0.42, -0.55);
          CoordinateSystem coords = new CoordinateSystem(bounds.getCenter(), direction, Vec3.vy());
          PatentDrawingCaptureDialog.this.view.getCamera().setCameraCoordinates(coords);
        }
        else
        {
          PatentDrawingCaptureDialog.this.view.setOrientation(captureView.orientation);
        }
        PatentDrawingCaptureDialog.this.view.frameBox(bounds);
      }
    });
  }

  /**
   * Tries all 36 combinations (3 exposures, 3 ambients, 2 highlights, 2 wraps) with one sample
   * capture each; strict > keeps the earliest of equal scores, and if every sample scores
   * -Double.MAX_VALUE the default settings are returned.
   */
  private LightingSettings calibrateLighting(int displayWidth, int displayHeight, int sampleWidth, int sampleHeight) throws Exception
  {
    double[] exposures = new double[]{0.82, 1.0, 1.18};
    double[] ambients = new double[]{0.25, 0.38, 0.52};
    double[] highlights = new double[]{0.18, 0.35};
    double[] wraps = new double[]{0.30, 0.55};

    LightingSettings best = new LightingSettings(1.0, 0.35, 0.35, 0.45);
    double bestScore = -Double.MAX_VALUE;
    for (double exposure : exposures)
    {
      for (double ambient : ambients)
      {
        for (double highlight : highlights)
        {
          for (double wrap : wraps)
          {
            LightingSettings settings = new LightingSettings(exposure, ambient, highlight, wrap);
            // Each trial changes the live viewer, so the last combination stays applied until the
            // caller applies the chosen one.
            this.applyLighting(settings);
            BufferedImage image = CurrentViewPngExporter.captureCleanViewportImage(this.view, displayWidth, displayHeight, sampleWidth, sampleHeight);
            double score = this.scoreImage(image);
            if (score > bestScore)
            {
              bestScore = score;
              best = settings;
            }
          }
        }
      }
    }
    return best;
  }

  private void applyLighting(final LightingSettings settings) throws Exception
  {
    this.runOnEdt(new Runnable()
    {
      @Override
      public void run()
      {
        PatentDrawingCaptureDialog.this.view.setTexturedExposure(settings.exposure);
        // Studio lighting is forced on during capture; restoreState puts back the recorded flag.
        PatentDrawingCaptureDialog.this.view.setTexturedStudioLightingEnabled(true);
        PatentDrawingCaptureDialog.this.view.setTexturedStudioAmbient(settings.ambient);
        PatentDrawingCaptureDialog.this.view.setTexturedStudioHighlight(settings.highlight);
        PatentDrawingCaptureDialog.this.view.setTexturedStudioWrap(settings.wrap);
      }
    });
  }

  /**
   * Scores how well lit the model looks, skipping pixels with alpha below 20 or all channels above
   * 248 as background. It uses Rec. 709 luminance weights and returns contrast/90, minus clipping
   * and mean penalties, plus coverage capped at 0.25. A mean of 145, standard deviation 45, no
   * clipped pixels and 30% coverage give 0.5 - 0 - 0 + 0.25 = 0.75.
   */
  private double scoreImage(BufferedImage image)
  {
    int count = 0;
    int dark = 0;
    int bright = 0;
    double sum = 0.0;
    double sumSq = 0.0;

    for (int y = 0; y < image.getHeight(); y++)
    {
      for (int x = 0; x < image.getWidth(); x++)
      {
        int argb = image.getRGB(x, y);
        int a = (argb >>> 24) & 0xFF;
        int r = (argb >>> 16) & 0xFF;
        int g = (argb >>> 8) & 0xFF;
        int b = argb & 0xFF;
        if (a < 20 || (r > 248 && g > 248 && b > 248))
          continue;
        double lum = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        count++;
        sum += lum;
        sumSq += lum * lum;
        if (lum < 45.0)
          dark++;
        if (lum > 235.0)
          bright++;
      }
    }

    // Fewer than 25 model pixels gives the lowest possible score, so such a sample never beats
    // another.
    if (count < 25)
      return -Double.MAX_VALUE;
    double mean = sum / count;
    // Clamped at 0 because rounding can make the variance slightly negative.
    double variance = Math.max(0.0, (sumSq / count) - (mean * mean));
    double contrast = Math.sqrt(variance);
    double clipPenalty = (1.8 * ((double)dark / count)) + (2.2 * ((double)bright / count));
    double meanPenalty = Math.abs(mean - 145.0) / 145.0;
    return (contrast / 90.0) - clipPenalty - (meanPenalty * 0.35) + Math.min(0.25, (double)count / (image.getWidth() * image.getHeight()));
  }

  /**
   * Uses the selection with its children when asked and non-empty, otherwise every scene object;
   * returns null when nothing merges, and a selection holding only lights or cameras does not fall
   * back to the whole scene.
   */
  private BoundingBox sceneBounds(boolean selectionOnly)
  {
    BoundingBox bounds = null;
    int[] indices = selectionOnly ? this.window.getSelectionWithChildren() : null;
    if (selectionOnly && indices != null && indices.length > 0)
    {
      for (int index : indices)
        bounds = this.mergeBounds(bounds, this.scene.getObject(index));
      return bounds;
    }

    for (int i = 0; i < this.scene.getNumObjects(); i++)
      bounds = this.mergeBounds(bounds, this.scene.getObject(i));
    return bounds;
  }

  private BoundingBox mergeBounds(BoundingBox current, ObjectInfo info)
  {
    // Skips missing or hidden objects, lights and cameras;
    // the rest are merged in world space through fromLocal.
    if (info == null || info.getBounds() == null || !info.isVisible() || info.getObject() instanceof Light || info.getObject() instanceof SceneCamera)
      return current;
    BoundingBox bounds = info.getBounds().transformAndOutset(info.getCoords().fromLocal());
    // The first merged object's bounds become the running box.
    return current == null ? bounds : current.merge(bounds);
  }

  /**
   * Runs inline on the event thread, because invokeAndWait cannot be called from it; elsewhere it
   * blocks until the task finishes and reports task failures as an InvocationTargetException.
   */
  private void runOnEdt(Runnable task) throws Exception
  {
    if (SwingUtilities.isEventDispatchThread())
      task.run();
    else
      SwingUtilities.invokeAndWait(task);
  }

  /**
   * Drops the last extension, keeping names that start with a dot whole, and turns each run of
   * other characters into one underscore; blank or null names become "scene".
   */
  private String baseName(String name)
  {
    if (name == null || name.trim().length() == 0)
      name = "scene";
    int dot = name.lastIndexOf('.');
    if (dot > 0)
      name = name.substring(0, dot);
    return name.replaceAll("[^A-Za-z0-9._-]+", "_");
  }

  private void showError(String message)
  {
    JOptionPane.showMessageDialog(this.parent, message, "Patent Drawing Capture", JOptionPane.ERROR_MESSAGE);
  }

  /**
   * One requested view; orientation matters only when perspective is false.
   */
  private static class CaptureView
  {
    final String name;
    final int orientation;
    final boolean perspective;

    CaptureView(String name, int orientation, boolean perspective)
    {
      this.name = name;
      this.orientation = orientation;
      this.perspective = perspective;
    }
  }

  private static class LightingSettings
  {
    final double exposure;
    final double ambient;
    final double highlight;
    final double wrap;

    LightingSettings(double exposure, double ambient, double highlight, double wrap)
    {
      this.exposure = exposure;
      this.ambient = ambient;
      this.highlight = highlight;
      this.wrap = wrap;
    }
  }

  /**
   * Viewer settings recorded before capture; the camera coordinates are a duplicate, so view
   * changes during capture cannot alter them.
   */
  private static class ViewState
  {
    final int renderMode;
    final boolean perspective;
    final int orientation;
    final double scale;
    final CoordinateSystem coords;
    final double exposure;
    final boolean studioEnabled;
    final double ambient;
    final double highlight;
    final double wrap;

    ViewState(int renderMode, boolean perspective, int orientation, double scale, CoordinateSystem coords, double exposure, boolean studioEnabled, double ambient, double highlight, double wrap)
    {
      this.renderMode = renderMode;
      this.perspective = perspective;
      this.orientation = orientation;
      this.scale = scale;
      this.coords = coords;
      this.exposure = exposure;
      this.studioEnabled = studioEnabled;
      this.ambient = ambient;
      this.highlight = highlight;
      this.wrap = wrap;
    }
  }
}
