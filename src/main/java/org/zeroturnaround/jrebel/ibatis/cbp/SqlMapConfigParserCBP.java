/*
 * Instruments iBATIS's SqlMapConfigParser so that a config file can be parsed again later. Each
 * constructor takes the reloader of the client being configured and registers the parser with it.
 * parse(Reader), and parse(InputStream) where present, keep their original bodies as reparse
 * copies. The parse methods themselves become wrappers: they capture the whole input, hand it to
 * the reloader with addConfig, and parse the captured copy between enterConf and exitConf. An
 * added reinit method resets parser state in a way that depends on the detected layout.
 */
package org.zeroturnaround.jrebel.ibatis.cbp;

import java.io.InputStream;
import java.io.Reader;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.ibatis.JrSqlMapClient;
import org.zeroturnaround.jrebel.ibatis.JrSqlMapConfigParser;
import org.zeroturnaround.jrebel.ibatis.JrXmlParserState;
import org.zeroturnaround.jrebel.ibatis.SqlMapReloader;

public class SqlMapConfigParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public SqlMapConfigParserCBP() {
  }

  public void process(final ClassPool cp, final ClassLoader cl, CtClass ctClass) throws Exception {

    // add field to hold reference to reloader
    ctClass.addField(new CtField(cp.get(SqlMapReloader.class.getName()), "reloader", ctClass));

    // A state field, which Javassist's getField also finds when it is inherited, marks the iBATIS
    // 2.3 layout, where the client is reached through state.getConfig(). Otherwise the vars field
    // is used.
    boolean isIbatis23 = false;
    try {

      ctClass.getField("state");
      isIbatis23 = true;

    } catch (NotFoundException ex) {

      // ignore, field not found
    }

    // pick up the reloader of the client being configured and register this parser with it
    for (CtConstructor ctor : ctClass.getConstructors()) {

      if (isIbatis23) {

        // client is reached through the parser state
        ctor.insertAfter(
            "if ($0.state.getConfig().getClient() instanceof " + JrSqlMapClient.class.getName() + ") {"
                + "  $0.reloader = ((" + JrSqlMapClient.class.getName() + ")$0.state.getConfig().getClient()).getReloader();"
                + "  $0.reloader.setConfigParser($0);"
                + "}"
        );
      } else {
        // client is reached through the parser vars
        ctor.insertAfter(
            "if ($0.vars.client instanceof " + JrSqlMapClient.class.getName() + ") {"
                + "  $0.reloader = ((" + JrSqlMapClient.class.getName() + ")$0.vars.client).getReloader();"
                + "  $0.reloader.setConfigParser($0);"
                + "}"
        );

      }
    }

    ctClass.addInterface(cp.get(JrSqlMapConfigParser.class.getName()));

    // Importing java.io lets the wrapper bodies name CharArrayReader and ByteArrayInputStream
    // without qualification.
    cp.importPackage("java.io");

    // The copy keeps the original body under the name reparse. It must be added before setBody
    // replaces parse, because the new body calls reparse and is compiled against the class as it
    // stands.
    CtMethod reparse = CtNewMethod.copy(
        ctClass.getDeclaredMethod("parse", cp.get(new String[] { Reader.class.getName() })),
        "reparse",
        ctClass,
        null);

    ctClass.addMethod(reparse);

    // Capture reads the whole Reader into a char array so that the reloader can store it and it
    // can be parsed again. exitConf sits in finally, so the enterConf/exitConf pair stays balanced
    // even when parsing throws.
    ctClass.getDeclaredMethod("parse", cp.get(new String[] { Reader.class.getName() }))
        .setBody(
            "{"
                + "  if ($0.reloader == null) {"
                + "    return reparse($1);"
                + "  }"
                + "  char[] config = reloader.capture($1);"
                + "  reloader.addConfig(config);"
                + "  $0.reloader.enterConf();"
                + "  try {"
                + "    return reparse(new CharArrayReader(config));"
                + "  } finally {"
                + "    $0.reloader.exitConf();"
                + "  }"
                + "}");

    // If parse(InputStream) is missing, NotFoundException skips only this wrapper and the Reader
    // wrapper stays. The copy is also named reparse, and its InputStream parameter keeps it
    // distinct from the Reader overload.
    try {

      reparse = CtNewMethod.copy(
          ctClass.getDeclaredMethod("parse", cp.get(new String[] { InputStream.class.getName() })),
          "reparse",
          ctClass,
          null);

      ctClass.addMethod(reparse);

      ctClass.getDeclaredMethod("parse", cp.get(new String[] { InputStream.class.getName() }))
          .setBody(
              "{"
                  + "  if ($0.reloader == null) {"
                  + "    return reparse($1);"
                  + "  }"
                  + "  byte[] config = reloader.capture($1);"
                  + "  reloader.addConfig(config);"
                  + "  $0.reloader.enterConf();"
                  + "  try {"
                  + "    return reparse(new ByteArrayInputStream(config));"
                  + "  } finally {"
                  + "    $0.reloader.exitConf();"
                  + "  }"
                  + "}");

    } catch (NotFoundException ex) {

      // ignore, stream based parsing is not available
    }

    // In the 2.3 layout, reinit delegates to the state's own reinit, but only when state is a
    // JrXmlParserState. Otherwise it clears vars.sqlIncludes, so includes collected by an earlier
    // parse are dropped before the next one.
    String reinit = "public void reinit() {";

    if (isIbatis23) {

      reinit += "if ($0.state instanceof " + JrXmlParserState.class.getName() + ") {" +
          "  ((" + JrXmlParserState.class.getName() + ")$0.state).reinit();" +
          "}";

    } else {

      reinit += "$0.vars.sqlIncludes.clear();";

    }

    reinit += "}";

    ctClass.addMethod(CtNewMethod.make(reinit, ctClass));

  }
}
