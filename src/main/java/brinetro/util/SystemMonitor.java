package brinetro.util;

/**
 * Declares no members, so it carries no state and no behavior.
 */
public class SystemMonitor {
    

} // End SystemMonitor class
