// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel;

/** A plug-in's start class, named in the agent's argument. */
public interface Plugin {
  void start();
}
