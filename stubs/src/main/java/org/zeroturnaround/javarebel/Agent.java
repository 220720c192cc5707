// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Java agent: starts the plug-in class named in its argument, then rewrites the classes it registered. */
public class Agent {

  public static void premain(String pluginClass, Instrumentation instrumentation) throws Exception {
    ((Plugin) Class.forName(pluginClass, true, ClassLoader.getSystemClassLoader()).getDeclaredConstructor().newInstance()).start();
    instrumentation.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        CacheAwareJavassistClassBytecodeProcessor processor = name == null ? null : Registry.processors.get(name.replace('/', '.'));
        if (processor == null) {
          return null;
        }
        try {
          return processor.process(loader, bytes);
        } catch (Throwable e) {
          System.err.println("Processor " + processor.getClass().getName() + " failed on " + name);
          e.printStackTrace();
          return null;
        }
      }
    });
  }
}
