// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel.util;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class FrameworkVersionDetectors {

  /** The manifest of the jar that holds the class. */
  public static Manifest manifest(Class c) throws IOException, URISyntaxException {
    try (JarFile jar = new JarFile(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()))) {
      return jar.getManifest();
    }
  }
}
