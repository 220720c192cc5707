package org.zeroturnaround.jrebel.ibatis;

/**
 * Added to SqlMapClientImpl by SqlMapClientImplCBP.
 */
public interface JrSqlMapClient {

  SqlMapReloader getReloader();

}
