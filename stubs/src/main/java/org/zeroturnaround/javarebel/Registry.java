// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Processors by the name of the class each rewrites. */
public class Registry {

  static final Map<String, CacheAwareJavassistClassBytecodeProcessor> processors = new ConcurrentHashMap<>();

  public static void register(String className, CacheAwareJavassistClassBytecodeProcessor processor) {
    processors.put(className, processor);
  }
}
