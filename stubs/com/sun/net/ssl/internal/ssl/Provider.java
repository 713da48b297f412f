/*
 * Stand-in, not the JDK class: the JDK 8 name of the JSSE provider is gone from JDK 17, where the
 * JDK registers SunJSSE itself. This provider has the same name, so Security.addProvider finds
 * that name installed, adds nothing and leaves the JDK's provider in force.
 */
package com.sun.net.ssl.internal.ssl;

public final class Provider extends java.security.Provider
{
    private static final long serialVersionUID = 1L;

    public Provider()
    {
        // Registers no services, unlike the JDK 8 class.
        super("SunJSSE", System.getProperty("java.specification.version"), "JDK 8 name of the JDK's JSSE provider");
    }
}
