package com.zentera.pmm.jmxpm.common;

/**
 * The methods the native monitor calls on JMXPMCore through JNI.
 */
public interface JMXPMJniInterface {

  /**
   * Native code finds these methods by name and signature, so renaming one or changing its types
   * breaks those calls.
   */
  void initNativeLogger();

  int init(String connectionString);

  String[] getHostObjList();

  String[] getCounters(String object);

  String getExplanation(String objectUIName, String counterUIName);

  String[] getMBeanValue(String object, String[] uiCounterNames);

  int refresh();
}
