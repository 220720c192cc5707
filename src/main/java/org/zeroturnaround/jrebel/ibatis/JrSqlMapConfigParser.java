package org.zeroturnaround.jrebel.ibatis;

import java.io.InputStream;
import java.io.Reader;

import com.ibatis.sqlmap.client.SqlMapClient;

/**
 * Added to SqlMapConfigParser by SqlMapConfigParserCBP: reparse runs the original parse bodies.
 */
public interface JrSqlMapConfigParser {

  SqlMapClient reparse(Reader reader);

  SqlMapClient reparse(InputStream inputStream);

  void reinit();

}
