package brinetro.translators.step.importer;

/**
 * Diagnostic output of the STEP importer: progress lines always, detail lines only when
 * the system property ads.step.debug is true.
 */
final class STEPImportLogger {
	static final boolean ENABLED = Boolean.getBoolean("ads.step.debug");

	private STEPImportLogger() {
	}

	/** Detail message, printed only when debugging is enabled. */
	static void log(String where, String format, Object... args) {
		if (ENABLED)
			print(where, format, args);
	}

	/** Progress message of the import phases. */
	static void progress(String where, String format, Object... args) {
		print(where, format, args);
	}

	private static void print(String where, String format, Object... args) {
		String msg;
		try {
			msg = String.format(format, args);
		} catch (RuntimeException ex) {
			msg = format;
		}
		System.out.println("[STEP " + where + "] " + msg);
	}
}
