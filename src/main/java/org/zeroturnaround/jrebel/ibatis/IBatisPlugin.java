/*
 * Registers, when the agent starts the plug-in, one bytecode processor for each iBATIS or Spring
 * class to rewrite, keyed by that class's fully qualified name. As each class loads, the agent
 * looks up a processor by the class's dotted name, so a name that matches no loaded class is
 * simply never used.
 */
package org.zeroturnaround.jrebel.ibatis;

import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.Registry;
import org.zeroturnaround.jrebel.ibatis.cbp.AbstractLobTypeHandlerCBP;
import org.zeroturnaround.jrebel.ibatis.cbp.SqlMapClientFactoryBeanCBP;
import org.zeroturnaround.jrebel.ibatis.cbp.SqlMapClientImplCBP;
import org.zeroturnaround.jrebel.ibatis.cbp.SqlMapConfigParserCBP;
import org.zeroturnaround.jrebel.ibatis.cbp.XmlParserStateCBP;

/**
 * The plug-in's start: registers its processors by the name of the class each rewrites.
 */
public class IBatisPlugin implements Plugin {

  /**
   * Registration only affects classes loaded after this call, because the agent runs the
   * processors while a class is being loaded.
   */
  public void start() {
    Registry.register("com.ibatis.sqlmap.engine.impl.SqlMapClientImpl", new SqlMapClientImplCBP());
    Registry.register("com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser", new SqlMapConfigParserCBP());
    Registry.register("com.ibatis.sqlmap.engine.builder.xml.XmlParserState", new XmlParserStateCBP());
    // The two Spring entries are harmless without Spring on the class path, since their classes
    // then never load.
    Registry.register("org.springframework.orm.ibatis.SqlMapClientFactoryBean", new SqlMapClientFactoryBeanCBP());
    Registry.register("org.springframework.orm.ibatis.support.AbstractLobTypeHandler", new AbstractLobTypeHandlerCBP());
  }

}
