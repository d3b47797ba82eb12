package com.wm.app.b2b.server;

import java.io.File;

/**
 * Stand-in for the Integration Server's ServerAPI. The server's home is the folder named by the
 * system property is.home, else the working directory.
 */
public class ServerAPI {

    public static File getPackageConfigDir(String packageName) {
        return new File(System.getProperty("is.home", "."), "packages/" + packageName + "/config");
    }
}
