/*
 * Adds the JrXmlParserState interface to iBATIS's XmlParserState, with a reinit() that clears its
 * sqlIncludes collection so that the parse state can be emptied before a config is parsed again.
 */
package org.zeroturnaround.jrebel.ibatis.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.ibatis.JrXmlParserState;

public class XmlParserStateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // a reparse of the config parses the same <sql> fragments again
    ctClass.addInterface(cp.get(JrXmlParserState.class.getName()));
    // Javassist compiles this body against the class being rewritten, so sqlIncludes must be a
    // field of XmlParserState, or adding the method fails.
    ctClass.addMethod(CtNewMethod.make("public void reinit() {  sqlIncludes.clear();}", ctClass));
  }

}
