package online.nordevo.app;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Plugin "LcDevice", registered by MainActivity. */
@CapacitorPlugin(name = "LcDevice")
public class LcDevicePlugin extends Plugin {}
