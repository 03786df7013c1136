/*
 * Holds device, app and session parameters as strings and turns them into a query string, a plain
 * map or an HttpParams. Every string field starts empty. The uid and sid share a volatile
 * two-element array, and each serializer copies that array to a local once, so a single output
 * never mixes a uid and a sid from different arrays. The plain forms (toString, toMap,
 * toHttpParams) send devi, imsi, imei, icc and aid as they are. The "New" forms replace those five
 * with EncryptUtils.encrypt output under evid, msid, meid, eicc and eaid. Extra key/value pairs
 * from exParams are added last in every form.
 */
package com.util.app_utils.atom;

import com.util.app_utils.atom.utils.EncryptUtils;
import com.util.app_utils.logger.YLog;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AtomModel {
  private static final String TAG = "AtomModel";

  /**
   * The "" defaults mean an unset field serializes as an empty value, for example "aid=&" in
   * toString, rather than as the text null.
   */
  protected String aid = "";
  protected String ua = "";
  protected String imsi = "";
  protected String imei = "";
  protected String icc = "";
  protected String osversion = "";
  protected String dev_name = "";
  protected String smid = "";
  protected String oaid = "";
  protected String ik_token = "";
  protected String ik_appid = "";
  protected String conn = "";
  protected String mtid = "";
  protected String mtxid = "";
  protected String lca_lang = "";
  protected String lca_coun = "";
  protected String ongd = "";
  protected String atid = "";

  /**
   * In the New forms devi is sent only in encrypted form, as evid; the other fields in this group
   * keep their own keys there.
   */
  protected String lc = "";
  protected String cv = "";
  protected String cc = "";
  protected String devi = "";
  protected String vv = "";
  protected String logid = "";
  protected String cpu = "";
  protected String ram = "";
  protected String ndid = "";
  protected String source_info = "";
  protected String proto = "";

  /**
   * Extra parameters merged into every output. A ConcurrentHashMap rejects null keys and values,
   * so each stored entry is a non-null pair.
   */
  protected final Map<String, String> exParams = new ConcurrentHashMap<>();

  //uid和sid放在同一数组中，读取时先取数组引用以保证两者一致
  protected volatile String[] uid_sid = new String[2];


  /**
   * The plain getters return each field as stored, so an unset field yields "", while getUid and
   * getSid can yield null.
   */
  public String getLca_lang() {
    return lca_lang;
  }

  public String getLca_coun() {
    return lca_coun;
  }

  public String getOngd() {
    return ongd;
  }

  public String getAtid() {
    return atid;
  }

  public String getAppToken() {
    return ik_token;
  }

  public String getAppId() {
    return ik_appid;
  }

  public String getAid() {
    return aid;
  }

  public String getUa() {
    return ua;
  }

  public String getImsi() {
    return imsi;
  }

  public String getImei() {
    return imei;
  }

  public String getIcc() {
    return icc;
  }

  public String getOsversion() {
    return osversion;
  }

  public String getDev_name() {
    return dev_name;
  }

  public String getConn() {
    return conn;
  }

  public String getMtid() {
    return mtid;
  }

  public String getMtxid() {
    return mtxid;
  }

  public String getLc() {
    return lc;
  }

  public String getCv() {
    return cv;
  }

  public String getCc() {
    return cc;
  }

  /**
   * Reads the array afresh on each call. If the reference is replaced between separate getUid and
   * getSid calls, the two results may come from different arrays. Both slots start as null.
   */
  public String getUid() {
    return uid_sid[0];
  }

  public String getSid() {
    return uid_sid[1];
  }

  public String getDevi() {
    return devi;
  }

  public String getVv() {
    return vv;
  }

  public String getSmid() {
    return smid;
  }

  public String getLogid() {
    return logid;
  }

  public String getCpu() {
    return cpu;
  }

  public String getRam() {
    return ram;
  }

  public String getNdid() {
    return ndid;
  }

  public String getSource_info() {
    return source_info;
  }

  public String getProto() {
    return proto;
  }

  public String getOaid() {
    return oaid;
  }

  /**
   * Computed on every call with the same EncryptUtils.encrypt(devi) call that the New serializers
   * use for evid.
   */
  public String getEvid() {
    return EncryptUtils.encrypt(devi);
  }

  /**
   * Returns a new HashMap copy, so changes to the result do not reach exParams, and later updates
   * to exParams do not show in it.
   */
  public Map<String, String> getExParams() {
    return new HashMap<>(exParams);
  }

  /**
   * Maps a missing key to "" so callers need no null check; a null key throws NullPointerException
   * from ConcurrentHashMap.get.
   */
  public String getEx(String key) {
    String d = exParams.get(key);
    if (d == null) {
      return "";
    }
    return d;
  }

  /**
   * Builds an &-joined query string in a fixed key order. Only ua, mtid, mtxid, smid and logid
   * pass through paramEncoder; all other values, exParams included, are appended raw. Example:
   * with lc="a" and uid unset, the output starts "lc=a&cv=&cc=&ua=&uid=null&sid=null&" because
   * StringBuffer appends a null String as the text null.
   */
  @Override
  public String toString() {
    StringBuffer info = new StringBuffer();

    String[] uid_sid = this.uid_sid;

    info.append("lc=");
    info.append(this.lc);
    info.append("&");

    info.append("cv=");
    info.append(this.cv);
    info.append("&");

    info.append("cc=");
    info.append(this.cc);
    info.append("&");

    info.append("ua=");
    // Encoded so that characters such as a space or & cannot break the query; for example, "a b&c"
    // becomes "a+b%26c".
    info.append(paramEncoder(this.ua));
    info.append("&");

    info.append("uid=");
    info.append(uid_sid[0]);
    info.append("&");

    info.append("sid=");
    info.append(uid_sid[1]);
    info.append("&");

    info.append("devi=");
    info.append(this.devi);
    info.append("&");

    info.append("imsi=");
    info.append(this.imsi);
    info.append("&");

    info.append("imei=");
    info.append(this.imei);
    info.append("&");

    info.append("icc=");
    info.append(this.icc);
    info.append("&");

    info.append("conn=");
    info.append(this.conn);
    info.append("&");

    info.append("vv=");
    info.append(this.vv);
    info.append("&");

    info.append("aid=");
    info.append(this.aid);
    info.append("&");

    info.append("osversion=");
    info.append(this.osversion);
    info.append("&");

    info.append("mtid=");
    info.append(paramEncoder(this.mtid));
    info.append("&");

    info.append("mtxid=");
    info.append(paramEncoder(this.mtxid));
    info.append("&");

    // From here on, each "&" is written before its key instead of after the previous value, so the
    // fixed part ends with lca_coun's value and no trailing &.
    info.append("proto=");
    info.append(this.proto);
    info.append("&smid=");
    info.append(paramEncoder(this.smid));
    info.append("&logid=");
    info.append(paramEncoder(this.logid));
    info.append("&cpu=");
    info.append(this.cpu);
    info.append("&ram=");
    info.append(this.ram);
    info.append("&ndid=");
    info.append(this.ndid);
    info.append("&source_info=");
    info.append(this.source_info);
    info.append("&dev_name=");
    info.append(this.dev_name);
    info.append("&oaid=");
    info.append(this.oaid);
    info.append("&ik_appid=");
    info.append(this.ik_appid);
    info.append("&atid=");
    info.append(this.atid);
    info.append("&ongd=");
    info.append(this.ongd);
    info.append("&lca_lang=");
    info.append(this.lca_lang);
    info.append("&lca_coun=");
    info.append(this.lca_coun);
    // Appends any extra pairs after lca_coun. A key already used above, such as lc, then appears a
    // second time instead of replacing the first.
    appendExParams(info);

    return info.toString();
  }

  /**
   * Same layout as toString, except that five identifiers go out encrypted under new keys: devi as
   * evid, imsi as msid, imei as meid, icc as eicc and aid as eaid. The encrypted values are
   * appended without paramEncoder.
   */
  public String toNewString() {
    StringBuffer info = new StringBuffer();

    String[] uid_sid = this.uid_sid;

    info.append("lc=");
    info.append(this.lc);
    info.append("&");

    info.append("cv=");
    info.append(this.cv);
    info.append("&");

    info.append("cc=");
    info.append(this.cc);
    info.append("&");

    info.append("ua=");
    info.append(paramEncoder(this.ua));
    info.append("&");

    info.append("uid=");
    info.append(uid_sid[0]);
    info.append("&");

    info.append("sid=");
    info.append(uid_sid[1]);
    info.append("&");

    info.append("evid=");
    info.append(EncryptUtils.encrypt(this.devi));
    info.append("&");

    info.append("msid=");
    info.append(EncryptUtils.encrypt(this.imsi));
    info.append("&");

    info.append("meid=");
    info.append(EncryptUtils.encrypt(this.imei));
    info.append("&");

    info.append("eicc=");
    info.append(EncryptUtils.encrypt(this.icc));
    info.append("&");

    info.append("conn=");
    info.append(this.conn);
    info.append("&");

    info.append("vv=");
    info.append(this.vv);
    info.append("&");

    info.append("eaid=");
    info.append(EncryptUtils.encrypt(this.aid));
    info.append("&");

    info.append("osversion=");
    info.append(this.osversion);
    info.append("&");

    info.append("mtid=");
    info.append(paramEncoder(this.mtid));
    info.append("&");

    info.append("mtxid=");
    info.append(paramEncoder(this.mtxid));
    info.append("&");

    info.append("proto=");
    info.append(this.proto);
    info.append("&smid=");
    info.append(paramEncoder(this.smid));
    info.append("&logid=");
    info.append(paramEncoder(this.logid));
    info.append("&cpu=");
    info.append(this.cpu);
    info.append("&ram=");
    info.append(this.ram);
    info.append("&ndid=");
    info.append(this.ndid);
    info.append("&source_info=");
    info.append(this.source_info);
    info.append("&dev_name=");
    info.append(this.dev_name);
    info.append("&oaid=");
    info.append(this.oaid);
    info.append("&ik_appid=");
    info.append(this.ik_appid);
    info.append("&atid=");
    info.append(this.atid);
    info.append("&ongd=");
    info.append(this.ongd);
    info.append("&lca_lang=");
    info.append(this.lca_lang);
    info.append("&lca_coun=");
    info.append(this.lca_coun);
    appendExParams(info);
    return info.toString();
  }

  /**
   * Appends each exParams entry as key=value with a leading & separator. Iteration over the
   * ConcurrentHashMap does not follow insertion order, so the extra pairs can come out in any
   * order. Example: exParams {"x":"1"} turns "...&lca_coun=en" into "...&lca_coun=en&x=1".
   */
  private void appendExParams(StringBuffer info) {
    if (exParams == null || exParams.isEmpty()) {
      return;
    }
    for (String key : exParams.keySet()) {
      if (key == null) {
        continue;
      }
      String value = exParams.get(key);
      // The length check only stops a buffer from starting with &; when called from toString or
      // toNewString, the buffer already holds the fixed fields here.
      if (info.length() > 0) {
        info.append("&");
      }
      info.append(key);
      info.append("=");
      if (value == null) {
        value = "";
      }
      info.append(value);
    }
  }

  /**
   * Unlike toString, no value here is URL-encoded, and the uid and sid slots can put null values
   * into the HashMap. Because putAll runs last, an exParams key equal to a fixed key, such as
   * "cv", overwrites the fixed value.
   */
  public Map<String, String> toMap() {
    HashMap<String, String> infoMap = new HashMap<String, String>();

    String[] uid_sid = this.uid_sid;

    infoMap.put("lc", this.lc);
    infoMap.put("cv", this.cv);
    infoMap.put("cc", this.cc);
    infoMap.put("ua", this.ua);
    infoMap.put("uid", uid_sid[0]);
    infoMap.put("sid", uid_sid[1]);
    infoMap.put("devi", this.devi);
    infoMap.put("imsi", this.imsi);
    infoMap.put("imei", this.imei);
    infoMap.put("icc", this.icc);
    infoMap.put("conn", this.conn);
    infoMap.put("vv", this.vv);
    infoMap.put("aid", this.aid);
    infoMap.put("osversion", this.osversion);
    infoMap.put("proto", this.proto);
    infoMap.put("smid", this.smid);
    infoMap.put("mtid", this.mtid);
    infoMap.put("mtxid", this.mtxid);
    infoMap.put("logid", this.logid);
    infoMap.put("cpu", this.cpu);
    infoMap.put("ram", this.ram);
    infoMap.put("ndid", this.ndid);
    infoMap.put("source_info", this.source_info);
    infoMap.put("dev_name", this.dev_name);
    infoMap.put("oaid", this.oaid);
    infoMap.put("ik_appid", this.ik_appid);
    infoMap.put("atid", this.atid);
    infoMap.put("ongd", this.ongd);
    infoMap.put("lca_lang", this.lca_lang);
    infoMap.put("lca_coun", this.lca_coun);

    infoMap.putAll(exParams);

    return infoMap;
  }

  /**
   * Map form of toNewString. The five identifiers go in encrypted under evid, msid, meid, eicc and
   * eaid, and exParams is merged last, so its keys override fixed keys with the same name.
   */
  public Map<String, String> toNewMap() {
    HashMap<String, String> infoMap = new HashMap<String, String>();

    String[] uid_sid = this.uid_sid;

    infoMap.put("lc", this.lc);
    infoMap.put("cv", this.cv);
    infoMap.put("cc", this.cc);
    infoMap.put("ua", this.ua);
    infoMap.put("uid", uid_sid[0]);
    infoMap.put("sid", uid_sid[1]);
    infoMap.put("evid", EncryptUtils.encrypt(this.devi));
    infoMap.put("msid", EncryptUtils.encrypt(this.imsi));
    infoMap.put("meid", EncryptUtils.encrypt(this.imei));
    infoMap.put("eicc", EncryptUtils.encrypt(this.icc));
    infoMap.put("conn", this.conn);
    infoMap.put("vv", this.vv);
    infoMap.put("eaid", EncryptUtils.encrypt(this.aid));
    infoMap.put("osversion", this.osversion);
    infoMap.put("proto", this.proto);
    infoMap.put("smid", this.smid);
    infoMap.put("mtid", this.mtid);
    infoMap.put("mtxid", this.mtxid);
    infoMap.put("logid", this.logid);
    infoMap.put("cpu", this.cpu);
    infoMap.put("ram", this.ram);
    infoMap.put("ndid", this.ndid);
    infoMap.put("source_info", this.source_info);
    infoMap.put("dev_name", this.dev_name);

    infoMap.put("oaid", this.oaid);

    infoMap.put("ik_appid", this.ik_appid);
    infoMap.put("atid", this.atid);
    infoMap.put("ongd", this.ongd);
    infoMap.put("lca_lang", this.lca_lang);
    infoMap.put("lca_coun", this.lca_coun);

    infoMap.putAll(exParams);

    return infoMap;
  }

  /**
   * Puts the same keys as toMap into an HttpParams without paramEncoder, then adds exParams last.
   */
  public HttpParams toHttpParams() {
    HttpParams params = new HttpParams();

    String[] uid_sid = this.uid_sid;

    params.put("lc", this.lc);
    params.put("cv", this.cv);
    params.put("cc", this.cc);
    params.put("ua", this.ua);
    params.put("uid", uid_sid[0]);
    params.put("sid", uid_sid[1]);
    params.put("devi", this.devi);
    params.put("imsi", this.imsi);
    params.put("imei", this.imei);
    params.put("icc", this.icc);
    params.put("conn", this.conn);
    params.put("vv", this.vv);
    params.put("aid", this.aid);
    params.put("osversion", this.osversion);
    params.put("proto", this.proto);
    params.put("smid", this.smid);
    params.put("mtid", this.mtid);
    params.put("mtxid", this.mtxid);
    params.put("logid", this.logid);
    params.put("cpu", this.cpu);
    params.put("ram", this.ram);
    params.put("ndid", this.ndid);
    params.put("source_info", this.source_info);
    params.put("dev_name", this.dev_name);

    params.put("oaid", this.oaid);

    params.put("ik_appid", this.ik_appid);
    params.put("atid", this.atid);
    params.put("ongd", this.ongd);
    params.put("lca_lang", this.lca_lang);
    params.put("lca_coun", this.lca_coun);

    params.putAll(exParams);
    return params;
  }

  /**
   * HttpParams counterpart of toNewMap, with the encrypted evid, msid, meid, eicc and eaid in
   * place of the raw identifiers.
   */
  public HttpParams toNewHttpParams() {
    HttpParams params = new HttpParams();

    String[] uid_sid = this.uid_sid;

    params.put("lc", this.lc);
    params.put("cv", this.cv);
    params.put("cc", this.cc);
    params.put("ua", this.ua);
    params.put("uid", uid_sid[0]);
    params.put("sid", uid_sid[1]);
    params.put("evid", EncryptUtils.encrypt(this.devi));
    params.put("msid", EncryptUtils.encrypt(this.imsi));
    params.put("meid", EncryptUtils.encrypt(this.imei));
    params.put("eicc", EncryptUtils.encrypt(this.icc));
    params.put("conn", this.conn);
    params.put("vv", this.vv);
    params.put("eaid", EncryptUtils.encrypt(this.aid));
    params.put("osversion", this.osversion);
    params.put("proto", this.proto);
    params.put("smid", this.smid);
    params.put("mtid", this.mtid);
    params.put("mtxid", this.mtxid);
    params.put("logid", this.logid);
    params.put("cpu", this.cpu);
    params.put("ram", this.ram);
    params.put("ndid", this.ndid);
    params.put("source_info", this.source_info);
    params.put("dev_name", this.dev_name);

    params.put("oaid", this.oaid);

    params.put("ik_appid", this.ik_appid);
    params.put("atid", this.atid);
    params.put("ongd", this.ongd);
    params.put("lca_lang", this.lca_lang);
    params.put("lca_coun", this.lca_coun);

    params.putAll(exParams);
    return params;
  }


  /**
   * URL-encodes with UTF-8, turning spaces into + and reserved characters into %XX. If encoding
   * throws, for example on a null value, the error is logged and the original value is returned
   * unchanged; a StringBuffer then writes a null value as the text null.
   */
  private String paramEncoder(String value) {
    try {
      return URLEncoder.encode(value, "UTF-8");
    } catch (Exception e) {
      YLog.e(TAG, "paramEncoder Error: " + value);
    }
    return value;
  }

}
