package core;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared core that FAdsParams hands tracking switches and parameters to (the lanbezo V3 engine).
 */
public final class Core {
    public static final Core instance = new Core();

    private volatile boolean enabled = true;
    private final Map params = new HashMap<>();

    private Core() {
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void putParams(Map map) {
        if (map != null) {
            params.putAll(map);
        }
    }
}
