package lib.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
  * An ordered key/value store. Values are String, Long, Integer, DataSet or
  * any Object; a value may itself be a DataSet used as a section.
  * Missing values are read as "" or 0, never null.
  */
public class DataSet {

  private List<String> keys = new ArrayList<>();
  private List<Object> values = new ArrayList<>();
  private Map<String, Object> properties = new HashMap<>();

  /** Gets the number of entries. */
  public int getSize() {
    return this.keys.size();
  }

  /** Gets the key at the index, or null. */
  public String getKey(int index) {
    return (index >= 0 && index < this.keys.size()) ? this.keys.get(index) : null;
  }

  /** Gets the value of the key, or null. */
  public Object getObject(String key) {
    int index = this.keys.indexOf(key);
    return (index != -1) ? this.values.get(index) : null;
  }

  /** Gets the value at the index, or null. */
  public Object getObject(int index) {
    return (index >= 0 && index < this.values.size()) ? this.values.get(index) : null;
  }

  /** Sets the value of the key; a new key is added at the end. */
  public void setObject(String key, Object value) {
    int index = this.keys.indexOf(key);
    if (index != -1) {
      this.values.set(index, value);
    } else {
      this.keys.add(key);
      this.values.add(value);
    }
  }

  /** Sets the value at the index. */
  public void setObject(int index, Object value) {
    this.values.set(index, value);
  }

  public String getString(String key) {
    return toString(getObject(key));
  }

  public String getString(int index) {
    return toString(getObject(index));
  }

  public int getInteger(String key) {
    return Util.toInteger(getString(key));
  }

  public long getLong(String key) {
    return Util.toLong(getString(key));
  }

  public DataSet getDataSet(String key) {
    Object o = getObject(key);
    return (o instanceof DataSet) ? (DataSet)o : null;
  }

  public DataSet getDataSet(int index) {
    Object o = getObject(index);
    return (o instanceof DataSet) ? (DataSet)o : null;
  }

  /** Gets a value of the section (a nested DataSet). */
  public String getString(String section, String key) {
    DataSet ds = getDataSet(section);
    return (ds != null) ? ds.getString(key) : "";
  }

  public int getInteger(String section, String key) {
    return Util.toInteger(getString(section, key));
  }

  public long getLong(String section, String key) {
    return Util.toLong(getString(section, key));
  }

  public void setString(String key, String value) {
    setObject(key, value);
  }

  public void setString(int index, String value) {
    setObject(index, value);
  }

  /** Sets a value of the section, adding the section when missing. */
  public void setString(String section, String key, String value) {
    DataSet ds = getDataSet(section);
    if (ds == null) {
      ds = new DataSet();
      setDataSet(section, ds);
    }
    ds.setString(key, value);
  }

  public void setInteger(String key, int value) {
    setObject(key, Integer.valueOf(value));
  }

  public void setLong(String key, long value) {
    setObject(key, Long.valueOf(value));
  }

  public void setDataSet(String key, DataSet value) {
    setObject(key, value);
  }

  public Object getProperty(String key) {
    return this.properties.get(key);
  }

  public void setProperty(String key, Object value) {
    this.properties.put(key, value);
  }

  private static String toString(Object o) {
    return (o == null) ? "" : o.toString();
  }

  public String toString() {
    StringBuilder sb = new StringBuilder("{");
    for (int i = 0; i < this.keys.size(); i++) {
      sb.append((i > 0) ? ", " : "").append(this.keys.get(i)).append("=").append(this.values.get(i));
    }
    return sb.append("}").toString();
  }
}
