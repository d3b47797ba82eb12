package com.wm.lang.ns;

/**
 * Stand-in for the Integration Server's namespace name, such as "folder.sub:name".
 */
public class NSName {

    private final String fullName;

    private NSName(String fullName) {
        this.fullName = fullName;
    }

    public static NSName create(String fullName) {
        return new NSName(fullName);
    }

    public String getFullName() {
        return fullName;
    }
}
