package org.zeroturnaround.jrebel.ibatis;

/**
 * Added to XmlParserState by XmlParserStateCBP.
 */
public interface JrXmlParserState {

  void reinit();

}
