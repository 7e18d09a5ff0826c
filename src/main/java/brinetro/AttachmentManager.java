/*
 * Holds the owning window for attachment placement, with reload calls keyed either by ObjectInfo
 * or by numeric ids, update calls for all objects or one, and a conflict check.
 */
package brinetro;

import brinetro.object.Attachment;
import brinetro.object.ObjectInfo;

public class AttachmentManager {

	private ADSWindow window = null;

	
	public AttachmentManager(ADSWindow w) {
				
		window = w;
		
	}

	
	public void reloadAttachmentLocation(ObjectInfo anchor, Attachment attachment) {
		
	}
	
	/**
	 * Takes ids in place of ObjectInfo references for the anchor and the attached object.
	 */
	public void reloadAttachmentLocation(int anchorInfoId,
													int anchorSegment,
													boolean anchorOrientationReverse,
													double anchorOffsetDistance,
													int attachedToInfoId,
													int attachedToIndex) {	
		
	}
	
	public void reloadAttachmentLocation(ObjectInfo anchorInfo,
												   int anchorSegment,
												   boolean anchorOrientationReverse,
												   double anchorOffsetDistance,
												   ObjectInfo attachedToInfo,
												   int attachedToIndex) {
		
	}
	
	public void updateAttachments() {
		
		window.getScene();
		
	}	
	
	public void updateAttachments(ObjectInfo info) {
		
	}
	
	/**
	 * Returns false for any argument, null included, since the flag is never changed.
	 */
	public boolean isAttachmentConflict(ObjectInfo attachInfo) {
		
		boolean isAttachmentConflict = false;
		
		return isAttachmentConflict;
		
	}

}
