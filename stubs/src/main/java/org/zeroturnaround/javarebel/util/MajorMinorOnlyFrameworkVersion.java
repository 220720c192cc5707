// Stand-in for the host agent's API, written from the plug-in's calls; not the host itself.
package org.zeroturnaround.javarebel.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps the major.minor of another detector's version. */
public class MajorMinorOnlyFrameworkVersion implements FrameworkVersionDetector {

  private final FrameworkVersionDetector detector;

  public MajorMinorOnlyFrameworkVersion(FrameworkVersionDetector detector) {
    this.detector = detector;
  }

  public String detectVersion() {
    String version = detector.detectVersion();
    Matcher m = Pattern.compile("^\\d+\\.\\d+").matcher(version == null ? "" : version);
    return m.find() ? m.group() : null;
  }
}
