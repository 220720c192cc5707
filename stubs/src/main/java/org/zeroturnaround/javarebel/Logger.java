// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel;

public interface Logger {
  void info(String message);
}
