package brinetro.translators.step.model;

/**
 * An edge of a face loop given by the indices of its start and end vertices.
 */
public class LoopEdge {
	private final int startIndex;
	private final int endIndex;

	public LoopEdge(int startIndex, int endIndex) {
		this.startIndex = startIndex;
		this.endIndex = endIndex;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}
}
