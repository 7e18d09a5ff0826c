/*
 * Runs a background thread that keeps scanning the scene for folder objects whose action is OFFSET
 * and, for each one whose parent is a curve, makes sure it holds a child curve copied from that
 * parent curve. The window is reached through a weak reference, and once it has been collected
 * getWindow calls shutdown, which ends the loop. Processing passes and boolean cache clearing
 * synchronize on sceneLock, while starting and stopping the thread synchronize on lock. When a
 * pass adds children, the window image is refreshed on the Swing event thread, and resolvedState
 * reports how many folders changed in the last pass.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Folder;
import brinetro.object.MeshVertex;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;

import java.lang.ref.WeakReference;
import java.util.Vector;

import javax.swing.SwingUtilities;

public class OffsetProcessor implements Runnable
{
  /**
   * Weak so this processor does not keep a closed window reachable; reads go through start or
   * getWindow, which both handle a cleared reference.
   */
  private final java.lang.ref.WeakReference<ADSWindow> windowRef;
  /**
   * Volatile so the solver thread sees a false written by shutdown from another thread.
   */
  private volatile boolean running = true;
  private Thread solverThread;
  private final Object lock = new Object();
  private final Object sceneLock = new Object();

  /**
   * Number of OFFSET folders whose child count changed in the most recent pass, or 0 when none
   * did; written by the solver thread and read through resolvedState().
   */
  private int resolvedState = 0;

  public OffsetProcessor(final ADSWindow window)
  {
    this.windowRef = new WeakReference<ADSWindow>(window);
    // The thread starts as soon as the processor is built, so callers never call start themselves
    // for the first run.
    this.start();
  }

  public void start()
  {
    synchronized(this.lock)
    {
      // Only one solver thread exists at a time; shutdown sets this field back to null, which lets
      // a later start launch a fresh thread.
      if (this.solverThread == null)
      {
        // Don't start a new solver thread if the window is gone
        final ADSWindow win = this.windowRef.get();
        if (win == null)
          return;
        this.solverThread = new Thread(this, "OffsetProcessor-" + win.getName());
        this.solverThread.start();
      }
    }
  }

  /**
   * Returns the window, or shuts the processor down and returns null when the window has been
   * collected, so callers need only a null check.
   */
  private ADSWindow getWindow()
  {
    final ADSWindow win = this.windowRef.get();
    if (win == null)
    {
      this.shutdown();
      return null;
    }
    return win;
  }

  private Scene getScene()
  {
    ADSWindow win = this.getWindow();
    if (win == null)
      return null;
    synchronized(this.sceneLock)
    {
      return win.getScene();
    }
  }

  private void updateWindowImage()
  {
    ADSWindow win = this.getWindow();
    if (win != null)
      SwingUtilities.invokeLater(win::updateImage);
  }
  
  @Override
  public void run()
  {
    // The scene is fetched once, and every later pass works on this same scene object.
    Scene scene = this.getScene();
    if (scene == null)
    {
      // Scene closed—stop the thread immediately
      this.shutdown();
      return;
    }

    double accuracy = 0.0001;
    while (this.running)
    {
      double errorFactor = 0.0;
      boolean changesMade = false;
      int changes = 0;

      synchronized(this.sceneLock)
      {
        // Process each object
        Vector<ObjectInfo> objects = scene.getObjects();
        for (int i=0; i<objects.size(); i++)
        {
          ObjectInfo info = objects.elementAt(i);
          Object3D obj = info.getObject();
          if (obj instanceof Folder && ((Folder)obj).getAction() == Folder.OFFSET)
          {
            // Comparing the child count before and after process is how a pass detects that an
            // offset curve was inserted.
            int childCount = info.getChildren().length;
            this.process(info);
            if (info.getChildren().length != childCount)
            {
              changes++;
              changesMade = true;
            }
          }
        }

        if (changes > 0)
          this.resolvedState = changes;
        else
          this.resolvedState = 0;
        
        if (Math.abs(errorFactor) > accuracy || changesMade == true)
        {
          this.updateWindowImage();
        }

        // The sleep happens inside the synchronized block, so sceneLock stays held during the wait
        // and getScene or updateParentBooleanGeometry block until it ends.
        try
        {
          // Rechecked here so a shutdown that arrived during the pass exits before sleeping.
          if (this.running == false)
            return;
          // With errorFactor at 0.0 in each pass as written, the 800 ms wait is the one taken and
          // a repaint happens only when changesMade is set.
          long sleepTime = Math.abs(errorFactor) > accuracy ? 100 : 800;
          Thread.sleep(sleepTime);
        }
        catch (final InterruptedException exc)
        {
          // Restores the interrupt flag; shutdown interrupts the thread to cut the sleep short.
          Thread.currentThread().interrupt();
          return;
        }
      }
    }
  }

  /**
   * For an OFFSET folder whose parent is a curve, looks for a child curve whose replicate id
   * equals the parent's id; when none is found, builds one from the parent's vertex positions with
   * smoothness 1 at each vertex, the parent's smoothing method and closed flag, and a copy of the
   * parent's coordinates, inserts it as child 0 and has the window register it.
   */
  public void process(final ObjectInfo info)
  {
    ObjectInfo parent = info.getParent();
    if (parent != null && parent.getObject() instanceof Curve)
    {
      Curve parentCurve = (Curve)parent.getObject();
      ObjectInfo childOffsetInfo = null;
      ObjectInfo[] children = info.getChildren();
      // Any matching child prevents insertion, so repeated passes never add a second copy for the
      // same parent.
      for (int i=0; i<children.length; i++)
      {
        ObjectInfo currChild = children[i];
        if (currChild.getObject() instanceof Curve && currChild.getReplicateId() == parent.getId())
          childOffsetInfo = currChild;
      }
      if (childOffsetInfo == null)
      {
        MeshVertex sourceVerts[] = parentCurve.getVertices();
        Vec3 verts[] = new Vec3[parentCurve.getVertices().length];
        float smooth[] = new float[parentCurve.getVertices().length];
        for (int i=0; i<verts.length; i++)
        {
          verts[i] = new Vec3(sourceVerts[i].r);
          smooth[i] = 1;
        }
        Curve insertCurve = new Curve(verts, smooth, parentCurve.getSmoothingMethod(), parentCurve.isClosed());
        // Duplicated so moving the offset curve does not move the parent curve's coordinate
        // system.
        CoordinateSystem cs = parent.getCoords().duplicate();
        ObjectInfo insertInfo = new ObjectInfo(insertCurve, cs, "Offset");
        insertInfo.setReplicateId(parent.getId());
        insertInfo.setParent(info);
        // The child is attached here on the solver thread, which is what changes the count run
        // compares; window registration and redraw are deferred to the event thread.
        info.addChild(insertInfo, 0);
        final ADSWindow win = this.getWindow();
        if (win != null)
          SwingUtilities.invokeLater(() -> { win.addObject(insertInfo, null); win.updateImage(); win.updateTree(); });

      }
    }
  }

  public void expandGeometry(final ObjectInfo source, final ObjectInfo target)
  {
    if (source.getObject() instanceof Curve)
    {
    }
  }

  /**
   * When info sits directly inside a folder whose action is SUBTRACT, clears the cached meshes of
   * that folder's parent, on both the ObjectInfo and its object, so the boolean result is rebuilt;
   * any other arrangement does nothing.
   */
  public void updateParentBooleanGeometry(final ObjectInfo info)
  {
    synchronized(this.sceneLock)
    {
      ObjectInfo aParent = info.getParent();
      if (aParent != null)
      {
        Object3D aParentObj = aParent.getObject();
        if (aParentObj instanceof Folder)
        {
          Folder aParentFolderObj = (Folder)aParentObj;
          if (aParentFolderObj.getAction() == Folder.SUBTRACT)
          {
            ObjectInfo folderParent = aParent.getParent();
            if (folderParent != null)
            {
              folderParent.clearCachedMeshes();
              Object3D fpObj = folderParent.getObject();
              fpObj.clearCachedMeshes();
            }
          }
        }
      }
    }
  }
  
  /**
   * Equal within 0.001 on either side: 1.0005 and 1.0 compare equal, 1.002 and 1.0 do not.
   */
  public boolean areSame(double a, double b)
  {
    double diff = a - b;
    return !(diff > 0.001 || diff < -0.001);
  }

  /**
   * Clears running, interrupts the thread to end any sleep and waits up to 5 s for it; the field
   * is nulled in finally even if the join is interrupted, so start can create a new thread
   * afterwards.
   */
  public void shutdown()
  {
    synchronized(this.lock)
    {
      this.running = false;
      if (this.solverThread != null)
      {
        this.solverThread.interrupt();
        try
        {
          this.solverThread.join(5000L);
        }
        catch (final InterruptedException exc)
        {
          Thread.currentThread().interrupt();
        }
        finally
        {
          this.solverThread = null;
        }
      }
    }
  }

  public int resolvedState()
  {
    return this.resolvedState;
  }
}
