package brinetro.tests;

import java.util.ArrayList;
import java.util.List;

/**
 * One node of an in-app test result: a name, a pass flag, an optional error message and child results.
 */
public class TestResult {
	private final String name;
	private boolean passed;
	private String errorMessage;
	private final List<TestResult> children = new ArrayList<>();

	public TestResult(String name, boolean passed){
		this.name = name;
		this.passed = passed;
	}

	public String getName(){ return name; }
	public boolean isPassed(){ return passed; }
	public void setPassed(boolean passed){ this.passed = passed; }
	public String getErrorMessage(){ return errorMessage; }
	public void setErrorMessage(String message){ errorMessage = message; }
	public void addChild(TestResult child){ children.add(child); }
	public List<TestResult> getChildren(){ return children; }
}
