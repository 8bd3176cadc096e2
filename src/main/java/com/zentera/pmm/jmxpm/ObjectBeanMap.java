/*
 * Holds one discovered object for JMXPMCore: the ObjectName query that locates its MBean, its
 * display name, counters mapping each counter UI name to an attribute spec (a plain name or a
 * ':'-separated complex spec), and descriptions keyed by the same UI names.
 */
package com.zentera.pmm.jmxpm;

import java.util.Map;

/**
 * Helper class to store hierarchical values in map
 */
public class ObjectBeanMap {

	private String request;
	private Map<String,String> counters; //quite a weak design: counter has ui name and attrib name
  private Map<String,String> descriptions; // uiName - description
	private String objectUIName;

	public String getRequest() {
		return request;
	}

	public void setRequest(String request) {
		this.request = request;
	}

	public Map<String, String> getCounters() {
		return counters;
	}

	/**
	 * Stores the given map itself, so removals that JMXPMCore makes through getCounters change
	 * this object's counters.
	 */
	public void setCounters(Map counters) {
		this.counters = counters;
	}
	
	public String toString() {
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n").append("\tObjectUIName:=").append(this.objectUIName);
		sb.append(", Request:=").append(this.request);
		sb.append(",");
		sb.append("\n").append("\tCounters:=").append(this.counters);
		sb.append("\n");
		
		return sb.toString();
	}

	public String getObjectUIName() {
		return objectUIName;
	}

	public void setObjectUIName(String objectUIName) {
		this.objectUIName = objectUIName;
	}

  public Map<String, String> getDescriptions() {
    return descriptions;
  }

  public void setDescriptions(Map<String, String> descriptions) {
    this.descriptions = descriptions;
  }
}
