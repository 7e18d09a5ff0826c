package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.ui.EditingWindow;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * One undoable step: a list of commands that, executed in order, put the scene back as it was. Executing a
 * record returns the record that redoes it.
 */
public class UndoRecord {

	/** Copies data[1] (a snapshot Object3D) back into data[0]. */
	public static final int COPY_OBJECT = 0;
	/** Copies data[1] (a snapshot CoordinateSystem) back into data[0]. */
	public static final int COPY_COORDS = 1;
	/** Puts data[0] (an ObjectInfo) back into the scene at index data[1], under parent data[2] (or null) at child position data[3] (when given, else last). */
	public static final int ADD_OBJECT = 2;
	/** Takes data[0] (an ObjectInfo) out of the scene. */
	public static final int DELETE_OBJECT = 3;
	/** Gives object data[0] (an ObjectInfo) the name data[1]. */
	public static final int RENAME_OBJECT = 4;
	/** Puts data[0] (an ObjectInfo) under parent data[1] (null = top level) at child position data[2] (an Integer). */
	public static final int SET_PARENT = 5;

	private final EditingWindow window;
	private final boolean redo;
	private final ArrayList<Integer> commands = new ArrayList<>();
	private final ArrayList<Object[]> data = new ArrayList<>();

	public UndoRecord(EditingWindow window, boolean redo) {
		this.window = window;
		this.redo = redo;
	}

	public UndoRecord(EditingWindow window, boolean redo, int command, Object[] commandData) {
		this(window, redo);
		addCommand(command, commandData);
	}

	public void addCommand(int command, Object[] commandData) {
		commands.add(command);
		data.add(commandData);
	}

	public void addCommandAtBeginning(int command, Object[] commandData) {
		commands.add(0, command);
		data.add(0, commandData);
	}

	public boolean isEmpty() {
		return commands.isEmpty();
	}

	public boolean isRedo() {
		return redo;
	}

	/** Carries out the commands and returns the record that reverses them. */
	public UndoRecord execute() {
		UndoRecord inverse = new UndoRecord(window, !redo);
		Scene scene = window.getScene();
		for (int i = 0; i < commands.size(); i++) {
			Object[] d = data.get(i);
			switch (commands.get(i)) {
			case COPY_OBJECT: {
				Object3D target = (Object3D) d[0];
				inverse.addCommandAtBeginning(COPY_OBJECT, new Object[] {target, target.duplicate()});
				target.copyObject((Object3D) d[1]);
				scene.objectModified(target);
				break;
			}
			case COPY_COORDS: {
				CoordinateSystem target = (CoordinateSystem) d[0];
				inverse.addCommandAtBeginning(COPY_COORDS, new Object[] {target, target.duplicate()});
				target.copyCoords((CoordinateSystem) d[1]);
				break;
			}
			case ADD_OBJECT: {
				ObjectInfo info = (ObjectInfo) d[0];
				ObjectInfo parent = (ObjectInfo) d[2];
				scene.addObject(info, Math.min((Integer) d[1], scene.getNumObjects()), null);
				if (parent != null) {
					info.setParent(parent);
					parent.addChild(info, d.length > 3 ? (Integer) d[3] : parent.getChildren().length);
				}
				inverse.addCommandAtBeginning(DELETE_OBJECT, new Object[] {info});
				break;
			}
			case DELETE_OBJECT: {
				ObjectInfo info = (ObjectInfo) d[0];
				int index = scene.indexOf(info);
				if (index < 0)
					break;
				ObjectInfo parent = info.getParent();
				int childIndex = parent == null ? 0 : Arrays.asList(parent.getChildren()).indexOf(info);
				if (parent != null) {
					parent.removeChild(info);
					info.setParent(null);
				}
				scene.removeObject(index);
				inverse.addCommandAtBeginning(ADD_OBJECT, new Object[] {info, index, parent, childIndex});
				break;
			}
			case RENAME_OBJECT: {
				ObjectInfo info = (ObjectInfo) d[0];
				inverse.addCommandAtBeginning(RENAME_OBJECT, new Object[] {info, info.getName()});
				info.setName((String) d[1]);
				break;
			}
			case SET_PARENT: {
				ObjectInfo info = (ObjectInfo) d[0], old = info.getParent();
				inverse.addCommandAtBeginning(SET_PARENT, new Object[] {info, old, old == null ? 0 : Arrays.asList(old.getChildren()).indexOf(info)});
				if (old != null)
					old.removeChild(info);
				info.setParent((ObjectInfo) d[1]);
				if (d[1] != null)
					((ObjectInfo) d[1]).addChild(info, (Integer) d[2]);
				break;
			}
			}
		}
		return inverse;
	}
}
