// Stand-in of the host's library: system services.
package com.matrixone.jsystem.util;

public class Sys {

    public static String getEnvEx(String name) {
        return System.getenv(name);
    }
}
