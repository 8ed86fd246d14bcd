package online.nordevo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin "LcPasskey", registered by MainActivity. */
@CapacitorPlugin(name = "LcPasskey")
public class LcPasskeyPlugin extends Plugin {}
