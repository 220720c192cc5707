// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel;

public class LoggerFactory {

  private static final LoggerFactory instance = new LoggerFactory();

  public static LoggerFactory getInstance() {
    return instance;
  }

  public Logger productPrefix(String prefix) {
    return message -> System.err.println("[" + prefix + "] " + message);
  }
}
