package org.zeroturnaround.jrebel.ibatis;

import java.io.ByteArrayInputStream;
import java.io.CharArrayReader;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.jdbc.support.lob.LobHandler;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapConfigParser;
import com.ibatis.sqlmap.engine.builder.xml.SqlMapParser;
import com.ibatis.sqlmap.engine.builder.xml.XmlParserState;
import com.ibatis.sqlmap.engine.impl.SqlMapClientImpl;
import com.ibatis.sqlmap.engine.impl.SqlMapExecutorDelegate;

/**
 * Bound to one SqlMapClientImpl: keeps the configs its parser read and the maps parsed outside
 * them, and parses them all again when a map file they name has changed.
 */
public class SqlMapReloader {

  private final static Logger log = LoggerFactory.getInstance().productPrefix("iBATIS");

  /** The reloader configuring on this thread. */
  private final static ThreadLocal<SqlMapReloader> configuring = new ThreadLocal<SqlMapReloader>();

  private final SqlMapClientImpl client;

  private SqlMapConfigParser parser;

  /** Each config as char[] or byte[], in the order parsed. */
  private final List<Object> configs = new ArrayList<Object>();

  /** Maps parsed outside the configs. */
  private final List<URL> mappings = new ArrayList<URL>();

  /** Last modified time of each watched map file when it was last parsed. */
  private final Map<URL, Long> watched = new LinkedHashMap<URL, Long>();

  private LobHandler lobHandler;

  public SqlMapReloader(SqlMapClientImpl client) {
    this.client = client;
  }

  public void setConfigParser(SqlMapConfigParser parser) {
    this.parser = parser;
  }

  public char[] capture(Reader reader) throws IOException {
    CharArrayWriter config = new CharArrayWriter();
    reader.transferTo(config);
    return config.toCharArray();
  }

  public byte[] capture(InputStream inputStream) throws IOException {
    return inputStream.readAllBytes();
  }

  public void addConfig(char[] config) {
    configs.add(config);
    watchMaps(new InputSource(new CharArrayReader(config)));
  }

  public void addConfig(byte[] config) {
    configs.add(config);
    watchMaps(new InputSource(new ByteArrayInputStream(config)));
  }

  public void addMapping(URL url) {
    mappings.add(url);
    watched.put(url, lastModified(url));
  }

  public void enterConf() {
    configuring.set(this);
  }

  public void exitConf() {
    configuring.remove();
  }

  public static LobHandler getCurrentLobHandler() {
    SqlMapReloader reloader = configuring.get();
    return reloader == null ? null : reloader.lobHandler;
  }

  public static void storeLobHandler(SqlMapClient client, LobHandler lobHandler) {
    if (client instanceof JrSqlMapClient) {
      ((JrSqlMapClient) client).getReloader().lobHandler = lobHandler;
    }
  }

  /**
   * Parses the configs and mappings again when a watched map file has changed since it was last
   * parsed. A failed parse is tried again on the next call.
   */
  public synchronized void reload() throws Exception {
    Map<URL, Long> now = new HashMap<URL, Long>();
    for (URL url : watched.keySet()) {
      now.put(url, lastModified(url));
    }
    if (now.equals(watched)) {
      return;
    }
    log.info("Reloading SQL maps: " + watched.keySet());
    enterConf();
    try {
      for (String name : new String[] { "mappedStatements", "resultMaps", "parameterMaps", "cacheModels" }) {
        Field field = SqlMapExecutorDelegate.class.getDeclaredField(name);
        field.setAccessible(true);
        ((Map) field.get(client.delegate)).clear();
      }
      JrSqlMapConfigParser jrParser = (JrSqlMapConfigParser) parser;
      jrParser.reinit();
      for (Object config : configs) {
        if (config instanceof char[]) {
          jrParser.reparse(new CharArrayReader((char[]) config));
        } else {
          jrParser.reparse(new ByteArrayInputStream((byte[]) config));
        }
      }
      for (URL url : mappings) {
        parseMapping(url);
      }
    } finally {
      exitConf();
    }
    watched.putAll(now);
  }

  private void parseMapping(URL url) throws Exception {
    Field state = SqlMapConfigParser.class.getDeclaredField("state");
    state.setAccessible(true);
    try (InputStream in = url.openStream()) {
      new SqlMapParser((XmlParserState) state.get(parser)).parse(in);
    }
  }

  /** Watches each map that the config lists by resource or url. */
  private void watchMaps(InputSource config) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      NodeList maps = factory.newDocumentBuilder().parse(config).getElementsByTagName("sqlMap");
      for (int i = 0; i < maps.getLength(); i++) {
        Element map = (Element) maps.item(i);
        String resource = map.getAttribute("resource");
        URL url = resource.isEmpty() ? new URL(map.getAttribute("url")) : Resources.getResourceURL(resource);
        watched.put(url, lastModified(url));
      }
    } catch (Exception e) {
      // iBATIS's own parse of the config reports what is wrong with it
    }
  }

  /** Only files can be edited: anything else never changes. */
  private static long lastModified(URL url) {
    try {
      return "file".equals(url.getProtocol()) ? new File(url.toURI()).lastModified() : 0;
    } catch (Exception e) {
      return 0;
    }
  }

}
